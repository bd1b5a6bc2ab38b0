package unnamed;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

/** The peer's EC public key; getCoordinates() gives its point's affine coordinates. */
public class PeerPublicKey extends ECPublicKeyParameters {
	public PeerPublicKey(ECPoint q, ECDomainParameters domain) {
		super(q, domain);
	}

	public PointCoordinates getCoordinates() {
		ECPoint q = getQ().normalize();
		return new PointCoordinates(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
	}
}
