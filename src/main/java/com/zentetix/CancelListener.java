/*
 * Dialog button listener that keeps the MainActivity reference; clicking it does nothing.
 */
package com.zentetix;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {


	final MainActivity activity;

	CancelListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

}
