/*
 * Builds the app's one screen from a PuzzleView under an OverlayView, and hands this activity to
 * both as the state they read and change. It keeps cleared flags, the cleared count, the prompt
 * state and the volume in the activity's private preferences. onCreate reads those back. onResume
 * starts the game view's redraw thread and the music, and onPause stops and joins that thread
 * before saving. The dialog and toast helpers are called by the views, and dialog buttons land in
 * small listener classes that call back in here.
 */
package com.zentetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.Random;

/**
 * Holds the game state that PuzzleView (as context) and OverlayView (as activity) share, and
 * gives them the messages, dialogs, progress and BGM that they ask for.
 */
public class MainActivity extends Activity {

	static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.zentetix";

	/**
	 * state holds the screen: the tests use 0 for title, 1 stage select, 2 play, 3 cleared or
	 * missed, 4 edit select and 5 editor.
	 */
	int offsetLeft, state, screenWidth, screenHeight, fieldSize, boardSize;
	// The layout width: the board bitmap is this wide when the image fits the screen's width.
	int baseSize = 720;
	int currentStage, pageStart, moveCount, stageIndex, historyStart, historyEnd, historyPos;
	int editSlot, penCount, direction, previousDirection, playPage, editPage;
	// The number of stages shipped in assets, s0.txt to s29.txt.
	int stageLimit = 30;
	int clearedCount, cursorX, cursorY, promptState;
	int targetPixelX, targetPixelY, targetCellX, targetCellY, imageWidth, imageHeight;
	float scale, pieceScale;
	float volume = 0.5f;
	byte gridSize, backupGridSize;
	byte editTool = 1;
	boolean retryMenu, menuOpen, modified, backupCleared, hasBackup, testMode, cleared;
	boolean holding, dragging, fellOff, passwordEntered;
	boolean inputEnabled = true;
	// One row and column more than the largest grid, as checkClear reads index gridSize.
	byte[][] board = new byte[21][21];
	/**
	 * The other boards stop at 20 by 20, the largest size decodeBoardFromPassword accepts.
	 */
	byte[][] testBoard = new byte[20][20];
	byte[][] backupCells = new byte[20][20];
	byte[][] boardBeforeFall = new byte[20][20];
	/**
	 * Room for 500 moves of four bytes each; PlayTest shows the 501st record wrapping historyEnd
	 * back to 1.
	 */
	byte[][] history = new byte[500][4];
	int[] cursor = new int[2];
	/**
	 * Indexed by stage number from 0; saveProgress writes all 300 flags of each array.
	 */
	boolean[] stageCleared = new boolean[300];
	boolean[] editCleared = new boolean[300];
	/**
	 * One label for each of the six slots on a page.
	 */
	String[] slotLabels = new String[6];
	String resultText, passwordText;
	Bitmap selectBitmap, boardBitmap;
	Canvas selectCanvas, boardCanvas;
	Typeface typeface;
	/**
	 * TitleTest swaps in a seeded Random to fix when the rate prompt appears.
	 */
	Random random = new Random();
	MediaPlayer bgmPlayer;
	PuzzleView gameView;
	OverlayView renderer;
	Thread redrawThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// A first run has no saved strings, so the empty default leaves every flag false.
		readFlags(prefs.getString("stageCleared", ""), stageCleared);
		readFlags(prefs.getString("editCleared", ""), editCleared);
		clearedCount = prefs.getInt("clearedCount", 0);
		promptState = prefs.getInt("promptState", 0);
		volume = prefs.getFloat("volume", volume);

		// The overlay is added last, so it lies on top of the game view.
		gameView = new PuzzleView(this, this);
		renderer = new OverlayView(this, this);
		FrameLayout layout = new FrameLayout(this);
		layout.addView(gameView);
		layout.addView(renderer);
		setContentView(layout);

		bgmPlayer = MediaPlayer.create(this, R.raw.bgm);
		bgmPlayer.setLooping(true);
		bgmPlayer.setVolume(volume, volume);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before each new thread starts. onPause clears it and joins, so every resume gets a
		// fresh redraw thread.
		gameView.running = true;
		redrawThread = new Thread(gameView);
		redrawThread.start();
		bgmPlayer.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		gameView.running = false;
		// Waits out the last frame, so that no drawing outlives the pause and onDestroy's recycle.
		try {redrawThread.join();}
		catch (InterruptedException e) {}
		bgmPlayer.pause();
		// Saved on every pause, after the thread has stopped, so leaving the app keeps the latest
		// flags and volume.
		saveProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after onPause has joined the redraw thread, so freeing the bitmaps here cannot cut
		// into a frame.
		bgmPlayer.release();
		gameView.recycleBitmaps();
		renderer.recycleBitmap();
	}

	/**
	 * Each cleared flag is kept as one character, '1' for cleared.
	 */
	void saveProgress() {
		StringBuilder stages = new StringBuilder();
		StringBuilder edits = new StringBuilder();
		// One character per flag in stage order, so the saved string is always 300 characters and
		// readFlags restores the same indices.
		for(int i = 0; i < 300; i++) {
			stages.append(stageCleared[i] ? '1' : '0');
			edits.append(editCleared[i] ? '1' : '0');
		}
		getPreferences(MODE_PRIVATE).edit()
			.putString("stageCleared", stages.toString())
			.putString("editCleared", edits.toString())
			.putInt("clearedCount", clearedCount)
			.putInt("promptState", promptState)
			.putFloat("volume", volume)
			.apply();
	}

	/**
	 * Sets only as many flags as the string has characters; the rest keep their values.
	 */
	private static void readFlags(String flags, boolean[] cleared) {
		for(int i = 0; i < flags.length(); i++)
			cleared[i] = flags.charAt(i) == '1';
	}

	boolean fileExists(String name) {
		return getFileStreamPath(name).exists();
	}

	/**
	 * Runs on OverlayView's thread, so it only saves.
	 */
	void onStageCleared() {
		saveProgress();
	}

	void onEditStageSaved() {
		saveProgress();
	}

	void onStageLoadFailed() {
		Toast.makeText(this, R.string.load_failed, Toast.LENGTH_SHORT).show();
	}

	void onRestoreFailed() {
		Toast.makeText(this, R.string.nothing_to_paste, Toast.LENGTH_SHORT).show();
	}

	void showLockedMessage() {
		// The count to reach is pageStart + 3, so on the first page, pageStart 0, the toast asks
		// for 3 clears.
		Toast.makeText(this, getString(R.string.locked, pageStart + 3), Toast.LENGTH_SHORT).show();
	}

	void showPenLimit() {
		Toast.makeText(this, R.string.pen_limit, Toast.LENGTH_SHORT).show();
	}

	void openOptions() {
		SeekBar bar = new SeekBar(this);
		bar.setMax(1000);
		// The bar runs 0 to 1000 for volumes 0 to 1, so the default 0.5 shows as 500.
		bar.setProgress((int) (volume * 1000));
		bar.setOnSeekBarChangeListener(new VolumeListener(this, bar));
		new AlertDialog.Builder(this).setTitle(R.string.volume).setView(bar)
			.setPositiveButton(android.R.string.ok, new CancelListener(this)).show();
	}

	void openEditMenu() {
		String[] items = {getString(R.string.edit), getString(R.string.copy), getString(R.string.paste),
				getString(R.string.delete), getString(R.string.password)};
		// The title counts from 1: pageStart 6 and editSlot 2 give stage 9.
		new AlertDialog.Builder(this).setTitle(getString(R.string.stage) + " " + (pageStart + editSlot + 1))
			.setItems(items, new EditMenuListener(this))
			.setNegativeButton(android.R.string.cancel, new CancelListener(this)).show();
	}

	void confirmDiscard() {
		new AlertDialog.Builder(this).setMessage(R.string.discard)
			.setPositiveButton(android.R.string.yes, new DiscardListener(this))
			.setNegativeButton(android.R.string.no, new CancelListener(this)).show();
	}

	void showPrompt() {
		new AlertDialog.Builder(this).setMessage(R.string.rate_prompt)
			.setPositiveButton(android.R.string.yes, new RateListener(this))
			.setNegativeButton(android.R.string.no, new CancelListener(this)).show();
	}

	//share
	void onBottomLeftButton() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The shared text ends with STORE_PAGE, which TitleTest checks.
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.ice) + " " + STORE_PAGE);
		startActivity(Intent.createChooser(intent, getString(R.string.share)));
	}

	//rate
	void onBottomCenterButton() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)));
	}

	//BGM on/off
	void onBottomRightButton() {
		// Pauses rather than stops, so start resumes the music where it left off.
		if(bgmPlayer.isPlaying())
			bgmPlayer.pause();
		else
			bgmPlayer.start();
	}

	/**
	 * The password holds the cells as digits 0 to 3, row after row, so its length is gridSize
	 * squared. A wrong one changes nothing.
	 */
	void decodeBoardFromPassword() {
		// The grid side is the square root of the length, cut to an int. "1001000000003000" has 16
		// characters and gives 4. "10100" gives 2 and is refused as below 4. A length of 17 also
		// gives 4 but fails n * n == length.
		int n = (int) Math.sqrt(passwordText.length());
		if(n < 4 || n > 20 || n * n != passwordText.length() || !passwordText.matches("[0-3]*")) {
			Toast.makeText(this, R.string.bad_password, Toast.LENGTH_SHORT).show();
			return;
		}
		gridSize = (byte) n;
		// Character n * j + i is row j, column i, and goes to board[i][j], so the board is indexed
		// by column first: in "1001000000003000" the 3 at index 12 becomes board[0][3], the rock
		// at (0, 3).
		for(int i = 0; i < n; i++)
			for(int j = 0; j < n; j++)
				board[i][j] = (byte) (passwordText.charAt(n * j + i) - '0');
		// Writes slot pageStart + editSlot, then resets its cleared flag and saves progress, so
		// the flag and the file agree.
		gameView.saveStage(pageStart + editSlot);
		// A new layout has not been cleared in test play yet.
		editCleared[pageStart + editSlot] = false;
		saveProgress();
		gameView.buildFieldBitmap();
	}
}
