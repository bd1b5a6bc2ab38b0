package unnamed;

import java.io.ByteArrayOutputStream;

import com.cyvevex.digipass.sdk.obfuscated.ActivationProcessor;
import com.cyvevex.digipass.sdk.obfuscated.CodeConverter;

/**
 * A secure-channel message (the fields of ProfileRecord) and the codec of the instance vectors.
 * <p/>
 * Vector format (this project's own; only format 8 and above, older fixed layouts are refused with -4003):
 * <pre>
 * static vector:  HEADER, version (8), body length (u16 big-endian), body of entries tag, len, value.
 *   0x3D (len = content) opens the instance settings, 0x11 (len = content) opens a field, whose
 *   first entry is 0x14 (1 byte) its id: 1..8, or 100 for the special field. Both containers are
 *   walked flat, as CryptoHelper.applyPolicy does. Settings entries:
 *   0x01 serial number (10 chars)   0x02 secret key (3DES, 16/24)   0x03 application key (16)
 *   0x04 15 bytes: flags u16 (bit 0 indexedValue, 1 hasGenericKey, 2 doubleKey, 3 hexCodes,
 *        4 counterBased, 5 timeBased, 6 drsCheck, 7 isFilled, 8 useWhiteBox, 9 unlockMethod,
 *        10 preGenResponseUseTimeInterval, 11 responseEnabled, 12 challengeEnabled), lockMethod,
 *        failureMode, responseOffset, preGenResponseFactor, specialFieldLength, category,
 *        decimalDigits, outputWidth, preGenResponseLength, passwordMinLength, passwordMaxLength,
 *        sequenceNumber (u16)
 *   0x29 maxFailedAttempts   0x2B checkDigit (0/1)
 *   Field entries: 0x21 6 bytes: flags (bit 0 enabled, 1 flagged, 2 userDefined, 3 secondary,
 *        4 isRestricted), format, codeType, inputMode, outputSize, entryCount
 *   0x22 min and max length of each entry (2 bytes per entry)   0x23 label
 *   0x24 15 bytes: flags u32 (bits 0..24 in FieldSettings' declaration order, caseSensitive to
 *        drsEnabled), encoding, fillLow, fillHigh, zeroPad, timeStep, algorithmId (4), scheme,
 *        defaultValue
 *   0x29 displaySize   0x2B hasCheck (0/1)
 * dynamic vector: HEADER, version, serial number (10), status, attemptsLeft, lockMethod,
 *   currentFunction, pendingStep, specialFieldOffset, specialCurrentFunction,
 *   specialCurrentFunctionFactor, sequence, platform, counter, checkDigit, category, stage,
 *   flags (bit 0 passwordProtected, 1 responseEnabled, 2 challengeEnabled, 3 counterUpdated,
 *   4 updated, 5 active, 6 hasSecondary, 7 hasSession), the 16-byte keys firstKey, secondKey,
 *   storedKey, derivedKey and macKey, then counter and lastTime (u32 each) of every field and last
 *   of the special field: 107 + 8 * (fields + 1) bytes. A wrong dynamic vector gives -4005.
 * </pre>
 * A static vector alone starts a new instance: status 1 when it is filled (it carries its keys), else 0.
 */
public class ActivationMessage extends ProfileRecord {
	public static final byte HEADER = 0x44;

	public static void verifyHeader(byte[] buffer) throws ProtocolException {
		if (buffer == null || buffer.length < 4 || buffer[0] != HEADER) {
			throw new ProtocolException(-4003);
		}
	}

	public static ActivationProcessor parse(byte[] sv) throws ProtocolException {
		verifyHeader(sv);
		if (sv[1] < 8) {
			throw new ProtocolException(-4003);
		}
		int end = 4 + (((sv[2] & 0xff) << 8) | (sv[3] & 0xff));
		if (end > sv.length) {
			throw new ProtocolException(-4002);
		}
		ActivationProcessor ap = new ActivationProcessor();
		ActivationSettings s = ap.settings;
		s.version = sv[1];
		ActivationField f = null;
		for (int p = 4; p < end; ) {
			int tag = sv[p++], len = p < end ? sv[p++] & 0xff : -1;
			if (len < 0 || p + len > end) {
				throw new ProtocolException(-4003);
			}
			if (tag == 0x3D || tag == 0x11) {
				f = tag == 0x11 ? new ActivationField() : null;
				continue;
			}
			byte[] v = new byte[len];
			System.arraycopy(sv, p, v, 0, len);
			p += len;
			if (f == null) {
				readSetting(s, ap.runtimeState, tag, v);
			} else if (tag == 0x14) {
				f.id = v[0];
				if (f.id == 100) {
					ap.specialField = f;
				} else if (ap.fieldCount < 8) {
					ap.getFields()[ap.fieldCount++] = f;
				} else {
					throw new ProtocolException(-4003);
				}
			} else {
				readField(f, tag, v);
			}
		}
		ap.runtimeState.status = (byte) (s.isFilled ? 1 : 0);
		ap.runtimeState.attemptsLeft = s.maxFailedAttempts;
		ap.runtimeState.lockMethod = s.lockMethod;
		return ap;
	}

	private static void readSetting(ActivationSettings s, RuntimeState r, int tag, byte[] v) {
		switch (tag) {
		case 0x01: s.serialNumber = new String(v); break;
		case 0x02: s.secretKey = v; break;
		case 0x03: s.key = v; break;
		case 0x29: s.maxFailedAttempts = v[0]; break;
		case 0x2B: s.checkDigit = v[0] != 0; break;
		case 0x04:
			int b = ((v[0] & 0xff) << 8) | (v[1] & 0xff);
			s.indexedValue = bit(b, 0); s.hasGenericKey = bit(b, 1); s.doubleKey = bit(b, 2); s.hexCodes = bit(b, 3);
			s.counterBased = bit(b, 4); s.timeBased = bit(b, 5); s.drsCheck = bit(b, 6); s.isFilled = bit(b, 7);
			s.useWhiteBox = bit(b, 8); s.unlockMethod = bit(b, 9); s.preGenResponseUseTimeInterval = bit(b, 10);
			s.lockMethod = v[2]; s.failureMode = v[3]; s.responseOffset = v[4]; s.preGenResponseFactor = v[5];
			s.specialFieldLength = v[6]; s.category = v[7]; s.decimalDigits = v[8]; s.outputWidth = v[9];
			s.preGenResponseLength = v[10]; s.passwordMinLength = v[11]; s.passwordMaxLength = v[12];
			s.sequenceNumber = ((v[13] & 0xff) << 8) | (v[14] & 0xff);
			r.responseEnabled = bit(b, 11);
			r.challengeEnabled = bit(b, 12);
			break;
		default: break;
		}
	}

	private static void readField(ActivationField f, int tag, byte[] v) {
		switch (tag) {
		case 0x21:
			f.enabled = bit(v[0], 0); f.flagged = bit(v[0], 1); f.userDefined = bit(v[0], 2); f.secondary = bit(v[0], 3);
			f.isRestricted = bit(v[0], 4); f.format = v[1]; f.codeType = v[2]; f.inputMode = v[3]; f.outputSize = v[4];
			f.entryCount = v[5];
			break;
		case 0x22:
			f.minValues = new int[v.length / 2];
			f.maxValues = new int[v.length / 2];
			for (int i = 0; i < v.length / 2; i++) {
				f.minValues[i] = v[2 * i] & 0xff;
				f.maxValues[i] = v[2 * i + 1] & 0xff;
			}
			break;
		case 0x23: f.label = new String(v); break;
		case 0x29: f.displaySize = v[0]; break;
		case 0x2B: f.hasCheck = v[0] != 0; break;
		case 0x24:
			FieldSettings d = f.definition;
			long b = CodeConverter.bytesToLong(new byte[] { v[0], v[1], v[2], v[3] });
			boolean[] x = new boolean[25];
			for (int i = 0; i < 25; i++) {
				x[i] = ((b >> i) & 1) != 0;
			}
			d.caseSensitive = x[0]; d.chained = x[1]; d.checkFirst = x[2]; d.copyByte = x[3]; d.counterFirst = x[4];
			d.dualKey = x[5]; d.tripleKey = x[6]; d.forward = x[7]; d.hasCheckDigit = x[8]; d.hasCounter = x[9];
			d.macEnabled = x[10]; d.macMode = x[11]; d.maskFirstHalf = x[12]; d.maskSecondHalf = x[13]; d.swapHalves = x[14];
			d.timeBased = x[15]; d.timeHigh = x[16]; d.timeLow = x[17]; d.timeWindowed = x[18]; d.excluded = x[19];
			d.changed = x[20]; d.signature = x[21]; d.custom = x[22]; d.verified = x[23]; d.drsEnabled = x[24];
			d.encoding = v[4]; d.fillLow = v[5]; d.fillHigh = v[6]; d.zeroPad = v[7]; d.timeStep = v[8];
			System.arraycopy(v, 9, d.algorithmId, 0, 4);
			d.scheme = v[13];
			d.defaultValue = v[14];
			break;
		default: break;
		}
	}

	private static boolean bit(int flags, int n) {
		return ((flags >> n) & 1) != 0;
	}

	public static ActivationProcessor parse(byte[] sv, byte[] dv) throws ProtocolException {
		ActivationProcessor ap = parse(sv);
		if (dv == null || dv.length != 107 + 8 * (ap.fieldCount + 1) || dv[0] != HEADER || dv[1] != sv[1]) {
			throw new ProtocolException(-4005);
		}
		RuntimeState r = ap.runtimeState;
		ap.settings.serialNumber = new String(dv, 2, 10);
		r.status = dv[12]; r.attemptsLeft = dv[13]; r.lockMethod = dv[14]; r.currentFunction = dv[15]; r.pendingStep = dv[16];
		r.specialFieldOffset = dv[17]; r.specialCurrentFunction = dv[18]; r.specialCurrentFunctionFactor = dv[19];
		r.sequence = dv[20]; r.platform = dv[21]; r.counter = dv[22]; r.checkDigit = dv[23]; r.category = dv[24]; r.stage = dv[25];
		r.passwordProtected = bit(dv[26], 0); r.responseEnabled = bit(dv[26], 1); r.challengeEnabled = bit(dv[26], 2);
		r.counterUpdated = bit(dv[26], 3); r.updated = bit(dv[26], 4); r.active = bit(dv[26], 5); r.hasSecondary = bit(dv[26], 6);
		r.hasSession = bit(dv[26], 7);
		byte[][] keys = { r.firstKey, r.secondKey, r.storedKey, r.derivedKey, r.macKey = new byte[16] };
		for (int i = 0; i < keys.length; i++) {
			System.arraycopy(dv, 27 + 16 * i, keys[i], 0, 16);
		}
		for (int i = 0, p = 107; i <= ap.fieldCount; i++, p += 8) {
			ActivationField f = i < ap.fieldCount ? ap.getFields()[i] : ap.specialField;
			f.counter = CodeConverter.bytesToLong(CodeConverter.copyRange(dv, p, 4));
			f.lastTime = CodeConverter.bytesToLong(CodeConverter.copyRange(dv, p + 4, 4));
		}
		return ap;
	}

	/**
	 * parse(static, dynamic) for a caller that supplies the 16-byte key itself.
	 */
	public static ActivationProcessor parseWithKey(byte[] sv, byte[] dv, byte[] key) throws ProtocolException {
		int code = ActivationProcessor.checkKeyLength(key);
		if (code != 0) {
			throw new ProtocolException(code);
		}
		return parse(sv, dv);
	}

	/**
	 * The dynamic vector of the instance.
	 */
	public static byte[] encode(ActivationProcessor ap) {
		RuntimeState r = ap.runtimeState;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(HEADER);
		out.write(ap.settings.version);
		out.write(ap.settings.serialNumber.getBytes(), 0, 10);
		boolean[] flags = { r.passwordProtected, r.responseEnabled, r.challengeEnabled, r.counterUpdated, r.updated, r.active, r.hasSecondary, r.hasSession };
		int bits = 0;
		for (int i = 0; i < flags.length; i++) {
			bits |= flags[i] ? 1 << i : 0;
		}
		out.write(new byte[] { r.status, r.attemptsLeft, r.lockMethod, r.currentFunction, r.pendingStep, r.specialFieldOffset,
				r.specialCurrentFunction, r.specialCurrentFunctionFactor, r.sequence, r.platform, r.counter, r.checkDigit, r.category,
				(byte) r.stage, (byte) bits }, 0, 15);
		for (byte[] key : new byte[][] { r.firstKey, r.secondKey, r.storedKey, r.derivedKey, r.macKey }) {
			out.write(key == null ? new byte[16] : key, 0, 16);
		}
		for (int i = 0; i <= ap.fieldCount; i++) {
			ActivationField f = i < ap.fieldCount ? ap.getFields()[i] : ap.specialField;
			out.write(CodeConverter.longToBytes(f.counter), 0, 4);
			out.write(CodeConverter.longToBytes(f.lastTime), 0, 4);
		}
		return out.toByteArray();
	}
}
