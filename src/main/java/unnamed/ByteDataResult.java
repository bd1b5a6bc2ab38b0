package unnamed;

import com.cyvevex.digipass.sdk.obfuscated.CodeConverter;

/**
 * Error-code result that may also carry bytes and an offset. With the first two constructors,
 * data stays null and offset stays 0.
 */
public class ByteDataResult extends ResultBase {
    private byte[] data;
    private int offset;

    public ByteDataResult(int errorCode) {
        super(errorCode);
    }

    public ByteDataResult(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public ByteDataResult(int errorCode, int offset, byte[] data) {
        this(errorCode, 0, data, offset);
    }

    public ByteDataResult(int errorCode, int reserved, byte[] data, int offset) {
        super(errorCode);
        this.data = CodeConverter.copyBytes(data);
        this.offset = offset;
    }

    public final byte[] getData() {
        return CodeConverter.copyBytes(this.data);
    }

    public final int getOffset() {
        return this.offset;
    }

    // The static vector an activation result carries next to the new dynamic vector (getData).
    private byte[] activationCode;

    public final void setActivationCode(byte[] activationCode) {
        this.activationCode = CodeConverter.copyBytes(activationCode);
    }

    public final byte[] getActivationCode() {
        return CodeConverter.copyBytes(this.activationCode);
    }
}
