package unnamed;

/**
 * Adds a text label to ByteDataException. The label is null unless the five-argument constructor
 * is used.
 */
public final class LabeledDataException extends ByteDataException {
    private String label;

    public LabeledDataException(int errorCode) {
        super(errorCode);
    }

    public LabeledDataException(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public LabeledDataException(int errorCode, int offset, byte[] data, byte[] extraData, String label) {
        super(errorCode, offset, extraData, 0);
        super.setActivationCode(data);
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }
}
