package au.com.evrevio.iap;

/**
 * Part of the billing stand-in (see IabHelper): the outcome of a billing call.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }
	public String toString() { return "IabResult: " + mMessage + " (response " + mResponse + ")"; }
}
