package unnamed;

import org.bouncycastle.crypto.params.KeyParameter;

/** A raw symmetric key. */
public class KeyParam extends KeyParameter {
	public KeyParam(byte key[]) {
		super(key);
	}
}
