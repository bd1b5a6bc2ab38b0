package unnamed;

/**
 * How a field computes its code, read from the static vector.
 */
public final class FieldSettings {
	public boolean caseSensitive, chained, checkFirst, copyByte, counterFirst, dualKey, tripleKey, forward, hasCheckDigit,
			hasCounter, macEnabled, macMode, maskFirstHalf, maskSecondHalf, swapHalves, timeBased, timeHigh, timeLow,
			timeWindowed, excluded, changed, signature, custom, verified, drsEnabled;
	public byte encoding, fillLow, fillHigh, zeroPad, scheme;
	public long timeStep, defaultValue;
	public byte[] algorithmId = new byte[4];
}
