/*
 * Shows a full-screen WebView over an activity and reports how the page was closed. Every public
 * call, JavaScript bridge call and close-button tap posts a message to a Handler on the main
 * looper, so all view work runs on the main thread in posting order. The constructor queues
 * CREATE_WEBVIEW first, so the views exist before any later NAVIGATE or DISPLAY is handled.
 * GhSdkWebViewClient answers requests to the local SDK host with JSONP-style product, purchase and
 * dev responses. Other requests may be served from a static file cache that _syncCacheDataFromJni
 * fills under _mutex. Closing always goes through _close and the CLOSE message, which detaches the
 * views and calls the CompletionEvent with the collected global ids.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WebViewController
{
    /**
     * Values passed as onFinished's status: done() reports kSucceeded, cancel() and the close
     * button report kCancelled, and failed(code) reports kFailed with the page's code.
     */
    public static final int kSucceeded = 0;
    public static final int kCancelled = 1;
    public static final int kFailed = 2;

    /**
     * Handler message ids, each handled in the constructor's switch on the main thread.
     */
    private static final int CREATE_WEBVIEW = 1;
    private static final int NAVIGATE = 2;
    private static final int CLOSE = 3;
    private static final int CHANGE_CLOSE_BUTTON = 4;
    private static final int DISPLAY = 5;
    private static final int LOAD_DATA = 6;

    /**
     * Listener given to display and called on the main thread while CLOSE is handled. gids is the
     * controller's own _idsForGlobalId map, which the next NAVIGATE clears.
     */
    public interface CompletionEvent
    {
        void onFinished(int status, int code, String msg, Map<String, String> gids);
    }

    private Activity _activity = null;
    private LinearLayout _linLayout = null;
    private WebView _webView = null;
    private FloatingActionButton _closeButton = null;
    /**
     * Bound to the main looper, so view fields are created and changed only inside its
     * handleMessage.
     */
    private Handler _handler = null;
    /**
     * Set by display on the caller's thread and read and reset on the main thread by CLOSE.
     */
    private CompletionEvent _completionEvent = null;
    /**
     * Decides what happens to each link and request the page makes: it hands some URLs to other
     * apps, answers local SDK endpoints and serves cached files.
     */
    private class GhSdkWebViewClient extends WebViewClient
    {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Logger.log("webview", error.toString());
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return _shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return _shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        /**
         * Always returns true, so the WebView never continues a navigation by itself; each URL is
         * either sent out as an intent or loaded again explicitly.
         */
        private boolean _shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean openInDefaultBrowser = false;

            try
            {
                // Parsing is only used to read the query. Schemes java.net.URL has no handler for,
                // such as market: or tel:, throw here, get logged and still reach the prefix check
                // below.
                URL urlObj = new URL(url);

                // Plain substring test on the raw query, e.g. "a=1&forceopenindefaultbrowser=yes"
                // sends even an https link out to another app.
                if ((urlObj.getQuery() != null) && (urlObj.getQuery().contains("forceopenindefaultbrowser=yes")))
                {
                    openInDefaultBrowser = true;
                }
            }
            catch (MalformedURLException e)
            {
                Logger.exception("webview", e);
            }

            // These schemes, or the flag, leave the page and go to the system. If no app can take
            // the intent, the failure is logged and the page stays where it was.
            if(url.startsWith("market://") || url.startsWith("vnd:youtube") || url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("intent://") || openInDefaultBrowser)
            {
                try
                {
                    Intent intent;

                    if (url.startsWith("intent://"))
                    {
                        // The page names the intent; it may open only what a browser link may
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // With no component or selector left, the system must resolve the intent
                        // through intent filters that also accept the browsable category.
                        intent.setComponent(null);
                        intent.setSelector(null);
                    }
                    else
                    {
                        // The system picks the handler by scheme, e.g. a mailto: URL opens a mail
                        // app and a flagged https URL opens the default browser.
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                    }

                    _activity.startActivity(intent);
                }
                catch (ActivityNotFoundException | URISyntaxException e)
                {
                    Logger.exception("webview", e);
                }
            }
            else
            {
                view.loadUrl(url);
            }

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            try
            {
                URL myurl = new URL(url);

                // Anything not addressed to the local SDK host may be served from the resource cache
                if (((myurl.getProtocol().compareTo("http") != 0) && (myurl.getProtocol().compareTo("https") != 0))
                    || (myurl.getHost().compareTo("localhost.sdkbridge.example") != 0))
                {
                    // _syncCacheDataFromJni may replace the map and path concurrently. The lookup
                    // key is the exact URL string, so a URL that differs only in its query misses.
                    synchronized (_mutex)
                    {
                        try
                        {
                            JSONObject entry = _cacheData.get(url);

                            if (entry != null)
                            {
                                String encoding = entry.getString("encoding");
                                String mimeType = entry.getString("mimeType");
                                // Entries give the stored file name relative to _cachePath, plus
                                // the mime type and encoding to report. If the file is gone, the
                                // request falls through to the network.
                                File file = new File(_cachePath, entry.getString("fileName"));

                                if (file.exists())
                                {
                                    FileInputStream fis = new FileInputStream(file);
                                    byte[] data = new byte[(int)file.length()];
                                    fis.read(data); fis.close();
                                    Logger.log("webview", "Serving cached resource: " + url);
                                    return new WebResourceResponse(mimeType, encoding, new ByteArrayInputStream(data));
                                }
                            }
                        }
                        catch (JSONException | IOException e)
                        {
                            Logger.exception("webview", e);
                        }
                    }
                }
                else
                {
                    // Local-host requests are dispatched by path prefix. A path that matches none
                    // of them returns null like any other request.
                    if (myurl.getPath().startsWith("/iap/getproductinfo"))
                    {
                        Uri uri = Uri.parse(url);
                        return _productInformation(uri);
                    }

                    if (myurl.getPath().startsWith("/iap/purchase"))
                    {
                        Uri uri = Uri.parse(url);
                        return _purchaseProduct(uri);
                    }

                    if (myurl.getPath().startsWith("/dev/set"))
                    {
                        Uri uri = Uri.parse(url);
                        return _devMode(uri, true);
                    }

                    if (myurl.getPath().startsWith("/dev/get"))
                    {
                        Uri uri = Uri.parse(url);
                        return _devMode(uri, false);
                    }
                }
            }
            catch (MalformedURLException e)
            {
                // An unparsable URL is logged and the request goes ahead without interception.
                Logger.exception("webview", e);
            }

            return null;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
        {
            // Only the URL is used, so the method and headers of the request do not change the
            // outcome.
            return shouldInterceptRequest(view, request.getUrl().toString());
        }

        /**
         * Builds the body as the callback name, a space and the JSON in parentheses, e.g. callback
         * "cb" and data {"a":1} give cb ({"a":1}). A missing callback is formatted as the text
         * null. The response is built from the body alone.
         */
        private WebResourceResponse _createJsonResponse(int code, String jsonData, String callback)
        {
            String response = String.format("%s (%s)", callback, jsonData);

            return new WebResourceResponse
            (
                "application/json", "utf-8",
                new ByteArrayInputStream(response.getBytes(Charset.forName("UTF-8")))
            );
        }

        private WebResourceResponse _createErrorResponse(int code, String message, String callback)
        {
            // message is inserted verbatim, e.g. "Inventory error" gives { "result": false,
            // "message": "Inventory error" }.
            String jsonData = String.format("{ \"result\": false, \"message\": \"%s\" }", message);
            return _createJsonResponse(code, jsonData, callback);
        }

        private WebResourceResponse _productInformation(Uri uri)
        {
            WebResourceResponse response;
            // Every reply, including errors, is wrapped in this callback.
            String callback = uri.getQueryParameter("callback");

            try
            {
                String id = uri.getQueryParameter("id");
                // id must be a JSON array of product ids, e.g. ["gold","gems"]. A missing id
                // becomes an empty array and gets the 422 reply. A value that is not an array
                // throws, which gives the not well-formed reply.
                JSONArray jsonIds = new JSONArray((id != null) ? id : "[]");

                if (jsonIds.length() > 0)
                {
                    List<String> ids = new ArrayList<String>();

                    for (int i = 0 ; i < jsonIds.length() ; ++i)
                    {
                        ids.add(jsonIds.getString(i));
                    }

                    // A null result from the store layer is treated as an inventory failure.
                    JSONArray purchasesArray = InAppPurchase.instance().getProductInformation(ids);

                    if (purchasesArray != null)
                    {
                        response = _createJsonResponse(200, purchasesArray.toString(), callback);
                    }
                    else
                    {
                        response = _createErrorResponse(500, "Inventory error", callback);
                    }
                }
                else
                {
                    response = _createErrorResponse(422, "Missing 'ids' parameter", callback);
                }
            }
            catch (JSONException e)
            {
                Logger.log("webview", e.toString());
                response = _createErrorResponse(422, "Not well-formed request", callback);
            }

            return response;
        }

        /**
         * Starts a purchase and holds this request thread until the listener fires, then answers
         * with the outcome as JSON.
         */
        private WebResourceResponse _purchaseProduct(Uri uri)
        {
            WebResourceResponse response;
            String callback = uri.getQueryParameter("callback");
            String id = uri.getQueryParameter("id");

            if ((id != null) && (id.length() != 0))
            {
                // The latch makes the request wait for the asynchronous listener, and the
                // listener's copy into result happens before await returns.
                final CountDownLatch doneSignal = new CountDownLatch(1);
                final InAppPurchase.IapResult result = new InAppPurchase.IapResult();
                boolean ret = InAppPurchase.instance().purchaseProduct(id, new InAppPurchase.OnPurchaseFinishedListener() {
                    @Override
                    public void onPurchaseFinished(InAppPurchase.IapResult localResult)
                    {
                        result.copy(localResult);
                        doneSignal.countDown();
                    }
                });

                // If the purchase could not start, the listener is not waited for.
                if (!ret)
                {
                    response = _createErrorResponse(500, "Purchase error", callback);
                }
                else
                {
                    // The request stays open until countDown. An interrupt ends the wait with an
                    // error reply.
                    try { doneSignal.await(); } catch (InterruptedException e) { Logger.exception("webview", e); return _createErrorResponse(500, "Purchase error", callback); }

                    try
                    {
                        JSONObject purchaseObj = new JSONObject();
                        purchaseObj.put("result", result.success);

                        if (result.success)
                        {
                            purchaseObj.put("receipt", result.token);
                            // With org.json, putting null removes the key, so a success body
                            // carries only result and receipt.
                            purchaseObj.put("error", null);
                        }
                        else
                        {
                            JSONObject errorObj = new JSONObject();
                            errorObj.put("code", result.errorCode);
                            errorObj.put("description", result.message);
                            // A failure body has an empty receipt and an error object with the
                            // store's code and description.
                            purchaseObj.put("receipt", "");
                            purchaseObj.put("error", errorObj);
                        }

                        response = _createJsonResponse(200, purchaseObj.toString(), callback);
                    }
                    catch (JSONException e)
                    {
                        Logger.exception("webview", e);
                        response = _createErrorResponse(500, "Purchase data error", callback);
                    }
                }
            }
            else
            {
                response = _createErrorResponse(422, "Missing 'id' parameter", callback);
            }

            return response;
        }

        /**
         * Serves the developer endpoints only while DevMode.isEnabled(). actionSet comes from the
         * path: /dev/set clears the cache, /dev/get lists it, and logs and purchases behave the
         * same for both.
         */
        private WebResourceResponse _devMode(Uri uri, boolean actionSet)
        {
            WebResourceResponse response;
            String callback = uri.getQueryParameter("callback");
            String action = uri.getQueryParameter("action");

            if (!DevMode.isEnabled())
            {
                response = _createErrorResponse(403, "Dev mode is off", callback);
            }
            else if ((action != null) && (action.length() != 0))
            {
                if (action.equals("cache"))
                {
                    if (actionSet)
                    {
                        BradeRoSdkLib.UrlCacheManagerClear();
                        response = _createJsonResponse(200, "{ \"result\": true }", callback);
                    }
                    else
                    {
                        synchronized (_mutex)
                        {
                            // Lists the stored cache entry objects as one JSON array, read under
                            // the lock because the map is shared.
                            response = _createJsonResponse(200, new JSONArray(_cacheData.values()).toString(), callback);
                        }
                    }
                }
                else if (action.equals("logs"))
                {
                    // The log text is placed in the parentheses as it is returned.
                    response = _createJsonResponse(200, BradeRoSdkLib.LoggerGetLogs(), callback);
                }
                else if (action.equals("purchases"))
                {
                    // Resets purchases for both /dev/set and /dev/get.
                    InAppPurchase.instance().resetPurchases();
                    response = _createJsonResponse(200, "{ \"result\": true }", callback);
                }
                else
                {
                    response = _createErrorResponse(422, String.format("Unknown action %s",action), callback);
                }
            }
            else
            {
                response = _createErrorResponse(422, "Missing 'action' parameter", callback);
            }

            return response;
        }
    }

    /**
     * Shows page alerts as a native dialog titled with the app name. It cannot be cancelled, so
     * Ok, which confirms the JsResult, is the only way out. Returning true tells WebView the alert
     * was handled here.
     */
    private class GhSdkWebChromeClient extends WebChromeClient
    {
        private String _title = null;

        public GhSdkWebChromeClient(String title)
        {
            _title = title;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
            builder
                .setTitle(_title)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
            return true;
        }
    }

    /**
     * Methods called by page script on a WebView background thread. Closing and button changes are
     * posted to the handler rather than touching views here.
     */
    final class GhSdkJsInterface
    {
        private WebViewController _wvCtrl;

        GhSdkJsInterface(WebViewController wvCtrl)
        {
            _wvCtrl = wvCtrl;
        }

        @JavascriptInterface
        public void cancel()
        {
            _wvCtrl._close(kCancelled, 0, "");
        }

        @JavascriptInterface
        public void done(String msg)
        {
            _wvCtrl._close(kSucceeded, 0, msg);
        }

        @JavascriptInterface
        public void failed(int code)
        {
            _wvCtrl._close(kFailed, code, "");
        }

        /**
         * Only "hide" and "show" have an effect; _changeCloseButton ignores any other value.
         */
        @JavascriptInterface
        public void closeButton(String value)
        {
            Bundle b = new Bundle();
            b.putString("conf", value);
            _wvCtrl._handler.sendMessage(_handler.obtainMessage(CHANGE_CLOSE_BUTTON, b));
        }

        /**
         * Expects e.g. [{"name":"a","value":"1"}]. Pairs go straight into _idsForGlobalId and a
         * repeated name keeps its last value. A malformed element stops the loop, but the pairs
         * added before it stay.
         */
        @JavascriptInterface
        public void setGlobalIdConfiguration(String value)
        {
            try
            {
                JSONArray jsonArray = new JSONArray(value);

                for (int i = 0; i<jsonArray.length(); i++)
                {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    _wvCtrl._idsForGlobalId.put(jsonObj.getString("name"), jsonObj.getString("value"));
                }
            }
            catch (JSONException e)
            {
                Logger.exception("webview", e);
            }
        }
    }

    /**
     * Id pairs the current page supplied; emptied on each NAVIGATE and handed to the completion
     * listener on CLOSE.
     */
    private Map<String, String> _idsForGlobalId = new HashMap<String, String>();

    /**
     * Static, so every controller shares one cache, keyed by exact URL and replaced as a whole by
     * _syncCacheDataFromJni.
     */
    private static Map<String, JSONObject> _cacheData = new HashMap<String, JSONObject>();
    private static String _cachePath = null;
    /**
     * Guards _cacheData and _cachePath for the WebView request thread, the dev endpoint and the
     * sync method.
     */
    private static final Object _mutex = new Object();

    public WebViewController(Activity activity)
    {
        _activity = activity;
        // A Handler on the main looper lets the constructor and every poster run on any thread
        // while messages are handled one at a time in the order sent.
        _handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case CREATE_WEBVIEW:
                        _createWebView();
                        break;

                    case NAVIGATE:
                        // Clearing here means the ids reported at close come only from pages after
                        // the last navigate.
                        _idsForGlobalId.clear();
                        _webView.loadUrl(((Bundle)msg.obj).getString("url"));
                        break;

                    case LOAD_DATA:
                        _webView.loadData(((Bundle)msg.obj).getString("data"), "text/html", "UTF-8");
                        break;

                    // Detaching checks the parent first, so a CLOSE for a controller that is not
                    // on screen does not fail.
                    case CLOSE:
                        if ((_linLayout != null) && (_linLayout.getParent() != null))
                        {
                            ((ViewGroup)_linLayout.getParent()).removeView(_linLayout);
                        }

                        if (_closeButton != null)
                        {
                            _closeButton.removeFromView();
                        }

                        // A close before display has set a listener, or after one was already
                        // reported, removes the views without reporting.
                        if (_completionEvent != null)
                        {
                            Bundle b = (Bundle)msg.obj;
                            _completionEvent.onFinished(b.getInt("status"), b.getInt("code"), b.getString("msg"), _idsForGlobalId);
                            _completionEvent = null; // closed: a second close reports nothing
                        }
                        break;

                    case CHANGE_CLOSE_BUTTON:
                        _changeCloseButton(((Bundle)msg.obj).getString("conf"));
                        break;

                    case DISPLAY:
                        // Relies on CREATE_WEBVIEW having run earlier in the queue. The layout
                        // must not be attached already, since Android throws when adding a view
                        // that has a parent, so each DISPLAY needs a CLOSE before the next one.
                        _activity.addContentView(_linLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        _closeButton.addToView();
                        break;
                }
            }
        };
        _handler.sendMessage(_handler.obtainMessage(CREATE_WEBVIEW));
    }

    /**
     * Safe to call from any thread; the load happens when the main thread handles NAVIGATE.
     */
    public void navigate(String url)
    {
        Bundle b = new Bundle();
        b.putString("url", url);
        _handler.sendMessage(_handler.obtainMessage(NAVIGATE, b));
    }

    public void clear()
    {
        Bundle b = new Bundle();
        // Blanks the view with an empty black page that matches the black layout and WebView
        // background.
        b.putString("data", "<html><body style='background-color:black'></body></html>");
        _handler.sendMessage(_handler.obtainMessage(LOAD_DATA, b));
    }

    public void display(CompletionEvent event)
    {
        // Stored before posting, so the CLOSE that follows display finds the listener.
        _completionEvent = event;
        _handler.sendMessage(_handler.obtainMessage(DISPLAY));
    }

    /**
     * Builds the layout and WebView only while either is missing. JavaScript and the bridge object
     * are enabled, and the HTTP cache is bypassed, so stored content comes only from the SDK file
     * cache in shouldInterceptRequest.
     */
    private void _initLayout()
    {
        if ((_linLayout == null) || (_webView == null))
        {
            String title = _getApplicationName();
            _linLayout = new LinearLayout(_activity);
            _linLayout.setOrientation(LinearLayout.VERTICAL);
            _linLayout.setBackgroundColor(Color.BLACK);
            _webView = new WebView(_activity);
            _webView.getSettings().setLoadsImagesAutomatically(true);
            _webView.getSettings().setJavaScriptEnabled(true);
            _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            _webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            _webView.setWebViewClient(new GhSdkWebViewClient());
            _webView.addJavascriptInterface(new GhSdkJsInterface(this), "bradero");
            _webView.setWebChromeClient(new GhSdkWebChromeClient(title));
            _webView.setBackgroundColor(Color.BLACK);
            _linLayout.addView(_webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Called on the main thread from CREATE_WEBVIEW. The close button is created each time but
     * added to the screen only by DISPLAY.
     */
    private void _createWebView()
    {
        _initLayout();
        _closeButton = new FloatingActionButton.Builder(_activity)
            .withDrawable(_activity.getResources().getDrawable(R.drawable.ghsdk_abc_ic_clear_mtrl_alpha))
            .withButtonColor(Color.BLACK)
            .withGravity(Gravity.TOP | Gravity.RIGHT)
            .withButtonSize(32)
            .withMargins(0, 20, 25, 0)
            .create();
        final WebViewController controller = this;
        _closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while the button is hidden is ignored, so a page that hid it keeps control
                // of closing.
                if (!controller._closeButton.isHidden()) {
                    controller._close(kCancelled, 0, "");
                }
            }
        });
    }

    /**
     * Can be called from the bridge thread or the main thread. The outcome travels in a Bundle to
     * the CLOSE handler.
     */
    private void _close(int status, int code, String msg)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        bundle.putInt("code", code);
        bundle.putString("msg", msg);
        _handler.sendMessage(_handler.obtainMessage(CLOSE, bundle));
    }

    /**
     * Uses the label resource first. A label of 0 or a missing string throws, and the package
     * manager label is tried next. If that also fails, the title is an empty string.
     */
    private String _getApplicationName()
    {
        int stringId = 0;
        String appName = "";
        try
        {
            stringId = _activity.getApplicationInfo().labelRes;
            appName = _activity.getString(stringId);
        }
        catch(Exception e)
        {
            PackageManager pm = _activity.getPackageManager();
            ApplicationInfo lApplicationInfo = null;
            try
            {
                lApplicationInfo = pm.getApplicationInfo(_activity.getApplicationInfo().packageName, 0);

                if (lApplicationInfo != null)
                {
                    appName = (String) pm.getApplicationLabel(lApplicationInfo);
                }
            }
            catch (Exception ex)
            {
            }
        }
        return appName;
    }

    /**
     * Runs on the main thread from CHANGE_CLOSE_BUTTON and does nothing before the button exists.
     */
    private void _changeCloseButton(String value)
    {
        if (_closeButton!=null)
        {
            if (value.equals("hide"))
            {
                _closeButton.hideFloatingActionButton();
            }
            else if (value.equals("show"))
            {
                _closeButton.showFloatingActionButton();
            }
        }
    }

    private void _setGlobalIdConf(String conf)
    {
    }

    /**
     * Wraps display so the close outcome goes to BradeRoSdkLib.WebViewOnClosed. The id map becomes
     * a JSON object string such as {"a":"1"}, and the two long handles are passed back unchanged.
     */
    private void _displayFromJni(final long callback, final long obj)
    {
        display(new CompletionEvent(){
            @Override
            public void onFinished(int status, int code, String msg, Map<String, String> gids) {
                BradeRoSdkLib.WebViewOnClosed(status, code, msg, new JSONObject(gids).toString(), callback, obj);
            }});
    }

    /**
     * jsonData must hold a "cache" array of objects with url, fileName, mimeType and encoding. The
     * map is cleared before the loop, so a bad entry midway leaves only the entries before it and
     * keeps the old _cachePath. A repeated url keeps its last entry.
     */
    private static void _syncCacheDataFromJni(String jsonData, String cachePath)
    {
        synchronized (_mutex)
        {
            try
            {
                JSONArray jsonArray = new JSONObject(jsonData).getJSONArray("cache");

                _cacheData.clear();

                for (int i = 0; i < jsonArray.length(); ++i)
                {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    _cacheData.put(obj.getString("url"), obj);
                }

                _cachePath = cachePath;
            }
            catch (JSONException e)
            {
                Logger.exception("webview", e);
            }
        }
    }

    /**
     * Can run off the main thread because the constructor only posts view creation to the main
     * looper.
     */
    private static WebViewController _createObjectFromJni()
    {
        return new WebViewController(Util.getMainActivity());
    }
}
