/*
 * Checks the title screen's Option, Developer, share, rate, sound and Finish buttons, and the rate
 * prompt shown after a clear. It works through taps, dialog shadows and the intents the activity
 * starts.
 */
package com.zentetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import java.util.Random;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TitleTest extends GameTest {

	Intent started() {
		// Pops the next recorded started intent, so each call sees the next one in order.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void optionsSeekBarSetsTheVolumeAndItIsKept() throws Exception {
		tap(360, 550); // Option
		SeekBar bar = (SeekBar) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The default volume 0.5 shows as 500.
		assertEquals(500, bar.getProgress());
		// Setting progress runs the listener, which sets volume to 250 / 1000.
		bar.setProgress(250);
		assertEquals(0.25f, activity.volume, 0);
		// recreate pauses, which saves, and the new activity reads 0.25 back.
		assertEquals(0.25f, recreate().volume, 0);
	}

	@Test
	public void titleButtonsOpenPagesShareToggleTheMusicAndFinish() throws Exception {
		tap(360, 680); // Developer
		assertEquals("https://play.google.com/store/apps/developer?id=Example%20Developer", started().getDataString());
		tap(150, 980); // share
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(MainActivity.STORE_PAGE));
		tap(360, 980); // rate
		assertEquals(MainActivity.STORE_PAGE, started().getDataString());
		assertTrue(activity.bgmPlayer.isPlaying());
		tap(570, 980); // sound
		assertFalse(activity.bgmPlayer.isPlaying());
		tap(570, 980);
		assertTrue(activity.bgmPlayer.isPlaying());
		tap(360, 810); // Finish
		assertTrue(activity.isFinishing());
	}

	/** A touch on the screen of a cleared stage 25. */
	AlertDialog touchAfterClearingStage25() throws InterruptedException {
		// Clears earlier dialogs, so null means this touch showed none.
		ShadowAlertDialog.reset();
		activity.state = 3;
		// Index 24 is stage 25.
		activity.stageIndex = 24;
		tap(360, 400);
		assertEquals(1, activity.state);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void ratePromptAsksUntilAnsweredYes() throws Exception {
		activity.random = new Random(0); // draws 0, 8, 9, 7, 5, 3: at most 5 asks
		// No leaves promptState 0, so the prompt can come back.
		touchAfterClearingStage25().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(0, activity.promptState);
		// These three touches show no prompt.
		for(int i = 0; i < 3; i++)
			assertNull(touchAfterClearingStage25());
		touchAfterClearingStage25().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.STORE_PAGE, started().getDataString());
		// After yes the prompt does not appear again.
		assertNull(touchAfterClearingStage25());
		// promptState 1 was saved, as a new activity reads it.
		assertEquals(1, savedGame().promptState);
	}
}
