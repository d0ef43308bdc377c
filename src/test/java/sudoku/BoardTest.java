/*
 * Plays one puzzle from the menu for the whole class, then drives the board with key presses and
 * reads GameController fields by reflection to check entry, marks, cursor moves and checking.
 * Every test shares that one game, so each works in its own rows: rows 1, 2 and 3 for the first
 * three tests and rows 4 to 8 for duplicateIn. Cells are numbered row by row, so a cell is row * 9
 * + column, and '0' in puzzleData marks a blank.
 */
package sudoku;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class BoardTest extends MidletHarness {

	@BeforeClass
	public static void play() throws Exception {
		startAtMenu();
		playFromMenu();
	}

	/** The first blank cell of a row */
	static int blankIn(int row) {
		for (int cell = row * 9; cell < row * 9 + 9; cell++) {
			if (app.puzzleData.charAt(cell) == '0') return cell;
		}
		// A row with no blank fails the test rather than returning a cell.
		throw new AssertionError("no blank in row " + row);
	}

	static int givenIn(int row) {
		for (int cell = row * 9; cell < row * 9 + 9; cell++) {
			if (app.puzzleData.charAt(cell) != '0') return cell;
		}
		throw new AssertionError("no given in row " + row);
	}

	@Test
	public void digitsFillClearAndGivensStay() {
		int blank = blankIn(1), given = givenIn(1);
		moveTo(blank);
		key('5');
		assertEquals(5, cells("cellValues")[blank]);
		key('0');
		assertEquals(0, cells("cellValues")[blank]);
		moveTo(given);
		// Types a digit other than the given's own, so any change to the given would show.
		key(app.puzzleData.charAt(given) == '9' ? '1' : '9');
		assertEquals(app.puzzleData.charAt(given) - '0', cells("cellValues")[given]);
		// A cellLocked value of 1 marks a given.
		assertEquals(1, cells("cellLocked")[given]);
		moveTo(40);
		action(Canvas.UP);
		// From the centre cell 40, UP subtracts a row: 40 - 9 = 31.
		assertEquals(31, field(app.gameController, "selectedCell"));
		action(Canvas.LEFT);
		assertEquals(30, field(app.gameController, "selectedCell"));
		moveTo(0);
		action(Canvas.LEFT);
		// LEFT from cell 0 wraps to the end of the same row (cell 8), not to the previous row.
		assertEquals(8, field(app.gameController, "selectedCell"));
	}

	@Test
	public void markModeAndLockedMode() {
		int blank = blankIn(2);
		moveTo(blank);
		// The first '#' switches digits to marks.
		key('#');
		key('3');
		key('7');
		key('3');
		int[] marks = ((int[][]) field(app.gameController, "cellMarks"))[blank];
		// 3 goes into slot 0, 7 into slot 1, and the second 3 clears slot 0, so 7 keeps its slot.
		assertArrayEquals(new int[] {0, 7, 0, 0}, marks);
		assertEquals(0, cells("cellValues")[blank]);
		for (char digit = '1'; digit <= '5'; digit++) key(digit); // a fifth mark finds no room
		// 1 fills the free slot 0, 2 and 3 fill slots 2 and 3, and 4 and 5 are dropped.
		assertArrayEquals(new int[] {1, 7, 2, 3}, marks);
		key('0');
		assertArrayEquals(new int[] {0, 0, 0, 0}, marks);
		// In the second mode, 2, 4, 6 and 8 move the cursor: 6 then 8 take it from 40 to 41 to 50,
		// then 4 and 2, 2 take it to 49, 40 and 31.
		key('#');
		moveTo(40);
		int[] values = cells("cellValues").clone();
		key('6');
		key('8');
		assertEquals(50, field(app.gameController, "selectedCell"));
		key('4');
		key('2');
		key('2');
		assertEquals(31, field(app.gameController, "selectedCell"));
		assertArrayEquals(values, cells("cellValues"));
		key('#');
		assertEquals(0, field(app.gameController, "inputMode"));
	}

	@Test
	public void checkFlagsDuplicatesAndCheatFlagsWrongCells() throws Exception {
		int blank = blankIn(3), given = givenIn(3);
		moveTo(blank);
		// Typing a digit already given in the same row makes a row duplicate.
		key(app.puzzleData.charAt(given));
		long start = app.gameController.startMillis;
		key('*');
		assertSame(app.gameCanvas.CHECK_COMMAND, field(app.gameCanvas, "rightCommand"));
		rightSoftKey();
		// A checked duplicate gets flag 2, while the given it repeats keeps 1.
		assertEquals(2, cells("cellLocked")[blank]);
		assertEquals(1, cells("cellLocked")[given]);
		// Check costs one minute by moving startMillis back 60000 ms.
		assertEquals(start - 60000, app.gameController.startMillis);
		key('*');
		assertSame(app.gameCanvas.CHEAT_COMMAND, field(app.gameCanvas, "rightCommand"));
		rightSoftKey();
		assertEquals(3, cells("cellLocked")[blank]);
		// Cheat flags the wrong cell with 3 and costs five more minutes, 360000 ms in all.
		assertEquals(start - 360000, app.gameController.startMillis);
		waitFor(() -> app.gameController.elapsedSeconds >= 360);
	}

	/** A blank cell below row 3, a digit given in its column or its block alone, and that given's cell */
	static int[] duplicateIn(boolean inBlock) {
		for (int cell = 36; cell < 81; cell++) {
			for (char digit = '1'; digit <= '9' && app.puzzleData.charAt(cell) == '0'; digit++) {
				int row = -1, column = -1, block = -1;
				for (int other = 0; other < 81; other++) {
					if (app.puzzleData.charAt(other) != digit) continue;
					if (other / 9 == cell / 9) row = other;
					if (other % 9 == cell % 9) column = other;
					// Same block means the same band of three rows (cell / 27) and the same stack
					// of three columns (cell % 9 / 3); cell 40, for example, is band 1, stack 1.
					if (other / 27 == cell / 27 && other % 9 / 3 == cell % 9 / 3) block = other;
				}
				// No copy may sit in the row, and exactly one of column or block must hold one, as
				// inBlock asks.
				if (row < 0 && (inBlock ? block >= 0 && column < 0 : column >= 0 && block < 0)) {
					return new int[] {cell, digit, inBlock ? block : column};
				}
			}
		}
		throw new AssertionError("no such cell");
	}

	@Test
	public void checkFlagsColumnAndBlockDuplicatesButNeverGivens() throws Exception {
		for (boolean inBlock : new boolean[] {false, true}) {
			int[] found = duplicateIn(inBlock);
			moveTo(found[0]);
			key(found[1]);
			// Presses '*' as often as needed, since the right command cycles through several.
			pressUntil('*', () -> field(app.gameCanvas, "rightCommand") == app.gameCanvas.CHECK_COMMAND);
			rightSoftKey();
			assertEquals(2, cells("cellLocked")[found[0]]);
			assertEquals(1, cells("cellLocked")[found[2]]);
			// Clears the digit so it cannot form a duplicate for the next pass.
			key('0');
		}
	}
}
