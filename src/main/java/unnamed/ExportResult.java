/*
 * Carries an instance's exported state back to the caller. ResultBase holds a result code and an
 * optional cause; this class adds instance-wide settings and one FieldRecord per field. Values are
 * filled in one by one through setters after construction, and no getter is declared here. Any
 * setter that is not called leaves its member at the Java default: 0, false or null.
 */
package unnamed;

/**
 * The exported view of an instance (ActivationProcessor.exportState).
 */
public final class ExportResult extends ResultBase {
	private int version, sequenceNumber, passwordMinLength, passwordMaxLength;
	private byte status, lockMethod, pendingStep, specialCurrentFunction;
	private String serialNumber;
	private boolean passwordProtected, hasUnverifiedField, doubleKey, hexCodes, checkDigit, indexedValue, updated;
	private long timestamp;
	private byte[] secretKey;
	private FieldRecord[] fields;

	/**
	 * Sets the result code only; every state member keeps its default until its setter runs.
	 */
	public ExportResult(int code) {
		super(code);
	}

	/**
	 * Stores the cause with the code in ResultBase; the state members stay at their defaults
	 * unless set afterwards.
	 */
	public ExportResult(int code, Throwable cause) {
		super(code, cause);
	}

	public final void setVersion(int version) { this.version = version; }
	public final void setStatus(byte status) { this.status = status; }
	public final void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
	public final void setSequenceNumber(int sequenceNumber) { this.sequenceNumber = sequenceNumber; }
	public final void setPasswordProtected(boolean passwordProtected) { this.passwordProtected = passwordProtected; }
	public final void setPasswordMinLength(int passwordMinLength) { this.passwordMinLength = passwordMinLength; }
	public final void setPasswordMaxLength(int passwordMaxLength) { this.passwordMaxLength = passwordMaxLength; }
	public final void setLockMethod(byte lockMethod) { this.lockMethod = lockMethod; }
	public final void setHasUnverifiedField(boolean hasUnverifiedField) { this.hasUnverifiedField = hasUnverifiedField; }
	public final void setDoubleKey(boolean doubleKey) { this.doubleKey = doubleKey; }
	public final void setHexCodes(boolean hexCodes) { this.hexCodes = hexCodes; }
	public final void setCheckDigit(boolean checkDigit) { this.checkDigit = checkDigit; }
	public final void setTimestamp(long timestamp) { this.timestamp = timestamp; }
	/**
	 * Stores the caller's array itself, not a copy, so later changes to that array show through
	 * here. setFields behaves the same way.
	 */
	public final void setSecretKey(byte[] secretKey) { this.secretKey = secretKey; }
	public final void setPendingStep(byte pendingStep) { this.pendingStep = pendingStep; }
	public final void setIndexedValue(boolean indexedValue) { this.indexedValue = indexedValue; }
	public final void setSpecialCurrentFunction(byte specialCurrentFunction) { this.specialCurrentFunction = specialCurrentFunction; }
	public final void setUpdated(boolean updated) { this.updated = updated; }
	public final void setFields(FieldRecord[] fields) { this.fields = fields; }
}
