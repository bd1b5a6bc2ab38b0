/*
 * Status code paired with optional output bytes from the crypto helpers; the code-only constructor
 * leaves data null.
 */
package unnamed;

public final class CryptoResult {
	private int code;
	private byte data[];

	public CryptoResult(int code) {
		this(code, null);
	}

	public CryptoResult(int code, byte data[]) {
		this.code = code;
		this.data = data;
	}

	public final int getCode() {
		return code;
	}

	public final byte[] getData() {
		return data;
	}
}
