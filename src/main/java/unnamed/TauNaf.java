package unnamed;

import java.math.BigInteger;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Width-4 tau-adic NAF arithmetic on Koblitz curves, after J. Solinas, "Improved Algorithms for Arithmetic on
 * Anomalous Binary Curves" (BouncyCastle has its own, package-private). Elements u + v tau of Z[tau] are ZTauElements.
 */
final class TauNaf {
	/** Bits of precision of the partial reduction's approximate division. */
	private static final int PRECISION = 10;

	/** alpha_u = u mod tau^4 for odd u < 8, for a = 0 and a = 1; then the same as TNAF digits. */
	static final ZTauElement[] alphaA0 = { null, pair(1, 0), null, pair(-3, -1), null, pair(-1, -1), null, pair(1, -1) };
	static final ZTauElement[] alphaA1 = { null, pair(1, 0), null, pair(-3, 1), null, pair(-1, 1), null, pair(1, 1) };
	private static final byte[][] alphaA0Digits = { null, { 1 }, null, { -1, 0, 1 }, null, { 1, 0, 1 }, null, { -1, 0, 0, 1 } };
	private static final byte[][] alphaA1Digits = { null, { 1 }, null, { -1, 0, 1 }, null, { 1, 0, 1 }, null, { -1, 0, 0, -1 } };

	private static ZTauElement pair(long u, long v) {
		return new ZTauElement(BigInteger.valueOf(u), BigInteger.valueOf(v));
	}

	private static BigInteger scaled(long n) {
		return BigInteger.valueOf(n).shiftLeft(PRECISION);
	}

	/** U(k-1), U(k), or with doV V(k-1), V(k), of the Lucas sequence X(i+1) = mu X(i) - 2 X(i-1). */
	static BigInteger[] getLucas(byte mu, int k, boolean doV) {
		BigInteger x0 = doV ? BigInteger.TWO : BigInteger.ZERO;
		BigInteger x1 = doV ? BigInteger.valueOf(mu) : BigInteger.ONE;
		for (int i = 1; i < k; i++) {
			BigInteger x2 = (mu == 1 ? x1 : x1.negate()).subtract(x0.shiftLeft(1));
			x0 = x1;
			x1 = x2;
		}
		return new BigInteger[] { x0, x1 };
	}

	/** t_w for width 4: 6 when mu is 1, 10 when mu is -1. */
	static BigInteger getTw(byte mu) {
		return BigInteger.valueOf(mu == 1 ? 6 : 10);
	}

	/** k partmod (tau^m - 1) / (tau - 1), for the curve's reduction constants s. */
	static ZTauElement partialModReduction(BigInteger k, int m, byte a, BigInteger[] s, byte mu) {
		BigInteger d0 = mu == 1 ? s[0].add(s[1]) : s[0].subtract(s[1]);
		BigInteger vm = getLucas(mu, m, true)[1];
		ZTauElement q = round(divideByN(k, s[0], vm, a, m), divideByN(k, s[1], vm, a, m), mu);
		BigInteger r0 = k.subtract(d0.multiply(q.u)).subtract(s[1].shiftLeft(1).multiply(q.v));
		BigInteger r1 = s[1].multiply(q.u).subtract(s[0].multiply(q.v));
		return new ZTauElement(r0, r1);
	}

	/** s k / n, scaled by 2^PRECISION. */
	private static BigInteger divideByN(BigInteger k, BigInteger s, BigInteger vm, byte a, int m) {
		int bits = (m + 5) / 2 + PRECISION;
		BigInteger gs = s.multiply(k.shiftRight(m - bits - 2 + a));
		BigInteger sum = gs.add(vm.multiply(gs.shiftRight(m)));
		BigInteger result = sum.shiftRight(bits - PRECISION);
		return sum.testBit(bits - PRECISION - 1) ? result.add(BigInteger.ONE) : result;
	}

	/** Rounds lambda0 + lambda1 tau (both scaled by 2^PRECISION) to the nearest element of Z[tau] in norm. */
	private static ZTauElement round(BigInteger lambda0, BigInteger lambda1, byte mu) {
		BigInteger f0 = lambda0.add(scaled(1).shiftRight(1)).shiftRight(PRECISION);
		BigInteger f1 = lambda1.add(scaled(1).shiftRight(1)).shiftRight(PRECISION);
		BigInteger eta0 = lambda0.subtract(f0.shiftLeft(PRECISION));
		BigInteger muEta1 = mu == 1 ? lambda1.subtract(f1.shiftLeft(PRECISION)) : f1.shiftLeft(PRECISION).subtract(lambda1);
		BigInteger eta = eta0.shiftLeft(1).add(muEta1);
		BigInteger check1 = eta0.subtract(muEta1.multiply(BigInteger.valueOf(3)));
		BigInteger check2 = eta0.add(muEta1.shiftLeft(2));
		int h0 = 0;
		int h1 = 0;
		if (eta.compareTo(scaled(1)) >= 0) {
			if (check1.compareTo(scaled(-1)) < 0) {
				h1 = mu;
			} else {
				h0 = 1;
			}
		} else if (check2.compareTo(scaled(2)) >= 0) {
			h1 = mu;
		}
		if (eta.compareTo(scaled(-1)) < 0) {
			if (check1.compareTo(scaled(1)) >= 0) {
				h1 = -mu;
			} else {
				h0 = -1;
			}
		} else if (check2.compareTo(scaled(-2)) < 0) {
			h1 = -mu;
		}
		return new ZTauElement(f0.add(BigInteger.valueOf(h0)), f1.add(BigInteger.valueOf(h1)));
	}

	/** The tau-adic window NAF of lambda, lowest digit first; pow2w = 2^w, alpha the alpha_u for the curve's a. */
	static byte[] tauAdicWNaf(byte mu, ZTauElement lambda, BigInteger pow2w, BigInteger tw, ZTauElement[] alpha) {
		BigInteger r0 = lambda.u;
		BigInteger r1 = lambda.v;
		BigInteger uv = mu == 1 ? r0.multiply(r1) : r0.multiply(r1).negate();
		int log2Norm = r0.multiply(r0).add(uv).add(r1.multiply(r1).shiftLeft(1)).bitLength();
		byte[] digits = new byte[(log2Norm > 30 ? log2Norm + 4 : 34) + pow2w.bitLength() - 1];
		BigInteger half = pow2w.shiftRight(1);
		for (int i = 0; r0.signum() != 0 || r1.signum() != 0; i++) {
			if (r0.testBit(0)) {
				BigInteger d = r0.add(r1.multiply(tw)).mod(pow2w);
				byte digit = (byte) (d.compareTo(half) >= 0 ? d.subtract(pow2w) : d).intValue();
				digits[i] = digit;
				ZTauElement alphaU = alpha[Math.abs(digit)];
				if (digit > 0) {
					r0 = r0.subtract(alphaU.u);
					r1 = r1.subtract(alphaU.v);
				} else {
					r0 = r0.add(alphaU.u);
					r1 = r1.add(alphaU.v);
				}
			}
			BigInteger t = r0;
			r0 = mu == 1 ? r1.add(r0.shiftRight(1)) : r1.subtract(r0.shiftRight(1));
			r1 = t.shiftRight(1).negate();
		}
		return digits;
	}

	/** Entry u (odd, < 8) is alpha_u times p, for the curve coefficient a. */
	static BinaryCurvePoint[] getPrecomputed(BinaryCurvePoint p, byte a) {
		byte[][] alphaDigits = a == 0 ? alphaA0Digits : alphaA1Digits;
		BinaryCurvePoint[] table = new BinaryCurvePoint[alphaDigits.length];
		table[1] = p;
		for (int i = 3; i < alphaDigits.length; i += 2) {
			BinaryCurvePoint q = p.getCurve().getInfinity();
			for (int j = alphaDigits[i].length - 1; j >= 0; j--) {
				q = tau(q);
				if (alphaDigits[i][j] == 1) {
					q = q.add(p);
				} else if (alphaDigits[i][j] == -1) {
					q = q.subtract(p);
				}
			}
			table[i] = q;
		}
		return table;
	}

	/** tau(x, y) = (x^2, y^2). */
	static BinaryCurvePoint tau(BinaryCurvePoint p) {
		return new BinaryCurvePoint(p.getCurve(), ((ECPoint.AbstractF2m) p.point).tau());
	}
}
