/*
 * Wraps a given block cipher in CBC chaining and exposes it as a BlockEngine.
 */
package unnamed;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;

/** CBC mode, mode 2. */
public class CbcEngine extends CBCBlockCipher implements BlockEngine {
	public CbcEngine(BlockCipher cipher) {
		super(cipher);
	}
}
