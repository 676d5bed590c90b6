package tv.bitx.inapp;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link getResponse()} and {@link getMessage()}, respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling {@link isSuccess()} and {@link isFailure()}.
 */
public class IabResult {
	private int response;
	private String message;

	/**
	 * A null or blank message becomes the response description alone. Otherwise the result is
	 * "message (response: description)".
	 */
	public IabResult(int response, String message) {
		this.response = response;
		if (message == null || message.trim().length() == 0) {
			this.message = IabHelper.getResponseDesc(response);
		} else {
			this.message = message + " (response: "
					+ IabHelper.getResponseDesc(response) + ")";
		}
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Only response 0 counts as success. Any other code, including the 404 this package builds
	 * itself, is a failure.
	 */
	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
