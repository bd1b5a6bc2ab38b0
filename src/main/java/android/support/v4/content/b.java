package android.support.v4.content;

import org.bouncycastle.crypto.CipherParameters;

/**
 * Empty marker shared by screen components, the SDK classes that implement it, and cipher parameters.
 */
public interface b extends CipherParameters {
}
