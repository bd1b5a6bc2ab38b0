/*
 * Orders byte arrays lexicographically with bytes taken as unsigned, and puts a shorter array
 * first when it is a prefix of the longer one: {1,2} before {1,2,3}.
 */
package unnamed;

import java.util.Comparator;

final class ByteArrayComparator
implements Comparator
{
    @Override
    public final int compare( final Object o1, final Object o2 )
    {
        final byte[] buf1 = (byte[])o1;
        final byte[] buf2 = (byte[])o2;
        
        final int size = Math.min( buf1.length, buf2.length );
        for( int i = 0; i < size; ++i )
        {
            // Masking makes 0xFF count as 255, so {0x01} against {0xFF} gives 1 - 255 = -254.
            final int b1 = buf1[i] & 0xFF;
            final int b2 = buf2[i] & 0xFF;
            
            if( b1 != b2 )
            {
                return b1 - b2;
            }
        }
        
        return buf1.length - buf2.length;
    }
}
