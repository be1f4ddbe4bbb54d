/*
 * Raises ticks before calling updateScreen, so the game's even-tick and guard-step tests see this
 * run's count; the repaint follows the update.
 */
import java.util.TimerTask;

/**
 * Runs every 100 ms: counts its runs, updates the MIDlet's screen and repaints the canvas.
 */
public class ThiefTask extends TimerTask
{
    ThiefMIDlet midlet;

    /** runs since the MIDlet last reset it; the game reads it as the stage clock */
    int ticks;


    public ThiefTask(ThiefMIDlet m)
    {
        midlet = m;
    }


    public void run()
    {
        ticks++;
        midlet.updateScreen();
        ThiefMIDlet.game.repaint();
    }
}
