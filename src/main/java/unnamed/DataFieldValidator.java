package unnamed;

/**
 * Checks one data field (or the challenge) of an authentication application before it is used: it
 * is decimal (hexadecimal for an instance in hex mode) with a length within the field's limits; it
 * may be left empty only when its minimum length is 0.
 */
public final class DataFieldValidator {

	private DataFieldValidator() {
	}

	public static boolean isInvalid(final AuthenticationContext application, final InstanceWrapper item, final int index,
			final String value) {
		final int[] min = item.getEntry(application.getCryptoApplicationIndex()).minValues;
		final int[] max = item.getDataFields(application.getCryptoApplicationIndex()).getMaxLengths();
		final int length = value == null ? 0 : value.length();
		if (length == 0) {
			return min == null || index >= min.length || min[index] > 0;
		}
		return !(item.isHexMode() ? CryptoUtils.isHex(value) : CryptoUtils.isDecimal(value))
				|| (max != null && index < max.length && length > max[index])
				|| (min != null && index < min.length && length < min[index]);
	}
}
