/*
 * Handles yes on the rate prompt. It sets promptState to 1, saves that at once and opens the store
 * page through onBottomCenterButton.
 */
package com.zentetix;

import android.content.DialogInterface;

class RateListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	RateListener(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * promptState 1 keeps the prompt from being shown again.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.promptState = 1;
		activity.saveProgress();
		activity.onBottomCenterButton();
	}
}
