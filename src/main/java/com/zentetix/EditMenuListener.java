/*
 * Dispatches a tap on the slot menu by item index. The first four items go to the game view's
 * enter, copy, paste and delete actions. Any later index opens a text dialog whose OK and Cancel
 * buttons go to NameInputListener and CancelListener.
 */
package com.zentetix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

class EditMenuListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	EditMenuListener(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * The items are Edit, Copy, Paste, Delete and Password, for slot editSlot of the page.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == 0)
			activity.gameView.enterStage(activity.editSlot);
		else if(which == 1)
			activity.gameView.backupBoard();
		else if(which == 2)
			activity.gameView.restoreBackup();
		else if(which == 3)
			activity.gameView.clearCell();
		else {
			// Set before the dialog opens, so the flag is already true whichever button closes it.
			activity.passwordEntered = true;
			EditText input = new EditText(activity);
			new AlertDialog.Builder(activity).setTitle(R.string.password).setView(input)
				.setPositiveButton(android.R.string.ok, new NameInputListener(activity, input))
				.setNegativeButton(android.R.string.cancel, new CancelListener(activity)).show();
		}
	}
}
