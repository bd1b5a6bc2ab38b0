/*
 * Passes the private flag, modulus and exponent unchanged to BouncyCastle's RSAKeyParameters.
 */
package unnamed;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.RSAKeyParameters;

/** An RSA key: modulus and exponent. */
public class RsaKeyParameters extends RSAKeyParameters {
	public RsaKeyParameters(boolean isPrivate, BigInteger modulus, BigInteger exponent) {
		super(isPrivate, modulus, exponent);
	}
}
