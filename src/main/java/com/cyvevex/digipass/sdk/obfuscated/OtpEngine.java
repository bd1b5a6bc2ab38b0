/*
 * Computes one-time codes and challenge responses from an activation context. Both public methods
 * first call buildState, which parses the context, unwraps the password key, decrypts the chosen
 * field's key into a runtime vector and validates the inputs. They then call buildResult, which
 * fills a 16-byte block with check, time or counter data, enciphers a message built from it and
 * the inputs, and turns the result into digits split into a code and a second part. Field
 * settings, counters and runtime vectors are changed in place along the way. Each branch after
 * buildState clears the context's secrets unless an exception escapes.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import unnamed.ActivationMessage;
import unnamed.ActivationResult;
import unnamed.CryptoUtils;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import unnamed.FieldSettings;
import unnamed.ActivationField;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import unnamed.ProtocolException;
import unnamed.ResponseResult;
import unnamed.SecretResult;

public final class OtpEngine implements android.support.v4.content.Marker {
	/**
	 * Byte substitution table for scrambleNibbles, indexed by a full byte value (high nibble << 4
	 * plus low nibble), so lookups run from 0 to 255.
	 */
	private static final int[] sBox = new int[] {146, 130, 85, 35, 144, 113,
			34, 99, 55, 37, 254, 255, 250, 251, 252, 253, 89, 83, 6, 68, 121,
			117, 136, 19, 100, 54, 239, 234, 235, 236, 237, 238, 52, 70, 53,
			33, 87, 39, 32, 101, 119, 3, 218, 219, 220, 221, 222, 223, 16, 120,
			129, 73, 132, 1, 50, 150, 17, 2, 203, 204, 205, 206, 207, 202, 4,
			36, 0, 84, 69, 114, 135, 9, 115, 131, 188, 189, 190, 191, 186, 187,
			118, 152, 18, 66, 56, 51, 148, 5, 145, 134, 173, 174, 175, 170,
			171, 172, 40, 57, 104, 71, 21, 86, 96, 23, 153, 7, 158, 159, 154,
			155, 156, 157, 38, 24, 80, 116, 147, 137, 112, 97, 49, 88, 143,
			138, 139, 140, 141, 142, 22, 105, 48, 8, 67, 133, 103, 98, 149, 72,
			122, 123, 124, 125, 126, 127, 82, 102, 20, 41, 25, 151, 81, 64,
			128, 65, 107, 108, 109, 110, 111, 106, 229, 244, 163, 178, 193,
			208, 233, 248, 167, 182, 92, 93, 94, 95, 90, 91, 245, 164, 179,
			194, 209, 224, 249, 168, 183, 198, 77, 78, 79, 74, 75, 76, 165,
			180, 195, 210, 225, 240, 169, 184, 199, 214, 62, 63, 58, 59, 60,
			61, 181, 196, 211, 226, 241, 160, 185, 200, 215, 230, 47, 42, 43,
			44, 45, 46, 197, 212, 227, 242, 161, 176, 201, 216, 231, 246, 26,
			27, 28, 29, 30, 31, 213, 228, 243, 162, 177, 192, 217, 232, 247,
			166, 11, 12, 13, 14, 15, 10 };

	/**
	 * Returns code 0 with the OTP, or a negative code. ProtocolException codes pass through, and any
	 * other exception becomes -4999.
	 */
	public static ActivationResult generateCode(byte[] staticVector,
			byte[] dynamicVector, long timeDeviation, int fieldNumber,
			String password, byte[] appPassword, boolean applicationKey,
			String input1, boolean uiMode0, String[] inputs, boolean hasInputs,
			String fingerprint, String challenge, boolean responseLength,
			byte checksum, boolean newChecksum) {
		ActivationResult result;
		try {
			// checksum is checked here, so values outside 0..7 end with -4081.
			OperationResult state = buildState(staticVector,
					dynamicVector, fieldNumber, password, appPassword,
					applicationKey, null, false, inputs, hasInputs, null,
					false, fingerprint, checksum, newChecksum);
			// A rejected state still returns the status and the re-encoded context. remaining
			// carries the offset from a failed unwrapSecret and is 0 for every other rejection.
			if (state.getCode() != 0) {
				result = new ActivationResult(state.getCode(),
						state.context.runtimeState.status,
						ActivationMessage.encode(state.context),
						state.remaining, null, null);
				// Secrets are cleared only after ActivationMessage.encode has read the context for
				// the result.
				state.context.clearSecrets();
			} else {
				// Runs with forResponse false and the caller's checksum. state.values holds the
				// validated or hashed inputs, or null when none were given.
				result = buildResult(state.context, fieldNumber, state.values,
						fingerprint, timeDeviation, false, checksum);
				state.context.clearSecrets();
			}
		} catch (ProtocolException e) {
			// A ProtocolException keeps its own code, but no status, context or code is returned
			// with it.
			result = new ActivationResult(e.getCode());
		} catch (Exception e) {
			result = new ActivationResult(-4999, e);
		}
		return result;
	}

	/**
	 * Returns code 0 with the context and input values ready for buildResult, or a negative code.
	 * Checks before the labeled block return at once. Errors inside the block only set result, and
	 * the checksum checks at the end still run and replace it: a length error -4035 combined with
	 * checksum 9 comes back as -4081.
	 */
	private static OperationResult buildState(byte[] staticVector,
			byte[] dynamicVector, int fieldNumber, String password,
			byte[] appPassword, boolean applicationKey, String challenge,
			boolean hasChallenge, String[] inputs, boolean hasInputs,
			String targetFields, boolean freeText, String fingerprint, byte checksum,
			boolean newChecksum) throws ProtocolException {
		ActivationProcessor ctx;
		// Without an application key the vectors are parsed alone. With one, appPassword also goes
		// to parseWithKey and is installed into the context afterwards. Either way, only a pending
		// context goes on.
		if (!applicationKey) {
			ctx = ActivationMessage.parse(staticVector,
					dynamicVector);
			if (!ctx.isPending()) {
				return new OperationResult(-4031, ctx, null, 0);
			}
		} else {
			ctx = ActivationMessage.parseWithKey(staticVector,
					dynamicVector, appPassword);
			if (!ctx.isPending()) {
				return new OperationResult(-4031, ctx, null, 0);
			}
			StateSerializer.installKey(ctx, null, null, appPassword, null);
		}
		// Field 100 is accepted whatever fieldCount is. Any other number must lie in
		// 1..fieldCount, so with three fields both 0 and 4 give -4032.
		if (fieldNumber != 100
				&& (fieldNumber <= 0 || fieldNumber > ctx.fieldCount)) {
			return new OperationResult(-4032, ctx, null, 0);
		}
		ActivationField field = ctx.findField(fieldNumber);
		if (!field.enabled) {
			return new OperationResult(-4033, ctx, null, 0);
		}
		// Counter-based contexts need a non-empty fingerprint.
		if (ctx.settings.counterBased && CryptoUtils.isEmpty(fingerprint)) {
			return new OperationResult(-4064, ctx, null, 0);
		}
		byte[] passwordKey = null;
		if (!applicationKey) {
			SecretResult unwrapped = StateSerializer.unwrapSecret(password, ctx,
					fingerprint);
			if (unwrapped.getCode() != 0) {
				return new OperationResult(unwrapped.getCode(), ctx, null,
						unwrapped.getOffset());
			}
			passwordKey = unwrapped.getSecret();
		} else {
			// The first 16 bytes of appPassword serve directly as the key. A shorter or null array
			// makes arraycopy throw, and both public methods map that to -4999.
			passwordKey = new byte[16];
			System.arraycopy(appPassword, 0, passwordKey, 0, 16);
		}
		// Secondary fields use the second pair, field 100 the stored pair, and all others the
		// first. applyCipher picks its key by the same rule, so the vector filled here is the one
		// that later enciphering reads.
		byte[] vector = ctx.runtimeState.firstVector;
		byte[] key = ctx.runtimeState.firstKey;
		if (field.secondary) {
			vector = ctx.runtimeState.secondVector;
			key = ctx.runtimeState.secondKey;
		} else if (field.id == 100) {
			vector = ctx.runtimeState.storedVector;
			key = ctx.runtimeState.storedKey;
		}
		// The wrapped field key is decrypted with the password key and written over the selected
		// vector in place. The context therefore holds the plain key until clearSecrets, and the
		// temporary copies are wiped at once.
		byte[] decrypted = CryptoUtils.decrypt((byte) 3, (byte) 2, passwordKey, null,
				key).getData();
		System.arraycopy(decrypted, 0, vector, 0, 16);
		CryptoUtils.clear(decrypted);
		CryptoUtils.clear(passwordKey);
		OperationResult result = null;
		// Every error inside this block sets result and breaks out to the checksum checks below
		// instead of returning.
		validation: {
			// Input modes 2 and 3 need a challenge or inputs. generateCode never passes a
			// challenge, so there the outcome depends on hasInputs alone.
			if (field.inputMode == 2 && !hasChallenge && !hasInputs) {
				result = new OperationResult(-4034, ctx, null, 0);
			} else if (field.inputMode == 3 && !hasChallenge && !hasInputs) {
				result = new OperationResult(-4038, ctx, null, 0);
			} else {
				String[] values = null;
				// Single challenge input, checked against slot 0 lengths and the field's character
				// set.
				if (hasChallenge) {
					if (challenge == null) {
						result = new OperationResult(-4034, ctx, null, 0);
						break validation;
					}
					// The challenge length must lie between the first slot's minimum and maximum.
					if (challenge.length() < field.minValues[0]
							|| challenge.length() > field.maxValues[0]) {
						result = new OperationResult(-4035, ctx, null, 0);
						break validation;
					}
					if (!isValidInput(field, challenge)) {
						result = new OperationResult(-4044, ctx, null, 0);
						break validation;
					}
					values = new String[] { challenge };
				}
				if (hasInputs) {
					if (inputs == null) {
						result = new OperationResult(-4036, ctx, null, 0);
						break validation;
					}
					// More inputs than the field has slots is rejected; fewer are checked slot by
					// slot below.
					if (inputs.length > field.entryCount) {
						result = new OperationResult(-4037, ctx, null, 0);
						break validation;
					}
					boolean previousFieldWasEmpty = false;
					// Each free-text input may be up to 32000 characters long. Only space, '%'
					// through '?', 'A' through 'Z', '_' and 'a' through 'z' are accepted, so '@',
					// '[' to '^' and '`' are rejected among others.
					if (freeText) {
						int totalLength = 0;
						for (int i = 0; i < inputs.length; i++) {
							if (inputs[i] == null) {
								result = new OperationResult(-4038, ctx, null, 0);
								break validation;
							}
							if (inputs[i].length() > 32000) {
								result = new OperationResult(-4039, ctx, null, 0);
								break validation;
							}
							char[] chars = inputs[i].toCharArray();
							for (int j = 0; j < chars.length; j++) {
								char c = chars[j];
								if (c < ' ') {
									result = new OperationResult(-4044, ctx,
											null, 0);
									break validation;
								}
								if (c > ' ' && c < '%') {
									result = new OperationResult(-4044, ctx,
											null, 0);
									break validation;
								}
								if (c > '?' && c < 'A') {
									result = new OperationResult(-4044, ctx,
											null, 0);
									break validation;
								}
								if (c > 'Z' && c < '_') {
									result = new OperationResult(-4044, ctx,
											null, 0);
									break validation;
								}
								if (c > '_' && c < 'a') {
									result = new OperationResult(-4044, ctx,
											null, 0);
									break validation;
								}
								if (c > 'z') {
									result = new OperationResult(-4044, ctx,
											null, 0);
									break validation;
								}
							}
							totalLength += inputs[i].length();
						}
						// all fields are joined and hashed into a single value
						String[] hashed = null;
						// When every input is empty, values becomes null rather than a hash of an
						// empty string.
						if (totalLength != 0) {
							StringBuffer joined = new StringBuffer();
							for (int i = 0; i < inputs.length; i++) {
								joined.append(inputs[i]);
							}
							hashed = new String[] { digestString(joined.toString()) };
						}
						values = hashed;
					} else {
						// Runs over all slots of the field, not just the given inputs. A missing
						// slot is an error (-4037) only when its minimum length is above 0.
						for (int i = 0; i < field.entryCount; i++) {
							if (i < inputs.length) {
								if (inputs[i] == null) {
									result = new OperationResult(-4038, ctx,
											null, 0);
									break validation;
								}
								if (inputs[i].length() < field.minValues[i]
										|| inputs[i].length() > field.maxValues[i]) {
									result = new OperationResult(-4039, ctx,
											null, 0);
									break validation;
								}
								if (!isValidInput(field, inputs[i])) {
									result = new OperationResult(-4044, ctx,
											null, 0);
									break validation;
								}
								// Slots must be filled from the front: after an empty slot, a
								// later non-empty one gives -4065. For example, {"12", "", "34"}
								// fails on the third entry.
								if (previousFieldWasEmpty && !CryptoUtils.isEmpty(inputs[i])) {
									result = new OperationResult(-4065, ctx,
											null, 0);
									break validation;
								}
								previousFieldWasEmpty = CryptoUtils.isEmpty(inputs[i]);
							} else if (field.minValues[i] > 0) {
								result = new OperationResult(-4037, ctx,
										null, 0);
								break validation;
							}
						}
						values = inputs;
					}
				}
				// Target fields are upper-cased and hashed together with the first input value, if
				// there is one, into a single 16-character value that replaces values.
				if (targetFields != null) {
					if (targetFields.length() > 1024) {
						result = new OperationResult(-4045, ctx, null, 0);
					} else {
						StringBuffer toSign = new StringBuffer();
						toSign.append(targetFields.toUpperCase());
						if (values != null && values.length != 0) {
							toSign.append(values[0]);
						}
						String hash = digestString(toSign.toString());
						values = new String[] { hash };
						result = new OperationResult(0, ctx,
								values, 0);
					}
					if (result.getCode() != 0) {
						break validation;
					}
					values = result.values;
				}
				// Reached only when no check failed, and resets result to success with the final
				// values.
				result = new OperationResult(0, ctx, values, 0);
			}
		}
		// These checks replace any earlier result, including success. They give -4080 when a new
		// checksum is asked for a field without a check digit, and otherwise -4081 for a checksum
		// outside 0..7.
		if (newChecksum && !field.definition.hasCheckDigit) {
			result = new OperationResult(-4080, ctx, null, 0);
		} else if (checksum < 0 || checksum > 7) {
			result = new OperationResult(-4081, ctx, null, 0);
		}
		return result;
	}

	/**
	 * Case-sensitive fields accept letters and digits with encoding 1, and digits alone otherwise.
	 * Other fields are upper-cased first and accept 0-9 and A-F; when chained or with encoding 1
	 * or 2 they accept '%' through '?' (which covers the digits), A-Z and '_' instead. An empty
	 * input passes, since the caller checks lengths. "1a2f" in the hex case becomes "1A2F" and
	 * passes.
	 */
	private static boolean isValidInput(ActivationField field, String input) {
		FieldSettings settings = field.definition;
		String text = input;
		if (!settings.caseSensitive) {
			text = input.toUpperCase();
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (settings.caseSensitive) {
				if (settings.encoding == 1) {
					if (c < '0' || c > '9') {
						if (c < 'A' || c > 'Z') {
							if (c < 'a' || c > 'z') {
								return false;
							}
						}
					}
				} else {
					if (c < '0' || c > '9') {
						return false;
					}
				}
			} else {
				if (!settings.chained && settings.encoding != 1
						&& settings.encoding != 2) {
					if (c < '0' || c > '9') {
						if (c < 'A' || c > 'F') {
							return false;
						}
					}
				} else {
					if (c < '%' || c > '?') {
						if (c < 'A' || c > 'Z') {
							if (c != '_') {
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Folds the digest: bytes 16..31 are XORed into 0..15, then bytes 8..15 into 0..7, and the
	 * first 16 hex characters (the first 8 bytes) are returned. Indexes up to 31 are read, so the
	 * digest needs at least 32 bytes. getBytes uses the platform default charset.
	 */
	private static String digestString(String text) {
		byte[] hash = CryptoUtils.digest((byte) 3, text.getBytes())
				.getData();
		xorInto(hash, hash, 16, 16);
		xorInto(hash, hash, 8, 8);
		String hexhash = CryptoUtils.toHex(hash);
		return hexhash.substring(0, 16);
	}

	/**
	 * target and source may be the same array, as in digestString. With pos >= length, every byte
	 * read lies past the bytes already written.
	 */
	private static void xorInto(byte[] target, byte[] source, int pos, int length) {
		for (int i = 0; i < length; i++) {
			target[i] = (byte) (target[i] ^ source[i + pos]);
		}
	}

	/**
	 * Assembles the code for a field whose key buildState has loaded. The block is built in
	 * optional stages chosen by the settings: a check-digit seed, the computed value, time or
	 * counter data and extra encipherings. buildMessage and applyCipher then produce the final 8
	 * bytes, which become digits, are split into code and second part, and receive the checksum
	 * and check digit.
	 */
	private static ActivationResult buildResult(ActivationProcessor ctx,
			int fieldNum, String[] inputValue, String fingerprint, long deltaTime,
			boolean forResponse, byte checksum) {
		ActivationField field = ctx.findField(fieldNum);
		FieldSettings settings = field.definition;
		// Applies to non-chained fields masked in the first half with any slot longer than 8
		// characters. Encodings 0 and 3 also mask the second half and enable the MAC. Encodings 1
		// and 2 that already mask the second half switch to chained input with one zero separator
		// and fill nibbles of 13. These writes change field.definition itself, so everything later
		// in this call sees them.
		if (!settings.chained && settings.maskFirstHalf) {
			boolean encodePart = false;
			for (int i = 0; i < field.entryCount; i++) {
				if (field.maxValues[i] > 8) {
					encodePart = true;
					break;
				}
			}
			if (encodePart
					&& (settings.encoding == 0 || settings.encoding == 3)
					&& !settings.maskSecondHalf) {
				settings.maskSecondHalf = true;
				settings.macEnabled = true;
			}
			if (encodePart
					&& (settings.encoding == 1 || settings.encoding == 2)
					&& settings.maskSecondHalf) {
				settings.chained = true;
				settings.zeroPad = 1;
				settings.macEnabled = true;
				settings.fillLow = 13;
				settings.fillHigh = 13;
			}
		}

		// Ordinary fields of time- or counter-based contexts replace the first 16 bytes of
		// firstVector with a derived key. applyCipher then uses this per-field key instead of the
		// decrypted one.
		if (!field.secondary && field.id != 1 && field.id != 100
				&& (ctx.settings.timeBased || ctx.settings.counterBased)) {
			byte[] newKey;
			byte[] hash;
			if (!ctx.settings.counterBased) {
				// Hashes 16 key bytes, 10 serialNumber bytes and 12 label bytes. Shorter
				// sources make write() throw IndexOutOfBoundsException.
				ByteArrayOutputStream buff = new ByteArrayOutputStream();
				buff.write(ctx.runtimeState.firstVector, 0, 16);
				buff
						.write(ctx.settings.serialNumber.getBytes(), 0,
								10);
				buff.write((field.label).getBytes(), 0, 12);
				newKey = buff.toByteArray();
				hash = CryptoUtils.digest((byte) 3, newKey).getData();
				buff.reset();
				CryptoUtils.clear(newKey);
				newKey = hash;
			} else {
				// Counter-based derivation encrypts the first ten label characters plus a
				// two-digit sequence under the current vector; sequence 7 gives the suffix "07". A
				// label shorter than ten characters makes substring throw.
				StringBuffer buffer = new StringBuffer();
				buffer.append(field.label.substring(0, 10));
				byte sequence = ctx.runtimeState.sequence;
				if (sequence < 10) {
					buffer.append('0');
				}
				buffer.append(sequence);
				String str = buffer.toString();
				newKey = CryptoHelper.padAndEncrypt(
						ctx.runtimeState.firstVector, str.getBytes());
			}
			System.arraycopy(newKey, 0, ctx.runtimeState.firstVector, 0, 16);
			CryptoUtils.clear(newKey);
		}
		// When computeValue returns bytes, their first four are XORed into block bytes 4..7.
		byte[] text = ActivationProcessor.computeValue(ctx, field, fingerprint,
				forResponse);
		byte[] dataBlock = new byte[16];
		byte check = 0;
		// With a check digit, an 8-byte block holding checksum in its last byte is enciphered into
		// the first 8 block bytes before anything else is mixed in.
		if (settings.hasCheckDigit) {
			byte[] dataTemp = new byte[8];
			dataTemp[7] = checksum;
			applyCipher(ctx, field, dataBlock, dataTemp, true);
		}
		if (text != null) {
			byte[] key = new byte[4];
			System.arraycopy(dataBlock, 4, key, 0, 4);
			xorInto(key, text, 0, 4);
			System.arraycopy(key, 0, dataBlock, 4, 4);
		}
		// deltaTime is added in seconds to the device clock, and the time data placed in the block
		// uses this adjusted value.
		long deviceTime = System.currentTimeMillis() / 1000;
		long currentTime = deviceTime + deltaTime;
		if (settings.macEnabled && settings.timeWindowed
				&& settings.timeLow) {
			byte[] dataTemp = new byte[8];
			System.arraycopy(dataBlock, 0, dataTemp, 0, 8);
			applyCipher(ctx, field, dataBlock, dataTemp, true);
		}
		// The date is packed as BCD into time[3..7]: year minus 1900, month, day, hour, and the
		// second of the hour divided by 36, which runs 0..99. At 14:45:00 that is 2700 / 36 = 75,
		// stored as 0x75. time[0..2] stay 0.
		if (settings.timeBased) {
			byte[] time = new byte[8];
			if (settings.timeBased) {
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				calendar.setTime(new Date(currentTime * 1000));
				int year = calendar.get(Calendar.YEAR) - 1900;
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DATE);
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minutes = calendar.get(Calendar.MINUTE) * 60
						+ calendar.get(Calendar.SECOND);
				int seconds = minutes / 36;
				time[3] = (byte) ((year / 10 << 4) + year % 10);
				time[4] = (byte) ((month / 10 << 4) + month % 10);
				time[5] = (byte) ((day / 10 << 4) + day % 10);
				time[6] = (byte) ((hour / 10 << 4) + hour % 10);
				time[7] = (byte) ((seconds / 10 << 4) + seconds % 10);
			}
			// timeLow places month, day, hour and the second value in block bytes 4..7. timeHigh
			// places three zero bytes and the year in bytes 0..3. check takes block byte 7 after
			// copyByte may have duplicated byte 6 into it.
			if (settings.timeLow) {
				System.arraycopy(time, 4, dataBlock, 4, 4);
			}
			if (settings.timeHigh) {
				System.arraycopy(time, 0, dataBlock, 0, 4);
			}
			if (settings.copyByte) {
				dataBlock[7] = dataBlock[6];
			}
			check = dataBlock[7];
		} else {
			// The counter is incremented before use and wraps from 4294967295 to 0. It is XORed
			// into block bytes 0..3 only for fields that are not case-sensitive; for
			// case-sensitive fields with a header message, writeHeader writes it instead. Either
			// way it is stored back in the field.
			if (settings.hasCounter) {
				long counter = field.counter + 1;
				if (counter == 4294967296L) {
					counter = 0L;
				}
				if (!settings.caseSensitive) {
					xorInto(dataBlock, CodeConverter.longToBytes(counter), 0, 4);
				}
				field.counter = counter;
			}
			// timeStep picks the window. In MAC mode, a step above 7 uses 15 * 2^(step % 8)
			// seconds and a smaller step 2^(step + 3) seconds; outside MAC mode it is always
			// 2^(step + 3). Step 9 gives 30-second windows and step 2 gives 32. The window number
			// is XORed big-endian into bytes 0..3 in MAC mode and 4..7 otherwise, and its last
			// decimal digit becomes the check value.
			if (settings.timeWindowed) {
				long time_quanta = settings.timeStep;
				if (settings.macMode) {
					if (settings.timeStep > 7) {
						time_quanta = currentTime / 15 >> (int) (time_quanta % 8);
					} else {
						time_quanta = currentTime >> (int) (time_quanta + 3);
					}
					dataBlock[0] ^= time_quanta >> 24 & 0xFF;
					dataBlock[1] ^= time_quanta >> 16 & 0xFF;
					dataBlock[2] ^= time_quanta >> 8 & 0xFF;
					dataBlock[3] ^= time_quanta & 0xFF;
				} else {
					time_quanta = currentTime >> (int) (time_quanta + 3);
					dataBlock[4] ^= time_quanta >> 24 & 0xFF;
					dataBlock[5] ^= time_quanta >> 16 & 0xFF;
					dataBlock[6] ^= time_quanta >> 8 & 0xFF;
					dataBlock[7] ^= time_quanta & 0xFF;
				}
				check = (byte) (time_quanta % 10);
			}
		}
		// A last encipherment for MAC-enabled fields that carry time data and use masked or
		// chained input.
		if (settings.macEnabled
				&& (settings.timeLow || settings.timeWindowed || settings.timeHigh)
				&& (settings.chained || settings.maskFirstHalf || settings.maskSecondHalf)) {
			byte[] dataTemp = new byte[8];
			System.arraycopy(dataBlock, 0, dataTemp, 0, 8);
			applyCipher(ctx, field, dataBlock, dataTemp, true);
		}
		// lastTime uses the unadjusted device clock, not currentTime.
		field.lastTime = System.currentTimeMillis() / 1000;
		CheckedBlock cb = new CheckedBlock(dataBlock, check);
		// buildMessage turns the block and the inputs into the message to encipher, writing and
		// zeroing the block's first 8 bytes where it uses them. applyCipher then chains over the
		// whole message and leaves the final 8 bytes in data.
		byte[] dataTemp = buildMessage(ctx, field, cb.block, inputValue);
		byte[] data = cb.block;
		applyCipher(ctx, field, data, dataTemp, false);
		// Folds bytes 4..7 into bytes 0..3 by XOR, leaving bytes 4..7 as they are.
		if (settings.swapHalves) {
			data[0] = (byte) (data[0] ^ data[4]);
			data[1] = (byte) (data[1] ^ data[5]);
			data[2] = (byte) (data[2] ^ data[6]);
			data[3] = (byte) (data[3] ^ data[7]);
		}
		byte[] digits;
		// Digits take one of three routes. Format 2 without a leading check or counter digit gets
		// packed decimal. Time-based fields get a folded and scrambled layout. Everything else is
		// formatted plainly, with check and counter digits written over the leading digits.
		if (field.format == 2 && !settings.checkFirst
				&& !settings.counterFirst) {
			digits = formatDigits(field, data);
		} else if (settings.timeBased) {
			// Time-based layout: bytes 0..1 are XORed into 2..3 and bytes 6..7 into 4..5, then the
			// digits are formatted. For format 2 the digits first move two bytes left.
			// cb.checkDigit is then set into byte 6, and scrambleNibbles mixes bytes 4..6.
			data[2] = (byte) (data[2] ^ data[0]);
			data[3] = (byte) (data[3] ^ data[1]);
			data[4] = (byte) (data[4] ^ data[6]);
			data[5] = (byte) (data[5] ^ data[7]);
			digits = formatDigits(field, data);
			if (field.format == 2) {
				System.arraycopy(digits, 2, digits, 0, 8);
			}
			digits[6] = cb.checkDigit;
			scrambleNibbles(digits);
		} else {
			digits = formatDigits(field, data);
			if (settings.timeWindowed
					&& (field.format != 2 || settings.checkFirst)) {
				// The window check digit replaces the first digit: the high nibble of byte 0 for
				// format 1, ASCII digit 0 for format 0, and the first character for format 2 with
				// checkFirst.
				int checkValue = cb.checkDigit;
				if (field.format == 1) {
					digits[0] = (byte) ((checkValue << 4) + (digits[0] & 0xF));
				} else if (field.format == 0) {
					digits[0] = (byte) (48 + checkValue);
				} else if (field.format == 2 && settings.checkFirst) {
					digits[0] = (byte) Integer.toString(checkValue).charAt(0);
				}
			}
			if (settings.hasCounter
					&& (field.format != 2 || settings.counterFirst)) {
				// The last decimal digit of the new counter goes in the second position: the low
				// nibble of byte 0 for format 1, or digit 1 for formats 0 and 2. Counter 1234 puts
				// '4' there for format 0.
				byte lastDigit = (byte) (field.counter % 10);
				if (field.format == 1) {
					digits[0] = (byte) (lastDigit + (digits[0] & 0xF0));
				} else if (field.format == 0) {
					digits[1] = (byte) (48 + lastDigit);
				} else if (field.format == 2 && settings.counterFirst) {
					digits[1] = (byte) Integer.toString(lastDigit).charAt(0);
				}
			}
		}
		// The first part becomes the code once the checksum digit and check digit are applied. The
		// second part is returned unchanged as the second output.
		CodeConverter pair = splitOutput(field, digits);
		String otp = applyChecksum(pair.firstPart, checksum, field);
		otp = appendCheckDigit(field, otp);
		String mac = pair.secondPart;
		return new ActivationResult(0,
				ctx.runtimeState.status, ActivationMessage
						.encode(ctx), 0, otp, mac);
	}

	/**
	 * Builds the message that applyCipher chains over. Unmasked, unchained fields use only the 8
	 * block bytes. MAC mode puts those bytes at the front and zeroes them, so later input blocks
	 * are not combined with the block. Case-sensitive masked or chained fields get a text header
	 * with padded input, and the others get 8-byte input blocks from writeDataBlocks.
	 */
	private static byte[] buildMessage(ActivationProcessor ctx,
			ActivationField field, byte[] data, String[] inputValue) {
		FieldSettings settings = field.definition;
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		boolean maskedOrChained = settings.maskFirstHalf || settings.maskSecondHalf
				|| settings.chained;
		if (maskedOrChained && inputValue == null) {
			inputValue = new String[] { "" };
		}
		if (maskedOrChained) {
			if (settings.macMode) {
				buff.write(data, 0, 8);
				for (int i = 0; i < 8; i++) {
					data[i] = 0;
				}
			}
			if (settings.caseSensitive) {
				writeHeader(field, inputValue, buff);
			} else {
				writeDataBlocks(ctx, field, data, buff, inputValue);
			}
		} else {
			buff.write(data, 0, 8);
			for (int i = 0; i < 8; i++) {
				data[i] = 0;
			}
		}
		return buff.toByteArray();
	}

	/**
	 * Writes a text header, a zero byte, an 8-byte counter for counter fields, and a 128-byte
	 * input area holding up to 16 input bytes. Windowed fields get 4 zero bytes plus the message's
	 * first 4 bytes at the end. The header holds fixed strings, the display size, a counter or
	 * non-counter tag, 'A' for encoding 1 or 'N' otherwise, the maximum input length in at least
	 * two digits, and for windowed fields the window length.
	 */
	private static void writeHeader(ActivationField field, String[] inputValue,
			ByteArrayOutputStream buff) {
		FieldSettings settings = field.definition;
		StringBuffer headerBuffer = new StringBuffer();
		headerBuffer.append(CryptoUtils.decryptFixed("22951A54294C7664BD77F5FD2FD956378E"));
		headerBuffer
				.append(field.displaySize);
		headerBuffer
				.append(settings.hasCounter ? CryptoUtils.decryptFixed("57956544")
						: CryptoUtils.decryptFixed("5787"));
		headerBuffer.append(settings.encoding == 1 ? 'A' : 'N');
		int maxLength = field.maxValues[0];
		if (maxLength < 10) {
			headerBuffer.append('0');
		}
		headerBuffer.append(maxLength);
		if (settings.timeWindowed) {
			long step = settings.timeStep;
			long interval = 0;
			if (step > 7) {
				// Window length in seconds, as in buildResult: 15 << (step % 8) above step 7, 8 <<
				// step below step 3, and otherwise 0 with its own fixed text. Step 9 gives 30,
				// written with one suffix. Step 10 gives 60, written as 1 with the other suffix.
				interval = 15 << (int) (step % 8);
			} else {
				if (step < 3) {
					interval = 8L << (int) step;
				}
			}
			String intervalStr;
			if (interval == 0) {
				intervalStr = CryptoUtils.decryptFixed("52E977");
			} else if (interval < 60) {
				intervalStr = interval + CryptoUtils.decryptFixed("3E");
			} else {
				intervalStr = interval / 60 + CryptoUtils.decryptFixed("20");
			}
			headerBuffer.append(CryptoUtils.decryptFixed("4082"));
			headerBuffer.append(intervalStr);
		}
		String header = headerBuffer.toString();
		buff.write(header.getBytes(), 0, header.length());
		buff.write(0);
		if (settings.hasCounter) {
			byte[] counterBytes = CodeConverter.longToBytes(field.counter);
			for (int i = 0; i < 4; i++) {
				buff.write(0);
			}
			buff.write(counterBytes, 0, 4);
		}
		String indata = inputValue[0];
		byte[] byteBuffer = null;
		// Encoding 0 turns the decimal input into hex bytes left-aligned in 16 bytes, and an empty
		// input gives 16 zero bytes. A single hex digit gets a leading 0 and an odd count a
		// trailing 0, so "291" = 0x123 becomes "1230", bytes 0x12 0x30.
		if (settings.encoding == 0) {
			if (indata.length() > 16) {
				byteBuffer = null;
			} else if (indata.length() == 0) {
				byteBuffer = new byte[16];
			} else {
				BigInteger bi = new BigInteger(indata, 10);
				String bigInt = bi.toString(16).toUpperCase();
				if (bigInt.length() == 1) {
					bigInt = "0" + bigInt;
				}
				if (bigInt.length() % 2 != 0) {
					bigInt += "0";
				}
				byte[] bs = CryptoUtils.hexDecode(bigInt);
				byteBuffer = new byte[16];
				System.arraycopy(bs, 0, byteBuffer, 0, bs.length);
			}
		} else {
			// Other encodings copy the input bytes as they are into the 16-byte area, and more
			// than 16 makes arraycopy throw.
			byteBuffer = new byte[16];
			System.arraycopy(indata.getBytes(), 0, byteBuffer, 0, indata
					.length());
		}
		buff.write(byteBuffer, 0, byteBuffer.length);
		// Zero padding fills the input area to 128 bytes.
		for (int i = 0; i < 128 - byteBuffer.length; i++) {
			buff.write(0);
		}
		if (settings.timeWindowed) {
			for (int i = 0; i < 4; i++) {
				buff.write(0);
			}
			// toByteArray is taken before this write, so the first 4 message bytes (the start of
			// the header) are appended after the zeros.
			buff.write(buff.toByteArray(), 0, 4);
		}
	}

	/**
	 * Turns the inputs into 8-byte blocks that are XORed into data and written to buff. data is
	 * zeroed after each write, so later blocks carry input bytes only. Empty inputs after the
	 * first are skipped, and all text is upper-cased. Chained fields stream inputs through a carry
	 * buffer, while masked fields turn each input into one 8-byte mask. Some configurations finish
	 * by tweaking the last block.
	 */
	private static void writeDataBlocks(ActivationProcessor ctx,
			ActivationField field, byte[] data, ByteArrayOutputStream buff,
			String[] inputValue) {
		FieldSettings settings = field.definition;
		byte[] dataLeftover = new byte[8];
		int dataLen = 0;
		for (int i = 0; i < inputValue.length; i++) {
			String text = inputValue[i];
			if (CryptoUtils.isEmpty(text)) {
				if (i != 0) {
					continue;
				}
				text = "";
			}
			text = text.toUpperCase();
			byte[] outBuffer = new byte[32];
			int inBufIndex = 0;
			// Chained mode appends this text after the dataLen bytes left from the previous input.
			// After an input that is last or followed by an empty one, the tail is padded to a
			// multiple of 8 with the fill byte (fillHigh << 4) + fillLow, 0xDD for the values 13
			// set in buildResult. Between inputs, zeroPad zero bytes separate them. Five
			// characters with no carry get three fill bytes to complete one block.
			if (settings.chained) {
				System.arraycopy(dataLeftover, 0, outBuffer, 0, dataLen);
				System.arraycopy(text.getBytes(), 0, outBuffer, dataLen,
						text.length());
				inBufIndex = dataLen + text.length();
				int padLength;
				if (i == inputValue.length - 1
						|| CryptoUtils.isEmpty(inputValue[i + 1])) {
					for (padLength = 0; (padLength + inBufIndex) % 8 != 0; padLength++) {
						outBuffer[padLength + inBufIndex] = (byte) ((settings.fillHigh << 4) + settings.fillLow);
					}
					// an empty first field becomes a full block of fill nibbles
					if (!settings.macMode && !settings.timeBased
							&& (settings.dualKey || settings.tripleKey || !field.isRestricted)
							&& settings.macEnabled && i == 0 && inBufIndex == 0) {
						// An empty first input becomes a full block of fillLow * 17 bytes, 0xDD
						// for 13. Its key, restriction and macEnabled conditions match those of
						// the closing tweak below.
						for (int j = text.length(); j < 16; j++) {
							if ((j & 1) == 1) {
								outBuffer[j >> 1] = (byte) (outBuffer[j >> 1] + settings.fillLow);
							} else {
								outBuffer[j >> 1] = (byte) (settings.fillLow << 4);
							}
						}
						padLength = 8;
					}
				} else {
					for (padLength = 0; padLength < settings.zeroPad; padLength++) {
						outBuffer[padLength + inBufIndex] = 0;
					}
				}
				inBufIndex += padLength;
				dataLen = inBufIndex % 8;
				// Each full 8-byte chunk is XORed into data, written out and data zeroed. The rest
				// shifts to the front and is kept in dataLeftover for the next input.
				while (inBufIndex >= 8) {
					for (int x = 0; x < 8; x++) {
						data[x] = (byte) (data[x] ^ outBuffer[x]);
					}
					for (int y = 8; y < inBufIndex; y++) {
						outBuffer[y - 8] = outBuffer[y];
					}
					inBufIndex -= 8;
					buff.write(data, 0, 8);
					for (int i1 = 0; i1 < 8; i1++) {
						data[i1] = 0;
					}
				}
				if (dataLen != 0) {
					System.arraycopy(outBuffer, 0, dataLeftover, 0, inBufIndex);
				}
				// If nothing has been written and nothing is left over, the untouched block bytes
				// are written as one block.
				if (buff.size() == 0 && dataLen == 0) {
					buff.write(data, 0, 8);
					for (int i1 = 0; i1 < 8; i1++) {
						data[i1] = 0;
					}
				}
			} else {
				// Masked mode turns each input into a 16-nibble mask. Encoding 0 packs characters
				// as nibbles from the left followed by fillLow nibbles, so "12" with fillLow 15
				// gives 0x12 and then 0xFF bytes. Encoding 3 right-aligns the nibbles with the
				// fill before them. Encodings 1 and 2 keep the low 6 bits of up to 8 characters,
				// one per byte, and fill the rest with fillLow combined with fillLow << 4 or with
				// 0x30.
				if (settings.maskFirstHalf || settings.maskSecondHalf) {
					byte[] inBuffer = text.getBytes();
					outBuffer = new byte[16];
					byte header = 0;
					switch ((int) settings.encoding) {
					case 0:
						for (int x = 0; x < inBuffer.length; x++) {
							// Characters above '9' are reduced by 55, so 'A' gives 10; all others
							// are reduced by 48.
							byte value = (byte) (inBuffer[x] > '9' ? 55 : 48);
							if ((x & 1) == 0) {
								header = (byte) ((inBuffer[x] - value) << 4);
							} else {
								header = (byte) (inBuffer[x] - value);
							}
							outBuffer[x >> 1] = (byte) (outBuffer[x >> 1] ^ header);
						}
						for (int x = inBuffer.length; x < 16; x++) {
							int val = (x & 1) == 0 ? (byte) (settings.fillLow << 4)
									: settings.fillLow;
							outBuffer[x >> 1] = (byte) (outBuffer[x >> 1] ^ val);
						}
						break;
					case 1:
						header = (byte) (settings.fillLow << 4);
						for (int x = 0; x < inBuffer.length; x++) {
							outBuffer[x] = (byte) (outBuffer[x] ^ (inBuffer[x] & 63));
							if (x == 7) {
								break;
							}
						}
						for (int x = inBuffer.length; x < 8; x++) {
							outBuffer[x] = (byte) (outBuffer[x] ^ (settings.fillLow | header));
						}
						break;
					case 2:
						header = (byte) 48;
						for (int x = 0; x < inBuffer.length; x++) {
							outBuffer[x] = (byte) (outBuffer[x] ^ (inBuffer[x] & 63));
							if (x == 7) {
								break;
							}
						}
						for (int x = inBuffer.length; x < 8; x++) {
							outBuffer[x] = (byte) (outBuffer[x] ^ (settings.fillLow | header));
						}
						break;
					case 3:
						for (int x = 0; x < 16 - inBuffer.length; x++) {
							int values = (x & 1) == 0 ? (byte) (settings.fillLow << 4)
									: settings.fillLow;
							outBuffer[x >> 1] = (byte) (outBuffer[x >> 1] ^ values);
						}
						for (int x = 16 - inBuffer.length; x < 16; x++) {
							byte value = (byte) (inBuffer[x
									- (16 - inBuffer.length)] > '9' ? 55 : 48);
							if ((x & 1) == 0) {
								header = (byte) ((inBuffer[x
										- (16 - inBuffer.length)] - value) << 4);
							} else {
								header = (byte) (inBuffer[x
										- (16 - inBuffer.length)] - value);
							}
							outBuffer[x >> 1] = (byte) (outBuffer[x >> 1] ^ header);
						}
						break;
					}
				}
				// Only the halves selected by the mask flags are XORed into data, and each input
				// yields exactly one written block.
				if (settings.maskFirstHalf) {
					data[0] = (byte) (data[0] ^ outBuffer[0]);
					data[1] = (byte) (data[1] ^ outBuffer[1]);
					data[2] = (byte) (data[2] ^ outBuffer[2]);
					data[3] = (byte) (data[3] ^ outBuffer[3]);
				}
				if (settings.maskSecondHalf) {
					data[4] = (byte) (data[4] ^ outBuffer[4]);
					data[5] = (byte) (data[5] ^ outBuffer[5]);
					data[6] = (byte) (data[6] ^ outBuffer[6]);
					data[7] = (byte) (data[7] ^ outBuffer[7]);
				}
				buff.write(data, 0, 8);
				for (int i1 = 0; i1 < 8; i1++)
					data[i1] = 0;
			}
		}
		// The closing tweak applies only to MAC-enabled masked or chained fields that are not
		// restricted single-key ones.
		if (!settings.macEnabled) {
			return;
		}
		if (!(settings.chained || settings.maskFirstHalf || settings.maskSecondHalf)) {
			return;
		}

		if (!settings.dualKey && !settings.tripleKey && field.isRestricted) {
			return;
		}

		byte[] txBuffer = new byte[8];
		// A zero block is enciphered and then doubled as a 64-bit value: it is shifted left one
		// bit, and 27 (0x1B) is XORed into the last byte when the top bit fell off. This is the
		// doubling used to derive CMAC subkeys. The result is XORed into the last 8 message bytes.
		applyCipher(ctx, field, txBuffer, txBuffer, false);
		byte overflow = (byte) (txBuffer[0] & 0x80);
		long doubled = ((long) (txBuffer[0] & 0xFF) << 56)
				+ ((long) (txBuffer[1] & 0xFF) << 48)
				+ ((long) (txBuffer[2] & 0xFF) << 40)
				+ ((long) (txBuffer[3] & 0xFF) << 32)
				+ ((long) (txBuffer[4] & 0xFF) << 24)
				+ ((long) (txBuffer[5] & 0xFF) << 16)
				+ ((long) (txBuffer[6] & 0xFF) << 8)
				+ ((long) (txBuffer[7] & 0xFF)) << 1;
		txBuffer[0] = (byte) (doubled >> 56);
		txBuffer[1] = (byte) (doubled >> 48);
		txBuffer[2] = (byte) (doubled >> 40);
		txBuffer[3] = (byte) (doubled >> 32);
		txBuffer[4] = (byte) (doubled >> 24);
		txBuffer[5] = (byte) (doubled >> 16);
		txBuffer[6] = (byte) (doubled >> 8);
		txBuffer[7] = (byte) doubled;
		if (overflow != 0) {
			txBuffer[7] = (byte) (txBuffer[7] ^ 27);
		}
		byte[] out = buff.toByteArray();
		byte[] tmp = new byte[8];
		System.arraycopy(out, out.length - 8, tmp, 0, 8);
		xorInto(tmp, txBuffer, 0, 8);
		buff.reset();
		buff.write(out, 0, out.length - 8);
		buff.write(tmp, 0, 8);
	}

	/**
	 * Enciphers text into data, using the same key slot rule as buildState. Without MAC mode, data
	 * starts as text's first 8 bytes, and each 8-byte chunk is enciphered and then XORed with the
	 * next, in the manner of a CBC-MAC. A trailing partial chunk is ignored, and a 24-byte text
	 * takes three encipherings. For single-key non-MAC fields, flag chooses between the restricted
	 * double step and the optional forward step.
	 */
	private static void applyCipher(ActivationProcessor ctx, ActivationField field, byte[] data, byte[] text, boolean flag) {
		FieldSettings settings = field.definition;
		byte[] key = ctx.runtimeState.firstVector;
		if (field.secondary) {
			key = ctx.runtimeState.secondVector;
		} else if (field.id == 100) {
			key = ctx.runtimeState.storedVector;
		}
		if (!settings.macMode) {
			System.arraycopy(text, 0, data, 0, 8);
			for (int i = 8; i <= text.length; i += 8) {
				// The dual-key step doubles the 8 bytes to 16, encrypts them with the full key and
				// XORs the two halves of the output together.
				if (settings.dualKey) {
					byte[] twoKeys = new byte[16];
					System.arraycopy(data, 0, twoKeys, 0, 8);
					System.arraycopy(data, 0, twoKeys, 8, 8);
					byte[] encData = CryptoUtils.encrypt((byte) 3, (byte) 2, key, null, twoKeys).getData();
					for (int t = 0; t < 8; t++) {
						data[t] = (byte) (encData[t] ^ encData[t + 8]);
					}
				} else {
					// transformBlock encrypts with key bytes 0..7. With tripleKey, transformDouble
					// then decrypts with bytes 8..15 and encrypts with bytes 0..7 again, giving
					// encrypt-decrypt-encrypt with two key halves.
					transformBlock(data, key);
					if (settings.tripleKey) {
						transformDouble(data, key);
					}
				}
				if (i + 8 > text.length) {
					continue;
				}
				xorInto(data, text, i, 8);
			}
		} else {
			// In MAC mode, an 8-byte text is MACed as four zero bytes followed by its first four
			// bytes. A longer text is MACed from its ninth byte on.
			byte[] macInput;
			if (text.length == 8) {
				macInput = new byte[8];
				System.arraycopy(text, 0, macInput, 4, 4);
			} else {
				macInput = new byte[text.length - 8];
				System.arraycopy(text, 8, macInput, 0, macInput.length);
			}

			// The HMAC key is data bytes 4..7 followed by the key, read before data is cleared
			// below. A 16-byte key fills the 20 bytes exactly, and a longer one makes arraycopy
			// throw.
			byte[] hmacKey = new byte[20];
			System.arraycopy(data, 4, hmacKey, 0, 4);
			System.arraycopy(key, 0, hmacKey, 4, key.length);

			Digest digest = new SHA1Digest();
			byte[] macOutput = new byte[digest.getDigestSize()];
			HMac mac = new HMac(digest);
			mac.init(new KeyParameter(hmacKey));

			mac.update(macInput, 0, macInput.length);
			mac.doFinal(macOutput, 0);
			// Clears data[0..9], or all of a shorter data.
			for (int x = 0; x < 10 && x < data.length; x++) {
				data[x] = 0;
			}
			// The low nibble of the last MAC byte picks an offset 0..15. The four bytes at that
			// offset land in data[4..7], and their top bit is cleared. A last byte of 0x5A takes
			// bytes 10..13.
			System.arraycopy(macOutput, macOutput[19] & 0x0F, data, 4, 4);
			data[4] = (byte) (data[4] & 0x7F);
			CryptoUtils.clear(hmacKey);
		}
		// Multi-key and MAC-mode results are final; only single-key fields get the closing step
		// below.
		if (settings.tripleKey || settings.dualKey || settings.macMode) {
			return;
		}
		if (field.isRestricted && !flag) {
			transformDouble(data, key);
			return;
		}
		if (settings.forward) {
			transformBlock(data, key);
		}
	}

	/**
	 * Encrypts the first 8 bytes of block with key bytes 0..7 and writes the result back over the
	 * start of block. Both branches take the same first 8 bytes. key and block each need at least
	 * 8 bytes.
	 */
	private static void transformBlock(byte[] block, byte[] key) {
		byte[] encKey = CodeConverter.copyRange(key, 0, 8);
		byte[] data;
		if (block.length == 16) {
			data = CodeConverter.copyRange(block, 0, block.length / 2);
		} else {
			data = new byte[8];
			System.arraycopy(block, 0, data, 0, 8);
		}
		byte[] encData = CryptoUtils.encrypt((byte) 1, (byte) 2, encKey, null, data).getData();
		System.arraycopy(encData, 0, block, 0, encData.length);
		CryptoUtils.clear(encKey);
	}

	/**
	 * Decrypts the first 8 bytes with key bytes 8..15, then encrypts with bytes 0..7, writing back
	 * over the start of block. key needs at least 16 bytes.
	 */
	private static void transformDouble(byte[] block, byte[] key) {
		byte[] encKey = CodeConverter.copyRange(key, 0, 8);
		byte[] decKey = CodeConverter.copyRange(key, 8, 8);
		byte[] data;
		if (block.length == 16) {
			data = CodeConverter.copyRange(block, 0, block.length / 2);
		} else {
			data = new byte[8];
			System.arraycopy(block, 0, data, 0, 8);
		}
		byte[] decData = CryptoUtils.decrypt((byte) 1, (byte) 2, decKey, null, data).getData();
		byte[] encData = CryptoUtils.encrypt((byte) 1, (byte) 2, encKey, null, decData).getData();
		System.arraycopy(encData, 0, block, 0, encData.length);
		CryptoUtils.clear(encKey);
		CryptoUtils.clear(decKey);
	}

	/**
	 * Turns cipher bytes into digits, changing data in place for format 0. Format 0 maps each
	 * nibble of the first 8 bytes to an ASCII digit, reducing nibbles 10..15 by lim: 0xAB becomes
	 * "01" with lim 10, or "45" with lim 6 for time-based fields. Format 1 copies the 8 raw bytes.
	 * Any other format than 0, 1 or 2 returns 16 zero bytes.
	 */
	private static byte[] formatDigits(ActivationField field, byte[] data) {
		FieldSettings settings = field.definition;
		byte lim = 10;
		byte[] outdata = new byte[16];
		if (field.format == 0) {
			if (settings.timeBased) {
				lim = 6;
			}
			for (int i = 0; i < 8; i++) {
				if ((data[i] & 0xFF) >= 160) {
					data[i] = (byte) (data[i] - (lim << 4));
				}
				if ((data[i] & 0x0F) >= 10) {
					data[i] = (byte) (data[i] - lim);
				}
			}

			for (int i = 0; i < 8; i++) {
				int high = (data[i] >> 4) & 0x0F;
				outdata[i << 1] = (byte) (48 + high);
				int low = data[i] & 0x0F;
				outdata[(i << 1) + 1] = (byte) (48 + low);
			}
		} else if (field.format == 2) {
			// Format 2 reads the first half of data, 8 bytes of the 16-byte block, as unsigned
			// 32-bit words. Each word is written as 10 zero-padded decimal digits, and the first 4
			// of the 20 digits are dropped, keeping 16. These are kept as text when a leading
			// check or counter digit follows, and otherwise packed two per byte by hex-decoding. A
			// word 0x000000FF gives "0000000255".
			byte[] buffer = CodeConverter.copyRange(data, 0, data.length / 2);
			if (buffer.length % 4 != 0) {
				throw new IllegalArgumentException(CryptoUtils.decryptFixed(
						"2FAF3C70775D2D5E8042DCF011E4647283CE6E67D4AD87DCCDF14F3558F22A0C95C8AB8A"));
			}
			String hexBuffer = CryptoUtils.toHex(buffer);
			StringBuffer decimalDigits = new StringBuffer();
			for (int i = 0; i < hexBuffer.length(); i += 8) {
				long value = Long.parseLong(hexBuffer.substring(i, i + 8), 16);
				String vString = Long.toString(value);
				for (int j = 0; j < 10 - vString.length(); j++) {
					decimalDigits.append('0');
				}
				decimalDigits.append(vString);
			}
			String digitBuffer = decimalDigits.toString().substring(4);
			if (settings.counterFirst || settings.checkFirst) {
				System.arraycopy(digitBuffer.getBytes(), 0, outdata, 0, 16);
			} else {
				outdata = new byte[8];
				System.arraycopy(CryptoUtils.hexDecode(digitBuffer), 0, outdata, 0, 8);
			}
		} else if (field.format == 1) {
			System.arraycopy(data, 0, outdata, 0, 8);
		}
		return outdata;
	}

	/**
	 * Six rounds over bytes 4..6. In each round, every byte is replaced through sBox, then the six
	 * nibbles rotate right by one place, so nibbles a b c d e f become f a b c d e. Other bytes
	 * are untouched.
	 */
	private static void scrambleNibbles(byte[] block) {
		byte[] nibbles = new byte[2];
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 3; j++) {
				nibbles[0] = (byte) ((block[j + 4] & 0xF0) >> 4);
				nibbles[1] = (byte) (block[j + 4] & 0xF);
				block[j + 4] = (byte) sBox[(nibbles[0] << 4) + nibbles[1]];
			}
			byte tmp = (byte) (block[6] & 0xF);
			block[6] = (byte) (((block[5] & 0xF) << 4) + ((block[6] & 0xF0) >> 4));
			block[5] = (byte) (((block[4] & 0xF) << 4) + ((block[5] & 0xF0) >> 4));
			block[4] = (byte) ((tmp << 4) + ((block[4] & 0xF0) >> 4));
		}
	}

	/**
	 * Splits the formatted output into code and second part, displaySize + outputSize characters
	 * in total. Format 1 renders bytes as uppercase hex, padded to two characters per byte except
	 * for time-based fields; format 0 reads the digit characters. Time-based fields whose total is
	 * below 14 take the characters ending at index 14, so with 6 + 0 they take characters 8..13.
	 * Format 2 uses the digit text, or the last characters of its hex.
	 */
	private static CodeConverter splitOutput(ActivationField field, byte[] data) {
		FieldSettings settings = field.definition;
		int flen = field.displaySize;
		int slen = field.outputSize;
		int len = flen + slen;
		CodeConverter result;
		if (field.format == 1) {
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < data.length; i++) {
				String val = Integer.toHexString(data[i] & 0xFF);
				if (!settings.timeBased && val.length() == 1) {
					hexString.append('0');
				}
				hexString.append(val);
			}
			String buffer = hexString.toString().toUpperCase();
			if (settings.timeBased && len < 14) {
				result = splitString(field, buffer.substring(14 - len, 14));
			} else {
				result = splitString(field, buffer.substring(0, len));
			}
		} else if (field.format == 0) {
			String dec;
			if (settings.timeBased && len < 14) {
				dec = new String(data, 14 - len, len);
			} else {
				dec = new String(data, 0, len);
			}
			result = splitString(field, dec);
		} else {
			String first;
			String second;
			int totalLength = field.displaySize + field.outputSize;
			// Leading check or counter digits mean the data is digit text. Otherwise the packed
			// bytes are read back as hex and the second part comes first.
			if (settings.counterFirst || settings.checkFirst) {
				String buffer = new String(data, 0, totalLength);
				if (settings.timeBased) {
					second = buffer.substring(0, field.outputSize);
					first = buffer.substring(field.outputSize);
				} else {
					first = buffer.substring(0, field.displaySize);
					second = buffer.substring(field.displaySize);
				}
			} else {
				String hex = CryptoUtils.toHex(data);
				String buffer = hex.substring(hex.length() - totalLength);
				second = buffer.substring(0, field.outputSize);
				first = buffer.substring(field.outputSize);
			}
			result = new CodeConverter(first, second);
		}
		return result;
	}

	/**
	 * Time-based fields put the second part first, others the code. With displaySize 6, outputSize
	 * 2 and "12345678", the code is "123456" and the second part "78", or, when time-based,
	 * "345678" and "12".
	 */
	private static CodeConverter splitString(ActivationField field, String input) {
		FieldSettings settings = field.definition;
		int flen = field.displaySize;
		int slen = field.outputSize;
		String first;
		String second;
		if (settings.timeBased) {
			second = input.substring(0, slen);
			first = input.substring(slen);
		} else {
			first = input.substring(0, flen);
			second = input.substring(flen);
		}
		return new CodeConverter(first, second);
	}

	/**
	 * For fields with a check digit, computes one over the code's bytes and appends it as a
	 * decimal digit. For format 1 it is appended as an uppercase hex digit converted through
	 * hexDigitValue.
	 */
	private static String appendCheckDigit(ActivationField field, String input) {
		String otp = input;
		if (field.hasCheck) {
			boolean decimal = true;
			if (field.format == 1) {
				decimal = false;
			}
			byte[] values = input.getBytes();
			int checkDigit = ActivationProcessor.computeCheckDigit(values, values.length, decimal);
			if (decimal) {
				// computeCheckDigit returns an ASCII code. Subtracting 48 appends its digit.
				otp = input + (checkDigit - 48);
			} else {
				String hexDigit = Integer.toHexString(CodeConverter.hexDigitValue((byte) checkDigit));
				otp = input + hexDigit.toUpperCase();
			}
		}
		return otp;
	}

	/**
	 * Replaces the third character with a checksum digit. The hex values of all other characters
	 * are summed, checksum is added, and the total is reduced mod 10 for formats 0 and 2 or mod 16
	 * otherwise. "123456" with checksum 3 sums 1+2+4+5+6 = 18, plus 3 gives 21, so the result is
	 * "121456". Codes shorter than three characters make substring throw.
	 */
	private static String applyChecksum(String input, byte checksum, ActivationField field) {
		String result = input;
		if (field.definition.hasCheckDigit) {
			int sum = 0;
			for (int i = 0; i < input.length(); i++)
				if (i != 2)
					sum += Integer.parseInt(input.substring(i, i + 1), 16);

			int currentChecksum = sum + checksum;
			if (field.format == 0 || field.format == 2)
				currentChecksum %= 10;
			else
				currentChecksum %= 16;
			result = input.substring(0, 2)
					+ Integer.toHexString(currentChecksum).toUpperCase()
					+ input.substring(3, input.length());
		}
		return result;
	}

	/**
	 * A null challenge is treated as empty. The same error mapping as generateCode applies.
	 */
	public static ResponseResult generateResponse(byte[] staticVector, byte[] dynamicVector,
			long timeDeviation, int fieldNumber, String password, byte[] appPassword,
			boolean applicationKey, String challenge, String fingerprint) {
		ResponseResult result;
		try {
			String nonNullChallenge = challenge;
			if (nonNullChallenge == null) {
				nonNullChallenge = "";
			}
			// hasChallenge is true, so an empty challenge passes only when the first slot's
			// minimum length is 0, and an empty string then passes the character check.
			OperationResult state = buildState(staticVector, dynamicVector, fieldNumber,
					password, appPassword, applicationKey, nonNullChallenge, true, null, false,
					null, false, fingerprint, (byte) 0, false);
			if (state.getCode() != 0) {
				state.context.clearSecrets();
				result = buildResponse(state.getCode(), state.context, null,
						state.remaining);
			} else {
				ActivationProcessor ctx = state.context;
				ActivationField field = ctx.findField(fieldNumber);
				// Beyond buildState's checks, a response needs hasUnverifiedField to hold for the
				// field's key slot, a field kind other than 5, not kind 3 with several slots, and
				// a fingerprint. Each failure gives -4063 or -4064.
				if (!ActivationProcessor.hasUnverifiedField(ctx, field.secondary)) {
					state.context.clearSecrets();
					result = buildResponse(-4063, ctx, null, 0);
				} else {
					byte kind = ActivationProcessor.fieldKind(field);
					if (kind == 5) {
						state.context.clearSecrets();
						result = buildResponse(-4063, ctx, null, 0);
					} else if (kind == 3 && field.entryCount > 1) {
						state.context.clearSecrets();
						result = buildResponse(-4063, ctx, null, 0);
					} else if (CryptoUtils.isEmpty(fingerprint)) {
						state.context.clearSecrets();
						result = buildResponse(-4064, ctx, null, 0);
					} else {
						String output = null;
						// Runs with forResponse true and checksum 0, so a counter field's counter
						// advances as it does for a code. The resulting OTP supplies the base
						// digits.
						ActivationResult resp = buildResult(ctx, fieldNumber,
								state.values, fingerprint, timeDeviation, true,
								(byte) 0);
						if (state.getCode() == 0) {
							String otp = resp.getOtp();
							field = ctx.findField(fieldNumber);
							// computeValue must return exactly 4 bytes here, since bytesToLong
							// throws otherwise and that becomes -4999. The unsigned value written
							// in decimal forms the mask, left-padded with zeros to outputWidth
							// when that is non-zero.
							byte[] rawValue = ActivationProcessor.computeValue(ctx,
									field, fingerprint, true);
							String responseMask = Long.toString(CodeConverter
									.bytesToLong(rawValue));
							if (ctx.settings.outputWidth != 0) {
								int maskMaxDigits = ctx.settings.outputWidth;
								int numPrefixZeroes = maskMaxDigits
										- responseMask.length();
								if (numPrefixZeroes > 0) {
									for (int i = 0; i < numPrefixZeroes; i++) {
										responseMask = "0" + responseMask;
									}
								}
							}
							// Each mask digit is added mod 10 to an OTP digit, excluding the check
							// digit and cycling through the OTP digits. The plain OTP digits and a
							// new check digit follow. OTP "1234565" with a check digit and mask
							// "0987" gives "1111", then "123456", then the check digit.
							int otpDigits = (!field.hasCheck) ? otp.length()
									: otp.length() - 1;
							String responseDigits = "";
							for (int i = 0; i < responseMask.length(); i++) {
								int currentIndex = i;
								if (i >= otpDigits) {
									currentIndex %= otpDigits;
								}
								String content = otp.substring(currentIndex,
										currentIndex + 1);
								// Format 1 digits are read as hex, so 'A' counts as 10 before the
								// mod 10.
								int val = (field.format == 1) ? Integer
										.parseInt(content, 16) : Integer
										.parseInt(content);
								val += (responseMask.charAt(i) - 48);
								val %= 10;
								responseDigits += val;
							}
							responseDigits += otp.substring(0, otpDigits);
							responseDigits = appendCheckDigit(field,
									responseDigits);
							output = responseDigits;
							// The runtime state is marked as updated before the context is encoded
							// into the result.
							ctx.runtimeState.counterUpdated = true;
						}
						result = buildResponse(state.getCode(), ctx, output, 0);
						state.context.clearSecrets();
					}
				}
			}
		} catch (ProtocolException e) {
			result = new ResponseResult(e.getCode());
		} catch (Exception e) {
			result = new ResponseResult(-4999, e);
		}
		return result;
	}

	/**
	 * Packs the code with the context status, the re-encoded context, remaining and the response
	 * digits.
	 */
	private static ResponseResult buildResponse(int code,
			ActivationProcessor ctx, String otp, int remaining) {
		return new ResponseResult(code, ctx.runtimeState.status,
				ActivationMessage.encode(ctx), remaining, otp);
	}

}
