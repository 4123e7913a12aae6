package com.bradero.ghsdk.vending;

/**
 * Outcome of an in-app billing operation: the store's response code (0 is success) or one of
 * IabHelper's own error codes, with a message.
 */
public class IabResult {
	private final int _response;
	private final String _message;

	public IabResult(int response, String message) {
		_response = response;
		_message = message;
	}

	public int getResponse() {
		return _response;
	}

	public String getMessage() {
		return _message;
	}

	/**
	 * Only response 0 is success. The helper's negative codes and any other store code are
	 * failures.
	 */
	public boolean isSuccess() {
		return _response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
}
