package com.zentetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

public class PlayTest extends GameTest {

	@Test
	public void startShowsTheTitleScreen() throws Exception {
		Bitmap shot = screen("title");
		assertEquals(0, activity.state);
		// White text on each line: title, Start, Edit, Option, Developer, Finish, Share.
		for(int baseline : new int[] {140, 294, 422, 550, 676, 810})
			assertTrue("text at " + baseline, count(shot, Color.WHITE, 200, baseline - 30, 520, baseline) > 50);
		assertTrue(count(shot, Color.WHITE, 80, 850, 210, 880) > 50);
	}
}
