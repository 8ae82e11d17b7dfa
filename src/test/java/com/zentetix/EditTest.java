/*
 * Drives the stage editor through taps on the game's fixed coordinates, starting each test on the
 * edit select screen. Helpers pick slot menu items, type a password into its dialog, answer the
 * latest dialog and read a slot's saved file. The tests then check the activity's fields, toasts
 * and files. A stage file holds the grid size at byte 0 and cell (x, y) at byte gridSize * y + x +
 * 1.
 */
package com.zentetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The editor on a new 4x4 slot. Put is at (640, 800), Erase at (640, 1000), Menu at (75, 1100);
 * with the menu open, Tool, Size - and Size + are at y 820, Test, Save and Back at y 1040.
 */
public class EditTest extends GameTest {

	@Before
	public void openEditSelect() throws InterruptedException {
		// The title screen's Edit button, which leads to state 4.
		tap(360, 425); // Edit
	}

	/** Touches a slot and picks an item of its menu: Edit, Copy, Paste, Delete, Password. */
	void menuItem(int slot, int item) throws InterruptedException {
		// Slots sit in two columns at x 155 and 565, in rows 260 px apart from y 160, so slot 3 is
		// at (565, 420).
		tap(slot % 2 == 0 ? 155 : 565, 160 + 260 * (slot / 2));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Runs the listener's work on the main looper before the test reads any state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void enterPassword(int slot, String code) throws InterruptedException {
		menuItem(slot, 4);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(code);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	byte[] file(int slot) throws Exception {
		// One size byte plus 20 by 20 cells, the largest file; a smaller grid leaves the tail
		// zero.
		byte[] b = new byte[401];
		try(FileInputStream in = activity.openFileInput("s" + slot)) {
			in.read(b);
		}
		return b;
	}

	@Test
	public void editSelectShowsEmptySlotsAndASlotMenuThatCancels() throws Exception {
		screen("edit-select");
		assertEquals(4, activity.state);
		for(String label : activity.slotLabels)
			assertEquals("No data", label);
		tap(155, 160);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] {"Edit", "Copy", "Paste", "Delete", "Password"}, shadowOf(menu).getItems());
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(menu.isShowing());
		assertEquals(4, activity.state);
		// Cancelling the menu writes no file.
		assertFalse(activity.fileExists("s0"));
	}

	@Test
	public void editorPutsErasesChangesToolAndSizeSavesAndAsksBeforeDiscarding() throws Exception {
		menuItem(0, 0);
		// State 5 is the editor, and a new slot starts at 4 by 4.
		assertEquals(5, activity.state);
		assertEquals(4, activity.gridSize);
		tapCell(1, 1);
		tap(520, 895); // right
		// The arrow pad moves the cursor one cell: (1, 1) becomes (2, 1).
		assertEquals(2, activity.cursor[0]);
		assertEquals(1, activity.cursor[1]);
		tap(640, 800); // Put
		assertEquals(1, activity.board[2][1]);
		tapCell(0, 0);
		tap(640, 800);
		tapCell(3, 3);
		tap(640, 800); // a third penguin
		// Put is refused with a toast once two penguins are on the board.
		assertEquals("Two penguins at most", ShadowToast.getTextOfLatestToast());
		assertEquals(0, activity.board[3][3]);
		tapCell(0, 0);
		tap(640, 1000); // Erase
		assertEquals(0, activity.board[0][0]);
		tap(75, 1100);
		tap(240, 820); // Tool
		// Each Tool tap steps editTool 1, 2, 3 and back to 1, and Put writes that value into the
		// cell.
		assertEquals(2, activity.editTool);
		tap(240, 820);
		assertEquals(3, activity.editTool);
		tap(75, 1100); // close the menu
		tapCell(3, 3);
		tap(640, 800);
		assertEquals(3, activity.board[3][3]);
		tap(75, 1100);
		tap(240, 820);
		assertEquals(1, activity.editTool);
		tap(620, 820); // Size +
		assertEquals(5, activity.gridSize);
		tap(430, 820); // Size -
		tap(430, 820);
		// Two Size - taps from 5 end at 4, so 4 is the floor, as it is for passwords.
		assertEquals(4, activity.gridSize);
		screen("editor");
		tap(430, 1040); // Save
		// Cell (3, 3) of a 4 by 4 grid is byte 4 * 3 + 3 + 1 = 16.
		assertEquals(3, file(0)[4 * 3 + 3 + 1]);
		tap(620, 1040); // Back
		assertEquals(4, activity.state);
		// A saved slot's label changes from No data to an empty string.
		assertEquals("", activity.slotLabels[0]);

		menuItem(0, 0);
		tapCell(2, 1);
		tap(640, 1000);
		tap(75, 1100);
		tap(620, 1040);
		// No keeps the editor open with its edits.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(5, activity.state);
		tap(620, 1040);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(4, activity.state);
		// Discarding leaves the saved penguin at (2, 1), byte 4 * 1 + 2 + 1 = 7.
		assertEquals(1, file(0)[4 * 1 + 2 + 1]);
	}

	@Test
	public void testPlayResetsToTheEditedLayoutAndAClearMarksTheSlot() throws Exception {
		enterPassword(0, "1001000000003000"); // stage 1's layout
		menuItem(0, 0);
		tap(75, 1100);
		tap(240, 1040); // Test
		assertEquals(2, activity.state);
		// Moves the penguin at (0, 0) down to (0, 2), just above the rock.
		swipe(135, 135, 135, 400); // down
		tap(75, 1100);
		// Reset restores the layout the editor handed to test play.
		tap(280, 1040); // Reset
		assertEquals(1, activity.board[0][0]);
		assertEquals(0, activity.board[0][2]);
		// Slides (0, 0) right until it stops at (2, 0) beside the penguin at (3, 0), which clears
		// the test.
		swipe(135, 135, 400, 135); // right, next to the other penguin
		assertEquals(3, activity.state);
		assertTrue(activity.editCleared[0]);
		// The file keeps the edited layout: byte 1 is (0, 0) and byte 3 is (2, 0).
		assertEquals(1, file(0)[1]);
		assertEquals(0, file(0)[3]);
		tap(360, 400);
		assertEquals(4, activity.state);
		// Touching the result screen leaves test mode for edit select.
		assertFalse(activity.testMode);

		menuItem(0, 0);
		tap(75, 1100);
		tap(240, 1040);
		tap(75, 1100);
		// In test play, Back returns to edit select, not to the stage select.
		tap(570, 1040); // Back
		assertEquals(4, activity.state);
	}

	@Test
	public void copyPastesTheSameStageAndDeleteEmptiesTheSlot() throws Exception {
		enterPassword(0, "1001000000003000");
		menuItem(0, 1); // Copy
		menuItem(1, 2); // Paste
		// Paste writes the copied stage into slot 1 byte for byte.
		assertArrayEquals(file(0), file(1));
		// Copying an empty slot leaves nothing to paste, and slot 1 keeps its earlier copy.
		menuItem(2, 1); // Copy an empty slot
		menuItem(1, 2);
		assertEquals("Nothing to paste", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(file(0), file(1));
		menuItem(0, 3); // Delete
		// Delete removes the file itself, and the label goes back to No data.
		assertFalse(activity.fileExists("s0"));
		assertEquals("No data", activity.slotLabels[0]);
	}

	@Test
	public void passwordLoadsARightCodeAndRefusesAWrongOne() throws Exception {
		enterPassword(0, "1010000000000000");
		byte[] saved = file(0);
		// Size 4 with penguins at (0, 0) and (2, 0), bytes 1 and 3.
		assertEquals(4, saved[0]);
		assertEquals(1, saved[1]);
		assertEquals(1, saved[3]);
		assertEquals("", activity.slotLabels[0]);
		// Length 5 has a root of 2, below the minimum. The other two have 16 characters but hold a
		// digit 4 or a letter.
		for(String wrong : new String[] {"10100", "1010000000000004", "101000000000000x"}) {
			enterPassword(0, wrong);
			assertEquals("That password is not a stage", ShadowToast.getTextOfLatestToast());
			assertArrayEquals(saved, file(0));
		}
	}

	@Test
	public void penguinCountFollowsPutEraseAndShrink() throws Exception {
		menuItem(0, 0);
		tap(75, 1100);
		tap(620, 820); // Size + to 5
		tap(75, 1100);
		tapCell(4, 0);
		tap(640, 800);
		tap(640, 800); // a penguin over a penguin
		// A Put over a penguin does not count it twice.
		assertEquals(1, activity.penCount);
		tapCell(0, 0);
		tap(640, 800);
		tap(640, 1000); // Erase
		// Erasing (0, 0) takes the count from 2 back to 1.
		assertEquals(1, activity.penCount);
		tap(640, 800);
		tap(75, 1100);
		// Shrinking to 4 cuts column 4, so the count drops from 2 to 1 with it.
		tap(430, 820); // Size - drops the penguin at (4,0)
		assertEquals(0, activity.board[4][0]);
		assertEquals(1, activity.penCount);
	}
}
