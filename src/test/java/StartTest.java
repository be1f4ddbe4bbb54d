/*
 * Checks the startup path from loading through the splash screens and intro to the main menu, and
 * that all ten sound players exist. It only starts the emulator and does not reset, so it sees the
 * MIDlet as loading left it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends MidletTest
{
    @BeforeClass
    public static void open() throws Exception
    {
        start();
    }

    @Test
    public void loadsThenShowsSplashesIntroAndMainMenu() throws Exception
    {
        assertEquals(100, midlet.loadProgress);
        assertFalse(ThiefMIDlet.transitioning);
        assertEquals(1, ThiefMIDlet.screenState);
        // a key ends a splash screen once it has been up for 15 updates
        step(16);
        press(key(Canvas.FIRE));
        assertEquals(2, ThiefMIDlet.screenState);
        // Without a key, each later screen advances after 31 runs: splash 2 to 3, then to the
        // intro 4, then to the main menu 5.
        step(31);
        assertEquals(3, ThiefMIDlet.screenState);
        step(31);
        assertEquals(4, ThiefMIDlet.screenState);
        assertEquals("Night 2: the town sleeps. Press a key.", new String(ThiefMIDlet.screens[1].chars));
        assertNotNull(midlet.images[0]);
        // By the intro, the menu image is the very sprite object held in Thief.sprites, as
        // assertSame shows.
        assertSame(Thief.sprites[0][19], midlet.images[1]);
        step(31);
        assertEquals(5, ThiefMIDlet.screenState);
        assertNotNull(midlet.images[0]);
        // the title tune plays, and no other sound starts over it
        assertEquals(Player.STARTED, ThiefMIDlet.players[4].getState());
        quiet();
        assertEquals("Play", text(0));
        step(9);
        assertEquals(0, ThiefMIDlet.selectedIndex);
        press(key(Canvas.DOWN));
        step(2);
        assertEquals(1, ThiefMIDlet.selectedIndex);
        // Moving the selection plays the switch sound, which can start only because quiet let the
        // title tune end first.
        assertEquals(Player.STARTED, ThiefMIDlet.players[ThiefMIDlet.SND_SWITCH].getState());
        press(key(Canvas.FIRE));
        step(8);
        assertEquals(7, ThiefMIDlet.screenState);
    }

    @Test
    public void createsAllTenPlayers()
    {
        for (int i = 0; i < 10; i++)
        {
            assertNotNull("player " + i, ThiefMIDlet.players[i]);
        }
    }
}
