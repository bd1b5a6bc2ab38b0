package unnamed;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;

/** Looks up a named elliptic curve (BouncyCastle's ECNamedCurveTable). */
public final class ProviderRegistry {
	public static ProfileSource lookup(String name) {
		return new ProfileSource(ECNamedCurveTable.getByName(name));
	}
}
