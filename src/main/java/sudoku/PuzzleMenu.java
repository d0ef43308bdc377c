package sudoku;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The menu screen: the splash page, the main menu and the pages its items open. Everything is
 * drawn with the canvas's own primitives into its buffer, in the same 176x220 area as the board.
 */
public class PuzzleMenu implements CommandListener {

	/**
	 * Pages are plain numbers, so other code can compare against them by value; the splash page
	 * being 1 is one such use.
	 */
	private static final int PAGE_NONE = 0, PAGE_SPLASH = 1, PAGE_MENU = 2, PAGE_INFO = 3, PAGE_STATS = 4;
	
	/**
	 * The item numbers are both the menu's line order and the index of each line in drawMenu's
	 * text. Reordering them moves every item a caller picks by position.
	 */
	private static final int ITEM_PLAY = 0, ITEM_ONLINE = 1, ITEM_PUZZLES = 2, ITEM_STATS = 3, ITEM_IM = 4,
			ITEM_SOUND = 5, ITEM_EXIT = 6, ITEM_COUNT = 7;
	
	// Levels 1 to 5 keep their figures in the local slots 0 to 4
	private static final int levelCount = 5;
	
	// The logo track's length, during which the splash page is shown
	private static final int splashMs = 3250;
	
	private Sudoku app;
	private GameCanvas canvas;
	
	private int page = PAGE_NONE;
	private int selected = 0;
	private int splashTime = 0;
	private int statsLevel = 0;
	
	// The soft commands this screen put on the canvas
	private Command leftCommand, rightCommand;
	
	// The text of the page last drawn
	private String pageText;
	
	// The form an item opened, and its fields
	private Form form;
	private TextField[] fields;
	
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
		// Lines in page text are split at '|', so "||" leaves an empty line between the title and
		// the version.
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
	
	/**
	 * The splash check comes first, so any key, arrows included, skips straight to the menu. On a
	 * page other than the menu or stats, such as the board's or an info page, keys do nothing
	 * here.
	 */
	public void onKey(int keyCode, int gameAction) {
		int step = 0;
		if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
			step = -1;
		} else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
			step = 1;
		}
		if (page == PAGE_SPLASH) {
			showMenu(false);
		} else if (page == PAGE_MENU && step != 0) {
			// Adding ITEM_COUNT first keeps the sum positive, since Java's % keeps the sign. Up
			// from Play gives (0 + 7 - 1) % 7 = 6, wrapping to Exit.
			selected = (selected + ITEM_COUNT + step) % ITEM_COUNT;
			drawMenu();
		} else if (page == PAGE_MENU && (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)) {
			pick();
		} else if (page == PAGE_STATS && step != 0) {
			// Wraps the same way: up from level 1 gives (0 + 5 - 1) % 5 = 4, which is level 5.
			statsLevel = (statsLevel + levelCount + step) % levelCount;
			drawStats();
		}
	}
	
	/**
	 * The shared commands are tested before the form case, so a command the form does not own
	 * never reaches the form branch.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == canvas.SELECT_COMMAND) {
			pick();
		} else if (command == canvas.EXIT_COMMAND) {
			Sudoku.exitApp();
		} else if (command == canvas.BACK_COMMAND) {
			showMenu(false);
		} else if (command == canvas.SHARE_COMMAND) {
			// The Stats item is still selected here, so the worker falls through to share().
			startTask("Share");
		} else if (displayable == form) {
			// Hand the display back first, so the page drawn next is visible.
			app.display.setCurrent(canvas);
			if (command == canvas.CANCEL_COMMAND) {
				showMenu(false);
			} else if (selected == ITEM_IM) {
				for (int c = 0; c < Sudoku.imTextCount; c++) {
					String text = fields[c].getString();
					app.gameController.imTexts[c] = text.length() > 0 ? text : "<none>";
				}
				app.saveStats();
				showMenu(false);
			} else {
				startTask(form.getTitle());
			}
		}
	}
	
	/** The per-tick work: count down the splash page */
	public void updateFrame() {
		if (page == PAGE_SPLASH) {
			// Counts elapsed time in tick periods. At a 50 ms tick, the splash page ends after 65
			// ticks.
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
			// With no page set, onKey ignores keys while the board runs.
			page = PAGE_NONE;
			app.gameController.online = false;
			app.gameController.startGame("", "");
			break;
		case ITEM_ONLINE:
			showForm("Play online", new String[] {"Name:", "Password:", "Game ID:"},
					new String[] {app.gameController.playerName, "", ""}, 1);
			break;
		case ITEM_PUZZLES:
			startTask("Get puzzles");
			break;
		case ITEM_STATS:
			page = PAGE_STATS;
			setCommands(canvas.SHARE_COMMAND, canvas.BACK_COMMAND);
			drawStats();
			break;
		case ITEM_IM:
			String[] texts = new String[Sudoku.imTextCount];
			String[] labels = new String[Sudoku.imTextCount];
			for (int c = 0; c < Sudoku.imTextCount; c++) {
				labels[c] = "IM text " + (c + 1) + ":";
				texts[c] = app.gameController.imTexts[c].equals("<none>") ? "" : app.gameController.imTexts[c];
			}
			showForm("IM texts", labels, texts, -1);
			break;
		case ITEM_SOUND:
			app.soundEnabled = !app.soundEnabled;
			if (!app.soundEnabled) app.stopMusic();
			// Saving makes the choice survive a reload of the stats.
			app.saveStats();
			// Redraw so the item reads "Sound: On" or "Off".
			drawMenu();
			break;
		case ITEM_EXIT:
			Sudoku.exitApp();
			break;
		}
	}
	
	/** Show a form of text fields, one of them a password, with OK and Cancel */
	private void showForm(String title, String[] labels, String[] values, int password) {
		form = new Form(title);
		fields = new TextField[labels.length];
		for (int c = 0; c < labels.length; c++) {
			// Fields hold up to 64 characters. A password index of -1 matches no field, so every
			// field is plain text.
			fields[c] = new TextField(labels[c], values[c], 64, c == password ? TextField.PASSWORD : TextField.ANY);
			form.append(fields[c]);
		}
		form.addCommand(canvas.OK_COMMAND);
		form.addCommand(canvas.CANCEL_COMMAND);
		form.setCommandListener(this);
		app.display.setCurrent(form);
	}
	
	/** Run the picked item's server requests off the event thread */
	private void startTask(String title) {
		// While the request runs, onKey changes nothing and no soft command is on the canvas. So
		// `selected` cannot change before the worker reads it.
		page = PAGE_INFO;
		setCommands(null, null);
		drawPage(title, "Please wait...", -1);
		new Thread() {
			public void run() {
				if (selected == ITEM_ONLINE) {
					playOnline();
				} else if (selected == ITEM_PUZZLES) {
					getPuzzles();
				} else {
					share();
				}
			}
		}.start();
	}
	
	/** Log in, then join the game named on the form */
	private void playOnline() {
		ServerClient client = new ServerClient();
		String name = fields[0].getString();
		int status = client.authenticate(app.gameController.playerId, Sudoku.encodedString, name, fields[1].getString(),
				Sudoku.version, System.getProperty("microedition.platform"));
		// Answer values must be read in the order they arrive: id, token, session.
		if (status == 0) {
			app.gameController.playerName = name;
			app.gameController.playerId = client.nextText();
			app.gameController.playerToken = client.nextText();
			app.gameController.playerSession = client.nextText();
			// The login is saved before the game is chosen, so a failed game selection still keeps
			// it.
			app.saveStats();
			status = client.selectGame(app.gameController.playerSession, client.filterAlphabet(fields[2].getString()));
		}
		if (status == 0) {
			page = PAGE_NONE;
			app.gameController.online = true;
			// The two texts after a successful game selection are passed to startGame.
			app.gameController.startGame(client.nextText(), client.nextText());
		} else {
			showInfo(form.getTitle(), client.getErrorMessage());
		}
	}
	
	/** Download new puzzles into the solved slots */
	private void getPuzzles() {
		// The number of solved slots tells the server how many puzzles can be taken.
		int slots = 0, solvedCount = 0;
		for (int c = 0; c < Sudoku.slotCount; c++) {
			if (app.solved[c]) slots++;
			solvedCount += app.solvedCounts[c];
		}
		ServerClient client = new ServerClient();
		int status = client.downloadGame(Sudoku.version, slots, solvedCount, Sudoku.encodedString,
				app.gameController.playerName, app.gameController.playerToken, app.gameController.playerId, this);
		if (status == 0) {
			int count = client.nextInt();
			int[] difficulties = new int[count];
			for (int c = 0; c < count; c++) difficulties[c] = client.nextInt();
			// Only when the current puzzle is solved does play move to the first new one.
			boolean moveOn = app.solved[app.currentIndex];
			int slot = 0, first = -1;
			for (int c = 0; c < count; c++) {
				while (slot < Sudoku.slotCount && !app.solved[slot]) slot++;
				if (slot == Sudoku.slotCount) break;
				String solution = client.nextText(), start = client.nextText();
				int level = 0;
				// The new level number is one past the highest of that difficulty, counting the
				// slot about to be replaced. Slots filled earlier in this loop count too, so two
				// new puzzles of one difficulty get successive numbers.
				for (int d = 0; d < Sudoku.slotCount; d++) {
					if (app.difficulties[d] == difficulties[c]) level = Math.max(level, app.levelNumbers[d]);
				}
				app.savePuzzle(slot, start, solution, "", "");
				app.solved[slot] = false;
				app.elapsedTimes[slot] = 0;
				app.difficulties[slot] = difficulties[c];
				app.levelNumbers[slot] = level + 1;
				app.blankCounts[slot] = app.gameController.countBlanks(start);
				if (first < 0) first = slot;
			}
			if (moveOn && first >= 0) app.currentIndex = first;
			app.saveStats();
		}
		// Success and failure both end on an answer page with Back.
		showAnswer("Get puzzles", client, status);
	}
	
	/** Share the best time of the level on the stats page */
	private void share() {
		ServerClient client = new ServerClient();
		int status = client.submitScore(Integer.toString(statsLevel + 1), (int) app.bestTimes[statsLevel],
				app.solvedCounts[statsLevel], Sudoku.encodedString, app.gameController.playerName, app.gameController.playerToken,
				app.gameController.playerId);
		if (status == 0) {
			// The server's title becomes the "Last result" line on the stats page.
			app.lastResult = client.getTitle();
			app.saveStats();
		}
		showAnswer("Share", client, status);
	}
	
	/** Show a server's answer page, or its error message */
	private void showAnswer(String title, ServerClient client, int status) {
		if (status == 0) {
			showInfo(client.getTitle(), client.getSubtitle() + "||" + client.getDetail());
		} else {
			showInfo(title, client.getErrorMessage());
		}
	}
	
	/** Show a page of text with Back to the menu */
	private void showInfo(String title, String text) {
		page = PAGE_INFO;
		setCommands(canvas.BACK_COMMAND, null);
		drawPage(title, text, -1);
	}
	
	/**
	 * Only the commands this screen added are removed, so commands that others put on the canvas
	 * stay.
	 */
	private void setCommands(Command left, Command right) {
		canvas.removeCommand(leftCommand);
		canvas.removeCommand(rightCommand);
		leftCommand = left;
		rightCommand = right;
		if (left != null) canvas.addCommand(left);
		if (right != null) canvas.addCommand(right);
	}
	
	private void drawStats() {
		drawPage("STATS", "Level " + (statsLevel + 1) + "||Started: " + app.startedCounts[statsLevel]
				+ "|Solved: " + app.solvedCounts[statsLevel] + "|Best time: " + clock(app.bestTimes[statsLevel])
				+ "|Total time: " + clock(app.totalTimes[statsLevel]) + "||Last result:|" + app.lastResult, -1);
	}
	
	/**
	 * Minutes are not padded and never roll over into hours: 125 gives "2:05", 4500 gives "75:00".
	 */
	private String clock(long seconds) {
		return seconds / 60 + ":" + padText(Long.toString(seconds % 60), 2, '0');
	}
	
	private void drawMenu() {
		String[] items = new String[ITEM_COUNT];
		// Reads as difficulty, a dash, and the level padded to four digits, e.g. "Play 3-0012".
		items[ITEM_PLAY] = "Play " + app.difficulties[app.currentIndex] + "-"
				+ padText(Integer.toString(app.levelNumbers[app.currentIndex]), 4, '0');
		items[ITEM_ONLINE] = "Play online";
		items[ITEM_PUZZLES] = "Get puzzles";
		items[ITEM_STATS] = "Stats";
		items[ITEM_IM] = "IM texts";
		items[ITEM_SOUND] = "Sound: " + (app.soundEnabled ? "On" : "Off");
		items[ITEM_EXIT] = "Exit";
		String text = "";
		// Each item ends in '|', so item c is line c and the highlight follows `selected`.
		for (int c = 0; c < ITEM_COUNT; c++) text = text + "`" + items[c] + "|";
		drawPage("MAIN MENU", text, selected);
	}
	
	/** Draw a titled page of wrapped text, highlighting one line, and show it */
	private void drawPage(String title, String text, int highlight) {
		pageText = text;
		// Centres the page on a larger screen and clips it on a smaller one, never going negative.
		// On 240x320 with a 176x220 area, x is 32 and y is 50.
		int x = Math.max(0, (canvas.screenWidth - Sudoku.screenWidth) / 2);
		int y = Math.max(0, (canvas.screenHeight - Sudoku.screenHeight) / 2);
		int w = Math.min(canvas.screenWidth, Sudoku.screenWidth);
		int h = Math.min(canvas.screenHeight, Sudoku.screenHeight) - GameController.PANEL_TITLE_HEIGHT;
		canvas.showDialogBox(Sudoku.screenWidth, Sudoku.screenHeight);
		canvas.drawTitledPanel(x, y, w, GameController.PANEL_TITLE_HEIGHT, title);
		canvas.drawPanel(x, y + GameController.PANEL_TITLE_HEIGHT, w, h, false);
		canvas.setFontIndexes(0, 1);
		canvas.setHighlightColors(0x706870, 0xf0b125);
		canvas.setHighlight(highlight, highlight);
		// Leaves a 6-pixel margin on each side, hence the 12 taken off the width.
		canvas.drawWrappedText(text, x + 6, y + GameController.PANEL_TITLE_HEIGHT + 8, w - 12, h - 12, 0,
				GameCanvas.ALIGN_CENTER);
		canvas.repaint();
	}
}
