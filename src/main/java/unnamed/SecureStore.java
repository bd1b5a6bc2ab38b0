package unnamed;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * A named, encrypted key-value store in the app's private files. Entries are texts or bytes. The
 * file holds a random salt and IV, the entries encrypted with AES (CFB) under a key derived from
 * the caller's key and the salt, and an HMAC that tells a wrong key or damaged data.
 */
public final class SecureStore {
	/** The file cannot be opened with this key, or its content is damaged. */
	public static final int INVALID_CONTENT = -5101;

	/** The file cannot be removed. */
	public static final int NOT_DELETED = -5102;

	private final String name;

	private final Hashtable<String, Object> entries;

	private SecureStore(String name, Hashtable<String, Object> entries) {
		this.name = name;
		this.entries = entries;
	}

	/** Opens the named store with its key; a store that does not exist yet opens empty. */
	public static SecureStore open(String name, String key, int iterations, Context context) throws SecureStoreException, WrappedException {
		File file = context.getFileStreamPath(name);
		if (!file.exists()) {
			return new SecureStore(name, new Hashtable<String, Object>());
		}
		try {
			byte[] content = Files.readAllBytes(file.toPath());
			if (content.length < 64) {
				throw new SecureStoreException(INVALID_CONTENT);
			}
			byte[] salt = Arrays.copyOfRange(content, 0, 16);
			byte[] iv = Arrays.copyOfRange(content, 16, 32);
			byte[] data = Arrays.copyOfRange(content, 32, content.length - 32);
			byte[] mac = Arrays.copyOfRange(content, content.length - 32, content.length);
			byte[][] keys = deriveKeys(key, salt, iterations);
			if (!MessageDigest.isEqual(mac, check(CryptoUtils.hmac((byte) 3, Arrays.copyOfRange(content, 0, content.length - 32), keys[1])))) {
				throw new SecureStoreException(INVALID_CONTENT);
			}
			byte[] plain = check(CryptoUtils.decrypt((byte) 3, (byte) 3, keys[0], iv, data));
			return new SecureStore(name, readEntries(plain));
		} catch (IOException e) {
			throw new WrappedException(INVALID_CONTENT, e);
		}
	}

	public static void delete(String name, Context context) throws SecureStoreException {
		File file = context.getFileStreamPath(name);
		if (file.exists() && !file.delete()) {
			throw new SecureStoreException(NOT_DELETED);
		}
	}

	/** Encrypts the entries with the key and writes them to the store's file. */
	public void save(String key, int iterations, Context context) throws SecureStoreException, WrappedException {
		byte[] salt = check(CryptoUtils.generateRandomBytes(16));
		byte[] iv = check(CryptoUtils.generateRandomBytes(16));
		byte[][] keys = deriveKeys(key, salt, iterations);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(salt);
			out.write(iv);
			out.write(check(CryptoUtils.encrypt((byte) 3, (byte) 3, keys[0], iv, writeEntries())));
			out.write(check(CryptoUtils.hmac((byte) 3, out.toByteArray(), keys[1])));
			try (FileOutputStream file = context.openFileOutput(name, Context.MODE_PRIVATE)) {
				file.write(out.toByteArray());
			}
		} catch (IOException e) {
			throw new WrappedException(INVALID_CONTENT, e);
		}
	}

	public String getText(String name) throws SecureStoreException {
		Object value = entries.get(name);
		return value instanceof String ? (String) value : null;
	}

	public void putText(String text, String name) throws SecureStoreException {
		entries.put(name, text);
	}

	public void putBytes(byte[] value, String name) throws SecureStoreException {
		entries.put(name, value);
	}

	public void remove(String name) throws SecureStoreException {
		entries.remove(name);
	}

	/** Every entry: texts as String, bytes as byte[]. */
	public Hashtable getEntries() {
		return new Hashtable<String, Object>(entries);
	}

	// The first 32 bytes encrypt, the last 32 authenticate.
	private static byte[][] deriveKeys(String key, byte[] salt, int iterations) throws WrappedException {
		byte[] both = check(CryptoUtils.deriveKey((byte) 3, key.getBytes(StandardCharsets.UTF_8), salt, iterations, 64));
		return new byte[][] { Arrays.copyOfRange(both, 0, 32), Arrays.copyOfRange(both, 32, 64) };
	}

	private static byte[] check(CryptoResult result) throws WrappedException {
		if (result.getCode() != 0) {
			throw new WrappedException(result.getCode());
		}
		return result.getData();
	}

	private byte[] writeEntries() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(entries.size());
		for (java.util.Map.Entry<String, Object> entry : entries.entrySet()) {
			out.writeUTF(entry.getKey());
			byte[] value = entry.getValue() instanceof String ? ((String) entry.getValue()).getBytes(StandardCharsets.UTF_8) : (byte[]) entry.getValue();
			out.writeBoolean(entry.getValue() instanceof String);
			out.writeInt(value.length);
			out.write(value);
		}
		return bytes.toByteArray();
	}

	private static Hashtable<String, Object> readEntries(byte[] plain) throws IOException {
		Hashtable<String, Object> entries = new Hashtable<String, Object>();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
		for (int count = in.readInt(); count > 0; count--) {
			String name = in.readUTF();
			boolean text = in.readBoolean();
			byte[] value = new byte[in.readInt()];
			in.readFully(value);
			entries.put(name, text ? new String(value, StandardCharsets.UTF_8) : value);
		}
		return entries;
	}
}
