/*
 * Drives GameCanvas's key poll directly, without a running game. Each test sets the pressed and
 * released bit masks, calls pollKeys and reads the per-key state it leaves. The states seen are 6
 * on the tick of a new press, 4 while held, 2 for a press released within the same tick, and 0
 * when up.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The key poll that every screen's keys rest on: key events become per-tick key states. */
public class KeyPollingTest {

    /**
     * Key slots that the poll treats as an opposite pair.
     */
    private static final int UP = 15;
    private static final int DOWN = 16;

    @Before
    public void clearKeys() {
        // The fields are static and shared, so every test starts from all keys up and empty masks.
        GameCanvas.keyStates = new int[GameCanvas.keyCount];
        GameCanvas.pressedKeys = 0;
        GameCanvas.releasedKeys = 0;
    }

    @Test
    public void pressIsSeenForOneTickThenHeldUntilReleased() {
        GameCanvas.pressedKeys = 1 << 5;
        GameCanvas.pollKeys();
        assertEquals(6, GameCanvas.keyStates[5]);
        GameCanvas.pollKeys();
        assertEquals(4, GameCanvas.keyStates[5]);

        // A second press while the key is held is no new press.
        GameCanvas.pressedKeys = 1 << 5;
        GameCanvas.pollKeys();
        assertEquals(4, GameCanvas.keyStates[5]);

        GameCanvas.releasedKeys = 1 << 5;
        GameCanvas.pollKeys();
        assertEquals(0, GameCanvas.keyStates[5]);
    }

    @Test
    public void pressReleasedInTheSameTickIsSeenForThatTickOnly() {
        GameCanvas.pressedKeys = 1 << 5;
        GameCanvas.releasedKeys = 1 << 5;
        GameCanvas.pollKeys();
        assertEquals(2, GameCanvas.keyStates[5]);
        GameCanvas.pollKeys();
        assertEquals(0, GameCanvas.keyStates[5]);
    }

    @Test
    public void oppositeDirectionsCancel() {
        // A first poll with no keys, so the next poll starts from settled states.
        GameCanvas.pollKeys();
        GameCanvas.pressedKeys = 1 << UP | 1 << DOWN;
        GameCanvas.pollKeys();
        assertEquals(6, GameCanvas.keyStates[UP]);
        // When both are pressed in the same tick, UP wins and DOWN is cleared.
        assertEquals(0, GameCanvas.keyStates[DOWN]);
    }
}
