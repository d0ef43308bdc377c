package sudoku;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
  
    public static final int         SCREEN_GOTO = 1;
    public static final int         SCREEN_BOARD = 2;

    private static final int SLOT_COUNT = 5;
    private static final String     CHARSET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,:!@#$%&*()<>;-\u00a9+=?/\\'\"[]_~";
    private static final int CHARS_PER_ROW = 13;
    public static final int         ALIGN_LEFT = 0;
    public static final int         ALIGN_CENTER = 1;
    public static final int         ALIGN_RIGHT = 2;
    public static final int SMALL_FONT_SIZE = 8;
          
  /****************************************************************************/
  
    public final Command SELECT_COMMAND = new Command("Select", Command.OK, 1);
    public final Command EXIT_COMMAND = new Command("Exit", Command.EXIT, 1);
    public final Command BACK_COMMAND = new Command("Back", Command.BACK, 1);
    public final Command MENU_COMMAND = new Command("Menu", Command.BACK, 1);
    public final Command CHECK_COMMAND = new Command("Check", Command.OK, 1);
    public final Command CHEAT_COMMAND = new Command("Cheat", Command.OK, 1);
    public final Command CHANGE_COMMAND = new Command("Change", Command.OK, 1);
    public final Command OK_COMMAND = new Command("OK", Command.OK, 1);
    public final Command CANCEL_COMMAND = new Command("Cancel", Command.EXIT, 1);
    public final Command SHARE_COMMAND = new Command("Share", Command.OK, 1);
    public final Command VIEW_IM_COMMAND = new Command("ViewIM", Command.OK, 1);
    public final Command SEND_IM_COMMAND = new Command("SendIM", Command.OK, 1);
    public final Command STATS_COMMAND = new Command("Stats", Command.OK, 1);
    public final Command NEXT_COMMAND = new Command("Next", Command.OK, 1);
    public final Command GET_COMMAND = new Command("Get", Command.OK, 1);
    public Command     altCommand;
    
  /****************************************************************************/
  
    public int     tickPeriod = 200;
    public int[]    charWidths = new int[SLOT_COUNT];
    public int[]    charHeights = new int[SLOT_COUNT];
    public Image[]  fontImages = new Image[SLOT_COUNT];
    private int fontIndex = 0;
    private int altFontIndex = 0;
    public int extraSpacing = 0;
    public Image     buffer;
    public Graphics bufferGraphics;
    private Sudoku game;

  /****************************************************************************/
  
    public int screenWidth = this.getWidth();
    public int screenHeight = this.getHeight();
    public int offsetX = 0;
    public int offsetY = 0;
    int         stepX;
    int         stepY;
    public Timer tickTimer;
    Timer slideTimer;
    public int        selectedScreen = 0;
    private Command    leftCommand = null;
    private Command    rightCommand = null;
    public boolean  dirty = true;
    private int labelHeight;

  /****************************************************************************/
  
    public boolean sliding = false;
    private int highlightStart = -1;
    private int highlightEnd = -1;
    private int normalColor = 0;
    private int highlightColor = 0;
    private boolean inDialog = false;

  /****************************************************************************/
  
    private Font font;
    private int originX = Math.max(0, (screenWidth - Sudoku.screenWidth) / 2);
    private int originY = Math.max(0, (screenHeight - Sudoku.screenHeight) / 2);

  /****************************************************************************/
  
    public GameCanvas(Sudoku game) {
    this.game = game;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, SMALL_FONT_SIZE);   
    labelHeight = font.getHeight() + 4;
    // The soft-key label strip is taken off the bottom, so the buffer and all layout exclude it.
    screenHeight = screenHeight - labelHeight;
    charWidths[0] = 7;
    charHeights[0] = 10;
    charWidths[1] = 7;
    charHeights[1] = 10;
    charWidths[2] = 7;
    charHeights[2] = 10;
    // Slots 3 and 4 use shorter 6-pixel glyph rows; all slots share the 7-pixel width.
    charWidths[3] = 7;
    charHeights[3] = 6;
    charWidths[4] = 7;
    charHeights[4] = 6;
    buffer = Image.createImage(screenWidth, screenHeight);
    bufferGraphics = buffer.getGraphics();
    // Subclass setup runs here, before the subclass's own field initializers and before the first
    // tick.
    setup(this);
    tickTimer = new Timer();
    tickTimer.schedule(new TimerTask() {
      public void run() {
        // Clearing tickTimer is enough to make later ticks do nothing.
        if (tickTimer == null) {
          return;
        }
        // Ticks are skipped for the whole slide so screens do not redraw the buffer while it is
        // moving.
        if (sliding) {
          return;
        }
        onTick();
      }
    }, 1, tickPeriod);
    }

  /************************ Commands for game screen **************************/

  /**
   * Set up initial conditions for this subclass.
   */
    public void setup(Canvas c) {
    }

  /**
   * Adds a command to the canvas
   */
    public void addCommand(Command c) {
    // The first command takes the left slot and the next the right; further commands are ignored,
    // and one command never fills both slots.
    if (leftCommand == null && c != rightCommand) {
      leftCommand = c;
    } else if (rightCommand == null && c != leftCommand) {
      rightCommand = c;
    }
    dirty = true;
    repaint();
    }
  
  /**
   * Remove a command
   */
    public void removeCommand(Command c) {
    if (c == rightCommand) rightCommand = null;
    if (c == leftCommand) leftCommand = null;
    dirty = true;
    repaint();
    }
  
  /**
   * Route commands to the currently selected screen
   */
    public void dispatchCommand(Command cc, Displayable ss) {
    // Screens other than GOTO and BOARD, including the initial 0, receive no commands.
    switch (selectedScreen) {
      case SCREEN_GOTO:
        game.puzzleMenu.commandAction(cc, ss);
        break;
      case SCREEN_BOARD:
        game.gameController.commandAction(cc, ss);
        break;
    }
    }
  
  /************************** Command handling ********************************/

  /**
   * Key handling for game board.
   * Dispatch key actions to currently selected screen.
   */
    public void keyPressed(int keyCode){
    // -6 and -7 are the left and right soft keys on a Nokia FullCanvas; any other key, or a soft
    // key with no command, goes to the current screen.
    if (keyCode == -6 && leftCommand != null) {
      dispatchCommand(leftCommand, null);
    } else if (keyCode == -7 && rightCommand != null) {
      dispatchCommand(rightCommand, null);
    } else {
      switch (selectedScreen) {
        case SCREEN_GOTO:
          game.puzzleMenu.onKey(keyCode, getGameAction(keyCode));
                    break;  
        case SCREEN_BOARD:
          game.gameController.handleKey(keyCode, getGameAction(keyCode));
                    break;  
      }
    }
    }
  
  /**
   * On a clock tick, dispatch tick action to the current screen
   */
    public void onTick() {
    game.tick();
    if (selectedScreen == SCREEN_GOTO) {
      game.puzzleMenu.updateFrame();
    } else if (selectedScreen == SCREEN_BOARD) {
      game.gameController.tick();
    }
  }

  /******************************* Rendering **********************************/
  
  /**
   * Called when system wants a repaint.
   * Repaint the board, offset from page boundary.
   * Repaint display labels if present.
   */
    protected void paint(Graphics g) {
    // During a dialog slide the clip is limited to the 176x220 area centred on screen, e.g.
    // starting at x=32 on a 240-pixel-wide screen.
    if (inDialog && (offsetX + offsetY) != 0) { // clip so we don't get weird transition
      int startX = Math.max(originX, originX + offsetX);
      int startY = Math.max(originY, originY + offsetY);
      int width = Sudoku.screenWidth - Math.abs(offsetX);
      int height = Sudoku.screenHeight - Math.abs(offsetY);
      g.setClip(startX, startY, width, height);
      g.drawImage(buffer, offsetX, offsetY, Graphics.TOP|Graphics.LEFT);
    } else {
      g.setClip(offsetX, offsetY, screenWidth - offsetX, screenHeight - offsetY);
      g.drawImage(buffer, offsetX, offsetY, Graphics.TOP|Graphics.LEFT);
    }
    int w = getWidth();
    int h = getHeight();
    // Labels are redrawn on every paint, since a system repaint after another displayable or an
    // interruption needs the whole strip.
    dirty = false;
    g.setFont(font);
    g.setClip(0, h-labelHeight, w, labelHeight);
    g.setColor(255, 255, 255);
    g.fillRect(0, h-labelHeight, w, labelHeight);
    g.setColor(0, 0, 0);
    if (leftCommand != null) {
      g.drawString(leftCommand.getLabel(), 2, h-2, Graphics.BOTTOM|Graphics.LEFT);
    }
    if (rightCommand != null) {
      g.drawString(rightCommand.getLabel(), w-2, h-2, Graphics.BOTTOM|Graphics.RIGHT);
    }
    }

  /**
   * Set up a sliding transition between pages.
   * @param  sx  if positive, slide right
   * @param  sy  if positive, slide down
   */
    public void startSlide(int sx, int sy) {
    sliding = true;
    stepX = 0;
    stepY = 0;
    if (sx != 0) {
      stepX = screenWidth/10;
    } 
    if (sy != 0) {
      stepY = screenHeight/10;
    } 
    // E.g. a 176-pixel width gives steps of 17 and a start 170 px away, leaving a few pixels of
    // the edge uncovered at the first frame.
    offsetX = stepX * 10;
    offsetY = stepY * 10;
    if (sx > 0) {
      offsetX = -offsetX;
    } else {
      stepX = -stepX;
    }
    if (sy > 0) {
      offsetY = -offsetY;
    } else {
      stepY = -stepY;
    }
    slideTimer = new Timer();
    slideTimer.schedule(new TimerTask() {
      public void run() {
        offsetX = offsetX + stepX;
        offsetY = offsetY + stepY;
        // Each axis starts exactly 10 steps from zero, so a single-axis slide ends after 10 ticks
        // of 50 ms.
        if (offsetX + offsetY == 0) {
          slideTimer.cancel();
          slideTimer = null;
          repaint();
          // The final frame at offset zero is painted before sliding clears, so ticks do not draw
          // over a half-finished transition.
          serviceRepaints();
          sliding = false;
        } else {
          repaint();
        }
      }
    }, 1, 50L);  
    }

  /************************ Drawing primitives ********************************/

  /**
   * Set up necessary conditions for showing a simple dialog box
   */
    public void showDialogBox(final int w, final int h) {
    // The whole buffer is cleared to black and two frames 2 px apart are drawn, the inner one 2 px
    // outside the w by h box.
    if (screenWidth > w || screenHeight > h) {  
      inDialog = true;
      int left = (screenWidth - w)/2-2;
      int top = (screenHeight - h)/2-2;
      bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
      bufferGraphics.setColor(0, 0, 0);
      bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
      bufferGraphics.setColor(0xf0b125);
      bufferGraphics.drawRect(left, top, w+3, h+3);
      bufferGraphics.drawRect(left-2, top-2, w+7, h+7);
    }
    }

  /**
   * Load the image for a font slot
   */
    private void loadFont(int idx) {
    try {
      // E.g. slot 2 loads "/font2.png"; on failure the slot stays null and is retried on the next
      // draw.
      fontImages[idx] = Image.createImage("/font" + idx + ".png");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Release the image buffers for the fonts when not in a game.
   */
    public void releaseFonts() {
    // Only outside a game; drawWrappedText reloads slots lazily when needed.
    if (! game.inGame) {
      for (int i = 0; i < SLOT_COUNT; i++) {
        fontImages[i] = null;
      }
    }
  }

  /**
   * Set which primary and secondary font indexes we're using.
   */
    public void setFontIndexes(int i, int ii) {
    // Out-of-range values leave the current index unchanged, so -1 keeps it.
    if (i >=0 && i < SLOT_COUNT) fontIndex = i;
    if (ii >= 0 && ii < SLOT_COUNT) altFontIndex = ii;
    }

  /**
   * Set which range of lines to highlight on wrapped text
   */
    public void setHighlight(final int start, final int end) {
    highlightStart = start;
    highlightEnd = end;
    }

  /**
   * Sets the highlight color for wrapped text
   */
    public void setHighlightColors(int normal, int highlight) {
    normalColor = normal;
    highlightColor = highlight;
    }

  /**
   * Draws curved bar with text for title.
   * @param  x  left side, where bar begins
   * @param  y  top of bar
   * @param  w  width of bar
   * @param  h  height of the clip area
   * @param  str  text for bar
   */
    public void drawTitledPanel(int x, int y, int w, int h, final String str) {
    bufferGraphics.setClip(x, y, w, h);
    bufferGraphics.setColor(0x908888);
    // Bands of 5, 2, 2, 2 and 1 px darken toward the bottom, making a 12-pixel bar.
    bufferGraphics.fillRect(x, y, w, 5);
    bufferGraphics.setColor(0x807878);
    bufferGraphics.fillRect(x, y+5, w, 2);
    bufferGraphics.setColor(0x706870);
    bufferGraphics.fillRect(x, y+7, w, 2);
    bufferGraphics.setColor(0x585060);
    bufferGraphics.fillRect(x, y+9, w, 2);
    bufferGraphics.setColor(0x484050);
    bufferGraphics.fillRect(x, y+11, w, 1);
    // Slot 2 stays the primary font after this call, so later text uses it unless the caller
    // resets it.
    setFontIndexes(2, altFontIndex); // used for panel titles
    extraSpacing = 0;
    setHighlight(-1, -1);
    drawWrappedText(str, x+2, y+1, w-4, charHeights[2], 0, ALIGN_CENTER);
    }

  /**
   * Draw a rectangular panel 
   */
    public void drawPanel(int x, int y, int w, int h, boolean drawMarker) {
    bufferGraphics.setClip(x, y, w, h);
    bufferGraphics.setStrokeStyle(Graphics.SOLID);
    bufferGraphics.setColor(0, 0, 0);
    bufferGraphics.fillRect(x, y, w, h);
    bufferGraphics.setColor(0x706870);
    bufferGraphics.drawRect(x, y, w-1, h-1);
    bufferGraphics.setColor(0x908888);
    bufferGraphics.drawRect(x+1, y+1, w-3, h-3);
    bufferGraphics.setColor(0x383048);
    bufferGraphics.drawRect(x+2, y+2, w-5, h-5);

    if (drawMarker) {
      bufferGraphics.setColor(0x908888);
      bufferGraphics.drawLine(x+w-8, y+2, x+w-8, y+h-2);
      bufferGraphics.setColor(0x383048);
      bufferGraphics.drawLine(x+w-8-1, y+2, x+w-8-1, y+h-2-1);
    }
    }

  /************************** Text manipulation *******************************/

  /**
   * Draw a scroll bar on the right side in the current clip box
   * @param  total  number of scrollable items
   * @param  perPage  number of visible items
   * @param  top  first visible item
   * @param  x  left side of clip box
   * @param  y  top of clip box
   * @param  w  width of clip box
   * @param  h  height of clip box
   */
    public void drawScrollBar(int total, int perPage, int top, int x, int y, int w, int h) {
    int x1 = x + w + 2;
    int y1 = y-1;
    int w1 = 5;
    int h1 = h+2;
    bufferGraphics.setClip(x1, y1, w1, h1);
    bufferGraphics.setColor(0x282040);
    bufferGraphics.fillRect(x1, y1, w1, h1);
    bufferGraphics.setColor(0x383048);
    bufferGraphics.drawRect(x1, y1+1, w1-1, h1-2);
    
    // The thumb is proportional to the visible share, at least 5 px, e.g. total 20, perPage 5 and
    // h 48 give a 12-pixel thumb; this test also keeps total - perPage from being zero.
    if (total > perPage) { // needed
      int len = h1 * perPage / total;
      len = Math.max(len, 5);
      // Maps top 0..total-perPage onto the track, e.g. top 15 of that case puts the thumb 37 px
      // down.
      int y2 = y1 + (h-len+1) * top / (total - perPage);
      
      bufferGraphics.setColor(0xadadad);
      bufferGraphics.fillRect(x1, y2, w1, len);
      bufferGraphics.setColor(0xffffff);
      bufferGraphics.drawLine(x1, y2, x1+w1, y2);
      bufferGraphics.drawLine(x1, y2, x1, y2+len);
      bufferGraphics.setColor(0);
      bufferGraphics.drawLine(x1+w1-1, y2, x1+w1-1, y2+len);
      bufferGraphics.drawLine(x1+1, y2+len, x1+8, y2+len);
    }
    }

  /**
   * Draw a wrapped, aligned string of text in current clip box
   * @param  str  the text
   * @param  x  left margin
   * @param  y  top margin
   * @param  w  width to wrap at
   * @param  h  height to stop at
   * @param  top  how far to scroll the text
   * @param  align  left, right or center
   */
    public boolean drawWrappedText(final String str, int x,int y,int w,int h,int top,int align) {
    boolean overflow = false;
    if (fontImages[fontIndex] == null) {
      loadFont(fontIndex);
    }
    if (fontImages[altFontIndex] == null) {
      loadFont(altFontIndex);
    }
    if (y + h > screenHeight) { // whoops, too far down
      h = screenHeight - y;
    }

    // Wrap width in whole glyph cells, e.g. w=100 with 7-pixel glyphs gives 14 characters per
    // line; layout always uses the primary font's metrics, even on highlighted lines.
    int usableW = w / charWidths[fontIndex];
    int maxLines = h / (charHeights[fontIndex] + extraSpacing);
    int len = str.length();
    int start = 0;
    int tlen = 0;
    int i = 0;
    int cursorX = 0;
    int cursorY = 0;
    int xpos = 0;
    int ypos = 0;
    String curStr = str;
    // Stops after top plus the visible lines; if text is left over the method reports overflow so
    // callers can offer scrolling. An empty string draws nothing and returns false.
    while (len > 0 && i < maxLines+top) {
      int move = 0;
      int useIndex;

      // highlighted lines use the alternate font
      if (i >= highlightStart && i <= highlightEnd) {
        useIndex = altFontIndex;
      } else {
        useIndex = fontIndex;
      }
      boolean highlight = false;
      // A leading '`' marks this line for an underline and is not drawn; it counts toward len but
      // never toward the width.
      if (curStr.charAt(0) == '`') {
        highlight = true;
        curStr = curStr.substring(1);
        len--;
      }

      // check for explicit newline in text
      int next = curStr.indexOf('|');
      // A '|' within reach ends the line; tlen includes the bar so it is consumed, then replaced
      // by a space and trimmed away.
      if (next != -1 && next <= usableW) {
        tlen = next+1;
      } else {
      
        // check if remaining text will fit in this line        
        if (len <= usableW) { // last line will fit
          tlen = len;
        } else {
      
          // check for a space at the boundary position, before draw
          if (curStr.charAt(usableW) == ' ') { // fits perfectly
            tlen = usableW;
          } else {
      
            // find a space to break on
            next = curStr.substring(0,usableW).lastIndexOf(' ');
            if (next != -1){
              tlen = next;
              move = 1;
            } else {
              tlen = usableW;
            }
          }
        }
      }
      String text = curStr.substring(0, tlen);
      text = text.replace('|', ' ');
      curStr = curStr.substring(tlen);
      curStr = curStr.trim();
      len = curStr.length();
      String curLine = text.trim();
      tlen = curLine.length();

      // determine starting point for this line, x value          
      ypos = y + (i - top) * (charHeights[fontIndex] + extraSpacing);
      if (align == ALIGN_LEFT) {
        xpos = x;
      } else if (align == ALIGN_CENTER) {
        xpos = x + (w - tlen * charWidths[fontIndex])/2;
      } else {
        xpos = x + w - tlen * charWidths[fontIndex];
      }
      // Lines above top are still wrapped so scrolling never changes where lines break; they are
      // just not drawn.
      if (i >= top) { // otherwise scrolled off
        if (highlight) { // highlight bar
          if (i >= highlightStart && i <= highlightEnd) {
            bufferGraphics.setColor(highlightColor);
          } else {
            bufferGraphics.setColor(normalColor);
          }
          
          int underY = ypos + charHeights[fontIndex]-1;
          bufferGraphics.setClip(xpos, underY, charWidths[fontIndex] * tlen, 1);
          bufferGraphics.drawLine(xpos, underY, xpos + charWidths[fontIndex]*tlen, underY);
        }

        // draw text line
        for (int c = 0 ; c < tlen; c++) {
          char curChar = curLine.charAt(c);
          int charPos = CHARSET.indexOf(curChar);
          // Characters missing from CHARSET, such as space, draw nothing but still advance the
          // cursor by one cell.
          if (charPos != -1) {
            // Glyphs sit in a grid of 13 per row in the order of CHARSET; e.g. 'O' is index 14, so
            // row 1 and column 1, giving a source offset of 7 px across and 10 px down with 7x10
            // glyphs.
            cursorY = charPos / CHARS_PER_ROW;
            cursorX = charPos - cursorY * CHARS_PER_ROW;
            cursorX = cursorX * charWidths[fontIndex];
            bufferGraphics.setClip(xpos, ypos, charWidths[fontIndex], charHeights[fontIndex]);
            // The clip exposes one cell of the sheet, so the image is shifted left and up by the
            // glyph's offset; the alternate sheet must use the same grid and cell size.
            bufferGraphics.drawImage(fontImages[useIndex], xpos - cursorX, ypos - cursorY * charHeights[fontIndex], Graphics.TOP|Graphics.LEFT);
          }
          start++;
          xpos += charWidths[fontIndex];
        }
      } else {
        start += tlen;
      }
      i++;
      start += move;
    }
    if (len > 0) {
      overflow = true;
    }
    return overflow;
    }

  /**
   * Count number of lines needed to draw this block of text
   * @param  str  text to measure
   * @param  x  left margin
   * @param  y  top margin
   * @param  w  width to wrap at
   * @param  h  height to check against
   */
    public int countLines(final String str, int x,int y, int w, int h) {
    if (y + h > screenHeight) { // whoops, too far down
      h = screenHeight - y;
    }

    int usableW = w / charWidths[fontIndex];
    int len = str.length();
    int start = 0;
    int tlen = 0;
    int i = 0;
    String curStr = str;
    // Must apply the same wrapping rules as drawWrappedText or counts and drawn lines will
    // disagree; unlike drawing, it has no height limit.
    while (len > 0) {
      int next;

      // skip the highlight marker
      if (curStr.charAt(0) == '`') {
        curStr = curStr.substring(1);
        len--;
      }
      
      // check for explicit newline in text
      next = curStr.indexOf('|');
      if (next != -1 && next <= usableW) {
        tlen = next+1;
      } else {

        // check if remaining text will fit in this line        
        if (len <= usableW) { // last line will fit
          tlen = len;
        } else {

          // check for a space at the boundary position, before draw
          if (curStr.charAt(usableW) == ' ') { // fits perfectly
            tlen = usableW;
          } else {

            // find a space to break on
            next = curStr.substring(0, usableW).lastIndexOf(' ');
            if (next != -1) {
              tlen = next;
            } else {
              tlen = usableW;
            }
          }
        }
      }
      curStr = curStr.substring(tlen);
      curStr = curStr.trim();
      len = curStr.length();
      i++;
    }
    return i;
    }

}
