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

	private static final int PAGE_NONE = 0, PAGE_SPLASH = 1, PAGE_MENU = 2, PAGE_INFO = 3;
	
	private static final int ITEM_PLAY = 0, ITEM_ONLINE = 1, ITEM_IM = 2, ITEM_SOUND = 3, ITEM_EXIT = 4,
			ITEM_COUNT = 5;
	
	// The logo track's length, during which the splash page is shown
	private static final int splashMs = 3250;
	
	private Sudoku app;
	private GameCanvas canvas;
	
	private int page = PAGE_NONE;
	private int selected = 0;
	private int splashTime = 0;
	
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
		} else if (command == canvas.BACK_COMMAND) {
			showMenu(false);
		} else if (displayable == form) {
			app.display.setCurrent(canvas);
			if (command == canvas.CANCEL_COMMAND) {
				showMenu(false);
			} else if (selected == ITEM_IM) {
				for (int c = 0; c < Sudoku.nameSlotCount; c++) {
					String text = fields[c].getString();
					app.stats.imRecipients[c] = text.length() > 0 ? text : "<none>";
				}
				app.saveStats();
				showMenu(false);
			} else {
				startTask();
			}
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
		case ITEM_ONLINE:
			showForm("Play online", new String[] {"Name:", "Password:", "Game ID:"},
					new String[] {app.stats.playerName, "", ""}, 1);
			break;
		case ITEM_IM:
			String[] texts = new String[Sudoku.nameSlotCount];
			String[] labels = new String[Sudoku.nameSlotCount];
			for (int c = 0; c < Sudoku.nameSlotCount; c++) {
				labels[c] = "IM text " + (c + 1) + ":";
				texts[c] = app.stats.imRecipients[c].equals("<none>") ? "" : app.stats.imRecipients[c];
			}
			showForm("IM texts", labels, texts, -1);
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
	
	/** Show a form of text fields, one of them a password, with OK and Cancel */
	private void showForm(String title, String[] labels, String[] values, int password) {
		form = new Form(title);
		fields = new TextField[labels.length];
		for (int c = 0; c < labels.length; c++) {
			fields[c] = new TextField(labels[c], values[c], 64, c == password ? TextField.PASSWORD : TextField.ANY);
			form.append(fields[c]);
		}
		form.addCommand(canvas.OK_COMMAND);
		form.addCommand(canvas.CANCEL_COMMAND);
		form.setCommandListener(this);
		app.display.setCurrent(form);
	}
	
	/** Run the picked item's server requests off the event thread */
	private void startTask() {
		page = PAGE_INFO;
		setCommands(null, null);
		drawPage(form.getTitle(), "Please wait...", -1);
		new Thread() {
			public void run() {
				playOnline();
			}
		}.start();
	}
	
	/** Log in, then join the game named on the form */
	private void playOnline() {
		ServerClient client = new ServerClient();
		String name = fields[0].getString();
		int status = client.authenticate(app.stats.playerId, Sudoku.encodedString, name, fields[1].getString(),
				Sudoku.version, System.getProperty("microedition.platform"));
		if (status == 0) {
			app.stats.playerName = name;
			app.stats.playerId = client.nextText();
			app.stats.playerToken = client.nextText();
			app.stats.playerSession = client.nextText();
			app.saveStats();
			status = client.selectGame(app.stats.playerSession, client.filterAlphabet(fields[2].getString()));
		}
		if (status == 0) {
			page = PAGE_NONE;
			app.stats.online = true;
			app.stats.startGame(client.nextText(), client.nextText());
		} else {
			showInfo(form.getTitle(), client.getErrorMessage());
		}
	}
	
	/** Show a page of text with Back to the menu */
	private void showInfo(String title, String text) {
		page = PAGE_INFO;
		setCommands(canvas.BACK_COMMAND, null);
		drawPage(title, text, -1);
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
		items[ITEM_ONLINE] = "Play online";
		items[ITEM_IM] = "IM texts";
		items[ITEM_SOUND] = "Sound: " + (app.soundEnabled ? "On" : "Off");
		items[ITEM_EXIT] = "Exit";
		String text = "";
		for (int c = 0; c < ITEM_COUNT; c++) text = text + "`" + items[c] + "|";
		drawPage("MAIN MENU", text, selected);
	}
	
	/** Draw a titled page of wrapped text, highlighting one line, and show it */
	private void drawPage(String title, String text, int highlight) {
		pageText = text;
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
