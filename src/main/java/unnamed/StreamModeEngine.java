package unnamed;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;

/** Full-block CFB mode, mode 3: any data length; a missing IV is all zeros. */
public class StreamModeEngine extends CFBBlockCipher implements BlockEngine {
	public StreamModeEngine(BlockCipher cipher) {
		super(cipher, 8 * cipher.getBlockSize());
	}
}
