/*
 * After reset and choose(4) the MIDlet sits on screen 38, and one timer run from there ends it,
 * leaving the emulator's launcher current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ExitTest extends MidletTest
{
    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        reset();
        choose(4);
        assertEquals(38, ThiefMIDlet.screenState);
        ThiefMIDlet.task.run();
        // the host shows its launcher in the MIDlet's place
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
