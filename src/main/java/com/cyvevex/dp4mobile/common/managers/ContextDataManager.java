package com.cyvevex.dp4mobile.common.managers;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of the running flow, one per Type, each tagged with the Origin it came from. Null
 * values are kept.
 */
public final class ContextDataManager {
	public enum Type {
		ACTIVATION_CODE, ACTIVATION_PASSWORD, AUTHORIZATION_CODE, CHALLENGE, DATA_FIELDS,
		DSAPP_CLIENT_INITIAL_VECTOR, DSAPP_ENCRYPTED_SERVER_NONCE, ERC, FULL_ACTIVATION_DATA,
		GEOLOCATION_STATUS_ACQUIRED, INSTANCE_ACTIVATION_MESSAGE, LICENSE_ACTIVATION_MESSAGE,
		REGISTRATION_ID, SERIAL_NUMBER, TRANSACTION_ACTION_ID, USER_ID
	}

	public enum Origin {
		AUTOLAUNCH, NOTIFICATION, SCANNER, SERVER, UI
	}

	private static final Map<Type, Object> values = new HashMap<Type, Object>();

	private static final Map<Type, Origin> origins = new HashMap<Type, Origin>();

	private ContextDataManager() {
	}

	public static synchronized void put(Object value, Type type, Origin origin) {
		values.put(type, value);
		origins.put(type, origin);
	}

	/** A value the user gave. */
	public static void put(Object value, Type type) {
		put(value, type, Origin.UI);
	}

	/** The value, if it came from one of the origins given (any origin when none is given). */
	public static synchronized Object get(Type type, Origin... from) {
		return matches(type, from) ? values.get(type) : null;
	}

	/** Removes the value, if it came from one of the origins given (any origin when none is given). */
	public static synchronized void remove(Type type, Origin... from) {
		if (matches(type, from)) {
			values.remove(type);
			origins.remove(type);
		}
	}

	public static synchronized void clear() {
		values.clear();
		origins.clear();
	}

	private static boolean matches(Type type, Origin[] from) {
		if (!origins.containsKey(type)) {
			return false;
		}
		if (from == null || from.length == 0) {
			return true;
		}
		for (Origin o : from) {
			if (o == origins.get(type)) {
				return true;
			}
		}
		return false;
	}
}
