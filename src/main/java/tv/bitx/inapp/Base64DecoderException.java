package tv.bitx.inapp;

/** Thrown when encountering an invalid Base64 string. */
public class Base64DecoderException extends Exception {
	/**
	 * Thrown by Base64.decode. Security turns it into IllegalArgumentException or a false
	 * verification.
	 */
	public Base64DecoderException() {
		super();
	}

	public Base64DecoderException(String s) {
		super(s);
	}
}
