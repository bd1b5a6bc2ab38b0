/*
 * Wraps a BouncyCastle point together with the BinaryCurve it lies on. add and subtract leave this
 * point unchanged and return a new point that keeps this point's curve.
 */
package unnamed;

import org.bouncycastle.math.ec.ECPoint;

/** A point of a BinaryCurve (BouncyCastle's ECPoint over F(2^m)). */
final class BinaryCurvePoint extends CurvePoint {
	private final BinaryCurve curve;
	final ECPoint point;
	/**
	 * Null until setPrecomputedInfo is called.
	 */
	private PrecomputedInfo precomputedInfo;

	BinaryCurvePoint(BinaryCurve curve, ECPoint point) {
		this.curve = curve;
		this.point = point;
	}

	BinaryCurve getCurve() {
		return this.curve;
	}

	BinaryCurvePoint add(BinaryCurvePoint other) {
		return new BinaryCurvePoint(this.curve, this.point.add(other.point));
	}

	BinaryCurvePoint subtract(BinaryCurvePoint other) {
		return new BinaryCurvePoint(this.curve, this.point.subtract(other.point));
	}

	void setPrecomputedInfo(PrecomputedInfo precomputedInfo) {
		this.precomputedInfo = precomputedInfo;
	}
}
