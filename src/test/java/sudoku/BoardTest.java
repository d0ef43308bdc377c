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
		key(app.puzzleData.charAt(given) == '9' ? '1' : '9');
		assertEquals(app.puzzleData.charAt(given) - '0', cells("cellValues")[given]);
		assertEquals(1, cells("cellLocked")[given]);
		moveTo(40);
		action(Canvas.UP);
		assertEquals(31, field(app.stats, "selectedCell"));
		action(Canvas.LEFT);
		assertEquals(30, field(app.stats, "selectedCell"));
		moveTo(0);
		action(Canvas.LEFT);
		assertEquals(8, field(app.stats, "selectedCell"));
	}

	@Test
	public void markModeAndLockedMode() {
		int blank = blankIn(2);
		moveTo(blank);
		key('#');
		key('3');
		key('7');
		key('3');
		int[] marks = ((int[][]) field(app.stats, "cellMarks"))[blank];
		assertArrayEquals(new int[] {0, 7, 0, 0}, marks);
		assertEquals(0, cells("cellValues")[blank]);
		key('#');
		moveTo(40);
		int[] values = cells("cellValues").clone();
		key('6');
		key('8');
		assertEquals(50, field(app.stats, "selectedCell"));
		key('4');
		key('2');
		key('2');
		assertEquals(31, field(app.stats, "selectedCell"));
		assertArrayEquals(values, cells("cellValues"));
		key('#');
		assertEquals(0, field(app.stats, "inputMode"));
	}

	@Test
	public void checkFlagsDuplicatesAndCheatFlagsWrongCells() throws Exception {
		int blank = blankIn(3), given = givenIn(3);
		moveTo(blank);
		key(app.puzzleData.charAt(given));
		long start = app.stats.startMillis;
		key('*');
		assertSame(app.gameCanvas.CHECK_COMMAND, field(app.gameCanvas, "rightCommand"));
		rightSoftKey();
		assertEquals(2, cells("cellLocked")[blank]);
		assertEquals(1, cells("cellLocked")[given]);
		assertEquals(start - 60000, app.stats.startMillis);
		key('*');
		assertSame(app.gameCanvas.CHEAT_COMMAND, field(app.gameCanvas, "rightCommand"));
		rightSoftKey();
		assertEquals(3, cells("cellLocked")[blank]);
		assertEquals(start - 360000, app.stats.startMillis);
		waitFor(() -> app.stats.elapsedSeconds >= 360);
	}
}
