/*
 * Picks a random BigInteger from min to max inclusive using the given SecureRandom.
 */
package unnamed;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class RandomRange
{
    public static BigInteger randomInRange( BigInteger min, final BigInteger max, final SecureRandom random )
    {
        final int cmp = min.compareTo( max );
        if( cmp >= 0 )
        {
            if( cmp > 0 )
            {
                throw new IllegalArgumentException( "'min' may not be greater than 'max'" );
            }
            // Equal bounds return min without drawing any random bits.
            return min;
        }
        else if( min.bitLength() > max.bitLength() / 2 )
        {
            // When min is large relative to max, it draws from 0 to max-min and shifts by min:
            // with min 200 and max 255, a draw of 0..55 plus 200.
            return randomInRange( BigInteger.ZERO, max.subtract( min ), random ).add( min );
        }
        else
        {
            // Draws values with max's bit length and keeps the first one inside the range, up to
            // 1000 tries: with min 3 and max 10, it draws 4-bit values 0..15.
            for( int i = 0; i < 1000; ++i )
            {
                final BigInteger x = new BigInteger( max.bitLength(), random );
                if( x.compareTo( min ) >= 0 && x.compareTo( max ) <= 0 )
                {
                    return x;
                }
            }
            // After 1000 misses, min is added to a value with one bit fewer than max minus min.
            final BigInteger x = new BigInteger( max.subtract( min ).bitLength() - 1, random );
            return x.add( min );
        }
    }
}
