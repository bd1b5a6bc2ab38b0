package unnamed;

import java.math.BigInteger;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/** A point (x, y) of a prime-field curve; multiply(k) gives k times it (BouncyCastle's ECPoint). */
public final class PrimeCurvePoint {
	private final ECCurve.Fp curve;
	private final ECPoint point;

	public PrimeCurvePoint(ECCurve.Fp curve, PrimeFieldElement x, PrimeFieldElement y) {
		this(curve, curve.createPoint(x.toBigInteger(), y.toBigInteger()));
	}

	private PrimeCurvePoint(ECCurve.Fp curve, ECPoint point) {
		this.curve = curve;
		this.point = point;
	}

	public PrimeCurvePoint multiply(BigInteger k) {
		return new PrimeCurvePoint(this.curve, this.point.multiply(k).normalize());
	}

	/** The affine x-coordinate. */
	public PrimeFieldElement getX() {
		return new PrimeFieldElement(this.curve.getQ(), this.point.normalize().getAffineXCoord().toBigInteger());
	}
}
