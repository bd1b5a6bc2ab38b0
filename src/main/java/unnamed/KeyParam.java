/*
 * Raw key bytes as a BouncyCastle KeyParameter, also typed as b.
 */
package unnamed;

import org.bouncycastle.crypto.params.KeyParameter;

/** A raw symmetric key. */
public class KeyParam extends KeyParameter implements android.support.v4.content.b {
	public KeyParam(byte key[]) {
		super(key);
	}
}
