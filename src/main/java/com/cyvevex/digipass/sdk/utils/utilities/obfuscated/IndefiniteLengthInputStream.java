/*
 * Keeps two bytes read ahead so it can see whether the next two are the end-of-contents marker;
 * each byte is returned only after two later ones are buffered. Once the marker is seen while
 * eofOn00 is on, every later read returns -1, and an enclosing IndefiniteLengthInputStream is
 * switched to look for its own marker.
 */
package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The contents of one indefinite-length element: the underlying stream up to the end-of-contents
 * marker (00 00), which is looked for only while setEofOn00 is on, i.e. between inner elements.
 */
public class IndefiniteLengthInputStream extends InputStream
{
    private final InputStream in;
    private final int limit;
    private int b1;
    private int b2;
    private boolean eofReached = false;
    private boolean eofOn00 = true;

    public IndefiniteLengthInputStream(InputStream in, int limit) throws IOException
    {
        this.in = in;
        this.limit = limit;
        // Example: for contents 02 01 05 00 00, b1 and b2 start as 02 and 01. The reads return 02,
        // 01 and 05, which leaves b1 and b2 both 00, so the next read returns -1.
        b1 = in.read();
        b2 = in.read();

        if (b2 < 0)
        {
            throw new EOFException();
        }

        checkForEof();
    }

    int getLimit()
    {
        return limit;
    }

    public void setEofOn00(boolean eofOn00)
    {
        this.eofOn00 = eofOn00;
        checkForEof();
    }

    private boolean checkForEof()
    {
        if (!eofReached && eofOn00 && b1 == 0x00 && b2 == 0x00)
        {
            eofReached = true;

            // The marker's two bytes were already taken from the enclosing stream, so that stream
            // now stands between elements and may look for its own marker.
            if (in instanceof IndefiniteLengthInputStream)
            {
                ((IndefiniteLengthInputStream)in).setEofOn00(true);
            }
        }

        return eofReached;
    }

    @Override
    public int read() throws IOException
    {
        if (checkForEof())
        {
            return -1;
        }

        int b = in.read();

        if (b < 0)
        {
            throw new EOFException();
        }

        int v = b1;
        b1 = b2;
        b2 = b;

        return v;
    }
}
