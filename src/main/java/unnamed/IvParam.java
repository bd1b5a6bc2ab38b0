package unnamed;

import org.bouncycastle.crypto.params.ParametersWithIV;

/** Key parameters together with an IV. */
public class IvParam extends ParametersWithIV implements android.support.v4.content.b {
	public IvParam(android.support.v4.content.b parameters, byte iv[]) {
		super(parameters, iv);
	}
}
