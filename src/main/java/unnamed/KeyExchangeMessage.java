package unnamed;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

/** The peer's EC public key; getPeerKeys() gives its point's affine coordinates. */
public class KeyExchangeMessage extends ECPublicKeyParameters {
	public KeyExchangeMessage(ECPoint q, ECDomainParameters domain) {
		super(q, domain);
	}

	public PeerKeys getPeerKeys() {
		ECPoint q = getQ().normalize();
		return new PeerKeys(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
	}
}
