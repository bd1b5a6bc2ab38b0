package unnamed;

import org.bouncycastle.crypto.digests.MD5Digest;

/** Digest algorithm 1: MD5 (16 bytes). */
public class DefaultDigestTransformer extends MD5Digest {
}
