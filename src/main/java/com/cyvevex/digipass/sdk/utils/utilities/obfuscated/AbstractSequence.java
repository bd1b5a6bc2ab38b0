package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public abstract class AbstractSequence extends Asn1Structure
{
    private Vector items = new Vector();

    /**
     * Accepts null or an existing sequence, both returned as they are, or an encoded byte array,
     * which is parsed and must itself yield a sequence. Anything else throws
     * IllegalArgumentException.
     */
    public static AbstractSequence getInstance(
        Object o)
    {
        if (o == null || o instanceof AbstractSequence)
        {
            return (AbstractSequence)o;
        }

        if (o instanceof byte[])
        {
            try
            {
                // The parsed result goes back through getInstance, so bytes that decode to
                // something other than a sequence end in the unknown-object exception.
                return AbstractSequence.getInstance(Asn1Structure.fromBytes((byte[])o));
            }
            catch (IOException e)
            {
                throw new IllegalArgumentException("failed to construct sequence from byte[]: " + e.getMessage());
            }
        }

        throw new IllegalArgumentException("unknown object in getInstance: " + o.getClass().getName());
    }

    /**
     * Return an Enumeration of the objects in this sequence.
     * 
     * @return an Enumeration of the sequence objects.
     */
    public Enumeration getObjects()
    {
        return this.items.elements();
    }

    /**
     * Return the Asn1Object at the given position in the sequence.
     * 
     * @param i the object position in the sequence.
     * @return the object at position i.
     */
    public Asn1Object getObjectAt(int i)
    {
        return (Asn1Object)this.items.elementAt(i);
    }

    /**
     * Return the size of this sequence (number of elements in it).
     * 
     * @return the size of the sequence.
     */
    public int size()
    {
        return this.items.size();
    }

    /**
     * Calculate a hash code for this Sequence based on its contents.
     * 
     * @return a hash code value.
     */
    @Override
    public int hashCode()
    {
        // The hash starts from the element count and folds elements in order, so an empty sequence
        // hashes to 0 and one element with hash h gives 17 ^ h.
        int expr = this.size();

        for (Enumeration e = this.getObjects(); e.hasMoreElements();)
        {
            expr *= 17;
            expr ^= nextObject(e).hashCode();
        }

        return expr;
    }

    @Override
    final boolean asn1Equals(Asn1Primitive obj)
    {
        if (!(obj instanceof AbstractSequence))
        {
            return false;
        }

        AbstractSequence other = (AbstractSequence)obj;

        // Sizes are checked first so the lockstep walk below never calls nextElement past the end
        // of e2.
        if (this.size() != other.size())
        {
            return false;
        }

        Enumeration e1 = this.getObjects();
        Enumeration e2 = other.getObjects();

        while (e1.hasMoreElements())
        {
            Asn1Object o1 = nextObject(e1);
            Asn1Object o2 = nextObject(e2);

            // Elements are compared by their primitive forms. A null slot compares as DerNull.
            Asn1Primitive p1 = o1.toPrimitive(), p2 = o2.toPrimitive();

            if (p1 != p2 && p1.equals(p2) == false)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * A null slot is read as DerNull.INSTANCE, so hashing and comparison never dereference null.
     */
    private static Asn1Object nextObject(Enumeration e)
    {
        Asn1Object rv = (Asn1Object)e.nextElement();

        if (rv == null)
        {
            return DerNull.INSTANCE;
        }

        return rv;
    }

    protected final void addObject(Asn1Object v)
    {
        this.items.addElement(v);
    }

    @Override
    public String toString()
    {
        return this.items.toString();
    }
}
