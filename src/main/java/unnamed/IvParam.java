package unnamed;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ParametersWithIV;

/** Key parameters together with an IV. */
public class IvParam extends ParametersWithIV {
	public IvParam(CipherParameters parameters, byte iv[]) {
		super(parameters, iv);
	}
}
