/*
 * Holds a public point's x and y coordinates as ASN1Integer values, wrapped once in the
 * constructor, so each getter returns the same object on every call.
 */
package unnamed;

import java.math.BigInteger;
import org.bouncycastle.asn1.ASN1Integer;

/** A public point's coordinates x (first) and y (second). */
public final class PeerKeys {
	private final ASN1Integer firstKey;
	private final ASN1Integer secondKey;

	public PeerKeys(BigInteger x, BigInteger y) {
		this.firstKey = new ASN1Integer(x);
		this.secondKey = new ASN1Integer(y);
	}

	public ASN1Integer getFirstKey() {
		return this.firstKey;
	}

	public ASN1Integer getSecondKey() {
		return this.secondKey;
	}
}
