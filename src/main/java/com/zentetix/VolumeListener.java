/*
 * Seek bar listener that turns the bar position into the activity's volume and applies it to the
 * background music player.
 */
package com.zentetix;

import android.widget.SeekBar;

class VolumeListener implements SeekBar.OnSeekBarChangeListener {
	final MainActivity activity;
	private final SeekBar bar;

	VolumeListener(MainActivity ma, SeekBar b){
	activity = ma;
	bar = b;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		// Progress 500 gives a volume of 0.5, which is then used for both channels.
		activity.volume = bar.getProgress()/1000.0f;
		activity.bgmPlayer.setVolume(activity.volume, activity.volume);
		// Start is called on each change, so moving the bar also resumes playback.
		activity.bgmPlayer.start();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
}
