/*
 * Drives the MIDlet through the harness to solve puzzles and checks the solve records and the
 * choice of next puzzle. Tests run in name order on one shared app, so b continues from the state
 * a leaves: puzzle 0 solved and puzzle 1 current.
 */
package sudoku;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SolveTest extends MidletHarness {

	@Test
	public void a_solvingRecordsTheSolveAndMovesOn() throws Exception {
		startAtMenu();
		playFromMenu();
		key('*');
		rightSoftKey(); // Check: a minute's penalty gives a best time to record
		solveBoard(app.solutionData);
		assertTrue(app.solved[0]);
		assertTrue((Boolean) field(app.gameController, "puzzleSolved"));
		assertEquals(1, app.solvedCounts[0]);
		assertTrue(app.bestTimes[0] >= 60);
		assertEquals(app.bestTimes[0], app.elapsedTimes[0]);
		assertEquals(1, app.currentIndex);
		// Clearing the flag and then calling loadStats shows that the solved state comes back from
		// what was saved, not from memory.
		app.solved[0] = false;
		app.loadStats();
		assertTrue(app.solved[0]);
		assertEquals(1, app.currentIndex);
	}

	@Test
	public void b_allTenSolvedLeavesNoMorePuzzles() throws Exception {
		// The count starts at 1 because test a already solved puzzle 0, and each pass expects the
		// menu to offer puzzle c next.
		for (int c = 1; c < Sudoku.puzzleCount; c++) {
			leaveToMenu();
			assertEquals(c, app.currentIndex);
			playFromMenu();
			solveBoard(app.solutionData);
		}
		leaveToMenu();
		playFromMenu();
		assertTrue(app.gameController.statusMessage.startsWith("No more puzzles"));
	}
}
