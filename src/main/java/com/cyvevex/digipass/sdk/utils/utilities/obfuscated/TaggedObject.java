/*
 * Wraps an inner object with a tag number and an explicit flag. Equality compares the tag number,
 * the flag and the primitive forms of the inner objects, while getObject and toString expose the
 * inner object.
 */
package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

public abstract class TaggedObject extends Asn1Structure
    implements Asn1Taggable
{
    int tagNumber;
    boolean explicit = true; // explicitly tagged
    Asn1Object object = null;
    
    public TaggedObject(int tagNumber, Asn1Object obj)
    {
        this.explicit = true;
        this.tagNumber = tagNumber;
        this.object = obj;
    }
     
    public TaggedObject(boolean explicit, int tagNumber, Asn1Object obj)
    {
        // an ASN1Choice object is always tagged explicitly
        this.explicit = (obj instanceof org.bouncycastle.asn1.ASN1Choice) ? true : explicit;
        this.tagNumber = tagNumber;
        this.object = obj;
    }

    @Override
    final boolean asn1Equals(Asn1Primitive o)
    {
        if (!(o instanceof TaggedObject))
        {
            return false;
        }

        TaggedObject other = (TaggedObject)o;

        if (tagNumber != other.tagNumber || explicit != other.explicit)
        {
            return false;
        }
        
        // A missing inner object equals only another missing one; otherwise both sides are reduced
        // to primitives before they are compared.
        if (this.object == null)
        {
        	return other.object == null;
        }
        
        return other.object != null && this.object.toPrimitive().equals(other.object.toPrimitive());
    }

    @Override
    public int hashCode()
    {
    	int code = this.tagNumber;

        if (this.object != null)
        {
        	// Example: tag 3 with an inner hash of 5 gives 3 ^ 5 = 6; with no inner object the
        	// code is just the tag number.
        	code = code ^ this.object.hashCode();
        }

        return code;
    }
    
    /**
     * Return whatever was following the tag.
     */
    public final Asn1Primitive getObject()
    {
    	if (this.object == null)
    	{
    		return null;
    	}

    	return this.object.toPrimitive();
    }

    @Override
    public final Asn1Primitive toAsn1Object()
    {
    	return this.toPrimitive();
    }

	@Override
	public String toString() {
		// Prints the tag in brackets followed by the inner object, such as "[3]null" when none is
		// set.
		return "[" + tagNumber + "]" + object;
	}
}
