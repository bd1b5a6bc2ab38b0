package unnamed;

import java.math.BigInteger;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;

/** A Koblitz curve y^2 + xy = x^3 + a x^2 + 1 over F(2^m) (BouncyCastle's binary-field ECCurve), cofactor 2 or 4. */
final class BinaryCurve {
	final ECFieldElement coefficientA;
	final ECCurve.AbstractF2m curve;

	BinaryCurve(ECCurve.AbstractF2m curve) {
		this.curve = curve;
		this.coefficientA = curve.getA();
	}

	int getDegree() {
		return this.curve.getFieldSize();
	}

	/** mu = -1 when a is 0, else 1. */
	byte getMu() {
		return this.coefficientA.isZero() ? (byte) -1 : (byte) 1;
	}

	/** s0 and s1 with s0 + s1 tau = (tau^m - 1) / ((tau - 1) h), from the Lucas sequence U (Solinas). */
	BigInteger[] getReductionConstants() {
		byte mu = getMu();
		int shift = this.curve.getCofactor().intValue() == 2 ? 1 : 2;
		BigInteger[] u = TauNaf.getLucas(mu, getDegree() + 3 - this.coefficientA.toBigInteger().intValue(), false);
		BigInteger d0 = mu == 1 ? BigInteger.ONE.subtract(u[1]) : BigInteger.ONE.add(u[1]);
		BigInteger d1 = mu == 1 ? BigInteger.ONE.subtract(u[0]) : BigInteger.ONE.add(u[0]);
		return new BigInteger[] { d0.shiftRight(shift), d1.shiftRight(shift).negate() };
	}

	BinaryCurvePoint getInfinity() {
		return new BinaryCurvePoint(this, this.curve.getInfinity());
	}
}
