/*
 * Dialog button listener that, while passwordEntered is set, hands the typed text to MainActivity
 * and has it decode the board.
 */
package com.zentetix;

import android.content.DialogInterface;
import android.widget.EditText;

class NameInputListener implements DialogInterface.OnClickListener {

	private final EditText input;
	final MainActivity activity;

	NameInputListener(MainActivity activity, EditText input) {
		this.activity = activity;
		this.input = input;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		if(activity.passwordEntered) {
			activity.passwordText = input.getText().toString(); // 入力した値を取得
			activity.decodeBoardFromPassword();
			// Clearing the flag afterwards means later clicks do nothing until it is set again.
			activity.passwordEntered = false;
		}
	}
}
