package unnamed;

/**
 * Error-code result that may carry a response message, null except via the message constructor.
 */
public final class MessageResult extends ResultBase {
    private ActivationMessage response;

    public MessageResult(int code) {
        super(code);
    }

    public MessageResult(int code, Throwable cause) {
        super(code, cause);
    }

    public MessageResult(int code, ActivationMessage response) {
        super(code);
        this.response = response;
    }

    public final ActivationMessage getResponse() {
        return this.response;
    }
}
