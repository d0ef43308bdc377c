/*
 * Runs one sudoku game on a MIDP canvas, either from a stored puzzle loaded locally or from a game
 * shared through a server. startGame sets up the board and then either loads the givens, saved
 * progress and marks from the Sudoku app, or starts a worker thread. That worker's run loop joins
 * the game, then sends entered moves and any queued IM at the interval the server gives, and
 * merges each reply through applyResponse. When tick is called, it watches request timeouts,
 * finishes the opening slide and redraws only dirty cells into the canvas's buffer graphics, while
 * handleKey and commandAction change cells, marks, view modes and overlays. The two threads share
 * the cell arrays and status fields, coordinated only by the bounded waits on frameLocked and
 * responsePending.
 */
package sudoku;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Runs one sudoku game screen.
 *
 * Draws the grid and status line, handles digit and mark entry and shows the
 * IM, log and stats panels of online games. A worker thread syncs online games
 * with the server and restarts after 15 seconds without a response.
 */
public class GameController extends Thread implements CommandListener {

  // ---- Constants -----------------------------------------------------------

  /** Abort a server round-trip after this many ms without a response. */
  public static final int TIMEOUT_MS = 15000;

  public static final int RESULT_OK = 1;
  public static final int RESULT_FAILED = 2;
  public static final int RESULT_CANCELLED = 5;

  /** Lifecycle phases mirrored into {@link #gameState}. */
  public static final int PHASE_IDLE = 0;
  public static final int PHASE_LOADING = 1;
  public static final int PHASE_READY = 2;

  /**
   * Game states held in gameState together with the PHASE values; run joins on PHASE_READY, sends
   * "4|" and exits on STATE_QUITTING, and submits moves only in STATE_PAUSED.
   */
  public static final int STATE_JOINING = 6;
  public static final int STATE_PLAYING = 7;
  public static final int STATE_PAUSED = 8;
  public static final int STATE_ENDED = 9;
  public static final int STATE_CONFIRM_EXIT = 10;
  public static final int STATE_QUITTING = 11;

  public static final int KEY_SLOT_0 = 0;
  public static final int KEY_SLOT_1 = 1;
  public static final int KEY_SLOT_2 = 2;
  public static final int KEY_SLOT_3 = 3;
  public static final int KEY_CODE_A = 4;
  public static final int KEY_SLOT_5 = 5;
  public static final int KEY_SLOT_6 = 6;

  public static final int MARK_NONE = 0;
  public static final int MARK_ONE = 1;
  public static final int MARK_TWO = 2;
  public static final int MARK_THREE = 3;
  public static final int MARK_FOUR = 4;

  // Grid geometry
  public static final int GRID_DIM = 9;
  /**
   * 81 cells, indexed row * 9 + col, so index 40 is row 4, column 4.
   */
  public static final int CELL_COUNT = GameController.GRID_DIM * GameController.GRID_DIM;

  // Panel title strip height (pixels above the grid)
  public static final int PANEL_TITLE_HEIGHT = 12;

  // Digit entry modes
  private static final int INPUT_NORMAL = 0;
  /**
   * The '#' key cycles the mode with % 3, so inputMode stays in 0..2; in INPUT_LOCKED digit keys
   * are not entered and 2, 4, 6, 8 move the cursor instead.
   */
  private static final int INPUT_MARK = 1;
  private static final int INPUT_LOCKED = 2;
  private static final int INPUT_SPARE = 3;

  // Panel display modes
  private static final int VIEW_GRID = 0;
  /**
   * The '*' key cycles viewMode through 0 .. viewModeCount - 1, and updateCommands maps the
   * current value to a soft command.
   */
  private static final int VIEW_LOG = 1;
  private static final int VIEW_HISTORY = 2;

  private static final int VIEW_STATS = 2;

  /**
   * Lengths of historyBuffer, gameLogEntries and imTexts respectively.
   */
  public static final int ARRAY_SIZE = 250;
  public static final int LOG_CAPACITY = 50;
  public static final int LIST_LIMIT = 5;

  // ---- Fields --------------------------------------------------------------

  public int[] commandKeys;
  /*
   * 0 = '#' cycles the input mode, 1 = '*' cycles the command view,
   * 2 = '4' moves left, 3 = '6' moves right, 4 = '2' moves up, 5 = '8' moves down
   */
  private Sudoku app;
  private GameCanvas canvas;
  private int canvasWidth;
  private int canvasHeight;
  private Graphics graphics;
  /**
   * Set by every drawing pass; tick consumes it to repaint the canvas from the buffer.
   */
  private boolean repaintPending;
  /**
   * True while the opening slide runs; keys and commands are ignored until tick sees the slide
   * finish.
   */
  private boolean inTransition;
  /**
   * Busy flag guarding the buffer graphics: acquireFrameLock sets it, and each caller clears it
   * after drawing.
   */
  private boolean frameLocked;

  private Image tileImage;
  private Image numbersImage;
  private Image markImage;

  public String playerName;
  public String playerId;
  public String playerToken;
  public String playerSession;
  public String[] imTexts;
  public boolean online;
  public boolean autoSubmit;
  public int puzzleIndex;

  /**
   * Gate for digit and navigation keys; cleared while a message, overlay or solved state is
   * showing.
   */
  private boolean acceptingInput;
  /**
   * Non-zero while an alert is shown; redraw then draws the message box instead of the grid.
   */
  private int errorCode;
  public String statusMessage;
  private int dotCounter;
  /**
   * Read by the worker loop in run, so writes here from the UI thread steer the next server
   * request.
   */
  private int gameState;

  private String gameUrl;
  private String gameKey;

  private int canvasX;
  private int canvasY;
  private int panelWidth;
  private int panelHeight;

  /**
   * Pixel size of one cell and the grid's top-left corner and total side length, computed once in
   * the constructor.
   */
  private int cellSize;
  private int gridX;
  private int gridY;
  private int gridSize;

  /**
   * Size of one digit sprite in the numbers image and the offset that centres it inside a cell.
   */
  private int digitWidth;
  private int digitHeight;
  private int digitOffsetX;
  private int digitOffsetY;

  /**
   * Index of the highlighted cell, 0..80.
   */
  private int selectedCell;

  /**
   * Top-left pixel of each cell's interior, past the grid lines.
   */
  private int[] cellX;
  private int[] cellY;
  /**
   * Digit in each cell, 0 for blank.
   */
  private int[] cellValues;
  // 0 = entered, 1 = given, 2 = duplicate, 3 = wrong; also the sprite row in the numbers image
  private int[] cellLocked;
  /**
   * Last value typed into each cell since the previous submit, or -1; submitMoves sends and resets
   * these.
   */
  private int[] cellLastEntered;
  /**
   * True draws the cell white, false light grey, giving alternating 3x3 blocks.
   */
  private boolean[] cellShaded;
  /**
   * Cells that updateGame must redraw on the next tick; drawing clears the flag.
   */
  private boolean[] cellDirty;
  /**
   * blockCells[b] holds the nine cell indexes of block b in row-major order, blocks numbered left
   * to right, top to bottom.
   */
  private int[][] blockCells;
  /**
   * Up to four candidate digits per cell, 0 meaning an empty slot; only markCount slots are used.
   */
  private int[][] cellMarks;
  /**
   * Pixel offset inside a cell for each mark slot, filled in order of the set marks.
   */
  private int[][] markPositions;

  /**
   * Milliseconds between move submissions, taken from the server reply.
   */
  private int retryDelay;
  private int idleCounter;
  /**
   * Set to -1 after a successful reply so the next updateGame does a full redraw.
   */
  private long lastTickTime;
  /**
   * Start of the latest request; run waits retryDelay ms from here before submitting again.
   */
  private long requestStartTime;

  private int inputMode;
  /**
   * True while applyResponse rewrites shared state; waitForResponse lets drawing wait briefly for
   * it.
   */
  public boolean responsePending;
  public int[] historyBuffer;
  public String[] gameLogEntries;
  public int minutesElapsed;
  public int secondsElapsed;

  public int bestTime;
  /**
   * Wall-clock start shifted back by the seconds already played, so (now - startMillis) / 1000
   * gives the running elapsed time.
   */
  public long startMillis;
  public int elapsedSeconds;

  private String puzzleSolution;
  private boolean puzzleSolved;
  private String puzzleLabel;

  private String emptyCount;

  private int viewMode;
  /**
   * Number of views the '*' key cycles through: 2 online until the game is solved, 3 offline.
   */
  private int viewModeCount;
  /**
   * True from sending moves until the reply is applied; digit entry is refused and the selected
   * cell turns red meanwhile.
   */
  private boolean requestInFlight;
  private boolean showingOverlay;

  private boolean imMode;

  private String gameLogText;
  /**
   * Scroll position, total wrapped lines and lines per page of the overlay text.
   */
  private int logScrollOffset;
  private int logLineCount;
  private int logLinesPerPage;

  /**
   * Mark slots per cell: 3 in a row for small cells, 4 in the corners otherwise.
   */
  private int markCount;
  private String markImageName;
  private int markWidth;
  private int markHeight;

  private Form imForm;
  private TextField imTextField;
  private ChoiceGroup imChoiceGroup;
  /**
   * IM chosen in the IM form, sent with the next move submission and then cleared.
   */
  private String pendingIm;

  private String gameStatsText;
  private String overlayTitle;
  private String overlayText;
  private boolean newImFlag;

  /**
   * Consecutive failures, counted by both error replies and timeouts; the third is reported to the
   * player.
   */
  private int retryCount;

  private ServerClient serverLink;
  private Thread workerThread;
  /**
   * Send time of the request now blocking in the worker, or 0 once it returned; tick uses it for
   * the 15-second timeout.
   */
  private long requestSentTime;
  /**
   * applyResponse parses a reply only while this is true; a third timeout clears it.
   */
  private boolean workerRunning;

  /**
   * Allocates the per-cell arrays and derives all grid geometry from the canvas size, so later
   * drawing only reads cellX, cellY and markPositions.
   */
  public GameController(Sudoku sudokuApp) {
    playerName = "";

    playerId = "";
    playerToken = "";
    playerSession = "";
    imTexts = new String[LIST_LIMIT];
    online = false;
    puzzleIndex = 0;
    responsePending = false;
    startMillis = 0;
    puzzleLabel = "";
    emptyCount = "";
    viewMode = VIEW_GRID;
    viewModeCount = 0;
    gameState = PHASE_IDLE;

    commandKeys = new int[6]; // 0=#, 1=*, 2=4, 3=6, 4=2, 5=8
    workerThread = null;

    cellX = new int[CELL_COUNT];
    cellY = new int[CELL_COUNT];
    cellValues = new int[CELL_COUNT];
    cellLocked = new int[CELL_COUNT];
    cellLastEntered = new int[CELL_COUNT];
    cellShaded = new boolean[CELL_COUNT];
    cellDirty = new boolean[CELL_COUNT];
    blockCells = new int[GRID_DIM][GRID_DIM];
    cellMarks = new int[CELL_COUNT][4];
    markPositions = new int[4][2];

    repaintPending = false;
    inTransition = false;
    frameLocked = false;

    tileImage = null;
    numbersImage = null;
    markImage = null;
    inputMode = INPUT_NORMAL;
    historyBuffer = new int[ARRAY_SIZE];
    gameLogEntries = new String[LOG_CAPACITY];
    minutesElapsed = 0;
    secondsElapsed = 0;
    statusMessage = "";
    dotCounter = 0;

    bestTime = 0;
    errorCode = 0;
    elapsedSeconds = 0;
    puzzleSolved = false;
    requestInFlight = false;
    showingOverlay = false;
    imMode = false;

    gameLogText = "";
    logScrollOffset = 0;
    logLineCount = 0;
    logLinesPerPage = 0;

    imForm = null;
    overlayTitle = null;
    overlayText = null;
    newImFlag = false;
    retryCount = 0;
    requestSentTime = 0;
    workerRunning = false;

    app = sudokuApp;
    canvas = app.gameCanvas;
    canvasWidth = canvas.screenWidth;
    canvasHeight = canvas.screenHeight;
    graphics = canvas.bufferGraphics;

    // Centres a Sudoku.screenWidth by Sudoku.screenHeight panel in the canvas, clipping to the
    // canvas when it is smaller.
    canvasX = Math.max(0,
        (canvasWidth - Sudoku.screenWidth) / 2);
    canvasY = Math.max(0,
        (canvasHeight - Sudoku.screenHeight) / 2);
    panelWidth = Math.min(canvasWidth,
        Sudoku.screenWidth);
    panelHeight = Math.min(canvasHeight,
        Sudoku.screenHeight);
    // The 14 spare pixels hold ten one-pixel grid lines plus four extra for the thick block lines;
    // for a 176 by 208 panel, min(176, 196) - 14 = 162 gives cellSize 18 and gridSize 176.
    cellSize = Math.max(8, (Math.min(panelWidth, panelHeight - PANEL_TITLE_HEIGHT) - 14)
        / GRID_DIM);
    gridSize = 14 + cellSize * GRID_DIM;

    // With the 176 by 208 panel the grid sits at canvasX and 12 + (196 - 176) / 2 = 22 pixels
    // below canvasY.
    gridX = canvasX + (panelWidth - gridSize) / 2;
    gridY = canvasY + PANEL_TITLE_HEIGHT + (panelHeight - PANEL_TITLE_HEIGHT - gridSize) / 2;
    // Pulls the grid up when centring would push its last row onto the panel's bottom edge.
    if (gridY + gridSize >= canvasY + panelHeight) {
      gridY = canvasY + panelHeight - gridSize - 1;
    }

    int[] blockFill = new int[GRID_DIM];
    int rowPx = 0;
    boolean bandShaded = true;
    // Starts at -3 so the first band raises it to 0; each band of three rows then adds 3 to reach
    // blocks 0, 3 and 6.
    int bandBlock = -3;

    for (int i = 0; i < GRID_DIM; i++) {
      blockFill[i] = 0;
    }

    for (int row = 0; row < GRID_DIM; row++) {
      int colPx = 0;
      // At each block boundary one extra pixel is skipped for the thick line, and the shading
      // flips.
      if (row % 3 == 0) {
        rowPx++;
        bandShaded = !bandShaded;
        bandBlock += 3;
      }

      // Both flags flip at block starts, so block 0 gets shaded true, block 1 false, block 3
      // false, giving a checkerboard of blocks.
      boolean darkRow = bandShaded;
      int currentBlock = bandBlock - 1;

      for (int col = 0; col < GRID_DIM; col++) {
        if (col % 3 == 0) {
          colPx++;
          darkRow = !darkRow;
          currentBlock++;
        }

        // The +1 skips the thin line before the cell; for row 0 rowPx is already 1 from the thick
        // line, so the cell starts 2 pixels inside the grid, as drawGrid lays out.
        cellX[row * GRID_DIM + col] = gridX + colPx + 1;
        cellY[row * GRID_DIM + col] = gridY + rowPx + 1;
        cellShaded[row * GRID_DIM + col] = darkRow;

        // blockFill[b] counts cells already stored for block b, so each block receives exactly
        // nine indexes.
        blockCells[currentBlock][blockFill[currentBlock]++] = row * GRID_DIM + col;

        colPx += cellSize + 1;
      }

      rowPx += (cellSize + 1);
    }

    // Small cells take three marks in a centred row; with cellSize 10 the slots start at x = (1 +
    // 10 - 9) / 2 = 1, then 4 and 7, at y = 2.
    if (cellSize < 11) {
      markCount = 3;
      markImageName = "/markTiny.png";
      markWidth = 3;
      markHeight = 5;
      markPositions[0][0] = (1 + cellSize - 3 * markWidth) / 2;
      markPositions[0][1] = (cellSize - markHeight) / 2;

      for (int k = 1; k < 3; k++) {
        markPositions[k][0] = markPositions[k - 1][0] + markWidth;
        markPositions[k][1] = markPositions[0][1];
      }

    } else {
      // Larger cells put four marks in the corners; with cellSize 18 and 6 by 7 marks the slots
      // are (1,1), (12,1), (1,10) and (12,10).
      markCount = 4;

      if (cellSize < 15) {
        markImageName = "/markSmall.png";
        markWidth = 4;
        markHeight = 5;
      } else {
        markImageName = "/markLarge.png";
        markWidth = 6;
        markHeight = 7;
      }

      markPositions[0][0] = 1;
      markPositions[0][1] = 1;

      // Insets the marks one more pixel when the cell has room, or moves them to the edge when two
      // marks barely fit vertically.
      if (cellSize > 2 * markWidth + 6) {
        markPositions[0][0] += 1;
      }
      if (cellSize < 2 * markHeight + 3) {
        markPositions[0][1] = 0;
      } else if (cellSize > 2 * markHeight + 6) {
        markPositions[0][1] = 2;
      }

      // The right and bottom slots mirror the top-left offset against the cell size.
      markPositions[1][0] = cellSize - markWidth - markPositions[0][0] + 1;
      markPositions[1][1] = markPositions[0][1];
      markPositions[2][0] = markPositions[0][0];
      markPositions[2][1] = cellSize - markHeight - markPositions[0][1];
      markPositions[3][0] = markPositions[1][0];
      markPositions[3][1] = markPositions[2][1];
    }

    // Slots 2..5 are the numeric keys that move the cursor in locked input mode; slots 0 and 1 are
    // '#' and '*'.
    commandKeys[2] = Canvas.KEY_NUM4;
    commandKeys[3] = Canvas.KEY_NUM6;
    commandKeys[4] = Canvas.KEY_NUM2;
    commandKeys[5] = Canvas.KEY_NUM8;
    commandKeys[KEY_SLOT_0] = Canvas.KEY_POUND;
    commandKeys[KEY_SLOT_1] = Canvas.KEY_STAR;
  }

  /**
   * A non-empty gameUrl starts an online game through the worker thread; otherwise the puzzle at
   * app.currentIndex is loaded. Either way it ends by drawing the screen and starting the canvas
   * slide, during which input is ignored.
   */
  public void startGame(String gameUrl, String gameKey) {
    String questionStr = "";
    System.gc();

    minutesElapsed = 0;
    secondsElapsed = 0;
    errorCode = 0;
    canvas.setHighlight(-1, -1);
    canvas.selectedScreen = 0;
    statusMessage = "";
    selectedCell = 0;
    responsePending = false;
    this.gameUrl = gameUrl;
    this.gameKey = gameKey;
    elapsedSeconds = 0;
    puzzleSolved = false;

    gameLogText = "";
    showingOverlay = false;
    elapsedSeconds = 0;
    pendingIm = "";
    gameStatsText = "";
    newImFlag = false;
    retryCount = 0;
    inputMode = INPUT_NORMAL;

    // Online games start with grid and log views only; applyResponse adds the stats view once the
    // game is solved.
    if (online) {
      viewMode = VIEW_GRID;
      viewModeCount = 2;
    } else {
      viewMode = VIEW_GRID;
      viewModeCount = 3;
    }

    try {
      if (tileImage == null) {
        tileImage = Image.createImage("/gameTile.png");
      }

      if (numbersImage == null) {
        numbersImage = Image.createImage("/numbers.png");
        // The numbers image holds nine digit columns and five rows.
        digitWidth = numbersImage.getWidth() / GRID_DIM;
        digitHeight = numbersImage.getHeight() / 5;
      }

      if (markImage == null) {
        markImage = Image.createImage(markImageName);
      }
    } catch (Exception error) {
      error.printStackTrace();
    }

    // Centres the digit sprite in a cell; recomputed each game because digitWidth is only known
    // after the image loads.
    digitOffsetX = (cellSize - digitWidth) / 2;
    digitOffsetY = (cellSize - digitHeight) / 2;

    // A non-empty game URL means an online game: the board is cleared and the worker thread
    // fetches it. Otherwise a stored puzzle loads locally.
    if (gameUrl.length() > 0) {
      gameState = PHASE_READY;
      statusMessage = "Joining game|...";
      online = true;

      // The board stays blank until the join reply arrives; -1 marks nothing pending to submit.
      for (int i = 0; i < CELL_COUNT; i++) {
        cellLastEntered[i] = -1;
        cellValues[i] = 0;
        cellLocked[i] = 0;
      }

      // PHASE_READY makes the new thread's run loop call joinGame first.
      workerThread = new Thread(this);
      workerThread.start();
    } else {
      // A solved current slot leaves the board blank and shows the end message with code -2.
      if (app.solved[app.currentIndex]) {
        setMessage(-2, "No more puzzles to solve.  Time to download more!");
      } else {
        app.loadPuzzles(app.currentIndex);

        questionStr = app.puzzleData;
        puzzleSolution = app.solutionData;
      }

      // Offline statistics are indexed by difficulty minus one.
      puzzleIndex = app.difficulties[app.currentIndex] - 1;
      puzzleLabel = app.difficulties[app.currentIndex] + "-"
          + app.puzzleMenu.padText(Integer.toString(app.levelNumbers[app.currentIndex]), 4, '0');
      // Counts blanks in the givens; replaced below when saved progress exists.
      emptyCount = Integer.toString(countBlanks(questionStr));

      if (questionStr.length() > 0) {
        loadGivens(questionStr);
      }

      // Saved progress fills only cells that are not given, so the givens loaded above survive.
      if (app.startData.length() > 0) {
        loadProgress(app.startData);
        emptyCount = Integer.toString(countBlanks(app.startData));
      }

      // Marks are saved four characters per cell, so cell c's marks are at positions 4c to 4c + 3.
      if (app.savedData.length() > 0) {
        for (int cell = 0; cell < CELL_COUNT; cell++) {
          for (int mark = 0; mark < 4; mark++) {
            cellMarks[cell][mark] = app.savedData.charAt(cell * 4 + mark) - '0';
          }

        }
      } else {
        for (int cell = 0; cell < CELL_COUNT; cell++) {
          for (int mark = 0; mark < 4; mark++) {
            cellMarks[cell][mark] = 0;
          }

        }
      }

      elapsedSeconds = app.elapsedTimes[app.currentIndex];
      // Rewinding startMillis by the saved seconds lets the clock continue from where it stopped.
      startMillis = System.currentTimeMillis() - elapsedSeconds * 1000;
      gameState = STATE_PAUSED;

      // Counts a start only the first time a puzzle is opened, when no time has been played yet.
      if (elapsedSeconds == 0) {
        app.startedCounts[puzzleIndex]++;
      }

      if (errorCode == 0) {
        acceptingInput = true;
      }
    }

    for (int i = 0; i < CELL_COUNT; i++) {
      cellDirty[i] = false;
    }

    // Starts the cursor on the centre cell, row 4, column 4.
    selectedCell = 40;

    canvas.showDialogBox(Sudoku.screenWidth, Sudoku.screenHeight);
    redraw();
    // Clears the lock that redraw runs under here, so tick can take it during the slide.
    frameLocked = false;
    canvas.selectedScreen = GameCanvas.SCREEN_BOARD;
    inTransition = true;
    canvas.startSlide(-1, 0);
  }

  /**
   * Worker loop for online games; each pass joins, quits or submits according to gameState,
   * otherwise polls every 100 ms.
   */
  public void run() {
    serverLink = new ServerClient();

    // A worker that tick has replaced ends once its blocked request returns.
    while (workerThread == Thread.currentThread()) {
      if (gameState == PHASE_READY) {
        workerRunning = true;
        requestSentTime = System.currentTimeMillis();
        joinGame();
        continue;
      } else if (gameState == STATE_QUITTING) {
        // Sends the leave request, then ends this worker.
        serverLink.sendRequest(gameUrl, gameKey, "4|");
        serverLink = null;
        break;
      } else if (online && !requestInFlight && !showingOverlay
          && (!puzzleSolved || pendingIm.length() > 0) && gameState == STATE_PAUSED
          && System.currentTimeMillis() - requestStartTime >= retryDelay) {
        workerRunning = true;
        requestSentTime = System.currentTimeMillis();
        submitMoves();
        continue;
      } else {
        sleepMs(100);
      }
    }

  }

  /**
   * Sleeps, ignoring interruption.
   */
  private void sleepMs(int ms) {
    try {
      Thread.sleep(ms);
    } catch (Exception ignored) {
    }
  }

  /**
   * Each character is one cell's digit; non-zero digits become given cells that typing cannot
   * change.
   */
  private void loadGivens(String puzzle) {
    for (int i = 0; i < puzzle.length(); i++) {
      cellValues[i] = puzzle.charAt(i) - '0';
      if (cellValues[i] != 0) {
        cellLocked[i] = 1;
      } else {
        cellLocked[i] = 0;
      }
    }

  }

  /**
   * Copies digits into every cell that is not given, so given values are never overwritten.
   */
  private void loadProgress(String data) {
    for (int i = 0; i < data.length(); i++) {
      if (cellLocked[i] != 1) {
        cellValues[i] = data.charAt(i) - '0';
      }
    }

  }

  /**
   * Encodes the board as 81 digit characters, the format loadProgress and countBlanks read.
   */
  private String cellsToString() {
    String str = "";

    for (int i = 0; i < CELL_COUNT; i++) {
      str += (char) ('0' + cellValues[i]);
    }

    return str;
  }

  /**
   * Encodes marks as four digits per cell, 324 characters, the layout startGame reads back.
   */
  private String marksToString() {
    String str = "";

    for (int i = 0; i < CELL_COUNT; i++) {
      for (int j = 0; j < 4; j++) {
        str += (char) ('0' + cellMarks[i][j]);
      }

    }

    return str;
  }

  private void flushStore() {
    app.saveStats();
  }

  /**
   * Setting STATE_QUITTING first makes a running worker send the leave request and stop.
   */
  private void quitGame() {
    gameState = STATE_QUITTING;

    app.stopMusic();
    canvas.removeCommand(canvas.MENU_COMMAND);
    canvas.removeCommand(canvas.CHECK_COMMAND);
    canvas.removeCommand(canvas.CHEAT_COMMAND);
    canvas.removeCommand(canvas.VIEW_IM_COMMAND);
    canvas.removeCommand(canvas.SEND_IM_COMMAND);
    canvas.removeCommand(canvas.STATS_COMMAND);
    canvas.removeCommand(canvas.OK_COMMAND);
    canvas.removeCommand(canvas.CANCEL_COMMAND);

    // Solved offline games were already saved when solved, so only unsolved ones are saved here.
    if (!puzzleSolved && !online) {
      // Only the seconds added since the last save go to the total, because app.elapsedTimes
      // holds the elapsed time already counted.
      app.totalTimes[puzzleIndex] = app.totalTimes[puzzleIndex] + elapsedSeconds
          - app.elapsedTimes[app.currentIndex];
      app.elapsedTimes[app.currentIndex] = elapsedSeconds;
      String progress = cellsToString();
      app.blankCounts[app.currentIndex] = countBlanks(progress);
      flushStore();
      app.savePuzzle(app.currentIndex, app.puzzleData, app.solutionData, progress,
          marksToString());
    }

    cleanup();
    app.puzzleMenu.showMenu(true);
  }

  /**
   * Online unsolved games without a message ask for OK or Cancel; every other case leaves at once.
   */
  private void onBackCommand() {
    canvas.removeCommand(canvas.MENU_COMMAND);
    canvas.removeCommand(canvas.VIEW_IM_COMMAND);
    canvas.removeCommand(canvas.SEND_IM_COMMAND);
    canvas.removeCommand(canvas.STATS_COMMAND);
    canvas.removeCommand(canvas.CHECK_COMMAND);
    canvas.removeCommand(canvas.CHEAT_COMMAND);

    if (!online || puzzleSolved || statusMessage.length() > 0) {
      onOkCommand();
    } else {
      canvas.addCommand(canvas.CANCEL_COMMAND);
      canvas.addCommand(canvas.OK_COMMAND);
      statusMessage = "Press OK to leave game and go back to main menu.";
      gameState = STATE_CONFIRM_EXIT;
      acceptingInput = false;
    }
  }

  /**
   * Counts '0' characters, the blank marker in board strings.
   */
  public int countBlanks(String board) {
    int count = 0;

    for (int i = 0; i < board.length(); i++) {
      if (board.charAt(i) == '0') {
        count++;
      }
    }

    return count;
  }

  /**
   * Compares each cell with puzzleSolution and returns true only when no cell is blank or wrong.
   * With showErrors it costs five minutes by moving startMillis back 300000 ms, clears older error
   * marks, marks wrong cells with state 3 and plays a result tune.
   */
  private boolean checkSolution(boolean showErrors) {
    boolean result = true;
    boolean hasErrors = false;
    int emptyCount = 0;
    int i = 0;

    if (showErrors) {
      startMillis -= 300000;
      for (i = 0; i < CELL_COUNT; i++) {
        if (cellLocked[i] == 2 || cellLocked[i] == 3) {
          cellLocked[i] = 0;
          cellDirty[i] = true;
        }
      }
    }

    // Blank cells count toward emptyCount but are never marked wrong.
    for (i = 0; i < CELL_COUNT; i++) {
      if (cellValues[i] == 0) {
        emptyCount++;
        result = false;
      } else if (cellValues[i] != (puzzleSolution.charAt(i) - '0')) {
        result = false;

        if (showErrors) {
          cellLocked[i] = 3;
          cellDirty[i] = true;
          hasErrors = true;
        }
      }
    }

    if (showErrors) {
      if (hasErrors) {
        app.playMidi("checkBad", 0, 2500);
      } else {
        app.playMidi("checkGood", 0, 2500);
      }
    }

    // Updates the field, not the local of the same name, so the status line shows the new blank
    // count.
    this.emptyCount = Integer.toString(emptyCount);

    return result;
  }

  /**
   * In IM mode this sends the form's choice back to the game; otherwise it confirms leaving.
   */
  private void onOkCommand() {
    if (imMode) {
      pendingIm = imTextField.getString();
      int selected = imChoiceGroup.getSelectedIndex();

      // Index 0 is "IM typed above", so any other choice replaces the typed text.
      if (selected > 0) {
        pendingIm = imChoiceGroup.getString(selected);
      }

      resumeGame();
    } else {
      statusMessage = "";
      quitGame();
    }

  }

  /**
   * Returns from the IM form or the exit confirmation to normal play, restoring the menu command
   * and the view's command.
   */
  private void resumeGame() {
    if (imMode) {
      imMode = false;
      app.display.setCurrent(imForm);
      app.display.setCurrent(canvas);

      if (app.firstRun || app.inGame) {
        canvas.dirty = true;
        canvas.repaint();
      }
    }

    statusMessage = "";
    canvas.removeCommand(canvas.CANCEL_COMMAND);
    canvas.removeCommand(canvas.OK_COMMAND);
    canvas.addCommand(canvas.MENU_COMMAND);
    acquireFrameLock();
    redraw();
    frameLocked = false;
    gameState = STATE_PAUSED;
    updateCommands();

    if (!puzzleSolved) {
      acceptingInput = true;
    }

  }

  /**
   * The form is built once per game and reused; cleanup drops it so preset texts are reread next
   * game. Each imTexts entry must be non-null here because compareTo is called on it.
   */
  private void showImForm() {
    if (imForm == null) {
      imTextField = new TextField("IM:", "", 20, TextField.ANY);
      imForm = new Form("Send IM");
      imForm.append(imTextField);

      if (imChoiceGroup == null) {
        imChoiceGroup = new ChoiceGroup("IM to Send:", Choice.EXCLUSIVE);
        imChoiceGroup.append("IM typed above", null);
      }

      for (int i = 0; i < LIST_LIMIT; i++) {
        if (imTexts[i].compareTo("<none>") != 0) {
          imChoiceGroup.append(imTexts[i], null);
        }
      }

      if (imChoiceGroup != null) {
        imForm.append(imChoiceGroup);
      }

      imForm.addCommand(canvas.OK_COMMAND);
      imForm.addCommand(canvas.CANCEL_COMMAND);
      imForm.setCommandListener(this);
    }

    imTextField.setString("");
    imChoiceGroup.setSelectedIndex(0, true);
    imMode = true;
    app.display.setCurrent(imForm);
  }

  /**
   * Shows title and text full-screen, starting at the bottom so the newest log lines are visible,
   * and blocks board input until closeOverlay.
   */
  private void showOverlay(String title, String body) {
    canvas.removeCommand(canvas.MENU_COMMAND);
    canvas.removeCommand(canvas.STATS_COMMAND);
    canvas.removeCommand(canvas.VIEW_IM_COMMAND);
    canvas.addCommand(canvas.BACK_COMMAND);
    showingOverlay = true;
    acceptingInput = false;

    canvas.drawScrollBar(logLineCount, logLinesPerPage, logScrollOffset, canvasX + 3, 15,
        panelWidth - 4 - 8, panelHeight - PANEL_TITLE_HEIGHT - 6);
    // The lines per page are computed after drawScrollBar above, so that first call uses the
    // previous value.
    logLinesPerPage = (panelHeight - PANEL_TITLE_HEIGHT - 6) / canvas.charHeights[0];

    logLineCount = canvas.countLines(body, canvasX + 3, 15, panelWidth - 4 - 8,
        panelHeight - PANEL_TITLE_HEIGHT - 6);

    // For 30 lines and 12 per page the view starts at offset 18.
    if (logLineCount > logLinesPerPage) {
      logScrollOffset = logLineCount - logLinesPerPage;
    } else {
      logScrollOffset = 0;
    }

    overlayTitle = title;
    overlayText = body;

    acquireFrameLock();
    drawLog();
    frameLocked = false;
  }

  /**
   * Restores the board view, its commands and input after an overlay.
   */
  private void closeOverlay() {
    canvas.removeCommand(canvas.BACK_COMMAND);
    canvas.addCommand(canvas.MENU_COMMAND);
    updateCommands();
    showingOverlay = false;
    acquireFrameLock();
    redraw();
    frameLocked = false;

    if (!puzzleSolved) {
      acceptingInput = true;
    }

  }

  /**
   * Marks entered cells whose digit repeats in a row, column or block with state 2, and moves
   * startMillis back 60000 ms, adding a minute to the clock.
   */
  private void checkErrors() {
    boolean hasErrors = false;
    int[] rowCounts = new int[10];
    int[] colCounts = new int[10];
    int[] blockCounts = new int[10];
    int cellOffset = 0;

    startMillis -= 60000;

    // Drops earlier duplicate and wrong marks so only the current result shows.
    for (int i = 0; i < CELL_COUNT; i++) {
      if (cellLocked[i] == 2 || cellLocked[i] == 3) {
        cellLocked[i] = 0;
        cellDirty[i] = true;
      }
    }

    // The loop index serves as row number through cellOffset, as column number and as block
    // number, so one pass checks all three units with the same index.
    for (int col = 0; col < GRID_DIM; col++) {
      for (int val = 0; val < 10; val++) {
        rowCounts[val] = 0;
        colCounts[val] = 0;
        blockCounts[val] = 0;
      }

      // Index 0 of each count collects blanks and is never checked, because the value loop starts
      // at 1.
      for (int row = 0; row < GRID_DIM; row++) {
        rowCounts[cellValues[cellOffset + row]]++;
        colCounts[cellValues[col + row * GRID_DIM]]++;
        blockCounts[cellValues[blockCells[col][row]]]++;
      }

      for (int val = 1; val < 10; val++) {
        if (rowCounts[val] > 1) {
          for (int row = 0; row < GRID_DIM; row++) {
            // Given cells are never marked; if a given 5 and a typed 5 share a row, only the typed
            // one is flagged.
            if (cellValues[cellOffset + row] == val && cellLocked[cellOffset + row] != 1) {
              cellLocked[cellOffset + row] = 2;
              cellDirty[cellOffset + row] = true;
              hasErrors = true;
            }
          }
        }

        if (colCounts[val] > 1) {
          for (int row = 0; row < GRID_DIM; row++) {
            if (cellValues[col + row * GRID_DIM] == val
                && cellLocked[col + row * GRID_DIM] != 1) {
              cellLocked[col + row * GRID_DIM] = 2;
              cellDirty[col + row * GRID_DIM] = true;
              hasErrors = true;
            }
          }
        }

        if (blockCounts[val] > 1) {
          for (int row = 0; row < GRID_DIM; row++) {
            if (cellValues[blockCells[col][row]] == val && cellLocked[blockCells[col][row]] != 1) {
              cellLocked[blockCells[col][row]] = 2;
              cellDirty[blockCells[col][row]] = true;
              hasErrors = true;
            }
          }
        }
      }

      cellOffset += GRID_DIM;
    }

    if (hasErrors) {
      app.playMidi("checkBad", 0, 2500);
    } else {
      app.playMidi("checkGood", 0, 2500);
    }
  }

  /**
   * Given cells and cells during a pending request are left alone. Key 0, or any unmatched key,
   * gives digit 0, which clears the value or, in mark mode, all marks. Offline, each entry is
   * checked for a finished board, which records the win and saves it.
   */
  private void enterDigit(int keyCode) {
    if (cellLocked[selectedCell] == 1 || requestInFlight) {
      return;
    }

    int digit = 0;

    if (keyCode == Canvas.KEY_NUM1) {
      digit = 1;
    } else if (keyCode == Canvas.KEY_NUM2) {
      digit = 2;
    } else if (keyCode == Canvas.KEY_NUM3) {
      digit = 3;
    } else if (keyCode == Canvas.KEY_NUM4) {
      digit = 4;
    } else if (keyCode == Canvas.KEY_NUM5) {
      digit = 5;
    } else if (keyCode == Canvas.KEY_NUM6) {
      digit = 6;
    } else if (keyCode == Canvas.KEY_NUM7) {
      digit = 7;
    } else if (keyCode == Canvas.KEY_NUM8) {
      digit = 8;
    } else if (keyCode == Canvas.KEY_NUM9) {
      digit = 9;
    }

    // Mark mode toggles a candidate: with marks [3,7,0,0], pressing 7 gives [3,0,0,0], then
    // pressing 5 gives [3,5,0,0]; when every slot is full a new digit is dropped.
    if (inputMode == INPUT_MARK) {
      int markExists = 0;
      int slotFilled = 0;
      cellValues[selectedCell] = 0;

      if (digit == 0) {
        for (int i = 0; i < markCount; i++) {
          cellMarks[selectedCell][i] = 0;
        }
      } else {
        for (int i = 0; i < markCount; i++) {
          if (cellMarks[selectedCell][i] == digit) {
            cellMarks[selectedCell][i] = 0;
            markExists = 1;
          }
        }

        if (markExists == 0) {
          for (int i = 0; i < markCount && slotFilled == 0; i++) {
            if (cellMarks[selectedCell][i] == 0) {
              cellMarks[selectedCell][i] = digit;
              slotFilled = 1;
            }
          }
        }
      }
    } else {
      // cellLastEntered queues the value for the next online submit; marks are cleared because a
      // value hides them.
      cellValues[selectedCell] = digit;
      cellLastEntered[selectedCell] = cellValues[selectedCell];

      for (int i = 0; i < markCount; i++) {
        cellMarks[selectedCell][i] = 0;
      }
    }

    app.playMidi("cell", 1, 1250);
    // Resets any duplicate or wrong marking, since the cell content changed.
    cellLocked[selectedCell] = 0;
    cellDirty[selectedCell] = true;

    // Only offline games are checked locally; online results come from the server reply.
    if (!online && checkSolution(false)) {
      app.playMidi("win", 0, 9000);
      canvas.removeCommand(canvas.CHECK_COMMAND);
      canvas.removeCommand(canvas.CHEAT_COMMAND);
      acceptingInput = false;
      puzzleSolved = true;
      app.solvedCounts[puzzleIndex]++;
      app.solved[app.currentIndex] = true;
      app.totalTimes[puzzleIndex] = app.totalTimes[puzzleIndex] + elapsedSeconds
          - app.elapsedTimes[app.currentIndex];
      app.elapsedTimes[app.currentIndex] = elapsedSeconds;
      String progress = cellsToString();
      app.blankCounts[app.currentIndex] = 0;
      app.savePuzzle(app.currentIndex, app.puzzleData, app.solutionData, progress,
          marksToString());

      // A best time of 0 means none recorded yet, so the first win always sets it.
      if (app.elapsedTimes[app.currentIndex] < app.bestTimes[puzzleIndex]
          || app.bestTimes[puzzleIndex] == 0) {
        app.bestTimes[puzzleIndex] = app.elapsedTimes[app.currentIndex];
      }

      // Move on to the next unsolved puzzle of the ten stored ones
      for (int i = 0; i < Sudoku.slotCount; i++) {
        if (!app.solved[(app.currentIndex + i) % Sudoku.slotCount]) {
          app.currentIndex = (app.currentIndex + i) % Sudoku.slotCount;
          // Setting i to slotCount ends the loop at the first unsolved puzzle. If all are solved,
          // currentIndex stays unchanged.
          i = Sudoku.slotCount;
        }
      }

      // -1 matches no cell index, so no cell is drawn highlighted after the win.
      selectedCell = -1;
      acquireFrameLock();
      redraw();
      frameLocked = false;
      // Pushes the final frame at once.
      tick();
      flushStore();
      return;
    }

  }

  /**
   * Moves one cell, wrapping inside the row for left and right and around the grid for up and
   * down, and marks both cells for redraw.
   */
  private void moveCursor(int direction) {
    int oldCell = selectedCell;

    if (direction == Canvas.LEFT) {
      // Stepping left from column 0 lands on the previous row's column 8, so 9 more brings it
      // back: cell 9 becomes 17, cell 0 becomes 8.
      selectedCell = (selectedCell + CELL_COUNT - 1) % CELL_COUNT;

      if (selectedCell % GRID_DIM == GRID_DIM - 1) {
        selectedCell = (selectedCell + GRID_DIM) % CELL_COUNT;
      }
    } else if (direction == Canvas.RIGHT) {
      // Stepping right from column 8 lands on the next row's column 0; adding 72 modulo 81 returns
      // to the same row, so cell 8 becomes 0 and cell 80 becomes 72.
      selectedCell++;

      if (selectedCell % GRID_DIM == 0) {
        selectedCell = (selectedCell + GRID_DIM * (GRID_DIM - 1)) % CELL_COUNT;
      }
    } else if (direction == Canvas.DOWN) {
      // Down adds 9 and up adds 72, that is subtracts 9, modulo 81, so cell 76 goes down to 4.
      selectedCell = (selectedCell + GRID_DIM) % CELL_COUNT;
    } else if (direction == Canvas.UP) {
      selectedCell = (selectedCell + GRID_DIM * (GRID_DIM - 1)) % CELL_COUNT;
    }

    cellDirty[oldCell] = true;
    cellDirty[selectedCell] = true;
  }

  /**
   * Dispatches canvas and IM form commands; all are ignored during the slide.
   */
  public void commandAction(Command cmd, Displayable disp) {
    if (inTransition) {
      return;
    }

    if (cmd == canvas.MENU_COMMAND) {
      onBackCommand();
    } else if (cmd == canvas.OK_COMMAND) {
      onOkCommand();
    } else if (cmd == canvas.CANCEL_COMMAND) {
      resumeGame();
    } else if (cmd == canvas.SEND_IM_COMMAND) {
      showImForm();
    } else if (cmd == canvas.VIEW_IM_COMMAND) {
      showOverlay("GAME LOG", gameLogText);
      newImFlag = false;
    } else if (cmd == canvas.STATS_COMMAND) {
      showOverlay("GAME STATS", gameStatsText);
    } else if (cmd == canvas.BACK_COMMAND) {
      closeOverlay();
    } else if (cmd == canvas.CHEAT_COMMAND) {
      checkSolution(true);
    } else if (cmd == canvas.CHECK_COMMAND) {
      checkErrors();
    }

  }

  /**
   * Routes keys to overlay scrolling, or to digit entry and navigation during play; after an
   * online game is solved only '*' still works, to reach the stats view.
   */
  public void handleKey(int keyCode, int gameAction) {
    boolean navigationKey = true;

    if (!inTransition && showingOverlay) {
      scrollLog(keyCode, gameAction);
    } else if (!inTransition && acceptingInput) {
      // In normal and mark modes digits 0 to 9 are entered, so movement comes from game actions;
      // in locked mode the digit keys fall through to navigation.
      if (inputMode != INPUT_LOCKED) {
        navigationKey = false;

        if (keyCode == Canvas.KEY_NUM0) {
          enterDigit(keyCode);
        } else if (keyCode == Canvas.KEY_NUM1) {
          enterDigit(keyCode);
        } else if (keyCode == Canvas.KEY_NUM2) {
          enterDigit(keyCode);
        } else if (keyCode == Canvas.KEY_NUM3) {
          enterDigit(keyCode);
        } else if (keyCode == Canvas.KEY_NUM4) {
          enterDigit(keyCode);
        } else if (keyCode == Canvas.KEY_NUM5) {
          enterDigit(keyCode);
        } else if (keyCode == Canvas.KEY_NUM6) {
          enterDigit(keyCode);
        } else if (keyCode == Canvas.KEY_NUM7) {
          enterDigit(keyCode);
        } else if (keyCode == Canvas.KEY_NUM8) {
          enterDigit(keyCode);
        } else if (keyCode == Canvas.KEY_NUM9) {
          enterDigit(keyCode);
        } else {
          navigationKey = true;
        }
      }

      if (navigationKey) {
        if (keyCode == commandKeys[1]) {
          viewMode = (viewMode + 1) % viewModeCount;
          updateCommands();
        } else if (keyCode == commandKeys[0]) {
          // Redraws the selected cell because its highlight colour shows the mode.
          inputMode = (inputMode + 1) % 3;
          cellDirty[selectedCell] = true;
        } else if (keyCode == commandKeys[3]) {
          moveCursor(Canvas.RIGHT);
        } else if (keyCode == commandKeys[2]) {
          moveCursor(Canvas.LEFT);
        } else if (keyCode == commandKeys[4]) {
          moveCursor(Canvas.UP);
        } else if (keyCode == commandKeys[5]) {
          moveCursor(Canvas.DOWN);
        } else if (gameAction == Canvas.UP) {
          moveCursor(Canvas.UP);
        } else if (gameAction == Canvas.LEFT) {
          moveCursor(Canvas.LEFT);
        } else if (gameAction == Canvas.RIGHT) {
          moveCursor(Canvas.RIGHT);
        } else if (gameAction == Canvas.DOWN) {
          moveCursor(Canvas.DOWN);
        }
      }
    } else if (!inTransition && online && puzzleSolved && keyCode == commandKeys[1]) {
      viewMode = (viewMode + 1) % viewModeCount;
      updateCommands();
    }

  }

  /**
   * Shows the soft command for the current view: online, grid sends an IM, log views IMs, view 2
   * shows stats; offline, view 1 checks for duplicates and view 2 reveals wrong cells.
   */
  private void updateCommands() {
    canvas.removeCommand(canvas.CHECK_COMMAND);
    canvas.removeCommand(canvas.CHEAT_COMMAND);
    canvas.removeCommand(canvas.VIEW_IM_COMMAND);
    canvas.removeCommand(canvas.SEND_IM_COMMAND);
    canvas.removeCommand(canvas.STATS_COMMAND);

    if (online) {
      if (viewMode == VIEW_LOG) {
        canvas.addCommand(canvas.VIEW_IM_COMMAND);
      } else if (viewMode == VIEW_GRID) {
        canvas.addCommand(canvas.SEND_IM_COMMAND);
      } else if (viewMode == VIEW_STATS) {
        canvas.addCommand(canvas.STATS_COMMAND);
      }
    } else {
      if (viewMode == VIEW_LOG) {
        canvas.addCommand(canvas.CHECK_COMMAND);
      } else if (viewMode == VIEW_STATS) {
        canvas.addCommand(canvas.CHEAT_COMMAND);
      }
    }
  }

  /**
   * One frame of UI work, done only when the frame lock is free. It first checks the worker's
   * blocked request against TIMEOUT_MS, then either advances the slide or runs updateGame and
   * repaints.
   */
  public void tick() {
    if (acquireFrameLock()) {
      // A third timeout shows the message; earlier ones start a new worker, whose run loop
      // replaces the blocked one.
      if (requestSentTime > 0 && requestSentTime + TIMEOUT_MS < System.currentTimeMillis()) {
        retryCount++;

        if (retryCount > 2) {
          statusMessage = "|Timed out talking to server.";
          workerRunning = false;
        } else {
          workerThread = new Thread(this);
          workerThread.start();
        }

        requestSentTime = 0;
      }

      // Once the slide ends the menu command appears, and online games add the view command.
      if (inTransition) {
        canvas.repaint();
        canvas.serviceRepaints();

        if (!canvas.sliding) {
          inTransition = false;
          canvas.addCommand(canvas.MENU_COMMAND);

          if (online) {
            updateCommands();
          }
        }
      } else {
        updateGame();

        if (repaintPending) {
          repaintPending = false;
          canvas.repaint();
          canvas.serviceRepaints();
        }
      }
    }

    // The flag is cleared whether or not this tick acquired it.
    frameLocked = false;
  }

  /**
   * Redraws fully after a server reply or while a message shows; otherwise, while playing, updates
   * the clock and redraws only dirty cells.
   */
  private void updateGame() {
    waitForResponse();

    if (lastTickTime == -1) {
      lastTickTime = System.currentTimeMillis();
      idleCounter = 0;

      if (!showingOverlay) {
        redraw();
      }
    } else if (statusMessage.length() > 0) {
      // Full redraws each tick also animate the trailing dots of the message.
      redraw();
    } else {
      if (gameState == STATE_PAUSED && !showingOverlay) {
        idleCounter += canvas.tickPeriod;

        // Redraws the status line only when the whole second changes, and the clock stops once
        // solved.
        if ((System.currentTimeMillis() - startMillis) / 1000 != elapsedSeconds
            && !puzzleSolved) {
          elapsedSeconds = (int) ((System.currentTimeMillis() - startMillis) / 1000);
          drawStatus();
        }

        for (int i = 0; i < CELL_COUNT; i++) {
          if (cellDirty[i]) {
            cellDirty[i] = false;
            drawCell(i);
          }
        }

        repaintPending = true;
      }
    }
  }

  /**
   * Frees the game's forms and, when app.inGame is false, its images and fonts.
   */
  private void cleanup() {
    acquireFrameLock();
    if (!app.inGame) {
      tileImage = null;
      numbersImage = null;
      canvas.releaseFonts();
    }
    imChoiceGroup = null;
    imTextField = null;
    imForm = null;
    System.gc();
  }

  /**
   * Keys 2 and 8 scroll one line, 3 and 9 one page, as do the up and down actions. The offset
   * stays between 0 and lineCount - linesPerPage; with 30 lines, 12 per page and offset 18, key 9
   * changes nothing and skips the redraw.
   */
  private void scrollLog(int keyCode, int gameAction) {
    int delta = 0;

    if (keyCode == Canvas.KEY_NUM2) {
      delta = -1;
    } else if (keyCode == Canvas.KEY_NUM3) {
      delta = -logLinesPerPage;
    } else if (keyCode == Canvas.KEY_NUM8) {
      delta = 1;
    } else if (keyCode == Canvas.KEY_NUM9) {
      delta = logLinesPerPage;
    } else if (gameAction == Canvas.UP) {
      delta = -1;
    } else if (gameAction == Canvas.DOWN) {
      delta = 1;
    }

    if (delta != 0) {
      int previousOffset = logScrollOffset;
      logScrollOffset = Math.min(Math.max(0, logScrollOffset + delta),
          Math.max(logLineCount - logLinesPerPage, 0));
      if (previousOffset != logScrollOffset) {
        acquireFrameLock();
        drawLog();
        frameLocked = false;
      }
    }

  }

  /**
   * Draws one cell: background by selection, mode or shading, then either its digit or its marks.
   */
  private void drawCell(int index) {
    int markIndex = 0;

    graphics.setClip(cellX[index], cellY[index], cellSize, cellSize);

    if (index == selectedCell) {
      // Red while a request is pending or in locked mode, green in mark mode, blue otherwise.
      if (requestInFlight || inputMode == INPUT_LOCKED) {
        graphics.setColor(255, 145, 128);
      } else if (inputMode == INPUT_MARK) {
        graphics.setColor(128, 255, 128);
      } else {
        graphics.setColor(128, 145, 255);
      }
    } else if (cellShaded[index]) {
      graphics.setColor(0xFFFFFF);
    } else {
      graphics.setColor(0xe7e7e7);
    }

    graphics.fillRect(cellX[index], cellY[index], cellSize, cellSize);

    // Clips to one sprite and shifts the strip so only the needed digit shows: column value - 1,
    // row cellLocked, so given, duplicate and wrong digits take different rows.
    if (cellValues[index] > 0) {
      graphics.setClip(cellX[index] + digitOffsetX, cellY[index] + digitOffsetY, digitWidth,
          digitHeight);
      graphics.drawImage(numbersImage,
          cellX[index] + digitOffsetX - (cellValues[index] - 1) * digitWidth,
          cellY[index] + digitOffsetY - cellLocked[index] * digitHeight,
          Graphics.TOP | Graphics.LEFT);
    } else {
      // Set marks fill slots in order, so marks in slots 0 and 2 are drawn in the first two
      // positions.
      for (int i = 0; i < markCount; i++) {
        if (cellMarks[index][i] > 0) {
          graphics.setClip(cellX[index] + markPositions[markIndex][0],
              cellY[index] + markPositions[markIndex][1], markWidth, markHeight);

          graphics.drawImage(markImage, cellX[index] + markPositions[markIndex][0]
              - (cellMarks[index][i] - 1) * markWidth, cellY[index] + markPositions[markIndex][1],
              Graphics.TOP | Graphics.LEFT);

          markIndex++;
        }
      }
    }

  }

  /**
   * Draws the title strip: label with blank count, or "Done!", on the left and m:ss time on the
   * right, or only an alert or message title.
   */
  private void drawStatus() {
    int panelX = Math.max(0, (canvasWidth - Sudoku.screenWidth) / 2);
    int panelY = Math.max(0, (canvasHeight - Sudoku.screenHeight) / 2);
    int w = Math.min(Sudoku.screenWidth, canvasWidth);
    int h = PANEL_TITLE_HEIGHT;
    int minutes = elapsedSeconds / 60;
    int secs = elapsedSeconds - minutes * 60;
    // 125 seconds gives 2 minutes and ":05", shown as "2:05".
    String timePrefix = (secs < 10 ? ":0" : ":") + secs;
    String suffix = " [" + emptyCount + "]";
    String leftLabel;
    String rightLabel;

    if (puzzleSolved) {
      suffix = " Done!";
    }

    // The "New IM!" label shows on even seconds only, making it blink as the clock redraws.
    if (newImFlag) {
      if (secs % 2 == 0) {
        leftLabel = " New IM! ";
      } else {
        leftLabel = "";
      }
    } else {
      leftLabel = puzzleLabel + suffix;
    }

    rightLabel = minutes + timePrefix;

    canvas.setFontIndexes(2, 0);

    if (errorCode != 0) {
      canvas.drawTitledPanel(panelX, panelY, w, h, "GAME ALERT");
    } else if (statusMessage.length() > 0) {
      canvas.drawTitledPanel(panelX, panelY, w, h, "GAME MESSAGE");
    } else {
      canvas.drawTitledPanel(panelX, panelY, w, h, "");
      canvas.drawWrappedText(rightLabel, panelX + 2, panelY + 1, w - 4,
          canvas.charHeights[2], 0, GameCanvas.ALIGN_RIGHT);
      canvas.drawWrappedText(leftLabel, panelX + 2, panelY + 1, w - 4,
          canvas.charHeights[2], 0, GameCanvas.ALIGN_LEFT);
    }

  }

  /**
   * Draws ten grid lines each way, doubling every third for block borders, then every cell.
   */
  private void drawGrid() {
    graphics.setClip(gridX, gridY, gridSize, gridSize);
    graphics.setColor(255, 255, 255);
    graphics.fillRect(gridX, gridY, gridSize, gridSize);
    graphics.setColor(128, 0, 0);

    int offset = 0;
    for (int i = 0; i < GRID_DIM + 1; i++) {
      graphics.drawLine(gridX + offset, gridY, gridX + offset, gridY + gridSize);
      graphics.drawLine(gridX, gridY + offset, gridX + gridSize, gridY + offset);
      if (i % 3 == 0) {
        graphics.drawLine(gridX + offset + 1, gridY, gridX + offset + 1, gridY + gridSize);
        graphics.drawLine(gridX, gridY + offset + 1, gridX + gridSize, gridY + offset + 1);
        offset++;
      }
      offset += (cellSize + 1);
    }

    for (int i = 0; i < CELL_COUNT; i++) {
      drawCell(i);
    }

  }

  /**
   * Draws the overlay panel at the current scroll offset.
   */
  private void drawLog() {
    canvas.drawTitledPanel(canvasX, canvasY, panelWidth, PANEL_TITLE_HEIGHT, overlayTitle);
    canvas.drawPanel(canvasX, PANEL_TITLE_HEIGHT, panelWidth, panelHeight - PANEL_TITLE_HEIGHT,
        true);
    canvas.drawScrollBar(logLineCount, logLinesPerPage, logScrollOffset, canvasX + 3, 15,
        panelWidth - 4 - 8, panelHeight - PANEL_TITLE_HEIGHT - 6);
    canvas.setFontIndexes(0, 0);
    canvas.drawWrappedText(overlayText, canvasX + 3, 15, panelWidth - 4 - 8,
        panelHeight - PANEL_TITLE_HEIGHT - 6, logScrollOffset, GameCanvas.ALIGN_LEFT);
    repaintPending = true;
  }

  /**
   * Paints the background, the tile pattern below the title strip, and then either the grid and
   * status or a centred message box.
   */
  private void redraw() {
    graphics.setColor(0xA7C7FF);
    graphics.setClip(canvasX, canvasY, panelWidth, panelHeight);
    graphics.fillRect(canvasX, canvasY, panelWidth, panelHeight);

    // Center the tile pattern horizontally inside the panel
    int tileOverhang = (panelWidth + tileImage.getWidth() - 1) / tileImage.getWidth()
        * tileImage.getWidth() - panelWidth;
    // The overhang is the tiled width past the panel: panel 176 with 32-pixel tiles gives 6 * 32 -
    // 176 = 16, so tiles start 8 pixels left of the panel and clip evenly on both sides.
    for (int x = canvasX - tileOverhang / 2; x < canvasX + panelWidth; x += tileImage.getWidth()) {
      for (int y = canvasY + PANEL_TITLE_HEIGHT; y < canvasY + panelHeight;
          y += tileImage.getHeight()) {
        graphics.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
      }
    }

    if (errorCode == 0 && statusMessage.length() == 0) {
      drawGrid();
      drawStatus();
    } else {
      // The box takes the middle 80% of the panel width: 17 pixels in and 141 wide for a 176-pixel
      // panel.
      int boxX = canvasX + panelWidth / 10;
      int boxWidth = panelWidth - panelWidth / 5;
      // Height is the wrapped line count plus one, but at least four lines.
      int boxHeight = Math.max(canvas.countLines(statusMessage, boxX + 4, gridY, boxWidth - 8,
          gridSize) + 1, 4) * canvas.charHeights[0];
      // Centred vertically around panelHeight / 2 + 6, but never above the grid's top.
      int boxY = Math.max(gridY, canvasY + 6 + panelHeight / 2 - boxHeight / 2);

      graphics.setClip(boxX, boxY, boxWidth, boxHeight);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
      graphics.setColor(255, 255, 255);
      graphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
      canvas.setFontIndexes(0, 0);
      canvas.drawWrappedText(statusMessage, boxX + 4, boxY + canvas.charHeights[0] / 2, boxWidth - 8,
          boxHeight, 0, GameCanvas.ALIGN_CENTER);
      drawStatus();

      // Grow the trailing dots of a waiting message every few frames, back to three after six
      if (statusMessage.endsWith("...")) {
        // Dots change on every fourth redraw.
        dotCounter++;
        if (dotCounter > 3) {
          statusMessage = statusMessage.endsWith("......")
              ? statusMessage.substring(0, statusMessage.length() - 3) : statusMessage + ".";
          dotCounter = 0;
        }
      }
    }

    repaintPending = true;
  }

  /**
   * Ends play with a message; input and the game commands are removed until the player leaves.
   */
  public void setMessage(int code, String message) {
    errorCode = code;
    statusMessage = message;
    gameState = STATE_ENDED;
    acceptingInput = false;
    canvas.removeCommand(canvas.VIEW_IM_COMMAND);
    canvas.removeCommand(canvas.SEND_IM_COMMAND);
    canvas.removeCommand(canvas.CHECK_COMMAND);
    canvas.removeCommand(canvas.CHEAT_COMMAND);
    canvas.removeCommand(canvas.STATS_COMMAND);
  }

  /**
   * Merges a server reply into the board and status. It runs on the worker and sets
   * responsePending so drawing waits while it writes. Reply fields are read in order: label,
   * board, solved flag, retry delay, elapsed seconds, cell states, log entries and player stats,
   * each only if present.
   */
  private void applyResponse() {
    waitForResponse();

    responsePending = true;
    acceptingInput = false;
    idleCounter = 0;

    if (workerRunning) {
      if (errorCode != 0) {
        // '|' breaks the line in drawn text.
        statusMessage = "|" + serverLink.getErrorMessage();
        // Only the line-break prefix: the server gave no reason
        if (statusMessage.length() == 1) {
          statusMessage = "Can not join game.  Try again later.";
        }
      } else {
        if (serverLink.hasMoreTexts()) {
          puzzleLabel = serverLink.nextText();
          // The label's first character is the difficulty digit; online stats use slots 5 onward,
          // so difficulty 2 maps to index 6.
          puzzleIndex = 5 + (puzzleLabel.charAt(0) - '1');
        }

        if (serverLink.hasMoreTexts()) {
          String puzzle = serverLink.nextText();

          if (serverLink.hasMoreInts()) {
            if (serverLink.nextInt() == 1) {
              puzzleSolved = true;
            } else {
              puzzleSolved = false;
            }
          }

          if (serverLink.hasMoreInts()) {
            retryDelay = serverLink.nextInt();
          }

          if (serverLink.hasMoreInts()) {
            elapsedSeconds = serverLink.nextInt();
          }

          if (puzzle.length() > 0) {
            loadProgress(puzzle);
            emptyCount = Integer.toString(countBlanks(puzzle));
          }

          if (serverLink.hasMoreTexts()) {
            // Sets every cell's state from the server, including which cells are given.
            String lockData = serverLink.nextText();
            for (int i = 0; i < lockData.length(); i++) {
              cellLocked[i] = lockData.charAt(i) - '0';
            }
          }

          if (serverLink.hasMoreInts()) {
            int logCount = serverLink.nextInt();

            for (int j = 0; j < logCount; j++) {
              if (serverLink.hasMoreTexts()) {
                String author = serverLink.nextText();

                if (author.toLowerCase().compareTo(playerName.toLowerCase()) != 0) {
                  newImFlag = true;
                }

                // Entries from anyone but this player flag a new IM; each is appended as author,
                // line break, text and a blank line.
                gameLogText += author + ":|" + serverLink.nextText() + "||";
              }
            }

          }

          if (serverLink.hasMoreInts()) {
            // The stats view becomes reachable once the game is solved.
            if (viewModeCount == 2 && puzzleSolved) {
              viewModeCount++;
            }

            int statCount = serverLink.nextInt();

            gameStatsText = "";
            for (int j = 0; j < statCount; j++) {
              if (serverLink.hasMoreTexts() && serverLink.hasMoreInts()) {
                // Each player's block starts with '`' and lists right and wrong counts.
                gameStatsText += "`" + serverLink.nextText() + "|Right: "
                    + serverLink.nextInt() + "|Wrong: " + serverLink.nextInt() + "||";
              }

            }

          }

          startMillis = System.currentTimeMillis() - elapsedSeconds * 1000;
          // Only the join's answer counts the game as started.
          if (gameState == STATE_JOINING) {
            app.startedCounts[puzzleIndex]++;
          }

          // Leaves the exit confirmation and any overlay in place instead of returning to play.
          if (gameState != STATE_CONFIRM_EXIT && !showingOverlay) {
            gameState = STATE_PAUSED;
            statusMessage = "";

            if (!puzzleSolved) {
              acceptingInput = true;
            }

          }

          // Forces a full redraw on the next tick.
          lastTickTime = -1;
        }
      }
    }

    responsePending = false;
    requestInFlight = false;
    cellDirty[selectedCell] = true;

    // The first two consecutive failures are cleared so play continues; on the third errorCode
    // stays set and the error message remains.
    if (errorCode != 0) {
      retryCount++;

      if (retryCount < 3) {
        errorCode = 0;
      }
    } else {
      retryCount = 0;
    }

    if (errorCode == 0 && (gameState == STATE_JOINING || gameState == STATE_PAUSED)) {
      statusMessage = "";
      gameState = STATE_PAUSED;
    }
  }

  /**
   * Sends the join request, then applies its reply on this worker thread.
   */
  private void joinGame() {
    gameState = STATE_JOINING;
    statusMessage = "Joining game|...";
    requestStartTime = System.currentTimeMillis();
    errorCode = serverLink.sendRequest(gameUrl, gameKey, "0|");

    // Zeroed only after the blocking send returns, so tick times out only a request still waiting.
    requestSentTime = 0;

    applyResponse();
  }

  /**
   * Waits up to 50 times 10 ms for the flag to clear, then takes it if free; returns false when it
   * stayed taken.
   */
  private boolean acquireFrameLock() {
    int timeoutCounter = 50;
    boolean result = false;

    while (frameLocked && timeoutCounter > 0) {
      timeoutCounter--;
      sleepMs(10);
    }

    if (!frameLocked) {
      frameLocked = true;
      result = true;
    }

    return result;
  }

  /**
   * A bounded wait, not a lock: after 500 ms callers go on even if a reply is still being applied;
   * returns whether it still is.
   */
  public boolean waitForResponse() {
    int timeoutCounter = 50;

    while (responsePending && timeoutCounter > 0) {
      timeoutCounter--;
      sleepMs(10);
    }

    return responsePending;
  }

  /**
   * Sends every value typed since the last submit as "cell|value|" pairs in cell order, then any
   * IM followed by '~'. With cell 3 cleared and cell 40 set to 7 the request is "2|3|0|40|7|".
   * Each entry is sent once, because it is reset to -1.
   */
  private void submitMoves() {
    String moveData = "";
    idleCounter = 0;

    for (int i = 0; i < CELL_COUNT; i++) {
      if (cellLastEntered[i] >= 0) {
        moveData = moveData + i + "|" + cellLastEntered[i] + "|";
        cellLastEntered[i] = -1;
      }
    }

    if (pendingIm.length() > 0) {
      moveData = moveData + pendingIm + "~";
      pendingIm = "";
    }

    requestStartTime = System.currentTimeMillis();
    // Blocks digit entry and colours the selected cell red until applyResponse clears it.
    requestInFlight = true;
    cellDirty[selectedCell] = true;
    errorCode = serverLink.sendRequest(gameUrl, gameKey, "2|" + moveData);

    requestSentTime = 0;

    applyResponse();

    // A reply marking the game solved stops further input.
    if (puzzleSolved) {
      acceptingInput = false;
    }

  }
}
