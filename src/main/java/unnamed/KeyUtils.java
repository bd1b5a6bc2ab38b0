package unnamed;

import java.math.BigInteger;
import java.security.SecureRandom;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.math.ec.ECCurve;

public final class KeyUtils
{
    private static SecureRandom random = new SecureRandom();
	
	public static byte[] randomBytes(int length)
	{
		return CryptoUtils.generateRandomBytes(length).getData();
	}
	
	public static org.bouncycastle.crypto.AsymmetricCipherKeyPair generateKeyPair()
	{
        NamedPrimeCurve namedCurve = new NamedPrimeCurve(ECNamedCurveTable.getByName(CryptoUtils.decryptFixed("1DA42178614F791A8412")));
        ECDomainParameters domain = new ECDomainParameters(namedCurve.getCurve(), namedCurve.getG(), namedCurve.getN(), namedCurve.getH());
        ECKeyGenerationParameters parameters = new ECKeyGenerationParameters(domain, KeyUtils.random);
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(parameters);
        return generator.generateKeyPair();
	}
	
	public static byte[] deriveKey(String password, boolean useStrong)
	{
		byte[] result;
        if (CryptoUtils.isEmpty(password))
        {
            result = CryptoUtils.hexDecode(useStrong ? KeyConstants.DEFAULT_STRONG_KEY : KeyConstants.DEFAULT_KEY);
        }
        else
        {
            String salt = CryptoUtils.decryptFixed("5D");
            result = useStrong ? CryptoUtils.deriveKey((byte) 3, password.getBytes(), salt.getBytes(), 1024, 16).getData() :
                    android.support.v4.app.AppHelpers.digestKey(password.getBytes(), salt.getBytes());
        }

        return result;
	}
	
	public static byte[] computeSharedSecret(ECPrivateKeyParameters privateKey, PeerPublicKey peerKey)
	{
        ECCurve.Fp curve = new NamedPrimeCurve(ECNamedCurveTable.getByName(CryptoUtils.decryptFixed("1DA42178614F791A8412"))).getCurve();
        BigInteger prime = curve.getQ();
        PointCoordinates coordinates = peerKey.getCoordinates();
        BigInteger xValue = coordinates.getX().getValue();
        BigInteger yValue = coordinates.getY().getValue();
        PrimeFieldElement x = new PrimeFieldElement(prime, xValue);
        PrimeFieldElement y = new PrimeFieldElement(prime, yValue);
        PrimeCurvePoint sharedPoint = new PrimeCurvePoint(curve, x, y).multiply(privateKey.getD());
        CryptoResult digest = CryptoUtils.digest((byte) 3, android.support.v4.app.AppHelpers.xCoordinateBytes(sharedPoint));
        byte[] result = new byte[16];
        System.arraycopy(digest.getData(), 0, result, 0, result.length);
        return result;
	}
	
	public static byte[] transform(boolean encrypt, byte[] key, byte[] input, byte[] iv)
	{
        byte[] result;
        if (encrypt)
        {
            result = CryptoUtils.encrypt((byte) 3, (byte) 3, key, iv, input).getData();
        }
        else
        {
            result = CryptoUtils.decrypt((byte) 3, (byte) 3, key, iv, input).getData();
        }

        return result;
	}
	
	public static byte[] processCipher(boolean encrypt, byte[] plainKey, byte[] input, byte[] iv) throws SdkException
    {
        try
        {
            AESEngine blockEngine = new AESEngine();
            KeyParameter keyParam = new KeyParameter(plainKey);
            org.bouncycastle.crypto.CipherParameters params = iv == null ? keyParam : new ParametersWithIV(keyParam, iv);
            CBCBlockCipher cbcEng = new CBCBlockCipher(blockEngine);
            org.bouncycastle.crypto.BufferedBlockCipher cipherEng = new PaddedBufferedBlockCipher(cbcEng);
            cipherEng.init(encrypt, params);
            byte[] output = new byte[cipherEng.getOutputSize(input.length)];
            int length = 0;

            for (int i = 0; i < input.length; ++i)
            {
                length += cipherEng.processByte(input[i], output, length);
            }

            int totalLength = length + cipherEng.doFinal(output, length);
            byte[] result = new byte[totalLength];
            System.arraycopy(output, 0, result, 0, result.length);
            return result;
        }
        catch (Exception e)
        {
            throw new SdkException(-4501, e);
        }
    }
}
