package unnamed;

/**
 * Error-code exception that may carry a challenge message, null except via the message
 * constructor.
 */
public final class ChallengeException extends ResultBase {
    private ActivationMessage challenge;

    public ChallengeException(int code) {
        super(code);
    }

    public ChallengeException(int code, Throwable cause) {
        super(code, cause);
    }

    public ChallengeException(int code, ActivationMessage challenge) {
        super(code);
        this.challenge = challenge;
    }

    public final ActivationMessage getChallenge() {
        return this.challenge;
    }
}
