/*
 * Builds every resource the game loads into the classes folder. /text holds length-prefixed
 * strings, /s1 holds one PNG, and /r0 is a single fixed-size byte image whose tables, images,
 * maps, menus and sounds each sit at a fixed offset. main fills the static r0 array in order
 * through put, putInt, putBytes and sprite. The sections that are appended rather than placed
 * (sprites, map blocks, sounds) share the cursor free, and each such section first resets it to
 * its own start. The png, titleChunks, wav and midi helpers generate the bytes, and put stops the
 * build with an exception when an item is larger than its slot.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

/**
 * Build step: writes the resources /text, /r0 and /s1 that ThiefMIDlet and Thief load, from the
 * plain sources beside this file (text.txt, maps.txt). Images and sounds are blank placeholders:
 * flat colours and plain tones. Run as: java MakeResources.java {source folder} {classes folder}
 */
public class MakeResources
{
    /**
     * The whole /r0 file. Bytes never written stay zero, which is why unused sprite slots read
     * back with length 0 and are skipped by Thief.loadResources.
     */
    static byte[] r0 = new byte[148443];
    /**
     * Next unused offset while a section is being appended; sprite and the sound loop advance it
     * with the value put returns, so items pack back to back.
     */
    static int free;

    public static void main(String[] args) throws Exception
    {
        File source = new File(args[0]);
        File classes = new File(args[1]);
        classes.mkdirs();

        // /text: total characters, string count, then every line of text.txt by writeUTF
        List<String> lines = Files.readAllLines(new File(source, "text.txt").toPath(), StandardCharsets.UTF_8);
        ByteArrayOutputStream textBytes = new ByteArrayOutputStream();
        DataOutputStream text = new DataOutputStream(textBytes);
        // The total is the sum of String.length, so it counts UTF-16 characters, not the bytes
        // writeUTF emits: for the lines "ab" and "é" it is 3, while the two payloads take 4 bytes.
        int total = 0;
        for (String line : lines)
        {
            total += line.length();
        }
        text.writeInt(total);
        text.writeInt(lines.size());
        for (String line : lines)
        {
            // writeUTF puts a two-byte length before each line and throws if a line needs more
            // than 65535 bytes.
            text.writeUTF(line);
        }
        write(new File(classes, "text"), textBytes.toByteArray());

        // the splash screens, the title's chunks and the menu scenery
        put(0, 2511, png(120, 60, 0x884422));
        // The second argument of put is the slot's capacity, and each slot starts where the one
        // before ends: 0 + 2511 = 2511, 2511 + 516 = 3027, and 5663 + 500 = 6163, the sprite
        // table.
        put(2511, 516, png(100, 50, 0xDDBB33));
        put(3027, 808, png(110, 40, 0x222222));
        // titleChunks is asked for exactly 618 bytes, so it fills this slot with nothing to spare.
        put(3835, 618, titleChunks(165, 52, 618));
        put(4908, 234, png(45, 9, 0x886655));
        put(5142, 521, png(256, 40, 0x221133));
        put(5663, 500, png(256, 24, 0x442255));

        // sprites: a table of 24 (offset, length) pairs, row 0 of Thief.sprites then the four
        // corners of the scroll box; slots 9 to 18 stay empty
        int[] sprites = {
            0x404040, 0x886644, 0xFFCC00, 0xAA2222, 0x22CC44, 0x3366FF, 0x2255DD, 0xFF8800, 0xDD6600};
        // The sprite table holds 24 entries of 8 bytes (offset, then length), so the first image
        // lands at 6163 + 192 = 6355.
        free = 6163 + 24 * 8;
        for (int i = 0; i < sprites.length; i++)
        {
            // Slots 0 to 8 follow Thief's row-0 indices, including two frames each for THIEF (5,
            // 6) and GUARD (7, 8).
            sprite(i, png(16, 16, sprites[i]));
        }
        sprite(19, png(10, 10, 0xFFFFFF));
        for (int i = 0; i < 4; i++)
        {
            sprite(20 + i, png(6, 6, 0xBDBDBD));
        }
        // Sprite images must end by 88821, the limit sprite passes to put.
        put(88821, 3031, png(150, 50, 0xFFCC00));

        // stage maps: a table of 15 ints at 91852, then one block a level of 24 rows of 11 bytes
        free = 91852 + 15 * 4;
        // Lines starting with ';' are dropped. The rest must give at least 15 × 24 = 360 rows of
        // at least 11 ASCII bytes, or get or arraycopy throws.
        List<String> rows = Files.readAllLines(new File(source, "maps.txt").toPath(), StandardCharsets.US_ASCII);
        rows.removeIf(row -> row.startsWith(";"));
        for (int level = 0; level < 15; level++)
        {
            // Each block is a count byte followed by 24 rows, each a length byte and 11 tile
            // bytes, so a block is 1 + 24 × 12 = 289 bytes and level 0 starts at 91852 + 60 =
            // 91912.
            putInt(91852 + level * 4, free);
            r0[free++] = 24;
            for (int row = 0; row < 24; row++)
            {
                r0[free++] = 11;
                // Level 2 takes rows 48 to 71: the first 12 are stage 0 and the next 12 stage 1.
                // Only the first 11 bytes of a longer line are copied.
                byte[] tiles = rows.get(level * 24 + row).getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(tiles, 0, r0, free, 11);
                free += 11;
            }
        }

        // keyMap: up 2, down 8, left 4, right 6, select 5, pause #
        put(144482, 11, new byte[] {2, 8, 4, 6, 5, 10});

        // Menu tables: text id, target screen, style; three bytes an entry.
        putBytes(144493, 2, 6, 5, 3, 7, 5, 4, 29, 5, 5, 9, 5, 6, 38, 5);
        // Each table starts where the previous one's bytes end: 144493 + 15 = 144508, + 12 =
        // 144520, + 30 = 144550.
        putBytes(144508, 255, -1, 5, 255, -1, 5, 14, 25, 5, 20, 5, 5);
        putBytes(144520, 255, 0, 4, 255, 0, 4, 255, 0, 4, 43, 0, 6, 44, 0, 6, 45, 0, 6, 46, 0, 6, 47, 0, 6,
            48, 0, 6, 20, 5, 5);
        putBytes(144550, 16, 30, 5, 17, 31, 5, 20, 5, 5);
        putBytes(144559, 21, 0, 4, 22, 18, 5, 19, 21, 5);
        putBytes(144568, 24, 0, 4, 26, 19, 5, 19, 21, 5);
        putBytes(144577, 27, 0, 4, 28, 0, 6, 29, 17, 5);
        putBytes(144586, 16, 0, 4, 49, 0, 6, 50, 0, 6, 51, 0, 6, 52, 0, 6, 53, 0, 6, 54, 0, 6, 18, 32, 5,
            20, 29, 5);
        putBytes(144613, 17, 0, 4, 55, 0, 6, 20, 29, 5);
        putBytes(144622, 56, 0, 4, 57, 0, 6, 18, 33, 5);
        putBytes(144631, 58, 0, 4, 59, 0, 6, 20, 29, 5);
        putBytes(144640, 7, 20, 6, 8, 14, 5, 9, 23, 5, 20, 5, 5);
        putBytes(144652, 13, 0, 6, 20, 6, 5);
        putBytes(144658, 10, 0, 6, 11, 14, 0x15, 12, 6, 0x25);
        putBytes(144667, 32, -1, 5, 33, 16, 5, 34, 40, 5, 19, 41, 5, 6, 38, 5);
        putBytes(144682, 35, 0, 4, 11, 0, 0x15, 12, 15, 0x25);
        putBytes(144691, 15, 0, 6, 11, -1, 0x15, 12, -1, 0x25);
        putBytes(144700, 37, 0, 6, 36, 5, 5);
        putBytes(144706, 163, 0, 6, 20, 22, 5);
        putBytes(144712, 30, 0, 4, 26, 34, 5, 31, 37, 5, 19, 21, 5);

        // the level-pair names of the level select
        putBytes(144804, 64, 65, 66, 67, 68, 69, 70, 71);

        // Sounds: slots 0 to 2 WAV (loot, caught, stage cleared), 3 to 9 MIDI (unlock jingle,
        // title, level start, level complete, game over, switch, select).
        byte[][] sounds = {
            wav(1320, 700), wav(220, 1000), wav(880, 900),
            midi(72, 76, 79, 84), midi(60, 64, 67, 72), midi(67, 72), midi(72, 76, 79),
            midi(67, 64, 60), midi(84), midi(79)};
        // The sound table at 144724 holds 10 entries of 8 bytes and ends at 144804, where the 8
        // level-pair bytes run up to 144812, the start of the sound data.
        free = 144812;
        for (int i = 0; i < sounds.length; i++)
        {
            putInt(144724 + i * 8, free);
            putInt(144728 + i * 8, sounds[i].length);
            free = put(free, 148443 - free, sounds[i]);
        }
        // The whole array is written, zero gaps included, so /r0 always has 148443 bytes.
        write(new File(classes, "r0"), r0);

        // /s1: the intro picture
        write(new File(classes, "s1"), png(140, 100, 0x223355));
    }

    static void write(File file, byte[] data) throws Exception
    {
        FileOutputStream output = new FileOutputStream(file);
        output.write(data);
        output.close();
    }

    /** Copies data into its slot of /r0 and returns the offset after it. */
    static int put(int offset, int length, byte[] data)
    {
        // Only the data's own length is checked, and a shorter item leaves the rest of its slot
        // zero. Returning offset + data.length, not offset + length, is what lets appended items
        // pack tightly.
        if (data.length > length)
        {
            throw new IllegalStateException("resource at " + offset + " is " + data.length + " bytes, the slot " + length);
        }
        System.arraycopy(data, 0, r0, offset, data.length);
        return offset + data.length;
    }

    static void putInt(int offset, int value)
    {
        // Big-endian, the order DataOutputStream.writeInt uses: 6355 is written as 00 00 18 D3.
        r0[offset] = (byte) (value >> 24);
        r0[offset + 1] = (byte) (value >> 16);
        r0[offset + 2] = (byte) (value >> 8);
        r0[offset + 3] = (byte) value;
    }

    /** Writes bytes given as ints; -1 and 255 both give 0xFF. */
    static void putBytes(int offset, int... values)
    {
        for (int i = 0; i < values.length; i++)
        {
            r0[offset + i] = (byte) values[i];
        }
    }

    /** Appends a sprite's PNG to the free sprite area and enters it in the table. */
    static void sprite(int index, byte[] image)
    {
        // Entry index sits at 6163 + 8 × index, with its length 4 bytes later; slot 19 is at 6315
        // and 6319.
        putInt(6163 + index * 8, free);
        putInt(6167 + index * 8, image.length);
        free = put(free, 88821 - free, image);
    }

    static byte[] png(int width, int height, int rgb) throws Exception
    {
        // TYPE_INT_RGB has no alpha and the fill covers every pixel. The encoded size depends on
        // ImageIO, and put rejects any image that outgrows its slot.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    /**
     * The title's chunks, which ThiefMIDlet.buildPng puts after its IHDR, PLTE and tRNS: an IDAT
     * of 4-bit rows all in palette index 1, then an ancillary chunk that pads them to size.
     */
    static byte[] titleChunks(int width, int height, int size) throws Exception
    {
        // Four bits a pixel, rounded up to whole bytes: 165 pixels need (660 + 7) >> 3 = 83 bytes,
        // and with a filter byte per row the raw data is 84 × 52 = 4368 bytes.
        int rowBytes = (width * 4 + 7) >> 3;
        byte[] raw = new byte[(rowBytes + 1) * height];
        for (int y = 0; y < height; y++)
        {
            for (int x = 1; x <= rowBytes; x++)
            {
                // Index 0 of each row is the filter byte and stays 0. Each 0x11 holds two pixels
                // of palette index 1, including the spare nibble of an odd width.
                raw[y * (rowBytes + 1) + x] = 0x11;
            }
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        byte[] packed = new byte[raw.length + 64];
        int packedLength = deflater.deflate(packed);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        chunk(output, "IDAT", packed, packedLength);
        // The padding chunk's data is size, minus what is already written, minus its own 12 bytes
        // of length, type and CRC, so the result is exactly size. An IDAT chunk of 100 bytes
        // leaves 618 - 100 - 12 = 506. If IDAT alone exceeds size - 12, the array size is negative
        // and the build throws.
        chunk(output, "paDd", new byte[size - output.size() - 12], size - output.size() - 12);
        return output.toByteArray();
    }

    static void chunk(ByteArrayOutputStream output, String type, byte[] data, int length) throws Exception
    {
        DataOutputStream chunk = new DataOutputStream(output);
        // Length, type, data, then a CRC over type and data but not length, the layout PNG chunks
        // use.
        chunk.writeInt(length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        chunk.write(typeBytes);
        chunk.write(data, 0, length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data, 0, length);
        chunk.writeInt((int) crc.getValue());
    }

    /** A plain square-wave tone: 8 kHz, 8-bit mono PCM. */
    static byte[] wav(int frequency, int samples) throws Exception
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream wav = new DataOutputStream(output);
        wav.writeBytes("RIFF");
        // RIFF fields are little-endian while DataOutputStream writes big-endian, hence
        // reverseBytes. The size counts what follows: "WAVE" (4), the fmt chunk (24) and the data
        // header (8) make 36, plus one byte a sample.
        wav.writeInt(Integer.reverseBytes(36 + samples));
        wav.writeBytes("WAVEfmt ");
        wav.writeInt(Integer.reverseBytes(16));
        wav.writeShort(Short.reverseBytes((short) 1));
        wav.writeShort(Short.reverseBytes((short) 1));
        // Sample rate and byte rate are both 8000 because each sample is one byte in one channel.
        wav.writeInt(Integer.reverseBytes(8000));
        wav.writeInt(Integer.reverseBytes(8000));
        wav.writeShort(Short.reverseBytes((short) 1));
        wav.writeShort(Short.reverseBytes((short) 8));
        wav.writeBytes("data");
        wav.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++)
        {
            // The level flips every 8000 / (2 × frequency) samples; at 880 Hz that is about every
            // 4.5 samples. 0xA0 and 0x60 sit 32 either side of the 8-bit midpoint 0x80, and 700
            // samples last 87.5 ms.
            wav.write((i * frequency * 2 / 8000) % 2 == 0 ? 0xA0 : 0x60);
        }
        return output.toByteArray();
    }

    /** A type 0 MIDI file playing the notes one after another, an eighth note each. */
    static byte[] midi(int... notes) throws Exception
    {
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        for (int note : notes)
        {
            // Delta 0, then note on channel 0 at velocity 100, then after 48 ticks the note off.
            // At 96 ticks a quarter, 48 is an eighth, and it fits in one variable-length byte.
            events.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0});
        }
        events.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream midi = new DataOutputStream(output);
        midi.writeBytes("MThd");
        midi.writeInt(6);
        // Format 0, one track, 96 ticks per quarter note. The track length is known only because
        // the events are buffered first.
        midi.writeShort(0);
        midi.writeShort(1);
        midi.writeShort(96);
        midi.writeBytes("MTrk");
        midi.writeInt(events.size());
        events.writeTo(midi);
        return output.toByteArray();
    }
}
