package unnamed;

/**
 * Error-code result that may carry a challenge message, null except via the message
 * constructor.
 */
public final class ChallengeResult extends ResultBase {
    private ActivationMessage challenge;

    public ChallengeResult(int code) {
        super(code);
    }

    public ChallengeResult(int code, Throwable cause) {
        super(code, cause);
    }

    public ChallengeResult(int code, ActivationMessage challenge) {
        super(code);
        this.challenge = challenge;
    }

    public final ActivationMessage getChallenge() {
        return this.challenge;
    }
}
