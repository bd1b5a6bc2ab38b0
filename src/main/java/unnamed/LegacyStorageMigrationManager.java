package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvevex.dp4mobile.common.managers.StorageMigrationManager;

/**
 * Reads the storage of versions before 4 from the private preferences "dfm": either one encrypted
 * string under "data" ("vvvv" + hex), or the separate values of one record. A fresh install has
 * neither. Once migrated, the flag "migrated" hides what is left.
 */
public final class LegacyStorageMigrationManager extends StorageMigrationManager {
	private static final String[] RECORD_KEYS = { "ts", "cVersion", "eula", "sv", "dv", "rId", "uId", "tds" };

	private final SharedPreferences legacy;

	private LegacyStorageMigrationManager(Context context) {
		this.legacy = context.getSharedPreferences("dfm", Context.MODE_PRIVATE);
	}

	public static void init(Context context) {
		StorageMigrationManager.instance = new LegacyStorageMigrationManager(context);
	}

	@Override
	protected String readLegacyString() {
		return legacy.getBoolean("migrated", false) ? null : legacy.getString("data", null);
	}

	@Override
	protected LegacyRecord loadLegacyRecord() {
		if (legacy.getBoolean("migrated", false) || !legacy.contains("ts")) {
			return null;
		}
		String sv = legacy.getString("sv", null);
		String dv = legacy.getString("dv", null);
		return new LegacyRecord(legacy.getInt("ts", 0), legacy.getInt("cVersion", 0), legacy.getBoolean("eula", false),
				sv != null ? CryptoUtils.hexDecode(sv) : null, dv != null ? CryptoUtils.hexDecode(dv) : null,
				legacy.getString("rId", null), legacy.getString("uId", null), legacy.getString("tds", null));
	}

	@Override
	public void markMigrated() {
		legacy.edit().putBoolean("migrated", true).commit();
	}

	@Override
	public void removeLegacy() {
		SharedPreferences.Editor editor = legacy.edit().remove("data");
		for (String key : RECORD_KEYS) {
			editor.remove(key);
		}
		editor.commit();
	}
}
