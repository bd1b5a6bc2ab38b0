package unnamed;

import java.math.BigInteger;

/** An element of the prime field of p (in the manner of BouncyCastle's ECFieldElement.Fp). */
public final class PrimeFieldElement implements BitSized {
	private final BigInteger p;
	private final BigInteger value;

	public PrimeFieldElement(BigInteger p, BigInteger value) {
		this.p = p;
		this.value = value;
	}

	/** The field size in bits. */
	@Override
	public int getBitLength() {
		return this.p.bitLength();
	}

	public BigInteger toBigInteger() {
		return this.value;
	}
}
