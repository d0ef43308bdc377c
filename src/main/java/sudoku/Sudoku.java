package sudoku;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet entry point and the only instance: it holds the stats and puzzle state, the
 * background music player, and persistence to the record stores.
 */
public class Sudoku extends MIDlet {

	public static final String encodedString = "wzZlRcu7Y3IvotzP";
	
	public static final int screenWidth = 176, screenHeight = 220;
	
	public static final String version = "1.1.0.1";
	
	private static final String statsStoreName = "SudokuStats";
	
	private static final String puzzlesStoreName = "SudokuPuzzles";
	
	/**
	 * Must match the first int of a stored record or the record is ignored on load, so change it
	 * whenever the save layout changes.
	 */
	public static final int recordFormatVersion = 23;
	
	public static final int imTextCount = 5;
	
	public static final int puzzleCount = 10;
	
	public static final int slotCount = puzzleCount;
	
	public static final boolean debugMode = false;

	public static final int soundTimeoutMs = 15000;
	
	// Singleton instance of Sudoku midlet
	private static Sudoku instance;
	
	// Drawing engine
	public GameCanvas gameCanvas = null;
	
	public PuzzleMenu puzzleMenu;
	
	// The board: local and online games
	public GameController gameController;
	
	public Thread worker;
	
	// Application-wide Random instance
	public static final Random random = new Random();
	
	// Global sound/effect controls
	public boolean soundEnabled = true;
	public boolean effectsEnabled = true;
	
	// Timing information for background audio
	private long musicStartTime = 0;
	private long musicDurationMs = -1;
	private String pendingTrack = "";
	private int pendingLoops = 0;
	
	public int mode;
	public Display display;
	
	// Saved information for stats tab
	public String userName = "";
	public String bestTime = "-";
	public String lastTime = "-";
	public long totalPlayTime = 0;
	public long fastestTime = 0;
	public long lastPlayTime = 0;
	public long sessionStartTime = System.currentTimeMillis();
	
	// Saved information for each puzzle slot
	public int elapsedTimes[] = new int[slotCount];
	public boolean solved[] = new boolean[slotCount];
	public String puzzleData, solutionData, startData, savedData;
	public int difficulties[] = new int[slotCount];
	public int levelNumbers[] = new int[slotCount];
	public int blankCounts[] = new int[slotCount];
	public int puzzleIndex;
	
	public int currentIndex = 0;
	public int selectedCell = 0;
	public boolean finished = false;
	
	public String lastResult = "-";
	public long totalTimes[] = new long[slotCount];
	public long bestTimes[] = new long[slotCount];
	public int startedCounts[] = new int[slotCount];
	public int solvedCounts[] = new int[slotCount];
	public int hintCounts[] = new int[slotCount];
	public int scores[] = new int[slotCount];
	
	private int difficultyTable[] = {1, 1, 2, 2, 3, 3, 3, 4, 4, 5};
	
	// First time run flag
	public boolean firstRun = false;
	
	// Runtime indicators
	public boolean inGame = false;
	private boolean restored = false;
	
	
	private Player player = null;
	
	// Disable sound on demand
	public boolean allowSound = true;
	
	
	public Sudoku() {
		
		// exitApp reaches the running MIDlet through this static field.
		instance = this;
		long time = new Date().getTime();
        random.setSeed(time);
	}

	/** Start the app. Load settings, initialize engine, and load puzzles */
	protected void startApp() throws MIDletStateChangeException {
		
		// The platform can call startApp again after a pause, so setup runs only on the first
		// call.
		if (gameCanvas == null) {
		
			// Initialize graphics and control system
			if (!allowSound) {
				soundEnabled = false;
				effectsEnabled = false;
			} else if (restored) {
				effectsEnabled = false;
			}
			gameCanvas = new GameCanvas(this);
			puzzleMenu = new PuzzleMenu(this);
			puzzleMenu.attach();
			
			// Set display canvas
			display = Display.getDisplay(this);
			display.setCurrent(gameCanvas);
			
			// Start up the board
			gameController = new GameController(this);
			gameController.playerName = "?";
			gameController.playerId = "";
			gameController.playerToken = "-";
			for (int c = 0; c < imTextCount; c++) {
				gameController.imTexts[c] = "<none>";
			}

			// Calculate level number for display purposes
			int currentLevel = 1;
			int previousLevel = 1;
			puzzleData = "";
			solutionData = "";
			startData = "";
			savedData = "";
			// Level numbers restart at 1 whenever the difficulty changes, so the table gives
			// levels 1,2,1,2,1,2,3,1,2,1.
			for (int c = 0; c < slotCount; c++) {
				solved[c] = false;
				elapsedTimes[c] = 0;
				difficulties[c] = difficultyTable[c];
				if (previousLevel != difficulties[c]) {
					previousLevel = difficulties[c];
					currentLevel = 1;
				}
				levelNumbers[c] = currentLevel++;
			}
			
			// Load up saved state
			if (!loadStats()) {
				
				// No stats found - this is first time run
				loadPuzzleFile();
			}
			
			// Start playing music
			playMidi("logo",  0,  3250);
			
			puzzleMenu.showSplash();
		}
	}
	
	/** Nothing to do when paused */
	public void pauseApp() {
	}
	
	/** Destroy game instance, stop all activities, and release resources */
	public void destroyApp(boolean unconditional) {
		stopMusic();
		// This fails if startApp never built the canvas.
		gameCanvas.tickTimer.cancel();
		gameCanvas.tickTimer = null;
	}
	
	/** Shut down the MIDlet */
	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
	/** Load the built-in puzzles from text file resource */
	private void loadPuzzleFile() {
	
		try {
		
			// Each puzzle is an 81-char solution, 2 skipped bytes, then an 81-char start grid and
			// 2 more skipped bytes, 166 bytes in all.
			InputStream input = this.getClass().getResourceAsStream("/puzzles.txt");
			
			for (int c = 0; c < slotCount; c++) {
			
				String solution = "", start = "";
				for (int d = 0; d < 81; d++) {
					// read returns -1 at end of stream, and that value is still appended as a
					// char.
					int cell = input.read();
					solution = solution + (char) cell;
				}
				input.skip(2);
				for (int d = 0; d < 81; d++) {
					int cell = input.read();
					start = start + (char) cell;
				}
				input.skip(2);
				savePuzzle(c, start, solution, "", "");
				blankCounts[c] = gameController.countBlanks(start);
			}
			input.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/** Start a specific MIDI track playing, stopping any other track that's playing */
	public void playMidi(String filename, int loopCount, long length) {

		if (!soundEnabled) return;
		// A track is still playing, so it is stopped and this one is queued for tick to start.
		if (musicStartTime != 0) {
			stopMusic();
			musicDurationMs = length;
			pendingLoops = loopCount;
			pendingTrack = filename;
		} else {
			musicStartTime = System.currentTimeMillis();
			musicDurationMs = length;
			pendingTrack = "";
			// The player rejects a loop count of 0; here 0 means play once.
			if (loopCount == 0) loopCount = 1;
			
	        try {
				player = Manager.createPlayer(this.getClass().getResourceAsStream("/" + filename + ".mid"), "audio/midi");
				player.prefetch();
				player.setLoopCount(loopCount);
				player.start();
	        } catch (Exception ex) {
	        }
		}
	}
	
	/** Stop music that is currently playing */
	public void stopMusic() {
		
		// Clearing the start time lets the next tick start a queued track.
		musicStartTime = 0;
		if (player != null) {
			try {
				player.stop();
				player.deallocate();
				player.close();
			} catch (Exception ex) {
			}
		}
	}
	
	/** Stop the current track once its time is up, or start a pending one */
	public void tick() {

		if (musicStartTime > 0 && musicDurationMs != -1) {
			if (System.currentTimeMillis() - musicStartTime > musicDurationMs) {
				stopMusic();
				// A duration of -1 would mean the track runs with no time limit.
				musicDurationMs = 0;	
			}
		} else {
			// pendingTrack is never cleared here; playMidi clears it when it starts the track.
			if (pendingTrack.length() > 0) {
				playMidi(pendingTrack, pendingLoops, musicDurationMs);
			}
		}
	}

	/** Read a string stored as an int length followed by its chars */
	public String readString(DataInputStream dis) {
	
		String result = "";
		
		try {
			int length = dis.readInt();
			for (int c = 0; c < length; c++) {
				char thisChar = dis.readChar();
				result = result + thisChar;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	/** Load puzzle data for a slot from its record store */
	public void loadPuzzles(int recordId) {
		
		// The whole record must fit in 4096 bytes, or getRecord throws and nothing is loaded.
		byte[] recordBuffer = new byte[4096];
		
		ByteArrayInputStream bais = new ByteArrayInputStream(recordBuffer);
		DataInputStream dis = new DataInputStream(bais);
		
		try {
			RecordStore store = RecordStore.openRecordStore(puzzlesStoreName + recordId, true);
			RecordEnumeration e = store.enumerateRecords(null, null, false);
			while (e.hasNextElement()) {
				int id = e.nextRecordId();
				store.getRecord(id, recordBuffer, 0);
				// reset moves back to offset 0, because no mark was ever set, so each record is
				// parsed from its start.
				dis.reset();
				
				// Check file version flag
				int formatVersion = dis.readInt();
				// A record with another version is skipped and the fields keep their current
				// values.
				if (formatVersion == recordFormatVersion) {
				
					// Load puzzle data fields
					puzzleData = readString(dis);
					solutionData = readString(dis);
					startData = readString(dis);
					savedData = readString(dis);
				}
			}
			store.closeRecordStore();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/** Load previous settings from a record store */
	public boolean loadStats() {
		
		boolean found = false;
		byte[] recordBuffer = new byte[4096];
		
		ByteArrayInputStream bais = new ByteArrayInputStream(recordBuffer);
		DataInputStream dis = new DataInputStream(bais);
		
		try {
			RecordStore store = RecordStore.openRecordStore(statsStoreName, true);
			RecordEnumeration e = store.enumerateRecords(null, null, false);
			while (e.hasNextElement()) {
				
				int id = e.nextRecordId();
				store.getRecord(id, recordBuffer, 0);
				// reset moves back to offset 0 so each record is parsed from its start.
				dis.reset();
				
				// Check file version flag
				int formatVersion = dis.readInt();
				// The fields below must be read in exactly the order saveStats writes them.
				if (formatVersion == recordFormatVersion) {
				
					found = true;
					
					// Load general settings
					soundEnabled = dis.readBoolean();
					effectsEnabled = dis.readBoolean();
					for (int c = 0; c < 6; c++) gameController.commandKeys[c] = dis.readInt();
					
					gameController.playerName = readString(dis);
					gameController.playerId = readString(dis);
					gameController.playerToken = readString(dis);
					lastResult = readString(dis);
					for (int c = 0; c < imTextCount; c++) {
						gameController.imTexts[c] = readString(dis);
						// An empty text is shown as the placeholder that startApp also uses.
						if (gameController.imTexts[c].length() == 0) gameController.imTexts[c] = "<none>";
					}
					gameController.autoSubmit = dis.readBoolean();

					// Read saved statistics/timing information
					sessionStartTime = dis.readLong();
					totalPlayTime = dis.readLong();
					fastestTime = dis.readLong();
					lastPlayTime = dis.readLong();			
					userName = readString(dis);
					bestTime = readString(dis);
					lastTime = readString(dis);
					for (int c = 0; c < slotCount; c++) {
						startedCounts[c] = dis.readInt();
						solvedCounts[c] = dis.readInt();
						totalTimes[c] = dis.readLong();
						bestTimes[c] = dis.readLong();
						hintCounts[c] = dis.readInt();
						scores[c] = dis.readInt();
					}
					
					// Read saved puzzle information
					currentIndex = dis.readInt();
					finished = dis.readBoolean();
					selectedCell = dis.readInt();
					for (int c = 0; c < slotCount; c++) {
						levelNumbers[c] = dis.readInt();
						difficulties[c] = dis.readInt();
						solved[c] = dis.readBoolean();
						elapsedTimes[c] = dis.readInt();
						blankCounts[c] = dis.readInt();
					}
					
					// Move on to the next unsolved puzzle
					if (solved[currentIndex]) {
						for (int c = 0; c < slotCount; c++) {
							if (!solved[(currentIndex + c) % slotCount]) {
								currentIndex = (currentIndex + c) % slotCount;
								// Setting c to slotCount ends the loop after the first match.
								c = slotCount;
							}
						}
					}
				}
			}
			store.closeRecordStore();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return found;
	}
	
	/** Save puzzle data fields into the record store for the given slot */
	public void savePuzzle(int recordId, String puzzleData, String solutionData, String startData, String savedData) {
	
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(buffer);
		try {
			// The store is deleted first so it holds exactly one record. A missing store throws,
			// and that is ignored.
			RecordStore.deleteRecordStore(puzzlesStoreName + recordId);
		} catch (Exception ex) {}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(puzzlesStoreName + recordId, true);
			
			// Write file version flag
			dos.writeInt(recordFormatVersion);
			
			// Write puzzle data fields
			dos.writeInt(puzzleData.length());
			// writeChars writes 2 bytes per char, which readChar reads back.
			dos.writeChars(puzzleData);
			dos.writeInt(solutionData.length());
			dos.writeChars(solutionData);
			dos.writeInt(startData.length());
			dos.writeChars(startData);
			dos.writeInt(savedData.length());
			dos.writeChars(savedData);
			dos.flush();

			byte[] data = buffer.toByteArray();
			// If writing fails, the store was already deleted above, so the old data for this slot
			// is lost.
			store.addRecord(data, 0, data.length);
			
			dos.close();
			buffer.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try { store.closeRecordStore(); } catch (Exception ex) {}
		}
	}
	
	/** Save current settings into a single record within a record store */
	public void saveStats() {
	
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(buffer);
		try {
			// The store is deleted first so it holds one record. A missing store throws, and that
			// is ignored.
			RecordStore.deleteRecordStore(statsStoreName);
		} catch (Exception ex) {}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(statsStoreName, true);
			
			// Write file version flag
			dos.writeInt(recordFormatVersion);
			
			// General settings
			dos.writeBoolean(soundEnabled);
			dos.writeBoolean(effectsEnabled);
			// Exactly 6 command keys are stored; loadStats reads the same count.
			for (int c = 0; c < 6; c++) dos.writeInt(gameController.commandKeys[c]);

			dos.writeInt(gameController.playerName.length());
			dos.writeChars(gameController.playerName);
			dos.writeInt(gameController.playerId.length());
			dos.writeChars(gameController.playerId);
			dos.writeInt(gameController.playerToken.length());
			dos.writeChars(gameController.playerToken);
			dos.writeInt(lastResult.length());
			dos.writeChars(lastResult);
			for (int c = 0; c < imTextCount; c++) {
				dos.writeInt(gameController.imTexts[c].length());
				dos.writeChars(gameController.imTexts[c]);
			}
			dos.writeBoolean(gameController.autoSubmit);
			
			// Statistics/timing information
			dos.writeLong(sessionStartTime);
			dos.writeLong(totalPlayTime);
			dos.writeLong(fastestTime);
			dos.writeLong(lastPlayTime);
			dos.writeInt(userName.length());
			dos.writeChars(userName);
			dos.writeInt(bestTime.length());
			dos.writeChars(bestTime);
			dos.writeInt(lastTime.length());
			dos.writeChars(lastTime);
			for (int c = 0; c < slotCount; c++) {
				dos.writeInt(startedCounts[c]);
				dos.writeInt(solvedCounts[c]);
				dos.writeLong(totalTimes[c]);
				dos.writeLong(bestTimes[c]);
				dos.writeInt(hintCounts[c]);
				dos.writeInt(scores[c]);
			}
			
			// Puzzle information
			dos.writeInt(currentIndex);
			dos.writeBoolean(finished);
			dos.writeInt(selectedCell);
			for (int c = 0; c < slotCount; c++) {
				dos.writeInt(levelNumbers[c]);
				dos.writeInt(difficulties[c]);
				dos.writeBoolean(solved[c]);
				dos.writeInt(elapsedTimes[c]);
				dos.writeInt(blankCounts[c]);
			}
			
			dos.flush();
			byte[] data = buffer.toByteArray();
			store.addRecord(data, 0, data.length);
			
			dos.close();
			buffer.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Closed on every path, so a failed write does not keep the next save from deleting it
			try { store.closeRecordStore(); } catch (Exception ex) {}
		}
	}

}
