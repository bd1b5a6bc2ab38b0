package com.cyvevex.digipass.mobile.android.views.activities;

import android.view.View;

import com.cyvevex.dp4mobile.common.managers.AppContext;

/**
 * The EULA's cancel button: action 0, as back does.
 */
final class CancelClickListener implements View.OnClickListener {
	CancelClickListener(final DigipassActivity activity) {
	}

	@Override
	public void onClick(final View view) {
		AppContext.getInstance().show(0);
	}
}
