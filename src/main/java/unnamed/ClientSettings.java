package unnamed;

import java.math.BigInteger;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/** The domain an EC key pair is made in (BouncyCastle's ECDomainParameters). */
public class ClientSettings extends ECDomainParameters {
	public ClientSettings(ECCurve curve, ECPoint g, BigInteger n, BigInteger h) {
		super(curve, g, n, h);
	}
}
