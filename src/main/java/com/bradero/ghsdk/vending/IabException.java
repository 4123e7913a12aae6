package com.bradero.ghsdk.vending;

/**
 * A failed synchronous billing operation, carrying its result.
 */
public class IabException extends Exception {
	private final IabResult _result;

	public IabException(int response, String message, Exception cause) {
		// The message gets the code appended, as in "x (response 3)", while getResult keeps the
		// bare message.
		super(message + " (response " + response + ")", cause);
		_result = new IabResult(response, message);
	}

	public IabResult getResult() {
		return _result;
	}
}
