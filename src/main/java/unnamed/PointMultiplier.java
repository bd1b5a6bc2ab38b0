package unnamed;

import java.math.BigInteger;

/** Multiplies a curve point by a scalar, optionally with a precomputed table for that point. */
interface PointMultiplier {
	CurvePoint multiplyPoint(CurvePoint point, BigInteger k, PrecomputedInfo precomputed);
}
