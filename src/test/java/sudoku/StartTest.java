package sudoku;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends MidletHarness {

	@Test
	public void splashThenMenu() throws Exception {
		startMidlet();
		assertEquals(GameCanvas.SCREEN_GOTO, app.gameCanvas.selectedScreen);
		assertNull(field(app.gameCanvas, "leftCommand"));
		long start = System.currentTimeMillis();
		waitFor(() -> field(app.gameCanvas, "leftCommand") == app.gameCanvas.SELECT_COMMAND);
		assertSame(app.gameCanvas.EXIT_COMMAND, field(app.gameCanvas, "rightCommand"));
		assertTrue(System.currentTimeMillis() - start > 2500);
	}
}
