package unnamed;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;

/** Counter mode, mode 4: needs an IV (the initial counter). */
public class IvStreamModeEngine extends SICBlockCipher implements BlockEngine {
	public IvStreamModeEngine(BlockCipher cipher) {
		super(cipher);
	}
}
