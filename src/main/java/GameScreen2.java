/*
 * Runs the game on its own thread: run() repaints the GameView canvas at a fixed pace, and each
 * paint calls render(), which latches the input masks and then advances a stage machine. The
 * stages go 7 (loading text), 6 (one-time setup of music, CRC table, font, score table and global
 * text), 8 (intro logos), 0 (load the current scene's assets), 1 (per-frame scene update), 2
 * (release assets and switch scene), plus 5 for a dialog overlay. Dialog text is split into
 * (String, width) pairs by wrapText, painted from a 2-bit glyph bitmap into a PNG that
 * createPngImage builds in imageBytes, and decoded with Image.createImage. High scores are kept as
 * one RecordStore record. Scenes read the static keyMask, prevKeyMask, screenWidth and
 * screenHeight, which render() refreshes before calling them.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// ---------------------------------------------------------------------------
// GameScreen2 — game-loop thread and shared rendering context.
//
// This class manages:
//   - The main loop (run()), which repaints the canvas at about 20 FPS
//   - Per-frame dispatch to the current scene (render())
//   - A PNG-based text renderer (createPngImage/wrapText)
//   - A RecordStore high-score table
//   - A simple dialog overlay (showDialog/updateDialog)
//   - Input buffering (inputMask / keyMask / prevKeyMask)
//   - Scene transitions
// ---------------------------------------------------------------------------

public final class GameScreen2 implements Runnable
{
    // --- Thread & state ---
    public boolean running;
    public int inputMask;              // copied to keyMask each frame
    /**
     * render() copies this value back into inputMask after each latch, so a bit set only in
     * inputMask lasts for a single frame.
     */
    public int heldInputMask;
    /**
     * Set to true on every render() call while the canvas lock is held.
     */
    public boolean inputLatched;
    public static int keyMask;         // current frame's input bitmask (read by scenes)
    public static int prevKeyMask;     // previous frame's input bitmask (for one-shot detection)
    /**
     * Created in the constructor, used as the lock for the input-mask shift in render(), and set
     * to null once run() leaves its loop.
     */
    public static GameView canvas;
    public MyApp app;                  // back-reference to the MIDlet

    /**
     * Read again from the canvas on every render(), so scenes always see the current canvas size.
     */
    public static int screenWidth, screenHeight;

    public static int menuKeyCode = Canvas.KEY_NUM3, spareKeyCode = Canvas.KEY_NUM1;

    // --- Scene management ---
    private GameScreen currentScene;   // presently active scene
    /**
     * Holds the value returned by currentScene.update(); null makes stage 2 end in stage -1, where
     * render() does nothing more.
     */
    private GameScreen nextScene;      // scene to switch to after hand-off
    /**
     * Stage numbers handled by render(): 7, 6, 8, 0, 1, 2 and 5; -1 and any other value draw
     * nothing.
     */
    private int stage;

    // --- Content tables ---
    public Image[] images;
    /**
     * Height of one animation frame of each image, which is not the full image height when the
     * image is a strip.
     */
    public int[] imageHeights;
    /**
     * For each image, the sequence of frame numbers played in order; drawSprite shifts the strip
     * up by frame times frame height.
     */
    public byte[][] frameOffsets;
    public int imageCount;
    /**
     * Slots used here: 0 and 1 are x and y in 16.16 fixed point, 4 and 5 are frame width and
     * height, 6 is the image index, 7 is the animation counter, 8 is its step per frame, 9 holds
     * flags with 0x10000 meaning visible, and 13 caches the image that 4 and 5 were taken from.
     * The 450 ints hold 30 sprites.
     */
    public int[] sprites;              // 15 ints per sprite
    public int spriteCount;
    public String[] strings;

    // --- Text (PNG) rendering ---
    public int letterSpacing;          // extra pixels between glyphs; negative gives a fixed cell of -letterSpacing pixels
    /**
     * Indexed by (char - 32) * 2, so only characters from space upward have entries; filled from
     * the font file in stage 6.
     */
    private short[] glyphTable;        // bitmap offset + width pairs per glyph
    /**
     * Always glyphHeight + 1, which leaves one blank pixel row between text lines.
     */
    public static short lineHeight;
    private short glyphHeight;
    /**
     * Glyph pixels at 2 bits each, four per byte; each glyph row takes (width + 3) / 4 bytes.
     */
    private byte[] glyphBitmap;
    /**
     * Scratch buffer for the generated PNG; it is reused and replaced only when a larger image is
     * needed.
     */
    private byte[] imageBytes;

    // --- High scores ---
    public String[] textTable;
    public int stringCount;
    /**
     * Two textTable slots for each high-score entry, one for the name and one for the value.
     */
    public int recordSlots;
    /**
     * newEntryName and newEntryValue are the entry that loadRecords(true) tries to insert; stage 0
     * resets the name to a single space.
     */
    public String newEntryName;
    public int newEntryValue;
    /**
     * Length is chosen from the screen height in stage 6, and every name is stored in eight 4-byte
     * cells.
     */
    private String[] entryNames;
    public int[] entryValues;
    /**
     * Set when the record store cannot be created, read or written; the in-memory table is still
     * used.
     */
    public boolean storeError;
    /**
     * Stored as the last int of the record. -1 means not yet loaded; stage 6 replaces it with a
     * random question index when no value could be read.
     */
    public int questionIndex;
    private static final String recordStoreName = "PCLaguna";

    // --- Localisation ---
    public static String languagePath;
    /**
     * Set only for the four language codes checked in the constructor and stays null for any
     * other.
     */
    private String loadingText;

    // --- Timing ---
    public long averageFrameTime;
    /**
     * Interval recorded for the current frame, 50 ms or more.
     */
    public long frameDelay;
    public long runStartTime;
    /**
     * Milliseconds since run() started, updated just before each repaint.
     */
    public static long elapsedTime;
    /**
     * Seeded from the clock in the constructor and advanced only by nextRandom().
     */
    public int randomSeed;

    // --- Dialog ---
    public Image globalImages[];
    /**
     * subMode and subState drive the dialog: subMode 4 lets the scene open the dialog, subMode 6
     * with subState 7 is a dialog that closes on a key press, and subState 0 or 1 is a paged
     * dialog.
     */
    public int subMode;
    public int subState;
    public boolean menuQuestionEnabled;
    public static final int[] borderColors = {0xffffff, 0xffffff, 0x294a70, 0x294a70};
    /**
     * Palette for the dialog opened in stage 1; entry 0 becomes transparent through the tRNS chunk
     * written in createPngImage.
     */
    public static final int[] textColors = {0xffffff, 0xffffff, 0, 0};
    private Image dialogImage;
    /**
     * -1 when no dialog is open; with bit 0x10000 set the low 16 bits index textTable, otherwise
     * the id selects from strings.
     */
    private int dialogStringId;
    /**
     * Page to build next in vector pairs, set from resumeIndex after each build; -1 means the last
     * page is already shown.
     */
    private int pageIndex;
    /**
     * A private copy of the palette given to showDialog, so later pages are built with the same
     * colours.
     */
    private int[] dialogColors;
    private int dialogWidth;
    private int dialogHeight;
    /**
     * Graphics anchor for drawing the dialog image, also passed on as the text alignment.
     */
    private int dialogAnchor;
    private boolean dialogAutoClose;
    /**
     * Written by createPngImage: the pair index where the next page starts, or -1 when all text
     * was used.
     */
    private int resumeIndex;
    /**
     * Together with savedSubMode, the scene's sub-state from before showDialog, restored when the
     * dialog returns 1 or 2.
     */
    private int savedSubState;
    private int savedSubMode;
    /**
     * Set to 2 by buildDialog and counted down in stage 5.
     */
    private int transitionFrames;
    /**
     * True pauses the loop indefinitely until setPaused(false) calls notify.
     */
    private boolean paused;

    // --- Music ---
    public boolean musicResumeFlag;
    public boolean musicEnabled;
    /**
     * Only one track exists; currentTrack indexes this array, and -1 means nothing has played yet.
     */
    private Player[] players;
    /**
     * True only after the MIDI player has been created and realized; until then every music call
     * returns at once.
     */
    private boolean midiReady;
    private int currentTrack;
    /**
     * Tried in this order against the device's supported content types by initMusic.
     */
    private static final String[] midiMimeTypes = {"audio/midi", "audio/x-midi", "audio/mid", "audio/x-mid"};

    // --- Intro logos ---
    private int introIndex;
    /**
     * Counts the frames left for the current logo; 0 means the next logo must be loaded.
     */
    private long logoTimer;
    private Image logoImage;
    private static final String[] logoPaths = {"/gfx/mtvlogo.png", "/gfx/playcomlogo.png"};

    // --- CRC table for PNG checksums ---
    private int crcTable[];

    // =====================================================================
    public GameScreen2(MyApp app) {
        running = true;
        inputMask = 0;
        heldInputMask = 0;
        transitionFrames = 0;
        this.app = null;
        crcTable = new int[256];
        letterSpacing = 1;
        menuQuestionEnabled = true;
        musicEnabled = true;
        currentTrack = -1;
        dialogImage = null;
        dialogStringId = -1;
        newEntryName = null;
        newEntryValue = 0;
        this.app = app;
        canvas = new GameView(this);
        // Example: a "def" property of "de" gives "/de", so loadingText becomes "Laden..." and
        // global data is read from "/de/Global.bin".
        languagePath = "/" + this.app.getAppProperty("def");
        if(languagePath.compareTo("/en") == 0)
            loadingText = "Loading...";
        else
        if(languagePath.compareTo("/de") == 0)
            loadingText = "Laden...";
        else
        if(languagePath.compareTo("/es") == 0 || languagePath.compareTo("/cs") == 0)
            loadingText = "Cargando...";
        imageCount = 0;
        // Room for 30 sprites at 15 ints each; spriteCount goes back to 0 whenever a scene is torn
        // down.
        sprites = new int[450];
        spriteCount = 0;
        // The first scene is the menu, but stage 7 must first show the loading text and run the
        // one-time setup before the scene's assets load.
        currentScene = new MenuScreen();
        stage = 7;
        randomSeed = (int)System.currentTimeMillis();
    }

    // -----------------------------------------------------------------------
    // The main game loop.  We cap at ~20 FPS (50 ms target).
    // A circular buffer of the last 5 frame intervals is used to compute an
    // average frame time.
    // -----------------------------------------------------------------------
    public final void run() {
        // Ring buffer of the last five frame intervals; slot is the next one to overwrite.
        long frameTimes[] = new long[5];
        int slot = 0;
        // interval is the length of the last frame; it starts at 50 so the first frame records
        // the target time.
        long interval = 50L;
        long lastTime = runStartTime = System.currentTimeMillis();
        elapsedTime = 0L;
        while(running) {
            // Paused: wait until setPaused notifies. Hidden but not paused: poll every 100 ms
            // until the canvas is shown again.
            if(paused || !canvas.isShown()) {
                try {
                    synchronized(app.gameThread) {
                        if(!paused)
                            app.gameThread.wait(100L);
                        else
                            app.gameThread.wait();
                    }
                }
                catch(InterruptedException e) { }
                // Restart the timing after a wait, so time spent paused or hidden is never
                // recorded as a frame interval.
                lastTime = System.currentTimeMillis();
                interval = 50L;
            } else {
                frameDelay = interval;
                // Store this interval and move the ring index; for example slot = 4 wraps to 0.
                frameTimes[slot] = frameDelay;
                slot = (slot + 1) % 5;
                // Average of all five slots; the slots start at 0, so the first four frames report
                // less than the true mean.
                averageFrameTime = frameTimes[0];
                for(int i = 1; i < 5; i++)
                    averageFrameTime += frameTimes[i];
                averageFrameTime /= 5L;
                elapsedTime = System.currentTimeMillis() - runStartTime;
                canvas.repaint();
                canvas.serviceRepaints();
                // Yield after painting so other threads, such as input handling, get a chance to
                // run before the next frame.
                Thread.yield();
                long previousTime = lastTime;
                lastTime = System.currentTimeMillis();
                // Time since the previous timestamp, which includes any padding wait from the
                // previous iteration.
                interval = lastTime - previousTime;
                // Pad short frames up to 50 ms; for example, a 30 ms frame waits 20 ms and records
                // 50, while an 80 ms frame records 80 without waiting.
                if(interval < 50L) {
                    try {
                        synchronized(app.gameThread) {
                            app.gameThread.wait(50L - interval);
                        }
                    }
                    catch(InterruptedException e) { }
                    // A padded frame is recorded as exactly 50 ms, even if the wait ended early.
                    interval = 50L;
                }
            }
        }

        canvas = null;
    }

    /**
     * Does nothing if the state is unchanged, so repeated calls neither notify nor touch the music
     * again.
     */
    public final void setPaused(boolean pause) {
        if(paused != pause)
        {
            paused = pause;
            synchronized(app.gameThread) {
                // Wakes the indefinite wait in run(); without this the loop would stay blocked
                // after resuming.
                app.gameThread.notify();
            }
            if(!pause) {
                if(musicResumeFlag)
                    applyPause(pause);
            } else {
                // Pausing records whether music was playing and stops it; resuming restarts it
                // only if that record is true.
                musicResumeFlag = musicEnabled;
                if(musicEnabled)
                    applyPause(pause);
            }
        }
    }

    // =====================================================================
    // Audio
    // =====================================================================
    public final void initMusic() {
        midiReady = false;
        players = new Player[1];
        String contentType = "";
        // Passing null asks for every content type the device supports; the first one that matches
        // a candidate is kept.
        String types[] = Manager.getSupportedContentTypes(null);
        for(int i = 0; i < types.length; i++) {
            for(int j = 0; j < midiMimeTypes.length; j++)
                if(types[i].equals(midiMimeTypes[j])) {
                    contentType = midiMimeTypes[j];
                    // Ends the outer loop as well. If nothing matches, contentType stays an empty
                    // string and createPlayer is given that.
                    i = types.length;
                    break;
                }
        }
        try {
            players[0] = Manager.createPlayer(getClass().getResourceAsStream("/pimp_fast.mid"), contentType);
            // -1 loops the track forever.
            players[0].setLoopCount(-1);
            players[0].realize();
            midiReady = true;
        }
        catch(IOException e) {
            // On failure midiReady stays false, so playTrack and applyPause return without
            // touching the player.
            return;
        }
        catch(MediaException e) {
            return;
        }
    }

    /**
     * Returns false only when music is not ready or is disabled; a MediaException is ignored and
     * the method still returns true.
     */
    public final boolean playTrack(int track) {
        if(!midiReady || !musicEnabled)
            return false;
        try {
            if(currentTrack != -1) {
                // Switching tracks stops and deallocates the old player; asking again for the
                // current track keeps it.
                if(track != currentTrack) {
                    players[currentTrack].stop();
                    players[currentTrack].deallocate();
                }
            }
            // A player that is already running is not restarted.
            if(players[track].getState() != Player.STARTED) {
                players[track].setLoopCount(-1);
                players[track].start();
                currentTrack = track;
            }
        }
        catch(MediaException e) { }
        return true;
    }

    /**
     * pause true stops the current track but keeps its resources; pause false restarts it
     * through playTrack. Nothing happens before the first track has been played.
     */
    private void applyPause(boolean pause) {
        if(!midiReady)
            return;
        if(currentTrack != -1) {
            if(!pause) {
                playTrack(currentTrack);
                return;
            }
            try {
                players[currentTrack].stop();
                return;
            }
            catch(MediaException e) {
                return;
            }
        }
    }

    // =====================================================================
    // Sprite management
    public final int addSprite(int image, int x, int y, int step) {
        // Each sprite takes 15 consecutive ints starting at spriteCount * 15.
        int base = spriteCount * 15;
        // Example: addSprite(3, 10, 20, 0x8000) stores x = 10 << 16 and y = 20 << 16, uses image
        // 3, and advances the animation half a frame per draw.
        sprites[base + 0] = x << 16;
        sprites[base + 1] = y << 16;
        sprites[base + 6] = image;
        sprites[base + 8] = step;
        sprites[base + 3] = sprites[base + 2] = 0;
        sprites[base + 7] = sprites[base + 9] = 0;
        sprites[base + 4] = images[image].getWidth();
        sprites[base + 5] = imageHeights[image];
        // Caching the image index here lets drawSprite notice when slot 6 is later changed to
        // another image.
        sprites[base + 13] = sprites[base + 6];
        sprites[base + 14] = sprites[base + 12] = 0;
        spriteCount++;
        // Returns the new sprite's index, which is what drawSprite expects.
        return spriteCount - 1;
    }

    // Renders one sprite IF it's visible (within screen bounds); cameraX and cameraY are the
    // 16.16 camera offsets on x and y.
    // The sprite strip image is a vertical strip; frameOffsets[] selects which
    // vertical chunk to display as the current animation frame.
    public final void drawSprite(Graphics g, int sprite, int cameraX, int cameraY) {
        int base = sprite * 15;
        // The animation advances on every call, even when the sprite turns out to be off screen.
        sprites[base + 7] += sprites[base + 8];
        // When the image index changed, reload the frame size and restart the animation at frame
        // 0.
        if(sprites[base + 13] != sprites[base + 6]) {
            sprites[base + 4] = images[sprites[base + 6]].getWidth();
            sprites[base + 5] = imageHeights[sprites[base + 6]];
            sprites[base + 13] = sprites[base + 6];
            sprites[base + 7] = 0;
        }
        // Subtract the 16.16 camera offset and drop the fraction to get screen pixels.
        int x = (sprites[base + 0] - cameraX) >> 16;
        int y = (sprites[base + 1] - cameraY) >> 16;
        // Fully off screen: clear the visible flag 0x10000 and draw nothing.
        if(x + sprites[base + 4] < 0 || x > screenWidth || y + sprites[base + 5] < 0 || y > screenHeight) {
            sprites[base + 9] &= ~0x10000;
            return;
        }
        sprites[base + 9] |= 0x10000;
        // The integer part of the counter picks the position in the frame list; for example, a
        // counter of 0x38000 with 4 frames gives position 3.
        int position = (sprites[base + 7] >> 16) % frameOffsets[sprites[base + 13]].length;
        byte frame = frameOffsets[sprites[base + 13]][position];
        // The clip limits drawing to one frame cell, and the strip is drawn shifted up by frame *
        // height so only that frame shows.
        g.setClip(x, y, sprites[base + 4], sprites[base + 5]);
        g.drawImage(images[sprites[base + 6]], x, y - frame * sprites[base + 5], Graphics.TOP | Graphics.LEFT);
    }

    // -----------------------------------------------------------------------
    // High-Score Storage / Loading
    // -----------------------------------------------------------------------
    private void serializeEntries(byte data[]) {
        // Record layout: for each entry, 8 characters of 4 bytes each plus a 4-byte value (36
        // bytes), then the 4-byte questionIndex; for 5 entries that is 184 bytes.
        int offset = 0;
        for(int entry = 0; entry < entryNames.length; entry++) {
            int index;
            for(index = 0; index < entryNames[entry].length(); index++) {
                char c = entryNames[entry].charAt(index);
                // A char is 16 bits, so the top two of the four bytes are always zero.
                data[offset++] = (byte)(c >> 24);
                data[offset++] = (byte)(c >> 16);
                data[offset++] = (byte)(c >> 8);
                data[offset++] = (byte)c;
            }
            // Names shorter than 8 characters are padded with zero cells, which loadRecords drops
            // when reading.
            for(; index < 8; index++) {
                data[offset++] = 0;
                data[offset++] = 0;
                data[offset++] = 0;
                data[offset++] = 0;
            }
            int value = entryValues[entry];
            data[offset++] = (byte)(value >> 24);
            data[offset++] = (byte)(value >> 16);
            data[offset++] = (byte)(value >> 8);
            data[offset++] = (byte)value;
        }

        data[offset++] = (byte)(questionIndex >> 24);
        data[offset++] = (byte)(questionIndex >> 16);
        data[offset++] = (byte)(questionIndex >> 8);
        data[offset] = (byte)questionIndex;
    }

    // Opens (or creates) the record store; loads the high score entries into
    // the text table.  If insertNewEntry is true, the current player's new score is
    // inserted into the sorted list (if it beats any existing entry).
    public final void loadRecords(boolean insertNewEntry) {
        storeError = false;
        // Buffer sized to the layout used by serializeEntries: 36 bytes per entry plus 4.
        byte data[] = new byte[entryNames.length * 9 * 4 + 4];
        RecordStore store;
        try {
            // Opened without creating it first; if that fails, the store is created and the
            // current in-memory table is written to it as its first record.
            store = RecordStore.openRecordStore(recordStoreName, false);
        }
        catch(RecordStoreException e) {
            store = null;
        }
        if(store == null) {
            try {
                store = RecordStore.openRecordStore(recordStoreName, true);
                serializeEntries(data);
                store.addRecord(data, 0, data.length);
            }
            catch(RecordStoreException e) {
                // A store that opened before addRecord failed is closed again.
                try {
                    if(store != null)
                        store.closeRecordStore();
                }
                catch(RecordStoreException e1) { }
                store = null;
                // storeError set here means nothing was stored; the defaults already in entryNames
                // and entryValues are still copied into textTable below.
                storeError = true;
            }
        }
        try {
            if(store != null) {
                // The table always lives in record 1.
                store.getRecord(1, data, 0);
                int offset = 0;
                for(int entry = 0; entry < entryNames.length; entry++) {
                    StringBuffer buffer = new StringBuffer();
                    for(int cell = 0; cell < 8; cell++) {
                        char c;
                        // Rebuilds each character from four big-endian bytes and skips zero
                        // padding cells.
                        if((c = (char)((data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16 | (data[offset++] & 0xff) << 8 | data[offset++] & 0xff)) != 0)
                            buffer.append(c);
                    }

                    entryNames[entry] = buffer.toString();
                    entryValues[entry] = (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16 | (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
                }

                // questionIndex is read from the store only while it is still -1, so later calls keep
                // the value already in memory.
                if(questionIndex == -1)
                    questionIndex = (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16 | (data[offset++] & 0xff) << 8 | data[offset] & 0xff;
                if(insertNewEntry) {
                    // Find the last entry from the bottom that is strictly greater than the new
                    // value; the new entry goes just below it. Example: scores [50, 30, 10] and
                    // new 30 gives position 1, so the result is [50, new 30, old 30] and 10 falls
                    // off.
                    int position = 0;
                    for(int entry = entryNames.length - 1; entry >= 0; entry--) {
                        if(entryValues[entry] > newEntryValue) {
                            position = entry + 1;
                            break;
                        }
                    }

                    // If every entry is greater, the position equals the table length and the new
                    // score is not inserted.
                    if(position <= entryNames.length - 1) {
                        // Shift entries down one place from the insert position; the last entry is
                        // overwritten.
                        for(int entry = entryNames.length - 2; entry >= position; entry--) {
                            entryValues[entry + 1] = entryValues[entry];
                            entryNames[entry + 1] = entryNames[entry];
                        }

                        entryValues[position] = newEntryValue;
                        entryNames[position] = newEntryName;
                    }
                }
                // The record is written back on every successful open, even when insertNewEntry is
                // false.
                serializeEntries(data);
                store.setRecord(1, data, 0, data.length);
                store.closeRecordStore();
            }
        }
        catch(RecordStoreException e) {
            storeError = true;
            // A failed read or write leaves the store open; it is closed here.
            try {
                store.closeRecordStore();
            }
            catch(RecordStoreException e1) { }
        }
        // Copies names and values into the score slots that follow the global strings in
        // textTable.
        for(int entry = 0; entry < entryNames.length; entry++) {
            textTable[stringCount + entry * 2] = entryNames[entry];
            textTable[stringCount + 1 + entry * 2] = Integer.toString(entryValues[entry]);
        }
    }

    // Loads one sprite/background image described by a DataReader entry.
    // Each "image" can have a vertical animation strip: frameOffsets[] stores
    // the frame offsets along Y (units = frame height).
    public final void loadImage(DataReader reader, int index) {
        // Entry layout: frame height as an int, image path, a byte holding the frame count, then
        // that many frame numbers.
        imageHeights[index] = reader.readInt();
        String path = reader.readString(-1);
        frameOffsets[index] = new byte[reader.readByte()];
        reader.readFully(frameOffsets[index]);
        // Up to 10 attempts; after each OutOfMemoryError memory is collected, and the tenth
        // failure is rethrown.
        for(int attempt = 0; attempt < 10; attempt++) {
            try {
                images[index] = Image.createImage(path);
                System.gc();
                Thread.yield();
                return;
            }
            catch(OutOfMemoryError error) {
                collectGarbage();
                if(attempt != 9)
                    continue;
                throw error;
            }
            catch(IOException e) {
                // A missing or unreadable image is turned into an Error, which stops loading.
                throw new Error(e.getMessage());
            }
        }
    }

    // Forces GC, waiting until free memory increases (up to 10 attempts).
    public final void collectGarbage() {
        try {
            Runtime runtime = Runtime.getRuntime();
            long freeBefore = runtime.freeMemory();
            // At most 10 rounds of about 10 ms each; stops early once free memory has grown or the
            // game has stopped running.
            for(int round = 0; round < 10; round++) {
                System.gc();
                Thread.sleep(10L);
                Thread.yield();
                if(!running || runtime.freeMemory() > freeBefore)
                    break;
            }

        }
        catch(InterruptedException e) { }
    }

    // Linear-congruential random number (Numerical Recipes constants).
    public final int nextRandom() {
        randomSeed = randomSeed * 0x19660d + 0x3c6ef35f;
        // Negative results are flipped so callers can use % to get an index, as stage 6 does with
        // the question count.
        if(randomSeed < 0)
            randomSeed = -randomSeed;
        return randomSeed;
    }

    // Draws the first global image at the bottom centre while subState is 0.
    private void drawFooterLogo(Graphics g) {
        // The clip is reset first, because sprites leave it set to their last frame cell.
        g.setClip(0, 0, screenWidth, screenHeight);
        if(subState == 0)
            g.drawImage(globalImages[subState], screenWidth >> 1, screenHeight - 9, Graphics.HCENTER | Graphics.VCENTER);
    }

    // -----------------------------------------------------------------------
    // render() — called once per canvas paint
    //   1. Shift the input masks: keyMask -> prevKeyMask, inputMask -> keyMask,
    //      heldInputMask -> inputMask
    //   2. Run the current stage (loading, scene update, dialog, intro)
    // -----------------------------------------------------------------------
    public final void render(Graphics graphics) {
        // The three masks are shifted together while the canvas lock is held, so they move as one
        // step; the result is that keyMask & ~prevKeyMask gives the keys newly pressed this frame.
        synchronized(canvas) {
            inputLatched = true;
            prevKeyMask = keyMask;
            keyMask = inputMask;
            inputMask = heldInputMask;
        }
        // While the canvas is hidden the masks still shift, but no stage runs.
        if(!canvas.isShown())
            return;

        screenHeight = canvas.getHeight();
        screenWidth = canvas.getWidth();
        switch(stage) {
        case 0: // Load assets for the current scene (via its loadMenuPath() method)
            // The new-entry name is reset for each scene.
            newEntryName = " ";
            // The scene's data file is a list of sections, each starting with a tag string: "gfx"
            // holds images, "str" holds strings, "end" ends the list, and any other tag is
            // skipped.
            DataReader reader = new DataReader(currentScene.loadMenuPath(this));
            boolean done = false;
            while(!done) {
                String tag = reader.readString(-1);
                if(tag.equals("gfx")) {
                    imageCount = reader.readInt();
                    images = new Image[imageCount];
                    imageHeights = new int[imageCount];
                    frameOffsets = new byte[imageCount][];
                    for(int i = 0; i < imageCount; i++) {
                        // If the game stops during loading, the images already loaded are dropped
                        // and the section ends early.
                        if(!running) {
                            for(int j = 0; j < i; j++) {
                                images[j] = null;
                                frameOffsets[j] = null;
                            }

                            break;
                        }
                        loadImage(reader, i);
                    }

                } else
                if(tag.equals("str")) {
                    int count = reader.readInt();
                    strings = new String[count];
                    for(int index = 0; index < count; index++)
                        strings[index] = reader.readUTF();

                } else
                if(tag.equals("end"))
                    done = true;
                // Collect memory after every section, so large image sets do not pile up.
                collectGarbage();
            }
            reader.close();
            menuQuestionEnabled = true;
            subState = -1;
            // subMode 4 lets stage 1 open the dialog; subState -1 starts with no dialog page
            // active.
            subMode = 4;
            currentScene.layout();
            collectGarbage();
            // Assets are loaded in one frame; stage 1 starts updating on the next frame.
            stage = 1;
            return;

        case 1: // Main update tick -> delegate to GameScreen.update().
                // Also handles music-toggle hotkey (key mask 0x200).
                if(menuQuestionEnabled && subMode == 4 && (keyMask & ~prevKeyMask & 0x100) != 0) {
                    showDialog(textColors, 0x10001, screenWidth, screenHeight, Graphics.HCENTER | Graphics.VCENTER, true);
                    stage = 5;
                }
                // The scene returns itself to keep running, another scene to switch to, or null to
                // end.
                nextScene = currentScene.update(graphics);
                if(nextScene != currentScene) {
                    if(nextScene != null) {
                        // Paint the loading text now, because the next two stages block while
                        // assets are released and loaded.
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0);
                        graphics.drawString(loadingText, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                    }
                    stage = 2;
                } else {
                    drawFooterLogo(graphics);
                }
                // A new press of 0x200 toggles music; when it is turned back on, applyPause(false)
                // restarts the current track through playTrack.
                if((keyMask & ~prevKeyMask & 0x200) != 0) {
                    musicEnabled = !musicEnabled;
                    applyPause(!musicEnabled);
                }
                return;

        case 2: // Clean up assets and switch to the next scene (or stop at stage -1)
            // Every asset reference is dropped and memory collected before the next scene loads,
            // so old and new assets are never held together.
            currentScene = null;
            strings = null;
            spriteCount = 0;
            images = null;
            frameOffsets = null;
            imageHeights = null;
            imageCount = 0;
            collectGarbage();
            if(nextScene != null) {
                currentScene = nextScene;
                stage = 0;
            } else {
                stage = -1;
            }
            return;

        case 5: // Dialog shown over the current scene; wait for an answer.
            // updateDialog result 2 goes back to the scene, 1 leaves for a new menu scene, and 0
            // keeps the dialog open.
            int result = updateDialog(graphics, screenWidth >> 1, screenHeight >> 1);
            if(result == 2) {
                closeDialog();
                stage = 1;
                return;
            }
            if(result == 1) {
                closeDialog();
                nextScene = new MenuScreen();
                stage = 2;
                return;
            }
            // buildDialog sets transitionFrames to 2, so this branch runs for the two frames after
            // each page is built.
            if(transitionFrames > 0) {
                // Redraw the scene under the dialog for the first frames.
                transitionFrames--;
                currentScene.render(graphics, true);
                drawFooterLogo(graphics);
                return;
            }
            return;

        case 6:
            initMusic();
            // Builds the CRC-32 table with the reflected polynomial 0xedb88320; the & 0x7fffffff
            // makes the shift unsigned.
            for(int n = 0; n < 256; n++) {
                int crc = n;
                for(int bit = 8; bit > 0; bit--)
                    crc = crc >> 1 & 0x7fffffff ^ ((crc & 1) == 0 ? 0 : 0xedb88320);

                crcTable[n] = crc;
            }
            // Font file layout: glyph height, glyph count, two shorts per glyph (bitmap offset and
            // width), bitmap length, then the bitmap bytes.
            DataReader fontReader = new DataReader("/gfx/font.pcf");
            glyphHeight = fontReader.readShort();
            lineHeight = (short)(glyphHeight + 1);
            glyphTable = new short[fontReader.readShort() * 2];
            for(int i = 0; i < glyphTable.length; i++)
                glyphTable[i] = fontReader.readShort();

            glyphBitmap = new byte[fontReader.readShort()];
            fontReader.readFully(glyphBitmap);
            fontReader.close();
            questionIndex = -1;
            // Score rows that fit below three lines of heading, rounded down to 20, 15, 10 or 5;
            // for example, a height of 208 with lineHeight 10 gives 17, which becomes 15. A value
            // of 5 or less is kept as it is.
            int rows = (screenHeight - lineHeight * 3) / lineHeight;
            if(rows > 20)
                rows = 20;
            else
            if(rows > 15)
                rows = 15;
            else
            if(rows > 10)
                rows = 10;
            else
            if(rows > 5)
                rows = 5;
            entryNames = new String[rows];
            entryValues = new int[rows];
            recordSlots = rows * 2;
            // Global.bin layout: image count, image paths, string count, then the strings in UTF
            // format.
            DataReader globalReader = new DataReader(languagePath + "/Global.bin");
            int globalImageCount = globalReader.readInt();
            globalImages = new Image[globalImageCount];
            for(int i = 0; i < globalImageCount; i++)
                try {
                    // An image that fails to load stays null in globalImages.
                    globalImages[i] = Image.createImage(globalReader.readString(-1));
                }
                catch(IOException e) { }

            stringCount = globalReader.readInt();
            // Space for the global strings plus the name and value slots of each score entry.
            textTable = new String[stringCount + recordSlots];
            for(int i = 0; i < stringCount; i++)
                textTable[i] = globalReader.readUTF();
            globalReader.close();

            // Default table: names AAA, BBB, CCC and so on, all with a score of 0. These are
            // written to a new store, or replaced by what is already stored.
            int entries = recordSlots >> 1;
            StringBuffer buffer = new StringBuffer("AAA");
            for(int entry = 0; entry < entries; entry++) {
                entryNames[entry] = new String(buffer);
                buffer.setCharAt(0, (char)(buffer.charAt(0) + 1));
                buffer.setCharAt(1, (char)(buffer.charAt(1) + 1));
                buffer.setCharAt(2, (char)(buffer.charAt(2) + 1));
                entryValues[entry] = 0;
                textTable[stringCount + entry * 2] = entryNames[entry];
                textTable[stringCount + 1 + entry * 2] = Integer.toString(entryValues[entry]);
            }

            loadRecords(false);
            // A new store holds questionIndex -1, so the first run, or a failed store, picks a random
            // question index.
            if(storeError || questionIndex == -1)
                questionIndex = nextRandom() % QuizData.questions.length;
            collectGarbage();
            // There is no return, so the intro stage below starts in this same frame.
            stage = 8;

        case 8: // Intro logos, 20 frames each, then the loading text
            if(introIndex < logoPaths.length)
            {
                // A timer of 0 means the next logo must be loaded; this frame only loads it. If
                // loading fails, the remaining logos are skipped.
                if(logoTimer <= 0L) {
                    try {
                        logoImage = Image.createImage(logoPaths[introIndex]);
                    }
                    catch(IOException e) {
                        logoImage = null;
                        introIndex = logoPaths.length + 1;
                    }
                    logoTimer = 20L;
                    return;
                }
                if(logoImage != null) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    // Each logo stays for 20 frames, about one second at the 50 ms pace, before
                    // introIndex moves on.
                    logoTimer--;
                    if(logoTimer <= 0L)
                        introIndex++;
                }
                return;
            }
            // After the logos, show the loading text for one frame; then stage 0 loads the menu
            // assets.
            logoImage = null;
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.drawString(loadingText, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            stage = 0;
            return;

        case 7: // Show the loading text, then initialise on the next frame
            // The loading text is painted one frame before the blocking setup in stage 6, so it is
            // visible while that setup runs.
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.drawString(loadingText, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            stage = 6;
            return;

        default:
            break;
        }
    }

    // =======================================================================
    // CRC32 for PNG chunks
    // =======================================================================
    private void writeChecksum(int offset, int length) {
        // Standard CRC-32 over length bytes starting at offset: the register starts at -1 and is
        // inverted at the end. The result is written big-endian right after the bytes, as each PNG
        // chunk requires.
        int crc = -1;
        for(int n = 0; n < length; n++)
            crc = crc >> 8 & 0xffffff ^ crcTable[(imageBytes[n + offset] ^ crc) & 0xff];

        writeInt(~crc, offset + length);
    }

    /**
     * A width or height of -1 means the full screen width, or the screen height less 17. The
     * scene's sub-state is saved so closing the dialog can restore it.
     */
    public final void showDialog(int colors[], int stringId, int width, int height, int anchor, boolean autoClose) {
        savedSubState = subState;
        savedSubMode = subMode;
        dialogStringId = stringId;
        pageIndex = 0;
        dialogColors = new int[colors.length];
        dialogAnchor = anchor;
        dialogAutoClose = autoClose;
        if(width == -1)
            width = screenWidth;
        if(height == -1)
            height = screenHeight - 17;
        dialogWidth = width;
        dialogHeight = height;
        System.arraycopy(colors, 0, dialogColors, 0, colors.length);
        buildDialog();
    }

    private void buildDialog() {
        // Each newly built page restarts the two frames of scene redraw in stage 5.
        transitionFrames = 2;
        dialogImage = null;
        // letterSpacing is forced to 1 while the page is built, so measuring and drawing the text
        // use the same spacing.
        letterSpacing = 1;
        dialogImage = createDialogImage(dialogColors, dialogStringId, dialogWidth, dialogHeight, dialogAnchor);
        letterSpacing = 1;
        // An auto-close dialog responds to keys 0x2000 and 0x8000; a paged dialog uses subState 0
        // and moves to the next page on 0x10.
        if(dialogAutoClose) {
            subMode = 6;
            subState = 7;
        } else {
            subState = 0;
            subMode = -1;
        }
    }

    // One frame of dialog logic; returns 0 while still open, 1 to leave to
    // the menu (or after the last page), 2 to resume the current scene.
    public final int updateDialog(Graphics g, int x, int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if(dialogImage != null) {
            // With the VCENTER bit in the anchor, the image is drawn 8 pixels higher.
            if((dialogAnchor & Graphics.VCENTER) != 0)
                g.drawImage(dialogImage, x, y - 8, dialogAnchor);
            else
                g.drawImage(dialogImage, x, y, dialogAnchor);
            if(subState == 7 && (keyMask & ~prevKeyMask & 0x2000) != 0) {
                subState = savedSubState;
                subMode = savedSubMode;
                return 1;
            }
            if(subMode == 6 && (keyMask & ~prevKeyMask & 0x8000) != 0) {
                subState = savedSubState;
                subMode = savedSubMode;
                return 2;
            }
            // Only paged dialogs reach this branch, because auto-close dialogs have subState 7.
            // After the last page pageIndex is -1 and the dialog ends with 1; otherwise the next
            // page is built.
            if((subState == 0 || subState == 1) && (keyMask & ~prevKeyMask & 0x10) != 0) {
                subState = -1;
                if(pageIndex == -1) {
                    subState = savedSubState;
                    subMode = savedSubMode;
                    return 1;
                } else {
                    buildDialog();
                    return 0;
                }
            }
        }
        return 0;
    }

    public final void closeDialog() {
        // Dropping the image and collecting memory frees the decoded dialog bitmap at once.
        dialogImage = null;
        dialogStringId = -1;
        collectGarbage();
    }

    // -----------------------------------------------------------------------
    // Dialog image generation (via hand-built PNG)
    // -----------------------------------------------------------------------
    public final Image createDialogImage(int colors[], int stringId, int maxWidth, int maxHeight, int align) {
        // Palette of four RGB entries (12 bytes) matching the four values of a 2-bit pixel;
        // createPngImage makes entry 0 transparent.
        byte palette[] = new byte[12];
        palette[0] = (byte)(colors[0] >> 16 & 0xff);
        palette[1] = (byte)(colors[0] >> 8 & 0xff);
        palette[2] = (byte)(colors[0] & 0xff);
        palette[3] = (byte)(colors[1] >> 16 & 0xff);
        palette[4] = (byte)(colors[1] >> 8 & 0xff);
        palette[5] = (byte)(colors[1] & 0xff);
        palette[6] = (byte)(colors[2] >> 16 & 0xff);
        palette[7] = (byte)(colors[2] >> 8 & 0xff);
        palette[8] = (byte)(colors[2] & 0xff);
        palette[9] = (byte)(colors[3] >> 16 & 0xff);
        palette[10] = (byte)(colors[3] >> 8 & 0xff);
        palette[11] = (byte)(colors[3] & 0xff);
        // With no dialog open, the text is built as a single first page using the alignment align,
        // and paging state is left alone.
        if(dialogStringId < 0) {
            if((stringId & 0x10000) == 0)
                return createPngImage(wrapText(strings[stringId], maxWidth, maxHeight), 0, align, palette);
            return createPngImage(wrapText(textTable[stringId & 0xffff], maxWidth, maxHeight), 0, align, palette);
        }
        Image image;
        // An open dialog builds page pageIndex centred, then stores where the next page starts,
        // or -1.
        if((dialogStringId & 0x10000) == 0)
            image = createPngImage(wrapText(strings[stringId], maxWidth, maxHeight), pageIndex, Graphics.HCENTER | Graphics.VCENTER, palette);
        else
            image = createPngImage(wrapText(textTable[dialogStringId & 0xffff], maxWidth, maxHeight), pageIndex, Graphics.HCENTER | Graphics.VCENTER, palette);
        pageIndex = resumeIndex;
        return image;
    }

    private void writeInt(int value, int offset) {
        // Big-endian int write at byte offset, as PNG requires.
        imageBytes[offset + 3] = (byte)value;
        imageBytes[offset + 2] = (byte)(value >> 8);
        imageBytes[offset + 1] = (byte)(value >> 16);
        imageBytes[offset] = (byte)(value >> 24);
    }

    // -----------------------------------------------------------------------
    // createPngImage() — Builds a 2-bit indexed PNG in memory (IHDR, PLTE,
    // tRNS, IDAT as a single stored deflate block, IEND, each with its CRC)
    // holding one page of wrapped text, starting at line pair "page".
    // "align" selects left, centred (HCENTER) or right (RIGHT) alignment of each line.
    // -----------------------------------------------------------------------
    public final Image createPngImage(Vector vector, int page, int align, byte palette[]) {
        int maxWidth = 0;
        int height = 0;
        int index;
        // Measure the page: from pair page * 2 up to the next null separator or the end, keep the
        // widest line and add one lineHeight per line.
        for(int i = index = page << 1; i < vector.size() && vector.elementAt(i) != null; i += 2) {
            int width;
            if((width = ((Integer)vector.elementAt(i + 1)).intValue()) > maxWidth)
                maxWidth = width;
            height += lineHeight;
        }

        // Example: maxWidth 50 gives (53 >> 2) + 1 = 14 bytes per row.
        int rowBytes = (maxWidth + 3 >> 2) + 1;   // 4 pixels per byte plus the filter byte
        // 23 bytes of IDAT overhead: length, type, 2-byte zlib header, 5-byte stored block header,
        // Adler-32 and CRC.
        int chunkLength = 23 + rowBytes * height;
        // 85 bytes of fixed parts for a 12-byte palette: 8 signature, 25 IHDR, 24 PLTE, 16 tRNS
        // and 12 IEND.
        int total = 85 + chunkLength;
        if(imageBytes == null) {
            imageBytes = new byte[total];
        } else
        if(imageBytes.length < total)
            imageBytes = new byte[total];
        writeInt(0x89504e47, 0);
        // Second half of the eight-byte PNG signature.
        writeInt(0x0d0a1a0a, 4);
        writeInt(13, 8);
        writeInt(0x49484452, 12);
        writeInt(maxWidth, 16);
        writeInt(height, 20);
        // Bit depth 2, colour type 3 (indexed), compression 0 and filter 0 packed into one int;
        // byte 28 is the interlace method.
        writeInt(0x02030000, 24);
        imageBytes[28] = 0;
        // The CRC covers the 4-byte type plus 13 data bytes, starting at the type field.
        writeChecksum(12, 17);
        writeInt(palette.length, 33);
        writeInt(0x504c5445, 37);
        System.arraycopy(palette, 0, imageBytes, 41, palette.length);
        writeChecksum(37, palette.length + 4);
        // offset becomes 57, the start of the tRNS chunk after the 24-byte PLTE chunk.
        int offset = 33 + (palette.length + 12);
        writeInt(4, offset);
        writeInt(0x74524e53, offset + 4);
        // Alpha values 0, 255, 255, 255, so palette entry 0, the background, is transparent.
        writeInt(0xffffff, offset + 8);
        writeChecksum(offset + 4, 8);
        offset += 16;
        int dataLength = rowBytes * height;
        writeInt(chunkLength - 12, offset);
        writeInt(0x49444154, offset + 4);
        // zlib header, then one final stored (uncompressed) deflate block with its length and its
        // one's complement, both little-endian.
        imageBytes[offset + 8] = 120;
        imageBytes[offset + 9] = 1;
        imageBytes[offset + 10] = 1;
        imageBytes[offset + 12] = (byte)(dataLength >> 8);
        imageBytes[offset + 11] = (byte)dataLength;
        imageBytes[offset + 14] = (byte)(~dataLength >> 8);
        imageBytes[offset + 13] = (byte)~dataLength;
        int dataEnd = dataLength + (offset + 15);
        // Zeroing gives every row filter byte 0 (none) and every pixel index 0, the transparent
        // background.
        for(int i = offset + 15; i < dataEnd; i++)
            imageBytes[i] = 0;

        int size = vector.size();
        int y = 0;
        int mode = align & 0xd;
        while(index < size)
        {
            String s;
            // A null string marks the page end; its width slot is skipped so index points at the
            // first pair of the next page.
            if((s = (String)vector.elementAt(index++)) == null)
            {
                index++;
                break;
            }
            int width = ((Integer)vector.elementAt(index++)).intValue();
            if(mode == Graphics.RIGHT)
                drawGlyphs(s, (y * rowBytes + offset + 16 << 2) + (maxWidth - width), rowBytes);
            else
            if(mode == Graphics.HCENTER)
                drawGlyphs(s, (y * rowBytes + offset + 16 << 2) + (maxWidth - width >> 1), rowBytes);
            else
                drawGlyphs(s, y * rowBytes + offset + 16 << 2, rowBytes);
            y += lineHeight;
        }

        // Example: for pairs [a, b, null, c], page 0 stops with index 6, so resumeIndex is 3 and
        // the next page starts at c.
        if(index == size)
            resumeIndex = -1;
        else
            resumeIndex = index >> 1;
        // Adler-32 over the stored data, required at the end of the zlib stream.
        int adlerA = 1;
        int adlerB = 0;
        for(int i = offset + 15; i < dataEnd; i++)
        {
            adlerA = (adlerA + (imageBytes[i] & 0xff)) % 65521;
            adlerB = (adlerB + adlerA) % 65521;
        }

        writeInt(adlerB << 16 | adlerA, offset + chunkLength - 8);
        // The IDAT CRC covers the type and all data bytes, meaning everything except the length
        // and the CRC itself.
        writeChecksum(offset + 4, chunkLength - 8);
        int endOffset = offset + chunkLength;
        writeInt(0, endOffset);
        writeInt(0x49454e44, endOffset + 4);
        writeChecksum(endOffset + 4, 4);
        Image image = null;
        // Decoding is retried up to 10 times with memory collection between attempts; null is
        // returned if every attempt fails.
        for(int attempt = 0; attempt < 10;)
        {
            try {
                image = Image.createImage(imageBytes, 0, total);
            }
            catch(Exception e) {
                collectGarbage();
                attempt++;
                continue;
            }
            catch(OutOfMemoryError e) {
                collectGarbage();
                attempt++;
                continue;
            }
            break;
        }

        return image;
    }

    // Paints one line of text from the 2-bit glyph bitmap into the PNG pixel
    // data, starting at pixel index x; stride is the row length in bytes.
    //   negative letterSpacing : fixed cell of -letterSpacing pixels, glyph centred
    //   otherwise              : advance by glyph width + letterSpacing
    private void drawGlyphs(String s, int x, int stride) {
        for(int k = 0; k < s.length(); k++) {
            // Glyph table index for the character; characters start at space (32).
            int glyph = s.charAt(k) - 32 << 1;
            int byteWidth = glyphTable[glyph + 1] + 3 >> 2;
            int shift;
            int dest;
            if(letterSpacing < 0)
            {
                // Fixed-cell mode centres the glyph in a cell of -letterSpacing pixels; for
                // example, a 4-pixel glyph in an 8-pixel cell starts 2 pixels in.
                int start = (-letterSpacing - glyphTable[glyph + 1] >> 1) + x;
                // Pixels are 2 bits each, most significant first, so pixel x & 3 within a byte
                // needs the source moved right by 2 * (x & 3). Example: x & 3 = 1 gives shift 6,
                // and 0xC0 << 6 >> 8 = 0x30, the second pixel.
                shift = 8 - ((start & 3) << 1);
                dest = start >> 2;
                x += -letterSpacing;
            } else
            {
                shift = 8 - ((x & 3) << 1);
                dest = x >> 2;
                x += glyphTable[glyph + 1] + letterSpacing;
            }
            int src = glyphTable[glyph];
            for(int row = 0; row < glyphHeight; row++)
            {
                int carry = 0;
                int col;
                for(col = 0; col < byteWidth; col++)
                {
                    // A 16-bit window carries the bits shifted out of one source byte into the
                    // next destination byte.
                    int value = carry << 8 | (glyphBitmap[src++] & 0xff) << shift;
                    // OR keeps pixels already written by a neighbouring glyph that shares this
                    // byte.
                    imageBytes[dest + col] |= (byte)(value >> 8);
                    carry = value;
                }

                // Stores the bits left over from the row's last source byte in the byte just past
                // the glyph.
                imageBytes[dest + col] = (byte)carry;
                dest += stride;
            }
        }
    }

    // Adds the substring with carriage returns removed, followed by its width.
    private void addLine(Vector vector, String s, int start, int end, int width) {
        StringBuffer buffer = new StringBuffer(s.substring(start, end));
        // Removes the '\r' page-split marks so they are never looked up as glyphs.
        for(int index = 0; index < buffer.length();) {
            if(buffer.charAt(index) == '\r')
                buffer.deleteCharAt(index);
            else
                index++;
        }

        vector.addElement(buffer.toString());
        // The width is stored next to the string; createPngImage reads it back as an Integer.
        vector.addElement(new Integer(width));
    }

    // -----------------------------------------------------------------------
    // wrapText() — Word-wrap text into a Vector of (String, width) pairs.
    // Special control characters:
    //   '\r'  : marks a point where a page may be split
    //   '\n'  : line break
    //   '\f'  : page break (adds null marker)
    // When the wrapped height exceeds maxHeight, a page break (null marker) is
    // added; if the text since the last '\r' fits, the page is cut there and
    // wrapping resumes after the '\r'.
    // -----------------------------------------------------------------------
    public final Vector wrapText(String s, int maxWidth, int maxHeight) {
        Vector vector = new Vector(2, 2);
        int pos = 0;
        int length = s.length();
        int width = 0;
        int lineStart = 0;
        int breakPos = 0;
        int breakWidth = 0;
        // Height starts at one line, because the line being built already counts.
        int height = lineHeight;
        int markIndex = -1;
        int markPos = 0;
        int markLength = 0;
        while(pos != length)
        {
            char c;
            if((c = s.charAt(pos++)) == '\r')
            {
                // Remember where a page may be cut: the pair index the current line will take, the
                // position to resume from, and how many characters of that line come before the
                // mark.
                markIndex = vector.size();
                markPos = pos;
                markLength = (pos - 1) - lineStart;
            } else
            if(c == '\n')
            {
                // An explicit line break adds the current line and starts a new one after the
                // '\n'.
                addLine(vector, s, lineStart, pos - 1, width);
                lineStart = pos;
                breakPos = pos;
                width = 0;
                breakWidth = 0;
                height += lineHeight;
            } else
            if(c == '\f')
            {
                addLine(vector, s, lineStart, pos - 1, width);
                // A form feed adds the current line and then a null marker with width 0, which
                // createPngImage treats as the page end; the page height and split mark are reset.
                vector.addElement(null);
                vector.addElement(new Integer(0));
                lineStart = pos;
                breakPos = pos;
                width = 0;
                breakWidth = 0;
                height = lineHeight;
                markIndex = -1;
            } else
            {
                // Each character widens the line by a fixed cell, or by its glyph width plus the
                // spacing.
                if(letterSpacing < 0)
                    width += -letterSpacing;
                else
                    width += glyphTable[(c - 32 << 1) + 1] + letterSpacing;
                // On overflow, add the line up to the last space and rewind pos so the characters
                // after that space are measured again on the next line. In fixed-cell mode the
                // width recorded is the current width less one cell.
                if(width > maxWidth)
                {
                    if(letterSpacing < 0)
                        addLine(vector, s, lineStart, breakPos, width + letterSpacing);
                    else
                        addLine(vector, s, lineStart, breakPos, breakWidth);
                    breakPos++;
                    pos = breakPos;
                    lineStart = breakPos;
                    width = 0;
                    breakWidth = 0;
                    height += lineHeight;
                } else
                if(c == ' ')
                {
                    // The width up to the space, without the space itself, becomes the width of a
                    // line broken here.
                    breakWidth = width - (glyphTable[(c - 32 << 1) + 1] + letterSpacing);
                    breakPos = pos - 1;
                }
            }
            // When the page is full, cut at the last '\r' mark if the lines from the mark onward
            // fit in one page height; the marked line is shortened to its text before the mark and
            // wrapping restarts just after it.
            if(height > maxHeight)
            {
                int markHeight = (vector.size() - markIndex >> 1) * lineHeight;
                if(markIndex != -1 && markHeight < maxHeight)
                {
                    // Drop the lines added after the marked one, keeping only its string and width
                    // pair.
                    vector.setSize(markIndex + 2);
                    String s1 = (String)vector.elementAt(markIndex);
                    String s2 = s1.substring(0, markLength);
                    vector.setElementAt(s2, markIndex);
                    int cutWidth = 0;
                    // Recompute the shortened line's width from the glyph table.
                    for(markLength = 0; markLength < s2.length(); markLength++)
                    {
                        char c1 = s2.charAt(markLength);
                        cutWidth += glyphTable[(c1 - 32 << 1) + 1] + letterSpacing;
                    }

                    vector.setElementAt(new Integer(cutWidth), markIndex + 1);
                    markIndex = -1;
                    pos = markPos;
                    lineStart = markPos;
                    breakPos = markPos;
                    width = 0;
                    breakWidth = 0;
                }
                // Either way a null page separator is added and the new page starts with one line
                // of height.
                vector.addElement(null);
                vector.addElement(new Integer(0));
                height = lineHeight;
            }
        }
        // Text after the last break is added as the final line, unless it is empty.
        if(width != 0)
        {
            addLine(vector, s, lineStart, length, width);
        }
        // Trims spare capacity, since the vector is kept only as long as the image is being built.
        vector.trimToSize();
        return vector;
    }
}
