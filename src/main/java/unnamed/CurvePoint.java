package unnamed;

/** A point of an elliptic curve, as a PointMultiplier takes it. */
abstract class CurvePoint {
}
