package unnamed;

import org.bouncycastle.crypto.engines.AESEngine;

/** AES, algorithm 3 (16-, 24- or 32-byte key). */
public class BlockEngineBase extends AESEngine implements BlockEngine {
}
