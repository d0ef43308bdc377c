package sudoku;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet headless in this JVM and drives it as a user does. */
abstract class MidletHarness {

	static Sudoku app;

	static void startMidlet() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "sudoku.Sudoku"});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Sudoku && ((Sudoku) MIDletBridge.getCurrentMIDlet()).stats != null);
		app = (Sudoku) MIDletBridge.getCurrentMIDlet();
	}

	/** Start the MIDlet and skip its splash page with a key */
	static void startAtMenu() throws Exception {
		startMidlet();
		waitFor(() -> field(app.gameEngine, "page").equals(1));
		key('5');
		waitFor(() -> app.gameCanvas.SELECT_COMMAND == field(app.gameCanvas, "leftCommand"));
	}

	static void key(int keyCode) {
		app.gameCanvas.keyPressed(keyCode);
	}

	static void action(int gameAction) {
		key(app.gameCanvas.getKeyCode(gameAction));
	}

	static void leftSoftKey() {
		key(-6);
	}

	static void rightSoftKey() {
		key(-7);
	}

	/** Pick a main menu item by its place: from the top, or from the bottom when negative */
	static void pickMenuItem(int index) {
		int count = (Integer) field(app.gameEngine, "ITEM_COUNT");
		while ((Integer) field(app.gameEngine, "selected") != (index + count) % count) action(Canvas.DOWN);
		leftSoftKey();
	}

	/** Play the current puzzle from the menu and wait until the board takes keys */
	static void playFromMenu() throws Exception {
		pickMenuItem(0);
		waitForBoard();
	}

	static void waitForBoard() throws Exception {
		waitFor(() -> app.gameCanvas.selectedScreen == GameCanvas.SCREEN_BOARD
				&& field(app.stats, "inTransition").equals(false));
	}

	/** Move the board's cursor with the arrow keys */
	static void moveTo(int cell) {
		while ((Integer) field(app.stats, "selectedCell") % 9 != cell % 9) action(Canvas.RIGHT);
		while ((Integer) field(app.stats, "selectedCell") / 9 != cell / 9) action(Canvas.DOWN);
	}

	/** Type the solution into every blank cell, so that the puzzle is solved */
	static void solveBoard() {
		String solution = app.solutionData;
		for (int cell = 0; cell < 81; cell++) {
			if (cells("cellLocked")[cell] != 1 && cells("cellValues")[cell] != solution.charAt(cell) - '0') {
				moveTo(cell);
				key(solution.charAt(cell));
			}
		}
	}

	static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	static int[] cells(String name) {
		return (int[]) field(app.stats, name);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
