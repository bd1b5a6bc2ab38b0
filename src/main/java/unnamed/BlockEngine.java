package unnamed;

import org.bouncycastle.crypto.BlockCipher;

/** A block cipher engine or mode (BouncyCastle's BlockCipher). */
public interface BlockEngine extends BlockCipher {
}
