/*
 * Tests call reset to get an empty save and the main menu, then drive input with press, hold and
 * choose. Each of these runs the timer task by hand and flushes repaints, so results are read back
 * from ThiefMIDlet statics and the record store after a fixed number of updates. The static midlet
 * and game are shared by every subclass and are set only once.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator, in-process as the emulator does, once for the test
 * class's JVM; cancels the MIDlet's timer once loading is done and steps it by hand.
 */
public abstract class MidletTest
{
    static ThiefMIDlet midlet;
    static Thief game;

    static void start() throws Exception
    {
        if (midlet != null)
        {
            return;
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "ThiefMIDlet", "--propertiesjad", "target/Thief.jad"});
        // Polls for at most 1500 × 20 ms, thirty seconds, until loading reaches the first screen
        // state.
        for (int i = 0; i < 1500 && ThiefMIDlet.screenState < 1; i++)
        {
            Thread.sleep(20);
        }
        // From here on only step advances the game, so every action is followed by a fixed number
        // of updates.
        ThiefMIDlet.timer.cancel();
        // lets a run that is under way end
        Thread.sleep(300);
        game = ThiefMIDlet.game;
        midlet = game.midlet;
    }

    /** Clears the save and the options and opens the main menu, as Reset progress does. */
    static void reset() throws Exception
    {
        start();
        try
        {
            // Deleting a store that does not exist throws, and that case is ignored because an
            // empty save is the goal either way.
            RecordStore.deleteRecordStore("Thief2");
        }
        catch (Exception e)
        {
        }
        ThiefMIDlet.flags = 0;
        ThiefMIDlet.unlockFlags = 0;
        ThiefMIDlet.maxLevel = 0;
        ThiefMIDlet.level = 0;
        ThiefMIDlet.pendingContinue = false;
        midlet.resetProgress();
        // the intro loads the menu's images
        if (midlet.images[2] == null)
        {
            midlet.setScreen(4);
        }
        midlet.setScreen(5);
    }

    /** Runs of the timer task, each followed by the paint that it asks for. */
    static void step(int runs)
    {
        for (int i = 0; i < runs; i++)
        {
            ThiefMIDlet.task.run();
            // serviceRepaints blocks until pending paints finish, so state and text read
            // afterwards reflect this run.
            game.serviceRepaints();
        }
    }

    static int key(int gameAction)
    {
        return game.getKeyCode(gameAction);
    }

    /** Holds a key down for the given number of runs. */
    static void hold(int keyCode, int runs)
    {
        game.keyPressed(keyCode);
        step(runs);
        game.keyReleased(keyCode);
    }

    static void press(int keyCode)
    {
        // One run with the key down, then one after release, so both the press and the release are
        // handled.
        hold(keyCode, 1);
        step(1);
    }

    /** Lets the menu slide in, moves the selection to the entry as a user would and selects it. */
    static void choose(int entry)
    {
        step(9);
        // Each move is one press plus two runs for the selection to settle. The cap of 20 tries
        // makes an unreachable entry fail the assert below instead of looping forever.
        for (int i = 0; i < 20 && ThiefMIDlet.selectedIndex != entry; i++)
        {
            // An entry whose third value, masked with 0xF0, equals 0x10 is reached with LEFT.
            // Otherwise the direction follows the index, so moving from entry 3 to entry 1 presses
            // UP.
            boolean pairLeft = (ThiefMIDlet.menuData[entry * 3 + 2] & 0xF0) == 0x10;
            press(key(pairLeft ? Canvas.LEFT : ThiefMIDlet.selectedIndex > entry ? Canvas.UP : Canvas.DOWN));
            step(2);
        }
        assertEquals(entry, ThiefMIDlet.selectedIndex);
        press(key(Canvas.FIRE));
        // Exit ends the MIDlet on the update after state 38, and the host paints it no more.
        for (int i = 0; i < 8 && ThiefMIDlet.screenState != 38; i++)
        {
            step(1);
        }
    }

    /** Waits until no sound plays, since a sound does not start over another. */
    static void quiet() throws Exception
    {
        // Waits at most 200 × 25 ms, five seconds, and then returns even if a sound still plays.
        for (int i = 0; i < 200; i++)
        {
            boolean playing = false;
            for (int j = 0; j < 10; j++)
            {
                playing |= ThiefMIDlet.players[j].getState() == Player.STARTED;
            }
            if (!playing)
            {
                return;
            }
            Thread.sleep(25);
        }
    }

    /** The text of the menu entry in the given slot of the screen. */
    static String text(int entry)
    {
        // Menu slots start at index 2 of screens; lower indexes hold other text, such as the intro
        // line at index 1.
        return new String(ThiefMIDlet.screens[entry + 2].chars);
    }

    static byte[] savedRecord() throws Exception
    {
        // Opened with create set to false, so this throws if the save was never written; record 1
        // holds the save.
        RecordStore store = RecordStore.openRecordStore("Thief2", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
