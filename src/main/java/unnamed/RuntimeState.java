package unnamed;

/**
 * The changing state of an instance, kept in its dynamic vector. status: 0 none, 1 active, 2 locked,
 * 3 lock pending. Each slot xKey holds a stored key wrapped under the password key and xVector its
 * unwrapped form (first: primary fields, second: secondary fields, stored: the special field);
 * derivedKey holds the check value of the password key.
 */
public final class RuntimeState {
	public byte status, attemptsLeft, lockMethod, currentFunction, pendingStep, specialFieldOffset, specialCurrentFunction,
			specialCurrentFunctionFactor, sequence, platform, counter, checkDigit, category;
	public int stage;
	public boolean passwordProtected, responseEnabled, challengeEnabled, counterUpdated, updated, active, hasSecondary, hasSession;
	public byte[] firstKey = new byte[16], firstVector = new byte[16], secondKey = new byte[16], secondVector = new byte[16],
			storedKey = new byte[16], storedVector = new byte[16], derivedKey = new byte[16], derivedVector = new byte[16];
	public byte[] sessionKey, macKey;
}
