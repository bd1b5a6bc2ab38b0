/*
 * Converts older stored data into a LicenseList for StorageManager.loadStorage. migrateStorage
 * first tries an encrypted legacy string: it decrypts the string with a key derived from the key
 * manager and the storage key suffix, then parses its separator-delimited fields. Only when no
 * string exists does it fall back to a single LegacyRecord. Both paths leave the list at version
 * 4, and markMigrated and removeLegacy are left to the caller.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.io.IOException;

import unnamed.ActivationException;
import unnamed.CryptoResult;
import unnamed.CryptoUtils;
import unnamed.InstanceWrapper;
import unnamed.LegacyRecord;
import unnamed.LicenseInstance;
import unnamed.LicenseList;

public abstract class StorageMigrationManager {
    protected static StorageMigrationManager instance;

    protected abstract LegacyRecord loadLegacyRecord() throws IOException, ActivationException;

    public abstract void markMigrated();

    protected abstract String readLegacyString() throws IOException;

    public abstract void removeLegacy();

    public static StorageMigrationManager getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new IllegalStateException("AbstractStorageMigrationManager not initialized");
    }

    public final void migrateStorage(LicenseList store) throws IOException, ActivationException {
        // Starts from an empty instance list so migrated instances are not mixed with previously
        // loaded ones.
        store.getInstances().clear();
        String legacy = readLegacyString();
        boolean parsed = false;
        if (legacy != null) {
            // The first four characters are a version, so a leading "0002" gives 2; the rest is
            // hex ciphertext. A string shorter than four characters throws from substring.
            store.setVersion(Integer.parseInt(legacy.substring(0, 4)));
            store.setKeyType(2);
            legacy = legacy.substring(4);
            // Read from StorageManager's own list; when loadStorage passes that same list in, this
            // is the 2 set just above.
            int keyType = StorageManager.getInstance().getStore().getKeyType();
            byte[] key = CryptoUtils.deriveKey((byte) 3, AbstractKeyManager.getInstance().getKeyOfType(keyType).getBytes(), StorageManager.getInstance().getKeySuffix().getBytes(), 320, 32).getData();
            CryptoResult result = CryptoUtils.decrypt((byte) 3, (byte) 3, key, null, CryptoUtils.hexDecode(legacy));
            // A nonzero result code becomes an ActivationException with the internal error message
            // for that code, after version and key type have already been set.
            if (result.getCode() != 0) {
                throw new ActivationException(android.support.v4.app.AppHelpers.internalErrorMessage(result.getCode()));
            }
            parseLegacyData(new String(result.getData()), store);
            // Replaces the version read from the prefix once parsing has finished.
            store.setVersion(4);
            parsed = true;
        }
        if (!parsed) {
            LegacyRecord legacyRecord = loadLegacyRecord();
            if (legacyRecord != null) {
                store.setKeyType(1);
                store.setVersion(4);
                store.setTimestamp(legacyRecord.getTimestamp(), false);
                // The final key type is the record's CVersion, not the 1 set above.
                store.setKeyType(legacyRecord.getCVersion());
                store.setEula(legacyRecord.isEula());
                // With sv and dv both set, wrapInstance wraps this instance itself rather than the
                // serial source, so the wrapper is not null. An expired instance is dropped, and a
                // live one is named by its serial.
                if (legacyRecord.getSv() != null && legacyRecord.getDv() != null) {
                    LicenseInstance instance = new LicenseInstance();
                    instance.setPostAct(true);
                    instance.setSv(legacyRecord.getSv());
                    instance.setDv(legacyRecord.getDv());
                    instance.setRegistrationIdentifier(legacyRecord.getRegistrationIdentifier());
                    instance.setUserIdentifier(legacyRecord.getUserIdentifier());
                    instance.setTds(legacyRecord.getTds());
                    InstanceWrapper wrapper = StorageManager.wrapInstance(instance);
                    if (!wrapper.isExpired()) {
                        instance.setName(wrapper.getSerialNumber());
                        store.getInstances().add(instance);
                    }
                }
            }
        }
    }

    private static void parseLegacyData(String data, LicenseList store) {
        // Entries are separated by "§" and each is split by "¨" into a name and a value; an entry
        // without exactly two parts is skipped. For example, "lg¨xx§eula¨true" sets platform code
        // xx and eula true.
        String[] entries = android.support.v4.app.AppHelpers.split(data, "§");
        // One default instance shared by the dpp keys; it is attached to the list only when dppSv,
        // dppDv or dppPostAct occurs.
        LicenseInstance dppInstance = new LicenseInstance();
        dppInstance.setName("DIGIPASS+");
        dppInstance.setDefault(true);
        for (int i = 0; i < entries.length; i++) {
            String[] pair = android.support.v4.app.AppHelpers.split(entries[i], "¨");
            if (pair.length == 2) {
                String propName = pair[0];
                String propValue = pair[1];
                if ("lg".equals(propName)) {
                    store.setPlatformCode(propValue);
                } else if ("eula".equals(propName)) {
                    store.setEula(propValue.equals("true"));
                } else if ("ivr".equals(propName)) {
                    store.setIvrSettings(propValue);
                } else if ("ts".equals(propName)) {
                    // A non-numeric ts or dppTs throws NumberFormatException out of
                    // migrateStorage.
                    store.setTimestamp(Integer.parseInt(propValue), false);
                } else if ("dppSv".equals(propName)) {
                    store.setDppInstance(dppInstance);
                    dppInstance.setSv(CryptoUtils.hexDecode(propValue));
                } else if ("dppDv".equals(propName)) {
                    store.setDppInstance(dppInstance);
                    dppInstance.setDv(CryptoUtils.hexDecode(propValue));
                } else if ("dppPostAct".equals(propName)) {
                    store.setDppInstance(dppInstance);
                    dppInstance.setPostAct(propValue.equals("true"));
                } else if ("dppTs".equals(propName)) {
                    store.setTimestamp(Integer.parseInt(propValue), true);
                } else if ("instance".equals(propName)) {
                    LicenseInstance instance = new LicenseInstance();
                    // Added before its properties are read, so an instance value with no valid
                    // properties still yields an instance with a null name. Properties are
                    // separated by "¦" and split by "¯".
                    store.getInstances().add(instance);
                    String[] properties = android.support.v4.app.AppHelpers.split(propValue, "¦");
                    for (int j = 0; j < properties.length; j++) {
                        String[] property = android.support.v4.app.AppHelpers.split(properties[j], "¯");
                        if (property.length == 2) {
                            propName = property[0];
                            propValue = property[1];
                            if ("name".equals(propName)) {
                                instance.setName(propValue);
                            } else if ("sv".equals(propName)) {
                                instance.setSv(CryptoUtils.hexDecode(propValue));
                            } else if ("dv".equals(propName)) {
                                instance.setDv(CryptoUtils.hexDecode(propValue));
                            } else if ("uId".equals(propName)) {
                                instance.setUserIdentifier(propValue);
                            } else if ("rId".equals(propName)) {
                                instance.setRegistrationIdentifier(propValue);
                            } else if ("tds".equals(propName)) {
                                instance.setTds(propValue);
                            } else if ("postAct".equals(propName)) {
                                instance.setPostAct(propValue.equals("true"));
                            }
                        }
                    }
                }
            }
        }
    }
}
