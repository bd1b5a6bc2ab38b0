package unnamed;

/**
 * The data fields of one application of an instance: how many there are and their longest lengths.
 */
public final class DataFieldsConfig {
	private final ActivationField field;

	DataFieldsConfig(ActivationField field) {
		this.field = field;
	}

	public final byte getFieldCount() {
		return (byte) field.entryCount;
	}

	public final int[] getMaxLengths() {
		return field.maxValues;
	}
}
