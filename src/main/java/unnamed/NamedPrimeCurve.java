package unnamed;

import java.math.BigInteger;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/** A named prime-field curve's domain (BouncyCastle's X9ECParameters): curve, base point, order and cofactor. */
public final class NamedPrimeCurve {
	private final X9ECParameters params;
	private final ECCurve.Fp curve;

	NamedPrimeCurve(X9ECParameters params) {
		ECCurve c = params.getCurve();
		this.params = params;
		this.curve = new ECCurve.Fp(c.getField().getCharacteristic(), c.getA().toBigInteger(), c.getB().toBigInteger(), params.getN(), params.getH());
	}

	public ECCurve.Fp getCurve() {
		return this.curve;
	}

	/** The base point G. */
	public ECPoint getG() {
		return this.curve.importPoint(this.params.getG());
	}

	/** The order n of G. */
	public BigInteger getN() {
		return this.params.getN();
	}

	/** The cofactor h. */
	public BigInteger getH() {
		return this.params.getH();
	}
}
