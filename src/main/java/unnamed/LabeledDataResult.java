package unnamed;

/**
 * Adds a text label to ByteDataResult. The label is null unless the five-argument constructor
 * is used.
 */
public final class LabeledDataResult extends ByteDataResult {
    private String label;

    public LabeledDataResult(int errorCode) {
        super(errorCode);
    }

    public LabeledDataResult(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public LabeledDataResult(int errorCode, int offset, byte[] data, byte[] extraData, String label) {
        super(errorCode, offset, extraData, 0);
        super.setActivationCode(data);
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }
}
