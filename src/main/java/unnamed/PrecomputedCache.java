/*
 * Holds a table of BinaryCurvePoint values that TauNafMultiplier attaches to a point and reuses in
 * later multiplications.
 */
package unnamed;

final class PrecomputedCache
implements PrecomputedInfo
{
    private BinaryCurvePoint[] points;
    
    PrecomputedCache( final BinaryCurvePoint[] points )
    {
        this.points = points;
    }
    
    protected final BinaryCurvePoint[] getPoints()
    {
        return this.points;
    }
}
