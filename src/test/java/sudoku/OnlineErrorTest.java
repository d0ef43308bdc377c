/*
 * Runs in name order on one MIDlet and server and checks that server errors show a page with Back,
 * that a slow poll leaves a single worker, and that a stopped server is reported in the game.
 */
package sudoku;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineErrorTest extends MidletHarness {


	@BeforeClass
	public static void start() throws Exception {
		startServer();
		startAtMenu();
	}

	static void logIn(String name, String password, String gameId) throws Exception {
		pickMenuItem(1); // Play online
		submitForm(app.gameCanvas.OK_COMMAND, name, password, gameId);
	}

	static void waitForPage(String text) throws Exception {
		waitFor(() -> text.equals(field(app.puzzleMenu, "pageText")));
		// An error page offers Back, which returns to the menu with Select.
		assertSame(app.gameCanvas.BACK_COMMAND, field(app.gameCanvas, "leftCommand"));
		leftSoftKey();
		assertSame(app.gameCanvas.SELECT_COMMAND, field(app.gameCanvas, "leftCommand"));
	}

	@Test
	public void a_missingGameIdAndWrongPasswordShowTheServersMessage() throws Exception {
		logIn("carol", "carolpw", "");
		waitForPage("Enter the ID of the game to join.");
		// Login succeeds and stores an 8-character token, and only the empty game ID is refused.
		assertEquals(8, app.gameController.playerToken.length());
		logIn("carol", "other", "g2");
		waitForPage("Wrong password for carol.");
	}

	@Test
	public void b_aSlowAnswerLeavesOneWorker() throws Exception {
		logIn("carol", "carolpw", "g2");
		waitForBoard();
		waitFor(() -> field(app.gameController, "acceptingInput").equals(true));
		Object first = field(app.gameController, "workerThread");
		synchronized (server) {
			// The next poll waits here past the timeout, and tick starts another worker
			Thread.sleep(GameController.TIMEOUT_MS + 3000);
		}
		// The slow answer made the controller start a new worker thread.
		assertNotSame(first, field(app.gameController, "workerThread"));
		// After the blocked poll returns, only one thread is still inside GameController.run.
		waitFor(() -> Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(frame -> (frame.getClassName() + "." + frame.getMethodName()).equals("sudoku.GameController.run"))).count() == 1);
	}

	@Test
	public void c_serverDownShowsTheProblemInTheGame() throws Exception {
		server.stop();
		// Once the server stops, the game's status line reports the failure.
		waitFor(() -> app.gameController.statusMessage.contains("Problem talking to server"));
	}
}
