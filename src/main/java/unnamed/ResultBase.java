/*
 * Base result holding a numeric code and an optional Throwable cause; code-only construction
 * leaves the cause null.
 */
package unnamed;

public class ResultBase {
	private int code;
	private Throwable cause;

	public ResultBase(int code) {
		this.code = code;
	}

	public ResultBase(int code, Throwable cause) {
		this.code = code;
		this.cause = cause;
	}

	public final int getCode() {
		return code;
	}

	public final Throwable getCause() {
		return cause;
	}
}
