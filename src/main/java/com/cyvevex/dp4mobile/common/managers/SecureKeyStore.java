/*
 * Holds one key in memory only in encrypted form while key caching is enabled, with a
 * KeyTimeoutThread watching idle time. Every static method is synchronized on the class, so
 * storing, loading, clearing and watchdog changes do not interleave.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.util.Objects;

import unnamed.ActivationException;

public final class SecureKeyStore {

    /**
     * Read from configuration when an instance is built; scheduleRefresh builds one only to hand
     * it to a new watchdog.
     */
    final int idleTimeout = AbstractFlowManager.getActiveKeys().getSettings().getKeyCacheSettings().getTimeout();

    private static KeyTimeoutThread watchdog;

    private static byte[] keyBytes;

    private SecureKeyStore() {
    }

    public static synchronized boolean isKeyLoaded() {
        return (keyBytes != null);
    }

    /**
     * Overwrites the bytes with zeros before dropping them, and drops the watchdog reference
     * without interrupting it.
     */
    public static synchronized void clearKeyBytes() {
        if (keyBytes != null) {
            for (int i = 0; i < keyBytes.length; ++i) {
                keyBytes[i] = 0;
            }
            keyBytes = null;
            watchdog = null;
        }
    }

    /**
     * A null key is stored as empty. With caching disabled nothing is stored and any earlier key
     * bytes remain.
     */
    public static synchronized void storeKey(String key) throws ActivationException {
        if (key == null) {
            key = "";
        }
        if (AbstractFlowManager.getActiveKeys().getSettings().getKeyCacheSettings().isEnabled()) {
            String keyPrefix = android.support.v4.app.AppHelpers.hiddenString("C5E5F216AAF64DD55C58EE0E8A108794", "2EB93A24A3C22DF7C6FDFD376E2FCD3315DB0EB38C1297E44BF36850B52F770134619F53CB32E4C7EE023FA0A9EA449CFD6FB4F5B4A4F13AF2E676512AC6CF6E");
            keyBytes = AbstractKeyManager.getInstance().encryptPayload(key.getBytes(), keyPrefix, (byte)3);
            scheduleRefresh();
        }
    }

    public static synchronized String loadKey() throws ActivationException {
        String key;
        // Returns an empty string when no key is held.
        if (keyBytes == null) {
            key = "";
        }
        else {
            String keyPrefix = android.support.v4.app.AppHelpers.hiddenString("C5E5F216AAF64DD55C58EE0E8A108794", "2EB93A24A3C22DF7C6FDFD376E2FCD3315DB0EB38C1297E44BF36850B52F770134619F53CB32E4C7EE023FA0A9EA449CFD6FB4F5B4A4F13AF2E676512AC6CF6E");
            key = new String(AbstractKeyManager.getInstance().decryptPayload(keyBytes, keyPrefix, (byte)3));
        }
        return key;
    }

    /**
     * Resets a running watchdog or starts a new one; does nothing without a key or with caching
     * disabled.
     */
    public static synchronized void scheduleRefresh() {
        if (AbstractFlowManager.getActiveKeys() != null && AbstractFlowManager.getActiveKeys().getSettings().getKeyCacheSettings().isEnabled()) {
            if (keyBytes != null) {
                if (watchdog != null && watchdog.isAlive()) {
                    watchdog.resetTimeout();
                }
                else {
                    watchdog = new KeyTimeoutThread(Objects.requireNonNull(new SecureKeyStore()));
                    watchdog.start();
                }
            }
        }
    }

    public static synchronized void stopWatchdog() {
        if (watchdog != null) {
            watchdog.interrupt();
            watchdog = null;
        }
    }
}
