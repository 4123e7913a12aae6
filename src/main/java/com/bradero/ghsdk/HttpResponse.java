/*
 * Holds an HTTP status, body bytes and headers, flattening each header's value list into one
 * comma-joined string and rendering the headers as JSON text on request.
 */
package com.bradero.ghsdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class HttpResponse
{
    private int                _code;
    private Map<String, String> _headers;
    private byte[]              _data;

    HttpResponse(int code, Map<String, List<String>> headers, byte[] data)
    {
        _code    = code;
        _headers = null;
        _data    = data;

        if (headers != null)
        {
            _headers = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> entry : headers.entrySet())
            {
                if (entry.getKey() != null)
                {
                    // Several values share one entry, so Set-Cookie values a=1 and b=2 become
                    // "a=1,b=2"; null keys are skipped.
                    _headers.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
                }
            }
        }
    }

    String _getHeadersJSON()
    {
        // An empty string is returned when there were no headers or when building the JSON fails.
        String s = "";
        if (_headers == null) return s;

        try
        {
            JSONObject jsonObj = new JSONObject(_headers);
            s = jsonObj.toString();
        }
        catch (Exception e)
        {
            Logger.exception("http-response", e);
        }

        return s;
    }
}
