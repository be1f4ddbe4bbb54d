import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest extends MidletTest
{
    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        reset();
        choose(4);
        assertEquals(38, ThiefMIDlet.screenState);
        step(1);
        assertFalse(game.isShown());
    }
}
