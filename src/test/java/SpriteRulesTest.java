/*
 * Tests the Sprite class directly, without a running game: the depth-ordered doubly linked list
 * built by addToList and pruned by updateAll, and how handleShot picks its target and grants time
 * for quick hits. Before each test emptyList clears the statics and sets timeLeft to 90 and
 * bonusTimer to 0, so time gains read as differences from 90. The target helper makes sprites with
 * a fixed hit box, hitAnimId 9 and onScreen set, so a hit shows as animId turning 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The sprite list and the shot test that a round rests on. */
public class SpriteRulesTest {

    @Before
    public void emptyList() {
        Sprite.resetStatics();
        GameScreen.timeLeft = 90;
        GameScreen.bonusTimer = 0;
    }

    /** A sprite with no script whose hit box covers the screen square at (x, y) of that size. */
    private static Sprite target(int depth, int flags, int x, int y, int size) {
        // No update runs, so handleShot sees exactly these hand-set fields: a box from (x, y) with
        // hitRight and hitBottom both at size.
        Sprite sprite = Sprite.addToList(new Sprite(0, -1, 0, 0, depth, flags, -1));
        sprite.screenX = x;
        sprite.screenY = y;
        sprite.hitRight = (short) size;
        sprite.hitBottom = (short) size;
        sprite.hitAnimId = 9;
        sprite.onScreen = true;
        return sprite;
    }

    @Test
    public void listKeepsDepthOrderWithNumbersLastAndUnlinksTheDead() {
        // Flag 0x80 sprites are placed by depth, lowest first.
        Sprite back = Sprite.addToList(new Sprite(0, -1, 0, 0, 100000, 0x80, -1));
        Sprite middle = Sprite.addToList(new Sprite(0, -1, 0, 0, 200000, 0x80, -1));
        Sprite sameDepth = Sprite.addToList(new Sprite(0, -1, 0, 0, 200000, 0x80, -1));
        Sprite between = Sprite.addToList(new Sprite(0, -1, 0, 0, 150000, 0x80, -1));
        Sprite number = Sprite.addToList(new Sprite(0, -1, 0, 0, 100, 0x20, -1));
        // Expected order: rising depth, an equal-depth sprite after the one added before it, and
        // the 0x20 sprite last despite its depth of 100.
        Sprite[] order = {back, between, middle, sameDepth, number};
        assertSame(back, Sprite.firstSprite);
        assertSame(number, Sprite.lastSprite);
        for (int i = 1; i < order.length; i++) {
            assertSame(order[i], order[i - 1].nextSprite);
            assertSame(order[i - 1], order[i].prevSprite);
        }
        assertEquals(5, Sprite.spriteCount);

        back.dead = true;
        between.dead = true;
        sameDepth.dead = true;
        // updateAll unlinks the dead sprites, the head among them, so middle becomes first and
        // links straight to number.
        Sprite.updateAll();
        assertSame(middle, Sprite.firstSprite);
        assertSame(number, middle.nextSprite);
        assertEquals(2, Sprite.spriteCount);
    }

    @Test
    public void shotHitsTheFrontMostSkipsHitOnesAndStopsAtBlockers() {
        // Both boxes cover (15, 15); the one at depth 200000 is in front and takes the first hit.
        Sprite back = target(100000, 8, 10, 10, 20);
        Sprite front = target(200000, 8, 10, 10, 20);
        assertTrue(Sprite.handleShot(15, 15));
        assertEquals(9, front.animId);
        assertTrue((front.flags & 0x10) != 0);
        assertEquals(-1, back.animId);

        // The one already hit is skipped, so the next shot reaches the one behind.
        assertTrue(Sprite.handleShot(15, 15));
        assertEquals(9, back.animId);
        // Both targets now carry 0x10, so a third shot finds nothing.
        assertFalse(Sprite.handleShot(15, 15));

        Sprite.resetStatics();
        Sprite behind = target(100000, 8, 10, 10, 20);
        // Flags 0x800 | 0x80 make a front sprite that blocks: a shot inside its box, 0 to 20,
        // returns false and leaves the sprite behind unhit, while (25, 25) is outside it and still
        // inside the sprite behind.
        target(300000, 0x800 | 0x80, 0, 0, 20);
        assertFalse(Sprite.handleShot(15, 15));
        assertEquals(-1, behind.animId);
        assertTrue(Sprite.handleShot(25, 25));

        // The walk from the front reaches a target added behind every other one.
        Sprite.resetStatics();
        // Depth 200000 and 100000: the second target has the lower depth, so it heads the list,
        // and (35, 5) falls only in its box, 30 to 50.
        target(200000, 8, 0, 0, 20);
        Sprite head = target(100000, 8, 30, 0, 20);
        assertTrue(Sprite.handleShot(35, 5));
        assertEquals(9, head.animId);
    }

    @Test
    public void thirdQuickHitOnAimTargetsAddsTime() throws Exception {
        for (int i = 0; i < 4; i++) {
            // Four targets 30 pixels apart, so shots at x = 5, 35, 65 and 95 each hit a different
            // one.
            target(100000, 0x400 | 8, i * 30, 0, 20);
        }
        assertTrue(Sprite.handleShot(5, 5));
        assertTrue(Sprite.handleShot(35, 5));
        // Only the third hit in the chain pays: after two quick hits timeLeft is still 90.
        assertEquals(90, GameScreen.timeLeft);
        assertTrue(Sprite.handleShot(65, 5));
        assertEquals(92, GameScreen.timeLeft);
        assertEquals(12, GameScreen.bonusTimer);
        assertEquals(2, GameScreen.bonusPoints);

        // A hit more than 2 seconds after the last one starts the chain anew.
        Field lastHitTime = Sprite.class.getDeclaredField("lastHitTime");
        lastHitTime.setAccessible(true);
        // Putting lastHitTime 2500 ms back places the next hit beyond the 2 second window.
        lastHitTime.set(null, System.currentTimeMillis() - 2500);
        assertTrue(Sprite.handleShot(95, 5));
        assertEquals(92, GameScreen.timeLeft);
        Field hitChain = Sprite.class.getDeclaredField("hitChain");
        hitChain.setAccessible(true);
        // hitChain is a short, and reflection returns a boxed Short, so the expected 0 is cast to
        // match.
        assertEquals((short) 0, hitChain.get(null));
    }

    @Test
    public void missBreaksTheHitChain() {
        target(100000, 0x400 | 8, 0, 0, 20);
        target(100000, 0x400 | 8, 30, 0, 20);
        target(100000, 0x400 | 8, 60, 0, 20);
        assertTrue(Sprite.handleShot(5, 5));
        assertTrue(Sprite.handleShot(35, 5));
        // (150, 150) lies outside every box; the miss resets the chain, so the third hit earns no
        // time.
        assertFalse(Sprite.handleShot(150, 150));
        assertTrue(Sprite.handleShot(65, 5));
        assertEquals(90, GameScreen.timeLeft);
    }
}
