package unnamed;

/**
 * Error-code exception with an optional text, null unless the text constructor is used.
 */
public final class TextException extends ResultBase {
    private String text;

    public TextException(int code) {
        super(code);
    }

    public TextException(int code, Throwable cause) {
        super(code, cause);
    }

    public TextException(int code, String text) {
        super(code);
        this.text = text;
    }

    public final String getText() {
        return this.text;
    }
}
