package unnamed;

import java.math.BigInteger;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;

/** Our EC private key; getPayload() is its scalar d. */
public class RequestPayload extends ECPrivateKeyParameters {
	public RequestPayload(BigInteger d, ECDomainParameters domain) {
		super(d, domain);
	}

	public BigInteger getPayload() {
		return getD();
	}
}
