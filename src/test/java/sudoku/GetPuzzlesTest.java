/*
 * Checks that fetching puzzles refills only the solved slots, numbering each new level after the
 * highest existing one of its difficulty, and that play continues correctly afterwards. The server
 * starts before the MIDlet, so its requests go through the proxy.
 */
package sudoku;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GetPuzzlesTest extends MidletHarness {

	@BeforeClass
	public static void start() throws Exception {
		startServer();
		startAtMenu();
	}

	static void getPuzzles(String answer) throws Exception {
		pickMenuItem(2); // Get puzzles
		waitFor(() -> ((String) field(app.puzzleMenu, "pageText")).contains(answer));
		leftSoftKey(); // Back
	}

	static void solveFromMenu() throws Exception {
		playFromMenu();
		solveBoard(app.solutionData);
		leaveToMenu();
	}

	@Test
	public void solvedSlotsAndOnlyThoseGetNewPuzzlesThatPlay() throws Exception {
		// With no slot solved, the server refuses.
		getPuzzles("Solve a puzzle first");
		for (int c = 0; c < 9; c++) solveFromMenu();
		// Slot 9 is the unsolved current puzzle and must survive the download.
		app.loadPuzzles(9);
		String last = app.puzzleData;

		getPuzzles("9 puzzles downloaded");
		for (int slot = 0; slot < 9; slot++) {
			assertFalse(app.solved[slot]);
			assertEquals(0, app.elapsedTimes[slot]);
			assertEquals(slot % 5 + 1, app.difficulties[slot]);
		}
		// Each new level number is one above the highest number held for that difficulty.
		assertEquals(3, app.levelNumbers[0]); // level 1 had 1-0001 and 1-0002
		assertEquals(2, app.levelNumbers[4]); // level 5 had 5-0001 only
		app.loadPuzzles(9);
		assertEquals(last, app.puzzleData);
		// The current puzzle was unsolved, so the index stays at 9.
		assertEquals(9, app.currentIndex);

		solveFromMenu();
		assertEquals(0, app.currentIndex);
		playFromMenu();
		app.loadPuzzles(0);
		assertEquals(app.blankCounts[0], app.gameController.countBlanks(app.puzzleData));
		solveBoard(app.solutionData);
		assertTrue(app.solved[0]);
		assertEquals(1, app.currentIndex);
	}
}
