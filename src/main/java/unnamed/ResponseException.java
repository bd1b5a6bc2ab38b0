package unnamed;

/**
 * Error-code exception that may carry a response message, null except via the message constructor.
 */
public final class ResponseException extends ResultBase {
    private ActivationMessage response;

    public ResponseException(int code) {
        super(code);
    }

    public ResponseException(int code, Throwable cause) {
        super(code, cause);
    }

    public ResponseException(int code, ActivationMessage response) {
        super(code);
        this.response = response;
    }

    public final ActivationMessage getResponse() {
        return this.response;
    }
}
