package com.cyvevex.dp4mobile.common.managers;

import java.util.Hashtable;
import java.util.List;

import unnamed.CryptoUtils;
import unnamed.ActivationException;
import unnamed.InstanceWrapper;
import unnamed.LicenseInstance;
import unnamed.LicenseList;
import unnamed.SecureStoreException;

/**
 * Persists the LicenseList through entry storage that subclasses provide. A subclass must set
 * instance before getInstance is called.
 */
public abstract class StorageManager {
    protected static StorageManager instance;
    private final LicenseList store = new LicenseList();

    public static StorageManager getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new IllegalStateException("AbstractStorageManager not initialized");
    }

    public static InstanceWrapper getCurrentStorageItem() {
        LicenseInstance instance = null;
        // In this branch, a missing active instance falls back to the first stored one. An empty
        // list still yields null, and wrapInstance handles that.
        if (android.support.v4.app.AppHelpers.usesInstanceStore()) {
            instance = AppContext.getInstance().getCurrentInstance();
            if (instance == null && getInstance().store.getInstances().size() > 0) {
                instance = (LicenseInstance) getInstance().store.getInstances().get(0);
            }
        } else {
            instance = AppContext.getInstance().getCurrentInstance();
        }
        return wrapInstance(instance);
    }

    public static InstanceWrapper wrapInstance(LicenseInstance instance) {
        // A null instance, or one lacking sv or dv, is replaced by a wrapper built from the active
        // serial source. The result is null if that serial is also null.
        if (instance == null || instance.getSv() == null || instance.getDv() == null) {
            String s = AbstractFlowManager.getActiveKeys().getSerialSource().getSerial();
            return s != null ? new InstanceWrapper(CryptoUtils.hexDecode(s)) : null;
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
        // Walks from the last index down, and handles the default instance after every listed one.
        for (int i = this.store.getInstances().size() - 1; i >= 0; i--) {
            saveInstance((LicenseInstance) this.store.getInstances().get(i));
        }
        if (this.store.getDppInstance() != null) {
            saveInstance(this.store.getDppInstance());
        }
    }

    /**
     * Tries the current store ("dfms48", key type 4) first. If it is empty, it tries the previous
     * store ("dfms", key type 3), saves that as version 4 and removes the old entry. If that is
     * empty too, it migrates legacy data, saves it, and only then marks it migrated and removes
     * the legacy copy. A failed save therefore keeps the legacy data. Every failure is rethrown as
     * ActivationException.
     */
    public final void loadStorage() throws ActivationException {
        try {
            this.store.getInstances().clear();
            String storeKey = AbstractKeyManager.getInstance().getKeyOfType(4) + getKeySuffix();
            putEntry("dfms48", storeKey);
            Hashtable ht = loadHashtable();
            if (!ht.isEmpty()) {
                readHashtable(ht, this.store);
            } else {
                // fall back to the previous store, then to the legacy storage
                putEntry("dfms", AbstractKeyManager.getInstance().getKeyOfType(3) + getKeySuffix());
                Hashtable oldHt = loadHashtable();
                if (!oldHt.isEmpty()) {
                    readHashtable(oldHt, this.store);
                    this.store.setVersion(4);
                    // Switches back to the current store's entry and key before saving.
                    putEntry("dfms48", storeKey);
                    saveStorage();
                    removeEntry("dfms");
                } else {
                    StorageMigrationManager.getInstance().migrateStorage(this.store);
                    this.store.setVersion(4);
                    putEntry("dfms48", storeKey);
                    saveStorage();
                    StorageMigrationManager.getInstance().markMigrated();
                    StorageMigrationManager.getInstance().removeLegacy();
                }
            }
        } catch (Exception e) {
            throw wrapError(e);
        }
    }

    public final void saveStorage() {
        try {
            String storeKey = AbstractKeyManager.getInstance().getKeyOfType(4) + getKeySuffix();
            writeStore(this.store);
            deleteEntry(storeKey);
        } catch (Exception e) {
            // sneakyThrow never returns. Its return type only allows "throw" here, and it lets the
            // checked ActivationException pass without a throws clause. That is why callers catch
            // Exception and test its type.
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

    private void readHashtable(Hashtable ht, LicenseList store) {
        // A missing numeric key reads as 0, a missing boolean as false, and missing strings or
        // bytes as null.
        store.setVersion(readInt(ht, "v"));
        store.setKeyType(readInt(ht, "cVersion"));
        store.setPlatformCode(readString(ht, "lg"));
        store.setEula(readBoolean(ht, "eula"));
        store.setTimestamp(readInt(ht, "ts"), false);
        store.setIvrSettings(readString(ht, "ivr"));
        store.setNotification(readString(ht, "notifSN"), readString(ht, "notifTdsId"));
        // The default instance is restored only when dppSv exists and dppPostAct is "true". A
        // pending default, which is written with dppPostAct "false", is therefore skipped on
        // reload.
        if (ht.containsKey("dppSv") && readBoolean(ht, "dppPostAct")) {
            LicenseInstance dppInstance = getDefaultInstance();
            dppInstance.setSv(readBytes(ht, "dppSv"));
            dppInstance.setDv(readBytes(ht, "dppDv"));
            dppInstance.setPostAct(readBoolean(ht, "dppPostAct"));
            store.setTimestamp(readInt(ht, "dppTs"), true);
        }
        int instCnt = readInt(ht, "instCnt");
        // Only initialized entries that have a name are kept. The next write renumbers them
        // densely from instance0.
        for (int i = 0; i < instCnt; i++) {
            LicenseInstance instance = new LicenseInstance();
            String iPrefix = "instance" + i;
            instance.setInitialized(readBoolean(ht, iPrefix + "initialized"));
            if (instance.isInitialized()) {
                instance.setName(readString(ht, iPrefix + "name"));
                instance.setSv(readBytes(ht, iPrefix + "sv"));
                instance.setDv(readBytes(ht, iPrefix + "dv"));
                instance.setUserIdentifier(readString(ht, iPrefix + "uId"));
                instance.setRegistrationIdentifier(readString(ht, iPrefix + "rId"));
                instance.setTds(readString(ht, iPrefix + "tds"));
                instance.setPostAct(readBoolean(ht, iPrefix + "postAct"));
                instance.setBiometricUsed(readBoolean(ht, iPrefix + "biometricUsed"));
                instance.setBiometricAsked(readBoolean(ht, iPrefix + "biometricAsked"));
                instance.setNotifId(readString(ht, iPrefix + "notifId"));
                instance.setPwdFormat(readInt(ht, iPrefix + "pwdFrmt"));
                int fi = readInt(ht, iPrefix + "fingerprintVersion");
                // A missing or zero fingerprint version is read as 3.
                if (fi == 0) {
                    fi = 3;
                }
                instance.setFingerprintVersion(fi);
                if (instance.getName() != null) {
                    store.addInstance(instance);
                }
            }
        }
    }

    private static int readInt(Hashtable ht, String id) {
        String s = (String) ht.get(id);
        if (s == null) {
            s = "0";
        }
        // A non-numeric value throws NumberFormatException, which loadStorage wraps.
        return Integer.parseInt(s);
    }

    private static boolean readBoolean(Hashtable ht, String id) {
        return "true".equals(ht.get(id));
    }

    private static String readString(Hashtable ht, String id) {
        return (String) ht.get(id);
    }

    private static byte[] readBytes(Hashtable ht, String id) {
        return (byte[]) ht.get(id);
    }

    private void writeStore(LicenseList store) {
        // writeString skips empty or null values, and writeBytes skips null arrays. Readers then
        // see those keys as missing.
        writeString("v", "" + store.getVersion());
        writeString("cVersion", "" + store.getKeyType());
        writeString("instCnt", "" + store.getInstances().size());
        writeString("lg", store.getPlatformCode());
        writeString("eula", "" + store.isEula());
        writeString("ts", "" + store.getTimestamp(false));
        writeString("ivr", store.getIvrSettings());
        // hasNotification is one-shot. The save after it is set clears both notification entries
        // and resets the flag.
        if (store.hasNotification()) {
            store.setHasNotification(false);
            clearEntry("notifSN");
            clearEntry("notifTdsId");
        } else {
            writeString("notifTdsId", store.getNotifTdsId());
            writeString("notifSN", store.getNotifSn());
        }
        // A pending default writes only dppPostAct "false", then resets the flag, so readHashtable
        // ignores the default instance.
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
            LicenseInstance instance2 = (LicenseInstance) store.getInstances().get(i);
            String iPrefix = "instance" + i;
            writeString(iPrefix + "initialized", "" + instance2.isInitialized());
            // "initialized" is written for every instance. The other fields are written only for
            // named ones.
            if (instance2.getName() != null) {
                writeString(iPrefix + "name", instance2.getName());
                writeBytes(iPrefix + "sv", instance2.getSv());
                writeBytes(iPrefix + "dv", instance2.getDv());
                writeString(iPrefix + "uId", instance2.getUserIdentifier());
                writeString(iPrefix + "rId", instance2.getRegistrationIdentifier());
                writeString(iPrefix + "tds", instance2.getTds());
                writeString(iPrefix + "postAct", "" + instance2.isPostAct());
                writeString(iPrefix + "biometricUsed", "" + instance2.isBiometricUsed());
                writeString(iPrefix + "biometricAsked", "" + instance2.isBiometricAsked());
                writeString(iPrefix + "notifId", instance2.getNotifId());
                writeString(iPrefix + "pwdFrmt", "" + instance2.getPwdFormat());
                writeString(iPrefix + "fingerprintVersion", "" + instance2.getFingerprintVersion());
            }
        }
    }

    private void writeString(String id, String value) {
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
        return new ActivationException("InternalError", android.support.v4.app.AppHelpers.replace(AbstractFlowManager.getActiveKeys().getSettings().getMessage("InternalError").getText(), "%_ErrorCode_%", "-100"), e);
    }

    /**
     * A post-activated instance is skipped only when the first check passes and its wrapper exists
     * and is neither expired nor locked. Every other case, including an exception during the
     * checks, ends in removeInstance and saveStorage.
     */
    private void saveInstance(LicenseInstance dpInstance) {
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
            this.store.removeInstance(dpInstance);
            saveStorage();
        }
    }

    protected static LicenseInstance findInstance(String serial) {
        LicenseInstance match = null;
        List<LicenseInstance> instances = getInstance().store.getInstances();
        int i = 0;
        // Stops at the first matching serial. Returns null when nothing matches.
        while (match == null && i < instances.size()) {
            LicenseInstance instance = (LicenseInstance) instances.get(i);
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
        throw (T) thrown;
    }
}
