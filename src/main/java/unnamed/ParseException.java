package unnamed;

/**
 * Activation data that the SDK cannot read; code is the SDK's return code.
 */
public final class ParseException extends Exception {
	public final int code;

	public ParseException(int code) {
		this.code = code;
	}
}
