/*
 * Checks the persistent licence store across simulated restarts of the app. It covers saving and
 * reloading instances, moving an older secure store and the legacy SharedPreferences data into the
 * current store, the device identifier, and the idle timeout of the in-memory key. restart
 * initialises again the managers that the start-up creates, and loadAfterRestart then reloads the
 * store, so each round trip reads back only what was written to files or preferences. Legacy data
 * is written in the formats the migration reads, with keys from AbstractKeyManager and
 * StorageManager's key suffix.
 */
package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.sdk.obfuscated.ActivationProcessor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ActivationMessage;
import unnamed.CryptoUtils;
import unnamed.DeviceInfoManager;
import unnamed.EncodedStringManager;
import unnamed.FlowConfigurationParser;
import unnamed.LegacyStorageMigrationManager;
import unnamed.LicenseInstance;
import unnamed.AppSecurityManager;
import unnamed.SecureStorageManager;
import unnamed.SecureStore;
import unnamed.TestConfigurations;

/** The licence store, its migrations, the device identifier and the key cache, as the start creates them. */
@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {
	private Context context;

	@Before
	public void start() throws Exception {
		TestConfigurations.install(TestConfigurations.sample());
		// The configuration and security managers come first. The Activity then supplies the
		// context that the store managers are given.
		AppSecurityManager.init();
		DPMobileApplication.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		context = DPMobileApplication.getContext();
		restart();
	}

	/** The managers made afresh, as the next start of the app makes them. */
	private void restart() {
		// Running these inits again is what the tests count as a restart of the app.
		DeviceInfoManager.init();
		EncodedStringManager.init();
		SecureStorageManager.init(context);
		LegacyStorageMigrationManager.init(context);
	}

	private static LicenseInstance instance(String name, int n) {
		LicenseInstance instance = new LicenseInstance();
		instance.setName(name);
		// Each field depends on n, and the flags split between instances 1 and 2, so a swapped or
		// lost field shows up in describe.
		instance.setSv(new byte[] { 1, (byte) n });
		instance.setDv(new byte[] { 2, (byte) n });
		instance.setUserIdentifier("user" + n);
		instance.setRegistrationIdentifier("reg" + n);
		instance.setTds("tds" + n);
		instance.setPostAct(n == 1);
		instance.setBiometricUsed(n == 2);
		instance.setBiometricAsked(true);
		instance.setNotifId("notif" + n);
		instance.setPwdFormat(n);
		instance.setFingerprintVersion(4);
		return instance;
	}

	private static String describe(LicenseInstance i) {
		// Joins every compared field, with the byte arrays written as hex, so that one string
		// equality checks them all.
		return i.getName() + CryptoUtils.toHex(i.getSv()) + CryptoUtils.toHex(i.getDv()) + i.getUserIdentifier() + i.getRegistrationIdentifier() + i.getTds()
				+ i.isPostAct() + i.isBiometricUsed() + i.isBiometricAsked() + i.getNotifId() + i.getPwdFormat() + i.getFingerprintVersion();
	}

	private List<LicenseInstance> loadAfterRestart() throws Exception {
		restart();
		StorageManager.getInstance().loadStorage();
		return StorageManager.getInstance().getStore().getInstances();
	}

	@Test
	public void twoInstancesSurviveARestart() throws Exception {
		StorageManager.getInstance().loadStorage();
		StorageManager.getInstance().getStore().addInstance(instance("first", 1));
		StorageManager.getInstance().getStore().addInstance(instance("second", 2));
		StorageManager.getInstance().saveStorage();

		List<LicenseInstance> loaded = loadAfterRestart();
		assertEquals(2, loaded.size());
		// Instances come back in the order they were added.
		assertEquals(describe(instance("first", 1)), describe(loaded.get(0)));
		assertEquals(describe(instance("second", 2)), describe(loaded.get(1)));
	}

	@Test
	public void aVersion3StoreMovesToDfms48() throws Exception {
		String key = AbstractKeyManager.getInstance().getKeyOfType(3) + StorageManager.getInstance().getKeySuffix();
		// An old store named dfms is written with version 3 under v and one initialised instance
		// named old.
		SecureStore old = SecureStore.open("dfms", key, 320, context);
		old.putText("3", "v");
		old.putText("1", "instCnt");
		old.putText("true", "instance0initialized");
		old.putText("old", "instance0name");
		old.save(key, 320, context);

		assertEquals("old", loadAfterRestart().get(0).getName());
		// Migration deletes the old file. A second restart still finds the instance, now in a
		// store of version 4.
		assertFalse(context.getFileStreamPath("dfms").exists());
		assertEquals("old", loadAfterRestart().get(0).getName());
		assertEquals(4, StorageManager.getInstance().getStore().getVersion());
	}

	@Test
	public void legacyTextIsMigrated() throws Exception {
		// A 32-byte key is derived from key type 2 and the suffix. The preferences value is "0003"
		// followed by the hex ciphertext.
		byte[] key = CryptoUtils.deriveKey((byte) 3, AbstractKeyManager.getInstance().getKeyOfType(2).getBytes(),
				StorageManager.getInstance().getKeySuffix().getBytes(), 320, 32).getData();
		byte[] text = "lg¨fa§ts¨120§instance¨name¯legacy¦uId¯u1¦postAct¯true".getBytes();
		SharedPreferences legacy = context.getSharedPreferences("dfm", Context.MODE_PRIVATE);
		legacy.edit().putString("data", "0003" + CryptoUtils.toHex(CryptoUtils.encrypt((byte) 3, (byte) 3, key, null, text).getData())).commit();

		// The text's fields must come back as an instance named legacy, with user u1 and postAct
		// true, platform code fa and timestamp 120.
		List<LicenseInstance> loaded = loadAfterRestart();
		assertEquals("legacy u1 true", loaded.get(0).getName() + " " + loaded.get(0).getUserIdentifier() + " " + loaded.get(0).isPostAct());
		assertEquals("fa", StorageManager.getInstance().getStore().getPlatformCode());
		assertEquals(120, StorageManager.getInstance().getStore().getTimestamp(false));
		// Migration removes data from the legacy preferences, so the next restart finds only the
		// one migrated instance.
		assertFalse(legacy.contains("data"));
		assertEquals(1, loadAfterRestart().size());
	}

	/** A legacy record with the SDK's sample vectors, its dynamic vector in the given state. */
	private List<LicenseInstance> migrateRecord(byte status) throws Exception {
		Properties vectors = new Properties();
		vectors.load(ActivationProcessor.class.getResourceAsStream("vectors.properties"));
		byte[] sv = CryptoUtils.hexDecode(vectors.getProperty("staticVector"));
		ActivationProcessor state = ActivationMessage.parse(sv);
		// The runtime status decides the outcome: 3 drops the instance and 1 keeps it.
		state.runtimeState.status = status;
		// clear() removes keys left from an earlier call. Deleting dfms48 makes each call migrate
		// into an empty current store.
		context.getSharedPreferences("dfm", Context.MODE_PRIVATE).edit().clear().putInt("ts", 60).putBoolean("eula", true)
				.putString("sv", CryptoUtils.toHex(sv)).putString("dv", CryptoUtils.toHex(ActivationMessage.encode(state))).commit();
		SecureStore.delete("dfms48", context);
		return loadAfterRestart();
	}

	@Test
	public void expiredLegacyInstancesAreDropped() throws Exception {
		assertTrue(migrateRecord((byte) 3).isEmpty());
		assertTrue(StorageManager.getInstance().getStore().isEula());
		List<LicenseInstance> kept = migrateRecord((byte) 1);
		// A kept legacy instance takes its serial number as its name.
		assertEquals(StorageManager.wrapInstance(kept.get(0)).getSerialNumber(), kept.get(0).getName());
	}

	@Test
	public void deviceIdentifierIsStableAndFollowsTheSalt() throws Exception {
		String id = AbstractDeviceIdentifierManager.getInstance().getIdentifier();
		restart();
		assertEquals(id, AbstractDeviceIdentifierManager.getInstance().getIdentifier());
		// Replacing the singleton with one that returns another salt must change the identifier.
		AbstractDeviceIdentifierManager.instance = new AbstractDeviceIdentifierManager() {
			@Override
			protected String getSalt() {
				return "another salt";
			}
		};
		assertNotEquals(id, AbstractDeviceIdentifierManager.getInstance().getIdentifier());
	}

	@Test
	public void keyStoreForgetsTheKeyWhenIdle() throws Exception {
		String sample = new String(TestConfigurations.class.getResourceAsStream("/unnamed/flow-configuration.xml").readAllBytes(), StandardCharsets.UTF_8);
		// The sample's timeout of 300 becomes 2, so the key should be dropped after about 2 s
		// without a refresh.
		TestConfigurations.install(FlowConfigurationParser.parse(new ByteArrayInputStream(sample.replace("timeout=\"300\"", "timeout=\"2\"").getBytes(StandardCharsets.UTF_8))));
		SecureKeyStore.storeKey("secret");
		// Six refreshes 400 ms apart span 2.4 s, which is longer than the timeout, so each refresh
		// must restart the idle time. Then 3 s without a refresh must leave no key loaded.
		for (int i = 0; i < 6; i++) {
			Thread.sleep(400);
			SecureKeyStore.scheduleRefresh();
		}
		assertEquals("secret", SecureKeyStore.loadKey());
		Thread.sleep(3000);
		assertFalse(SecureKeyStore.isKeyLoaded());
		assertEquals("", SecureKeyStore.loadKey());
	}
}
