package unnamed;

/**
 * Tells whether an application's codes come from the instance activation message (the secure
 * channel, DigipassProtocol.generateCode) rather than from typed data.
 */
public final class RuleChecker {

	/** True for a field that signs four data entries: the four values a secure-channel message carries. */
	public static boolean isApplicable(Object entry) {
		return entry instanceof ActivationField && ((ActivationField) entry).entryCount == 4;
	}
}
