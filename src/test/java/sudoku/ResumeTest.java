/*
 * Checks that leaving to the menu saves digits, marks and time, and that Play resumes them without
 * counting a new start.
 */
package sudoku;

import static org.junit.Assert.*;

import org.junit.Test;

public class ResumeTest extends MidletHarness {

	@Test
	public void menuSavesAndPlayResumes() throws Exception {
		startAtMenu();
		playFromMenu();
		int digitCell = app.puzzleData.indexOf('0');
		// The second blank cell holds the mark.
		int markCell = app.puzzleData.indexOf('0', digitCell + 1);
		moveTo(digitCell);
		key('4');
		moveTo(markCell);
		key('#');
		key('6');
		waitFor(() -> app.gameController.elapsedSeconds >= 1);
		leaveToMenu();
		int seconds = app.elapsedTimes[0];
		assertTrue(seconds >= 1);
		app.loadPuzzles(0);
		assertEquals('4', app.startData.charAt(digitCell));
		// Marks are saved four digits per cell, so a single mark 6 reads "6000".
		assertEquals("6000", app.savedData.substring(markCell * 4, markCell * 4 + 4));

		playFromMenu();
		assertEquals(4, cells("cellValues")[digitCell]);
		assertEquals(6, ((int[][]) field(app.gameController, "cellMarks"))[markCell][0]);
		assertTrue(app.gameController.elapsedSeconds >= seconds);
		// Resuming does not count as another start.
		assertEquals(1, app.startedCounts[0]);
	}
}
