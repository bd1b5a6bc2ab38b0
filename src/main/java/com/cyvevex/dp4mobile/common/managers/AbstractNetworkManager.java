package com.cyvevex.dp4mobile.common.managers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import com.cyvevex.digipass.sdk.obfuscated.ActivationProcessor;

import unnamed.ActivationException;
import unnamed.CryptoUtils;
import unnamed.LicenseInstance;
import unnamed.MessageBundle;
import unnamed.ServerResponse;
import unnamed.InstanceWrapper;
import unnamed.TransactionFields;
import unnamed.UrlMessage;

public abstract class AbstractNetworkManager {

	protected static AbstractNetworkManager instance = null;

	protected abstract ServerResponse openConnection(
			UrlMessage request) throws IOException;

	protected abstract void closeConnection() throws ActivationException;

	/**
	 * Only pieces that split into exactly two parts are kept. Configured field names are renamed
	 * to MESSAGE, RETCODE, SERVERTIME or XFAD, and every other name is kept as it is, for the
	 * readers of IVRPOSTD, CHALLENGE, XERC, USERID and the like. For example, "ret=0;time=123",
	 * with ret and time as the configured fields, gives RETCODE=0 and SERVERTIME=123.
	 */
	private static Hashtable parseResponse(String stringResponse) {
		Hashtable result = new Hashtable();

		// Remove  HTML Tags and characters
		stringResponse = stringResponse.trim();
		stringResponse = android.support.v4.app.AppHelpers.replace(stringResponse,
				"<html>", "");
		stringResponse = android.support.v4.app.AppHelpers.replace(stringResponse,
				"</html>", "");
		stringResponse = android.support.v4.app.AppHelpers.replace(stringResponse,
				"\r", "");
		stringResponse = android.support.v4.app.AppHelpers.replace(stringResponse,
				"\n", "");

		// Extract parameters
		String[] attributes = android.support.v4.app.AppHelpers.split(stringResponse, ";");

		// Get name and values
		String[] currentAttribute;
		for (int i = 0; i < attributes.length; i++) {
			currentAttribute = android.support.v4.app.AppHelpers.split(attributes[i], "=");
			if (currentAttribute != null && currentAttribute.length == 2) {

				String attrName = "";
				String attrValue = "";

				if (currentAttribute[0] != null) {
					attrName = currentAttribute[0].trim();
				}

				if (currentAttribute[1] != null) {
					attrValue = currentAttribute[1].trim();
				}

				if (attrName.equals(AbstractFlowManager.getActiveKeys()
						.getNetworkSettings().getResponseFields().getMessageField())) {

					attrName = "MESSAGE";

				} else if (attrName.equals(AbstractFlowManager.getActiveKeys()
						.getNetworkSettings().getResponseFields().getReturnCodeField())) {

					attrName = "RETCODE";

				} else if (attrName.equals(AbstractFlowManager.getActiveKeys()
						.getNetworkSettings().getResponseFields().getServerTimeField())) {

					attrName = "SERVERTIME";

				} else if (attrName.equals(AbstractFlowManager.getActiveKeys()
						.getNetworkSettings().getResponseFields().getXfadField())) {

					attrName = "XFAD";

				}

				result.put(attrName, attrValue);

			}
		}

		return result;
	}

	public 
	static void addStandardParameters(UrlMessage request) throws ActivationException {
		AppContext manager = AppContext.getInstance();
		AbstractDeviceIdentifierManager identifierManager = AbstractDeviceIdentifierManager
				.getInstance();

		// Add application version
		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_Version_%", AppContext.getVersion());

		// Add user id
		LicenseInstance session = manager.getCurrentInstance();
		// The user placeholder is filled only when a session exists, and the serial number only
		// when a store exists.
		if (session != null) {
			String userId = session.getUserIdentifier();
			android.support.v4.app.AppHelpers.replaceToken(request,
					"%_UserIdentifier_%", userId);
		}

		// Add serial number and sequence number
		InstanceWrapper store = StorageManager
				.getCurrentStorageItem();
		if (store != null) {
			String serialNumber = store.getSerialNumber();
			android.support.v4.app.AppHelpers.replaceToken(request,
					"%_SerialNumber_%", serialNumber);

			// The sequence number is sent only while the store allows it.
			if (!store.isSequenceNumberDisabled()) {
				android.support.v4.app.AppHelpers.replaceToken(request,
						"%_SequenceNumber_%", String.valueOf(store.getSequenceNumber()));
			}
		}

		// Add device identifier
		String deviceId = identifierManager.getIdentifier();
		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_DeviceIdentifier_%", deviceId);

		// Add rooting status
		String rootingStatus = "false";
		// Only a rooting status of 2 is reported as "true".
		if (manager.getRootingStatus() == 2) {
			rootingStatus = "true";
		}

		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_RootingStatus_%", rootingStatus);

		// Add platform
		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_PlatformName_%", manager.getPlatformName());

		// Reset parameters
		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_ErrorCode_%", "");
		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_Nonce_%", "");
		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_RegistrationIdentifier_%", "");
		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_AuthorizationCode_%", "");

		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_OTP_%", "");
		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_DerivationCode_%", "");
		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_Challenge_%", "");
		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_SerialNumber_%", "");
		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_SequenceNumber_%", "");
		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_InitialVector_%", "");
		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_UserIdentifier_%", "");
		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_TransactionIdentifier_%", "");

		for (int i = 0; i < 8; i++) {
			android.support.v4.app.AppHelpers.replaceToken(request,
					TransactionFields.PLACEHOLDERS[i], "");
		}

		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_PublicKey_%", "");
		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_Version_%", "");
		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_PlatformName_%", "");
		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_DeviceIdentifier_%", "");
		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_InstanceName_%", "");
		android.support.v4.app.AppHelpers.replaceToken(request,
				"%_RootingStatus_%", "");
	}

	/**
	 * A 2xx body is parsed into a table. 4xx and 5xx raise HttpError using the caller's catalog.
	 * Any other status, and any unexpected exception, raises NetworkNotReachable using the active
	 * configuration's catalog.
	 */
	public final Hashtable sendRequest(UrlMessage request, MessageBundle messages)
			throws ActivationException {
		// Perform the request.
		ServerResponse response = null;
		Hashtable result = null;
		ByteArrayOutputStream bos = null;

		try {
			addStandardParameters(request);

			response = openConnection(request);

			int statusCode = response.getStatusCode();
			if (statusCode >= 200 && statusCode < 300) {
				// 2xx are successful response codes.

				byte[] buffer = new byte[2048];
				int len;

				bos = new ByteArrayOutputStream();

				len = response.getInputStream().read(buffer);
				while (len != -1) {
					bos.write(buffer, 0, len);
					len = response.getInputStream().read(buffer);
				}

				byte[] data = bos.toByteArray();

				// Decoded with the platform default charset.
				String stringResponse = new String(data);

				// "<?xml" anywhere in the body selects the XML parser.
				if (stringResponse.indexOf("<?xml") == -1) {
					result = parseResponse(stringResponse);
				} else {
					result = android.support.v4.app.AppHelpers.parseXmlResponse(stringResponse);
				}

			} else if (statusCode >= 400 && statusCode <= 599) {
				// 4xx and 5xx are client or server error response codes.

				String message = android.support.v4.app.AppHelpers.replace(messages
						.getMessage("HttpError").getText(), "%_ErrorCode_%",
						Integer.toString(statusCode));

				throw new ActivationException("HttpError", message);

			} else {
				String message = AbstractFlowManager.getActiveKeys()
						.getSettings().getMessage("NetworkNotReachable").getText();
				throw new ActivationException("NetworkNotReachable", message);
			}
		} catch (ActivationException e) {
			throw e;
		} catch (Exception e) {
			String message = AbstractFlowManager.getActiveKeys()
					.getSettings().getMessage("NetworkNotReachable").getText();
			throw new ActivationException("NetworkNotReachable", message, e);
		} finally {
			try {
				// closeConnection runs on every path, including failures. An error here replaces
				// whatever exception was already being thrown.
				closeConnection();
				if (bos != null) {
					bos.close();
				}
			} catch (Exception e) {
				String message = AbstractFlowManager.getActiveKeys()
						.getSettings().getMessage("NetworkNotReachable").getText();
				throw new ActivationException("NetworkNotReachable", message, e);
			}
		}

		// Update the state of IVR & postD.
		IvrPostdHandler.updateIvrPostdState(result);

		// Update current server time.
		String serverTime = (String) result.get("SERVERTIME");
		if (!CryptoUtils.isEmpty(serverTime)) {

			// A non-decimal server time forces return code 999, which overrides the server's own
			// return code and becomes CouldNotInitializeServerTime.
			if (CryptoUtils.isDecimal(serverTime)) {
				long time = ActivationProcessor.secondsUntil(Long.parseLong(serverTime));
				AppContext.getInstance().setServerTime(time);
				StorageManager.getInstance().updateServerTime();
			} else {
				result.put("RETCODE", "999");
			}
		}

		// Handle possible errors.
		String returnCode = (String) result.get("RETCODE");
		String message = (String) result.get("MESSAGE");
		// A missing or empty return code counts as success, like "0". For other codes, the
		// server's message is preferred over the catalog's InternalValidationError text.
		if (!CryptoUtils.isEmpty(returnCode)) {
			if (!returnCode.equals("0")) {

				// An error occurred, this error is SPECIFIC.
				String methodTag;

				if ("999".equals(returnCode)) {
					methodTag = "CouldNotInitializeServerTime";
					message = messages.getMessage("CouldNotInitializeServerTime").getText();
				}

				else {
					methodTag = "InternalValidationError";

					if (CryptoUtils.isEmpty(message)) {
						message = messages.getMessage("InternalValidationError").getText();
						message = android.support.v4.app.AppHelpers.replace(message,
								"%_ErrorCode_%", returnCode);
					}
				}
				throw new ActivationException(methodTag, message);
			}
		}

		return result;
	}

	public static AbstractNetworkManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("AbstractNetworkManager not initialized");
		}
		return instance;
	}
}
