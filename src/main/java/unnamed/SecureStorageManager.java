package unnamed;

import android.content.Context;
import android.provider.Settings;

import com.cyvevex.dp4mobile.common.managers.StorageManager;

import java.util.Hashtable;

/**
 * Keeps StorageManager's entries in SecureStore files: putEntry selects a named store and its key,
 * the entry hooks change the selected store, deleteEntry writes it, removeEntry drops a whole store.
 */
public final class SecureStorageManager extends StorageManager {
	private final Context context;

	private String storeName = "dfms48";

	private String storeKey;

	private SecureStore store;

	private SecureStorageManager(Context context) {
		this.context = context;
	}

	public static void init(Context context) {
		StorageManager.instance = new SecureStorageManager(context);
	}

	@Override
	protected void putEntry(String name, String key) {
		this.storeName = name;
		this.storeKey = key;
		this.store = null;
	}

	@Override
	protected Hashtable loadHashtable() throws SecureStoreException {
		return selected().getEntries();
	}

	@Override
	protected void putSecureEntry(String name, String value) {
		try {
			selected().putText(value, name);
		} catch (SecureStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void putRawEntry(String name, byte[] value) {
		try {
			selected().putBytes(value, name);
		} catch (SecureStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void clearEntry(String name) {
		try {
			selected().remove(name);
		} catch (SecureStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes the selected store, encrypted with the given store key. */
	@Override
	protected void deleteEntry(String key) {
		try {
			selected().save(key, 320, context);
		} catch (SecureStoreException | WrappedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void removeEntry(String name) {
		try {
			SecureStore.delete(name, context);
		} catch (SecureStoreException e) {
			throw new IllegalStateException(e);
		}
		if (name.equals(storeName)) {
			store = null;
		}
	}

	/** This device's ANDROID_ID, or "" where the platform has none. */
	@Override
	protected String getKeySuffix() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null ? id : "";
	}

	// Opens the selected store on first use; saveStorage may come before any putEntry.
	private SecureStore selected() throws SecureStoreException {
		if (store == null) {
			try {
				store = SecureStore.open(storeName, storeKey != null ? storeKey : "", 320, context);
			} catch (WrappedException e) {
				throw new SecureStoreException(SecureStore.INVALID_CONTENT, e);
			}
		}
		return store;
	}
}
