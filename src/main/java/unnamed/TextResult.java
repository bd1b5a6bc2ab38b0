package unnamed;

/**
 * Error-code result with an optional text, null unless the text constructor is used.
 */
public final class TextResult extends ResultBase {
    private String text;

    public TextResult(int code) {
        super(code);
    }

    public TextResult(int code, Throwable cause) {
        super(code, cause);
    }

    public TextResult(int code, String text) {
        super(code);
        this.text = text;
    }

    public final String getText() {
        return this.text;
    }
}
