/*
 * Result holding an error code and, only when built with the string constructor, text that getText
 * returns.
 */
package unnamed;

public final class StringResult extends ResultBase {
	private String text;

	public StringResult(int code) {
		super(code);
	}

	public StringResult(int code, Throwable cause) {
		super(code, cause);
	}

	public StringResult(int code, String data) {
		super(code);
		this.text = data;
	}

	public final String getText() {
		return text;
	}
}
