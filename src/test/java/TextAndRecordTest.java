/*
 * The rules the menu's dialogs and score table rest on: text wrapping and paging, the PNG built
 * for a page of text, and the layout of the high-score record.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class TextAndRecordTest {

    private GameScreen2 engine;

    @Before
    public void start() throws Exception {
        engine = Host.start();
    }

    /** The width wrapText gives a line of this text, read back from a wide enough wrap. */
    private int width(String line) {
        // wrapText returns a Vector alternating line text and pixel width. With 1000 for both
        // width and height nothing wraps, so element 1 is the width of the whole text.
        return (Integer) engine.wrapText(line, 1000, 1000).elementAt(1);
    }

    private static List<Object> list(Object... items) {
        return Arrays.asList(items);
    }

    @Test
    public void wrapBreaksAtTheLastSpaceThatFits() {
        // The limit is the width of "aaaa bbbb c", one character short of the full text. The
        // second "c" does not fit, so the break falls at the last space and each line is paired
        // with its own width.
        Vector lines = engine.wrapText("aaaa bbbb cc", width("aaaa bbbb c"), 1000);
        assertEquals(list("aaaa bbbb", width("aaaa bbbb"), "cc", width("cc")), lines);
    }

    @Test
    public void pagesEndAtFormFeedsAndWhenFullAndAreCutBackToTheLastMark() {
        int line = GameScreen2.lineHeight;
        // A form feed ends a page, and the break shows up in the list as a null line with width 0.
        assertEquals(list("one", width("one"), null, 0, "two", width("two")), engine.wrapText("one\ftwo", 1000, 1000));
        // A page height of two lines holds "a" and "b", so "c" starts a new page without any form
        // feed.
        assertEquals(list("a", width("a"), "b", width("b"), null, 0, "c", width("c")),
                engine.wrapText("a\nb\nc", 1000, 2 * line));
        // The line holding the mark keeps only its text before the mark; the rest starts the next page.
        assertEquals(list("aa", width("aa"), null, 0, "bb", width("bb"), "cc", width("cc"), null, 0, "dd", width("dd")),
                engine.wrapText("aa\rbb\ncc\ndd", 1000, 2 * line + 1));
        // A mark that no cut needed is dropped from the last line too.
        assertEquals(list("aabb", width("aabb")), engine.wrapText("aa\rbb", 1000, 1000));
    }

    @Test
    public void aPageBecomesAValidPngWithItsLinesAlignedAndTheNextPageNoted() throws Exception {
        byte[] palette = {(byte) 255, (byte) 255, (byte) 255, 0, 0, 0, 0x12, 0x34, 0x56, 0, 0, 0};
        Image image = engine.createPngImage(engine.wrapText("ab\nabc\fnext", 1000, 1000), 0, 1, palette);
        int w = width("abc");
        // The image is as wide as its widest line, "abc", and as tall as two lines, because the
        // form feed ends the page. resumeIndex 3 is the place of "next" when the list is counted
        // in text-and-width pairs.
        assertEquals(w, image.getWidth());
        assertEquals(2 * GameScreen2.lineHeight, image.getHeight());
        assertEquals(3, Host.get(engine, "resumeIndex"));

        int[] argb = new int[w * image.getHeight()];
        image.getRGB(argb, 0, w, 0, 0, w, image.getHeight());
        int[] firstInk = {w, w};
        // Pixels with alpha 0 are background, and every other pixel must be the opaque 0x123456
        // colour. The leftmost ink column is kept for each of the two rows of lines.
        for (int i = 0; i < argb.length; i++) {
            int alpha = argb[i] >>> 24;
            if (alpha == 0)
                continue;
            assertEquals(0xff123456, argb[i]);
            int row = i / w / GameScreen2.lineHeight;
            firstInk[row] = Math.min(firstInk[row], i % w);
        }
        // The shorter line "ab" is centred, starting (w - width("ab")) / 2 pixels in, while the
        // widest line starts at column 0.
        assertEquals((w - width("ab")) >> 1, firstInk[0]);
        assertEquals(0, firstInk[1]);

        // Every chunk's CRC and the zlib stream's Adler-32 are right.
        byte[] png = (byte[]) Host.get(engine, "imageBytes");
        // Chunks start after the 8-byte PNG signature. Each one is a 4-byte length, a 4-byte type,
        // the data and a 4-byte CRC, so the next chunk starts length + 12 bytes on. The CRC covers
        // the type and the data, which is length + 4 bytes from at + 4.
        for (int at = 8;;) {
            int length = readInt(png, at);
            CRC32 crc = new CRC32();
            crc.update(png, at + 4, length + 4);
            assertEquals((int) crc.getValue(), readInt(png, at + 8 + length));
            String type = new String(png, at + 4, 4, "ISO-8859-1");
            if (type.equals("IDAT")) {
                Adler32 adler = new Adler32();
                // This expects the IDAT data to be a 2-byte zlib header, one 5-byte stored deflate
                // block header, the pixels and the Adler-32. The pixels therefore start at at + 15
                // and span length - 11 bytes, and the checksum sits in the last 4 data bytes, at
                // at + 4 + length.
                adler.update(png, at + 15, length - 11);
                assertEquals((int) adler.getValue(), readInt(png, at + 4 + length));
            }
            if (type.equals("IEND"))
                break;
            at += length + 12;
        }
    }

    private static int readInt(byte[] b, int at) {
        // Reads four bytes as a big-endian int, the byte order PNG uses and the order these record
        // checks expect.
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | b[at + 3] & 0xff;
    }

    private byte[] record() throws Exception {
        // false keeps the store from being created if it does not exist. Record 1 holds the whole
        // table.
        RecordStore store = RecordStore.openRecordStore("PCLaguna", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    private int[] values() {
        // recordSlots counts both the name cells and the value cells, so half of it is the number
        // of entries.
        int[] values = new int[engine.recordSlots / 2];
        for (int i = 0; i < values.length; i++)
            values[i] = Integer.parseInt(engine.textTable[engine.stringCount + 2 * i + 1]);
        return values;
    }

    private void insert(String name, int value) {
        engine.newEntryName = name;
        engine.newEntryValue = value;
        engine.loadRecords(true);
    }

    @Test
    public void theScoreTableIsOneRecordOfEightCharCellsAValueEachAndTheQuestionPosition() throws Exception {
        engine.questionIndex = 7;
        engine.loadRecords(false);
        byte[] record = record();
        int entries = engine.recordSlots / 2;
        // Each entry takes 36 bytes: 8 character cells of 4 bytes each, then a 4-byte value. Four
        // more bytes follow for the question position. With the 10 entries checked below that
        // makes 10 * 36 + 4 = 364 bytes.
        assertEquals(entries * 36 + 4, record.length);
        for (int entry = 0; entry < entries; entry++) {
            String name = engine.textTable[engine.stringCount + 2 * entry];
            for (int cell = 0; cell < 8; cell++)
                assertEquals(cell < name.length() ? name.charAt(cell) : 0, readInt(record, entry * 36 + cell * 4));
            assertEquals(values()[entry], readInt(record, entry * 36 + 32));
        }
        assertEquals(7, readInt(record, entries * 36));
        // A start reads the question position back from the record.
        engine.questionIndex = -1;
        engine.loadRecords(false);
        assertEquals(7, engine.questionIndex);
    }

    @Test
    public void aNewScoreGoesAboveEqualScoresAndOneBelowTheWholeTableIsLeftOut() throws Exception {
        int entries = engine.recordSlots / 2;
        for (int i = 1; i <= entries; i++)
            insert("E" + i, i * 10);
        // A new 50 goes above the existing 50, taking entry 5, so its name sits at offset 2 * 5 =
        // 10. E5 moves down to offset 12, and the lowest value, 10, drops off the table.
        insert("TIE", 50);
        assertArrayEquals(new int[] {100, 90, 80, 70, 60, 50, 50, 40, 30, 20}, values());
        assertEquals("TIE", engine.textTable[engine.stringCount + 10]);
        assertEquals("E5", engine.textTable[engine.stringCount + 12]);
        // 15 is below the lowest value, 20, so the table stays as it is.
        insert("LOW", 15);
        assertArrayEquals(new int[] {100, 90, 80, 70, 60, 50, 50, 40, 30, 20}, values());
        insert("TOP", 500);
        assertEquals("TOP", engine.textTable[engine.stringCount]);
        // The first entry's value is stored in bytes 32 to 35 of the record.
        assertEquals(500, readInt(record(), 32));
    }
}
