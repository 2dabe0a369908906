/*
 * A tile-matching puzzle on a 9x10 grid of symbols, drawn on a full-screen phone canvas. The
 * player moves a cursor, fires once to mark a group of three or more orthogonally connected equal
 * symbols, and fires again on the group to remove it and score; cells above then drop into the
 * gaps, and a level ends when no such group is left. The constructor starts a game thread that
 * loads images and the stored record, then starts a tick thread whose notifications pace each
 * frame of a menu, play and game-over state machine. Key handlers on the event thread only set
 * flags that the game thread reads. Every frame is drawn into one off-screen image that paint
 * copies. High scores and options persist as a single 69-byte record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable because the game thread and the tick thread both run this object's run().
 */
public class BubbleTroubleGame extends FullCanvas implements Runnable {

    /**
     * Off-screen frame: every draw routine writes here through offg, and a frame reaches the
     * screen only through repaint plus serviceRepaints.
     */
    private Image offimg;
    private Graphics offg;

    private int w;
    private int h;

    /**
     * Reassigned by every getRecord and setRecord call, which open the store and close it again.
     */
    RecordStore rs = null;

    Font f;
    Random rand = new Random(System.currentTimeMillis());

    // resources
    volatile boolean isMenuDisplayed = false;
    /**
     * Set once loadResources returns, including after a failed step; destroy saves only when this
     * is true.
     */
    boolean loadedRes = false;
    /**
     * Steps 1 to 9 each load one resource; step 0 loads nothing and only draws the gauge.
     */
    int loadingStep = 0;
    Image imgTitle;
    Image imgGameOver;
    Image imgCursor;
    Image imgTopLine;
    Image imgNormal;
    Image imgTimed;
    /**
     * Tiles cut from one strip: rows 0-4 fill the big tiles, rows 5-9 the small ones and rows
     * 10-15 the blank ones. Symbol s uses index s - 1, and imgSymbolsBlank[5] is the empty cell.
     */
    Image imgSymbolsBig[] = new Image[5];
    Image imgSymbolsSmall[] = new Image[5];
    Image imgSymbolsBlank[] = new Image[6];
    /**
     * 10x10 digit tiles indexed by digit value, used by drawNumber.
     */
    Image imgNums[] = new Image[10];

    /**
     * tickThread stays null until loading ends, so sleep() does not block during loading.
     */
    Thread gameThread, tickThread;
    /**
     * 1 while playGame's loop runs; destroy sets 2 to end MainLoop.
     */
    int mode;
    /**
     * Milliseconds between ticks. setSpeed overwrites this initial value in the constructor.
     */
    int pause = 100;
    /**
     * A flag stays true while its key is held, because keyReleased clears it. During play the
     * cursor therefore moves one cell per tick.
     */
    boolean kLeft = false;
    boolean kRight = false;
    boolean kUp = false;
    boolean kDown = false;
    boolean kFire = false;
    
    // game vars
    int gameStatus;
    /**
     * 1 or 2. Only 2 runs a countdown clock per level.
     */
    byte gameType = 1;
    /**
     * Cell (i, j) is drawn at (3 + 19i, 18 + 19j), so the grid covers 171 x 190 pixels.
     */
    int tileWidth = 19;
    int tileHeight = 19;
    int X_BOARDSIZE = 9;
    int Y_BOARDSIZE = 10;
    /**
     * 0 is empty and 1 to 5 are symbols. Adding 0x20 marks a cell as part of the current
     * selection.
     */
    int board[][] = new int[X_BOARDSIZE][Y_BOARDSIZE];
    /**
     * Scratch grid for UpdatePlayfield, cleared on each call.
     */
    int board2[][] = new int[X_BOARDSIZE][Y_BOARDSIZE];
    /**
     * repeat is 1 from a handled fire press until fire is released, so holding fire acts only
     * once. anim is 1 while a marked group waits for confirmation.
     */
    int selected_x, selected_y, combo, level, selected, anim_counter, 
            anim, score, gameover, cursorCell, repeat, exitgame;

    // RMS vars for persistent storage
    int scores[] = new int[5];
    /**
     * topName and topScore are parallel and kept in descending score order.
     */
    String topName[] = new String[5];
    int topScore[] = new int[5];
    String playerName = "ss";
    /**
     * Record layout: five 13-byte entries at offsets 0-64, each holding 9 name bytes and then 4
     * score bytes, lowest byte first. Speed, sound, vibra and backlight follow at 65-68.
     */
    byte[] saveTopBuffer;
    boolean loadedTopData = false;

    // game options
    byte speed = 3;
    byte sound = 1;
    byte vibra = 1;
    byte backlight = 1;

    private static final int REFRESH_PAUSE = 30;

    /**
     * Millisecond timestamp of the current level's start in timed mode.
     */
    long timer;
    /**
     * 200 seconds for the first level, then 100 + 10 * level after each clear.
     */
    int secsPerLevel;
    int currentSecs;
    
    BubbleTrouble mainClass;
    private Sound eff = null;  
    
    /**
     * Order matters here: the off-screen buffer must exist before gameThread starts, because the
     * loader thread draws the loading gauge into it straight away.
     */
    public BubbleTroubleGame(BubbleTrouble main) {
    	mainClass = main;
        // 69 bytes = 5 entries x 13 bytes + 4 option bytes.
        saveTopBuffer = new byte[69];   
        w = getWidth();
        h = getHeight();
        // The default speed of 3 gives a 90 ms tick; loadRMSData later applies the stored speed.
        setSpeed(speed);
        // initialization
        f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        offimg = Image.createImage(w, h);
        offg = offimg.getGraphics();
        offg.setClip(0, 0, w, h);
        // game map/canvas thread start
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Each pass of the while loop performs the step named by loadingStep, advances it and redraws
     * the gauge. The loop stops once step 9 has set imgTitle. An exception in any step leaves the
     * loop through the catches below.
     */
    private void loadResources() {
        if (!loadedRes)
        try {
            while (imgTitle == null) {
                // load the game graphics
                if (loadingStep == 1) {
                    // Tile i of the strip starts at y = 19i. Drawing the strip at y = -19i into a
                    // 19x19 image crops that tile; for example, small tile 2 is row 7, drawn at y
                    // = -133.
                    Image imgSRC = Image.createImage("/pics/symbols.png");
                    for (int i = 0; i < 5; i++) {
                        imgSymbolsBig[i] = Image.createImage(tileWidth, tileHeight);
                        imgSymbolsBig[i].getGraphics().drawImage(imgSRC, 0, -i * tileHeight, Graphics.LEFT | Graphics.TOP);
                    }
                    for (int i = 0; i < 5; i++) {
                        imgSymbolsSmall[i] = Image.createImage(tileWidth, tileHeight);
                        imgSymbolsSmall[i].getGraphics().drawImage(imgSRC, 0, -(i + 5) * tileHeight, Graphics.LEFT | Graphics.TOP);
                    }
                    for (int i = 0; i < 6; i++) {
                        imgSymbolsBlank[i] = Image.createImage(tileWidth, tileHeight);
                        imgSymbolsBlank[i].getGraphics().drawImage(imgSRC, 0, -(i + 10) * tileHeight, Graphics.LEFT | Graphics.TOP);
                    }                   
                    imgSRC = null;
                }
                if (loadingStep == 2) {
                        // Runs during loading, so top scores and options are ready before the menu
                        // appears.
                        loadRMSData();
                }
                if (loadingStep == 3) {
                    imgCursor = Image.createImage("/pics/cursor.png");
                }
                if (loadingStep == 4) {
                    imgTopLine = Image.createImage("/pics/topline.png");
                }
                if (loadingStep == 5) {
                    imgGameOver = Image.createImage("/pics/gameover.png");
                }
                if (loadingStep == 6) {
                    Image imgSRC = Image.createImage("/pics/digits.png");
                    for (int i = 0; i < 10; i++) {
                        imgNums[i] = Image.createImage(10, 10);
                        imgNums[i].getGraphics().drawImage(imgSRC, 0, -i * 10, Graphics.LEFT | Graphics.TOP);
                    }
                    imgSRC = null;
                }
                if (loadingStep == 7) {
                    imgNormal = Image.createImage("/pics/normal.png");
                }
                if (loadingStep == 8) {
                    imgTimed = Image.createImage("/pics/timed.png");
                }
                if (loadingStep == 9) {
                    imgTitle = Image.createImage("/pics/title.png");
                }
                loadingStep++;
                // After step 3 runs, loadingStep is 4 and the gauge shows 40%; after step 9 it
                // shows 100%.
                drawLoadingGauge(loadingStep * 100 / 10);
                repaint();
                serviceRepaints();
                try {
                    Thread.sleep(16);
                } catch (Exception e) {
                }
            }
        } catch (IOException e) {
            System.out.println("Failed open resource files.");
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        loadedRes = true;
    }
    void drawStringCenter(String s, int y) {
        offg.drawString(s, w / 2, y, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawLoadingGauge(int percent) {
        offg.setColor(0xFFFFFF);
        offg.fillRect(0, 0, w, h);
        offg.setColor(0x000000);
        // (h - 9) / 2 is about mid-screen. The two lines sit one font height plus 6 pixels above
        // and below it.
        drawStringCenter("Loading... " + percent + "%", (h - 9) / 2 - f.getHeight() - 6);
        drawStringCenter("Please wait!", (h - 9) / 2 + f.getHeight() + 6);
    }

    /**
     * Draws n's decimal digits 9 px apart, the first at x + 5. For example, 120 at x = 126 puts
     * its digits at 131, 140 and 149. n must not be negative, since a minus sign would give a
     * negative index.
     */
    private void drawNumber(int n, int x, int y) {
        String nums = String.valueOf(n);
        int digit;
        for (int i = 0; i < nums.length(); i++) {
            digit = nums.charAt(i) - '0';
            offg.drawImage(imgNums[digit], x + (i+1) * 9 - 4, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Waits for one notify from the tickThread loop. Before tickThread exists this returns at once,
     * so loading is not throttled by it.
     */
    private void sleep() {
        try {
            synchronized (this) {
                if (tickThread != null) wait();
            }
        } catch (Exception e) {}
    }

    /**
     * Waits t ticks, so every fixed delay stretches or shrinks with the speed setting.
     */
    private void sleep(int t) {
        for (int i = 0; i < t ; i++)
            sleep();
    }

    /**
     * playGame returns only once mode leaves 1; play restarts unless mode is 2.
     */
    private void MainLoop() {
        do {
            playGame();
        } while (mode != 2);
    }

    /**
     * Each pass of the while loop is one frame: it acts on gameStatus, draws into offg, shows the
     * frame and waits one tick.
     */
    private void playGame() {
        // the main game loop
        offg.setColor(0xFFFFFF);
        offg.fillRect(0, 0, w, h);
        mode = 1;
        gameStatus = 1;
        while (mode == 1) {
            // main menu
            if (gameStatus == 1) {
                if (kLeft) {
                    gameType = 1;
                    kLeft = false;
                }
                if (kRight) {
                    gameType = 2;
                    kRight = false;
                }
                if (kFire) {
                    // start the game
                    InitBoard();
                    selected_x = 0;
                    selected_y = 0;
                    selected = 0;
                    anim = 0;
                    score = 0;
                    level = 0;
                    repeat = 0;
                    gameover = 0;
                    if (gameType == 2) {
                        // Wall-clock start of the first timed level.
                        timer = Calendar.getInstance().getTime().getTime();
                        secsPerLevel = 200;
                    }
                    // Clears the fire press that started the game, so it does not also select a
                    // cell.
                    resetKeys();
                    gameStatus = 2;
                }
                offg.drawImage(imgTitle, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (gameType == 1) {
                    // TIMED
                    offg.drawImage(imgTimed, 106, 151, Graphics.TOP | Graphics.LEFT);                   
                }
                else {
                    // NORMAL
                    offg.drawImage(imgNormal, 13, 151, Graphics.TOP | Graphics.LEFT);
                }
            }
            // game loop
            else if (gameStatus == 2) {
                // Keys are checked once per frame, so a held direction moves the cursor one cell
                // per tick.
                if (kLeft && selected_x > 0) {
                    selected_x--;
                }
                if (kRight && selected_x < (X_BOARDSIZE - 1)) {
                    selected_x++;
                }
                if (kUp && selected_y > 0) {
                    selected_y--;
                }
                if (kDown && selected_y < (Y_BOARDSIZE - 1)) {
                    selected_y++;
                }
                // Includes the 0x20 mark, which Selected uses to tell a marked cell from an
                // unmarked one.
                cursorCell = board[selected_x][selected_y];
                if (kFire && (repeat == 0)) Selected();
                else if (kFire == false) repeat = 0;
                DrawBoard();
                // Draws over DrawBoard's blanks for the marked cells.
                if (anim == 1) AnimateDestroy();
                // check for out of time in timed mode
                if (gameType == 2) {
                    // Elapsed whole seconds since the level started.
                    currentSecs = (int) ((Calendar.getInstance().getTime().getTime() - timer) / 1000);
                    if ((secsPerLevel - currentSecs) < 0) gameStatus = 3;
                    else {
                        // show timer countdown bar
                        offg.setColor(0xFF0000);
                        // Bar width is the remaining share of 170 px. For example, with
                        // secsPerLevel 200 and 50 s elapsed, the width is 150 * 170 / 200 = 127
                        // px.
                        offg.fillRect(3, 13, (secsPerLevel - currentSecs) * 170 / secsPerLevel, 4);
                    }
                }
                // check if there is no remaining colored pairs
                if ((CheckPairs() == 0) && anim == 0) {
                    // check if the board is full
                    if (BoardFull() == 1) gameStatus = 3;
                    else {
                        // Reached only when some cell is empty and no group of three remains.
                        // Refilling the gaps starts the next level.
                        UpdatePlayfield();
                        playSound(2);
                        level++;
                        // update for timed mode
                        if (gameType == 2) {
                            timer = Calendar.getInstance().getTime().getTime();
                            // For example, the step to level 3 gives 100 + 30 = 130 seconds.
                            secsPerLevel = 100 + (level * 10);
                        }
                        gameStatus = 2;
                    }
                }
                MoveCursor();
                // wait while the menu is shown
                while (isMenuDisplayed);
            }
            // show game over screen
            else if (gameStatus == 3) {
                // Runs for one frame: the game-over animation and high-score entry block inside,
                // then play returns to the menu.
                DrawBoard();
                ShowGameOver();
                checkTopScore();
                // show title screen
                offg.drawImage(imgTitle, 0, 0, Graphics.TOP | Graphics.LEFT);
                // back to the main menu
                resetKeys();
                gameStatus = 1;
            }
            repaint();
            serviceRepaints();
            sleep();                
        }
    }

    /**
     * Three cases. With nothing pending, an unmarked symbol starts a flood fill: a group of three
     * or more stays marked and blinks, and a smaller one is unmarked. With a group pending, fire
     * on a marked cell removes the group and scores it. With a group pending, fire anywhere else
     * cancels it.
     */
    private void Selected() {
        if (cursorCell != 0x20 && cursorCell > 0 && anim == 0) {
            combo = 0;
            if (LookAround(selected_x, selected_y, cursorCell) == 1) {
                anim_counter = 0;
                anim = 1;
            }
            else Deselect();
        }
        else if ((anim == 1) & (cursorCell > 0x20)) {
            playSound(1);
            anim = 0;
            // Score for the group is ((size - 2)^2 + 2 * level) / 2. For example, 5 cells at level
            // 2 give (9 + 4) >> 1 = 6, and 4 cells at level 0 give 2.
            combo = (((combo - 2) * (combo - 2)) + (level * 2)) >> 1;
            score = score + combo;
            // Splash must run before ClearSelected, because it finds the group by its marks.
            Splash();
            ClearSelected();
            // Drops the cells above into the gaps that ClearSelected left.
            Remove();
            combo = 0;
        }
        else if (anim == 1 && cursorCell < 0x21) {
            anim = 0;
            playSound(2);
            Deselect();
        }
        // Blocks further fire handling until the key is released.
        repeat = 1;
    }

    private int abs(int i) {
        if (i < 0) i = -i;
        return i;
    }

    /**
     * Flood fill over the four orthogonal neighbours: for i = 0, j takes -1 and 1; for i = ±1, j
     * starts at 0 and the +2 step ends the loop. A cell is counted once, when its 0x20 mark is
     * set, so the start cell is counted when a neighbour reaches back to it. A group of three or
     * more returns 1 with the cells left marked; otherwise 0, and the caller clears the marks.
     */
    private int LookAround(int x, int y, int symbol) {
        for (int i = -1; i < 2; i++) {
            for (int j = -1+abs(i); j < 2; j = j + 2) {
                if ((x + i) < X_BOARDSIZE && (y + j) < Y_BOARDSIZE &&
                    (x + i) >= 0 && (y + j) >= 0) {
                    // symbol is the unmarked value, so a cell already marked no longer equals it
                    // and is not visited again. Recursion depth is bounded by the 90 cells. A lone
                    // cell ends with combo 0 and stays unmarked; a pair ends with both cells
                    // marked, combo 2 and a result of 0.
                    if (board[x + i][y + j] == symbol) {
                        if ((board[x + i][y + j] & 0x20) == 0) {
                            board[x + i][y + j] = board[x + i][y + j] | 0x20;
                            combo++;
                            LookAround(x + i, y + j, symbol);
                        }
                    }
                }
            }
        }
        if (combo < 3) {
            return 0;
        }
        return 1;
    }

    /**
     * Removes the 0x20 mark from every marked cell, restoring its plain symbol.
     */
    private void Deselect() {
        selected = 0;
        for (int i = 0; i < X_BOARDSIZE; i++)
            for (int j = 0; j < Y_BOARDSIZE; j++)
                if (board[i][j] > 0x20)
                    board[i][j] = board[i][j] - 0x20;
    }

    /**
     * Counts filled cells that have an empty cell directly below. A result of 0 means every gap in
     * the column lies above every symbol.
     */
    private int FindSpaces(int col) {
        int ret = 0;
        for(int i = 0; i < Y_BOARDSIZE-1; i++)
            if (board[col][i] > 0)
                if (board[col][i+1] == 0)
                    ret++;
        return ret;
    }

    /**
     * For each column, a pass from the second-lowest row upward moves each cell into an empty cell
     * below it, repeated until FindSpaces reports no gap. For example, [3,0,2,0] from top to
     * bottom becomes [0,3,0,2] after one pass and [0,0,3,2] after the next.
     */
    private void Remove() {
        for(int i = 0; i < X_BOARDSIZE; i++) {
            do {
                for(int j = (Y_BOARDSIZE - 2); j > -1; j--) {
                    if (board[i][j+1] == 0) {
                        board[i][j+1] = board[i][j];
                        board[i][j] = 0;
                    }
                }
            } while(FindSpaces(i) > 0);
        }
    }

    /**
     * Symbols are at most 5, so values above 0x1F are exactly the marked cells; they become empty.
     */
    private void ClearSelected() {
        for (int i = 0; i < X_BOARDSIZE; i++)
            for (int j = 0; j < Y_BOARDSIZE; j++)
                if (board[i][j] > 0x1F)
                    board[i][j] = 0;
    }

    /**
     * Returns 1 if any unmarked symbol has at least two orthogonal neighbours equal to it. Every
     * connected group of three or more contains such a cell, so 0 means no removable group is
     * left. 0xFF stands for off-board and never equals a symbol.
     */
    private int CheckPairs() {
        int retval = 0;
        for (int i = 0; i < X_BOARDSIZE; i++)
            for (int j = 0; j < Y_BOARDSIZE; j++) {
                int current = board[i][j];
                if ((current < 0x20) && (current > 0)) {
                    int symbol_right, symbol_down, symbol_up, symbol_left;
                    // get right
                    if (i < X_BOARDSIZE - 1) symbol_right = board[i + 1][j];
                    else symbol_right = 0xFF;
                    // get down
                    if (j < Y_BOARDSIZE - 1) symbol_down = board[i][j + 1];
                    else symbol_down = 0xFF;
                    // get up
                    if (j > 0) symbol_up = board[i][j - 1];
                    else symbol_up = 0xFF;
                    // get left
                    if (i > 0) symbol_left = board[i - 1][j];
                    else symbol_left = 0xFF;
                    if ((current == symbol_up && current == symbol_down) ||
                            (current == symbol_up && current == symbol_right) ||
                            (current == symbol_down && current == symbol_right) ||
                            (current == symbol_left && current == symbol_right) ||
                            (current == symbol_left && current == symbol_down) ||
                            (current == symbol_up && current == symbol_left))
                        retval = 1;
                }
           }
        return retval;
    }

    private void UpdatePlayfield() {
        // Levels 0 to 10 use symbols 1 to 4; later levels add symbol 5.
        int max_symbols = (level > 10) ? 5 : 4;
        for (int i = 0; i < X_BOARDSIZE; i++)
            for (int j = 0; j < Y_BOARDSIZE; j++)
                board2[i][j] = 0;
        for (int i = 0; i < X_BOARDSIZE; i++)
            for (int j = 0; j < Y_BOARDSIZE; j++)
                if (board[i][j] == 0)
                    board2[i][j] = ((rand.nextInt() >>> 1) % max_symbols) + 1;
        // Rows are scanned bottom-up. Each new symbol is written into row 0 of its column after
        // the column's existing symbols are moved by the inner loop.
        for (int j = Y_BOARDSIZE - 1; j >= 0; j--)
            for (int i = 0; i < X_BOARDSIZE; i++) {
                if (board2[i][j] != 0) {
                    int spaces = 0;
                    // shift down the symbols above the first empty cell
                    for (int k = Y_BOARDSIZE - (j + 1); k >= 0; k--) {
                        if (board[i][k] != 0) {
                            if (spaces == 1)
                                board[i][k + 1] = board[i][k];
                        }
                        else spaces = 1;
                    }
                    board[i][0] = board2[i][j];
                }
        }
    }

    /**
     * Returns 1 only when no cell holds 0.
     */
    private int BoardFull() {
        int retval = 1;
        for (int i = 0; i < X_BOARDSIZE; i++)
            for (int j = 0; j < Y_BOARDSIZE; j++)
                if (board[i][j] == 0)
                    retval = 0;
        return retval;
    }

    /**
     * Fills every cell with a random symbol from 1 to 4. playGame sets level to 0 right after this
     * call, so the first level is 0 and is shown as 1.
     */
    private void InitBoard() {
        for (int i = 0; i < X_BOARDSIZE; i++)
            for (int j = 0; j < Y_BOARDSIZE; j++)
                board[i][j] = ((rand.nextInt() >>> 1) % 4)+1;
        level = 1;
        anim_counter = 0;
        combo = 0;
        selected_x = 0;
        selected_y = 0;
    }

    /**
     * Clears the frame and draws the header and grid. Marked cells (6 or more) and empty cells get
     * the blank tile; AnimateDestroy and MoveCursor draw over it afterwards.
     */
    private void DrawBoard() {
        offg.setColor(0xFFFFFF);
        offg.fillRect(0, 0, w, h);
        offg.drawImage(imgTopLine, 0, 0, Graphics.TOP | Graphics.LEFT);
        // draw LEVEL and SCORE indicators
        drawNumber(level + 1, 44, 1);
        drawNumber(score, 126, 1);
        // draw the playfield
        for (int i = 0; i < X_BOARDSIZE; i++)
            for (int j = 0; j < Y_BOARDSIZE; j++)
                if (board[i][j] > 0 && board[i][j] < 6)
                    offg.drawImage(imgSymbolsBig[board[i][j] - 1], (3 + i * tileWidth), (18 + j * tileHeight), Graphics.TOP | Graphics.LEFT);
                else
                    offg.drawImage(imgSymbolsBlank[5], (3 + i * tileWidth), (18 + j * tileHeight), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Toggles anim_counter each frame, so marked cells alternate between big and small tiles and
     * appear to pulse.
     */
    private void AnimateDestroy() {
        anim_counter = anim_counter ^ 1;
        for (int i = 0; i < X_BOARDSIZE; i++)
            for (int j = 0; j < Y_BOARDSIZE; j++) {
                int cell = board[i][j];
                // The mark is bit 0x20 and symbols fit in the low three bits, so for example 0x23
                // gives symbol 3.
                int symbol = cell & 0x07;
                if ((cell > 0x20) && (anim_counter == 1)) {
                    if (symbol > 0 && symbol < 6)
                        offg.drawImage(imgSymbolsBig[symbol - 1], (3+i*tileWidth), (18+j*tileHeight), Graphics.TOP | Graphics.LEFT);
                    else
                        offg.drawImage(imgSymbolsBlank[5], (3+i*tileWidth), (18+j*tileHeight), Graphics.TOP | Graphics.LEFT);
                }
                else if ((cell > 0x20) && (anim_counter == 0)) {
                    if (symbol > 0 && symbol < 6)
                        offg.drawImage(imgSymbolsSmall[symbol - 1], (3+i*tileWidth), (18+j*tileHeight), Graphics.TOP | Graphics.LEFT);
                    else
                        offg.drawImage(imgSymbolsBlank[5], (3+i*tileWidth), (18+j*tileHeight), Graphics.TOP | Graphics.LEFT);
                }
            }
    }

    /**
     * Shows the group about to go: it redraws the board, draws each marked cell with its symbol's
     * blank tile, shows the frame and holds it for 2 ticks in timed mode or 5 otherwise.
     */
    private void Splash() {
        DrawBoard();
        if (gameType == 2) {
            // show timer countdown bar
            offg.setColor(0xFF0000);
            // currentSecs comes from the last play frame, so the bar matches the one just shown.
            offg.fillRect(3, 13, (secsPerLevel - currentSecs) * 170 / secsPerLevel, 4);
        }
        for (int i = 0; i < X_BOARDSIZE; i++)
            for (int j = 0; j < Y_BOARDSIZE; j++) {
                int temp = board[i][j];
                if (temp > 31) {
                    temp = temp - 32;
                    if (temp > 0 && temp < 6)
                        offg.drawImage(imgSymbolsBlank[temp - 1], (3+i*tileWidth), (18+j*tileHeight), Graphics.TOP | Graphics.LEFT);
                    else
                        offg.drawImage(imgSymbolsBlank[5], (3+i*tileWidth), (18+j*tileHeight), Graphics.TOP | Graphics.LEFT);
                }
            }
        repaint();
        serviceRepaints();
        if (gameType == 2)
            sleep(2);
        else
            sleep(5);
    }

    private void MoveCursor() {
        // The cursor is drawn 8 px inside its cell (11 = 3 + 8, 26 = 18 + 8), last so it lies on
        // top.
        offg.drawImage(imgCursor, 11+selected_x*tileWidth, 26+selected_y*tileHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The game-over image is a vertical strip of eight 19x19 tiles. Each step clips to one box at
     * y = 113 and shifts the image up by 19i so tile i fills the box. Boxes advance 19 px with one
     * extra 19 px gap after the fourth, placing tiles at x = 3, 22, 41, 60, 98, 117, 136 and 155,
     * with a 5-tick pause between tiles and 15 ticks at the end.
     */
    private void ShowGameOver() {
        int off = 0;
        for (int i = 0; i < 8; i++) {
            offg.setClip(off+3, 113, tileWidth, tileHeight);
            offg.drawImage(imgGameOver, off+3, 113-i*tileHeight, Graphics.TOP | Graphics.LEFT);
            // Restores the full clip that every other draw routine relies on.
            offg.setClip(0, 0, w, h);
            off += tileWidth;
            if (i == 3) off += tileWidth;
            repaint();
            serviceRepaints();
            sleep(5);
        }
        sleep(15);
    }

    /**
     * Finds the first entry the score equals or beats, so a tie ranks above the stored entry. For
     * example, with 1000, 800, 600, 400 and 200 and a score of 700, the score takes position 2,
     * 600 and 400 move down, and 200 is dropped.
     */
    private void checkTopScore() {
        boolean newHighScore = false;
        int highScorePosition = 0;
        for (highScorePosition = 0; highScorePosition < 5; highScorePosition++) {
            if (score >= topScore[highScorePosition]) {
                // new high score
                newHighScore = true;
                break;
            }
        }                
        if (newHighScore) {
            for(int j = 4; j > highScorePosition; j--) {
                topName[j] = topName[j-1];
                topScore[j] = topScore[j-1];
            }
            topScore[highScorePosition] = score;
        }
        else return;
        // show the input screen
    	BubbleTrouble.isScoreScreen = true;

    	// The form receives the 1-based rank. The game thread spins until the form clears
    	// isScoreScreen, so playerName must be set before that flag is cleared.
    	mainClass.displayScoreForm(highScorePosition + 1);

        // wait for return
        playerName = "";
        while (BubbleTrouble.isScoreScreen);
        // keep at most nine chars
        if (playerName.length() > 9) playerName = playerName.substring(0, 9);
        // store new information in RMS
        topName[highScorePosition] = playerName;
        // Saving happens before the list is shown, so the new entry is stored even if the list is
        // never dismissed.
        saveRMSData();
        // show the top scores
        mainClass.displayHighScoresList();
        BubbleTrouble.isScoreScreen = true;
        while (BubbleTrouble.isScoreScreen);
    }

    /**
     * Packs the table and options into saveTopBuffer and replaces the stored record. Names are
     * padded with spaces to 9 bytes, and each char keeps only its low 8 bits. Scores are written
     * lowest byte first; for example, 1000 = 0x3E8 becomes E8 03 00 00.
     */
    public void saveRMSData() {

        for (int i = 0, off; i < 5; i++) {
                off = i*13;
                for (int j=0; j < 9; j++)
                    if (j >= topName[i].length())
                        saveTopBuffer[j+off] = ' ';
                    else
                        saveTopBuffer[j+off] = (byte) topName[i].charAt(j);
                saveTopBuffer[9+off] = (byte) (topScore[i] & 0xFF);
                saveTopBuffer[10+off] = (byte) (topScore[i] >> 8);
                saveTopBuffer[11+off] = (byte) (topScore[i] >> 16);
                saveTopBuffer[12+off] = (byte) (topScore[i] >> 24);

        }
        saveTopBuffer[65] = speed;
        saveTopBuffer[66] = sound;
        saveTopBuffer[67] = vibra;
        saveTopBuffer[68] = backlight;
        setRecord("Bubble", saveTopBuffer, 0);

    }

    /**
     * Reads the stored record into saveTopBuffer only the first time. If no record exists, it
     * builds defaults: "Anonymous", which fills exactly the 9 name bytes, with scores 1000, 800,
     * 600, 400 and 200 and the current options. Either way it then decodes the buffer. Defaults
     * are written to storage only by a later saveRMSData.
     */
    private void loadRMSData() {
        if (!loadedTopData && !getRecord("Bubble", saveTopBuffer)) {
            // no stored record, create default values
            String defaultName = "Anonymous";
            int defaultScore;
            int off;

            for (int i = 0; i < 5; i++) {
                off = i*13;
                for (int j = 0; j < 9; j++)
                    saveTopBuffer[j+off] = (byte) defaultName.charAt(j);
                defaultScore = 1000 - (i * 200);
                saveTopBuffer[9+off] = (byte) (defaultScore & 0xFF);
                saveTopBuffer[10+off] = (byte) (defaultScore >> 8);
                saveTopBuffer[11+off] = (byte) (defaultScore >> 16);
                saveTopBuffer[12+off] = (byte) (defaultScore >> 24);
            }

            saveTopBuffer[65] = speed;
            saveTopBuffer[66] = sound;
            saveTopBuffer[67] = vibra;
            saveTopBuffer[68] = backlight;

        }
        for (int i=0, off; i < 5; i++) {
            off = i*13;
            topName[i] = "";
            for (int j = 0; j < 9; j++)
                topName[i] += (char) saveTopBuffer[j+off];
            // & 0xFF reads each byte as unsigned before it is shifted into place.
            topScore[i] = saveTopBuffer[9+off] & 0xFF;
            topScore[i] = topScore[i] | ((saveTopBuffer[10+off] & 0xFF) << 8);
            topScore[i] = topScore[i] | ((saveTopBuffer[11+off] & 0xFF) << 16);
            topScore[i] = topScore[i] | ((saveTopBuffer[12+off] & 0xFF) << 24);
        }
        speed = saveTopBuffer[65];
        sound = saveTopBuffer[66];
        vibra = saveTopBuffer[67];
        backlight = saveTopBuffer[68];
        // Applies the stored speed to the tick length.
        setSpeed(speed);
        loadedTopData = true;
    }

    /**
     * Deletes the whole store and recreates it with a single record, so the store never holds more
     * than one. deleteRecordStore is static, so the call runs even while rs is null. Every failure
     * is ignored.
     */
    private void setRecord(String key, byte[] data, int start) {
        try {
            rs.deleteRecordStore(key);
        } catch (RecordStoreException e2) {}
        try {
            rs = RecordStore.openRecordStore(key, true);
        } catch (RecordStoreException e1) {}                
        try {
            rs.addRecord(data, start, data.length - start);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {}
    }

    /**
     * Opens the store, creating it if absent, and copies its first record into data. Returns true
     * only when a record exists. A record shorter than data leaves data's remaining bytes
     * unchanged.
     */
    private boolean getRecord(String key, byte[] data) {
        boolean result = false;
        try {
            rs = RecordStore.openRecordStore(key, true);
        } catch (RecordStoreException e) {}
        try {
            RecordEnumeration re = rs.enumerateRecords(null, null, true);
            if (re.hasNextElement()) {
                int id = re.nextRecordId();
                byte[] d = rs.getRecord(id);
                ByteArrayInputStream bais = new ByteArrayInputStream(d);
                bais.read(data, 0, data.length);
                result = true;
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        } catch (Exception e) {
        }
        return result;
    }


    /**
     * Setting mode to 2 ends MainLoop after the current playGame returns; clearing tickThread stops
     * the tick loop. Clearing the menu flag and notifying let the game thread out of its menu wait
     * and its tick wait, so it can see mode.
     */
    public void destroy() {
        // Skipped until loading has finished and the table has been filled.
        if (loadedRes) saveRMSData();
        gameThread = null; tickThread = null;
        mode = 2;
        isMenuDisplayed = false;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Called on state changes so that a held key does not carry into the next screen.
     */
    public void resetKeys() {
        kLeft = false;
        kRight = false;
        kUp = false;
        kDown = false;
        kFire = false;
    }

    /**
     * Runs on the event thread and only sets flags. Key code -6 during play returns to the menu.
     * Key code -7 outside game over sets the menu flag, which holds the game loop, and calls
     * pauseApp.
     */
    protected void keyPressed(int keyCode) {
        int act = getGameAction(keyCode);
        if (act == Canvas.LEFT || keyCode == KEY_NUM4)  kLeft = true;
        if (act == Canvas.RIGHT || keyCode == KEY_NUM6) kRight = true;
        if (act == Canvas.UP || keyCode == KEY_NUM2)    kUp = true;
        if (act == Canvas.DOWN || keyCode == KEY_NUM8)  kDown = true;
        if (act == Canvas.FIRE || keyCode == KEY_NUM5)  kFire = true;
        // return to main menu
        if (keyCode == -6 && gameStatus == 2) {
            resetKeys();
            gameStatus = 1;
        }
        if (keyCode == -7) {
            resetKeys();
            if (gameStatus != 3) {
                isMenuDisplayed = true;
                mainClass.pauseApp();                
            }
        }
    }

    /**
     * Flags clear on release only during play. On menu screens they stay set until the game loop
     * consumes them, so a quick tap is not lost between ticks.
     */
    protected void keyReleased(int keyCode) {
        int act = getGameAction(keyCode);
        if (gameStatus == 2) {
            if (act == Canvas.LEFT || keyCode == KEY_NUM4)  kLeft = false;
            if (act == Canvas.RIGHT || keyCode == KEY_NUM6) kRight = false;
            if (act == Canvas.UP || keyCode == KEY_NUM2)    kUp = false;
            if (act == Canvas.DOWN || keyCode == KEY_NUM8)  kDown = false;
            if (act == Canvas.FIRE || keyCode == KEY_NUM5)  kFire = false;
        }
    }

    /**
     * Larger values mean longer ticks; for example, speed 3 gives 3 * 30 = 90 ms.
     */
    public void setSpeed(int s) {
        speed = (byte) s;
        pause = speed * REFRESH_PAUSE;
    }

    public void setLight(int l) {
    }

    private void playVibra()  {	
    }

    private void playSound(int n)  {
        // n selects the tone:  1: group removed
        //                      2: selection cancelled or new level
        if (sound == 1) try {
            if (n == 0) {
                eff = new Sound(568, 60);
                eff.setGain(255);
                eff.play(1);		        				
            }
            if (n == 1) {
                eff = new Sound(617, 60);
                eff.setGain(255);
                eff.play(1);		        				
            }
            if (n == 2) {
                eff = new Sound(711, 70);
                eff.setGain(255);
                eff.play(1);                    
            }
        } catch (Exception e) {}
    }

    /**
     * Two threads share this method. gameThread loads the resources, starts tickThread and runs the
     * game; tickThread only ticks, notifying every pause milliseconds. sleep() blocks the game loop
     * until the next tick, which sets the frame rate.
     */
    public void run() {
        // load res files
        loadResources();
        // start game
        if (tickThread == null) {
            // tickThread is assigned before start(), so the new thread takes the else branch, and
            // from then on sleep() blocks on ticks.
            tickThread = new Thread(this);
            tickThread.start();
            MainLoop();
        }

        // repaint loop
        else {
            Thread t = Thread.currentThread();
            // The loop ends when destroy clears tickThread.
            while (t == tickThread) {
                try {
                    synchronized(this) {
                        // notify wakes the game thread in sleep(), and wait(pause) paces the loop
                        // and releases the monitor. A notify sent while the game thread is busy
                        // wakes nobody, so a slow frame waits for the next tick.
                        notify();
                        wait(pause);
                    }
                }
                catch (InterruptedException e) {}
            }
        }
    }

    public void paint(Graphics g) {
        // Copies the finished off-screen frame to the screen in one draw.
        g.drawImage(offimg, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
