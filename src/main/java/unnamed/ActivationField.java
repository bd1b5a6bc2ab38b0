package unnamed;

/**
 * One application (field) of an instance: ids 1 to 8, or 100 for the special field.
 */
public final class ActivationField {
	public byte id;
	public boolean enabled, flagged, userDefined, secondary, hasCheck, isRestricted;
	public FieldSettings definition = new FieldSettings();
	public long counter, lastTime;
	public byte format;
	public int codeType, inputMode, displaySize, outputSize, entryCount;
	public int[] minValues, maxValues;
	public String label;
}
