/*
 * Drives the main menu's submenus through the emulator harness and checks screen states, slot
 * text, statics and the saved record after each choice. Each test starts at the main menu with no
 * save, and every choice is an entry index on whatever screen the previous choice opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MenuTest extends MidletTest
{
    @Before
    public void mainMenu() throws Exception
    {
        reset();
    }

    @Test
    public void optionsToggleSaveAndReset() throws Exception
    {
        choose(1);
        // Entry 1 of the main menu opens state 7, which has the sound and hints toggles in its
        // first two slots.
        assertEquals(7, ThiefMIDlet.screenState);
        assertEquals("Sound: On", text(0));
        assertEquals("Hints: On", text(1));
        choose(0);
        assertEquals("Sound: Off", text(0));
        choose(1);
        assertEquals("Hints: Off", text(1));
        // With both toggles off the flags are 0x13, and that value is written at once as byte 2 of
        // the record.
        assertEquals(0x13, ThiefMIDlet.flags);
        assertEquals(0x13, savedRecord()[2]);
        // the next start reads them back
        ThiefMIDlet.flags = 0;
        // Zeroing the static first shows that loadGame restores the value from the record.
        midlet.loadGame();
        assertEquals(0x13, ThiefMIDlet.flags);

        choose(2);
        assertEquals(25, ThiefMIDlet.screenState);
        // Entry 2 of state 25 returns with the save untouched. Going in again and taking entry 1
        // clears the flags and removes the store.
        choose(2);
        assertEquals(7, ThiefMIDlet.screenState);
        assertEquals(0x13, savedRecord()[2]);
        choose(2);
        choose(1);
        assertEquals(7, ThiefMIDlet.screenState);
        assertEquals(0, ThiefMIDlet.flags);
        // listRecordStores returns null when no store exists, hence the empty array before the
        // lookup.
        assertFalse(Arrays.asList(RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()).contains("Thief2"));
        assertEquals("Sound: On", text(0));
    }

    @Test
    public void helpPagesAndControls()
    {
        choose(2);
        assertEquals(29, ThiefMIDlet.screenState);
        choose(0);
        assertEquals(30, ThiefMIDlet.screenState);
        // Each help page is a state of its own: from 30, entry 7 leads to 32, and entry 2 then
        // moves on to 33 and back to 29.
        choose(7);
        assertEquals(32, ThiefMIDlet.screenState);
        choose(2);
        assertEquals(33, ThiefMIDlet.screenState);
        choose(2);
        assertEquals(29, ThiefMIDlet.screenState);
        choose(1);
        assertEquals(31, ThiefMIDlet.screenState);
        assertEquals("Up 2, down 8, left 4, right 6 or the arrows. Select 5 or fire. Pause # or a soft key.", text(1));
        choose(2);
        choose(2);
        assertEquals(5, ThiefMIDlet.screenState);
    }

    @Test
    public void aboutShowsJadPropertiesAndTakesUnlockCodes() throws Exception
    {
        choose(3);
        assertEquals(9, ThiefMIDlet.screenState);
        assertEquals("Thief", text(0));
        assertEquals("by The Thief developers", text(1));
        assertEquals("Version 1.3.4", text(2));
        step(9);
        // The unlock sound on player 3 starts only if nothing plays, so the test waits for quiet
        // before keying.
        quiet();
        int[] code = {Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM3, Canvas.KEY_NUM8, Canvas.KEY_NUM3, Canvas.KEY_NUM1};
        for (int i = 0; i < code.length; i++)
        {
            press(code[i]);
        }
        // The six keys set unlockFlags to 2, play player 3, store the value as byte 8 of the
        // record and change the selection colour.
        assertEquals(2, ThiefMIDlet.unlockFlags);
        assertEquals(Player.STARTED, ThiefMIDlet.players[3].getState());
        assertEquals(2, savedRecord()[8]);
        assertEquals(0xDDDDFF, Dialog.selectedColor);
        code[5] = Canvas.KEY_NUM4;
        for (int i = 0; i < code.length; i++)
        {
            press(code[i]);
        }
        // Changing only the last key keeps the earlier bit and adds another, giving 0x12.
        assertEquals(0x12, ThiefMIDlet.unlockFlags);
        choose(9);
        choose(0);
        choose(2);
        assertEquals(23, ThiefMIDlet.screenState);
        // Menu data holds three values per entry, so the level list now has nine entries, against
        // two before any unlock.
        assertEquals(9 * 3, ThiefMIDlet.menuData.length);
        assertEquals("Level 15", text(7));
    }

    @Test
    public void playMenuFollowsTheSave() throws Exception
    {
        choose(0);
        assertEquals(6, ThiefMIDlet.screenState);
        assertEquals(6, ThiefMIDlet.menuData[2]);
        choose(2);
        assertEquals(23, ThiefMIDlet.screenState);
        assertEquals(6, ThiefMIDlet.menuData.length);
        choose(1);
        assertEquals(6, ThiefMIDlet.screenState);

        // once a level has been reached, Continue is on and New game asks first
        ThiefMIDlet.level = 3;
        choose(3);
        choose(0);
        // Entry 0's third value drops from 6 to 5 once a level has been reached.
        assertEquals(5, ThiefMIDlet.menuData[2]);
        choose(1);
        assertEquals(24, ThiefMIDlet.screenState);
        // Entry 2 of the state 24 prompt backs out to the play menu without clearing the level.
        choose(2);
        assertEquals(6, ThiefMIDlet.screenState);
        assertEquals(3, ThiefMIDlet.level);
    }
}
