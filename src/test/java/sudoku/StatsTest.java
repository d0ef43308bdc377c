/*
 * Checks the Stats pages and the Share action against a local server. The start method first
 * solves one level-1 puzzle with a minute's Check penalty. Tests run in name order on one shared
 * app. Test b shares from the Level 1 page that a ends on, and c moves down to level 2 from the
 * page b leaves open. The page helper reads the canvas text, in which '|' separates the lines.
 */
package sudoku;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatsTest extends MidletHarness {

	@BeforeClass
	public static void start() throws Exception {
		startServer();
		startAtMenu();
		playFromMenu();
		key('*');
		rightSoftKey(); // Check: a minute's penalty
		solveBoard(app.solutionData);
		leaveToMenu();
	}

	static String page() {
		return (String) field(app.puzzleMenu, "pageText");
	}

	@Test
	public void a_statsShowEachLevelsFigures() throws Exception {
		pickMenuItem(3); // Stats
		assertSame(app.gameCanvas.SHARE_COMMAND, field(app.gameCanvas, "leftCommand"));
		assertSame(app.gameCanvas.BACK_COMMAND, field(app.gameCanvas, "rightCommand"));
		// Best and total time both match 1:0x because the penalty adds 60 seconds and the solve
		// itself takes under ten seconds.
		assertTrue(page(), page().matches("Level 1\\|\\|Started: 1\\|Solved: 1\\|Best time: 1:0\\d\\|Total time: 1:0\\d\\|\\|Last result:\\|-"));
		action(Canvas.DOWN);
		assertTrue(page(), page().startsWith("Level 2||Started: 0|Solved: 0|Best time: 0:00|"));
		key('2');
		assertTrue(page(), page().startsWith("Level 1|"));
	}

	@Test
	public void b_shareStoresTheRankAsTheLastResult() throws Exception {
		leftSoftKey(); // Share
		waitFor(() -> page().startsWith("Level 1 best"));
		assertEquals("Rank 1 of 1", app.lastResult);
		assertTrue(page(), page().matches("Level 1 best: 1:0\\d by Guest\\|\\|Your best: 1:0\\d"));
		leftSoftKey(); // Back
		pickMenuItem(3);
		assertTrue(page(), page().endsWith("Last result:|Rank 1 of 1"));
		// Blanking lastResult before loadStats proves the rank was saved, not just held in memory.
		app.lastResult = "";
		app.loadStats();
		assertEquals("Rank 1 of 1", app.lastResult);
	}

	@Test
	public void c_aLevelWithNoSolveShowsTheServersMessage() throws Exception {
		action(Canvas.DOWN);
		leftSoftKey(); // Share
		waitFor(() -> page().equals("Solve a puzzle of level 2 before sharing its score."));
		// A refused share leaves the earlier lastResult in place.
		assertEquals("Rank 1 of 1", app.lastResult);
	}
}
