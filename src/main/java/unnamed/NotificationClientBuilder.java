package unnamed;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;

/** Makes an EC key pair (BouncyCastle's ECKeyPairGenerator). */
public final class NotificationClientBuilder {
	private final ECKeyPairGenerator generator = new ECKeyPairGenerator();

	public void setSession(ProtocolSession session) {
		this.generator.init(session);
	}

	/** The pair's private part is an ECPrivateKeyParameters, its public part an ECPublicKeyParameters. */
	public AsymmetricCipherKeyPair build() {
		return this.generator.generateKeyPair();
	}
}
