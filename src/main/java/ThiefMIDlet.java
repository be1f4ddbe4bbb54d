/*
 * Runs a mobile game's shell as a MIDlet. It loads a packed resource blob and a string table,
 * builds splash, menu and option screens from three-byte entries copied out of that blob, and
 * stores options and progress in a record store. The constructor loads the text and the blob,
 * enters the loading screen and starts a timer task every 100 ms. updateScreen advances whichever
 * screen screenState names, and paintFrame draws it. Both work on shared static state: the screens
 * dialog slots, menuData, and the scroll and slide counters. The painting and transitioning flags
 * keep paintFrame and showLoadProgress from drawing at the same time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class ThiefMIDlet extends MIDlet
{
    /** palette of the title image as RGB triplets */
    byte[] titlePalette = {51, 51, 51, 68, -35, 17, -1, -1, -1, 34, 119, 0, 17, 85, 0, 0, -103, 0};

    /**
     * Image slots filled by setScreen(4): 0 is the title, 1 is the entry icon taken from
     * Thief.sprites, 2 and 3 are the scrolling background layers, and 5 replaces the title on
     * screens 26 and 36.
     */
    Image[] images = new Image[6];
    /**
     * All strings joined end to end; string n occupies text[textOffsets[n]] up to but not
     * including text[textOffsets[n + 1]].
     */
    static char[] text;
    /**
     * Holds stringCount + 1 offsets, so the end of the last string is also stored.
     */
    static short[] textOffsets;
    /**
     * Set by pauseApp and cleared by startApp; while it is true, paintFrame and updateScreen only
     * sleep 25 ms and return.
     */
    static boolean paused;
    /**
     * True when the platform property is missing or equals "j2me"; showLoadProgress then records
     * progress without drawing it.
     */
    static boolean isJ2me;
    /**
     * paintFrame waits while this is set; showLoadProgress clears it around its own synchronous
     * paint and sets it again afterwards, and the loading step clears it once loading is done.
     */
    static boolean transitioning;
    /**
     * Set for the whole of paintFrame; showLoadProgress waits for it to clear before swapping in
     * its dialog.
     */
    static boolean painting;
    /**
     * Set when a level is started from the level selection; screens 17, 20, 21 and 34 then restore
     * the saved game or reset progress instead of keeping that run's results.
     */
    static boolean pendingContinue;

    /** advances by two on every menu input step */
    static int tick;

    /**
     * Offset in resourceData of ten big-endian (offset, length) int pairs, 80 bytes, read by
     * loadMusic.
     */
    static final int SOUND_TABLE = 144724;

    /** upper nibble of a menu entry's style byte */
    static final int MASK_LAYOUT = 0xF0;
    /** Buttons selector mask - do not reserve any space */
    static final int MASK_BUTTONS   = 0x10;
    /** entry is drawn shifted to the right */
    static final int MASK_PAD       = 0x20;

    /**
     * Player index played when focus jumps to another selectable entry.
     */
    static final byte SND_SWITCH = 8;

    static Thief game;
    static ThiefTask task;
    static Timer timer;
    static Display display;

    /** contents of the /r0 resource */
    static byte[] resourceData;
    /**
     * Pressed flags for 19 key indices: the codes from keyMap plus fixed indices 12 to 18 that
     * handleInput also treats as up, down, left, right and select.
     */
    static boolean[] keyPressed;
    /**
     * For menus, slots 0 and 1 hold the scroll bar track and thumb and slot i + 2 holds menu entry
     * i, so a menu fits at most 14 entries.
     */
    static Dialog[] screens = new Dialog[16];
    /**
     * Three bytes per entry: text id (-1 for none), target screen (-1 makes handleInput return the
     * entry index), and style, whose low nibble is the kind (only kind 5 is selectable) and whose
     * high nibble is the layout.
     */
    static byte[] menuData = new byte[0];
    /**
     * Current screen id; it is -1 until the constructor's setScreen(0).
     */
    static byte screenState = -1;

    /**
     * Counts unpaused updates; the splash timing and the background scroll speed are derived from
     * it.
     */
    static int frameCount;
    /**
     * 1 after a left key and 0 after a right key; paintFrame then skips MASK_PAD or MASK_BUTTONS
     * entries respectively when it picks the selection.
     */
    static int focusMode;
    /** slide-in and slide-out counters of the menu entries (0..16) */
    static int scrollUp, scrollDown;

    /**
     * scrollPos is the cursor position in content pixels, and it moves toward targetScroll by at
     * most 12 per step. selectedY is the top of the selected entry, and selectedIndex is that
     * entry's index or -1.
     */
    static int scrollPos, selectedY, targetScroll, selectedIndex;
    /**
     * 2 plus, for each entry that reserves space, its drawn height plus 2.
     */
    static int contentHeight;
    /**
     * Written as the second byte of the save record; loadGame skips that byte.
     */
    static byte saveVersion;

    /** option bits; 1 = sound off */
    static byte flags;
    
    /** bits toggled by the unlock codes; 0x10 opens every level */
    static int unlockFlags;
    /** number of levels offered in the level selection */
    static byte maxLevel;
    /** current level id (0..14) */
    static byte level;
    /** key codes: 0 = up, 1 = down, 2 and 3 = focus left and right, 4 = select */
    static byte[] keyMap = new byte[11];
    
    static Font font;
    /**
     * Ten slots, null until loadMusic runs; slots 0 to 2 are created as WAV and the rest as MIDI.
     */
    static Player[] players;

    /**
     * Last percentage shown by showLoadProgress, 0 to 100.
     */
    int loadProgress;
    /**
     * substituteKeys uses a keyMap code as an index into this string to get the key's label, so
     * codes must be 0 to 11.
     */
    String keyChars = "0123456789#*";

    /** PNG signature and IHDR chunk template; size and bit depth are
        filled in for each image */
    static final byte[] pngHeaderBytes = {
        (byte) 137, (byte) 80, (byte) 78, (byte) 71,
        13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0,
        8, 3, 0, 0, 0 };

    /** IEND chunk */
    static final byte[] pngFooter =
        { 0,0,0,0, 73, 69, 78, 68, (byte) 174, 66, 96, (byte) 130 };

    /** tRNS chunk making the first palette entry transparent */
    static final byte[] pngTransparency =
        { 0,0,0,1, 116, 82, 78, 83, 0, 64, (byte) 230, (byte) 216, 102 };


    /** the constructor */
    public ThiefMIDlet()
    {
        System.gc();
        saveVersion = 5;

        String j2me = System.getProperty("microedition.platform");
        // A missing property counts as the generic platform too.
        isJ2me = j2me == null || j2me.equals("j2me");

        // probes the colour depth; the result is not used
        Image tempImage = createBlankImage(8, 8);

        tempImage.getGraphics().setColor(0xFF00FF);
        if (tempImage.getGraphics().getColor() != 0xFF00FF) { }

        keyPressed = new boolean[19];

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // The canvas is created before the display and task, since startApp and the timer task
        // both reach it.
        game = new Thief(this);

        display = Display.getDisplay(this);
        task = new ThiefTask(this);
        // Loads only the first two strings, enough for the loading dialog; updateScreen reloads
        // the full table later.
        reloadText(false);

        // Both buffers are six long, the length of every unlock code, which matchSequence reads
        // with a fixed count of 6.
        keyHistory = new int[unlockCodes[0].length];
        recentKeys = new int[unlockCodes[0].length];
        // Every copyBytes offset in this class indexes into this buffer, so the size passed must
        // cover the whole blob.
        loadResource("/r0", 148443);

        // Building the loading screen needs text string 0, so this comes after reloadText.
        setScreen(0);

        // The timer starts last, so its first run at delay 0 sees every field set.
        timer = new Timer();
        timer.schedule(task, 0L, 100L);
    }


    /**
     * A single read may return fewer bytes than asked, so this loops until the buffer is full or
     * the stream ends; after an early end the rest of the buffer keeps its previous contents.
     */
    public void readFully(InputStream input, byte buffer[])
        throws IOException
    {
        int i = 0;
        for(int k; i != buffer.length; i += k)
        {
            k = input.read(buffer, i, buffer.length - i);
            if(k == -1)
				break;
        }

    }


    /**
     * Collects garbage before and after, so the old strings and the temporary UTF strings can be
     * freed around the large text arrays.
     */
    public void reloadText(boolean full)
    {
	    System.gc();
        loadText(full, true);
        System.gc();
    }


    /**
     * Reads a char count, a string count, then UTF strings. With full false it allocates the
     * arrays and reads only strings 0 and 1. With full true it reads every string again from the
     * start into the existing arrays, so a call with false must come first. Any failure is
     * swallowed and leaves the table partly filled.
     */
    public void loadText(boolean full, boolean showProgress)
    {
        try
        {
	        InputStream input = getClass().getResourceAsStream("/text");
	        DataInputStream dataInput = new DataInputStream(input);
	        int charCount = dataInput.readInt();
	        int stringCount = dataInput.readInt();
	        if(!full)
	        {
	            text = new char[charCount];
	            textOffsets = new short[stringCount + 1];
	        }
	        int count = !full ? 2 : stringCount;
	        for(int n = 0; n < count; n++)
	        {
	            // Each string lands right after the previous one, and its end offset becomes the
	            // next string's start.
	            char chars[] = dataInput.readUTF().toCharArray();
	            System.arraycopy(chars, 0, text, textOffsets[n], chars.length);
	            textOffsets[n + 1] = (short)(textOffsets[n] + chars.length);
                // Reports every sixteenth string (n = 1, 17, 33 ...) as 80 to 95 percent; for
                // example n = 17 of 200 strings gives 80 + 255 / 200 = 81.
                if(showProgress && full && (n & 0xF) == 1)
                    showLoadProgress(80 + (15 * n) / count);

	        }

	        input.close();
        }
        catch(Exception exception) {}
    }


    /**
     * Draws the loading bar at the given percentage by temporarily switching to state 0 and
     * painting synchronously. It returns early if the percentage does not grow or if the 77-pixel
     * bar would not change width: 82 and 83 both give 77 * p / 100 = 63, so 83 after 82 is
     * skipped.
     */
    void showLoadProgress(int progress)
    {
        if (loadProgress * 77 / 100 == progress * 77 / 100)
            return;

        if(progress <= loadProgress)
            return;

        loadProgress = progress;

        if (isJ2me)
            return;

        if (paused)
            return;

        // The real state is saved, state 0 is forced so paintFrame takes the loading branch, and
        // the saved state is put back at the end.
        byte previousState = screenState;
        screenState = 0;
        // Cleared so paintFrame does not block on it during this paint.
        transitioning = false;
        Dialog dialog = new Dialog(this);
        dialog.setTextById(0, 1, Dialog.TEXT_CENTERED, 176);
        dialog.paintColor = 0xFFFFFF;
        // Waits for any paintFrame in progress before replacing slot 0.
        while (painting)
            try {
                Thread.sleep(5);
            } catch(Exception exception) { }
        screens[0] = dialog;

        try {
            Thread.sleep(15);
        } catch (InterruptedException ie1) { }
        // repaint plus serviceRepaints makes the paint happen now rather than on a later cycle.
        game.repaint();
        game.serviceRepaints();
        try {
            // paintFrame's loading branch nulls slot 0 after drawing it, so a null slot means this
            // frame has been shown.
            while (screens[0] != null)
                Thread.sleep(5);
        } catch(InterruptedException ie) { }
        transitioning = true;
        screenState = previousState;
    }


    /**
     * Drops the old buffer and collects garbage before allocating the new one, so both never need
     * memory at once. At most dataSize bytes are read, and any failure is swallowed.
     */
    public void loadResource(String name, int dataSize)
    {
        resourceData = null;
        System.gc();
        resourceData = new byte[dataSize];
        try
        {
            System.gc();
            InputStream input = getClass().getResourceAsStream(name);
            readFully(input, resourceData);
            input.close();
            System.gc();
        }
        catch(Exception exception) { }
    }


    /**
     * Runs once, since later calls return once players exists. It reads the sound table, copies
     * each sound whose length is nonzero, and creates, prefetches and sets volume 60 for a player
     * per sound. A failure leaves only that slot affected.
     */
    public void loadMusic()
    {
        if (players != null)
            return;
        players = new Player[10];
        byte[][] data = new byte[10][];
        int offsets[] = readIntArray(SOUND_TABLE, 10 * 8);
        for(int i = 0; i < 10; i++)
        {
            // Pair i sits at ints 2i and 2i + 1; for i = 3 that is offsets[6] (start) and
            // offsets[7] (length).
            if(offsets[(i << 1) + 1] != 0)
                data[i] = copyBytes(offsets[i << 1], offsets[(i << 1) + 1]);
        }

        for(int j = 0; j < 10; j++)
        {
            try
            {
                if(data[j] != null)
                {
                    ByteArrayInputStream input =
                        new ByteArrayInputStream(data[j]);
                    players[j] = Manager.createPlayer(input,
                        j < 3 ? "audio/x-wav" : "audio/midi");
                    players[j].prefetch();
                    players[j].setLoopCount(1);
                    ((VolumeControl) players[j].getControl("VolumeControl"))
                        .setLevel(60);
                }
            }
            catch(Exception exception) { }
        }

    }


    /**
     * Plays player i unless bit 0 of flags (sound off) is set. If any player is already started it
     * returns without playing, so a new sound is dropped rather than overlapping. An index other
     * than -1 needs loadMusic to have run.
     */
    public void startMusic(int i)
    {
        if((flags & 1) != 0)
            return;

        if(i == -1 || players[i] != null)
        {
            try
            {
                for(int j = 0; j < 10; j++)
                    if(players[j] != null &&
                        players[j].getState() == Player.STARTED)
                        return; /* a sound is already playing */
                if(i == -1)
                {
                    for(int k = 0; k < 10; k++)
                    {
                        if(players[k] != null &&
                            players[k].getState() == Player.STARTED)
                            players[k].stop();
                    }

                }
            } catch(Exception ignored) { }
            try {
                players[i].start();
            } catch (Exception ignored) { }
        }
    }


    /**
     * Reads record 1 of store "Thief2" in the layout saveGame writes. It returns true only when
     * the first byte is 1. A missing store or any failure returns false and leaves the unread
     * fields unchanged.
     */
    public boolean loadGame()
    {
        boolean ok = false;
        RecordStore store = null;
        try
        {
            store =
                RecordStore.openRecordStore("Thief2", false);
            ByteArrayInputStream input =
                new ByteArrayInputStream(store.getRecord(1));
            // The record is already copied into the stream, so the store can be closed before
            // parsing.
            store.closeRecordStore();
            if(input.read() == 1)
            {
                // stored save version, not used
                input.read();
                flags = (byte) input.read();
                maxLevel = (byte) input.read();
                level = (byte) input.read();
                // Bytes read from the stream are 0 to 255, so shifting and adding rebuilds the
                // int; bytes 0, 0, 0, 16 give 16.
                unlockFlags =
                    (input.read() << 24) +
                    (input.read() << 16) +
                    (input.read() << 8) +
                    input.read();
                input.read(Thief.progress);
                // Two bytes, high first; 1 and 44 give 300.
                Thief.score = (input.read() << 8) +
                    input.read();
                Thief.bonus = (input.read() << 8) +
                    input.read();
                Thief.lives = input.read();

                ok = true;
            }
            input.close();
        }
        catch(Exception exception)
        {
            closeStore(store);
        }
        return ok;
    }


    /**
     * Closes a store that a failed load or save left open, since the next save could not delete
     * an open store.
     */
    static void closeStore(RecordStore store)
    {
        try
        {
            if(store != null)
                store.closeRecordStore();
        }
        catch(Exception ignored) { }
    }


    /**
     * Deletes and re-creates the store so the single record always gets id 1, the first id a new
     * store assigns. The layout is marker 1, version, flags, maxLevel, level, four unlockFlags
     * bytes, the progress bytes, two score bytes, two bonus bytes, then lives.
     */
    public void saveGame()
    {
        // Nothing is saved while the first two key codes are equal, as in the zero-filled keyMap
        // before the loading step copies the key table.
        if(game == null || keyMap[0] == keyMap[1])
            return;
        try
        {
            RecordStore.deleteRecordStore("Thief2");
        }
        catch(Exception exception) { }
        System.gc();
        RecordStore store = null;
        try
        {
            ByteArrayOutputStream output =
                new ByteArrayOutputStream();
            output.write(1);
            output.write(saveVersion);
            output.write(flags);
            output.write(maxLevel);
            output.write(level);
            output.write((unlockFlags >> 24) & 0xFF);
            output.write((unlockFlags >> 16) & 0xFF);
            output.write((unlockFlags >> 8) & 0xFF);
            output.write(unlockFlags & 0xFF);
            output.write(Thief.progress, 0, Thief.progress.length);
            // Only the low 16 bits of score and bonus are kept; a score of 70000 is stored and
            // read back as 4464.
            output.write((Thief.score >> 8) & 0xFF);
            output.write(Thief.score & 0xFF);
            output.write((Thief.bonus >> 8) & 0xFF);
            output.write(Thief.bonus & 0xFF);
            output.write(Thief.lives & 0xFF);
            output.close();
            byte record[] = output.toByteArray();
            store =
                RecordStore.openRecordStore("Thief2", true);
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        }
        catch(Exception exception)
        {
            closeStore(store);
        }
        task.ticks = 0;
    }


    /**
     * Returns the highest pressed index, or -1, and clears every flag either way.
     */
    public int consumeKeyPress()
    {
        int k = -1;
        for(int j = 0; j < 19; j++)
        {
            if(keyPressed[j])
            {
                k = j;
            }
            keyPressed[j] = false;
        }

        return k;
    }


    public void startApp()
    {
        display.setCurrent(game);
        paused = false;
    }


    public void pauseApp()
    {
        paused = true;

        // Only a running game gets the pause menu; other screens are just frozen by the paused
        // flag.
        if (screenState == 13 && game != null && game.isRunning())
            showPauseMenu();
    }


    public void showPauseMenu()
    {
        setScreen(15);
    }


    /**
     * Expects loadMusic to have filled players, since every slot is checked after the timer is
     * cancelled.
     */
    public void destroyApp(boolean unconditional)
    {
        pauseApp();
        timer.cancel();
        notifyDestroyed();
        for(int i = 0; i < 10; i++)
            if(players[i] != null)
                players[i].deallocate();

    }


    /**
     * Level ids run 0 to 14, so this holds only at 14.
     */
    public boolean isMaxLevel()
    {
        return level + 1 == 15;
    }


    /**
     * Clears every dialog slot and any pending key presses so the key that chose this screen does
     * not act on the new one. It then builds the screen for scrId. scrId is stored at the end, so
     * cases that rewrite it redirect the state: 14 becomes 39, 16, 18 and 19 become 13, and 20 and
     * 34 become 39. Cases that call setScreen themselves set scrId to the same id so the final
     * store agrees. Ids without a case leave the slots empty but are still stored.
     */
    public void setScreen(int scrId)
    {
        byte previous = screenState;
        for(int k = 0; k < 16; k++)
            screens[k] = null;

        System.gc();
        consumeKeyPress();
        switch(scrId)
        {
        // loading
        case 0:
            screens[0] = new Dialog(this);
            screens[0].setTextById(0, 1, Dialog.TEXT_CENTERED, 176);
            screens[0].paintColor = 0xFFFFFF;
            break;

        // Splash screens 1 to 3 reset the counters so updateScreen times each one from zero.
        case 1:
            frameCount = 0;
            task.ticks = 0;
            screens[0] = new Dialog(this);
            screens[0].setImage(loadImage(0, 2511));
            break;

        case 2:
            frameCount = 0;
            task.ticks = 0;
            screens[0] = new Dialog(this);
            screens[0].setImage(loadImage(2511, 516));
            break;

        case 3:
            frameCount = 0;
            task.ticks = 0;
            screens[0] = new Dialog(this);
            screens[0].setImage(loadImage(3027, 808));
            break;

        // intro
        case 4:
            frameCount = 0;
            task.ticks = 0;
            screens[0] = new Dialog(this);
            try {
                // A missing or unreadable image leaves this dialog without an image.
                screens[0].setImage(Image.createImage("/s1"));
            } catch (Exception ex){ }
            screens[1] = new Dialog(this);
            // String 167 with every %N replaced by "2".
            screens[1].wrapText(
                replaceAll(
                    getString(167)
                        , "%N", "2"),
                1, Dialog.TEXT_CENTERED, 176);
            screens[1].paintColor = 0xFFFFFF;

            // Raw-data mode copies the 618 resource bytes verbatim between the palette and
            // transparency chunks and the end chunk, so those bytes must already be complete PNG
            // chunks.
            byte titlePng[] = buildPng(165, 52, 4,
                resourceData, 3835, 618, titlePalette, true, true);
		    images[0] = loadImageRetry(titlePng, 0,
                titlePng.length);

		    images[2] = loadImage(5142, 521);
		    images[3] = loadImage(5663, 500);
		    images[5] = loadImage(88821, 3031);
		    // The entry icon comes from the game's sprite table, so it exists only if that table
		    // is filled by now.
		    images[1] = Thief.sprites[0][19];
		    images[4] = loadImage(4908, 234);

            break;

        case 5:
            // Only the path from the intro tints the title. titlePalette is changed in place, so each
            // such entry shifts it again; for example (34, 119, 0) becomes (194, 55, 0), with red
            // wrapping as an unsigned byte.
            if(previous == 4)
            {
                // tint every palette entry except white
                for(int index = 0; index < titlePalette.length; index += 3)
                {
                    if(titlePalette[index + 2] != -1)
                    {
                        titlePalette[index] = (byte) (titlePalette[index] + 160);
                        titlePalette[index + 1] = (byte) (titlePalette[index + 1] - 64);
                    }
                }
                byte tintedPng[] = buildPng(165, 52, 4,
                    resourceData, 3835, 618, titlePalette, true, true);
                images[0] = loadImageRetry(tintedPng, 0,
                    tintedPng.length);
            }
            if(game != null)
                game.prepareMenu();
            // Fifteen bytes make five entries.
            menuData = copyBytes(144493, 15);
            buildMenu();
            break;

        case 6:
            menuData = copyBytes(144640, 12);
            // After progress exists, entry 0 becomes selectable (kind 5) and entry 1 leads to
            // screen 24.
            if(level != 0)
            {
                menuData[4] = 24;
                menuData[2] = 5;
            }
            buildMenu();
            break;

        case 7:
            menuData = copyBytes(144508, 12);
            char value[];
            char message[];
            int l;
            l = 0;
            // String 23 gets string 42 or 41 in place of %N, depending on bit 0 (sound).
            int textId = (flags & 1) != 0 ? 42 : 41;

            value = new char[textOffsets[textId + 1] -
                  textOffsets[textId]];
            System.arraycopy(text, textOffsets[textId], value,
                             0, value.length);
            message = substitutePlaceholder(text, textOffsets[23],
                textOffsets[24], value);
            // These prebuilt dialogs survive buildMenu, which creates dialogs only for empty slots
            // and sets text only for entries whose text id is not -1.
            screens[l + 2] = new Dialog(this);
            screens[l + 2].wrapText(new String(message, 0, message.length), 1,
                Dialog.BLUE_ICON, 155);
            screens[l + 2].icon = images[1];
            l++;
            // Same as above for bit 0x10 and string 25.
            textId = (flags & 0x10) != 0 ? 42 : 41;

            value = new char[textOffsets[textId + 1] -
                  textOffsets[textId]];
            System.arraycopy(text, textOffsets[textId], value,
                             0, value.length);
            message = substitutePlaceholder(text, textOffsets[25],
                textOffsets[26], value);
            screens[l + 2] = new Dialog(this);
            screens[l + 2].wrapText(new String(message, 0, message.length), 1,
                Dialog.BLUE_ICON, 155);
            screens[l + 2].icon = images[1];
            l++;
            buildMenu();
            break;

        // ABOUT
        case 9:
            // Ten entries; the first three slots are prebuilt from strings 61, 62 and 63 with the
            // name, vendor and version.
            menuData = copyBytes(144520, 30);
            l = 0;
            value = getAppProperty("MIDlet-Name").toCharArray();
            // The offsets of strings 61 and 62 bound string 61, so only that string is searched
            // for %N.
            value = substitutePlaceholder(text, textOffsets[61],
                                       textOffsets[62], value);
            screens[l + 2] = new Dialog(this);
            screens[l + 2].wrapText(new String(value, 0, value.length), 1,
                Dialog.RED_FADE_WITH_ICON, 155);
            l++;
            value = getAppProperty("MIDlet-Vendor").toCharArray();
            value = substitutePlaceholder(text, textOffsets[62],
                                       textOffsets[63], value);
            screens[l + 2] = new Dialog(this);
            screens[l + 2].wrapText(new String(value, 0, value.length), 1,
                Dialog.RED_FADE_WITH_ICON, 155);
            l++;
            value = "1.3.4".toCharArray();
            value = substitutePlaceholder(text, textOffsets[63],
                                       textOffsets[64], value);
            screens[l + 2] = new Dialog(this);
            screens[l + 2].wrapText(new String(value, 0, value.length), 1,
                Dialog.RED_FADE_WITH_ICON, 155);
            l++;
            buildMenu();
            break;

        case 10:
            menuData = copyBytes(144559, 9);
            buildMenu();
            break;

        case 11:
            menuData = copyBytes(144568, 9);
            buildMenu();
            break;

        case 12:
            menuData = copyBytes(144577, 9);
            buildMenu();
            break;

        case 13:
            game.startLevel(level);
            game.startGame();
            break;

        case 14:
            // New game: progress is cleared and saved, and state 39 makes the next update start
            // level 0.
            level = 0;
            pendingContinue = false;
            resetProgress();
            saveGame();
            scrId = 39;
            break;

        case 15:
            if(game != null)
            {
                menuData = copyBytes(144667, 15);
                // Style byte 6 makes entry 1 a non-selectable kind, so focus skips it while the
                // game can continue.
                if(game.canContinue())
                    menuData[5] = 6;
                buildMenu();
                // No slide-in for the pause menu; it appears at once.
                scrollUp = 0;
            }
            break;

        case 16:
            game.restartLevel();
            scrId = 13;
            break;

        case 17:
            // A level started from the level selection does not keep its result: the saved game is
            // restored and the menu shown, and the break skips saveGame.
            if(pendingContinue)
            {
                pendingContinue = false;
                loadGame();
                setScreen(5);
                scrId = 5;
                break;
            }
            // After level 14 the run restarts at level 0 with cleared progress, and the selection
            // offers all (14 >> 1) + 1 = 8 entries.
            if(isMaxLevel())
            {
                setScreen(26);
                resetProgress();
                maxLevel = (byte) ((level >> 1) + 1);
                level = 0;
                scrId = 26;
            } else
            {
                // maxLevel only grows: finishing level 5 makes it at least 3, since selection
                // entry c starts level 2c.
                byte nextMaxLevel = (byte) ((level >> 1) + 1);
                if(nextMaxLevel > maxLevel)
                    maxLevel = nextMaxLevel;
                level++;
                // Reaching level 3 sets the same 0x10 bit that the second options entry toggles.
                if(level >= 3)
                    flags |= 0x10;
                setScreen(13);
                scrId = 13;
            }
            saveGame();
            break;

        case 18:
            game.nextStage();
            scrId = 13;
            break;

        case 19:
            game.retryStage();
            scrId = 13;
            break;

        case 20:
        case 34:
            // State 39 makes the next update start the level; pendingContinue chooses between a
            // fresh run and the saved one.
            scrId = 39;
            if(pendingContinue)
                resetProgress();
            else
                loadGame();
            break;

        case 21:
            // Built first, because the store is reloaded afterwards.
            setScreen(5);
            if(pendingContinue)
            {
                loadGame();
                pendingContinue = false;
            }
            scrId = 5;
            break;

        case 22:
            menuData = copyBytes(144712, 12);
            buildMenu();
            break;

        // LEVEL SELECT
        case 23:
            // Unlock bit 0x10 opens all eight entries.
            if((unlockFlags & 0x10) != 0)
                maxLevel = 8;

            if(maxLevel != 0)
            {
                // Each of the first maxLevel bytes is an entry's text id; a target of -1 makes
                // handleInput return the entry index, and a final kind-5 entry with text 20 leads
                // back to screen 6.
                byte levelNames[] = copyBytes(144804, 8);
                menuData = new byte[(maxLevel + 1) * 3];
                for(int i = 0; i < maxLevel; i++)
                {
                    menuData[i * 3] = levelNames[i];
                    menuData[i * 3 + 1] = -1;
                    menuData[i * 3 + 2] = 5;
                }

                menuData[maxLevel * 3] = 20;
                menuData[maxLevel * 3 + 1] = 6;
                menuData[maxLevel * 3 + 2] = 5;
            } else
            {
                menuData = copyBytes(144652, 6);
            }
            buildMenu();
            break;

        case 24:
            // With no progress the level starts directly, without this confirmation menu.
            if(level == 0)
            {
                pendingContinue = false;
                setScreen(13);
                scrId = 13;
                break;
            }
            menuData = copyBytes(144658, 9);
            buildMenu();
            break;

        case 25:
            menuData = copyBytes(144691, 9);
            buildMenu();
            break;

        case 26:
            menuData = copyBytes(144700, 6);
            buildMenu();
            break;

        case 29:
            menuData = copyBytes(144550, 9);
            buildMenu();
            break;

        case 30:
            menuData = copyBytes(144586, 27);
            buildMenu();
            break;

        case 31:
            menuData = copyBytes(144613, 9);
            buildMenu();
            break;

        case 32:
            menuData = copyBytes(144622, 9);
            buildMenu();
            break;

        case 33:
            menuData = copyBytes(144631, 9);
            buildMenu();
            break;

        case 37:
            loadGame();
            menuData = copyBytes(144706, 6);
            // buildMenu masks the text id with 0xFF, so -93 to -90 become ids 163 to 166, one for
            // each band of four levels.
            if(level < 4)
                menuData[0] = -93;
            else
            if(level < 8)
                menuData[0] = -92;
            else
            if(level < 12)
                menuData[0] = -91;
            else
            if(level <= 14)
                menuData[0] = -90;
            buildMenu();
            break;

        case 40:
            menuData = copyBytes(144682, 9);
            // Screens 40 and 41 share their data and differ only in entry 1's target.
            menuData[4] = 20;
            buildMenu();
            break;

        case 41:
            menuData = copyBytes(144682, 9);
            menuData[4] = 21;
            buildMenu();
            break;

        default:
            break;
        }
        screenState = (byte) scrId;
    }

    /**
     * Restores lives, progress, score and bonus to their starting values; level and maxLevel are
     * left alone.
     */
    public void resetProgress()
    {
        Thief.lives = 3;
        for(int i = 0; i < Thief.progress.length; i++)
            Thief.progress[i] = 0;

        Thief.score = 0;
        Thief.bonus = 0;
    }


    /**
     * Gives each entry a dialog and sets its text by kind: kind 4 gets width 159, kind 6 gets 155,
     * and kind 5 gets 155, or 73 when the layout nibble is set. Other kinds get no text. It then
     * sums the content height, adds the scroll bar when that exceeds the 131-pixel list area,
     * resets scrolling and selection, and starts the slide-in.
     */
    public void buildMenu()
    {
        int entry = 0;
        for(int pos = 0; pos < menuData.length; pos += 3)
        {
            if(screens[entry + 2] == null)
            {
                screens[entry + 2] = new Dialog(this);
                screens[entry + 2].icon = images[1];
            }
            switch(menuData[pos + 2] & 0xf)
            {
            case 4:
                if(menuData[pos] != -1)
                    screens[entry + 2].setTextById(
                        menuData[pos] & 0xff,
                        1,
                        menuData[pos + 2] & 0xf,
                        159);
                break;

            case 5:
                if(menuData[pos] != -1)
                    screens[entry + 2].setTextById(
                        menuData[pos] & 0xff,
                        1,
                        menuData[pos + 2] & 0xf,
                        ((menuData[pos + 2] & MASK_LAYOUT) == 0 ? 159 : 77) - 4);
                break;

            case 6:
                if(menuData[pos] != -1)
                    screens[entry + 2].setTextById(
                        menuData[pos] & 0xff,
                        1,
                        menuData[pos + 2] & 0xf,
                        155);
                break;

            default:
                break;
            }
            entry++;
        }

        contentHeight = 2;
        int index = 0;
        for(int pos = 0; pos < menuData.length; pos += 3)
        {
            // MASK_BUTTONS entries reserve no height, so the next entry is placed on the same row.
            if((menuData[pos + 2] & MASK_LAYOUT) != MASK_BUTTONS)
                contentHeight += screens[index + 2].getDrawnHeight() + 2;
            index++;
        }

        // scroll bar track and thumb when the entries do not fit
        if(contentHeight > 131)
        {
            screens[0] = new Dialog(this);
            screens[0].mode = Dialog.VERTICAL_LINES;
            screens[0].height = 131;
            screens[1] = new Dialog(this);
            screens[1].mode = Dialog.PROGRESS_BAR;
            // The thumb shrinks as content grows; a content height of 200 gives (66 * 3 >> 2) + 5
            // = 54.
            screens[1].height = (13362 / contentHeight * 3 >> 2) + 5;
        }
        scrollPos = 0;
        targetScroll = 0;
        selectedIndex = -1;
        focusMode = 0;
        // handleInput counts this down by 2, so the slide-in lasts eight steps.
        scrollUp = 16;
        scrollDown = 0;
    }


    /**
     * Draws the current screen on the 176 by 208 canvas. It waits while a transition or another
     * paint is running, and it marks painting for its whole duration. Shift has lower precedence
     * than subtraction, so forms such as 176 - w >> 1 center an item.
     */
    public void paintFrame(Graphics g)
    {
        if(paused)
        {
            try
            {
                Thread.sleep(25);
            }
            catch(Exception exception) { }
            return;
        }
        while(transitioning || painting)
            try
            {
                Thread.sleep(5);
            }
            catch(Exception exception) { }
        painting = true;
        g.setClip(0, 0, 176, 208);
        Thief.prepareFrame(2);
        switch (screenState)
        {
        case 0: // loading
            // Slot 0 is filled by showLoadProgress or setScreen(0) and nulled after drawing; a
            // null slot means the frame was already shown.
            if (screens[0] != null)
            {
                g.setColor(0x000000);
                g.fillRect(0, 0, 176, 208);
                screens[0].paint(g,
                        176 - screens[0].width >> 1,
                        208 - screens[0].getDrawnHeight() - 20 >> 1);

                // draw loading progress bar
                g.drawRect(
                    48,
                    208 + screens[0].getDrawnHeight() - 16 >> 1,
                    80, 16);
                // The fill is 77 pixels at 100 percent; 50 percent gives 38.
                g.fillRect(
                    50,
                    (208 + screens[0].getDrawnHeight() - 16 >> 1) + 2,
                    77 * loadProgress / 100,
                    13);
                screens[0] = null;
            }
            break;

        case 1:
        case 2:
        case 3:
        case 4:
            // Background: white for screen 3, purple for screen 2 and black for screens 1 and 4.
            g.setColor(screenState == 3 ? 0xFFFFFF
                : screenState == 2 ? 0x663388
                : 0x000000);
            g.fillRect(0, 0, 176, 208);

            // logo
            int imageY = 208 - screens[0].getDrawnHeight() >> 1;
            screens[0].paint(g, 176 - screens[0].width >> 1, imageY);

            if (images[0] != null)
                g.drawImage(images[0],
                    176 - images[0].getWidth() >> 1,
                    3,
                    Graphics.TOP | Graphics.LEFT);

            // intro message
            if(screenState == 4)
                screens[1].paint(g,
                    176 - screens[1].width >> 1,
                    208 - screens[1].getDrawnHeight() - 6);

            break;

        case 13:
            game.paintGame(g);
            break;

        case 38:
        case 39:
            break;

        default:
        {
            // The pause menu and screens 40 and 41 draw over the game's background; the other
            // menus draw the scrolling layers.
            if(screenState != 15 && screenState != 40 && screenState != 41)
            {
                // common menu background with scrolling layers
                g.setColor(0x330011);
                g.fillRect(0, 0, 176, 208);

                // The lower layer moves one pixel every four frames and the upper layer every
                // eight, wrapping at each image's width.
                int lowerOffsetX = (frameCount >> 2) % images[2].getWidth();
                int upperOffsetX = (frameCount >> 3) % images[3].getWidth();
                g.setColor(0x330000);
                g.fillRect(0, 62 + images[3].getHeight(), 176, 208);

                g.drawImage(images[2],
                    -lowerOffsetX, 208,
                    Graphics.BOTTOM | Graphics.LEFT);

                // When less than 176 pixels of the image remain to the right, a second copy fills
                // the gap; for a 200-pixel image at offset 30 it is drawn at x = 170.
                if (lowerOffsetX > images[2].getWidth() - 176)
                    g.drawImage(images[2],
                        -lowerOffsetX + images[2].getWidth(), 208,
                        Graphics.BOTTOM | Graphics.LEFT);

                g.drawImage(images[3],
                    -upperOffsetX, 62,
                    Graphics.TOP | Graphics.LEFT);

                if (upperOffsetX > images[3].getWidth() - 176)
                    g.drawImage(images[3],
                        -upperOffsetX + images[3].getWidth(), 62,
                        Graphics.TOP | Graphics.LEFT);

                if(screenState != 26 && screenState != 36)
                {
                    if(images[0] != null)
                        g.drawImage(images[0],
                            176 - images[0].getWidth() >> 1,
                            3,
                            Graphics.TOP | Graphics.LEFT);
                } else
                if(images[5] != null)
                {
                    g.drawImage(images[5],
                        176 - images[5].getWidth() >> 1,
                        10,
                        Graphics.TOP | Graphics.LEFT);
                }
            } else
            {
                g.setColor(0x001155);
                g.fillRect(0, 0, 176, 208);
                game.paintBackground(g);
            }

            // Entries move 4 pixels right when no scroll bar takes space.
            int offsetX = 4 + (screens[0] == null ? 4 : 0);

            if(scrollPos < 0)
                scrollPos = 0;
            else
            if(scrollPos >= contentHeight)
                scrollPos = contentHeight - 1;
            int baseOffsetY;
            // With overflow, scrollPos maps onto the extra height. The divisor subtracts the last
            // entry's height, since slot count + 1 holds the last entry. For content 200, a last
            // entry of height 20 and scrollPos 100, the shift is 100 * 69 / 173 = 39 and the list
            // starts at y = 26. Short lists are centered in the area.
            if(contentHeight > 131)
            {
                int overflow = contentHeight - 131;
                int shift = scrollPos
                    * overflow
                    / (contentHeight - screens[menuData.length / 3
                        + 1].getDrawnHeight() - 7);
                if(shift > overflow)
                    shift = overflow;
                baseOffsetY = 65 - shift;
            } else
            {
                baseOffsetY = 65 + (131 - contentHeight >> 1);
            }
            // Entries are clipped to the list area from y 65 to 196.
            g.setClip(0, 65, 176, 131);
            // Flips after each row, so rows slide in from alternating sides.
            int animationScale = -1;
            selectedIndex = -1;
            int i = 0;
            int j = 2;
            for(int pos = 0; pos < menuData.length; pos += 3)
            {
                int shiftY = 0;
                if(scrollUp != 0)
                {
                    // Rows lower in the area start further out. Halfway through the slide-in
                    // (scrollUp 8), a row 50 pixels into the area is offset by 50 * 176 / 131 = 67
                    // pixels. The offset reaches 0 as scrollUp reaches 0.
                    shiftY = (j + baseOffsetY - 65) * 176 / 131
                        - ((8 - scrollUp) * 176 >> 3);
                } else
                if(scrollDown != 0)
                {
                    // During slide-out the same rule runs in reverse, from the bottom of the area.
                    shiftY = (196 - j - baseOffsetY) * 176 / 131
                        - ((8 - scrollDown) * 176 >> 3);
                }
                if(shiftY < 0)
                    shiftY = 0;
                int scrollOffsetX = shiftY * animationScale;
                if((menuData[pos + 2] & MASK_LAYOUT) != MASK_BUTTONS)
                    animationScale = -animationScale;
                // MASK_PAD entries sit in the right-hand column of their row.
                if((menuData[pos + 2] & MASK_LAYOUT) == MASK_PAD)
                    scrollOffsetX += 85;
                screens[i + 2].paint(g,
                        offsetX + scrollOffsetX + (screens[i + 2].mode == Dialog.IMAGE
                            ? 155 - screens[i + 2].width >> 1
                            : 0),
                        j + baseOffsetY);
                // The selection is the last kind-5 entry whose top is at or above scrollPos, or
                // the first one if none is. With a MASK_BUTTONS entry and a MASK_PAD entry sharing
                // a row, focus mode 1 picks the left one and mode 0 the right one.
                if((scrollPos >= j || selectedIndex == -1)
                    && (menuData[pos + 2] & 0xf) == 5)
                {
                    int style = menuData[pos + 2] & MASK_LAYOUT;
                    if(focusMode == 1 && style != MASK_PAD
                        || focusMode == 0 && style != MASK_BUTTONS)
                    {
                        selectedIndex = i;
                        selectedY = j;
                    }
                }
                if((menuData[pos + 2] & MASK_LAYOUT) != MASK_BUTTONS)
                    j += screens[i + 2].getDrawnHeight() + 2;
                i++;
            }

            // Only the selected entry shows its icon.
            i = 0;
            for(int pos = 0; pos < menuData.length; pos += 3)
            {
                screens[i + 2].hasIcon = selectedIndex == i;
                i++;
            }

            // scroll bar
            if(screens[0] != null)
            {
                // The bar slides up to 9 pixels right during the slide animations; a counter at 16
                // gives 9.
                int slideX = (scrollUp + scrollDown) * 9 >> 4;
                screens[0].paint(g, 167 + slideX, 65);
                // The thumb travels over the track with the same proportion used for the list
                // shift, clamped to the track's end.
                int track = 107 - screens[1].getDrawnHeight();
                int thumbY = scrollPos * track
                    / (contentHeight - screens[menuData.length / 3 + 1].getDrawnHeight() - 4 - 3);
                if(thumbY > track)
                    thumbY = track;
                screens[1].paint(g,
                    167 + slideX,
                    77 + thumbY);
            }
            break;
        }
        }
        painting = false;
    }


    /**
     * Keeps the paused flag in step with whether the canvas is shown, then runs one step of the
     * current screen.
     */
    public void updateScreen()
    {
        if(!paused)
        {
            if(!game.isShown())
                pauseApp();
        } else
        if(game.isShown())
            startApp();
        if(paused)
        {
            try
            {
                Thread.sleep(25);
            }
            catch(Exception exception) { }
            return;
        }
        frameCount++;
        switch (screenState)
        {
        case 0:
            // The heavy loading starts on the second update. It loads the key table, game
            // resources, the save, sounds and the full text in that order, showing 2, 75, then 80
            // to 95, then 100 percent.
            if(frameCount >= 2)
            {
                keyMap = copyBytes(144482, 11);
                showLoadProgress(2);
                game.loadResources();
                showLoadProgress(75);
                System.gc();
                loadGame();
                task.ticks = 0;
                loadMusic();
                reloadText(true);
                showLoadProgress(100);
                // Each progress call leaves this set, which would block paintFrame, so it is
                // cleared before the first splash.
                transitioning = false;
                System.gc();
                setScreen(1);
            }
            break;

        case 1:
        case 2:
        case 3:
        case 4:
            // A splash lasts 30 updates, or ends sooner on a key pressed after update 15. Keys
            // pressed before that are consumed and ignored.
            if (frameCount <= 30
                && (consumeKeyPress() == -1 || frameCount <= 15))
                break;
            setScreen(screenState + 1);
            break;

        case 7:
            int option = handleInput();
            if(option != -1)
            {
                // Entry 0 toggles sound-off bit 0 and bit 1 together.
                if(option == 0)
                {
                    if((flags & 1) != 0)
                    {
                        flags = (byte) (flags & ~2);
                        flags = (byte) (flags & ~1);
                    } else
                    {
                        flags = (byte) (flags | 2);
                        flags = (byte) (flags | 1);
                    }
                    // Giving the entry a target of 7 and starting the slide-out rebuilds this
                    // screen with the new option text once the slide ends.
                    menuData[(option * 3) + 1] = 7;
                    scrollDown = 2;
                    saveGame();
                }
                if(option == 1)
                {
                    if((flags & 0x10) != 0)
                        flags = (byte) (flags & ~0x10);
                    else
                        flags = (byte) (flags | 0x10);
                    menuData[(option * 3) + 1] = 7;
                    scrollDown = 2;
                    saveGame();
                }
            }
            break;

        case 9:
            // matchSequence returns 1 to 9, so code is 0 to 8; the sequence ending in 4 toggles
            // bit 0x10, which opens every level.
            int code = matchSequence() - 1;
            if(code != -1)
            {
                // The confirmation sound plays even with sound off, because bit 0 is cleared
                // around the call and then restored.
                byte savedFlags = flags;
                flags = (byte) (flags & ~1);
                startMusic(3);
                flags = savedFlags;
                unlockFlags ^= 1 << code;
                saveGame();
            }
            handleInput();
            break;

        case 13:
            game.updateGame();
            break;

        case 15:
            if(handleInput() == 0)
            {
                // Resumes by setting the state directly instead of calling setScreen, so the game
                // is not restarted.
                screenState = 13;
                consumeKeyPress();
            }
            break;

        case 23:
            int chosenLevel = handleInput();
            if(chosenLevel != -1)
            {
                // Selection entry c starts level 2c: entry 0 gives level 0 and entry 3 gives level
                // 6.
                level = (byte) (((chosenLevel + 1) * 2) - 2);
                pendingContinue = true;
                resetProgress();
                setScreen(13);
            }
            break;

        case 25:
            int answer = handleInput();
            if(answer != -1)
            {
                // Entry 1 erases the store and every option and progress field; any answer returns
                // to options.
                if(answer == 1)
                {
                    try
                    {
                        RecordStore.deleteRecordStore("Thief2");
                    }
                    catch(Exception exception) { }
                    flags = 0;
                    unlockFlags = 0;
                    maxLevel = 0;
                    level = 0;
                    resetProgress();
                }
                setScreen(7);
            }
            break;

        case 26:
            handleInput();
            // Bit 0x20 is set once this screen has been left.
            if(screenState != 26)
                flags |= 0x20;
            break;

        case 38:
            destroyApp(true);
            return;

        case 39:
            setScreen(13);
            break;

        default:
            handleInput();
            break;
        }
    }


    /**
     * Runs one menu step and returns a selected entry's index only when that entry has no target
     * screen; otherwise it returns -1. While a slide runs, input is ignored. Otherwise select
     * starts the slide-out or returns the index, and up and down move the cursor and may jump to
     * the next selectable entry. Left and right set the focus column.
     */
    public int handleInput()
    {
        int retval = -1;
        tick += 2;
        if(scrollUp != 0)
        {
            scrollUp -= 2;
        } else
        if(scrollDown != 0)
        {
            // The slide-out takes seven steps, from 2 to 16, before the selected entry's target
            // screen is built.
            scrollDown += 2;
            if(scrollDown == 16)
                setScreen(menuData[(selectedIndex * 3) + 1]);
        } else
        {
            if((keyPressed[keyMap[4]] || keyPressed[16]
                || keyPressed[18] || keyPressed[17])
                && selectedIndex != -1)
            {
                if(menuData[(selectedIndex * 3) + 1] != -1)
                {
                    scrollDown = 2;
                } else
                {
                    retval = selectedIndex;
                }
                startMusic(9);
                return retval;
            }
            // Up gives -1 and down gives +1, so pressing both gives 0 and nothing moves.
            int direction = (!keyPressed[keyMap[0]] && !keyPressed[12] ? 0 : -1)
                + (!keyPressed[keyMap[1]] && !keyPressed[13] ? 0 : 1);
            if(direction != 0)
            {
                boolean found = false;
                // jump to the next selectable entry near the current one
                if(selectedIndex != -1 && scrollPos >= selectedY - 16
                    && scrollPos <= selectedY + screens[selectedIndex + 2].getDrawnHeight() + 18)
                {
                    // When the cursor is near the selection, entries are walked in the pressed
                    // direction within 104 pixels. Heights are summed only for entries that occupy
                    // space, until a kind-5 entry on another row is found.
                    int y = selectedY;
                    int index = selectedIndex;
                    while(index >= 0 && index < menuData.length / 3 && !found
                        && y > selectedY - 104 && y < selectedY + 104)
                    {
                        if(direction == -1)
                        {
                            if((menuData[index * 3 + 2] & MASK_LAYOUT) != MASK_PAD)
                                y -= screens[index + 2].getDrawnHeight() + 2;
                        } else
                        if((menuData[index * 3 + 2] & MASK_LAYOUT) != MASK_BUTTONS)
                            y += screens[index + 2].getDrawnHeight() + 2;
                        index += direction;
                        if(index >= 0 && index < menuData.length / 3 && !found
                            && y > selectedY - 104 && y < selectedY + 104)
                            found = (menuData[index * 3 + 2] & 0xf) == 5 && y != selectedY;
                    }
                    if(found)
                    {
                        targetScroll = y;
                        startMusic(SND_SWITCH);
                    }
                }
                // Without such an entry, the cursor moves 12 content pixels.
                if(!found)
                    targetScroll = scrollPos + direction * 12;
            }

            // scrollPos approaches the target by at most 12 per step; from 0 toward 30 it goes 12,
            // 24, 30.
            if(targetScroll > scrollPos)
            {
                if(targetScroll > scrollPos + 12)
                    scrollPos += 12;
                else
                    scrollPos = targetScroll;
            } else
            if(targetScroll < scrollPos)
            {
                if(targetScroll < scrollPos - 12)
                    scrollPos -= 12;
                else
                    scrollPos = targetScroll;
            }
            if(keyPressed[keyMap[2]] || keyPressed[14])
                focusMode = 1;
            if(keyPressed[keyMap[3]] || keyPressed[15])
                focusMode = 0;
        }
        return -1;
    }


    /**
     * Decodes encoded image bytes copied from the blob.
     */
    public Image loadImage(int offset, int length)
    {
        return Image.createImage(copyBytes(offset, length), 0, length);
    }

    /**
     * Returns a new array; a range outside resourceData throws.
     */
    public byte[] copyBytes(int offset, int length)
    {
        byte newData[] = new byte[length];
        System.arraycopy(resourceData, offset, newData, 0, length);
        return newData;
    }


    /**
     * Reads big-endian ints, so dataSize should be a multiple of 4; bytes 0, 0, 1, 2 give 258.
     */
    public int[] readIntArray(int offset, int dataSize)
    {
        byte bytes[] = copyBytes(offset, dataSize);
        int values[] = new int[dataSize >> 2];
        for(int j = 0; j < dataSize; j += 4)
            values[j >> 2] = ((bytes[j] & 0xff) << 24) +
                ((bytes[j + 1] & 0xff) << 16) +
                ((bytes[j + 2] & 0xff) << 8) + (bytes[j + 3] & 0xff);

        return values;
    }


    public byte[][] readByteArrays(int offset, int itemCount)
    {
        int cursor = offset;
        // The first byte is the item count and each item has a one-byte length prefix. Both are
        // signed bytes, so they must be at most 127. itemCount is not read.
        byte[][] result = new byte[resourceData[cursor++]][];
        for(int i = 0; i < result.length; i++)
        {
            byte dataLength = resourceData[cursor++];
            result[i] = copyBytes(cursor, dataLength);
            cursor += dataLength;
        }

        return result;
    }


    public Image createBlankImage(int width, int height)
    {
        return Image.createImage(width, height);
    }


    /**
     * Tries the decode up to three times. It waits 20 ms after a null result and collects garbage
     * after an exception, and returns null if every attempt fails.
     */
    public Image loadImageRetry(byte imgData[], int offset, int length)
    {
        Image img = null;
        for(int attempt = 0; attempt < 3; attempt++)
            try
            {
                // The first byte is rewritten with the first signature byte before each attempt.
                imgData[offset] = pngHeaderBytes[0];
                img = Image.createImage(imgData, offset, length);
                if(img != null)
                    attempt = 3;
                else
                    Thread.sleep(20L);
            }
            catch(Exception exception) {
                System.gc();
            }

        return img;
    }


    /**
     * Copies string i out of the joined text table.
     */
    public String getString(int i)
    {
        char chars[] = new char[textOffsets[i + 1] - textOffsets[i]];
        System.arraycopy(text, textOffsets[i], chars, 0, chars.length);
        return new String(chars, 0, chars.length);
    }


    /**
     * Copies source[start..end) with each "%N" replaced by value. The result length is sized for
     * exactly one placeholder: "ab%Ncd" with "xyz" gives 6 - 2 + 3 = 7 chars.
     */
    public char[] substitutePlaceholder(char source[], int start,
                                               int end, char value[])
    {
        char result[] = new char[(end - start) - 2 + value.length];
        int k = 0;
        for(int l = 0; l < end - start; l++)
        {
            // The last char can never start a placeholder, since no second char follows it.
            if(l == (end - start) - 1 || source[start + l] != '%' || source[start + l + 1] != 'N')
            {
                result[k++] = source[start + l];
                continue;
            }
            System.arraycopy(value, 0, result, k, value.length);
            k += value.length;
            l++;
        }

        return result;
    }


    /**
     * Replaces every occurrence of target, building a new string for each one.
     */
    public static String replaceAll(String text, String target, String replacement)
    {
        do
        {
            // Each pass searches from the start again, so replacement must not contain target or the
            // loop never ends.
            int index = text.indexOf(target);
            if(index < 0)
                break;
            text = new StringBuffer().append(text.substring(0, index)).append(replacement)
                .append(text.substring(index + target.length())).toString();
        } while(true);
        return text;
    }


    /**
     * Replaces each "%K" followed by a digit d with the label of keyMap[d]. Each replacement
     * shortens the array by two, and i then moves past the inserted label.
     */
    public char[] substituteKeys(char chars[])
    {
        char current[] = chars;
        int i = 0;
        do
        {
            if(i >= current.length)
                break;
            // The bound ensures the digit after "%K" exists.
            if(i < current.length - 2 && current[i] == '%' && current[i + 1] == 'K')
            {
                char replaced[] = new char[current.length - 2];
                if(i != 0)
                    System.arraycopy(current, 0, replaced, 0, i);
                replaced[i] = keyChars.charAt(keyMap[current[i + 2] - 48]);
                if(i != current.length - 3)
                    System.arraycopy(current, i + 3, replaced, i + 1, (current.length - i) - 3);
                current = replaced;
            }
            i++;
        } while(true);
        return current;
    }


    /**
     * matchSequence reads keyHistory as a ring whose newest entry is at historyHead.
     */
    public int[] keyHistory;
    public int[] recentKeys;
    public int historyHead;
    /** codes: 7,8,3,8,3,[0-8] */
    public static final int unlockCodes[][] = {
        {7, 8, 3, 8, 3, 0}, {7, 8, 3, 8, 3, 1},
        {7, 8, 3, 8, 3, 2}, {7, 8, 3, 8, 3, 3},
        {7, 8, 3, 8, 3, 4}, {7, 8, 3, 8, 3, 5},
        {7, 8, 3, 8, 3, 6}, {7, 8, 3, 8, 3, 7},
        {7, 8, 3, 8, 3, 8}
    };


    /**
     * Copies the six newest history entries, oldest first, into recentKeys. It returns the 1-based
     * index of the first code they equal, or 0. On a match it clears the history to -1, so the
     * same presses cannot match again.
     */
    public int matchSequence()
    {
        int i = historyHead;
        for(int k = 0; k < 6; k++)
        {
            recentKeys[6 - k - 1] = keyHistory[i];
            if(--i < 0)
                i = keyHistory.length - 1;
        }

        int matched = 0;
        for(int j = 0; j < unlockCodes.length && matched == 0; j++)
        {
            matched = j + 1;
            for(int l = 0; l < 6 && matched != 0; l++)
                if(recentKeys[l] != unlockCodes[j][l])
                    matched = 0;

        }

        if(matched != 0)
            for(int i1 = 0; i1 < 6; i1++)
                keyHistory[i1] = -1;

        return matched;
    }


    /**
     * Builds a palette PNG in memory: signature and IHDR, PLTE, an optional tRNS, then the image
     * data, then IEND. Without raw data each row is prefixed with filter byte 0 and wrapped in one
     * stored deflate block. For width 165 at 4 bits, that gives (660 + 7) >> 3 = 83 bytes per row
     * and 84 * 52 = 4368 bytes of row data.
     */
    public static byte[] buildPng(int width,
                                  int height,
                                  int bpp,
                                  byte[] imgData,
                                  int dataOffset,
                                  int dataLength,
                                  byte[] palette,
                                  boolean transparent,
                                  boolean useRawData)
    {
        int bytesPerRow = width * bpp + 7 >> 3;
        int rawImageSize = bytesPerRow + 1;
        rawImageSize *= height;
        // The 0x45 bytes cover the signature, IHDR, the fixed parts of PLTE, IDAT and IEND; 11
        // more cover the zlib header, the block header and the Adler-32.
        byte destImage[] = new byte[(0x45 + (useRawData ? dataLength
            : rawImageSize + 11))
            + palette.length + (transparent ? 13 : 0)];
        System.arraycopy(pngHeaderBytes, 0, destImage, 0, 29);
        // Only the low 16 bits of width and height are written; the upper bytes stay zero from the
        // template.
        destImage[0x12] = (byte) (width >> 8);
        destImage[0x13] = (byte) width;
        destImage[0x16] = (byte) (height >> 8);
        destImage[0x17] = (byte) height;
        destImage[0x18] = (byte) bpp;
        int writePos = 29;
        // The IHDR CRC covers the chunk type and its 13 data bytes, which end at offset 29.
        writePos = writeInt(destImage, writePos,
            crc32(destImage, writePos, 0x11));
        // Palette chunk: length, type, the RGB triplets, then a CRC over type and triplets (length
        // + 4 bytes). palette.length must therefore be a multiple of 3.
        writePos = writeInt(destImage, writePos, palette.length);
        writePos = writeInt(destImage, writePos, 0x504C5445);
        System.arraycopy(palette, 0, destImage, writePos, palette.length);
        writePos += palette.length;
        writePos = writeInt(destImage, writePos, crc32(destImage,
            writePos, palette.length + 4));
        if(transparent)
        {
            System.arraycopy(pngTransparency, 0, destImage, writePos, 13);
            writePos += 13;
        }
        if(!useRawData)
        {
            // IDAT chunk holding one uncompressed deflate block
            writePos = writeInt(destImage, writePos, rawImageSize + 11);
            writePos = writeInt(destImage, writePos, 1229209940);
            // Two zlib header bytes, then a final stored block whose length and its complement are
            // written low byte first. A single stored block limits rawImageSize to 65535.
            destImage[writePos++] = 120;
            destImage[writePos++] = (byte) 218;
            destImage[writePos++] = 1;
            destImage[writePos++] = (byte) rawImageSize;
            destImage[writePos++] = (byte) (rawImageSize >> 8);
            destImage[writePos++] = (byte) ~rawImageSize;
            destImage[writePos++] = (byte) (~rawImageSize >> 8);
            for(int k = 0; k < height; k++)
            {
                destImage[writePos++] = 0;
                System.arraycopy(imgData, dataOffset + k * bytesPerRow,
                    destImage, writePos, bytesPerRow);
                writePos += bytesPerRow;
            }

            // Adler-32 over the row data, then the chunk CRC over type, zlib header, block header,
            // rows and Adler-32, which is 15 + rawImageSize bytes.
            writePos = writeInt(destImage, writePos,
                adler32(destImage, writePos, rawImageSize));
            writePos = writeInt(destImage, writePos, crc32(destImage, writePos,
                0x11 + rawImageSize - 2));
        } else
        {
            System.arraycopy(imgData, dataOffset, destImage, writePos, dataLength);
            writePos += dataLength;
        }
        System.arraycopy(pngFooter, 0, destImage, writePos, 12);
        return destImage;
    }


    /**
     * Writes value big-endian and returns the position after it.
     */
    public static int writeInt(byte dest[], int pos, int value)
    {
        dest[pos++] = (byte) (value >> 24);
        dest[pos++] = (byte) (value >> 16);
        dest[pos++] = (byte) (value >> 8);
        dest[pos++] = (byte) value;
        return pos;
    }


    /** CRC-32 of the length bytes that end at the given position */
    public static int crc32(byte data[], int end, int length)
    {
        // Bitwise CRC-32 with the reflected polynomial, computed without a lookup table, starting
        // from all ones and inverted at the end.
        int crc = -1;
        for(int pos = end - length; pos < end; pos++)
        {
            int k = (crc ^ data[pos]) & 0xff;
            for(int bitShift = 0; bitShift < 8; bitShift++)
                if((k & 1) == 1)
                    k = 0xedb88320 ^ k >>> 1;
                else
                    k >>>= 1;

            crc = k ^ crc >>> 8;
        }

        crc = ~crc;
        return crc;
    }


    /** Adler-32 of the j bytes that end at the given position */
    public static int adler32(byte data[], int end, int length)
    {
        // Both sums are kept modulo 65521, and the result packs b in the high half and a in the
        // low half.
        int a = 1;
        int b = 0;
        for(int pos = end - length; pos < end; pos++)
        {
            a = (a + (data[pos] & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
        return (b << 16) + a;
    }
    
}
