package sudoku;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import service.StandInServer;

/** Starts the real MIDlet headless in this JVM and drives it as a user does. */
abstract class MidletHarness {

	static Sudoku app;
	static StandInServer server;

	/** Start the stand-in server on a free port, and point the JVM's HTTP proxy at it */
	static void startServer() throws Exception {
		server = StandInServer.start(0);
		// The MIDlet's HTTP connections go through the JVM proxy, so whatever host it names
		// reaches the test server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.port()));
	}

	static void startMidlet() throws Exception {
		// "--rms memory" keeps record stores in memory rather than on disk.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "sudoku.Sudoku"});
		// The MIDlet becomes current before its gameController is set, so both are awaited.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Sudoku && ((Sudoku) MIDletBridge.getCurrentMIDlet()).gameController != null);
		app = (Sudoku) MIDletBridge.getCurrentMIDlet();
	}

	/** Start the MIDlet and skip its splash page with a key */
	static void startAtMenu() throws Exception {
		startMidlet();
		// Page 1 is the splash page.
		waitFor(() -> field(app.puzzleMenu, "page").equals(1));
		key('5');
		// The Select command shows that the menu is up.
		waitFor(() -> app.gameCanvas.SELECT_COMMAND == field(app.gameCanvas, "leftCommand"));
	}

	static void key(int keyCode) {
		app.gameCanvas.keyPressed(keyCode);
	}

	/** Press a key until the condition holds: the board drops keys while it takes a server's answer */
	static void pressUntil(int keyCode, Callable<Boolean> condition) throws Exception {
		waitFor(() -> {
			// The key is pressed only while the condition fails, so it is not pressed past the
			// point sought.
			if (!condition.call()) key(keyCode);
			return condition.call();
		});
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
		int count = (Integer) field(app.puzzleMenu, "ITEM_COUNT");
		while ((Integer) field(app.puzzleMenu, "selected") != (index + count) % count) action(Canvas.DOWN);
		leftSoftKey();
	}

	/** Play the current puzzle from the menu and wait until the board takes keys */
	static void playFromMenu() throws Exception {
		pickMenuItem(0);
		waitForBoard();
	}

	/** Press Menu on the board and wait until the menu is shown and still */
	static void leaveToMenu() throws Exception {
		leftSoftKey();
		// The menu slides in, so wait until the slide is done as well.
		waitFor(() -> app.gameCanvas.selectedScreen == GameCanvas.SCREEN_GOTO && !app.gameCanvas.sliding);
	}

	static void waitForBoard() throws Exception {
		waitFor(() -> app.gameCanvas.selectedScreen == GameCanvas.SCREEN_BOARD
				&& field(app.gameController, "inTransition").equals(false));
	}

	/** Move the board's cursor with the arrow keys */
	static void moveTo(int cell) {
		// Column first, then row, with at most 9 presses each, so a dropped key cannot loop
		// forever.
		for (int c = 0; c < 9 && (Integer) field(app.gameController, "selectedCell") % 9 != cell % 9; c++) action(Canvas.RIGHT);
		for (int c = 0; c < 9 && (Integer) field(app.gameController, "selectedCell") / 9 != cell / 9; c++) action(Canvas.DOWN);
	}

	/** Type the solution into every cell that does not hold it yet */
	static void solveBoard(String solution) {
		for (int cell = 0; cell < 81 && !(Boolean) field(app.gameController, "puzzleSolved"); cell++) {
			if (cells("cellValues")[cell] != solution.charAt(cell) - '0') {
				moveTo(cell);
				// The digit is typed only if the cursor got there, and otherwise the cell is
				// skipped. Callers that must finish retry inside waitFor.
				if (field(app.gameController, "selectedCell").equals(cell)) key(solution.charAt(cell));
			}
		}
	}

	static Object field(Object owner, String name) {
		// Walks up the superclasses to reach inherited private fields. Static fields are read
		// through the instance too.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException ex) {
				// look in the superclass
			} catch (IllegalAccessException ex) {
				throw new RuntimeException(ex);
			}
		}
		throw new RuntimeException("no field " + name);
	}

	/** The form on the display, once it is shown */
	static Form currentForm() throws Exception {
		waitFor(() -> app.display.getCurrent() instanceof Form);
		return (Form) app.display.getCurrent();
	}

	/** Fill the shown form's text fields, press one of its commands as the platform does, and wait until it goes */
	static void submitForm(Command command, String... texts) throws Exception {
		Form form = currentForm();
		for (int c = 0; c < texts.length; c++) ((TextField) form.get(c)).setString(texts[c]);
		((CommandListener) field(form, "listener")).commandAction(command, form);
		waitFor(() -> app.display.getCurrent() != form);
	}

	static int[] cells(String name) {
		return (int[]) field(app.gameController, name);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 15 s, checking every 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
