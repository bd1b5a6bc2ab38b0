/*
 * Keeps a notification session in ContextDataManager under the NOTIFICATION origin: a serial
 * number plus a transaction action id, checked against the stored instances and the active
 * session's actions. The constructor moves a notification held in the persisted store into that
 * session, and restoreState fills it from a packed string. isSessionValid clears the session on
 * any mismatch, and isInitialized and isReady build on it together with the static flags.
 * refreshNotification needs a subclass object assigned to instance before it can dispatch to
 * handleNotification.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.util.Iterator;
import java.util.List;

import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;

import unnamed.ActivationException;
import unnamed.CryptoUtils;
import unnamed.LicenseInstance;
import unnamed.LicenseList;
import unnamed.NotificationTask;
import unnamed.SessionAction;

public abstract class NotificationManager {
    protected static NotificationManager instance;
    private static boolean initialized = false;
    private static boolean pending = false;

    public NotificationManager() {
        String notifSn = StorageManager.getInstance().getStore().getNotifSn();
        String notifTdsId = StorageManager.getInstance().getStore().getNotifTdsId();
        if (!CryptoUtils.isEmpty(notifSn) && !CryptoUtils.isEmpty(notifTdsId)) {
            saveSession(notifSn, notifTdsId);
            StorageManager storageManager = StorageManager.getInstance();
            LicenseList store = storageManager.getStore();
            // Empties the stored serial and tds id and raises hasNotification, so the next
            // writeStore clears the notifSN and notifTdsId entries instead of writing them, and
            // the notification is taken only once.
            store.setNotification("", "");
            store.setHasNotification(true);
            try {
                storageManager.saveStorage();
            } catch (Exception e) {
                // only a storage failure is ignored here
                if (!(e instanceof ActivationException)) {
                    throw e;
                }
            }
            // Also reached when saving failed with an ActivationException, so the session counts
            // as initialized whether or not the store was rewritten.
            initialized = true;
        }
    }

    public static void refreshNotification() {
        try {
            // Any exception here, including the IllegalStateException below, is caught and
            // discarded, so callers never see a failure.
            boolean connected = AbstractFlowManager.getActiveKeys().getSession().isConnected();
            boolean allowed = android.support.v4.app.AppHelpers.hasActivatedInstance();
            if (connected && allowed) {
                if (instance == null) {
                    throw new IllegalStateException("AbstractNotificationManager not initialized");
                }
                instance.handleNotification();
            }
        } catch (Exception e) {
        }
    }

    public static void notifyOthers(String notifId) {
        for (LicenseInstance instance : StorageManager.getInstance().getStore().getInstances()) {
            // Skips instances that are not post-activated, and the one whose own notifId equals
            // notifId; an empty stored notifId never matches, so such a post-activated instance is
            // notified.
            if (instance.isPostAct() && !(!CryptoUtils.isEmpty(instance.getNotifId()) && notifId.compareTo(instance.getNotifId()) == 0)) {
                NotificationTask task = new NotificationTask(instance, notifId, 500);
                task.execute(NotificationTask.class.getName(), null, null);
            }
        }
    }

    public static boolean isSessionValid() {
        try {
            // Three checks, each clearing the session when it fails: both values are non-empty, an
            // initialized stored instance has that serial (ignoring case), and the active session
            // holds an action with exactly that id.
            String sn = (String) ContextDataManager.get(Type.SERIAL_NUMBER, Origin.NOTIFICATION);
            String actionId = (String) ContextDataManager.get(Type.TRANSACTION_ACTION_ID, Origin.NOTIFICATION);
            if (CryptoUtils.isEmpty(sn) || CryptoUtils.isEmpty(actionId)) {
                clearSession();
                return false;
            }
            boolean found = false;
            Iterator iterator = StorageManager.getInstance().getStore().getInstances().iterator();
            while (iterator.hasNext()) {
                LicenseInstance instance = (LicenseInstance) iterator.next();
                if (instance.isInitialized() && sn.compareToIgnoreCase(StorageManager.wrapInstance(instance).getSerialNumber()) == 0) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                clearSession();
                return false;
            }
            found = false;
            Iterator actions = AbstractFlowManager.getActiveKeys().getSession().getActions().iterator();
            while (actions.hasNext()) {
                if (((SessionAction) actions.next()).getActionId().compareTo(actionId) == 0) {
                    found = true;
                    break;
                }
            }
            if (found) {
                return true;
            }
            clearSession();
            return false;
        } catch (Exception e) {
            // Only an ActivationException becomes a cleared session and false; other exceptions
            // propagate with the session left as it is.
            if (!(e instanceof ActivationException)) {
                throw e;
            }
            clearSession();
            return false;
        }
    }

    public static boolean isInitialized() {
        return initialized && isSessionValid();
    }

    public static boolean isReady() {
        // False without a valid session; with one, true when not initialized, otherwise the
        // pending flag. isSessionValid runs twice on the way, once through isInitialized.
        return !isSessionValid() ? false : !isInitialized() ? true : pending;
    }

    public static void restoreState(String notifyData, boolean initialize, boolean isPending) {
        // Needs at least 15 characters: the serial is the ten characters at indexes 2 to 11 and
        // the action id is everything from index 14. A 15-character string gives a one-character
        // action id, and characters 0-1 and 12-13 are not used.
        if (!CryptoUtils.isEmpty(notifyData) && notifyData.length() >= 15) {
            pending = false;
            saveSession(notifyData.substring(2, 12), notifyData.substring(14));
        }
    }

    public static void clearSession() {
        ContextDataManager.remove(Type.SERIAL_NUMBER, Origin.NOTIFICATION);
        ContextDataManager.remove(Type.TRANSACTION_ACTION_ID, Origin.NOTIFICATION);
        initialized = false;
    }

    private static void saveSession(String sn, String actionId) {
        ContextDataManager.put(sn, Type.SERIAL_NUMBER, Origin.NOTIFICATION);
        ContextDataManager.put(actionId, Type.TRANSACTION_ACTION_ID, Origin.NOTIFICATION);
    }

    protected abstract void handleNotification();
}
