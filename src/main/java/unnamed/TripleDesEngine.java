package unnamed;

import org.bouncycastle.crypto.engines.DESedeEngine;

/** Triple DES, algorithm 2 (16- or 24-byte key). */
public class TripleDesEngine extends DESedeEngine implements BlockEngine {
}
