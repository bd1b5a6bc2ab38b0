package unnamed;

import org.bouncycastle.crypto.engines.RSAEngine;

/** The raw RSA engine. */
public class RsaEngine extends RSAEngine {
}
