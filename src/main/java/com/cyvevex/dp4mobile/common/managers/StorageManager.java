/*
 * Holds the app's LicenseList in memory and converts it to and from flat key-value entries that
 * subclasses persist through the abstract entry methods. loadStorage fills the list from the
 * current entries, falling back to an older entry set or to StorageMigrationManager, then saves
 * the result in the current format. saveStorage writes everything back through writeStore. Both
 * wrap any failure into an ActivationException carrying the InternalError message with code -100.
 * Lookups go through wrapInstance, which falls back to the active keys' serial when an instance
 * lacks sv or dv.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.util.Hashtable;
import java.util.List;

import unnamed.CryptoUtils;
import unnamed.ActivationException;
import unnamed.InstanceWrapper;
import unnamed.LicenseInstance;
import unnamed.LicenseList;
import unnamed.SecureStoreException;

public abstract class StorageManager {
    protected static StorageManager instance;
    /**
     * The one list every caller shares through getStore; loadStorage refills it in place.
     */
    private final LicenseList store = new LicenseList();

    public static StorageManager getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new IllegalStateException("AbstractStorageManager not initialized");
    }

    public static InstanceWrapper getCurrentStorageItem() {
        LicenseInstance instance = null;
        // With an instance store, a missing current instance falls back to the first stored one.
        // Otherwise the current instance is used even when it is null, and wrapInstance then
        // resolves it from the serial source.
        if (android.support.v4.app.AppHelpers.usesInstanceStore()) {
            instance = AppContext.getInstance().getCurrentInstance();
            if (instance == null && getInstance().store.getInstances().size() > 0) {
                instance = getInstance().store.getInstances().get(0);
            }
        } else {
            instance = AppContext.getInstance().getCurrentInstance();
        }
        return wrapInstance(instance);
    }

    public static InstanceWrapper wrapInstance(LicenseInstance instance) {
        // A null instance, or one lacking sv or dv, is wrapped from the hex-decoded serial of the
        // active keys' serial source. The result is null when that serial is null, so callers may
        // receive null.
        if (instance == null || instance.getSv() == null || instance.getDv() == null) {
            String serial = AbstractFlowManager.getActiveKeys().getSerialSource().getSerial();
            return serial != null ? new InstanceWrapper(CryptoUtils.hexDecode(serial)) : null;
        } else {
            return new InstanceWrapper(instance);
        }
    }

    public final LicenseList getStore() {
        return this.store;
    }

    public final LicenseInstance getDefaultInstance() {
        if (this.store.getDppInstance() == null) {
            LicenseInstance instance = new LicenseInstance();
            instance.setName("DIGIPASS+");
            instance.setDefault(true);
            this.store.setDppInstance(instance);
        }
        return this.store.getDppInstance();
    }

    public final void deleteAllInstances() {
        // Runs backwards because deleteInstance can remove the current element; going forward
        // would shift the next element into the visited index and skip it.
        for (int i = this.store.getInstances().size() - 1; i >= 0; i--) {
            deleteInstance(this.store.getInstances().get(i));
        }
        if (this.store.getDppInstance() != null) {
            deleteInstance(this.store.getDppInstance());
        }
    }

    public final void loadStorage() throws ActivationException {
        try {
            this.store.getInstances().clear();
            String storeKey = AbstractKeyManager.getInstance().getKeyOfType(4) + getKeySuffix();
            putEntry("dfms48", storeKey);
            Hashtable entries = loadHashtable();
            // An empty table means there is no current data. The older dfms set, keyed by the
            // type-3 key, is tried next, then legacy migration.
            if (!entries.isEmpty()) {
                readHashtable(entries, this.store);
            } else {
                // fall back to the previous store, then to the legacy storage
                putEntry("dfms", AbstractKeyManager.getInstance().getKeyOfType(3) + getKeySuffix());
                Hashtable oldEntries = loadHashtable();
                if (!oldEntries.isEmpty()) {
                    readHashtable(oldEntries, this.store);
                    // Converted to version 4 and saved under dfms48 before dfms is removed.
                    // Because saveStorage throws on failure, the old entry is removed only after
                    // the save has returned.
                    this.store.setVersion(4);
                    putEntry("dfms48", storeKey);
                    saveStorage();
                    removeEntry("dfms");
                } else {
                    StorageMigrationManager.getInstance().migrateStorage(this.store);
                    this.store.setVersion(4);
                    putEntry("dfms48", storeKey);
                    saveStorage();
                    // Marked migrated and removed only after the save succeeded, so a failed save
                    // leaves the legacy data for the next load.
                    StorageMigrationManager.getInstance().markMigrated();
                    StorageMigrationManager.getInstance().removeLegacy();
                }
            }
        } catch (Exception e) {
            // Any failure, including a NumberFormatException from readInt, becomes one
            // ActivationException with the InternalError message.
            throw wrapError(e);
        }
    }

    public final void saveStorage() {
        try {
            String storeKey = AbstractKeyManager.getInstance().getKeyOfType(4) + getKeySuffix();
            // writeStore also lowers the one-shot hasNotification and dppPending flags on the
            // list, so it changes in-memory state as well as entries.
            writeStore(this.store);
            deleteEntry(storeKey);
        } catch (Exception e) {
            // wrapError yields an ActivationException, a checked type, which sneakyThrow throws
            // although nothing is declared. Callers that care catch Exception and test its type.
            throw sneakyThrow(wrapError(e));
        }
    }

    /**
     * Saves the server time offset AppContext holds, as the default instance's when that one is
     * current.
     */
    public final void updateServerTime() {
        LicenseInstance current = AppContext.getInstance().getCurrentInstance();
        this.store.setTimestamp((int) AppContext.getInstance().getServerTime(), current != null && current.isDefault());
        saveStorage();
    }

    private void readHashtable(Hashtable entries, LicenseList store) {
        store.setVersion(readInt(entries, "v"));
        store.setKeyType(readInt(entries, "cVersion"));
        store.setPlatformCode(readString(entries, "lg"));
        store.setEula(readBoolean(entries, "eula"));
        store.setTimestamp(readInt(entries, "ts"), false);
        store.setIvrSettings(readString(entries, "ivr"));
        store.setNotification(readString(entries, "notifSN"), readString(entries, "notifTdsId"));
        // The default instance is loaded only when dppSv exists and dppPostAct is "true".
        // writeStore writes dppPostAct false for a pending default instance, so such an instance
        // is not restored.
        if (entries.containsKey("dppSv") && readBoolean(entries, "dppPostAct")) {
            LicenseInstance dppInstance = getDefaultInstance();
            dppInstance.setSv(readBytes(entries, "dppSv"));
            dppInstance.setDv(readBytes(entries, "dppDv"));
            dppInstance.setPostAct(readBoolean(entries, "dppPostAct"));
            store.setTimestamp(readInt(entries, "dppTs"), true);
        }
        // A missing instCnt reads as 0 and loads no instance. Per-instance keys are "instance"
        // plus the index plus the field, for example instance0name.
        int instCnt = readInt(entries, "instCnt");
        for (int i = 0; i < instCnt; i++) {
            LicenseInstance instance = new LicenseInstance();
            String iPrefix = "instance" + i;
            instance.setInitialized(readBoolean(entries, iPrefix + "initialized"));
            if (instance.isInitialized()) {
                instance.setName(readString(entries, iPrefix + "name"));
                instance.setSv(readBytes(entries, iPrefix + "sv"));
                instance.setDv(readBytes(entries, iPrefix + "dv"));
                instance.setUserIdentifier(readString(entries, iPrefix + "uId"));
                instance.setRegistrationIdentifier(readString(entries, iPrefix + "rId"));
                instance.setTds(readString(entries, iPrefix + "tds"));
                instance.setPostAct(readBoolean(entries, iPrefix + "postAct"));
                instance.setBiometricUsed(readBoolean(entries, iPrefix + "biometricUsed"));
                instance.setBiometricAsked(readBoolean(entries, iPrefix + "biometricAsked"));
                instance.setNotifId(readString(entries, iPrefix + "notifId"));
                instance.setPwdFormat(readInt(entries, iPrefix + "pwdFrmt"));
                int fingerprintVersion = readInt(entries, iPrefix + "fingerprintVersion");
                // A stored 0, or a missing key, becomes version 3.
                if (fingerprintVersion == 0) {
                    fingerprintVersion = 3;
                }
                instance.setFingerprintVersion(fingerprintVersion);
                // Only initialized instances with a name are kept, so the list can be shorter than
                // instCnt, and indexes shift on the next save.
                if (instance.getName() != null) {
                    store.addInstance(instance);
                }
            }
        }
    }

    private static int readInt(Hashtable entries, String id) {
        String value = (String) entries.get(id);
        if (value == null) {
            value = "0";
        }
        return Integer.parseInt(value);
    }

    private static boolean readBoolean(Hashtable entries, String id) {
        // Only the exact string "true" is true; anything else, or a missing key, is false.
        return "true".equals(entries.get(id));
    }

    private static String readString(Hashtable entries, String id) {
        return (String) entries.get(id);
    }

    private static byte[] readBytes(Hashtable entries, String id) {
        return (byte[]) entries.get(id);
    }

    private void writeStore(LicenseList store) {
        writeString("v", "" + store.getVersion());
        writeString("cVersion", "" + store.getKeyType());
        // instCnt counts every instance, while the loop below writes fields other than initialized
        // only for named ones.
        writeString("instCnt", "" + store.getInstances().size());
        writeString("lg", store.getPlatformCode());
        writeString("eula", "" + store.isEula());
        writeString("ts", "" + store.getTimestamp(false));
        writeString("ivr", store.getIvrSettings());
        if (store.hasNotification()) {
            store.setHasNotification(false);
            clearEntry("notifSN");
            clearEntry("notifTdsId");
        } else {
            writeString("notifTdsId", store.getNotifTdsId());
            writeString("notifSN", store.getNotifSn());
        }
        // A pending default instance is saved only as dppPostAct false, which readHashtable treats
        // as no default instance; the flag is then lowered.
        if (store.isDppPending()) {
            writeString("dppPostAct", "false");
            store.setDppPending(false);
        } else if (store.getDppInstance() != null) {
            LicenseInstance instance = store.getDppInstance();
            writeBytes("dppSv", instance.getSv());
            writeBytes("dppDv", instance.getDv());
            writeString("dppPostAct", "" + instance.isPostAct());
            writeString("dppTs", "" + store.getTimestamp(true));
        }
        int nbInstances = store.getInstances().size();
        for (int i = 0; i < nbInstances; i++) {
            LicenseInstance instance = store.getInstances().get(i);
            String iPrefix = "instance" + i;
            writeString(iPrefix + "initialized", "" + instance.isInitialized());
            if (instance.getName() != null) {
                writeString(iPrefix + "name", instance.getName());
                writeBytes(iPrefix + "sv", instance.getSv());
                writeBytes(iPrefix + "dv", instance.getDv());
                writeString(iPrefix + "uId", instance.getUserIdentifier());
                writeString(iPrefix + "rId", instance.getRegistrationIdentifier());
                writeString(iPrefix + "tds", instance.getTds());
                writeString(iPrefix + "postAct", "" + instance.isPostAct());
                writeString(iPrefix + "biometricUsed", "" + instance.isBiometricUsed());
                writeString(iPrefix + "biometricAsked", "" + instance.isBiometricAsked());
                writeString(iPrefix + "notifId", instance.getNotifId());
                writeString(iPrefix + "pwdFrmt", "" + instance.getPwdFormat());
                writeString(iPrefix + "fingerprintVersion", "" + instance.getFingerprintVersion());
            }
        }
    }

    private void writeString(String id, String value) {
        // Null or empty values are not written at all.
        if (!CryptoUtils.isEmpty(value)) {
            putSecureEntry(id, value);
        }
    }

    private void writeBytes(String id, byte[] value) {
        if (value != null) {
            putRawEntry(id, value);
        }
    }

    private static ActivationException wrapError(Exception e) {
        // The InternalError message text gets "-100" in place of the %_ErrorCode_% marker, with
        // the original exception as cause.
        return new ActivationException("InternalError", android.support.v4.app.AppHelpers.replace(AbstractFlowManager.getActiveKeys().getSettings().getMessage("InternalError").getText(), "%_ErrorCode_%", "-100"), e);
    }

    /**
     * A post-activated instance is skipped only when the first check passes and its wrapper exists
     * and is neither expired nor locked. Every other case, including an exception during the
     * checks, ends in removeInstance and saveStorage.
     */
    private void deleteInstance(LicenseInstance dpInstance) {
        try {
            if (dpInstance.isPostAct()) {
                InstanceWrapper wrapped = wrapInstance(dpInstance);
                if (dpInstance.isDefault() || wrapped == null || !wrapped.isActive() || android.support.v4.app.AppHelpers.deletesActiveInstances()) {
                    if (!(wrapped == null || wrapped.isExpired() || wrapped.isLocked())) {
                        return;
                    }
                }
            }
            this.store.removeInstance(dpInstance);
            saveStorage();
        } catch (Exception e) {
            // Runs after any exception above, including one from the first saveStorage. An
            // exception from this second save propagates.
            this.store.removeInstance(dpInstance);
            saveStorage();
        }
    }

    protected static LicenseInstance findInstance(String serial) {
        LicenseInstance match = null;
        List<LicenseInstance> instances = getInstance().store.getInstances();
        int i = 0;
        // Stops at the first instance whose wrapped serial equals serial exactly (case matters,
        // unlike isSessionValid), and returns null when none does.
        while (match == null && i < instances.size()) {
            LicenseInstance instance = instances.get(i);
            if (serial.equals(wrapInstance(instance).getSerialNumber())) {
                match = instance;
            }
            i++;
        }
        return match;
    }

    protected abstract Hashtable loadHashtable() throws SecureStoreException;

    protected abstract void deleteEntry(String name);

    protected abstract void putEntry(String name, String key);

    protected abstract void putRawEntry(String name, byte[] value);

    protected abstract String getKeySuffix() throws ActivationException;

    protected abstract void clearEntry(String name);

    protected abstract void putSecureEntry(String name, String value);

    protected abstract void removeEntry(String name);

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The type argument is inferred at the call site, so no checked exception has to be
        // declared there. The cast does nothing at runtime, and the original throwable is thrown
        // as it is.
        throw (T) thrown;
    }
}
