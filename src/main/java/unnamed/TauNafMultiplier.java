/*
 * Multiplies a point on a binary curve by a scalar using a tau-adic signed-digit form. The scalar
 * is partially reduced with the curve's constants, recoded into digits, and the result is built by
 * repeated tau steps and table additions. The table is built on first use and stored on the point
 * as a PrecomputedCache.
 */
package unnamed;

import java.math.BigInteger;

final class TauNafMultiplier
implements PointMultiplier
{
    @Override
    public final CurvePoint multiplyPoint( final CurvePoint point, final BigInteger n, final PrecomputedInfo prepInfo )
    {
        if( !( point instanceof BinaryCurvePoint ) )
        {
            throw new IllegalArgumentException( "Only ECPoint.F2m can be used in WTauNafMultiplier" );
        }
        
        final BinaryCurvePoint binaryPoint = (BinaryCurvePoint)point;
        final BinaryCurve curve = binaryPoint.getCurve();
        final int m = curve.getDegree();
        
        // Coefficient a, read as a byte, chooses between alphaA0 and alphaA1 and is passed to the
        // reduction.
        final byte a = curve.coefficientA.toBigInteger().byteValue();
        
        final byte mu = curve.getMu();
        
        final ZTauElement reduced = TauNaf.partialModReduction( n, m, a, curve.getReductionConstants(), mu );
        final ZTauElement[] alpha = a == 0 ? TauNaf.alphaA0 : TauNaf.alphaA1;
        final BigInteger tw = TauNaf.getTw( mu );
        // Digits come back lowest first, so index 0 is applied last in multiply.
        final byte[] digits = TauNaf.tauAdicWNaf( mu, reduced, BigInteger.valueOf( 16L ), tw, alpha );
        
        return multiply( binaryPoint, digits, prepInfo );
    }
    
    private static BinaryCurvePoint multiply( final BinaryCurvePoint point, final byte[] wTnaf, final PrecomputedInfo prepInfo )
    {
        final byte a = point.getCurve().coefficientA.toBigInteger().byteValue();
        BinaryCurvePoint[] table;
        // Without a PrecomputedCache, the table is built and attached to the point, so a later
        // call that passes that info reuses it.
        if( prepInfo == null || !( prepInfo instanceof PrecomputedCache ) )
        {
            table = TauNaf.getPrecomputed( point, a );
            point.setPrecomputedInfo( new PrecomputedCache( table ) );
        }
        else
        {
            final PrecomputedCache cache = (PrecomputedCache)prepInfo;
            table = cache.getPoints();
        }
        BinaryCurvePoint q = point.getCurve().getInfinity();
        // Walks the digits from highest to lowest, applying tau and then adding or subtracting a
        // table entry: digits [1,0,-3] give -T3, then tau twice, then plus T1, that is T1 -
        // tau²(T3).
        for( int i = wTnaf.length - 1; i >= 0; --i )
        {
            q = TauNaf.tau( q );
            if( wTnaf[i] != 0 )
            {
                if( wTnaf[i] > 0 )
                {
                    q = q.add( table[wTnaf[i]] );
                }
                else
                {
                    // A negative digit subtracts the entry at its absolute value, so the table
                    // only needs positive indices.
                    q = q.subtract( table[-wTnaf[i]] );
                }
            }
        }
        return q;
    }
}
