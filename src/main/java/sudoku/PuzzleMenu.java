package sudoku;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The menu screen: the splash page, the main menu and the pages its items open. Everything is
 * drawn with the canvas's own primitives into its buffer, in the same 176x220 area as the board.
 */
public class PuzzleMenu implements CommandListener {

	private static final int PAGE_NONE = 0, PAGE_SPLASH = 1, PAGE_MENU = 2;
	
	private static final int ITEM_PLAY = 0, ITEM_SOUND = 1, ITEM_EXIT = 2, ITEM_COUNT = 3;
	
	// The logo track's length, during which the splash page is shown
	private static final int splashMs = 3250;
	
	private Sudoku app;
	private GameCanvas canvas;
	
	private int page = PAGE_NONE;
	private int selected = 0;
	private int splashTime = 0;
	
	// The soft commands this screen put on the canvas
	private Command leftCommand, rightCommand;
	
	public PuzzleMenu(Sudoku app) {
		this.app = app;
		canvas = app.gameCanvas;
	}
	
	/** Route the canvas's keys, soft keys and ticks to this screen */
	public void attach() {
		canvas.selectedScreen = GameCanvas.SCREEN_GOTO;
	}
	
	/** Show the title page until the logo track ends or a key is pressed */
	public void showSplash() {
		page = PAGE_SPLASH;
		splashTime = 0;
		drawPage("SUDOKU", "Sudoku||Version " + Sudoku.version, -1);
	}
	
	/** Show the main menu, sliding it in when asked */
	public void showMenu(boolean slide) {
		attach();
		page = PAGE_MENU;
		setCommands(canvas.SELECT_COMMAND, canvas.EXIT_COMMAND);
		drawMenu();
		if (slide) canvas.startSlide(1, 0);
	}
	
	public void onKey(int keyCode, int gameAction) {
		if (page == PAGE_SPLASH) {
			showMenu(false);
		} else if (page == PAGE_MENU) {
			if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
				selected = (selected + ITEM_COUNT - 1) % ITEM_COUNT;
				drawMenu();
			} else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
				selected = (selected + 1) % ITEM_COUNT;
				drawMenu();
			} else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
				pick();
			}
		}
	}
	
	public void commandAction(Command command, Displayable displayable) {
		if (command == canvas.SELECT_COMMAND) {
			pick();
		} else if (command == canvas.EXIT_COMMAND) {
			Sudoku.exitApp();
		}
	}
	
	/** The per-tick work: count down the splash page */
	public void updateFrame() {
		if (page == PAGE_SPLASH) {
			splashTime += canvas.tickPeriod;
			if (splashTime >= splashMs) showMenu(false);
		}
	}
	
	/** Left-pad text to the given length, e.g. ("7", 4, '0') gives "0007" */
	public String padText(String text, int length, char pad) {
		while (text.length() < length) text = pad + text;
		return text;
	}
	
	private void pick() {
		switch (selected) {
		case ITEM_PLAY:
			setCommands(null, null);
			page = PAGE_NONE;
			app.stats.online = false;
			app.stats.startGame("", "");
			break;
		case ITEM_SOUND:
			app.soundEnabled = !app.soundEnabled;
			if (!app.soundEnabled) app.stopMusic();
			app.saveStats();
			drawMenu();
			break;
		case ITEM_EXIT:
			Sudoku.exitApp();
			break;
		}
	}
	
	private void setCommands(Command left, Command right) {
		canvas.removeCommand(leftCommand);
		canvas.removeCommand(rightCommand);
		leftCommand = left;
		rightCommand = right;
		if (left != null) canvas.addCommand(left);
		if (right != null) canvas.addCommand(right);
	}
	
	private void drawMenu() {
		String[] items = new String[ITEM_COUNT];
		items[ITEM_PLAY] = "Play " + app.difficulties[app.currentIndex] + "-"
				+ padText(Integer.toString(app.levelNumbers[app.currentIndex]), 4, '0');
		items[ITEM_SOUND] = "Sound: " + (app.soundEnabled ? "On" : "Off");
		items[ITEM_EXIT] = "Exit";
		String text = "";
		for (int c = 0; c < ITEM_COUNT; c++) text = text + "`" + items[c] + "|";
		drawPage("MAIN MENU", text, selected);
	}
	
	/** Draw a titled page of wrapped text, highlighting one line, and show it */
	private void drawPage(String title, String text, int highlight) {
		int x = Math.max(0, (canvas.screenWidth - 176) / 2);
		int y = Math.max(0, (canvas.screenHeight - 220) / 2);
		int w = Math.min(canvas.screenWidth, 176);
		int h = Math.min(canvas.screenHeight, 220) - GameController.PANEL_TITLE_HEIGHT;
		canvas.showDialogBox(176, 220);
		canvas.drawTitledPanel(x, y, w, GameController.PANEL_TITLE_HEIGHT, title);
		canvas.drawPanel(x, y + GameController.PANEL_TITLE_HEIGHT, w, h, false);
		canvas.setFontIndexes(0, 1);
		canvas.setHighlightColors(0x706870, 0xf0b125);
		canvas.setHighlight(highlight, highlight);
		canvas.drawWrappedText(text, x + 6, y + GameController.PANEL_TITLE_HEIGHT + 8, w - 12, h - 12, 0,
				GameCanvas.ALIGN_CENTER);
		canvas.repaint();
	}
}
