/*
 * Runs the game's stages on a canvas. Key codes become indices into the MIDlet's shared keyPressed
 * array and its ring of recent keys, painting is handed to the MIDlet's paintFrame, and updateGame
 * advances the stage by one step. loadResources must run before startLevel, which reads the
 * level's map rows through mapOffsets. startLevel, nextStage, retryStage and restartLevel all end
 * in startStage, which rebuilds map, guards and banner. A stage ends through caught or clearStage,
 * which stop the game and switch the MIDlet's screen. Score, lives, bonus, progress and phase are
 * static and carry over from stage to stage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: hands painting on to the MIDlet, records the keys and plays the stages. A
 * stage is an 11 x 12 map of 16 px tiles below a 16 px status line.
 */
public class Thief extends Canvas
{
    /** row 0: tiles, thief, guards, loot, exit; [0][19] is the 10 x 10 menu icon */
    static Image[][] sprites = new Image[1][20];
    /** the four corner images of the boxes that Dialog draws in BOX_WITH_ICON mode */
    static Image[] scrollImages = new Image[4];
    /** loot taken out of each level in this run */
    static byte[] progress = new byte[15];
    /**
     * bonus restarts at 500 each stage and falls by one each step once no message is shown;
     * clearing the stage adds what is left to score.
     */
    static int score, bonus, lives;
    /** animation phase; its fourth bit picks the frame of the thief and the guards */
    static int phase;

    /**
     * Where the resource build writes the sprite table and the stage-map table in /r0.
     */
    static final int SPRITE_TABLE = 6163;
    static final int MAP_TABLE = 91852;
    /** sprite indices in row 0 */
    static final int FLOOR = 0, WALL = 1, LOOT = 2, EXIT_SHUT = 3, EXIT_OPEN = 4, THIEF = 5, GUARD = 7;
    /** text ids: the stage banner, the status line and the hints of levels 0 to 2 */
    static final int TEXT_BANNER = 72, TEXT_STATUS = 73, TEXT_HINT = 74;
    /** the sprite that each hint shows */
    static final int[] hintOverlays = {LOOT, GUARD, EXIT_SHUT};

    ThiefMIDlet midlet;
    /** offsets of each level's block of stage maps in /r0 */
    int[] mapOffsets;
    /** the level's 24 map rows, stage 0 then stage 1 */
    byte[][] rows;
    /** the current stage's tiles, row by row */
    byte[] map = new byte[11 * 12];
    /**
     * 0 or 1; picks rows stage * 12 to stage * 12 + 11 of rows.
     */
    int stage;
    boolean running;
    /**
     * Tile coordinates; painting multiplies them by 16.
     */
    int thiefX, thiefY;
    int guardCount;
    /**
     * Room for eight guards; a map with more H and V tiles would run past these arrays.
     */
    int[] guardX = new int[8], guardY = new int[8], guardDX = new int[8], guardDY = new int[8];
    /**
     * lootLeft opens the exit at zero; stageLoot counts this stage's loot and levelLoot sums the
     * cleared stages.
     */
    int lootLeft, stageLoot, levelLoot;
    int levelStartScore, stageStartScore;
    /** the stage banner or hint on show, and how long the banner has been up */
    Dialog message;
    int messageTime;


    public Thief(ThiefMIDlet m)
    {
        midlet = m;
        setFullScreenMode(true);
    }


    protected void paint(Graphics g)
    {
        midlet.paintFrame(g);
    }


    /**
     * Key indices: 0-9 the digits, 10 '#', 11 '*', 12-15 up, down, left and right, 16 fire, 17
     * and 18 the left and right soft keys; -1 for any other key.
     */
    int keyIndex(int keyCode)
    {
        // Digit codes are contiguous, so subtraction gives 0 to 9. Testing digits before
        // getGameAction keeps '2' at index 2 on devices that also map it to UP.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            return keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_POUND)
        {
            return 10;
        }
        if (keyCode == KEY_STAR)
        {
            return 11;
        }
        if (keyCode == -6)
        {
            return 17;
        }
        if (keyCode == -7)
        {
            return 18;
        }
        switch (getGameAction(keyCode))
        {
            case UP:
                return 12;
            case DOWN:
                return 13;
            case LEFT:
                return 14;
            case RIGHT:
                return 15;
            case FIRE:
                return 16;
        }
        return -1;
    }


    /** Holds the key down and writes it to the ring of recent keys that the unlock codes read. */
    protected void keyPressed(int keyCode)
    {
        int i = keyIndex(keyCode);
        if (i != -1)
        {
            ThiefMIDlet.keyPressed[i] = true;
            // The head moves before the write, so it always points at the newest key, wrapping at
            // the ring's length.
            midlet.historyHead = (midlet.historyHead + 1) % midlet.keyHistory.length;
            midlet.keyHistory[midlet.historyHead] = i;
        }
    }


    protected void keyReleased(int keyCode)
    {
        int i = keyIndex(keyCode);
        if (i != -1)
        {
            ThiefMIDlet.keyPressed[i] = false;
        }
    }


    /** Reads the sprites, the scroll box corners and the table of stage maps from /r0. */
    public void loadResources()
    {
        // 24 pairs of ints: pair i is the offset and length of sprite slot i. Length 0 marks an
        // empty slot, so sprites[0][9] to [18] stay null.
        int[] table = midlet.readIntArray(SPRITE_TABLE, 24 * 8);
        for (int i = 0; i < 24; i++)
        {
            if (table[i * 2 + 1] != 0)
            {
                Image image = midlet.loadImage(table[i * 2], table[i * 2 + 1]);
                if (i < 20)
                {
                    sprites[0][i] = image;
                }
                else
                {
                    scrollImages[i - 20] = image;
                }
            }
        }
        mapOffsets = midlet.readIntArray(MAP_TABLE, 15 * 4);
    }


    public static void prepareFrame(int step)
    {
        // The frame is bit 3 of phase, so with a step of 1 the thief and guards change frame every
        // 8 calls.
        phase += step;
    }


    /** Stops the game and plays the title tune. */
    public void prepareMenu()
    {
        running = false;
        midlet.startMusic(4);
    }


    /** Stage 0 of level l; the score it starts with is kept for restartLevel. */
    public void startLevel(int l)
    {
        // l must be 0 to 14; the level's block holds the rows of both stages.
        rows = midlet.readByteArrays(mapOffsets[l], 24);
        levelStartScore = score;
        levelLoot = 0;
        stage = 0;
        startStage();
    }


    public void startGame()
    {
        running = true;
        midlet.startMusic(5);
    }


    public boolean isRunning()
    {
        return running;
    }


    /** True while the thief has no life to spare, which turns restarting off. */
    public boolean canContinue()
    {
        return lives <= 1;
    }


    public void nextStage()
    {
        stage++;
        startStage();
    }


    /** The same stage afresh, with the score it started with. */
    public void retryStage()
    {
        score = stageStartScore;
        startStage();
    }


    /** Costs a life and goes back to stage 0 with the score the level started with. */
    public void restartLevel()
    {
        lives--;
        score = levelStartScore;
        levelLoot = 0;
        stage = 0;
        startStage();
    }


    /** Lays out the current stage from its map rows and opens its banner. */
    void startStage()
    {
        // Each stage scans its own 12 rows. T, H and V mark starting places only and become floor,
        // since map keeps just '#', '$' and 'E'. With several T tiles the last one scanned wins; H
        // guards start moving right, V guards down.
        guardCount = 0;
        lootLeft = 0;
        for (int y = 0; y < 12; y++)
        {
            for (int x = 0; x < 11; x++)
            {
                byte tile = rows[stage * 12 + y][x];
                if (tile == 'T')
                {
                    thiefX = x;
                    thiefY = y;
                }
                if (tile == 'H' || tile == 'V')
                {
                    guardX[guardCount] = x;
                    guardY[guardCount] = y;
                    guardDX[guardCount] = tile == 'H' ? 1 : 0;
                    guardDY[guardCount] = tile == 'V' ? 1 : 0;
                    guardCount++;
                }
                if (tile == '$')
                {
                    lootLeft++;
                }
                map[y * 11 + x] = tile == '#' || tile == '$' || tile == 'E' ? tile : (byte) '.';
            }
        }
        stageLoot = 0;
        stageStartScore = score;
        bonus = 500;
        message = new Dialog(midlet);
        // %L becomes level + 1 and %S stage + 1, so level 0, stage 1 reads "Level 1, stage 2".
        message.wrapText(ThiefMIDlet.replaceAll(ThiefMIDlet.replaceAll(midlet.getString(TEXT_BANNER),
            "%L", String.valueOf(ThiefMIDlet.level + 1)), "%S", String.valueOf(stage + 1)), 1, Dialog.BOX_WITH_ICON, 150);
        messageTime = 0;
        running = true;
    }


    /** One 100 ms step of the stage. */
    public void updateGame()
    {
        boolean[] keys = ThiefMIDlet.keyPressed;
        byte[] keyMap = ThiefMIDlet.keyMap;
        // Pause is tested first, so it works even while a banner or hint is shown.
        if (keys[keyMap[5]] || keys[17] || keys[18])
        {
            midlet.showPauseMenu();
            return;
        }
        if (message != null)
        {
            // The banner closes by itself after 2 s or on select, then the level's hint, while
            // hints are on, unfolds and stays until select.
            messageTime++;
            if (message.scrollPosition < 4)
            {
                message.scrollPosition++;
            }
            // && binds tighter than ||, so the timeout applies only to the banner, after more than
            // 20 steps; a hint waits for select or fire.
            if (keys[keyMap[4]] || keys[16] || message.mode == Dialog.BOX_WITH_ICON && messageTime > 20)
            {
                midlet.consumeKeyPress();
                // Flag 0x10 turns hints off, and only levels 0 to 2 have one.
                if (message.mode == Dialog.BOX_WITH_ICON && (ThiefMIDlet.flags & 0x10) == 0 && ThiefMIDlet.level < hintOverlays.length)
                {
                    message = new Dialog(midlet);
                    message.setOverlayIndex(hintOverlays[ThiefMIDlet.level]);
                    message.setTextById(TEXT_HINT + ThiefMIDlet.level, 1, Dialog.BOX_WITHOUT_ICON, 140);
                }
                else
                {
                    message = null;
                }
            }
            return;
        }
        // 500 steps take 50 s at 100 ms a step; the bonus stops at zero.
        if (bonus > 0)
        {
            bonus--;
        }
        int ticks = ThiefMIDlet.task.ticks;
        // The thief moves on even ticks only, so one tile every 200 ms while a key is held.
        if ((ticks & 1) == 0)
        {
            int dx = (keys[keyMap[2]] || keys[14] ? -1 : 0) + (keys[keyMap[3]] || keys[15] ? 1 : 0);
            // Vertical input counts only when horizontal input is zero; left and right together
            // cancel, which lets up or down through.
            int dy = dx != 0 ? 0 : (keys[keyMap[0]] || keys[12] ? -1 : 0) + (keys[keyMap[1]] || keys[13] ? 1 : 0);
            // With no input this reads the thief's own tile, and the test below rejects the move.
            byte tile = map[(thiefY + dy) * 11 + thiefX + dx];
            if ((dx != 0 || dy != 0) && tile != '#' && (tile != 'E' || lootLeft == 0))
            {
                thiefX += dx;
                thiefY += dy;
                if (tile == '$')
                {
                    map[thiefY * 11 + thiefX] = '.';
                    score += 100;
                    stageLoot++;
                    lootLeft--;
                    midlet.startMusic(0);
                }
                if (tile == 'E')
                {
                    // Returning here keeps the guards from moving on the step that clears the
                    // stage.
                    clearStage();
                    return;
                }
            }
        }
        // Tested after the thief moves and again after the guards move, so walking into a guard
        // and a guard walking onto the thief both count.
        if (caught())
        {
            return;
        }
        // Guards step every 4 updates in levels 1-5, every 3 in 6-10 and every 2 in 11-15.
        if (ticks % (4 - ThiefMIDlet.level / 5) == 0)
        {
            for (int i = 0; i < guardCount; i++)
            {
                // A guard facing a wall turns round, then steps only if the new direction is open.
                // Moving right at x 3 with a wall at x 4, it reaches x 2 on the same step; boxed
                // in on both sides, it stays.
                if (map[(guardY[i] + guardDY[i]) * 11 + guardX[i] + guardDX[i]] == '#')
                {
                    guardDX[i] = -guardDX[i];
                    guardDY[i] = -guardDY[i];
                }
                if (map[(guardY[i] + guardDY[i]) * 11 + guardX[i] + guardDX[i]] != '#')
                {
                    guardX[i] += guardDX[i];
                    guardY[i] += guardDY[i];
                }
            }
            caught();
        }
    }


    /**
     * A guard on the thief's tile catches him: a life goes, then screen 11 while lives are left
     * and screen 22 once none is.
     */
    boolean caught()
    {
        for (int i = 0; i < guardCount; i++)
        {
            // The first matching guard ends the check. On the last life, lives reaches 0, which
            // picks tune 7 and screen 22.
            if (guardX[i] == thiefX && guardY[i] == thiefY)
            {
                running = false;
                lives--;
                midlet.startMusic(lives > 0 ? 1 : 7);
                midlet.setScreen(lives > 0 ? 11 : 22);
                return true;
            }
        }
        return false;
    }


    /** The bonus is added; screen 10 leads on to the next stage, 12 after the level's last. */
    void clearStage()
    {
        running = false;
        // Loot was scored as it was taken, so only the remaining bonus is added here.
        score += bonus;
        levelLoot += stageLoot;
        if (stage == 0)
        {
            midlet.startMusic(2);
            midlet.setScreen(10);
        }
        else
        {
            // Written only after the level's last stage, as the loot of both stages.
            progress[ThiefMIDlet.level] = (byte) levelLoot;
            midlet.startMusic(6);
            midlet.setScreen(12);
        }
    }


    public void drawOverlay(Graphics g, int i, int x, int y, boolean centred)
    {
        g.drawImage(sprites[0][i], x, y, Graphics.TOP | (centred ? Graphics.HCENTER : Graphics.LEFT));
    }


    /** Draws the map, the thief and the guards below the status line. */
    public void paintBackground(Graphics g)
    {
        for (int i = 0; i < map.length; i++)
        {
            int tile = map[i] == '#' ? WALL : map[i] == '$' ? LOOT : map[i] == 'E' ? (lootLeft == 0 ? EXIT_OPEN : EXIT_SHUT) : FLOOR;
            // Column i % 11 and row i / 11, 16 px each, shifted down 16 px for the status line: i
            // = 12 draws at (16, 32).
            g.drawImage(sprites[0][tile], i % 11 * 16, 16 + i / 11 * 16, Graphics.TOP | Graphics.LEFT);
        }
        // 0 or 1, added to THIEF or GUARD to pick sprite 5 or 6 and 7 or 8.
        int frame = (phase >> 3) & 1;
        g.drawImage(sprites[0][THIEF + frame], thiefX * 16, 16 + thiefY * 16, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < guardCount; i++)
        {
            g.drawImage(sprites[0][GUARD + frame], guardX[i] * 16, 16 + guardY[i] * 16, Graphics.TOP | Graphics.LEFT);
        }
    }


    /** The stage, the status line (score, lives, bonus, loot) and the banner or hint. */
    public void paintGame(Graphics g)
    {
        paintBackground(g);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 16);
        String status = midlet.getString(TEXT_STATUS);
        // Here %S is the score and %L the lives, unlike the banner, where they are stage and
        // level.
        status = ThiefMIDlet.replaceAll(status, "%S", String.valueOf(score));
        status = ThiefMIDlet.replaceAll(status, "%L", String.valueOf(lives));
        status = ThiefMIDlet.replaceAll(status, "%B", String.valueOf(bonus));
        status = ThiefMIDlet.replaceAll(status, "%T", String.valueOf(stageLoot));
        g.setColor(0xFFFFFF);
        g.setFont(ThiefMIDlet.font);
        g.drawString(status, 2, 2, Graphics.TOP | Graphics.LEFT);
        if (message != null)
        {
            message.paint(g, 0, 0);
        }
    }
}
