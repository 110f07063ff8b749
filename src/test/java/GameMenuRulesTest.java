/*
 * Checks three GameMenu routines in the live game: wrapping text to a font's width, the byte
 * layout of the record that holds settings, names and scores, and finding resources through an
 * index that spans several bin files. All three tests share one game started once by the class
 * rule. Anything one test writes, such as the saved record, is still there for the next.
 * GameMenu's statics are read, written and called by reflection through RunningGame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.ClassRule;
import org.junit.Test;

/** The rules of GameMenu that the screens rest on, in the running game's own classes. */
public class GameMenuRulesTest {

    /**
     * One game for the whole class, started in the main menu before the first test and stopped
     * after the last.
     */
    @ClassRule
    public static final RunningGame.InMenu MENU = new RunningGame.InMenu();

    /**
     * The rule sets its game only in its before step, so this is valid only while tests run.
     */
    private static RunningGame game() {
        return MENU.game;
    }

    @Test
    public void wrapTextBreaksAtSpacesWithinTheWidthAndKeepsGivenBreaks() throws Exception {
        // The menu's own large font, so the widths measured here are the ones wrapText used.
        Font font = (Font) game().get("GameMenu", "fontLarge");
        String text = "one two three four five six seven eight nine ten eleven twelve|end";
        // wrapText turns the space at each break into '|', keeps any '|' already in the text and
        // appends '||'. Dropping those last two characters and mapping '|' back to spaces
        // therefore gives the input again.
        String wrapped = (String) game().call("GameMenu", "wrapText", text, font, 100);
        assertTrue(wrapped, wrapped.endsWith("|end||"));
        assertEquals(text.replace('|', ' '), wrapped.substring(0, wrapped.length() - 2).replace('|', ' '));
        String[] lines = wrapped.split("\\|");
        assertTrue(lines.length > 3);
        for (String line : lines) {
            // Strictly under 100: a line exactly 100 wide counts as too wide.
            assertTrue(line, font.stringWidth(line) < 100);
        }
        // A line is filled as far as the width lets it: the next word would not fit.
        assertTrue(font.stringWidth(lines[0] + " " + lines[1].split(" ")[0]) >= 100);
    }

    @Test
    public void recordsKeepSettingsNamesOfTwelveAndSixteenBitScores() throws Exception {
        // These are GameMenu's own arrays, so writing into them changes what saveRecords writes.
        String[] names = (String[]) game().get("GameMenu", "playerNames");
        short[] scores = (short[]) game().get("GameMenu", "scores");
        // An 18-character name, to show that only its first 12 characters are stored.
        names[0] = "Longer than twelve";
        // 4660 is 0x1234, so the two score bytes show the high byte is written first.
        scores[0] = 4660;
        names[7] = "Al";
        // 255 fills only the low byte, so a sign-extended read on load would show up as a wrong
        // score.
        scores[7] = 255;
        game().set("GameMenu", "musicOff", 1);
        game().set("GameMenu", "effectsOff", 0);
        game().set("GameMenu", "difficulty", 2);
        assertTrue((Boolean) game().call("GameMenu", "saveRecords"));

        // Opened with create set to false, so the store must already exist after saveRecords, and
        // it holds a single record.
        RecordStore store = RecordStore.openRecordStore("MH_X", false);
        assertEquals(1, store.getNumRecords());
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // 115 bytes: three setting bytes, then eight entries of a 12-byte name and a 2-byte score,
        // 3 + 8 × 14 = 115.
        assertEquals(115, record.length);
        // The settings come first, in the order music, effects, difficulty.
        assertArrayEquals(new byte[] {0, 1, 2}, new byte[] {record[0], record[1], record[2]});
        assertEquals("Longer than ", new String(record, 3, 12, StandardCharsets.ISO_8859_1));
        assertArrayEquals(new byte[] {0x12, 0x34}, new byte[] {record[15], record[16]});
        // Entry 7 starts at 3 + 7 × 14 = 101, and a short name is padded with spaces to 12
        // characters.
        assertEquals("Al          ", new String(record, 3 + 7 * 14, 12, StandardCharsets.ISO_8859_1));
        // Its score bytes sit at 101 + 12 = 113 and 114.
        assertArrayEquals(new byte[] {0, (byte) 255}, new byte[] {record[113], record[114]});

        // resetScores restores the defaults first, so the values checked next can only come from
        // the record.
        game().call("GameMenu", "resetScores");
        assertTrue((Boolean) game().call("GameMenu", "loadRecords"));
        // Read again, since loading may have put new arrays into the fields.
        names = (String[]) game().get("GameMenu", "playerNames");
        scores = (short[]) game().get("GameMenu", "scores");
        // Names come back exactly as stored, cut to twelve or padded; nothing trims them.
        assertEquals("Longer than ", names[0]);
        assertEquals(4660, scores[0]);
        assertEquals("Al          ", names[7]);
        assertEquals(255, scores[7]);
        assertEquals(1, game().get("GameMenu", "musicOff"));
        assertEquals(2, game().get("GameMenu", "difficulty"));
    }

    @Test
    public void readResourceFollowsTheIndexAcrossBins() throws Exception {
        // The index is CRLF-separated: a count, then four lines per entry giving name, size, bin
        // number and offset.
        String[] index = new String(read("res-head.bin"), StandardCharsets.US_ASCII).split("\r\n");
        int spanning = 0;
        for (int entry = 0; entry < Integer.parseInt(index[0]); entry++) {
            String name = index[1 + entry * 4];
            int size = Integer.parseInt(index[2 + entry * 4]);
            int bin = Integer.parseInt(index[3 + entry * 4]);
            int offset = Integer.parseInt(index[4 + entry * 4]);
            byte[] expected = new byte[size];
            for (int i = 0; i < size; i++) {
                // Rebuilds the expected bytes by hand from 8192-byte bins: byte offset + i lies in
                // bin + (offset + i) / 8192 at (offset + i) % 8192. For example, offset 8000 with
                // i = 300 reads bin + 1 at 108.
                expected[i] = read("bin" + (bin + (offset + i) / 8192))[(offset + i) % 8192];
            }
            // Counts entries that run past the end of their first bin, so the test also proves the
            // crossing path was exercised.
            if (offset + size > 8192) {
                spanning++;
            }
            assertArrayEquals(name, expected, (byte[]) game().call("GameMenu", "readResource", name));
        }
        assertTrue(spanning > 0);
        // A name missing from the index gives null rather than an exception.
        assertNull(game().call("GameMenu", "readResource", "missing.png"));
    }

    /**
     * Reads a packaged resource straight from the build output, independently of the game's own
     * loader.
     */
    private static byte[] read(String resource) throws IOException {
        return Files.readAllBytes(new File("target/classes", resource).toPath());
    }
}
