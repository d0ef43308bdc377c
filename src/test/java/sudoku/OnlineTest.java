/*
 * Plays one online game in name order against the server, with bob as a second player who sends
 * requests directly through ServerClient. Alice's moves, IMs and departure are checked from bob's
 * polls, and bob's message and the final figures are checked on alice's board. gameUrl and gameKey
 * come from the first test, bobLog grows across polls, and test e_ relies on the wrong digit
 * entered in b_.
 */
package sudoku;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest extends MidletHarness {

	// Another player in the same game, through the protocol's own client
	static ServerClient bob = new ServerClient();
	static String gameUrl, gameKey, bobBoard, bobStats, bobLog = "";

	@BeforeClass
	public static void start() throws Exception {
		startServer();
		startAtMenu();
		// -3 is IM texts; the first text is set to "Good luck!" and the rest are left empty.
		pickMenuItem(-3); // IM texts
		submitForm(app.gameCanvas.OK_COMMAND, "Good luck!", "", "", "", "");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	static void join(String password) throws Exception {
		pickMenuItem(1); // Play online
		submitForm(app.gameCanvas.OK_COMMAND, "alice", password, "gx1");
		waitForBoard();
		waitFor(() -> app.gameController.statusMessage.length() == 0 && field(app.gameController, "acceptingInput").equals(true));
	}

	/** Bob's poll: the board, the players' figures and the log so far */
	static void bobPoll(String moves) {
		// A poll is "2|" followed by bob's moves, and its answer is read field by field in this
		// order.
		assertEquals(0, bob.sendRequest(gameUrl, gameKey, "2|" + moves));
		bob.nextText();
		bobBoard = bob.nextText();
		bob.nextText();
		for (int c = 0; c < 3; c++) bob.nextInt();
		// Log entries arrive as name and text pairs and are appended, so bobLog keeps every line
		// seen so far.
		for (int c = bob.nextInt(); c > 0; c--) bobLog += bob.nextText() + ": " + bob.nextText() + "\n";
		bobStats = "";
		// Each player's figures are a name followed by right and wrong counts, such as "alice
		// 1/1".
		for (int c = bob.nextInt(); c > 0; c--) bobStats += bob.nextText() + " " + bob.nextInt() + "/" + bob.nextInt() + "\n";
	}

	static String solution() {
		// Reads game gx1's solution from the server's games map.
		return (String) field(((java.util.Map<?, ?>) field(server, "games")).get("gx1"), "solution");
	}

	@Test
	public void a_logInAndJoinFromTheForm() throws Exception {
		join("secret");
		assertEquals("alice", app.gameController.playerName);
		assertEquals(8, app.gameController.playerToken.length());
		assertSame(app.gameCanvas.MENU_COMMAND, field(app.gameCanvas, "leftCommand"));

		// Bob logs in with an empty ID, skips his ID and token, and selects gx1 with his session.
		assertEquals(0, bob.authenticate("", Sudoku.encodedString, "bob", "bobpass", Sudoku.version, "test"));
		bob.nextText();
		bob.nextText();
		assertEquals(0, bob.selectGame(bob.nextText(), "gx1"));
		gameUrl = bob.nextText();
		gameKey = bob.nextText();
		// A "0|" request returns the puzzle label and board, which must match alice's.
		assertEquals(0, bob.sendRequest(gameUrl, gameKey, "0|"));
		assertEquals(field(app.gameController, "puzzleLabel"), bob.nextText());
		String board = bob.nextText();
		for (int cell = 0; cell < 81; cell++) assertEquals(board.charAt(cell) - '0', cells("cellValues")[cell]);
	}

	/** Type a digit into a cell, again where a poll's answer took it back, until the condition holds */
	static void enter(int cell, char digit, Callable<Boolean> done) throws Exception {
		// Retries because a poll answer can take a typed digit back.
		waitFor(() -> {
			if (cells("cellValues")[cell] != digit - '0') {
				moveTo(cell);
				if (field(app.gameController, "selectedCell").equals(cell)) key(digit);
			}
			return done.call();
		});
	}

	@Test
	public void b_digitsReachTheServerAndWrongOnesComeBackFlagged() throws Exception {
		String solution = solution();
		int right, wrong;
		for (right = 0; cells("cellValues")[right] != 0; right++);
		// The next blank cell after the first one.
		for (wrong = right + 1; cells("cellValues")[wrong] != 0; wrong++);
		final int cell = right, other = wrong;
		enter(cell, solution.charAt(cell), () -> {
			bobPoll("");
			return bobBoard.charAt(cell) == solution.charAt(cell);
		});
		// The wrong digit is the solution digit plus one, or 1 in place of 9; the server flags it
		// with 3.
		enter(other, solution.charAt(other) == '9' ? '1' : (char) (solution.charAt(other) + 1),
				() -> cells("cellLocked")[other] == 3);
		bobPoll("");
		// One right and one wrong entry show as alice 1/1.
		assertTrue(bobStats, bobStats.contains("alice 1/1"));
		assertEquals(1, app.startedCounts[(Integer) field(app.gameController, "puzzleIndex")]);
	}

	@Test
	public void c_imsReachTheOtherPlayerAndTheLogViewOpensOnTheirs() throws Exception {
		rightSoftKey(); // SendIM
		submitForm(app.gameCanvas.OK_COMMAND, "hello bob");
		waitFor(() -> {
			bobPoll("");
			return bobLog.contains("alice: hello bob\n");
		});
		rightSoftKey();
		((ChoiceGroup) currentForm().get(1)).setSelectedIndex(1, true);
		submitForm(app.gameCanvas.OK_COMMAND);
		waitFor(() -> {
			bobPoll("");
			return bobLog.contains("alice: Good luck!\n");
		});

		bobPoll("hi alice~");
		pressUntil('*', () -> field(app.gameCanvas, "rightCommand") == app.gameCanvas.VIEW_IM_COMMAND);
		// The game log puts '|' between a sender and the text.
		waitFor(() -> ((String) field(app.gameController, "gameLogText")).contains("bob:|hi alice"));
		rightSoftKey();
		assertEquals(true, field(app.gameController, "showingOverlay"));
		assertTrue(((String) field(app.gameController, "overlayText")).contains("bob:|hi alice"));
		leftSoftKey(); // Back
		assertEquals(false, field(app.gameController, "showingOverlay"));
		// Cycles back to SendIM for the next test.
		pressUntil('*', () -> field(app.gameCanvas, "rightCommand") == app.gameCanvas.SEND_IM_COMMAND);
	}

	@Test
	public void d_menuAsksToConfirmAndOkLeaves() throws Exception {
		leftSoftKey(); // Menu
		// Menu first asks for confirmation in the status line.
		assertTrue(app.gameController.statusMessage.startsWith("Press OK"));
		rightSoftKey(); // OK
		waitFor(() -> app.gameCanvas.selectedScreen == GameCanvas.SCREEN_GOTO);
		waitFor(() -> {
			bobPoll("");
			return bobLog.contains("alice: Left the game.\n");
		});
	}

	@Test
	public void e_solvedGameOffersEachPlayersFigures() throws Exception {
		join("secret");
		// Solves repeatedly, since polls can revert entries.
		waitFor(() -> {
			solveBoard(solution());
			return (Boolean) field(app.gameController, "puzzleSolved");
		});
		pressUntil('*', () -> field(app.gameCanvas, "rightCommand") == app.gameCanvas.STATS_COMMAND);
		rightSoftKey();
		String gameController = (String) field(app.gameController, "overlayText");
		// Alice's one wrong entry from test b_ remains, and bob entered nothing.
		assertTrue(gameController, gameController.matches("`alice\\|Right: \\d+\\|Wrong: 1\\|\\|`bob\\|Right: 0\\|Wrong: 0\\|\\|"));
	}
}
