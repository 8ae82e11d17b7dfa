/*
 * Plays stage 1 and the stage select through taps, swipes and direct calls into PuzzleView and
 * OverlayView. The tests check board cells, moves, states, toasts and pixel counts in screenshots.
 * Slides run on OverlayView's thread, so tests that call moveBlock themselves join that thread
 * before checking. Several tests set cursor, direction or board cells by hand to reach cases taps
 * can't, then check where the piece ends and what the history holds.
 */
package com.zentetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.FileInputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Stage 1 is a 4x4 grid: penguins at (0,0) and (3,0), a rock at (0,3).
 */
public class PlayTest extends GameTest {

	/**
	 * Thumbnail cells and their labels are drawn in this colour, so counts of it find both.
	 */
	static final int CELL_COLOR = 0xFF9096C3;

	void playStage1() throws InterruptedException {
		// From the title, Start opens the stage select and the first thumbnail starts stage 1.
		tap(360, 295); // Start
		tap(155, 160); // stage 1
	}

	@Test
	public void startShowsTheTitleScreen() throws Exception {
		Bitmap shot = screen("title");
		assertEquals(0, activity.state);
		// White text on each line: title, Start, Edit, Option, Developer, Finish, then Share.
		for(int baseline : new int[] {140, 294, 422, 550, 676, 810})
			assertTrue("text at " + baseline, count(shot, Color.WHITE, 200, baseline - 30, 520, baseline) > 50);
		// The share label at the lower left, which also needs over 50 white pixels.
		assertTrue(count(shot, Color.WHITE, 80, 850, 210, 880) > 50);
	}

	@Test
	public void stageSelectShowsSixStagesAndOpensTheNextPageAfterClears() throws Exception {
		tap(360, 295);
		Bitmap shot = screen("select");
		assertEquals(1, activity.state);
		// Each thumbnail with "Stage N" above it and "Not cleared" below it.
		int[][] corners = {{80, 75}, {490, 75}, {80, 335}, {490, 335}, {80, 595}, {490, 595}};
		// Six 150 px thumbnails in two columns and three rows 260 px apart.
		for(int[] c : corners) {
			assertTrue(count(shot, CELL_COLOR, c[0], c[1], c[0] + 150, c[1] + 150) > 1000);
			// Band above the thumbnail, for the stage label.
			assertTrue(count(shot, CELL_COLOR, c[0] - 30, c[1] - 45, c[0] + 150, c[1] - 10) > 50);
			// Band below it, for the cleared label.
			assertTrue(count(shot, CELL_COLOR, c[0] - 30, c[1] + 150, c[0] + 150, c[1] + 175) > 50);
		}
		tap(600, 930); // next page
		// The page stays at 0 while fewer than 3 stages are cleared.
		assertEquals(0, activity.pageStart);
		assertEquals("Clear 3 stages to open the next page", ShadowToast.getTextOfLatestToast());
		activity.clearedCount = 3;
		tap(600, 930);
		// With 3 clears the next page starts 6 stages on.
		assertEquals(6, activity.pageStart);
		tap(100, 930); // previous page
		assertEquals(0, activity.pageStart);
		tap(360, 1100); // title
		assertEquals(0, activity.state);
	}

	@Test
	public void dragSlidesAPenguinNextToTheOtherAndClearsTheStage() throws Exception {
		playStage1();
		assertEquals(2, activity.state);
		swipe(135, 135, 400, 135); // the penguin at (0,0), to the right
		// The penguin stops at (2, 0), beside the penguin at (3, 0), which clears the stage in one
		// move.
		assertEquals(1, activity.board[2][0]);
		assertEquals(0, activity.board[0][0]);
		assertEquals(1, activity.moveCount);
		// State 3 is the result screen, drawn only by PuzzleView's thread, so the overlay's stage
		// number area below stays free of white.
		assertEquals(3, activity.state);
		assertEquals("Clear", activity.resultText);
		// PuzzleView's redraw thread alone draws state 3, which shows no stage number.
		assertEquals(0, count(screen("clear"), Color.WHITE, 40, 790, 120, 845));
		tap(360, 400);
		Bitmap shot = screen("select-cleared");
		assertEquals(1, activity.state);
		// "Clear" under stage 1 is shorter than "Not cleared" under stage 2.
		assertTrue(count(shot, CELL_COLOR, 50, 225, 300, 250) < count(shot, CELL_COLOR, 460, 225, 710, 250));
		// A new activity reads the clear back from preferences, saved when the stage was cleared.
		MainActivity again = savedGame();
		assertTrue(again.stageCleared[0]);
		assertEquals(1, again.clearedCount);
	}

	@Test
	public void tapHoldDirectionAndGoSlideOnce() throws Exception {
		playStage1();
		tapCell(0, 0);
		// Hold, an arrow and Go make the same move as a drag.
		tap(640, 800); // Hold
		tap(365, 1050); // down
		tap(640, 800); // Go
		screen("play");
		// Stops on (0, 2) because the rock fills (0, 3).
		assertEquals(1, activity.board[0][2]); // stopped before the rock
		assertEquals(1, activity.moveCount);
	}

	@Test
	@Config(qualifiers = "w480dp-h640dp-xhdpi")
	public void onAWideScreenADragUpSlidesUp() throws Exception {
		// 960 px wide: the art fills the height at scale 1280/600 and is centred, 95 px in.
		tap(480, 295); // Start
		tap(275, 160); // stage 1
		// Leaves the grid upward, which is a miss.
		swipe(720, 145, 720, 30); // the penguin at (3,0), up, off the grid
		assertEquals("Miss", activity.resultText);
	}

	@Test
	public void aSlidingPieceIsDrawnOnlyWhereItIs() throws Exception {
		playStage1();
		OverlayView overlay = activity.renderer;
		// A pixel from the centre of the first penguin bitmap, to look for on screen.
		int penguin = overlay.penguinBitmaps[0].getPixel(74, 74);
		overlay.heldPiece = 1;
		// Draws as the slide's thread does, with the held piece at an offset.
		overlay.running = true; // as on the slide's thread, from (1,1) to (2,1)
		// Offsets are grid pixels at 150 per cell: (150, 150) is cell (1, 1), and 300 then moves
		// it to (2, 1).
		overlay.offsetX = overlay.offsetY = 150;
		overlay.redraw();
		overlay.offsetX = 300;
		overlay.redraw();
		overlay.running = false;
		Bitmap shown = ((ScreenHolder) overlay.getHolder()).screen;
		// Screen x 60 + 300 + 75 = 435 and y 60 + 150 + 75 = 285 is the centre of cell (2, 1).
		assertEquals(penguin, shown.getPixel(435, 285));
		// The centre of (1, 1), where the first frame drew the penguin, no longer shows it, so old
		// positions are not left behind.
		assertFalse(shown.getPixel(285, 285) == penguin);
	}

	@Test
	public void aSlideEndsWhileTheSurfacesAreGone() throws Exception {
		playStage1();
		((ScreenHolder) activity.gameView.getHolder()).gone = true;
		((ScreenHolder) activity.renderer.getHolder()).gone = true;
		activity.cursor[0] = activity.cursor[1] = 0;
		// With lockCanvas null on both views, direction 4 is up and (0, 0) is on the top row, so
		// the piece leaves the grid.
		activity.direction = 4; // up, off the grid
		activity.gameView.moveBlock();
		activity.renderer.thread.join(10000);
		assertEquals(3, activity.state);
		// The slide still finishes in state 3 and gives input back, though nothing could be drawn.
		assertTrue(activity.inputEnabled);
	}

	@Test
	public void missShowsTheRetryMenuAndRetryPutsTheBoardBack() throws Exception {
		playStage1();
		// A drag up from (0, 0) goes off the top, which misses.
		swipe(135, 135, 135, 30); // up, off the grid
		screen("miss");
		assertEquals(3, activity.state);
		assertTrue(activity.retryMenu);
		assertEquals("Miss", activity.resultText);
		// After the miss the penguin is gone from the board.
		assertEquals(0, activity.board[0][0]);
		tap(280, 940); // Retry
		assertEquals(2, activity.state);
		// Retry puts the penguin back at (0, 0) in play state.
		assertEquals(1, activity.board[0][0]);
		swipe(135, 135, 135, 30);
		tap(570, 940); // Back
		assertEquals(1, activity.state);
		// Back from the miss menu goes to the stage select and closes the menu.
		assertFalse(activity.retryMenu);
	}

	@Test
	public void menuUndoesRedoesResetsAndGoesBack() throws Exception {
		playStage1();
		swipe(135, 135, 135, 400); // down to (0,2)
		tap(75, 1100); // Menu
		tap(280, 820); // Undo
		assertEquals(1, activity.board[0][0]);
		assertEquals(0, activity.board[0][2]);
		// Undo also takes the move count back.
		assertEquals(0, activity.moveCount);
		tap(570, 820); // Redo
		assertEquals(1, activity.board[0][2]);
		assertEquals(1, activity.moveCount);
		tap(280, 1040); // Reset
		assertEquals(1, activity.board[0][0]);
		assertEquals(0, activity.board[0][2]);
		// Reset returns to the loaded stage and zero moves.
		assertEquals(0, activity.moveCount);
		tap(75, 1100);
		tap(570, 1040); // Back
		assertEquals(1, activity.state);
	}

	@Test
	public void undoAfterABlockedMoveMovesNothing() throws Exception {
		playStage1();
		// A rock right of (0, 0), so a drag right from there moves nothing.
		activity.board[1][0] = 3; // a rock right of the penguin at (0,0)
		swipe(135, 135, 135, 400); // down to (0,2)
		tap(75, 1100); // Menu
		tap(280, 820); // Undo
		tap(75, 1100);
		// After Undo the penguin is back at (0, 0), so this drag hits the rock at once.
		swipe(135, 135, 400, 135); // right, into the rock
		tap(75, 1100);
		tap(280, 820); // Undo the move that moved nothing
		// Undoing the blocked move leaves the penguin and the rock where they are.
		assertEquals(1, activity.board[0][0]);
		assertEquals(3, activity.board[1][0]);
	}

	@Test
	public void aSlideOffEachEdgeTargetsTheCellPastIt() throws Exception {
		playStage1();
		// Pixel targets for directions 1 to 4 (right, left, down, up) from cell (1, 1) at 150 px a
		// cell. Each is the cell just past the edge: 4 * 150 = 600 or -1 * 150 = -150.
		int[][] targets = {{600, 150}, {-150, 150}, {150, 600}, {150, -150}};
		for(int direction = 1; direction <= 4; direction++) {
			// Put back before each direction, since each slide removes the piece from the board.
			activity.board[1][1] = 2;
			activity.cursor[0] = activity.cursor[1] = 1;
			activity.direction = direction;
			// State 2 again, since each slide ends in state 3.
			activity.state = 2;
			activity.gameView.moveBlock();
			activity.renderer.thread.join(10000);
			assertEquals(targets[direction - 1][0], activity.targetPixelX);
			assertEquals(targets[direction - 1][1], activity.targetPixelY);
			assertEquals(3, activity.state);
			// The piece left the board through the edge.
			assertEquals(0, activity.board[1][1]);
		}
	}

	@Test
	public void historyWrapsAfter500Entries() throws Exception {
		playStage1();
		activity.cursor[0] = activity.cursor[1] = 0;
		// 501 records of the same move fill the 500 slots and one more.
		for(int i = 0; i < 501; i++)
			activity.gameView.recordMove(0, 2);
		// historyEnd wraps to 501 mod 500 = 1.
		assertEquals(1, activity.historyEnd);
		activity.board[0][0] = 0;
		activity.board[0][2] = 1;
		// Undo restores (0, 0) from the last record.
		activity.gameView.undoMove();
		assertEquals(1, activity.board[0][0]);
		assertEquals(0, activity.historyPos);
		activity.gameView.undoMove(); // entry 0 is the oldest left
		assertEquals(1, activity.board[0][0]);
		// historyPos stays 0 and the board is unchanged, so undo does not wrap past the oldest
		// entry.
		assertEquals(0, activity.historyPos);
		activity.gameView.redoMove();
		// Redo replays the move to (0, 2).
		assertEquals(1, activity.board[0][2]);
	}

	@Test
	public void stageFileIsWrittenAndReadBack() throws Exception {
		activity.gridSize = 5;
		activity.board[4][0] = 1;
		activity.board[1][3] = 3;
		activity.board[2][2] = 1;
		// Slot 7 goes to the file s7.
		activity.gameView.writeStageFile(7);
		byte[] b = new byte[401];
		try(FileInputStream in = activity.openFileInput("s7")) {
			// Always 401 bytes: the size byte and a 20 by 20 block.
			assertEquals(401, in.read(b));
		}
		assertEquals(5, b[0]);
		// Cell (1, 3) of a 5 by 5 grid is byte 5 * 3 + 1 + 1 = 17.
		assertEquals(3, b[5 * 3 + 1 + 1]);
		// Cleared first, so the load must put the cells back.
		activity.board[4][0] = activity.board[1][3] = activity.board[2][2] = 0;
		activity.gameView.loadStage(7);
		assertEquals(5, activity.gridSize);
		assertEquals(1, activity.board[4][0]);
		assertEquals(3, activity.board[1][3]);
		// Two cells hold value 1, so loading counts 2 penguins.
		assertEquals(2, activity.penCount);
	}
}
