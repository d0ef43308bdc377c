package sudoku;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends MidletHarness {

	@Test
	public void splashThenMenu() throws Exception {
		startMidlet();
		assertEquals(GameCanvas.SCREEN_GOTO, app.gameCanvas.selectedScreen);
		// No soft key labels are set while the splash shows.
		assertNull(field(app.gameCanvas, "leftCommand"));
		long start = System.currentTimeMillis();
		waitFor(() -> field(app.gameCanvas, "leftCommand") == app.gameCanvas.SELECT_COMMAND);
		assertSame(app.gameCanvas.EXIT_COMMAND, field(app.gameCanvas, "rightCommand"));
		// The menu commands must not appear until more than 2.5 seconds after the splash is up.
		assertTrue(System.currentTimeMillis() - start > 2500);

		// An interruption hides the canvas; each repaint the platform asks for then must draw the labels
		Form call = new Form("Call");
		app.display.setCurrent(call);
		waitFor(() -> app.display.getCurrent() == call);
		app.display.setCurrent(app.gameCanvas);
		waitFor(() -> app.display.getCurrent() == app.gameCanvas);
		// Two paints in a row, so labels drawn only on the first repaint would fail.
		for (int c = 0; c < 2; c++) assertTrue("paint " + c, labelsPainted());
	}

	/** Paint the canvas on a clear screen as the platform does, and look for label text in the strip */
	static boolean labelsPainted() {
		int w = app.gameCanvas.getWidth(), h = app.gameCanvas.getHeight();
		// A new mutable image starts white, so any black pixel in the strip came from paint.
		Image screen = Image.createImage(w, h);
		app.gameCanvas.paint(screen.getGraphics());
		int[] strip = new int[w * 6];
		// Six rows ending two rows above the bottom edge, where the soft key labels are drawn.
		screen.getRGB(strip, 0, w, 0, h - 8, w, 6);
		// The mask drops alpha, so only the colour has to be black.
		for (int pixel : strip) if ((pixel & 0xffffff) == 0) return true;
		return false;
	}
}
