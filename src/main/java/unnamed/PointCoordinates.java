package unnamed;

import java.math.BigInteger;
import org.bouncycastle.asn1.ASN1Integer;

/** A public point's coordinates x and y. */
public final class PointCoordinates {
	private final ASN1Integer x;
	private final ASN1Integer y;

	public PointCoordinates(BigInteger x, BigInteger y) {
		this.x = new ASN1Integer(x);
		this.y = new ASN1Integer(y);
	}

	public ASN1Integer getX() {
		return this.x;
	}

	public ASN1Integer getY() {
		return this.y;
	}
}
