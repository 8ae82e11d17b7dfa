/*
 * Handles the yes button of the discard question. It calls restartStage on the game view and saves
 * nothing, so unsaved edits are dropped.
 */
package com.zentetix;

import android.content.DialogInterface;

class DiscardListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	DiscardListener(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Leaves the editor without saving, back to the edit select screen.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.gameView.restartStage();
	}
}
