package unnamed;

/**
 * Labels and default keys of the SDK. Their values are not in the first commit; like the other
 * scrubbed constants they stay all zero.
 */
public final class KeyConstants {
	public static final byte[] keyE = new byte[8];
	public static final byte[] keyF = new byte[8];
	public static final byte[] signatureCheckKey = new byte[8];
	public static final byte[] signatureDataKey = new byte[8];
	public static final byte[] macCheckKey = new byte[8];
	public static final byte[] macDataKey = new byte[8];
	public static final String DEFAULT_KEY = "00000000000000000000000000000000";
	public static final String DEFAULT_STRONG_KEY = "00000000000000000000000000000000";
}
