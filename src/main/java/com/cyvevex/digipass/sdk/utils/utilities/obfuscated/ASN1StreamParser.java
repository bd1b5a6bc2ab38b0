package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import java.io.IOException;
import java.io.InputStream;

import unnamed.CryptoResult;
import unnamed.CryptoException;
import unnamed.ByteTable;

/**
 * Stream parser for a byte stream containing an Encoded object.
 */
public final class ASN1StreamParser
{
    private final InputStream stream;
    private final int limit;

    /**
     * The limit comes from Asn1Utils.readLimit on this stream and caps every length read below.
     */
    public ASN1StreamParser(
        InputStream stream)
    {
        this(stream, Asn1Utils.readLimit(stream));
    }

    public ASN1StreamParser(
        InputStream stream,
        int limit)
    {
        this.stream = stream;
        this.limit = limit;
    }

    /**
     * The primitive case needs a DefiniteLengthInputStream, or the cast throws. Its bytes become
     * an octet string under a non-explicit tag. In the constructed case a single inner object is
     * tagged explicitly, and several are wrapped by the factory and tagged non-explicitly. BER
     * types are used for an indefinite-length stream, DER types otherwise.
     */
    Asn1Primitive buildParsedObject(boolean isConstructed, int tagNumber) throws IOException
    {
        DerTaggedObject sco;
        if (!isConstructed)
        {
            DefiniteLengthInputStream defIn = (DefiniteLengthInputStream)this.stream;
            sco = new DerTaggedObject(false, tagNumber, new DerOctetString(defIn.getBytes()));
        }
        else
        {
            Asn1EncodableVector v = readObjects();
            sco = this.stream instanceof IndefiniteLengthInputStream
                ? v.items.size() == 1 ? new BerTaggedObject(true, tagNumber, v.get(0)) : new BerTaggedObject(false, tagNumber, BerFactory.fromVector(v))
                : v.items.size() == 1 ? new DerTaggedObject(true, tagNumber, v.get(0)) : new DerTaggedObject(false, tagNumber, DerFactory.fromVector(v));
        }
        return sco;
    }
    
    /**
     * Returns null when the stream is at its end, which is what stops readObjects.
     */
    public final Asn1Object readObject()
        throws IOException
    {
        int tag = this.stream.read();
        if (tag == -1)
        {
            return null;
        }

        // turn off looking for "00" while we resolve the tag
        if (this.stream instanceof IndefiniteLengthInputStream)
        {
            ((IndefiniteLengthInputStream)this.stream).setEofOn00(
                false);
        }

        // calculate tag number
        int tagNumber = Asn1Utils.readTagNumber(this.stream, tag);

        // Bit 0x20 of the identifier octet marks a constructed encoding.
        boolean isConstructed = (tag & 0x20) != 0;

        // calculate length
        int length = Asn1Utils.readLength(this.stream, this.limit);

        // The indefinite form runs until an end-of-contents marker and is only allowed for
        // constructed encodings.
        if (length < 0)   // indefinite length method
        {
            if (!isConstructed)
            {
                throw new IOException("indefinite length primitive encoding encountered");
            }

            // The same limit is passed down so lengths inside nested elements stay capped.
            IndefiniteLengthInputStream indIn = new IndefiniteLengthInputStream(this.stream, this.limit);
            ASN1StreamParser sp = new ASN1StreamParser(indIn, this.limit);

            // 0x40 is tested before 0x80, so an identifier with both class bits set is handled as
            // application class.
            if ((tag & 0x40) != 0)
            {
            	 return new ConstructedApplicationParser(tagNumber, sp);
            }

            if ((tag & 0x80) != 0)
            {
                return new TaggedParser(true, tagNumber, sp);
            }

            // Universal tag numbers: 4 OCTET STRING, 16 SEQUENCE, 17 SET, 8 EXTERNAL. Any other
            // universal type in indefinite form is rejected.
            switch (tagNumber)
            {
                case 4:
                    return new OctetStringParser(sp);
                case 16:
                    return new SequenceParser(sp);
                case 17:
                    return new  SetParser(sp);
                case 8:
                	return new ExternalParser(sp);
                default:
                    throw new Asn1ParsingException("unknown BER object encountered: 0x" + Integer.toHexString(tagNumber));
            }
        }
        else
        {
            // This wrapper covers exactly length bytes, so a parser built on it cannot read past
            // this element.
            DefiniteLengthInputStream defIn = new DefiniteLengthInputStream(this.stream, length);

            if ((tag & 0x40) != 0)
            {
                // Application-class content is read eagerly as raw bytes instead of being parsed.
                return new ApplicationSpecific(isConstructed, tagNumber, defIn.getBytes());
            }

            if ((tag & 0x80) != 0)
            {
                // This uses the one-argument constructor, so the child limit comes from readLimit
                // on defIn, not from this.limit.
                return new TaggedParser(isConstructed, tagNumber, new ASN1StreamParser(defIn));
            }

            if (isConstructed)
            {
                switch (tagNumber)
                {
                    case 4:
                        return new OctetStringParser(new ASN1StreamParser(defIn));
                    case 16:
                        return new DerSequenceParser(new ASN1StreamParser(defIn));
                    case 17:
                        return new DerSetParser(new ASN1StreamParser(defIn));
                    case 8:
                    	return new ExternalParser(new ASN1StreamParser(defIn));
                    default:
                        // An unrecognised constructed universal type keeps its raw content bytes.
                        return new UnknownTagged(isConstructed, tagNumber, defIn.getBytes());
                }
            }

            // Some primitive encodings can be handled by parsers too...
            switch (tagNumber)
            {
            case 4:
                // A primitive OCTET STRING is wrapped around the stream instead of being read into
                // a byte array here.
                return new DerOctetStringPrimitive(defIn);
            }

            try
            {
                // If createPrimitive rejects the content with IllegalArgumentException, that is
                // reported as a parsing failure.
                return Asn1Utils.createPrimitive(tagNumber, defIn.getBytes());
            }
            catch (IllegalArgumentException e)
            {
                throw new Asn1ParsingException("corrupted stream detected", e);
            }
        }
    }

    final Asn1EncodableVector readObjects()
        throws IOException
    {
        // Reads until readObject returns null, i.e. the end of this parser's stream. A
        // StreamedObject element contributes getLoadedObject() instead of its primitive form.
        Asn1EncodableVector v = new Asn1EncodableVector();

        Asn1Object obj;
        while ((obj = readObject()) != null)
        {
			if (obj instanceof StreamedObject)
			{
				v.add(((StreamedObject) obj).getLoadedObject());
			}
			else
			{
				v.add(obj.toPrimitive());
			}
        }

        return v;
    }
    
    public static String toLowerAscii(String data)
    {
        // Only A-Z are mapped, so the result does not depend on the default locale as
        // String.toLowerCase() does. "ABc1" gives "abc1". With nothing to change, the same
        // instance is returned.
        char[] c   = data.toCharArray();
        boolean changed = false;
        for (int i = 0; i != c.length; i++)
        {
            char ch = c[i];
            if ('A' <= ch && 'Z' >= ch)
            {
                changed = true;
                c[i] = (char)(ch - 'A' + 'a');
            }
        }
        return changed ? new String(c) : data;
    }
    
    

    /**
     * Null gives error -4205 and empty gives -4206, both as CryptoException.
     */
    private final static void checkNonEmpty (byte message[]) throws CryptoException {
        if (message == null) {
            throw new CryptoException (-4205);
        } else if (message.length == 0) {
            throw new CryptoException (-4206);
        }
    } // check message

    private static void checkKeyTables (
            byte tab0[][][][],
            byte tab1[][][][],
            byte tab2[][][][][],
            byte tab3[][][][][],

            byte exttab2[][][][][][],

            byte exttab0[][][][][],
            byte exttab1[][][][][][],
            byte extab0[][][][],
            byte extab1[][][][][],
            byte ftab[][][][])
     throws CryptoException
    {
        /*
         * We must be able to get some info from these arrays without triggering
         * an exception, else the key is invalid.
         */
        try
        {
            // Each table is measured only along index 0 of every dimension, and the product must
            // equal the element count that cipherBlock indexes. Example: tab0 is read as
            // [4][4][2][16], 4*4*2*16 = 512; tab3 as [9][4][4][256][4], 9*4*4*256*4 = 147456.
            final int length_tab0 = tab0.length;
            final int length_tab00 = tab0[0].length ;
            final int length_tab000 = tab0[0][0].length;
            final int length_tab0000 = tab0[0][0][0].length;

            if ((tab0 == null) || ((length_tab0 * length_tab00 * length_tab000 * length_tab0000) != 512))
            {
                throw new CryptoException (-4231);
            }

            final int length_tab1 = tab1.length;
            final int length_tab11 = tab1[0].length ;
            final int length_tab111 = tab1[0][0].length;
            final int length_tab1111 = tab1[0][0][0].length;

            if ((tab1 == null) ||
                    ((length_tab1 * length_tab11 * length_tab111 * length_tab1111) != 65536))
            {
                throw new CryptoException (-4231);
            }

            final int length_tab2 = tab2.length;
            final int length_tab22 = tab2[0].length ;
            final int length_tab222 = tab2[0][0].length;
            final int length_tab2222 = tab2[0][0][0].length;
            final int length_tab22222 = tab2[0][0][0][0].length;

            // tab2 is read as [4][4][15][2][128], 4*4*15*2*128 = 61440.
            if ((tab2 == null) ||
                    ((length_tab2 * length_tab22 * length_tab222 * length_tab2222 * length_tab22222) != 61440))
            {
                throw new CryptoException (-4231);
            }

            final int length_tab3 = tab3.length;
            final int length_tab33 = tab3[0].length ;
            final int length_tab333 = tab3[0][0].length;
            final int length_tab3333 = tab3[0][0][0].length;
            final int length_tab33333 = tab3[0][0][0][0].length;

            if ((tab3 == null) ||
                    ((length_tab3 * length_tab33 * length_tab333 * length_tab3333 * length_tab33333) != 147456))
            {
                throw new CryptoException (-4231);
            }

            final int length_exttab2 = exttab2.length;
            final int length_exttab22 = exttab2[0].length ;
            final int length_exttab222 = exttab2[0][0].length;
            final int length_exttab2222 = exttab2[0][0][0].length;
            final int length_exttab22222 = exttab2[0][0][0][0].length;
            final int length_exttab222222 = exttab2[0][0][0][0][0].length;

            // exttab2 is read as [9][4][4][3][2][128], 9*4*4*3*2*128 = 110592.
            if ((exttab2 == null) ||
                    (length_exttab2 * length_exttab22 * length_exttab222 * length_exttab2222 * length_exttab22222 * length_exttab222222 != 110592))
            {
                throw new CryptoException (-4231);
            }

            final int length_exttab0 = exttab0.length;
            final int length_exttab00 = exttab0[0].length ;
            final int length_exttab000 = exttab0[0][0].length;
            final int length_exttab0000 = exttab0[0][0][0].length;
            final int length_exttab00000 = exttab0[0][0][0][0].length;

            if ((exttab0 == null) ||
                    (length_exttab0 * length_exttab00 * length_exttab000 * length_exttab0000 * length_exttab00000 != 147456))
            {
                throw new CryptoException (-4231);
            }

            final int length_exttab1 = exttab1.length;
            final int length_exttab11 = exttab1[0].length ;
            final int length_exttab111 = exttab1[0][0].length;
            final int length_exttab1111 = exttab1[0][0][0].length;
            final int length_exttab11111 = exttab1[0][0][0][0].length;
            final int length_exttab111111 = exttab1[0][0][0][0][0].length;

            if ((exttab1 == null) ||
                    ((length_exttab1 * length_exttab11 * length_exttab111 * length_exttab1111 * length_exttab11111 * length_exttab111111) != 110592))
            {
                throw new CryptoException (-4231);
            }

            final int length_extab0 = extab0.length;
            final int length_extab00 = extab0[0].length ;
            final int length_extab000 = extab0[0][0].length;
            final int length_extab0000 = extab0[0][0][0].length;

            if ((extab0 == null) ||
                    (length_extab0 * length_extab00 * length_extab000 * length_extab0000 != 65536))
            {
                throw new CryptoException (-4231);
            }

            final int length_extab1 = extab1.length;
            final int length_extab11 = extab1[0].length ;
            final int length_extab111 = extab1[0][0].length;
            final int length_extab1111 = extab1[0][0][0].length;
            final int length_extab11111 = extab1[0][0][0][0].length;

            if ((extab1 == null) ||
                    (length_extab1 * length_extab11 * length_extab111 * length_extab1111 * length_extab11111 != 61440))
            {
                throw new CryptoException (-4231);
            }

            final int length_ftab = ftab.length;
            final int length_ftab0 = ftab[0].length ;
            final int length_ftab00 = ftab[0][0].length;
            final int length_ftab000 = ftab[0][0][0].length;

            if ((ftab == null) ||
                    (length_ftab * length_ftab0 * length_ftab00 * length_ftab000 != 512))
            {
                throw new CryptoException (-4231);
            }

        }
        catch (Exception e)
        {
            // Any failure while probing, such as an empty dimension, becomes -4231, the same code
            // as a wrong product.
            throw new CryptoException (-4231);
        }

    }

    /**
     * Encrypts one 16-byte block using the given precomputed tables. The
     * block is transposed and passed through randomizationTable, run through
     * the table rounds, passed through reorderingTable and transposed back.
     *
     * @param inputByteArray
     *            block to be encrypted
     * @return The encrypted block.
     */
    private static byte[] cipherBlock (
    		ByteTable randomizationTable,
            ByteTable reorderingTable,
    		byte tab0[][][][],
    		byte tab1[][][][],
    		byte tab2[][][][][],
    		byte tab3[][][][][],

            byte exttab2[][][][][][],

    		byte exttab0[][][][][],
    		byte exttab1[][][][][][],
    		byte extab0[][][][],
    		byte extab1[][][][][],
    		byte ftab[][][][],

    		byte[] inputByteArray) {

        // Writes only 16 bytes, so the input must be exactly 16 bytes long.
        int i, j, round;

        byte[] resultByteArray = new byte[inputByteArray.length];
        
        byte buff[][] = android.support.v4.app.AppHelpers.newTable4x4();
        byte buff47[][][] = android.support.v4.app.AppHelpers.newTable4x4x4();
        byte buff5[][][] = android.support.v4.app.AppHelpers.newTable4x4x16();

        byte[] inputArray;


        // randomize and re-order
        byte[] transposed = new byte[16];

        // re order buff
        for (i = 0; i < 4; i++) {
             for (j = 0; j < 4; j++) {
            	 transposed[(i << 2) + j] = inputByteArray[j*4 + i];
             }
        }

        inputArray = randomizationTable.transform(transposed);

        for (i = 0; i < 4; i++) {
            for (j = 0; j < 4; j++) {
                // Every state position has its own nibble tables tab0[i][j].
                buff[i][j] = substituteByte (inputArray[i * 4 + j],
                        tab0[i][j]);
            }
        }
        // The scratch arrays buff5 and buff47 are fully written before being read, so each mix
        // call must follow the one that fills its source.
        mixColumnsInverse (buff5, buff, tab1);
        mixStateInverse (buff, buff5, tab2);
        // Nine middle rounds, each using its own slice r of tab3, exttab2, exttab0 and exttab1, so
        // those tables need at least 9 slices.
        for (round = 0; round < 9; round++) {
            shiftRows (buff);
            mixColumnsForward (buff47, buff, tab3[round]);
            mixStateForward (buff, buff47, exttab2[round]);
            mixColumnsForward (buff47, buff, exttab0[round]);
            mixStateForward (buff, buff47, exttab1[round]);
        }
        // The last round uses extab0 and extab1 instead of a round slice.
        shiftRows (buff);
        mixColumnsInverse (buff5, buff, extab0);
        mixStateInverse (buff, buff5, extab1);

        
        // post-tab post-processing
        byte[] substituted = new byte[16];

        for (i = 0; i < 4; i++) {
            for (j = 0; j < 4; j++) {
                substituted[(i << 2) + j] = substituteByte (buff[i][j], ftab[i][j]);
            }
        }
        byte[] reordered = reorderingTable.transform(substituted);
        
        // re order final
        for (i = 0; i < 4; i++) {
             for (j = 0; j < 4; j++) {
            	    resultByteArray[j*4 + i] = reordered[(i << 2) + j];
             }
        }

        return resultByteArray;
    }

    /**
     * Encrypts a single 16-byte block with the given precomputed tables.
     *
     * @param message
     *            the block to be encrypted
     * @return a result holding 0 and the encrypted block, or an error code
     *         (-4206 if the message is not 16 bytes long, -4231 if a table
     *         is invalid)
     */
    public static CryptoResult encryptBlock(
    		ByteTable randomizationTable,
    		byte tab0[][][][],
    		byte tab1[][][][],
    		byte tab2[][][][][],
    		byte tab3[][][][][],

            byte exttab2[][][][][][],

    		byte exttab0[][][][][],
    		byte exttab1[][][][][][],
    		byte extab0[][][][],
    		byte extab1[][][][][],
    		ByteTable reorderingTable,
    		byte ftab[][][][],

    		byte[] message)  {

    	// Checks run in this order: null message -4205, empty -4206, length other than 16 -4206,
    	// then tables -4231. Any other exception becomes -4299.
    	try
    	{
    		checkNonEmpty (message);
    		
    		// Various checks on the input
    		if (message.length != 16) return new CryptoResult(-4206);
    		checkKeyTables(tab0, tab1, tab2, tab3, exttab2, exttab0, exttab1, extab0, extab1, ftab);
    		
    		byte[] resultData = cipherBlock(randomizationTable, reorderingTable, tab0, tab1, tab2, tab3, exttab2, exttab0, exttab1, extab0, extab1, ftab, message);
            return new CryptoResult(0, resultData);
    	}
    	catch (CryptoException e)
    	{
    		return new CryptoResult( e.getErrorCode() ) ;
    	}
    	catch (Exception e)
    	{
    		return new CryptoResult(-4299);
    	}

    } // encrypt using precomputed tables

    /**
     * Encrypts a message in counter mode with the given precomputed tables.
     * The 16-byte counter block is encrypted, XORed with the message and then
     * incremented for each following block.
     * 
     * @param nonceAndCounter
     *            the nonce and counter block
     * @param message
     *            Array containing plain text to encrypt
     * @return a result holding 0 and the encrypted text, or an error code.
     */
    private static CryptoResult encryptCtr (
    		byte reserved1,
    		byte reserved2,
    		ByteTable randomizationTable,
    		byte tab0[][][][],
    		byte tab1[][][][],
    		byte tab2[][][][][],
    		byte tab3[][][][][],

            byte exttab2[][][][][][],

    		byte exttab0[][][][][],
    		byte exttab1[][][][][][],
    		byte extab0[][][][],
    		byte extab1[][][][][],
            ByteTable reorderingTable,
    		byte ftab[][][][],

    		byte[] nonceAndCounter, byte[] message) {
    	
    	try
    	{
    		checkNonEmpty (message);
    		// The counter is checked only after the message: null gives -4232 and a length other
    		// than 16 gives -4207.
    		if(nonceAndCounter == null) throw new CryptoException(-4232);
    		if(nonceAndCounter.length != 16) throw new CryptoException(-4207);
    		checkKeyTables(tab0, tab1, tab2, tab3, exttab2, exttab0, exttab1, extab0, extab1, ftab);
    		
            int sizeOfcounter = nonceAndCounter.length;
            // The counter is copied, so incrementing it never changes the caller's array.
            byte[] currentNonce = new byte[sizeOfcounter];
            System.arraycopy(nonceAndCounter, 0, currentNonce, 0, sizeOfcounter);
            byte[] cipherOfCurrentNonce = new byte[sizeOfcounter];

            int lengthOfMessage = message.length;
            // Ceiling division: a 33-byte message needs 3 blocks, and the last block uses 1
            // keystream byte.
            int numberOfBlocks = (lengthOfMessage / 16)
                    + ((lengthOfMessage % 16) == 0 ? 0 : 1);
            int positionInMessage = 0;
            byte[] cipher = new byte[lengthOfMessage];
            byte[] encryptedBlock;
            for (int i = 0; i < numberOfBlocks; i++) {
            	encryptedBlock = cipherBlock(randomizationTable, reorderingTable, tab0, tab1, tab2, tab3, exttab2, exttab0, exttab1, extab0, extab1, ftab, currentNonce);
                System.arraycopy(encryptedBlock, 0, cipherOfCurrentNonce, 0, encryptedBlock.length);

                // A short final block uses only the leading keystream bytes. The output is as long
                // as the input, and running the same counter over the output restores the input.
                for (int j = 0; j < 16; j++) {
                    if (positionInMessage < lengthOfMessage) {
                        cipher[positionInMessage] = (byte)(cipherOfCurrentNonce[j] ^ message[positionInMessage]);
                        positionInMessage++;
                    }
                }

                // At this point, the new Nonce is created
                int carry = 1;
                int sum;
                // Big-endian increment across all 16 bytes with carry. ..00FF becomes ..0100, and
                // all FF wraps to all zero.
                for (int x = sizeOfcounter - 1; x >= 0; x = x - 1) {
                    sum = (currentNonce[x] & 255) + carry;
                    carry = (sum > 255) ? 1 : 0;
                    currentNonce[x] = (byte)sum;

                }

            }
            return new CryptoResult(0, cipher);
    	}
    	catch(CryptoException e)
    	{
    		return new CryptoResult(e.getErrorCode());
    	}
    	catch(Exception e)
    	{
    		return new CryptoResult(-4299);
    	}

    }

    /**
     * Encrypts the plain text in counter mode with the built-in tables.
     * @return a result holding 0 and the encrypted text, or an error code.
     */
    public static CryptoResult encrypt(byte[] nonceAndCounterBlock, byte[] plainText) {

    	try
    	{
    		// the instance itself is not used
            new LookupTables();

            // Errors inside encryptCtr already come back as result codes. Only an exception
            // escaping these calls reaches the -4299 below.
            CryptoResult result = encryptCtr ((byte) 3, (byte) 4,
            		LookupTables.getRandomizationTable(),
            		LookupTables.getTab0(), LookupTables.getTab1(), LookupTables.getTab2(),
            		LookupTables.getTab3(), LookupTables.getExtTab2(), LookupTables.getExtTab0(),
            		LookupTables.getExtTab1(), LookupTables.getExTab0(), LookupTables.getExTab1(),
                    LookupTables.getReorderingTable(),
                    LookupTables.getFTab(),
                    nonceAndCounterBlock, plainText);
            return result;
    	}
    	catch (Exception e)
    	{
    		return new CryptoResult(-4299);
    	}
    	
    	
        
    }
    
    
    /**
     * Rotates row u left by i positions.
     * 
     * @param u
     *            : the row to rotate
     * @param i
     *            : the number of rotation to perform
     */
    private static void rotateRow (byte[] u, int i) {

        // Any i other than 1, 2 or 3 leaves the row unchanged.
        if (i == 1) {
            byte u0 = u[0];

            u[0] = u[1];
            u[1] = u[2];
            u[2] = u[3];
            u[3] = u0;
        } else if (i == 2) {
            byte u0 = u[0];
            byte u1 = u[1];

            u[0] = u[2];
            u[1] = u[3];
            u[2] = u0;
            u[3] = u1;
        } else if (i == 3) {
            byte u3 = u[3];

            u[3] = u[2];
            u[2] = u[1];
            u[1] = u[0];
            u[0] = u3;
        }
    }

    /** 
     * Shift the row, for states ONLY (not buffers) .
     * 
     * @param buff
     *            : the buffer to shift
     */
    private static void shiftRows (byte[][] buff) {

        // Row 0 stays in place, and row r is rotated left by r.
        rotateRow (buff[1], 1);
        rotateRow (buff[2], 2);
        rotateRow (buff[3], 3);

    }

    /**
     * substitute a byte nibble by nibble using the corresponding arrays.
     * 
     * @param mask
     *            : the byte to substitute
     * @param table2
     *            : the tables for the high (0) and low (1) nibble
     * @return byte.
     */
    private static byte substituteByte (byte mask, byte[][] table2) {
        byte m1;// the first four bit
        byte m2;// the last for bit

        // m1 is the high nibble. m2 is the low nibble, cleared by shifting left and then right.
        // For 0xA7, m1 = 10 and m2 = 7.
        m1 = (byte)(((mask & 0xff) >>> 4) & 0xff);
        m2 = (byte)(((mask & 0xff) << 4) & 0xff);
        m2 = (byte)((m2 & 0xff) >>> 4);

        // Entries of table2[1] must fit in 4 bits, or they overlap the high nibble taken from
        // table2[0].
        return (byte)((table2[1][m2 & 0xff]) | (table2[0][m1 & 0xff] << 4));
    }

    /**
     * nibble multiplication (do the multiplication between two 4-bit 
     *  values, using a pre-computed table)
     * 
     * @param a
     *            : the first nibble
     * @param b
     *            : the second nibble
     * @param logTabTmp
     *            : pre-computed byte arrays
     * @return the multiplication
     */
    private static byte multiplyNibble (byte a, byte b, byte[] logTabTmp) {

        int m;
        byte tm;

        // the four left bit of m, are the a bits, the four right bit of m are
        // the b bits.
        m = (byte)((a << 4) | b) & 0xff;

        if (m < 128) {
            tm = (byte)(logTabTmp[m] & 0x0f);
            return tm;
        }
        m = m - 128;

        tm = (byte)((logTabTmp[m] >>> 4) & 0x0f);
        return tm;
    }

    /**
     * byte multiplication (do the multiplication between two bytes, using
     * multiplyNibble).
     * 
     * @param a
     *            : the first byte
     * @param b
     *            : the second byte
     * @param logTabTmp
     *            : pre-computed byte arrays
     * @return byte the result
     */
    private static byte multiplyByte (byte a, byte b, byte[][] logTabTmp) {
        // High nibbles use table 0 and low nibbles use table 1. For 0x5A and 0x31 the pairs are
        // (5,3) and (10,1).
        byte m1 = multiplyNibble ((byte)((a & 0xff) >>> 4), (byte)((b & 0xff) >>> 4),
                logTabTmp[0]);
        byte m2 = multiplyNibble ((byte)(a & 0x0f), (byte)(b & 0x0f), logTabTmp[1]);
        return (byte)((m1 << 4) | m2);
    }

    /**
     * mix columns (do the Mix buffer computation, for buffers ONLY).
     * 
     * @param buff2
     *            : the new buffer
     * @param buff
     *            : the original buffer
     * @param ftab
     *            : pre-computed tables
     */
    private static void mixColumnsForward (byte[][][] buff2, byte[][] buff,
            byte[][][][] ftab) {

        int i, j, k;
        byte state;
        for (i = 0; i < 4; i++) {
            for (j = 0; j < 4; j++) {
                for (k = 0; k < 4; k++) {
                    // Each state byte selects a 4-entry row, and entry k goes to buff2[k][j][i],
                    // with the row index and the last index swapped.
                    state = buff[i][j];
                    state = (byte)(state & 0xff);
                    buff2[k][j][i] = ftab[i][j][state & 0xff][k];
                }
            }
        }
    }

    /**
     * mix columns (do the Mix buffer computation, for buffers ONLY).
     * 
     * @param buff2
     *            : the new buffer
     * @param buff
     *            : the original buffer
     * @param ftab
     *            : pre-computed tables
     */
    private static void mixColumnsInverse (byte[][][] buff2, byte[][] buff,
            byte[][][][] ftab) {

        int i, j, k;
        byte state;
        for (i = 0; i < 4; i++) {
            for (j = 0; j < 4; j++) {
                // Each byte selects 16 entries. Entry h lands in cell (h/4, h%4) at slot 4i+j, so
                // every cell collects one value from each of the 16 positions.
                k = (i << 2) + j;
                for (int h = 0; h < 16; h++) {
                    state = buff[i][j];
                    state = (byte)(state & 0xff);
                    buff2[h / 4][h % 4][k] = ftab[i][j][state & 0xff][h];
                }
            }
        }
    }

    /**
     * mix columns (do the Mix buffer computation, for states only).
     * 
     * @param buff
     *            : the original buffer
     * @param buff47
     *            : the new buffer
     * @param tab1
     *            : the mix matrix
     */
    private static void mixStateForward (byte[][] buff, byte[][][] buff47,
            byte[][][][][] tab1) {

        int i, j, k;
        for (i = 0; i < 4; i++) {
            for (j = 0; j < 4; j++) {
                // Starts from slot 3 and folds slots 2 down to 0 with multiplyByte, each step
                // using its own table tab1[i][j][k].
                buff[i][j] = buff47[i][j][3];
                for (k = 2; k != -1; k--)
                    buff[i][j] = multiplyByte (buff47[i][j][k], buff[i][j],
                            tab1[i][j][k]);
            }
        }
    }

    /**
     * mix columns (do the Mix buffer computation, for states only).
     * 
     * @param buff
     *            : the new buffer
     * @param buff5
     *            : the original buffer
     * @param tab1
     *            : the mix matrix
     */
    private static void mixStateInverse (byte[][] buff, byte[][][] buff5,
            byte[][][][][] tab1) {
        int i, j, k;
        for (i = 0; i < 4; i++) {
            for (j = 0; j < 4; j++) {
                // Same fold over 16 slots, from slot 15 down to 0.
                buff[i][j] = buff5[i][j][15];
                for (k = 14; k != -1; k--)
                    buff[i][j] = multiplyByte (buff5[i][j][k], buff[i][j],
                            tab1[i][j][k]);
            }
        }
    }

    /**
     * Returns a long whose lowest oneBitNumber bits are set. The shift is
     * taken modulo 64, so 0 and 64 both give a value with all bits set.
     * 
     * @param oneBitNumber
     *            the number of low bits set to one
     * @return the mask (as a long)
     */
    public static long lowBitsMask (int oneBitNumber) {
        // % binds tighter than >>>, so the shift is (64 - n) % 64. For n = 8: -1L >>> 56 = 0xFF.
        return -1L >>> (64 - oneBitNumber) % 64;
    }
}
