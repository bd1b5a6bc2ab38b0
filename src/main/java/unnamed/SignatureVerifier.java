package unnamed;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.signers.PSSSigner;

/** RSASSA-PSS with SHA-256 and a 32-byte salt over the given RSA engine. */
public class SignatureVerifier extends PSSSigner {
	public SignatureVerifier(AsymmetricBlockCipher engine) {
		super(engine, new SHA256Digest(), 32);
	}
}
