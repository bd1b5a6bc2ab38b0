package unnamed;

/**
 * Result of a host response: code, instance status, the new dynamic vector (getData), the remaining
 * password attempts (getOffset) and the response.
 */
public final class ResponseResult extends ByteDataResult {
	private String response;

	public ResponseResult(int code) {
		super(code);
	}

	public ResponseResult(int code, Throwable cause) {
		super(code, cause);
	}

	public ResponseResult(int code, byte status, byte[] dynamicVector, int remaining, String response) {
		super(code, status, dynamicVector, remaining);
		this.response = response;
	}

	public final String getResponse() {
		return response;
	}
}
