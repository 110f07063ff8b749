/*
 * Drives sprites of the started game by reflection through RunningGame: each test spawns a row of
 * the round table with spawnFromTable, steps it with update calls, and fires handleShot at the
 * middle of its hit box. The class rule keeps one game in its main menu for every test, and
 * emptyRound clears the sprite statics, view offset, score and script flags before each one. Tests
 * that loop over rows call resetStatics again for each row and set the score back to 0, so each
 * row's points and popup are checked alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The script file as GameScreen.runScript plays it: sprites of the round's table rows, run in the
 * started game's own classes while it waits in the main menu, where no sprite runs.
 */
public class ScriptDataTest {

    /**
     * A class rule, so this one game serves every test of the class; state one test leaves behind
     * carries into the next unless emptyRound clears it.
     */
    @ClassRule
    public static final RunningGame.InMenu MENU = new RunningGame.InMenu();

    private static RunningGame game() {
        return MENU.game;
    }

    @Before
    public void emptyRound() throws Exception {
        // Without this, sprites of an earlier test would stay in the list and could take a shot
        // meant for this one.
        game().call("Sprite", "resetStatics");
        // With viewOffset at 0, a sprite's screen position follows from its world position alone,
        // which shootAt relies on.
        game().set("GameScreen", "viewOffset", 0);
        game().set("GameScreen", "score", 0);
        game().set("GameScreen", "scriptFlags", 0);
    }

    /**
     * Fields may be short or int in the game's classes; reading them as Number widens either to
     * int.
     */
    private static int value(Object sprite, String field) {
        return ((Number) RunningGame.fieldOf(sprite, field)).intValue();
    }

    private static Object spawn(int row) throws Exception {
        return game().call("Sprite", "spawnFromTable", row);
    }

    /**
     * Each call is one game tick, so the tick counts in the tests are counts of these calls.
     */
    private static void update(Object sprite, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            RunningGame.callOn(sprite, "update");
        }
    }

    /** Moves the sprite to that screen position, with the view at 0, and shoots at its hit box. */
    private static boolean shootAt(Object sprite, int x, int y) throws Exception {
        // World coordinates carry 8 fraction bits, and world x sits 88 pixels left of screen x, so
        // a screen x of 60 is stored as (60 - 88) << 8 = -7168.
        RunningGame.setFieldOf(sprite, "worldX", (x - 88) << 8);
        RunningGame.setFieldOf(sprite, "worldY", y << 8);
        // The update works out screenX and screenY from the new world position before the shot
        // reads them.
        update(sprite, 1);
        // Aims at the middle of the hit box: with hitLeft 0 and hitRight 39, the shot lands (0 +
        // 39) / 2 = 19 pixels right of screenX.
        return (Boolean) game().call("Sprite", "handleShot",
                value(sprite, "screenX") + (value(sprite, "hitLeft") + value(sprite, "hitRight")) / 2,
                value(sprite, "screenY") + (value(sprite, "hitTop") + value(sprite, "hitBottom")) / 2);
    }

    private int screen(String field) {
        return (Integer) game().get("GameScreen", field);
    }

    @Test
    public void scorePopupRisesAndEndsWithinASecond() throws Exception {
        // The arguments give world y 100, depth 200000 and flags 32, the flag the popups of shot
        // birds carry, and addToList links the new sprite into the list.
        Object popup = game().call("Sprite", "addToList",
                game().type("Sprite").getConstructors()[0].newInstance(0, 0, 50, 100, 200000, 32, -1));
        update(popup, 2);
        // worldY carries 8 fraction bits, so 100 << 8 = 25600 is the y it was made with; anything
        // smaller means it has risen.
        assertTrue(value(popup, "worldY") < 100 << 8);
        update(popup, 10);
        // Twelve ticks in all: by then the popup has set dead.
        assertTrue(RunningGame.<Boolean>fieldOf(popup, "dead"));
    }

    @Test
    public void flyingRowsWaitFlyAcrossAndScoreFallAndRespawnWhenShot() throws Exception {
        // Per row: table row, animId, hit script, frame width and height, points.
        int[][] rows = {{35, 3, 4, 40, 37, 10}, {36, 7, 8, 29, 26, 25}, {37, 11, 12, 17, 17, 50}, {38, 77, 78, 13, 12, 100}};
        // Each row starts from an empty list, so the lastSprite read after the shot is that row's
        // popup.
        for (int[] row : rows) {
            game().call("Sprite", "resetStatics");
            Object bird = spawn(row[0]);
            int startX = value(bird, "worldX");
            // Loops until the script gives the bird a speed, failing after 121 updates.
            for (int tick = 0; value(bird, "velX") == 0; tick++) {
                assertTrue("row " + row[0] + " waits under 10 s", tick < 121);
                update(bird, 1);
            }
            // Once flying, the hit box spans frame size less one: for a 40 by 37 frame, hitRight
            // is 39 and hitBottom 36.
            assertEquals(row[2], value(bird, "hitAnimId"));
            assertEquals(row[3] - 1, value(bird, "hitRight"));
            assertEquals(row[4] - 1, value(bird, "hitBottom"));
            int speed = value(bird, "velX");
            assertTrue(speed > 0);
            int x = value(bird, "worldX");
            update(bird, 12);
            // Speed stays constant in flight, so 12 ticks move worldX by exactly 12 * velX.
            assertEquals(x + 12 * speed, value(bird, "worldX"));

            assertTrue(shootAt(bird, 60, 40));
            // The hit registers in handleShot; this update lets the hit script stop the bird, add
            // the points and add the popup.
            update(bird, 1);
            assertEquals(0, value(bird, "velX"));
            assertEquals(row[5], game().get("GameScreen", "score"));
            // Flag 0x20 sprites are kept at the end of the list, so the popup is lastSprite, and
            // its drawFrame holds the points, such as 25 for row 36.
            Object popup = game().get("Sprite", "lastSprite");
            assertEquals(0x20, value(popup, "flags"));
            assertEquals(row[5], value(popup, "drawFrame"));
            // The bird falls until its script puts it back on its flying animation.
            for (int tick = 0; value(bird, "animId") != row[1]; tick++) {
                assertTrue("row " + row[0] + " falls out of view", tick < 100);
                update(bird, 1);
            }
            // The respawn restores the starting x and clears flag 0x10, the flag a hit sets, so
            // the bird can be shot again.
            assertEquals(startX, value(bird, "worldX"));
            assertEquals(0, value(bird, "flags") & 0x10);
            game().set("GameScreen", "score", 0);
        }
        // The mirrored twin flies the other way.
        Object twin = spawn(39);
        // Unlike the loop above, this one stops after 121 ticks without failing; the assert below
        // then fails if velX is still 0.
        for (int tick = 0; value(twin, "velX") == 0 && tick < 121; tick++) {
            update(twin, 1);
        }
        assertTrue(value(twin, "velX") < 0);
    }

    @Test
    public void kiteAndRunnersCrossAndScore() throws Exception {
        // Per row: table row, animId, points, direction.
        int[][] rows = {{63, 66, 50, -1}, {64, 80, 20, -1}, {65, 80, 20, 1}};
        for (int[] row : rows) {
            game().call("Sprite", "resetStatics");
            Object flyer = spawn(row[0]);
            int startX = value(flyer, "worldX");
            // Two updates let the script start the motion before the sign of velX is read.
            update(flyer, 2);
            assertEquals(row[3], Integer.signum(value(flyer, "velX")));
            assertTrue(shootAt(flyer, 60, 40));
            update(flyer, 1);
            assertEquals(row[2], game().get("GameScreen", "score"));
            // The respawn shows as worldX coming back to its starting value.
            for (int tick = 0; value(flyer, "worldX") != startX; tick++) {
                assertTrue("row " + row[0] + " respawns", tick < 100);
                update(flyer, 1);
            }
            game().set("GameScreen", "score", 0);
        }
    }

    @Test
    public void scarecrowSetsThePenaltyBitAndCanBeShotAgain() throws Exception {
        Object scarecrow = spawn(43);
        // One update gives the sprite its screen position before the first shot.
        update(scarecrow, 1);
        assertTrue(shootAt(scarecrow, 60, 100));
        update(scarecrow, 1);
        // scriptFlags started at 0, so the hit has set bit 0x100 and nothing else.
        assertEquals(0x100, screen("scriptFlags"));
        update(scarecrow, 6);
        // Six more ticks put it back on animation 13 with flag 0x10 clear, which is why the shot
        // below hits again.
        assertEquals(13, value(scarecrow, "animId"));
        assertEquals(0, value(scarecrow, "flags") & 0x10);
        assertTrue(shootAt(scarecrow, 60, 100));
    }

    @Test
    public void fiveCarPartsEachSetTheirBonusBitOnce() throws Exception {
        // Row at index i sets bit 13 + i, so these five rows set bits 13 to 17.
        int[] rows = {46, 47, 48, 49, 54};
        for (int i = 0; i < rows.length; i++) {
            game().call("Sprite", "resetStatics");
            Object part = spawn(rows[i]);
            update(part, 1);
            assertTrue(shootAt(part, 60, 60));
            update(part, 8);
            assertEquals(1 << (13 + i), screen("scriptFlags") & (1 << (13 + i)));
            // Each part scores once: a second shot at the same spot hits nothing.
            assertFalse(shootAt(part, 60, 60));
        }
        // Bits 13 to 17 together make 0x2000 + 0x4000 + 0x8000 + 0x10000 + 0x20000 = 0x3e000.
        assertEquals(0x3e000, screen("scriptFlags"));
    }

    @Test
    public void sceneryShowsAFrameAndLetsShotsThrough() throws Exception {
        for (int row : new int[] {44, 45, 50, 52, 53, 55, 56, 57, 58, 59, 60, 66}) {
            game().call("Sprite", "resetStatics");
            Object scenery = spawn(row);
            // spriteType above 0 shows a frame is chosen; hitAnimId and attackAnimId of -1 leave
            // nothing to play on a hit, and handleShot returns false.
            update(scenery, 2);
            assertTrue("row " + row, value(scenery, "spriteType") > 0);
            assertEquals(-1, value(scenery, "hitAnimId"));
            assertEquals(-1, value(scenery, "attackAnimId"));
            assertFalse(shootAt(scenery, 60, 60));
        }
    }
}
