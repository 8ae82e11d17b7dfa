/*
 * Shared base for the Robolectric UI tests: each test gets a resumed MainActivity with both
 * surfaces created, and each view's drawing lands in a bitmap. Helpers send touches through the
 * window, then wait for OverlayView's slide thread and the main looper, so tests read settled
 * state. screen merges both views' last frames and writes a PNG. Stopping or recreating the
 * activity goes through pause, which joins the redraw thread and saves progress.
 */
package com.zentetix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts MainActivity and plays the host's parts that Robolectric leaves out: a surface canvas
 * for each SurfaceView and the surfaces' creation, game view first, and MediaPlayer's media info.
 * Touches are a finger's: DOWN, MOVE, UP, in pixels of the 720x1280 screen, where layout units
 * equal pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = GameTest.ScreenSurfaceView.class)
public abstract class GameTest {

	/** A SurfaceView whose holder hands out a canvas; each posted frame becomes its screen. */
	@Implements(SurfaceView.class)
	public static class ScreenSurfaceView extends ShadowSurfaceView {
		final ScreenHolder holder = new ScreenHolder();

		@Implementation
		public SurfaceHolder getHolder() {
			return holder;
		}
	}

	static class ScreenHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * Volatile because drawing threads write it and the test thread reads it in screen.
		 */
		volatile Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		/**
		 * Kept per thread, since the two views may draw from different threads at once and each
		 * must post the frame it drew.
		 */
		private final ThreadLocal<Bitmap> frame = new ThreadLocal<>();
		/** Set while the surface is destroyed, as when the app is in the background. */
		volatile boolean gone;

		@Override
		public Canvas lockCanvas() {
			frame.set(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
			// While gone, lockCanvas returns null as a destroyed surface does, and screen keeps
			// the last frame shown.
			return gone ? null : new Canvas(frame.get());
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			// The whole frame replaces screen, so a reader never sees a half-drawn one.
			screen = frame.get();
		}
	}

	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void startGame() {
		// Gives every media source a 1000 ms length and no prepare delay, so MediaPlayer.create in
		// onCreate succeeds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// setup runs create, start and resume, so the redraw thread and the music are running.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Both views need their surfaces before a test draws, and the game view's comes first.
		activity.gameView.surfaceCreated(activity.gameView.getHolder());
		activity.renderer.surfaceCreated(activity.renderer.getHolder());
	}

	@After
	public void stopGame() {
		// Pause joins the redraw thread before destroy frees the bitmaps.
		controller.pause().stop().destroy();
	}

	/** A new activity that reads what the running one has saved so far. */
	static MainActivity savedGame() {
		// Only created, never resumed, so it starts no redraw thread and needs no stopping.
		return Robolectric.buildActivity(MainActivity.class).create().get();
	}

	/** Creates the activity anew after it was paused, and returns the new one. */
	MainActivity recreate() {
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return activity = controller.get();
	}

	void tap(float x, float y) throws InterruptedException {
		swipe(x, y, x, y);
	}

	void swipe(float x, float y, float toX, float toY) throws InterruptedException {
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for(int action : actions) {
			// DOWN goes at the start point and MOVE and UP at the end, so a tap is three events at
			// one point.
			float at = action == MotionEvent.ACTION_DOWN ? 0 : 1;
			// Sent through the decor view, so the overlay, added last, sees the touch before the
			// game view.
			activity.getWindow().getDecorView().dispatchTouchEvent(
				MotionEvent.obtain(0, 0, action, x + (toX - x) * at, y + (toY - y) * at, 0));
		}
		// The slide runs on OverlayView's thread.
		if(activity.renderer.thread != null)
			activity.renderer.thread.join(10000);
		// Any slide thread has been joined above, for up to 10 s. idle then runs queued
		// main-thread work such as toasts and dialogs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Touches the centre of cell (x, y) of the board, which spans 60 to 660. */
	void tapCell(int x, int y) throws InterruptedException {
		// For a 4 by 4 grid a cell is 150 px, so cell (1, 1) is tapped at (285, 285).
		int cell = 600 / activity.gridSize;
		tap(60 + cell * x + cell / 2, 60 + cell * y + cell / 2);
	}

	/** The screen as shown: the game view with the overlay on top, also written to target/. */
	Bitmap screen(String name) throws Exception {
		// Lets the redraw thread post a frame of the current state first.
		Thread.sleep(300); // a frame or two of PuzzleView's redraw thread
		Bitmap shot = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		canvas.drawBitmap(((ScreenHolder) activity.gameView.getHolder()).screen, 0, 0, null);
		canvas.drawBitmap(((ScreenHolder) activity.renderer.getHolder()).screen, 0, 0, null);
		// The target directory must already exist, or this throws.
		try(FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return shot;
	}

	/** The number of pixels of one colour in a rectangle. */
	static int count(Bitmap shot, int color, int left, int top, int right, int bottom) {
		int n = 0;
		for(int x = left; x < right; x++)
			for(int y = top; y < bottom; y++)
				if(shot.getPixel(x, y) == color)
					n++;
		return n;
	}
}
