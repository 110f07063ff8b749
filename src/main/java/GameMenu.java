/*
 * Loads the game's text, resource index and saved settings, and runs a scrollable menu that other
 * code opens, updates and paints. init loads the string table, reads the resource index, sets
 * default settings and scores, then overlays any stored record and writes it back. Resource bytes
 * come through openResource and readByte, which share one stream, bin number and position, so only
 * one resource can be read at a time and closeStream ends each read. openMenu sets the shared menu
 * state from a byte array whose first byte picks the menu kind. update changes the selection and
 * acts on the fire key, and paint draws the current state.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameMenu
{
    /**
     * Text table with 21 slots, of which loadStringTable fills the first 20; menu arrays hold
     * indices into it.
     */
    public static String[] strings;
    /**
     * The four resource arrays are parallel: entry i has a name, byte size, bin file number and
     * starting offset inside that bin, all read by loadIndex.
     */
    private static String[] resourceNames;
    private static int[] resourceSizes;
    private static int[] binIndices;
    private static int[] resourceOffsets;
    private static int resourceCount;
    /**
     * The stream, the position inside the current bin, the entry being read and the bin number
     * form one read cursor shared by openResource, readByte and closeStream.
     */
    private static InputStream dataStream;
    private static int chunkPos;
    private static int currentIndex;
    private static int currentBin;
    /**
     * The two sound flags hold 0 or 1, with 1 meaning off; the option labels add this value to a
     * base string index.
     */
    public static int effectsOff;
    public static int musicOff;
    public static int difficulty;
    /**
     * Eight high scores and the names on the same rows, saved as 16-bit values and 12-byte names.
     */
    public static short[] scores;
    public static String[] playerNames;
    public static Font fontLarge;
    public static Font fontMedium;
    /**
     * Byte 0 is the menu kind (0 list, 1 wrapped text, 2 score table); for kind 0 every later byte
     * is a string index, and for kind 1 byte 1 is one.
     */
    public static byte[] menuData;
    public static int selectedIndex;
    /**
     * Selection and scroll remembered when a submenu opens, so returning with resetSelection false
     * lands on the same item.
     */
    public static int savedSelectedIndex;
    public static int savedScrollOffset;
    public static int visibleRows;
    public static int scrollOffset;
    public static int topY;
    public static int textWidth;
    /**
     * Number of rows the menu can scroll through: list entries, wrapped lines, or the 8 scores.
     */
    public static byte itemCount;
    public static byte menuType;
    public static boolean showUpArrow;
    public static boolean showDownArrow;
    public static String wrappedText;
    public static String title;
    public static int titleY;
    public static Random random;
    
    public GameMenu(){
        super();
    }
    
    /**
     * Order matters: resetScores must run before loadRecords so the arrays exist to be
     * overwritten, and saveRecords afterwards creates the record on first run or rewrites the same
     * data. The loading progress counter goes up four times in all.
     */
    public static void init() {
        appendVersion();
        ++GameScreen.loadProgress;
        loadIndex("res-head.bin");
        ++GameScreen.loadProgress;
        resetScores();
        ++GameScreen.loadProgress;
        loadRecords();
        saveRecords();
        ++GameScreen.loadProgress;
    }
    
    /**
     * Appends a marker, a '||v' pair and the application version to string 15, so wrapping puts
     * the marker on its own line for paint to swap. On one platform the first '5' in string 1
     * becomes '#', and the loop stops after that one change.
     */
    public static void appendVersion() {
        loadStringTable("tx");
        GameMenu.strings[15] = GameMenu.strings[15] + "studio.example||v" + GameCanvas.midlet.getAppProperty("MIDlet-Version");
        if (GameCanvas.platform.compareTo("Nokia3650") == 0) {
            final StringBuffer patched = new StringBuffer(GameMenu.strings[1]);
            for (int i = 0; i < patched.length(); ++i) {
                if (GameMenu.strings[1].charAt(i) == '5') {
                    patched.setCharAt(i, '#');
                    GameMenu.strings[1] = patched.toString();
                    break;
                }
            }
        }
    }
    
    /**
     * Returns false if reading fails at any point; strings read before the failure stay in the new
     * array and the rest stay null. The first two bytes of the resource are skipped before the
     * first string.
     */
    private static boolean loadStringTable(final String name) {
        boolean ok = true;
        GameMenu.strings = new String[21];
        InputStream inputStream = null;
        try {
            inputStream = name.getClass().getResourceAsStream("/" + name);
            inputStream.skip(2L);
            if (inputStream == null) {
                ok = false;
            }
            else {
                for (int i = 0; i < 20; ++i) {
                    GameMenu.strings[i] = readUtf16String(inputStream);
                }
                inputStream.close();
                inputStream = null;
                System.gc();
            }
        }
        catch (Exception ex) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception closeEx) {}
            }
            ok = false;
        }
        return ok;
    }
    
    // Reads little-endian UTF-16 characters up to a NUL, tab or line break, then skips the next character.
    private static String readUtf16String(final InputStream inputStream) throws Exception {
        String str = "";
        int ch;
        // Each char is built low byte first: the bytes 0x41 and 0x00 give 'A'.
        while ((ch = inputStream.read() | inputStream.read() << 8) != 0 && ch != 9 && ch != 10 && ch != 13) {
            str = str + (char)ch;
        }
        inputStream.skip(2L);
        return str;
    }
    
    /**
     * Reads single-byte characters up to a carriage return, which is dropped, then skips one more
     * byte, so each line must end with CR LF.
     */
    private static String readLine(final InputStream inputStream) throws Exception {
        String str = "";
        char c;
        do {
            c = (char)inputStream.read();
            if (c != '\r') {
                str = str + c;
            }
        } while (c != '\r');
        inputStream.skip(1L);
        return str;
    }
    
    // Marks line breaks with '|' so that no line is wider than maxWidth.
    public static String wrapText(final String text, final Font font, final int maxWidth) {
        final StringBuffer sb = new StringBuffer(text);
        // The added '|' serves as the final break, so the last line is found by the same test as
        // the others.
        sb.append('|');
        int breakPos = 0;
        int pos = 0;
        // Each outer pass finds one line starting at lineStart; breakPos ends on the '|' that
        // closes it, and the next line starts just after that.
        for (int lineStart = 0; lineStart < sb.length(); lineStart = breakPos) {
            while (true) {
                if (pos < sb.length() && sb.charAt(pos) != ' ') {
                    // A '|' already in the text ends the line early when the text before it fits.
                    if (sb.charAt(pos) == '|' && font.substringWidth(sb.toString(), lineStart, pos - lineStart) < maxWidth) {
                        breakPos = pos;
                        break;
                    }
                }
                else {
                    // At a space or the end of the buffer, if the text from lineStart has reached
                    // maxWidth, the last remembered break point, the previous space, becomes '|';
                    // otherwise this space becomes the new candidate.
                    if (font.substringWidth(sb.toString(), lineStart, pos - lineStart) >= maxWidth || pos >= sb.length()) {
                        sb.setCharAt(breakPos, '|');
                        break;
                    }
                    breakPos = pos;
                }
                ++pos;
            }
            ++breakPos;
            pos = breakPos;
        }
        // The extra '|' closes an empty last segment, which openMenu offsets by counting from -1.
        sb.append('|');
        return sb.toString();
    }
    
    /**
     * The index is text: a count line, then for each entry a name line and three number lines
     * (size, bin, offset), each ended by CR LF. If the resource is missing the arrays keep their
     * earlier contents, and any exception is swallowed.
     */
    public static void loadIndex(final String name) {
        try {
            InputStream inputStream;
            if ((inputStream = GameCanvas.midlet.getClass().getResourceAsStream(name)) != null) {
                GameMenu.resourceCount = readInt(inputStream);
                GameMenu.resourceNames = new String[GameMenu.resourceCount];
                GameMenu.resourceSizes = new int[GameMenu.resourceCount];
                GameMenu.binIndices = new int[GameMenu.resourceCount];
                GameMenu.resourceOffsets = new int[GameMenu.resourceCount];
                for (int i = 0; i < GameMenu.resourceCount; ++i) {
                    GameMenu.resourceNames[i] = readLine(inputStream);
                    GameMenu.resourceSizes[i] = readInt(inputStream);
                    GameMenu.binIndices[i] = readInt(inputStream);
                    GameMenu.resourceOffsets[i] = readInt(inputStream);
                }
                inputStream.close();
                inputStream = null;
            }
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Parses decimal digits up to CR, then consumes the following byte: '812' CR LF gives
     * ((8*10)+1)*10+2 = 812. Any other byte before the CR is folded in as its code minus 48.
     */
    private static int readInt(final InputStream inputStream) throws Exception {
        int value = 0;
        int read;
        do {
            read = inputStream.read();
            if (read != 13) {
                value = value * 10 + read - 48;
            }
        } while (read != 13);
        inputStream.read();
        return value;
    }
    
    /**
     * Linear search by exact name; returns the first matching entry, or -1 when none matches.
     */
    private static int findEntry(final String name) {
        for (int i = 0; i < GameMenu.resourceCount; ++i) {
            if (GameMenu.resourceNames[i] != null && name.equals(GameMenu.resourceNames[i])) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Returns null when anything fails, including an unknown name, since findEntry's -1 makes the
     * array lookups in openResource throw.
     */
    public static byte[] readResource(final String name) {
        byte[] array;
        try {
            openResource(name);
            array = new byte[GameMenu.resourceSizes[GameMenu.currentIndex]];
            for (int i = 0; i < array.length; ++i) {
                array[i] = readByte();
            }
            closeStream();
        }
        catch (Exception ex) {
            return null;
        }
        return array;
    }
    
    /**
     * Opens the bin holding the entry and reads past its offset byte by byte, leaving chunkPos
     * equal to the offset so readByte knows how much of the 8192-byte bin remains.
     */
    public static void openResource(final String resource) throws Exception {
        GameMenu.currentIndex = findEntry(resource);
        GameMenu.dataStream = GameCanvas.midlet.getClass().getResourceAsStream("/bin" + GameMenu.binIndices[GameMenu.currentIndex]);
        GameMenu.currentBin = GameMenu.binIndices[GameMenu.currentIndex];
        if (GameMenu.dataStream != null) {
            for (int i = 0; i < GameMenu.resourceOffsets[GameMenu.currentIndex]; ++i) {
                GameMenu.dataStream.read();
            }
            GameMenu.chunkPos = GameMenu.resourceOffsets[GameMenu.currentIndex];
        }
    }
    
    // Data is split into 8192-byte bin files; continues in the next one when the current is used up.
    public static byte readByte() throws Exception {
        // Example: an entry of 500 bytes at offset 8000 reads 192 bytes from its bin, then the
        // other 308 from the next bin, starting at position 0.
        if (GameMenu.chunkPos != 8192) {
            ++GameMenu.chunkPos;
            return (byte)GameMenu.dataStream.read();
        }
        closeStream();
        try {
            ++GameMenu.currentBin;
            GameMenu.dataStream = GameCanvas.midlet.getClass().getResourceAsStream("/bin" + GameMenu.currentBin);
            GameMenu.chunkPos = 0;
        }
        catch (Exception ex) {}
        // The recursive call reads the first byte of the newly opened bin.
        return readByte();
    }
    
    /**
     * When no stream is open this only requests garbage collection.
     */
    public static void closeStream() throws Exception {
        if (GameMenu.dataStream != null) {
            GameMenu.dataStream.close();
            GameMenu.dataStream = null;
        }
        System.gc();
    }
    
    /**
     * Defaults: both sound flags on (0), difficulty 1, and eight default names with scores falling
     * from 700 to 50, already in descending order.
     */
    public static void resetScores() {
        GameMenu.effectsOff = 0;
        GameMenu.musicOff = 0;
        GameMenu.difficulty = 1;
        GameMenu.scores = new short[8];
        GameMenu.playerNames = new String[8];
        GameMenu.playerNames[0] = "Ann";
        GameMenu.playerNames[1] = "Bob";
        GameMenu.playerNames[2] = "Cid";
        GameMenu.playerNames[3] = "Dee";
        GameMenu.playerNames[4] = "Eve";
        GameMenu.playerNames[5] = "Fox";
        GameMenu.playerNames[6] = "Gil";
        GameMenu.playerNames[7] = "Hal";
        GameMenu.scores[0] = 700;
        GameMenu.scores[1] = 600;
        GameMenu.scores[2] = 500;
        GameMenu.scores[3] = 400;
        GameMenu.scores[4] = 300;
        GameMenu.scores[5] = 200;
        GameMenu.scores[6] = 100;
        GameMenu.scores[7] = 50;
    }
    
    /**
     * Reads record 1 into a 115-byte buffer laid out as saveRecords writes it. An empty store
     * returns true and keeps the current defaults; an open or read failure returns false and also
     * keeps them.
     */
    public static boolean loadRecords() {
        RecordStore store = null;
        final byte[] array = new byte[115];
        try {
            // Opening with true creates the store when it does not exist yet.
            store = RecordStore.openRecordStore("MH_X", true);
            if (store.getNumRecords() == 0) {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                    return true;
                }
                catch (Exception ex) {
                    return false;
                }
            }
        }
        catch (Exception ex) {
            return false;
        }
        try {
            store.getRecord(1, array, 0);
        }
        catch (Exception ex) {
            return false;
        }
        int i = 0;
        GameMenu.effectsOff = array[i++];
        GameMenu.musicOff = array[i++];
        GameMenu.difficulty = array[i++];
        for (int j = 0; j < 8; ++j) {
            final StringBuffer sb = new StringBuffer("");
            for (int k = 0; k < 12; ++k) {
                sb.append((char)array[i++]);
            }
            // Names come back with their padding, so a three-letter name returns as 12 characters
            // ending in spaces.
            GameMenu.playerNames[j] = sb.toString();
            // Scores are big-endian: the bytes 0x02 and 0xBC give 0x02BC = 700; masking the low
            // byte stops it sign-extending into the high bits.
            GameMenu.scores[j] = (short)(array[i++] << 8 | (array[i++] & 0xFF));
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    // Record layout: three setting bytes, then eight entries of a 12-character name and a 16-bit score.
    public static boolean saveRecords() {
        // 3 + 8 × (12 + 2) = 115 bytes, the same size loadRecords reads.
        final byte[] array = new byte[115];
        int pos = 0;
        array[pos++] = (byte)GameMenu.effectsOff;
        array[pos++] = (byte)GameMenu.musicOff;
        array[pos++] = (byte)GameMenu.difficulty;
        for (int i = 0; i < 8; ++i) {
            final StringBuffer sb = new StringBuffer("");
            for (int j = 0; j < 12; ++j) {
                try {
                    // Reading past the end of a shorter name throws, and the catch writes a space
                    // instead; longer names are cut at 12. Each char keeps only its low byte.
                    array[pos] = (byte)GameMenu.playerNames[i].charAt(j);
                    pos++;
                }
                catch (Exception ex) {
                    array[pos++] = 32;
                }
            }
            array[pos++] = (byte)(GameMenu.scores[i] >> 8);
            array[pos++] = (byte)(GameMenu.scores[i] & 0xFF);
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("MH_X", true);
            // A store with exactly one record is overwritten in place; otherwise a new record is
            // added, which in a new store gets id 1, the id loadRecords reads.
            if (store.getNumRecords() == 1) {
                store.setRecord(1, array, 0, array.length);
            }
            else {
                store.addRecord(array, 0, array.length);
            }
        }
        catch (Exception ex) {
            return false;
        }
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception ex) {}
            }
        }
        return true;
    }
    
    /**
     * x is the right edge: the text ends 2 pixels left of it, so a 30-pixel string at x 167 starts
     * at 135.
     */
    public static void drawStringRight(final Graphics graphics, final String s, final int outlineColor, final int textColor, int x, final int y, final Font font) {
        x = x - font.stringWidth(s) - 2;
        drawOutlinedString(graphics, s, outlineColor, textColor, x, y, font);
    }
    
    public static void drawStringCentered(final Graphics graphics, final String s, final int outlineColor, final int textColor, final int y, final Font font) {
        final int width = font.stringWidth(s);
        // Subtraction binds tighter than the shift, so this is (176 - width) / 2: a 60-pixel
        // string starts at 58, centred on a 176-pixel width.
        final int x = 176 - width >> 1;
        drawOutlinedString(graphics, s, outlineColor, textColor, x, y, font);
    }
    
    /**
     * The outline is the text drawn at the surrounding one-pixel offsets in outlineColor. Any font
     * other than fontMedium is also drawn one pixel further right, which thickens it. The outline
     * widens to match.
     */
    public static void drawOutlinedString(final Graphics graphics, final String s, final int outlineColor, final int textColor, final int x, final int y, final Font font) {
        graphics.setFont(font);
        graphics.setColor(outlineColor);
        graphics.drawString(s, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(s, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
        if (font != GameMenu.fontMedium) {
            graphics.drawString(s, x + 2, y, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        if (font != GameMenu.fontMedium) {
            graphics.drawString(s, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(textColor);
        // The text colour is drawn last so it lies on top of the outline.
        graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        if (font != GameMenu.fontMedium) {
            graphics.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Clears selection and scroll, including the saved copies, and restores the default window of
     * 4 rows and the 144-pixel wrap width used for text menus.
     */
    public static void resetMenu() {
        GameMenu.selectedIndex = 0;
        GameMenu.savedSelectedIndex = 0;
        GameMenu.savedScrollOffset = 0;
        GameMenu.scrollOffset = 0;
        GameMenu.visibleRows = 4;
        GameMenu.textWidth = 144;
    }
    
    public static void openMenu(final byte[] menuData, final int y, final int visibleRows, final boolean resetSelection, final String title, final int titleY) {
        GameMenu.title = title;
        GameMenu.titleY = titleY;
        GameMenu.menuData = menuData;
        GameMenu.visibleRows = visibleRows;
        // True saves the current position before starting the new menu at the top; false restores
        // the saved one, so returning to the main menu lands on the item that opened the submenu.
        if (resetSelection) {
            GameMenu.savedSelectedIndex = GameMenu.selectedIndex;
            GameMenu.savedScrollOffset = GameMenu.scrollOffset;
            GameMenu.selectedIndex = 0;
            GameMenu.scrollOffset = 0;
        }
        else {
            GameMenu.selectedIndex = GameMenu.savedSelectedIndex;
            GameMenu.scrollOffset = GameMenu.savedScrollOffset;
        }
        // Rows are drawn from topY, 6 pixels above the requested y, and the down arrow is placed
        // from it too.
        GameMenu.topY = y - 6;
        GameMenu.menuType = menuData[0];
        if (GameMenu.menuType == 1) {
            GameMenu.wrappedText = wrapText(GameMenu.strings[GameMenu.menuData[1]], GameMenu.fontLarge, GameMenu.textWidth);
            // The count starts at -1 because wrapText ends with an extra '|': 'ab cd' at ample
            // width wraps to 'ab cd||', two bars, one line.
            GameMenu.itemCount = -1;
            for (int i = 0; i < GameMenu.wrappedText.length(); ++i) {
                if (GameMenu.wrappedText.charAt(i) == '|') {
                    ++GameMenu.itemCount;
                }
            }
        }
        else if (GameMenu.menuType == 0) {
            // Every byte after the kind byte is one entry.
            GameMenu.itemCount = (byte)(menuData.length - 1);
        }
        else if (GameMenu.menuType == 2) {
            GameMenu.itemCount = 8;
        }
        // Both arrows stay hidden until update recomputes them.
        GameMenu.showDownArrow = false;
        GameMenu.showUpArrow = false;
    }
    
    /**
     * Draws the title, the rows for the current menu kind, then blinking scroll arrows; row height
     * is the large font height plus 1 pixel in every kind.
     */
    public static void paint(final Graphics graphics) {
        if (GameMenu.title != null) {
            drawStringCentered(graphics, GameMenu.title, 0xFF945908, 0xFFF7EBDE, GameMenu.titleY, GameMenu.fontLarge);
        }
        int y = GameMenu.topY;
        if (GameMenu.menuType == 0) {
            for (int i = GameMenu.scrollOffset; i < GameMenu.itemCount && i < GameMenu.scrollOffset + GameMenu.visibleRows; ++i) {
                // Only the selected row gets red text; the outline colour is the same for all
                // rows.
                if (i != GameMenu.selectedIndex) {
                    drawStringCentered(graphics, GameMenu.strings[GameMenu.menuData[i + 1]], 0xFF945908, 0xFFF7EBDE, y, GameMenu.fontLarge);
                }
                else {
                    drawStringCentered(graphics, GameMenu.strings[GameMenu.menuData[i + 1]], 0xFF945908, 0xFFFF0000, y, GameMenu.fontLarge);
                }
                y += GameMenu.fontLarge.getHeight() + 1;
            }
        }
        else if (GameMenu.menuType == 1) {
            // Text menus scroll by selectedIndex: lines before it are passed over without drawing,
            // and at most visibleRows lines are drawn after it.
            int line = 0;
            int start = 0;
            while (GameMenu.wrappedText.indexOf("|", start) != -1) {
                final int index = GameMenu.wrappedText.indexOf("|", start);
                final String substring = GameMenu.wrappedText.substring(start, index);
                start = index + 1;
                if (line >= GameMenu.selectedIndex) {
                    // The marker line added by appendVersion is replaced by a longer address
                    // string in the medium font.
                    if (substring.compareTo("studio.example") != 0) {
                        drawStringCentered(graphics, substring, 0xFF945908, 0xFFF7EBDE, y, GameMenu.fontLarge);
                    }
                    else {
                        drawStringCentered(graphics, "www.studio.example", 0xFF945908, 0xFFF7EBDE, y, GameMenu.fontMedium);
                    }
                    y += GameMenu.fontLarge.getHeight() + 1;
                }
                ++line;
                if (line >= GameMenu.selectedIndex + GameMenu.visibleRows) {
                    break;
                }
            }
        }
        else if (GameMenu.menuType == 2) {
            for (int j = GameMenu.selectedIndex; j < GameMenu.itemCount && j < GameMenu.scrollOffset + GameMenu.visibleRows; ++j) {
                // Rank numbers are right-aligned to x 23 in the medium font, 2 pixels lower; names
                // start at x 24 and scores end at x 167.
                drawStringRight(graphics, (j + 1) + ".", 0xFF945908, 0xFFF7EBDE, 23, y + 2, GameMenu.fontMedium);
                drawOutlinedString(graphics, GameMenu.playerNames[j], 0xFF945908, 0xFFF7EBDE, 24, y, GameMenu.fontLarge);
                drawStringRight(graphics, " " + GameMenu.scores[j], 0xFF945908, 0xFFF7EBDE, 167, y, GameMenu.fontLarge);
                y += GameMenu.fontLarge.getHeight() + 1;
            }
        }
        // Arrows are drawn only on even frames, so they blink.
        if ((GameCanvas.totalFrames & 1) == 0) {
            if (GameMenu.showDownArrow) {
                // The down arrow sits just below the last visible row; the light 7-wide arrow lies
                // one pixel inside the dark 9-wide one, so the dark one reads as its outline.
                final int downY = GameMenu.visibleRows * (GameMenu.fontLarge.getHeight() + 1) + GameMenu.topY;
                drawArrow(graphics, downY, 9, 0xFF945908, 1);
                drawArrow(graphics, downY + 1, 7, 0xFFF7EBDE, 1);
            }
            if (GameMenu.showUpArrow) {
                final int upY = GameMenu.topY - 4;
                drawArrow(graphics, upY, 9, 0xFF945908, -1);
                drawArrow(graphics, upY - 1, 7, 0xFFF7EBDE, -1);
            }
        }
    }
    
    // Draws a centred triangle, narrowing by two pixels every two rows in the given direction.
    public static void drawArrow(final Graphics graphics, int y, int width, final int color, final int direction) {
        graphics.setColor(color);
        // With width 9, x starts at 83 and moves right by one per pair of rows through widths 9,
        // 7, 5, 3 and 1, ten rows in all; drawLine includes both ends, so a row spans width + 1
        // pixels.
        int x = 176 - width >> 1;
        while (width > 0) {
            graphics.drawLine(x, y, x + width, y);
            // Arguments evaluate left to right, so y is already moved when the last argument reads
            // it and the second row is level.
            graphics.drawLine(x, y += direction, x + width, y);
            y += direction;
            width -= 2;
            ++x;
        }
    }
    
    /**
     * Left keys move up and right keys move down. In list menus the selection stays within 0 to
     * itemCount - 1 and scrollOffset follows it: with 4 visible rows, moving to item 4 sets
     * scrollOffset to 1.
     */
    public static void update() {
        if (GameCanvas.anyPressed(GameCanvas.leftKeys)) {
            if (GameMenu.menuType == 0) {
                if (GameMenu.selectedIndex > 0) {
                    --GameMenu.selectedIndex;
                }
                if (GameMenu.selectedIndex < GameMenu.scrollOffset) {
                    GameMenu.scrollOffset = GameMenu.selectedIndex;
                }
            }
            else if ((GameMenu.menuType == 1 || GameMenu.menuType == 2) && GameMenu.selectedIndex > 0) {
                --GameMenu.selectedIndex;
                --GameMenu.scrollOffset;
            }
        }
        if (GameCanvas.anyPressed(GameCanvas.rightKeys)) {
            if (GameMenu.menuType == 0) {
                if (GameMenu.selectedIndex < GameMenu.itemCount - 1) {
                    ++GameMenu.selectedIndex;
                }
                if (GameMenu.selectedIndex >= GameMenu.scrollOffset + GameMenu.visibleRows) {
                    GameMenu.scrollOffset = GameMenu.selectedIndex - GameMenu.visibleRows + 1;
                }
            }
            // Text and score menus treat selectedIndex and scrollOffset as one scroll position and
            // stop once the last visibleRows rows show: 10 lines with 6 rows allow positions 0 to
            // 4.
            if ((GameMenu.menuType == 1 || GameMenu.menuType == 2) && GameMenu.selectedIndex < GameMenu.itemCount - GameMenu.visibleRows) {
                ++GameMenu.selectedIndex;
                ++GameMenu.scrollOffset;
            }
        }
        if (GameCanvas.anyPressed(GameCanvas.fireKeys)) {
            // Menus are told apart by array identity, so menuData must be the same array object
            // held in GameScreen.
            if (GameMenu.menuData == GameScreen.mainMenu) {
                switch (GameMenu.selectedIndex) {
                    case 0: {
                        // Item 0 ends the menu loop but leaves running set; item 5 clears both.
                        GameScreen.looping = false;
                        break;
                    }
                    case 1: {
                        openMenu(GameScreen.highScoreMenu, 55, 6, true, GameMenu.strings[16], 16);
                        break;
                    }
                    case 2: {
                        openMenu(GameScreen.helpMenu, 55, 6, true, GameMenu.strings[0], 16);
                        break;
                    }
                    case 3: {
                        // Labels are string indices chosen by the current flag: the music entry
                        // shows string 7 or 8 and the effects entry 5 or 6.
                        GameScreen.optionsMenu[1] = (byte)(7 + GameMenu.musicOff);
                        GameScreen.optionsMenu[2] = (byte)(5 + GameMenu.effectsOff);
                        openMenu(GameScreen.optionsMenu, 120, 4, true, null, 0);
                        break;
                    }
                    case 4: {
                        openMenu(GameScreen.aboutMenu, 55, 6, true, GameMenu.strings[2], 16);
                        break;
                    }
                    case 5: {
                        GameScreen.running = false;
                        GameScreen.looping = false;
                        break;
                    }
                }
            }
            else if (GameMenu.menuData == GameScreen.helpMenu || GameMenu.menuData == GameScreen.aboutMenu || GameMenu.menuData == GameScreen.highScoreMenu) {
                openMenu(GameScreen.mainMenu, 120, 4, false, null, 0);
            }
            else if (GameMenu.menuData == GameScreen.optionsMenu) {
                if (GameMenu.selectedIndex == 0) {
                    // 1 - x flips between 0 and 1; sound is stopped only when turned off, and
                    // nothing here starts it again.
                    GameMenu.musicOff = 1 - GameMenu.musicOff;
                    GameScreen.optionsMenu[1] = (byte)(7 + GameMenu.musicOff);
                    if (GameMenu.musicOff == 1) {
                        MediaManager.stopMusic();
                    }
                }
                else if (GameMenu.selectedIndex == 1) {
                    GameMenu.effectsOff = 1 - GameMenu.effectsOff;
                    GameScreen.optionsMenu[2] = (byte)(5 + GameMenu.effectsOff);
                    if (GameMenu.effectsOff == 1) {
                        MediaManager.stopEffects();
                    }
                }
                else if (GameMenu.selectedIndex == 2) {
                    // Leaving options saves the settings together with the scores.
                    openMenu(GameScreen.mainMenu, 120, 4, false, null, 0);
                    saveRecords();
                }
            }
            else if (GameMenu.menuData == GameScreen.pauseMenu) {
                if (GameMenu.selectedIndex == 0) {
                    GameScreen.paused = false;
                }
                else if (GameMenu.selectedIndex == 1) {
                    GameMenu.musicOff = 1 - GameMenu.musicOff;
                    // This menu keeps the same toggles one slot later than optionsMenu, because its
                    // item 0 resumes the game.
                    GameScreen.pauseMenu[2] = (byte)(7 + GameMenu.musicOff);
                    if (GameMenu.musicOff == 1) {
                        MediaManager.stopMusic();
                    }
                }
                else if (GameMenu.selectedIndex == 2) {
                    GameMenu.effectsOff = 1 - GameMenu.effectsOff;
                    GameScreen.pauseMenu[3] = (byte)(5 + GameMenu.effectsOff);
                    if (GameMenu.effectsOff == 1) {
                        MediaManager.stopEffects();
                    }
                }
                else if (GameMenu.selectedIndex == 3) {
                    GameScreen.looping = false;
                }
            }
        }
        // Arrow flags follow the scroll position: up whenever scrolled at all, down while rows
        // remain below the window.
        if (GameMenu.scrollOffset == 0) {
            GameMenu.showUpArrow = false;
        }
        else {
            GameMenu.showUpArrow = true;
        }
        if (GameMenu.scrollOffset + GameMenu.visibleRows >= GameMenu.itemCount) {
            GameMenu.showDownArrow = false;
        }
        else {
            GameMenu.showDownArrow = true;
        }
    }
    
    /**
     * For max > min this returns min to max - 1: randomInt(3, 7) takes nextInt % 4, which lies in
     * -3..3; abs gives 0..3, plus 3 gives 3..6. Equal bounds return min before the modulo, which
     * would divide by zero.
     */
    public static int randomInt(final int min, final int max) {
        if (max - min == 0) {
            return min;
        }
        return Math.abs(GameMenu.random.nextInt() % (max - min)) + min;
    }
    
    static {
        // Fonts and the generator are made when the class loads, so they exist before init or any
        // drawing.
        GameMenu.fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        GameMenu.fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        GameMenu.random = new Random();
    }
}
