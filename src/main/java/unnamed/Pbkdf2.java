package unnamed;

import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/** Password-based key derivation (PBKDF2 with HMAC-SHA1, block counter per RFC 8018). */
public class Pbkdf2 {
	public byte[] generate(byte password[], byte salt[], int iterationCount, int keyLength) {
		PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator();
		generator.init(password, salt, iterationCount);
		return ((KeyParameter) generator.generateDerivedParameters(8 * keyLength)).getKey();
	}
}
