import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Starts the real MIDlet in MicroEmulator, in-process and headless, and drives it as a player. */
abstract class PhoneHost {
    BubbleTrouble midlet;
    BubbleTroubleGame game;

    @Before
    public void startMidlet() {
        start("memory");
        game.setSpeed(1);
    }

    @After
    public void endMidlet() {
        game.isMenuDisplayed = false;
        // isScoreScreen is static, so it would otherwise carry into the next test.
        BubbleTrouble.isScoreScreen = false;
        // The exit test has already destroyed this MIDlet; it is not destroyed twice.
        if (MIDletBridge.getCurrentMIDlet() == midlet) midlet.destroyApp(true);
    }

    /**
     * Starts the MIDlet with the given record store ("memory" or "file") and waits for the title.
     * Until startApp the host looks the game thread's pictures up beside no MIDlet, which finds
     * nothing on Java 9 and later, so a start whose loading wins that race under load is made again.
     */
    void start(String rms) {
        for (int tries = 1; ; tries++) {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "BubbleTrouble"});
            midlet = (BubbleTrouble) MIDletBridge.getCurrentMIDlet();
            game = midlet.theCanvas;
            until(() -> game.loadedRes);
            // No title picture means the race was lost; try again, at most three times.
            if (game.imgTitle != null) break;
            if (tries == 3) fail("no pictures");
            game.loadedRes = false; // nothing was read, so nothing is saved
            midlet.destroyApp(true);
        }
        until(() -> game.gameStatus == 1);
        shows(game);
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The host shows a new screen on its own thread. */
    void shows(Displayable screen) {
        until(() -> current() == screen);
    }

    void until(BooleanSupplier condition) {
        // Each wait gives up after ten seconds, polling every 5 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            pause(5);
        }
    }

    void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds the key until done, then lets go. */
    void press(int key, BooleanSupplier done) {
        game.keyPressed(key);
        until(done);
        game.keyReleased(key);
    }

    /** 5 in play: held until the game has acted on it, then let go until the game has seen that. */
    void fire() {
        press(Canvas.KEY_NUM5, () -> game.repeat == 1);
        until(() -> game.repeat == 0);
    }

    /** From the title, 5 deals a board. */
    void newGame() {
        press(Canvas.KEY_NUM5, () -> game.gameStatus == 2);
    }

    /** Runs the change while the game thread waits for its next tick. */
    void parked(Runnable change) {
        until(() -> {
            // The check and the change hold the game's lock together, so a game thread waiting on
            // game cannot leave its wait between them.
            synchronized (game) {
                if (!waitingForTick()) return false;
                change.run();
                return true;
            }
        });
    }

    private boolean waitingForTick() {
        // A timed wait reports TIMED_WAITING and does not pass.
        if (game.gameThread.getState() != Thread.State.WAITING) return false;
        for (StackTraceElement frame : game.gameThread.getStackTrace())
            if (!frame.getClassName().equals("java.lang.Object"))
                return frame.getMethodName().equals("sleep");
        return false;
    }

    /** A full board with no two like neighbours, so no group: symbol ((x + 2y) % 4) + 1. */
    void noGroups() {
        for (int x = 0; x < 9; x++)
            for (int y = 0; y < 10; y++)
                game.board[x][y] = ((x + 2 * y) % 4) + 1;
    }

    /** A full board with no group ends the game on the next tick. */
    void endWithScore(int score) {
        parked(() -> {
            noGroups();
            game.score = score;
        });
    }

    /** noGroups, with a column of size 5s at the bottom left, the cursor on its lowest, and a
     * group of three 5s at the top right, so a group is still left once the first is gone. */
    void groupAtBottomLeft(int size) {
        noGroups();
        // Size 0 leaves column 0 as noGroups made it.
        for (int y = 10 - size; y < 10; y++) game.board[0][y] = 5;
        for (int y = 0; y < 3; y++) game.board[8][y] = 5;
        game.selected_x = 0;
        game.selected_y = 9;
    }

    /** Selects the list entry with this label, as the host does for an implicit List. */
    void choose(List list, String label) {
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                midlet.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        fail("no entry " + label);
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared by the owner's own class, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
