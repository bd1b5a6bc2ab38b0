/*
 * Loads two signed and encrypted flow configurations, one from the default resources and one from
 * the authenticated resources, and reports which one applies to the current session. initialize
 * runs loadKeys for each set. loadKeys gathers the subclass's resources through loadEntries, picks
 * one entry by platform, locale, language or the "00" fallback, and passes it through
 * verifyAndDecrypt and then parseKeys. Each entry whose flow id is not "00" is also kept as a
 * descriptor for getActiveEntries. A subclass must set instance before getInstance or
 * getActiveKeys is called.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;

import unnamed.ActivationException;
import unnamed.CryptoUtils;
import unnamed.FlowConfiguration;
import unnamed.FlowConfigurationParser;
import unnamed.ResourceManager;

public abstract class AbstractFlowManager {

	/**
	 * Assigned by a subclass; getInstance throws IllegalStateException while it is still null.
	 */
	protected static AbstractFlowManager instance = null;

	/**
	 * Built from the default resources; getActiveKeys returns it whenever the current instance is
	 * absent or not default.
	 */
	private FlowConfiguration unauthenticatedKeys = null;

	/**
	 * Stays null when the authenticated resources give no entries, and isInitialized then reports
	 * false.
	 */
	private FlowConfiguration authenticatedKeys = null;

	/**
	 * Holds {flowId, platform, label} arrays for every default resource except flow "00"; stays
	 * null when the subclass lists no default resources.
	 */
	private List defaultEntries = null;

	private List authenticatedEntries = null;

	/**
	 * The default set loads first, so if it throws, the authenticated set is never loaded and
	 * isInitialized stays false.
	 */
	protected final void initialize() throws ActivationException {
		this.unauthenticatedKeys = loadKeys(false);
		this.authenticatedKeys = loadKeys(true);
	}

	private FlowConfiguration loadKeys(boolean authenticated)
			throws ActivationException {

		FlowConfiguration result = null;

		Hashtable entries = loadEntries(authenticated);

		// With no resources the method returns null rather than an empty configuration.
		if (entries != null && entries.size() > 0) {

			String keysData;

			if (entries.size() == 1) {
				// If there's only one entry no need for selection
				keysData = (String) entries.elements().nextElement();
			} else {
				// If there's more than one entry we try to find
				// the most adapted one based on platform and locale.

				// Try to find entry based on platform.
				String platformCode = StorageManager.instance.getStore().getPlatformCode();

				// Try to find entry based on locale.
				String localeCode = getLanguageCode().toLowerCase();
				// Assumes the language code has at least two characters; "fr_be", for instance,
				// gives the language "fr".
				String languageCode = localeCode.substring(0, 2);
				// Preference runs platform, full locale, language, then "00". Keys were lowercased
				// in loadEntries but platformCode is not, so it matches only a lowercase key. With
				// entries "ios", "fr_be" and "00", platform "ios" wins; with an empty platform and
				// locale "FR_BE", the "fr_be" entry is chosen.
				if (!CryptoUtils.isEmpty(platformCode)
						&& entries.containsKey(platformCode)) {
					keysData = (String) entries.get(platformCode);
				} else if (entries.containsKey(localeCode)) {
					keysData = (String) entries.get(localeCode);
				} else if (entries.containsKey(languageCode)) {
					keysData = (String) entries.get(languageCode);
				}

				else {
					// Default flow id
					keysData = (String) entries.get("00");
				}
			}

			byte[] keysDataRaw = verifyAndDecrypt(keysData);

			result = parseKeys(keysDataRaw);
		}

		return result;
	}

	/**
	 * Verify the integrity and the signature of the flow configuration data
	 * hexstring and decrypts it.
	 * 
	 * @param protectedData
	 *            Protected flow configuration data hexstring.
	 * @return The decrypted flow configuration data.
	 * @throws ActivationException
	 *             Thrown if an error occurs.
	 */
	private static byte[] verifyAndDecrypt(String protectedData)
			throws ActivationException {

		try {

			// Public key.
			byte[] RSA_PUB_KEY_CM_LIVE = CryptoUtils
					.hexDecode("30819F300D06092A864886F70D010101050003818D0030818902818100EB8985E21D82EF406F5D0C59113F470AEB687E9E0AEAE53C4AE4B94BA3B72DFA3E8086160DCE7EBDC7CDCC912DEB852C6FB3FD711975EF0ED1DF32F83F44981763A728BE2B279EC1787AE182F9495C342AA78A6E12888D6CCF242D67294651F3C73C55D5F0D5FF08D23EBE90F9B53A1DC21440C97738F78A49F8346B5B12D8710203010001");

			// Convert string to byte[]
			byte[] protectedBytes = CryptoUtils.hexDecode(protectedData);

			// Get signature
			byte[] signature = new byte[128];
			// The layout is a 128-byte signature followed by the AES ciphertext. Input shorter
			// than 128 bytes makes arraycopy throw, which the generic catch turns into the signing
			// error.
			System.arraycopy(protectedBytes, 0, signature, 0, 128);

			// Get data
			byte[] data = new byte[protectedBytes.length - 128];
			System.arraycopy(protectedBytes, 128, data, 0, data.length);

			// Verify the signature
			RSAKeyParameters publicKey = android.support.v4.app.AppHelpers
					.parsePublicKey(RSA_PUB_KEY_CM_LIVE);
			// RSA-PSS with SHA-256 and a 32-byte salt. The signature covers the ciphertext, so
			// decryption only starts on data that has verified.
			PSSSigner verifier = new PSSSigner(new RSAEngine(), new SHA256Digest(), 32);
			verifier.init(false, publicKey);

			verifier.update(data, 0, data.length);

			if (!verifier.verifySignature(signature)) {
				throw new ActivationException(
						ResourceManager.getString("xmlSigningErrorMessage"));
			}

			// The signature seems OK, get the content.
			byte aesKey[] = CryptoUtils
					.hexDecode("REPLACE_WITH_AES_KEY_HEX");

			return decrypt(aesKey, data);
		} catch (ActivationException e) {
			throw e;
		} catch (Exception e) {
			throw new ActivationException(
					ResourceManager.getString("xmlSigningErrorMessage"), e);
		}

	}

	/**
	 * Parses the decrypted flow configuration data.
	 * 
	 * @param data
	 *            Flow configuration data.
	 * @throws ActivationException
	 *             Thrown if an error occurs.
	 */
	private static FlowConfiguration parseKeys(byte[] data)
			throws ActivationException {
		InputStream xml = null;

		try {
			xml = new ByteArrayInputStream(data);

			return FlowConfigurationParser.parse(xml);
		} catch (ActivationException e) {
			throw e;
		} finally {
			if (xml != null) {
				try {
					xml.close();
				} catch (IOException e) {
					throw new ActivationException(
							ResourceManager.getString("xmlSigningErrorMessage"), e);
				}
			}
		}
	}

	/**
	 * Reads every resource the subclass names for the chosen set and returns a table from the
	 * lowercased flow id to the hex payload after the third separator. When there is at least one
	 * name, it also replaces authenticatedEntries or defaultEntries with a new list. It returns an
	 * empty table when there are no names.
	 */
	private Hashtable loadEntries(boolean authenticated) throws ActivationException {

		List resourceNames = null;

		if (authenticated) {
			resourceNames = getAuthenticatedResourceNames();
			if (resourceNames != null && resourceNames.size() > 0) {
				authenticatedEntries = new ArrayList();
			}
		} else {
			resourceNames = getDefaultResourceNames();
			if (resourceNames != null && resourceNames.size() > 0) {
				defaultEntries = new ArrayList();
			}
		}

		Hashtable entries = new Hashtable();

		if (resourceNames != null) {

			// Extract all resources. Resources have the following
			// structure:
			// flowid¨platform¨label¨data

			try {
				String currentEntry;

				for (int i = 0; i < resourceNames.size(); i++) {
					InputStream keysStream;

					if (authenticated) {
						keysStream = openAuthenticatedResource((String) resourceNames
								.get(i));
					} else {
						keysStream = openDefaultResource((String) resourceNames
								.get(i));
					}

					byte[] data = readAll(keysStream);
					currentEntry = new String(data, "UTF-8");

					// For "01¨ios¨Label¨ABCD" these steps give flowId "01", platform "ios" and
					// label "Label", and leave "ABCD". A resource with fewer than three separators
					// makes indexOf return -1, so substring throws and the catch reports the
					// signing error.
					String flowId = currentEntry.substring(0,
							currentEntry.indexOf("¨"));
					currentEntry = currentEntry.substring(flowId.length() + 1);

					String platform = currentEntry.substring(0,
							currentEntry.indexOf("¨"));
					currentEntry = currentEntry.substring(platform.length() + 1);

					String label = currentEntry.substring(0,
							currentEntry.indexOf("¨"));
					currentEntry = currentEntry.substring(label.length() + 1);

					if (flowId.compareTo("00") != 0) {

						String[] entry = { flowId, platform, label };

						if (authenticated) {
							authenticatedEntries.add(entry);
						} else {
							defaultEntries.add(entry);
						}
					}

					// A repeated flow id overwrites the earlier payload here, while both stay in
					// the entry list.
					entries.put(flowId.toLowerCase(), currentEntry);
				}
			} catch (ActivationException e) {
				throw e;
			} catch (Exception e) {
				throw new ActivationException(
						ResourceManager.getString("xmlSigningErrorMessage"), e);
			}
		}

		return entries;
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns zero or less, and closes the stream
	 * even when reading fails.
	 */
	private static byte[] readAll(InputStream encryptedTemplateKeysStream)
			throws IOException {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			byte[] buffer = new byte[1024];
			int len;

			while ((len = encryptedTemplateKeysStream.read(buffer)) > 0) {
				bos.write(buffer, 0, len);
			}
		} finally {
			encryptedTemplateKeysStream.close();
		}

		return bos.toByteArray();
	}

	/**
	 * Decrypts the given data with the given key.
	 * 
	 * @param key
	 *            Encryption key.
	 * @param cipherText
	 *            Data to decrypt.
	 * @return The decrypted data.
	 * @throws ActivationException
	 *             Thrown if an error occurs during the decryption.
	 */
	private static byte[] decrypt(byte[] key, byte[] cipherText)
			throws ActivationException {
		try {
			AESEngine engine = new AESEngine();
			CBCBlockCipher cbcEngine = new CBCBlockCipher(engine);

			KeyParameter keyparam = new KeyParameter(key);

			// PaddedBufferedBlockCipher defaults to PKCS7 padding, which doFinal checks and
			// strips.
			BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(cbcEngine);

			cipher.init(false, keyparam);

			byte[] output = new byte[cipher.getOutputSize(cipherText.length)];

			int len = cipher.processBytes(cipherText, 0, cipherText.length,
					output, 0);

			// Perform the final block in order to get rid of padding.
			len += cipher.doFinal(output, len);

			// getOutputSize still counts the padding. For 48 ciphertext bytes it gives 48, and if
			// the last block carried 8 padding bytes, len ends at 40, so the result is trimmed to
			// exactly len bytes.
			byte[] decryptedData = new byte[len];
			System.arraycopy(output, 0, decryptedData, 0, len);
			return decryptedData;
		} catch (Exception e) {
			// Bad padding, a wrong key length or ciphertext that is not a whole number of blocks
			// all surface here as the signing error.
			throw new ActivationException(ResourceManager.getString("xmlSigningErrorMessage"), e);
		}
	}

	protected abstract InputStream openAuthenticatedResource(String filePath)
			throws ActivationException;

	protected abstract InputStream openDefaultResource(String filePath)
			throws ActivationException;

	/**
	 * Must return at least two characters; loadKeys lowercases the code and matches it, and then
	 * its first two characters, against flow ids.
	 */
	public abstract String getLanguageCode();

	protected abstract List getAuthenticatedResourceNames()
			throws ActivationException;

	protected abstract List getDefaultResourceNames()
			throws ActivationException;

	public static AbstractFlowManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(
					"AbstractFlowManager not initialized");
		}
		return instance;
	}

	/**
	 * True only after initialize has produced an authenticated configuration; missing
	 * authenticated resources keep it false.
	 */
	public final boolean isInitialized() {
		return this.authenticatedKeys != null;
	}

	/**
	 * The authenticated list applies only when a current instance exists and reports isDefault();
	 * otherwise the default list is returned, which may be null.
	 */
	public final List getActiveEntries() {
		if (AppContext.getInstance().getCurrentInstance() != null
				&& AppContext.getInstance().getCurrentInstance().isDefault()) {
			return authenticatedEntries;
		} else {
			return defaultEntries;
		}
	}

	public static FlowConfiguration getActiveKeys() {
		if (AppContext.getInstance().getCurrentInstance() != null
				&& AppContext.getInstance().getCurrentInstance().isDefault()) {
			return getInstance().authenticatedKeys;
		} else {
			return getInstance().unauthenticatedKeys;
		}
	}
}
