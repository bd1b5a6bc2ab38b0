package unnamed;

import org.bouncycastle.crypto.digests.SHA256Digest;

/** Digest algorithm 3: SHA-256 (32 bytes); also the digest under CryptoUtils' HMAC. */
public class HmacDigestTransformer extends SHA256Digest {
}
