package unnamed;

import java.math.BigInteger;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/** A point (x, y) of a prime-field curve; compute(k) gives k times it (BouncyCastle's ECPoint). */
public final class SharedSecretCalculator {
	private final ECCurve.Fp curve;
	private final ECPoint point;

	public SharedSecretCalculator(ECCurve.Fp curve, PublicKeyValue x, PublicKeyValue y) {
		this(curve, curve.createPoint(x.toBigInteger(), y.toBigInteger()));
	}

	private SharedSecretCalculator(ECCurve.Fp curve, ECPoint point) {
		this.curve = curve;
		this.point = point;
	}

	public SharedSecretCalculator compute(BigInteger k) {
		return new SharedSecretCalculator(this.curve, this.point.multiply(k).normalize());
	}

	/** The affine x-coordinate. */
	public PublicKeyValue getX() {
		return new PublicKeyValue(this.curve.getQ(), this.point.normalize().getAffineXCoord().toBigInteger());
	}
}
