package unnamed;

/**
 * The SDK's int-coded failure (negative codes of the -40xx range), thrown inside the SDK and turned
 * into a result code at its public calls.
 */
public final class ProtocolException extends Exception {
	private final int code;

	public ProtocolException(int code) {
		this.code = code;
	}

	public final int getCode() {
		return code;
	}
}
