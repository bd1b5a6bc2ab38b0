package unnamed;

import java.math.BigInteger;
import org.bouncycastle.math.ec.ECCurve;

/** A curve over the prime field of getPrime() (BouncyCastle's ECCurve.Fp). */
public class GroupParams extends ECCurve.Fp implements PublicParams {
	public GroupParams(BigInteger q, BigInteger a, BigInteger b, BigInteger order, BigInteger cofactor) {
		super(q, a, b, order, cofactor);
	}

	public BigInteger getPrime() {
		return getQ();
	}
}
