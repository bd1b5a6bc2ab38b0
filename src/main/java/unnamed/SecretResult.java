/*
 * Extends ByteDataResult with a further byte array, copied in and out. In the five-argument
 * constructor the secret argument becomes the parent's getData bytes, while the data argument is
 * what getSecret returns.
 */
package unnamed;

import com.cyvevex.digipass.sdk.obfuscated.CodeConverter;

public final class SecretResult extends ByteDataResult {
    private byte[] secret;

    public SecretResult(int errorCode) {
        super(errorCode);
    }

    public SecretResult(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public SecretResult(int errorCode, int errorOffset, byte[] secret, int offset, byte[] data) {
        super(errorCode, errorOffset, secret, offset);
        this.secret = CodeConverter.copyBytes(data);
    }

    public final byte[] getSecret() {
        return CodeConverter.copyBytes(this.secret);
    }
}
