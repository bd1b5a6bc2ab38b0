/*
 * Holds the elements of a set in insertion order in a Vector, which subclasses fill through
 * addObject. Hashing and asn1Equals both walk the elements in that stored order and treat a null
 * element as DerNull.INSTANCE, so two sets match only when their elements match position by
 * position.
 */
package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import java.util.Enumeration;
import java.util.Vector;

public abstract class AbstractSet extends Asn1Structure
{
    private Vector items = new Vector();

    /**
     * return an Enumeration of the item in this set
     */
    public final Enumeration getObjects()
    {
        return this.items.elements();
    }
    
    /**
     * calculate a hash code for this set based on its contents.
     */
    @Override
    public int hashCode()
    {
        Enumeration e = this.items.elements();
        int hc = this.items.size();

        while (e.hasMoreElements())
        {
            // For two elements with hash codes h1 and h2 this yields ((2 * 17) ^ h1) * 17 ^ h2, so
            // changing the element order changes the result.
            hc *= 17;
            hc ^= nextObject(e).hashCode();
        }

        return hc;
    }

    @Override
    final boolean asn1Equals(Asn1Primitive o)
    {
        if (!(o instanceof AbstractSet))
        {
            return false;
        }

        AbstractSet other = (AbstractSet)o;
        // Equal sizes are needed before the loop, because it only tests s1 for more elements and
        // would otherwise run s2 past its end.
        if (this.items.size() != other.items.size())
        {
            return false;
        }

        Enumeration s1 = this.items.elements();
        Enumeration s2 = other.items.elements();

        while (s1.hasMoreElements())
        {
            Asn1Object p1 = nextObject(s1);
            Asn1Object p2 = nextObject(s2);

            Asn1Primitive o1 = p1.toPrimitive(), o2 = p2.toPrimitive();

            if (o1 != o2 && o1.equals(o2) == false)
            {
                return false;
            }
        }

        return true;
    }

    private static Asn1Object nextObject(Enumeration e)
    {
        Asn1Object rv = (Asn1Object)e.nextElement();

        if (rv == null)
        {
            return DerNull.INSTANCE;
        }

        return rv;
    }

    /**
     * add an object to this set
     */
    protected final void addObject(Asn1Object obj)
    {
        this.items.addElement(obj);
    }
    
    @Override
    public String toString()
    {
        return this.items.toString();
    }
}
