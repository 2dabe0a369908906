/*
 * Checks the rules the jobs rest on, through the running MIDlet and the same PhoneHost helpers.
 * The tests cover group size and marking, gravity across columns, which symbols a refill may use,
 * when a group holds back the refill, and high-score ranking and name length. They also cover
 * per-level time limits, and how a host pause and the soft key behave. Fixtures are written while
 * the game thread sleeps, and fire and until then observe what the game did.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on, through the running game. */
public class RulesTest extends PhoneHost {

    /**
     * A marked cell carries 0x20 on top of its symbol, so any cell above 0x20 counts as marked.
     */
    int marked() {
        int n = 0;
        for (int[] column : game.board)
            for (int cell : column)
                if (cell > 0x20) n++;
        return n;
    }

    @Test
    public void floodFillCountsEachCellOnceAndNeedsThree() {
        newGame();
        // Selecting from each of rows 7, 8 and 9 must find the same group of three, with combo 3
        // and three marks, so the fill counts no cell twice.
        for (int start = 7; start < 10; start++) {
            // The copy is needed because the lambda can only capture an effectively final
            // variable.
            int cell = start;
            parked(() -> {
                groupAtBottomLeft(3);
                game.selected_y = cell;
            });
            fire();
            assertEquals(3, game.combo);
            assertEquals(3, marked());
            parked(() -> game.selected_x = 1);
            fire(); // 5 on an unmarked cell cancels the marks
            // After the cancel, anim is 0 and no cell is marked.
            assertEquals(0, game.anim);
            assertEquals(0, marked());
        }
        // A pair of 5s at (0, 8) and (0, 9) marks nothing, so three cells is the smallest group.
        parked(() -> {
            groupAtBottomLeft(2);
            game.selected_x = 0;
        });
        fire();
        assertEquals(0, game.anim);
        assertEquals(0, marked());
    }

    @Test
    public void gravityClosesGapsInEveryColumnOfTheGroup() {
        newGame();
        parked(() -> {
            // Size 0 puts no 5s in column 0. Cells (0, 3), (0, 4) and (1, 4) then form a group of
            // three across two columns, selected from (0, 4).
            groupAtBottomLeft(0);
            game.board[0][3] = game.board[0][4] = game.board[1][4] = 5;
            game.selected_y = 4;
        });
        fire();
        fire();
        // Column 0 loses rows 3 and 4, so 1, 3, 1 from rows 0..2 fall to rows 2..4. Column 1 loses
        // row 4, so 2, 4, 2, 4 fall by one.
        assertArrayEquals(new int[] {0, 0, 1, 3, 1, 3, 1, 3, 1, 3}, game.board[0]);
        assertArrayEquals(new int[] {0, 2, 4, 2, 4, 4, 2, 4, 2, 4}, game.board[1]);
    }

    @Test
    public void refillAddsAFifthSymbolOnlyPastLevelTen() {
        newGame();
        parked(() -> {
            // An all-zero board has no group, so the next tick raises the level and fills every
            // cell.
            game.board = new int[9][10];
            game.level = 10;
        });
        until(() -> game.level == 11);
        for (int[] column : game.board)
            for (int cell : column)
                assertTrue(cell >= 1 && cell <= 4);
        // Emptied again at level 11, the refill for level 12 shows a 5 somewhere among the 90
        // cells.
        parked(() -> game.board = new int[9][10]);
        until(() -> game.level == 12);
        boolean fifth = false;
        for (int[] column : game.board)
            for (int cell : column)
                fifth |= cell == 5;
        assertTrue(fifth);
    }

    @Test
    public void aGroupLeftAtTheCornerStopsTheRefillAndAPairDoesNot() {
        newGame();
        parked(() -> {
            noGroups();
            game.board[0][0] = 0;
            // These three 5s in the bottom-right corner form a group, so the empty cell at (0, 0)
            // is not refilled.
            game.board[8][9] = game.board[7][9] = game.board[8][8] = 5;
        });
        pause(300);
        // 300 ms later the level has not moved.
        assertEquals(0, game.level);
        // 2 matches neither (8, 7) = 3 nor (7, 8) = 4, so only a pair of 5s is left and the refill
        // goes ahead.
        parked(() -> game.board[8][8] = 2);
        until(() -> game.level == 1);
    }

    @Test
    public void highScoreGoesAboveAnEqualOneAndANameKeepsNineCharacters() throws Exception {
        newGame();
        // 199 is below the lowest entry, 200, so the table stays as it was.
        endWithScore(199);
        until(() -> game.gameStatus == 3);
        until(() -> game.gameStatus == 1); // ranks nowhere: straight back to the title
        assertFalse(BubbleTrouble.isScoreScreen);
        assertEquals(200, game.topScore[4]);

        newGame();
        endWithScore(600);
        until(() -> current() instanceof Form && game.playerName.isEmpty());
        TextField name = (TextField) ((Form) current()).get(0);
        try {
            // The name field holds at most nine characters, so setString with ten throws
            // IllegalArgumentException.
            name.setString("TenLetters");
            fail("a tenth character was taken");
        } catch (IllegalArgumentException expected) {
        }
        name.setString("NineChars");
        midlet.commandAction((Command) field(midlet, "scoreOKCommand"), current());
        until(() -> current() == midlet.form && BubbleTrouble.isScoreScreen); // the list is up
        // The new 600 goes above the existing 600, taking index 2. The old entry moves to index 3
        // and 200 drops off the table.
        assertArrayEquals(new int[] {1000, 800, 600, 600, 400}, game.topScore);
        assertEquals("NineChars", game.topName[2]);
        assertEquals("Anonymous", game.topName[3]);
    }

    @Test
    public void eachTimedLevelGetsItsOwnLimit() {
        press(Canvas.KEY_NUM6, () -> game.gameType == 2);
        newGame();
        parked(() -> {
            noGroups();
            game.board[0][0] = 0;
            game.level = 3;
            // With one empty cell and no group, level 3 ends on the next tick even though its
            // timer is set back 150 seconds.
            game.timer -= 150 * 1000;
        });
        until(() -> game.level == 4);
        parked(() -> {}); // the tick that raised the level has set its limit too
        assertEquals(140, game.secsPerLevel);
        // The level-4 limit is 140 seconds against 200 at level 0. The timer restarts within 5
        // seconds of now, so it is not left 150 seconds back.
        assertTrue(System.currentTimeMillis() - game.timer < 5000);
    }

    @Test
    public void hostPauseShowsTheMenuExceptOverTheNameFormAndTheLeftSoftKeyLeavesTheGame() {
        newGame();
        // A host pause during play brings up the menu, and Back returns to the game.
        midlet.pauseApp();
        shows(midlet.menuScreen);
        midlet.commandAction(midlet.backCommand, midlet.menuScreen);
        shows(game);
        BubbleTrouble.isScoreScreen = true;
        // While isScoreScreen is set, pauseApp leaves the canvas on screen.
        midlet.pauseApp();
        pause(100);
        assertSame(game, current());
        BubbleTrouble.isScoreScreen = false;
        // Key -6 ends the game and returns to the title.
        game.keyPressed(-6);
        until(() -> game.gameStatus == 1);
    }
}
