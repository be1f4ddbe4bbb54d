/*
 * JUnit tests that drive the MIDlet with key presses and menu choices, then check Thief's static
 * fields, its map and the saved record. Every test starts a new game through newGame. The helpers
 * closeMessages, stepOnto and clearStage move the thief with real input, while tests set level,
 * screen or the thief's position directly to reach a case quickly. The asserts depend on the shown
 * menu tables, the game rules in Thief and the maps.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class GameTest extends MidletTest
{
    @Before
    public void newGame() throws Exception
    {
        reset();
        choose(0);
        choose(1);
    }

    /** Closes the stage banner and the hint with select. */
    static void closeMessages()
    {
        // One press for the banner, one for the hint, one spare; the assert fails if a message is
        // still open after three.
        for (int i = 0; i < 3 && game.message != null; i++)
        {
            press(key(Canvas.FIRE));
        }
        assertNull(game.message);
    }

    /** Puts the thief beside the tile and steps onto it. */
    static void stepOnto(int x, int y)
    {
        // Each row gives a neighbour's offset and the direction that walks from it onto the
        // target: from (-1, 0) the thief walks RIGHT.
        int[][] sides = {{-1, 0, Canvas.RIGHT}, {1, 0, Canvas.LEFT}, {0, -1, Canvas.DOWN}, {0, 1, Canvas.UP}};
        for (int i = 0; i < sides.length; i++)
        {
            byte tile = game.map[(y + sides[i][1]) * 11 + x + sides[i][0]];
            // Only a floor neighbour is used; if none is floor, nothing moves and no assert fails
            // here.
            if (tile == '.')
            {
                game.thiefX = x + sides[i][0];
                game.thiefY = y + sides[i][1];
                // Held for two steps because the thief moves only on even ticks.
                hold(key(sides[i][2]), 2);
                return;
            }
        }
    }

    /** Takes every piece of loot of the stage, then leaves by the exit. */
    static void clearStage()
    {
        closeMessages();
        // All loot goes first, so lootLeft is 0 and the exit is open when the thief steps onto it.
        for (int i = 0; i < game.map.length; i++)
        {
            if (game.map[i] == '$')
            {
                stepOnto(i % 11, i / 11);
            }
        }
        for (int i = 0; i < game.map.length; i++)
        {
            if (game.map[i] == 'E')
            {
                stepOnto(i % 11, i / 11);
            }
        }
    }

    @Test
    public void newGameIsSavedAndOpensWithBannerThenHint() throws Exception
    {
        assertEquals(13, ThiefMIDlet.screenState);
        assertEquals(0, ThiefMIDlet.level);
        assertEquals(3, Thief.lives);
        assertEquals(0, Thief.score);
        byte[] record = savedRecord();
        assertEquals(0, record[4]);
        assertEquals(3, record[record.length - 1]);
        assertEquals(Dialog.BOX_WITH_ICON, game.message.mode);
        assertEquals("Level 1, stage 1", new String(game.message.chars));
        press(key(Canvas.FIRE));
        assertEquals(Dialog.BOX_WITHOUT_ICON, game.message.mode);
        assertEquals(Thief.LOOT, game.message.overlayIndex);
        press(key(Canvas.FIRE));
        assertNull(game.message);
        assertTrue(game.isRunning());
    }

    @Test
    public void thiefMovesTakesLootAndLeavesByTheOpenExit()
    {
        closeMessages();
        // Holding UP 2 and RIGHT 4 runs six steps with no message open, so the bonus has fallen by
        // exactly 6.
        int bonus = Thief.bonus;
        hold(key(Canvas.UP), 2);
        assertEquals(1, game.thiefY);
        hold(key(Canvas.RIGHT), 4);
        assertEquals(3, game.thiefX);
        assertEquals(bonus - 6, Thief.bonus);
        hold(key(Canvas.DOWN), 4);
        // Four steps of DOWN make two moves, the second onto loot, worth 100.
        assertEquals(100, Thief.score);
        hold(key(Canvas.RIGHT), 12);
        // the exit below stays shut while loot is left
        hold(key(Canvas.DOWN), 16);
        assertEquals(9, game.thiefX);
        assertEquals(9, game.thiefY);
        hold(key(Canvas.UP), 4);
        hold(key(Canvas.LEFT), 4);
        assertEquals(200, Thief.score);
        hold(key(Canvas.RIGHT), 4);
        hold(key(Canvas.DOWN), 6);
        assertEquals(10, ThiefMIDlet.screenState);
        // Two pieces of loot plus the bonus left at the exit.
        assertEquals(200 + Thief.bonus, Thief.score);
    }

    @Test
    public void caughtCostsALifeThenGameOver()
    {
        // Level and screen are set directly; putting the thief on guard 0's tile makes caught fire
        // on the next step.
        ThiefMIDlet.level = 1;
        midlet.setScreen(13);
        closeMessages();
        stepOnto(2, 3);
        assertEquals(100, Thief.score);
        game.thiefX = game.guardX[0];
        game.thiefY = game.guardY[0];
        step(1);
        assertEquals(2, Thief.lives);
        assertEquals(11, ThiefMIDlet.screenState);
        choose(1);
        assertEquals(13, ThiefMIDlet.screenState);
        // The stage is played again with the score it began with and its loot back in place.
        assertEquals(0, Thief.score);
        assertEquals(2, game.lootLeft);
        assertEquals(1, game.thiefX);

        // Two more catches use the remaining lives, and the last one leads to screen 22.
        for (int lives = 1; lives >= 0; lives--)
        {
            closeMessages();
            game.thiefX = game.guardX[0];
            game.thiefY = game.guardY[0];
            step(1);
            assertEquals(lives, Thief.lives);
            if (lives > 0)
            {
                choose(1);
            }
        }
        assertEquals(22, ThiefMIDlet.screenState);
        choose(2);
        assertEquals(37, ThiefMIDlet.screenState);
        assertEquals("Your rank: pickpocket", text(0));
        choose(1);
        assertEquals(22, ThiefMIDlet.screenState);
        // Try again starts the level of the save afresh
        choose(1);
        assertEquals(13, ThiefMIDlet.screenState);
        assertEquals(0, ThiefMIDlet.level);
        assertEquals(3, Thief.lives);
    }

    @Test
    public void stagesAndLevelsAdvanceAndContinueResumes() throws Exception
    {
        clearStage();
        assertEquals(10, ThiefMIDlet.screenState);
        choose(1);
        assertEquals(13, ThiefMIDlet.screenState);
        assertEquals("Level 1, stage 2", new String(game.message.chars));
        clearStage();
        assertEquals(12, ThiefMIDlet.screenState);
        // Five is the loot of both stages of level 0 together.
        assertEquals(5, Thief.progress[0]);
        int score = Thief.score;
        choose(2);
        assertEquals(13, ThiefMIDlet.screenState);
        assertEquals(1, ThiefMIDlet.level);
        assertEquals(1, savedRecord()[4]);

        // started again: loading reads the save, and Continue resumes there
        ThiefMIDlet.level = 0;
        Thief.score = 0;
        midlet.loadGame();
        midlet.setScreen(5);
        choose(0);
        choose(0);
        assertEquals(13, ThiefMIDlet.screenState);
        assertEquals(1, ThiefMIDlet.level);
        assertEquals(score, Thief.score);
        assertEquals("Level 2, stage 1", new String(game.message.chars));
    }

    @Test
    public void hintsTurnOffOnceLevelFourIsReached()
    {
        ThiefMIDlet.level = 2;
        midlet.setScreen(13);
        press(key(Canvas.FIRE));
        // The level 2 hint shows EXIT_SHUT, the third entry of hintOverlays.
        assertEquals(Thief.EXIT_SHUT, game.message.overlayIndex);
        midlet.setScreen(12);
        choose(2);
        assertEquals(3, ThiefMIDlet.level);
        assertEquals(0x10, ThiefMIDlet.flags & 0x10);
        // Reaching level 3 set flag 0x10, so one press now closes the banner and no hint follows.
        press(key(Canvas.FIRE));
        assertNull(game.message);
    }

    @Test
    public void pauseMenuResumesRestartsLoadsAndLeaves()
    {
        closeMessages();
        hold(key(Canvas.RIGHT), 2);
        press(Canvas.KEY_POUND);
        assertEquals(15, ThiefMIDlet.screenState);
        choose(0);
        assertEquals(13, ThiefMIDlet.screenState);
        assertEquals(2, game.thiefX);
        assertTrue(game.isRunning());

        // The pound key and both soft keys (-6, -7) all open pause screen 15, and each Restart
        // costs a life and returns the thief to x 1.
        for (int lives = 2; lives >= 1; lives--)
        {
            press(-6);
            assertEquals(15, ThiefMIDlet.screenState);
            choose(1);
            assertEquals(13, ThiefMIDlet.screenState);
            assertEquals(lives, Thief.lives);
            assertEquals(1, game.thiefX);
        }
        // on the last life Restart level is plain text
        press(-7);
        // Index 5 is the style byte of the second entry, 6 once the restart is not allowed.
        assertEquals(6, ThiefMIDlet.menuData[5]);
        choose(2);
        assertEquals(40, ThiefMIDlet.screenState);
        choose(2);
        assertEquals(15, ThiefMIDlet.screenState);
        choose(2);
        choose(1);
        assertEquals(13, ThiefMIDlet.screenState);
        assertEquals(3, Thief.lives);

        press(Canvas.KEY_POUND);
        choose(3);
        assertEquals(41, ThiefMIDlet.screenState);
        choose(1);
        assertEquals(5, ThiefMIDlet.screenState);
        assertFalse(game.isRunning());
    }

    @Test
    public void selectedLevelLeavesTheSaveAsItWas() throws Exception
    {
        ThiefMIDlet.level = 5;
        ThiefMIDlet.unlockFlags = 0x10;
        midlet.saveGame();
        byte[] save = savedRecord();
        midlet.setScreen(5);
        choose(0);
        choose(2);
        // Eight level-pair entries plus one more, three bytes each.
        assertEquals(8 * 3 + 3, ThiefMIDlet.menuData.length);
        choose(0);
        assertEquals(13, ThiefMIDlet.screenState);
        assertEquals(0, ThiefMIDlet.level);
        clearStage();
        choose(1);
        clearStage();
        choose(2);
        assertEquals(5, ThiefMIDlet.screenState);
        assertEquals(5, ThiefMIDlet.level);
        // Playing a level picked from the level select leaves the save byte for byte as it was.
        assertArrayEquals(save, savedRecord());
    }

    @Test
    public void finishingTheLastLevelCompletesTheGame()
    {
        ThiefMIDlet.level = 14;
        midlet.setScreen(12);
        choose(2);
        assertEquals(26, ThiefMIDlet.screenState);
        assertEquals(8, ThiefMIDlet.maxLevel);
        choose(1);
        assertEquals(5, ThiefMIDlet.screenState);
        assertEquals(0x20, ThiefMIDlet.flags & 0x20);
        assertEquals(0x44DD44, Dialog.selectedColor);
        choose(0);
        choose(2);
        assertEquals(8 * 3 + 3, ThiefMIDlet.menuData.length);
    }
}
