/*
 * Immutable pair of BigIntegers that TauNafMultiplier and TauNaf pass around as one reduced value
 * or table entry.
 */
package unnamed;

import java.math.BigInteger;

final class LucasParams
{
    public final BigInteger paramU;
    public final BigInteger paramV;
    
    public LucasParams( final BigInteger paramU, final BigInteger paramV )
    {
        this.paramU = paramU;
        this.paramV = paramV;
    }
}
