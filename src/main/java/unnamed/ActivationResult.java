package unnamed;

/**
 * Result of a one-time password or signature: code, instance status, the new dynamic vector
 * (getData), the remaining password attempts (getOffset), the code and its second part.
 */
public final class ActivationResult extends ByteDataResult {
	private String otp;
	private String mac;

	public ActivationResult(int code) {
		super(code);
	}

	public ActivationResult(int code, Throwable cause) {
		super(code, cause);
	}

	public ActivationResult(int code, byte status, byte[] dynamicVector, int remaining, String otp, String mac) {
		super(code, status, dynamicVector, remaining);
		this.otp = otp;
		this.mac = mac;
	}

	public final String getOtp() {
		return otp;
	}

	public final String getMac() {
		return mac;
	}
}
