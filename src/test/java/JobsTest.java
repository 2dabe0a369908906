/*
 * Drives the running MIDlet as a player would, with one test for each job. Each test starts on the
 * title, using the in-memory record store and the speed that PhoneHost sets before it. Keys go in
 * through keyPressed and keyReleased, and the results are polled with until, which fails after ten
 * seconds. Board fixtures are built from noGroups and groupAtBottomLeft and applied through parked
 * while the game thread sleeps, so the expected cells can be worked out by hand.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** One test a job of ../shared/JOBS.md, through the MIDlet as MicroEmulator runs it. */
public class JobsTest extends PhoneHost {

    @Test
    public void startShowsTheTitleWithTheDefaultTable() {
        assertTrue(game.loadedRes);
        // start has already waited for loadedRes, so these pixel sizes check that the pictures
        // were really decoded and not just that loading finished.
        assertEquals(19, game.imgSymbolsBig[4].getHeight());
        assertEquals(10, game.imgNums[9].getWidth());
        for (int i = 0; i < 5; i++) {
            assertEquals("Anonymous", game.topName[i]);
            // The default table reads 1000, 800, 600, 400, 200 for ranks 0..4.
            assertEquals(1000 - 200 * i, game.topScore[i]);
        }
    }

    @Test
    public void newGameFromTheTitle() {
        // On the title, 6 switches to game type 2, the timed game, and 4 switches back to 1; press
        // holds each key until the change is seen.
        press(Canvas.KEY_NUM6, () -> game.gameType == 2);
        press(Canvas.KEY_NUM4, () -> game.gameType == 1);
        newGame();
        // Every cell of a fresh deal holds a plain symbol 1..4, so none is empty and none is
        // marked.
        for (int[] column : game.board)
            for (int symbol : column)
                assertTrue(symbol >= 1 && symbol <= 4);
        assertEquals(0, game.score);
        assertEquals(0, game.level); // drawn as level + 1
        assertEquals(0, game.selected_x);
        assertEquals(0, game.selected_y);
    }

    @Test
    public void cursorMovesWhileHeldAndStaysOnTheBoard() {
        newGame();
        // Holding 6 with 8 takes the cursor right and down to (8, 9), the last column and row of
        // the 9 by 10 board; 4 with 2 takes it back to (0, 0).
        holdTowards(Canvas.KEY_NUM6, Canvas.KEY_NUM8, 8, 9);
        holdTowards(Canvas.KEY_NUM4, Canvas.KEY_NUM2, 0, 0);
    }

    private void holdTowards(int across, int upOrDown, int x, int y) {
        game.keyPressed(across);
        game.keyPressed(upOrDown);
        until(() -> game.selected_x == x && game.selected_y == y);
        // Keeping both keys held 200 ms past the corner shows the cursor stops at the edge and
        // does not wrap or run off.
        pause(200); // held on at the corner
        assertEquals(x, game.selected_x);
        assertEquals(y, game.selected_y);
        game.keyReleased(across);
        game.keyReleased(upOrDown);
    }

    @Test
    public void selectMarksAGroupAndSelectAgainDestroysIt() {
        newGame();
        // parked applies the fixture only while the game thread sleeps between ticks, so no tick
        // reads a half-built board.
        parked(() -> {
            // Column 0 gets 5s in rows 6..9 with the cursor on (0, 9); level 2 feeds the score
            // worked out below.
            groupAtBottomLeft(4);
            game.level = 2;
        });
        fire();
        // The first fire marks all four cells as 5 | 0x20 = 37; row 5 keeps its noGroups symbol
        // ((0 + 10) % 4) + 1 = 3.
        for (int y = 6; y < 10; y++) assertEquals(5 | 0x20, game.board[0][y]);
        assertEquals(3, game.board[0][5]);
        fire();
        // With group size 4 and level 2 the expected score is ((2 * 2) + 4) >> 1 = 4.
        assertEquals(((4 - 2) * (4 - 2) + 2 * 2) >> 1, game.score);
        int[] column = {0, 0, 0, 0, 1, 3, 1, 3, 1, 3}; // rows 0..5 fell by four
        // Rows 0..5 of column 0 held 1, 3, 1, 3, 1, 3 and now sit in rows 4..9. The four top rows
        // stay 0 because the three 5s at the top right still form a group, which holds back the
        // refill.
        assertArrayEquals(column, game.board[0]);
    }

    @Test
    public void nextLevelRefillsTheEmptyCells() {
        newGame();
        parked(() -> {
            // No group remains, and three cells of column 0 are empty, so the next tick raises the
            // level and refills.
            noGroups();
            for (int y = 0; y < 3; y++) game.board[0][y] = 0;
        });
        until(() -> game.level == 1);
        // Cells outside the three emptied ones keep their pattern. The three refilled cells may
        // take any symbol 1..4.
        for (int x = 0; x < 9; x++)
            for (int y = 0; y < 10; y++)
                if (x > 0 || y > 2) assertEquals(((x + 2 * y) % 4) + 1, game.board[x][y]);
                else assertTrue(game.board[x][y] >= 1 && game.board[x][y] <= 4);
    }

    @Test
    public void gameOverWithAHighScoreAsksForTheNameAndSavesTheTable() throws Exception {
        newGame();
        // A score of 900 beats the default 800 in second place, so the game asks for a name.
        endWithScore(900);
        until(() -> current() instanceof Form && ((Form) current()).getTitle().equals("New High Score!"));
        until(() -> game.playerName.isEmpty()); // the game waits for the name
        Form nameForm = (Form) current();
        ((TextField) nameForm.get(0)).setString("Tester");
        pause(1000); // as long as a player takes, and the wait has long been compiled
        // The OK command is read by reflection and then sent to the form as the host would send
        // it.
        midlet.commandAction((Command) field(midlet, "scoreOKCommand"), nameForm);
        until(() -> current() == midlet.form && BubbleTrouble.isScoreScreen); // the list is up
        // 900 goes below 1000 and above 800, so 800 moves down to index 2.
        assertEquals("Tester", game.topName[1]);
        assertEquals(900, game.topScore[1]);
        assertEquals(800, game.topScore[2]);
        // openRecordStore with false needs "Bubble" to exist already, so this also proves the
        // table was written.
        RecordStore rs = RecordStore.openRecordStore("Bubble", false);
        byte[] saved = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        // In the saved record the name is padded with spaces to nine bytes from offset 13.
        assertEquals("Tester   ", new String(saved, 13, 9, "US-ASCII"));
        // The score is stored low byte first: 900 = 0x0384 gives saved[22] = 0x84 and saved[23] =
        // 0x03.
        assertEquals(900, (saved[22] & 0xFF) | (saved[23] & 0xFF) << 8);
        midlet.commandAction(midlet.backCommand, midlet.form);
        until(() -> game.gameStatus == 1 && current() == game);
    }

    @Test
    public void timedGameEndsWhenTheTimeRunsOut() {
        press(Canvas.KEY_NUM6, () -> game.gameType == 2);
        newGame();
        // A timed game starts at level 0 with a 200-second limit.
        assertEquals(200, game.secsPerLevel);
        // Moving the start time back 201 seconds puts the clock just past the limit, so the next
        // tick ends the game.
        parked(() -> game.timer -= 201 * 1000);
        // gameStatus 3 is game over. A score of 0 is below the lowest entry, so the game goes
        // straight back to the title with no name form.
        until(() -> game.gameStatus == 3);
        until(() -> game.gameStatus == 1);
    }

    @Test
    public void pauseMenuAndBackCarriesOnTheGame() {
        newGame();
        game.keyPressed(-7);
        shows(midlet.menuScreen);
        assertTrue(game.isMenuDisplayed);
        pause(1000); // a player's pause, and the wait has long been compiled
        midlet.commandAction(midlet.backCommand, midlet.menuScreen);
        shows(game);
        // After Back, play carries on and the cursor still answers keys.
        press(Canvas.KEY_NUM6, () -> game.selected_x == 1);
    }

    @Test
    public void settingsCycleTheSpeedAndSwitchTheSound() {
        game.keyPressed(-7);
        choose(midlet.menuScreen, "Settings");
        String[] speeds = {"Speed Normal", "Speed Slow", "Speed Fast"};
        int[] ticks = {60, 90, 30};
        String label = "Speed Fast";
        // Each round chooses the label shown before and expects the next one. Fast gives Normal
        // with pause 60, Normal gives Slow with 90, and Slow gives Fast with 30, which ends on the
        // label the list began with.
        for (int i = 0; i < 3; i++) {
            choose(midlet.menuSettings, label);
            label = speeds[i];
            assertEquals(label, midlet.menuSettings.getString(0));
            assertEquals(ticks[i], game.pause);
        }
        // Choosing "Sound on" turns the sound off and relabels the entry "Sound off"; choosing
        // that turns it back on.
        choose(midlet.menuSettings, "Sound on");
        assertEquals(0, game.sound);
        assertEquals("Sound off", midlet.menuSettings.getString(1));
        choose(midlet.menuSettings, "Sound off");
        assertEquals(1, game.sound);
        shows(midlet.menuSettings);
    }

    @Test
    public void highScoresListFromTheMenu() {
        game.keyPressed(-7);
        choose(midlet.menuScreen, "High scores");
        shows(midlet.form);
        // Each table entry is one StringItem: rank, name, a newline, four spaces, the score and a
        // blank line.
        assertEquals(5, midlet.form.size());
        assertEquals("1. Anonymous\n    1000\n\n", ((StringItem) midlet.form.get(0)).getText());
        assertEquals("5. Anonymous\n    200\n\n", ((StringItem) midlet.form.get(4)).getText());
        midlet.commandAction(midlet.returnCommand, midlet.form);
        shows(midlet.menuScreen);
    }

    @Test
    public void helpAndAboutFromTheMenu() {
        game.keyPressed(-7);
        choose(midlet.menuScreen, "Help");
        shows(midlet.helpScreen);
        midlet.commandAction(midlet.returnCommand, midlet.helpScreen);
        choose(midlet.menuScreen, "About");
        shows(midlet.aboutScreen);
        midlet.commandAction(midlet.returnCommand, midlet.aboutScreen);
        shows(midlet.menuScreen);
    }

    @Test
    public void exitSavesTheTableAndSettingsForTheNextStart() throws Exception {
        // The memory store does not outlast a start, so the MIDlet is restarted on the file store.
        midlet.destroyApp(true);
        start("file");
        try {
            // Deleting the store means anything read back later must come from this run's Exit.
            // The exception thrown when no store exists is ignored.
            RecordStore.deleteRecordStore("Bubble");
        } catch (Exception none) {
        }
        game.topName[0] = "Saved";
        game.topScore[0] = 70000;
        game.setSpeed(2);
        game.sound = 0;
        game.keyPressed(-7);
        choose(midlet.menuScreen, "Exit");
        // After Exit the bridge no longer reports this instance.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        start("file");
        // trim drops the padding that names get when saved.
        assertEquals("Saved", game.topName[0].trim());
        assertEquals(70000, game.topScore[0]);
        assertEquals(2, game.speed);
        assertEquals(0, game.sound);
        // The second case exits while the game thread sits in playGame waiting on the menu.
        newGame();
        game.keyPressed(-7);
        Thread playing = game.gameThread;
        until(() -> playing.getStackTrace()[0].getMethodName().equals("playGame")); // menu wait
        choose(midlet.menuScreen, "Exit");
        playing.interrupt(); // as the window's host does, for a serviceRepaints left unserved
        playing.join(2000);
        // The game thread must end within two seconds and not be left waiting.
        assertFalse(playing.isAlive());
    }

    @Test
    public void soundOnRemovalAndOnCancelOnlyWhenOn() throws Exception {
        newGame();
        // Column 0 gets a group of three 5s. Firing on it marks them, and firing again from column
        // 1 cancels the marks.
        parked(() -> groupAtBottomLeft(3));
        fire();
        parked(() -> game.selected_x = 1);
        fire();
        // field reads the last Sound the game made, and that Sound's note.
        assertEquals(77, field(field(game, "eff"), "note")); // 711 Hz: marks cancelled
        parked(() -> game.selected_x = 0);
        // Back on column 0, the first fire marks the group again and the second removes it.
        fire();
        fire();
        Object lastTone = field(game, "eff");
        assertEquals(75, field(lastTone, "note")); // 617 Hz: group removed
        parked(() -> {
            game.sound = 0;
            groupAtBottomLeft(3);
        });
        fire();
        fire();
        // With sound 0, a mark and a removal leave eff as the very same object, so no new tone was
        // made.
        assertSame(lastTone, field(game, "eff"));
    }
}
