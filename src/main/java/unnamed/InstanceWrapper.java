package unnamed;

import com.cyvevex.digipass.sdk.obfuscated.ActivationProcessor;
import com.cyvevex.digipass.sdk.obfuscated.CodeSections;

/**
 * The facts of an instance as the SDK's codec reads them from its vectors: a stored instance, a
 * static vector alone, or full activation data. The state is the dynamic vector's status: 0 not
 * activated, 1 active, 2 locked, 3 expired (lock pending: no further use before a new activation).
 */
public final class InstanceWrapper {
	private final ActivationProcessor processor;

	private final LicenseInstance instance;

	public InstanceWrapper(LicenseInstance instance) {
		this.instance = instance;
		try {
			this.processor = ActivationMessage.parse(instance.getSv(), instance.getDv());
		} catch (ProtocolException e) {
			throw new IllegalArgumentException("instance vectors: " + e.getCode(), e);
		}
	}

	public InstanceWrapper(byte[] staticVector) {
		this.instance = null;
		try {
			this.processor = ActivationMessage.parse(staticVector);
		} catch (ProtocolException e) {
			throw new IllegalArgumentException("static vector: " + e.getCode(), e);
		}
	}

	/** Full activation data: the static vector in hex, the serial digits, then the rest. */
	public InstanceWrapper(String activationData) throws ParseException {
		this.instance = null;
		CodeSections sections = ActivationProcessor.splitCode(activationData, null, null, null);
		if (sections.code != 0) {
			throw new ParseException(sections.code);
		}
		try {
			this.processor = ActivationMessage.parse(sections.bytes);
		} catch (ProtocolException e) {
			throw new ParseException(e.getCode());
		}
	}

	/** The serial digits of full activation data, or null when the data cannot be read. */
	public static String getSuffix(String activationData) {
		return ActivationProcessor.splitCode(activationData, null, null, null).first;
	}

	public final String getSerialNumber() {
		return processor.settings.serialNumber;
	}

	public final int getSequenceNumber() {
		return processor.settings.sequenceNumber;
	}

	public final boolean isSequenceNumberDisabled() {
		return processor.settings.sequenceNumber == 0;
	}

	public final boolean isActivated() {
		return processor.runtimeState.status != 0;
	}

	public final boolean isActive() {
		return processor.runtimeState.status == 1;
	}

	public final boolean isLocked() {
		return processor.runtimeState.status == 2;
	}

	public final boolean isExpired() {
		return processor.runtimeState.status == 3;
	}

	public final boolean isHexMode() {
		return processor.settings.hexCodes;
	}

	/** The application (field) with this index, or null. */
	public final ActivationField getEntry(int index) {
		return processor.findField(index);
	}

	public final DataFieldsConfig getDataFields(int index) {
		return new DataFieldsConfig(processor.findField(index));
	}

	/** The instance keeps its secret in the biometric store. */
	public final boolean hasBiometricKey() {
		return instance != null && instance.isBiometricUsed();
	}

	/** The serial is a template ("XYZ0000000"): the user supplies its last 7 digits. */
	public final boolean requiresSuffix() {
		String serial = getSerialNumber();
		return serial != null && serial.endsWith("0000000");
	}
}
