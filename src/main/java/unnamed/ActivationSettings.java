/*
 * Plain fields that ActivationMessage.parse fills from the settings entries; any entry the vector
 * lacks leaves its field at the Java default.
 */
package unnamed;

/**
 * The settings of an instance, read from its static vector by ActivationMessage.parse.
 */
public final class ActivationSettings {
	/**
	 * The format byte, at least 8, since parse refuses older vectors.
	 */
	public int version;
	public String serialNumber;
	public byte[] secretKey;
	public byte[] key;
	public boolean indexedValue, hasGenericKey, doubleKey, hexCodes, checkDigit, counterBased, timeBased, drsCheck, isFilled,
			useWhiteBox, unlockMethod, preGenResponseUseTimeInterval;
	public byte lockMethod, maxFailedAttempts, failureMode, responseOffset, preGenResponseFactor, specialFieldLength, category;
	/**
	 * A passwordMinLength above zero makes hasLicense require a password.
	 */
	public int decimalDigits, outputWidth, preGenResponseLength, passwordMinLength, passwordMaxLength, sequenceNumber;
}
