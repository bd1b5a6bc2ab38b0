/*
 * Holds one field's exported state, set member by member, for the fields array of an ExportResult.
 * Members that are never set keep 0, false or null.
 */
package unnamed;

/**
 * The exported view of one field (ActivationProcessor.exportState).
 */
public final class FieldRecord {
	private byte id, scheme;
	private boolean enabled, hasCounter, changed;
	private int entryCount;
	private int[] minValues, maxValues;
	private long counter;

	public final void setId(byte id) { this.id = id; }
	public final void setEnabled(boolean enabled) { this.enabled = enabled; }
	public final void setEntryCount(int entryCount) { this.entryCount = entryCount; }
	/**
	 * The arrays are stored as given, not copied.
	 */
	public final void setMinValues(int[] minValues) { this.minValues = minValues; }
	public final void setMaxValues(int[] maxValues) { this.maxValues = maxValues; }
	public final void setCounter(long counter) { this.counter = counter; }
	public final void setScheme(byte scheme) { this.scheme = scheme; }
	public final void setHasCounter(boolean hasCounter) { this.hasCounter = hasCounter; }
	public final void setChanged(boolean changed) { this.changed = changed; }
}
