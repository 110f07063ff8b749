/*
 * Plays a live round by keys and reflection. Each test starts a new game in the main menu and
 * opens Play, then checks crosshair movement, shots, scoring, the scripted penalty and bonus, the
 * pause menu and high-score name entry. Sprites are found by walking the game's sprite list and
 * matching their animId. The crosshair is placed by writing playerX and playerY directly, so shots
 * land where the test wants. As the waits show, scene 3 is the menu, scene 4 the round and scene 5
 * name entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Jobs 7 to 9: a round, its pause menu and the high-score entry, driven by keys in the running game. */
public class RoundTest {

    /**
     * Raw key codes sent to the canvas; KEY_0 is the character code of '0'.
     */
    private static final int RIGHT = -4;
    private static final int KEY_0 = 48;

    /**
     * A new game for each test, started in the main menu and stopped afterwards.
     */
    @Rule
    public final RunningGame.InMenu menu = new RunningGame.InMenu();

    private RunningGame game;

    @Before
    public void startRound() throws Exception {
        game = menu.game;
        // Every test starts inside a running round with a full magazine of 8.
        game.play();
    }

    /**
     * Reads a GameScreen field as an int, with booleans as 1 or 0.
     */
    private int screen(String field) {
        Object value = game.get("GameScreen", field);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    /**
     * Sprites come from the game's own class loader, so their fields are reached by name.
     */
    private static int value(Object sprite, String field) {
        return ((Number) RunningGame.fieldOf(sprite, field)).intValue();
    }

    /** Aims at the sprite's hit box, where it is now, until a shot has been fired. */
    private void shoot(Object sprite) throws Exception {
        // Waits until the gun is ready, so the held SELECT fires on the first frame it can.
        game.waitFor(() -> screen("fireCooldown") == 0);
        int ammo = screen("ammo");
        // Holds rather than presses: the crosshair is put back onto the moving sprite every 5 ms
        // while held, and the loop ends as soon as ammo drops by one.
        game.hold(RunningGame.SELECT);
        long end = System.currentTimeMillis() + 5000;
        while (screen("ammo") == ammo) {
            assertTrue("a shot is fired", System.currentTimeMillis() < end);
            // Aims at the middle of the hit box: screen position plus draw offset plus half of
            // hitLeft + hitRight. For example, screenX 40, offsetX 2 and a box from 4 to 20 give
            // 40 + 2 + 12 = 54.
            game.set("GameScreen", "playerX", value(sprite, "screenX") + value(sprite, "offsetX")
                    + (value(sprite, "hitLeft") + value(sprite, "hitRight")) / 2);
            game.set("GameScreen", "playerY", value(sprite, "screenY") + value(sprite, "offsetY")
                    + (value(sprite, "hitTop") + value(sprite, "hitBottom")) / 2);
            Thread.sleep(5);
        }
        game.release(RunningGame.SELECT);
    }

    /**
     * Returns the first sprite in list order with that animId, or null if there is none.
     */
    private Object sprite(int animId) {
        for (Object sprite : game.sprites()) {
            if (value(sprite, "animId") == animId) {
                return sprite;
            }
        }
        return null;
    }

    @Test
    public void crosshairMovesAndShotsScoreCountAmmoAndReload() throws Exception {
        // Holding RIGHT speeds the crosshair up to velX 8.
        game.hold(RIGHT);
        game.waitFor(() -> screen("velX") == 8);
        // At the right edge the crosshair stays at x 176 and the view offset grows instead.
        game.waitFor(() -> screen("playerX") == 176 && screen("viewOffset") > -108544);
        game.release(RIGHT);
        // Releasing the key brings velX back to 0.
        game.waitFor(() -> screen("velX") == 0);
        game.hold(RunningGame.UP);
        // Holding UP takes the crosshair above y 20, and it then reappears below at over 150, so
        // vertical movement wraps.
        game.waitFor(() -> screen("playerY") < 20);
        game.waitFor(() -> screen("playerY") > 150);
        game.release(RunningGame.UP);

        // A bird of the front row, in view and flying.
        game.set("GameScreen", "viewOffset", -108544);
        // A one-element array lets the lambda hand back the bird it found.
        Object[] bird = new Object[1];
        game.waitFor(() -> {
            for (Object sprite : game.sprites()) {
                // The bounds keep the target well inside the screen, so the aim lands before the
                // bird leaves.
                if (value(sprite, "animId") == 3 && value(sprite, "velX") > 0 && (Boolean) RunningGame.fieldOf(sprite, "onScreen")
                        && value(sprite, "screenX") > 20 && value(sprite, "screenX") < 100 && value(sprite, "screenY") < 110) {
                    bird[0] = sprite;
                    return true;
                }
            }
            return false;
        });
        shoot(bird[0]);
        // One shot uses one of the eight rounds.
        assertEquals(7, screen("ammo"));
        // A bird hit is worth 10 points.
        game.waitFor(() -> screen("score") == 10);
        // The aimed bird, or one of its row that flew in front of it and took the shot.
        bird[0] = sprite(4);
        assertTrue("a bird of the row is hit", bird[0] != null);
        // The popup is the last sprite in the list, appended after the hit.
        Object popup = game.sprites().get(game.sprites().size() - 1);
        assertEquals(0x20, value(popup, "flags"));
        assertEquals(10, value(popup, "drawFrame"));
        // The hit bird falls out of view and its row sends it again from the side.
        game.waitFor(() -> value(bird[0], "animId") == 3 && value(bird[0], "velX") == 0);
        // Bit 0x10 marks a hit; once the bird is sent again it no longer carries it.
        assertEquals(0, value(bird[0], "flags") & 0x10);
        game.waitFor(() -> !game.sprites().contains(popup));

        // Fires the seven remaining rounds, waiting out the cooldown before each shot.
        for (int shot = 7; shot > 0; shot--) {
            game.waitFor(() -> screen("fireCooldown") == 0);
            game.press(RunningGame.SELECT);
        }
        game.waitFor(() -> screen("ammo") == 0 && screen("fireCooldown") == 0);
        // A trigger pull with an empty magazine plays sound 2 instead of firing.
        game.press(RunningGame.SELECT);
        game.waitFor(() -> (Integer) game.get("MediaManager", "currentSound") == 2);
        assertEquals(0, screen("ammo"));
        // Key 0 reloads the magazine to 8.
        game.press(KEY_0);
        game.waitFor(() -> screen("ammo") == 8);
    }

    @Test
    public void scriptedPenaltyAndFivePartBonusApply() throws Exception {
        // The view where the scarecrow and the five car parts stand.
        game.set("GameScreen", "viewOffset", -36240);
        // Starting at 100, so the 50-point penalty leaves 50.
        game.set("GameScreen", "score", 100);
        // Shooting sprite 13 costs 50 points, starts hitCooldown and sets the sway going.
        shoot(sprite(13));
        game.waitFor(() -> screen("hitCooldown") > 0);
        assertEquals(50, screen("score"));
        assertTrue(screen("swayIndex") > 0);
        // Bit 0x100 of scriptFlags clears once that reaction is over; the parts are shot only
        // after that.
        game.waitFor(() -> (screen("scriptFlags") & 0x100) == 0);

        // Each of the five parts, by animId, must carry hit bit 0x10 before the next one is tried,
        // with at most three shots each.
        for (int part : new int[] {26, 28, 30, 32, 42}) {
            Object sprite = sprite(part);
            // A bird flying past in front may take the shot.
            for (int tries = 0; (value(sprite, "flags") & 0x10) == 0; tries++) {
                assertTrue(tries < 3);
                shoot(sprite);
                game.nextFrames(1);
            }
        }
        // The mask covers bits 0x2000 to 0x20000; the test waits until only 0x8000 is left set
        // among them.
        game.waitFor(() -> (screen("scriptFlags") & 0x3e000) == 0x8000);
        assertTrue(screen("score") >= 300);
        assertTrue(screen("flashTimer") > 0);
    }

    @Test
    public void pauseMenuContinuesTogglesAndQuits() throws Exception {
        // The left soft key pauses, and the pause menu becomes menuData.
        game.press(RunningGame.LEFT_SOFT);
        game.waitFor(() -> screen("paused") == 1);
        assertTrue(game.get("GameMenu", "menuData") == game.get("GameScreen", "pauseMenu"));
        byte[] items = (byte[]) game.get("GameScreen", "pauseMenu");
        // The label for selection n is items[n + 1]: music at selection 1 flips items[2] to 8, and
        // effects at selection 2 flips items[3] to 6.
        game.press(RunningGame.DOWN);
        game.press(RunningGame.SELECT);
        assertEquals(1, game.get("GameMenu", "musicOff"));
        assertEquals(8, items[2]);
        game.press(RunningGame.DOWN);
        game.press(RunningGame.SELECT);
        assertEquals(1, game.get("GameMenu", "effectsOff"));
        assertEquals(6, items[3]);
        // Two UPs return to the first row, which continues the round.
        game.press(RunningGame.UP, 2);
        game.press(RunningGame.SELECT);
        game.waitFor(() -> screen("paused") == 0);

        // The canvas being hidden pauses too.
        Display display = Display.getDisplay(game.midlet);
        Object canvas = game.get("MoorhuhnX", "canvas");
        display.setCurrent(new Form("other"));
        game.waitFor(() -> screen("paused") == 1 && !(Boolean) game.get("GameCanvas", "visible"));
        // Back on the canvas the game is still paused, so the next keys go to the pause menu.
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        game.waitFor(() -> (Boolean) game.get("GameCanvas", "visible"));

        // The fourth pause row quits to the main menu scene.
        game.press(RunningGame.DOWN, 3);
        game.press(RunningGame.SELECT);
        game.waitFor(() -> game.sceneIs(3) && game.get("GameMenu", "menuData") == game.get("GameScreen", "mainMenu"));
    }

    /**
     * With no time left, the round ends with that score.
     */
    private void endRoundWith(int score) {
        game.set("GameScreen", "score", score);
        game.set("GameScreen", "timeLeft", 0);
    }

    private String name(int rank) {
        return ((String[]) game.get("GameMenu", "playerNames"))[rank];
    }

    @Test
    public void highScoreOpensNameEntryAtItsRankAndIsSaved() throws Exception {
        // 300 equals Eve's score at rank 4 and is placed above it, so Eve moves to 5, Gil to 7,
        // and the 50 at the bottom drops out.
        endRoundWith(300);
        game.waitFor(() -> game.sceneIs(5));
        assertArrayEquals(new short[] {700, 600, 500, 400, 300, 300, 200, 100}, (short[]) game.get("GameMenu", "scores"));
        assertEquals("Eve", name(5));
        assertEquals("Gil", name(7));

        // Letter keys count only once the cursor delay has run out.
        game.waitFor(() -> screen("cursorDelay") == 0);
        // Two presses of 4 give H; after the timer commits it, three more give i, in lower case
        // after the first letter.
        game.press('4', 2);
        game.waitFor(() -> screen("charTimer") == 0);
        game.press('4', 3);
        game.press(RunningGame.SELECT);
        game.waitFor(() -> game.sceneIs(3) && game.get("GameMenu", "menuData") == game.get("GameScreen", "mainMenu"));
        // The name is written into rank 4, the rank the new score took.
        assertEquals("Hi", name(4));

        game.press(RunningGame.DOWN);
        game.press(RunningGame.SELECT);
        game.waitFor(() -> game.get("GameMenu", "menuData") == game.get("GameScreen", "highScoreMenu"));
        // The score table opens scrolled to the top after name entry.
        assertEquals(0, game.get("GameMenu", "scrollOffset"));
        game.call("GameMenu", "resetScores");
        assertTrue((Boolean) game.call("GameMenu", "loadRecords"));
        // Saved with the name padded to twelve characters.
        assertEquals("Hi          ", name(4));
        assertEquals(300, ((short[]) game.get("GameMenu", "scores"))[4]);

        // A score that only equals the lowest one goes back to the menu.
        game.press(RunningGame.SELECT);
        game.press(RunningGame.UP);
        game.play();
        endRoundWith(100);
        game.waitFor(() -> game.get("GameMenu", "menuData") == game.get("GameScreen", "mainMenu"));
        assertFalse(game.sceneIs(5));
        assertEquals("Gil", name(7).trim());
    }

    @Test
    public void multiTapCyclesCommitsSwitchesCaseDeletesAndStopsAtTenLetters() throws Exception {
        endRoundWith(1000);
        game.waitFor(() -> game.sceneIs(5) && screen("cursorDelay") == 0);
        // Five presses cycle past the key's last choice and back to its first, J.
        game.press('5', 5);
        assertEquals("J", name(0));
        // The timer commits the letter, and the next one is lower case.
        game.waitFor(() -> screen("charTimer") == 0);
        game.press('2', 2);
        assertEquals("Jb", name(0));
        // The left soft key deletes the last letter.
        game.press(RunningGame.LEFT_SOFT);
        assertEquals("J", name(0));
        game.waitFor(() -> screen("charTimer") == 0);
        // '#' switches case, so the next letter is upper case.
        game.press('#');
        game.press('2', 2);
        assertEquals("JB", name(0));
        game.waitFor(() -> screen("charTimer") == 0);
        game.press(RunningGame.LEFT_SOFT);
        assertEquals("J", name(0));
        // Twelve presses on alternating keys would go past ten letters, but the name stops growing
        // at ten.
        for (int i = 0; i < 6; i++) {
            game.press('2');
            game.press('3');
        }
        assertEquals("Jadadadadd", name(0));
        // The right soft key ends name entry and returns to the menu scene.
        game.press(RunningGame.RIGHT_SOFT);
        game.waitFor(() -> game.sceneIs(3));
    }
}
