/*
 * Limits reads to a fixed number of bytes of the underlying stream and counts them down in
 * remaining. It reports -1 once the count is zero, and throws EOFException when the underlying
 * stream ends first. Whenever the count reaches zero, whether at construction, on the last read()
 * or in getBytes, an enclosing IndefiniteLengthInputStream is told it may look for its
 * end-of-contents marker again.
 */
package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The contents of one definite-length element: exactly length bytes of the underlying stream.
 */
public class DefiniteLengthInputStream extends InputStream
{
    private final InputStream in;
    private int remaining;

    public DefiniteLengthInputStream(InputStream in, int length)
    {
        if (length < 0)
        {
            throw new IllegalArgumentException("negative length");
        }

        this.in = in;
        this.remaining = length;

        // A zero-length element has ended before any read, so the enclosing stream must be told
        // now; no later read would reach the decrement that tells it.
        if (length == 0)
        {
            endReached();
        }
    }

    int getRemaining()
    {
        return remaining;
    }

    @Override
    public int read() throws IOException
    {
        if (remaining == 0)
        {
            return -1;
        }

        int b = in.read();

        if (b < 0)
        {
            throw new EOFException("DEF length object truncated by " + remaining);
        }

        if (--remaining == 0)
        {
            endReached();
        }

        return b;
    }

    /**
     * Reads the rest of the contents.
     */
    public byte[] getBytes() throws IOException
    {
        byte[] bytes = new byte[remaining];
        int off = 0;

        while (off < bytes.length)
        {
            // Bulk reads go straight to the underlying stream without decrementing remaining,
            // which is cleared in one step once the loop has filled the array.
            int n = in.read(bytes, off, bytes.length - off);

            if (n < 0)
            {
                throw new EOFException("DEF length object truncated by " + (bytes.length - off));
            }

            off += n;
        }

        // This check keeps an element that had already ended from notifying the enclosing stream a
        // second time.
        if (remaining != 0)
        {
            remaining = 0;
            endReached();
        }

        return bytes;
    }

    /**
     * Within an indefinite-length element, the end-of-contents marker may follow once this element is read.
     */
    private void endReached()
    {
        if (in instanceof IndefiniteLengthInputStream)
        {
            ((IndefiniteLengthInputStream)in).setEofOn00(true);
        }
    }
}
