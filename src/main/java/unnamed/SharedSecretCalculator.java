package unnamed;

import java.math.BigInteger;
import org.bouncycastle.math.ec.ECPoint;

/** A point (x, y) of a prime-field curve; compute(k) gives k times it (BouncyCastle's ECPoint). */
public final class SharedSecretCalculator {
	private final GroupParams curve;
	private final ECPoint point;

	public SharedSecretCalculator(GroupParams curve, PublicKeyValue x, PublicKeyValue y) {
		this(curve, curve.createPoint(x.toBigInteger(), y.toBigInteger()));
	}

	private SharedSecretCalculator(GroupParams curve, ECPoint point) {
		this.curve = curve;
		this.point = point;
	}

	public SharedSecretCalculator compute(BigInteger k) {
		return new SharedSecretCalculator(this.curve, this.point.multiply(k).normalize());
	}

	/** The affine x-coordinate. */
	public PublicKeyValue getX() {
		return new PublicKeyValue(this.curve.getPrime(), this.point.normalize().getAffineXCoord().toBigInteger());
	}
}
