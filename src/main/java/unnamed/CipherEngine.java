package unnamed;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;

/** A buffered block cipher with PKCS#7 padding; doFinal adds or strips the padding. */
public class CipherEngine extends PaddedBufferedBlockCipher {
	public CipherEngine(BlockCipher cipher) {
		super(cipher);
	}
}
