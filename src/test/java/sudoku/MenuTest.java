/*
 * Tests run in name order on one MIDlet, so b_ uses the menu that a_ started.
 */
package sudoku;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends MidletHarness {

	@Test
	public void a_soundToggleIsSaved() throws Exception {
		startAtMenu();
		assertTrue(app.soundEnabled);
		// -2 is Sound, second from the bottom.
		pickMenuItem(-2);
		assertFalse(app.soundEnabled);
		app.soundEnabled = true;
		app.loadStats();
		// Reloading the stats brings back the saved Off.
		assertFalse(app.soundEnabled);
		pickMenuItem(-2);
		assertTrue(app.soundEnabled);
	}

	@Test
	public void b_exitDestroysTheMidlet() throws Exception {
		pickMenuItem(-1);
		assertNull(app.gameCanvas.tickTimer);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != app);
	}
}
