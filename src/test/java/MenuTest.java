/*
 * Drives the main menu and the screens it opens by sending key events to the running game, then
 * checks GameMenu's and GameScreen's statics by reflection. The rule starts a fresh game in the
 * main menu for every test and stops it afterwards. The screen being shown is judged by which of
 * GameScreen's item arrays GameMenu's menuData refers to, and a screen left with SELECT returns to
 * the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Jobs 2 to 6 and 10: the main menu and the screens it opens, driven by keys in the running game. */
public class MenuTest {

    /**
     * A new game for each test, started in the main menu and stopped afterwards.
     */
    @Rule
    public final RunningGame.InMenu menu = new RunningGame.InMenu();

    private RunningGame game;

    @Before
    public void takeGame() {
        game = menu.game;
    }

    /**
     * Reads a GameMenu field as an int, with booleans as 1 or 0, so one assertion style fits both
     * kinds.
     */
    private int menu(String field) {
        Object value = game.get("GameMenu", field);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    /**
     * Compares references: each screen has its own item array in GameScreen, and menuData points
     * at the one shown.
     */
    private boolean showing(String menu) {
        return game.get("GameMenu", "menuData") == game.get("GameScreen", menu);
    }

    private String[] strings() {
        return (String[]) game.get("GameMenu", "strings");
    }

    /** Opens the main menu's item at that index. */
    private void open(int item) throws Exception {
        // Counts DOWN presses from the first item, so it reaches that index only while the
        // selection starts at 0.
        game.press(RunningGame.DOWN, item);
        game.press(RunningGame.SELECT);
    }

    @Test
    public void selectionMovesWithinTheItemsAndTheListScrollsWithArrows() throws Exception {
        // Six items, with the down arrow showing at the start, so not every item fits in view.
        assertEquals(6, menu("itemCount"));
        assertEquals(0, menu("selectedIndex"));
        assertEquals(1, menu("showDownArrow"));
        assertEquals(0, menu("showUpArrow"));

        // UP at the first item does nothing; the selection does not wrap.
        game.press(RunningGame.UP);
        assertEquals(0, menu("selectedIndex"));
        // Four rows show here: at index 4 the offset becomes 1, so rows 1 to 4 are visible.
        game.press(RunningGame.DOWN, 4);
        assertEquals(4, menu("selectedIndex"));
        assertEquals(1, menu("scrollOffset"));
        assertEquals(1, menu("showUpArrow"));
        assertEquals(1, menu("showDownArrow"));
        // The second DOWN at the last item is ignored; offset 2 shows items 2 to 5, so the down
        // arrow goes.
        game.press(RunningGame.DOWN, 2);
        assertEquals(5, menu("selectedIndex"));
        assertEquals(2, menu("scrollOffset"));
        assertEquals(0, menu("showDownArrow"));

        // Moving up keeps the offset while the selection is still in view: index 2 is the top row
        // at offset 2, and the next UP to 1 pulls the offset to 1.
        game.press(RunningGame.UP, 3);
        assertEquals(2, menu("selectedIndex"));
        assertEquals(2, menu("scrollOffset"));
        game.press(RunningGame.UP);
        assertEquals(1, menu("scrollOffset"));
    }

    @Test
    public void highScoresShowTheEightEntriesScrollAndReturn() throws Exception {
        open(1);
        game.waitFor(() -> showing("highScoreMenu"));
        // menuType 2 marks the score table; the help screen below is type 1.
        assertEquals(2, menu("menuType"));
        assertEquals(8, menu("itemCount"));
        assertEquals(strings()[16], game.get("GameMenu", "title"));
        assertArrayEquals(new String[] {"Ann", "Bob", "Cid", "Dee", "Eve", "Fox", "Gil", "Hal"},
                trimmed((String[]) game.get("GameMenu", "playerNames")));
        // Scores are shorts in falling order, matched to the names index for index.
        assertArrayEquals(new short[] {700, 600, 500, 400, 300, 200, 100, 50}, (short[]) game.get("GameMenu", "scores"));

        // Six rows show; scrolling stops with the eighth entry in view.
        game.press(RunningGame.DOWN, 3);
        // Only two of the three DOWNs take effect: offset 2 = 8 − 6 is the farthest, and on this
        // screen the selection follows the scroll.
        assertEquals(2, menu("selectedIndex"));
        assertEquals(2, menu("scrollOffset"));
        assertEquals(0, menu("showDownArrow"));

        game.press(RunningGame.SELECT);
        game.waitFor(() -> showing("mainMenu"));
        // The main menu comes back with the item that opened the screen still selected.
        assertEquals(1, menu("selectedIndex"));
    }

    /**
     * Stored names are padded with spaces to twelve characters, so they are trimmed before
     * comparing.
     */
    private static String[] trimmed(String[] names) {
        String[] result = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = names[i].trim();
        }
        return result;
    }

    @Test
    public void helpShowsTheHelpTextWrappedAndReturns() throws Exception {
        open(2);
        game.waitFor(() -> showing("helpMenu"));
        assertEquals(1, menu("menuType"));
        assertEquals(strings()[0], game.get("GameMenu", "title"));
        // The help text is string 1, wrapped: dropping the trailing '||' and mapping breaks back
        // to spaces gives the string again.
        String wrapped = (String) game.get("GameMenu", "wrappedText");
        assertEquals(strings()[1].replace('|', ' '), wrapped.substring(0, wrapped.length() - 2).replace('|', ' '));
        // One item per wrapped line: split with limit -1 keeps the two empty pieces after the
        // trailing '||', and subtracting 2 drops them. For example, "a|b||" splits into four
        // pieces, giving 2 items.
        assertEquals(wrapped.split("\\|", -1).length - 2, menu("itemCount"));
        // More than six lines, so the text has to scroll.
        assertTrue(menu("itemCount") > 6);

        game.press(RunningGame.DOWN);
        assertEquals(1, menu("selectedIndex"));
        game.press(RunningGame.SELECT);
        game.waitFor(() -> showing("mainMenu"));
        assertEquals(2, menu("selectedIndex"));
    }

    @Test
    public void aboutShowsTheSiteAndTheVersionAndReturns() throws Exception {
        open(4);
        game.waitFor(() -> showing("aboutMenu"));
        assertEquals(strings()[2], game.get("GameMenu", "title"));
        // The version comes from the JAD properties the game was started with.
        String version = game.midlet.getAppProperty("MIDlet-Version");
        assertEquals("1.0.0", version);
        String wrapped = (String) game.get("GameMenu", "wrappedText");
        // The about text ends with the site line, an empty line, then the version prefixed with
        // 'v', then the closing '||'.
        assertTrue(wrapped, wrapped.endsWith("|studio.example||v" + version + "||"));

        game.press(RunningGame.SELECT);
        game.waitFor(() -> showing("mainMenu"));
    }

    @Test
    public void settingsFlipTheirLabelsAndAreStoredOnBack() throws Exception {
        open(3);
        game.waitFor(() -> showing("optionsMenu"));
        // This is the live item array: toggling overwrites its string indices in place, so the
        // same reference shows the new labels.
        byte[] items = (byte[]) game.get("GameScreen", "optionsMenu");
        // A label is a string index that goes up by one when switched off, so 7 becomes 8 for
        // music and 5 becomes 6 for effects.
        assertArrayEquals(new byte[] {0, 7, 5, 11}, items);

        // The selection starts on the first row, music.
        game.press(RunningGame.SELECT);
        assertEquals(1, menu("musicOff"));
        assertEquals(8, items[1]);
        game.press(RunningGame.DOWN);
        game.press(RunningGame.SELECT);
        assertEquals(1, menu("effectsOff"));
        assertEquals(6, items[2]);
        // A second press switches effects back on, and its label returns to 5.
        game.press(RunningGame.SELECT);
        assertEquals(0, menu("effectsOff"));
        assertEquals(5, items[2]);
        // Switches effects off again, so the stored value checked below is 1.
        game.press(RunningGame.SELECT);

        // The fourth row is Back, which stores the settings on leaving.
        game.press(RunningGame.DOWN);
        game.press(RunningGame.SELECT);
        game.waitFor(() -> showing("mainMenu"));
        // What the next start does: defaults first, then the record store.
        game.call("GameMenu", "resetScores");
        assertEquals(0, menu("musicOff"));
        // loadRecords brings back the values that Back stored.
        assertTrue((Boolean) game.call("GameMenu", "loadRecords"));
        assertEquals(1, menu("musicOff"));
        assertEquals(1, menu("effectsOff"));
    }

    @Test
    public void menuTakesKeysAgainAfterTheCanvasWasHidden() throws Exception {
        Display display = Display.getDisplay(game.midlet);
        Object canvas = game.get("MoorhuhnX", "canvas");
        // Showing another Displayable hides the canvas; the sleep then keeps it hidden over many
        // frames before it is shown again.
        display.setCurrent(new Form("other"));
        game.waitFor(() -> !(Boolean) game.get("GameCanvas", "visible"));
        Thread.sleep(2000);
        display.setCurrent((Displayable) canvas);
        game.press(RunningGame.DOWN);
        // A single DOWN that reaches index 1 shows that keys are read again once the canvas is
        // back.
        assertEquals(1, menu("selectedIndex"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        open(5);
        // Exit ends the MIDlet: ended waits until the emulator has dropped it and the canvas field
        // is null.
        game.waitFor(game::ended);
        // Whatever is left, the menu scene must not still be running.
        assertFalse(game.sceneIs(3) && (Boolean) game.get("GameScreen", "running"));
    }
}
