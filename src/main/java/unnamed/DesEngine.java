package unnamed;

import org.bouncycastle.crypto.engines.DESEngine;

/** DES, algorithm 1 (8-byte key). */
public class DesEngine extends DESEngine implements BlockEngine {
}
