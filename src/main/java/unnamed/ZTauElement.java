package unnamed;

import java.math.BigInteger;

/**
 * Immutable pair of integers passed from the partial reduction to the digit recoding.
 */
final class ZTauElement
{
    public final BigInteger u;
    public final BigInteger v;
    
    public ZTauElement( final BigInteger u, final BigInteger v )
    {
        this.u = u;
        this.v = v;
    }
}
