package unnamed;

/**
 * A scanned credential image that does not follow its format.
 */
public class RuleException extends Exception {

	public RuleException(String message) {
		super(message);
	}
}
