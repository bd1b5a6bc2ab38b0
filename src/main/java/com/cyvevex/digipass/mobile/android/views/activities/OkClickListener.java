/*
 * Click listener that asks the shared AppContext to show action 17 on each click; the
 * constructor's activity is not kept.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.view.View;

import com.cyvevex.dp4mobile.common.managers.AppContext;

/**
 * The EULA's OK button: action 17.
 */
final class OkClickListener implements View.OnClickListener {
	OkClickListener(final DigipassActivity activity) {
	}

	@Override
	public void onClick(final View view) {
		AppContext.getInstance().show(17);
	}
}
