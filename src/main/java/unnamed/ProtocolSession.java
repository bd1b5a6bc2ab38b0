package unnamed;

import java.security.SecureRandom;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;

/** EC key-generation parameters: a domain and a random source (BouncyCastle's ECKeyGenerationParameters). */
public class ProtocolSession extends ECKeyGenerationParameters {
	public ProtocolSession(ClientSettings settings, SecureRandom random) {
		super(settings, random);
	}
}
