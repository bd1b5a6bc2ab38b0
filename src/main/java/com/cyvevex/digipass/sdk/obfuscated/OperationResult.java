/*
 * Bundles a status code with the parsed activation context, the validated input values and the
 * count returned by secret unwrapping.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import unnamed.ResultBase;

public final class OperationResult extends ResultBase {
	ActivationProcessor context;
	String[] values;
	int remaining;

	public OperationResult(int errorCode, ActivationProcessor ctx, String[] v,
			int remaining) {
		super(errorCode);
		context = ctx;
		values = v;
		this.remaining = remaining;
	}
}
