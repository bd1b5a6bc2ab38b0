package unnamed;

import org.bouncycastle.crypto.digests.SHA1Digest;

/** Digest algorithm 2: SHA-1 (20 bytes). */
public class AlternateDigestTransformer extends SHA1Digest {
}
