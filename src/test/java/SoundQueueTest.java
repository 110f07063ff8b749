/*
 * Checks the sound queue of MediaManager through reflection: playSound fills pendingSound, then
 * queuedSound, and updateSounds starts the pending sound as currentSound and moves the queued one
 * up. The sound in play reports SOUND_PLAYING until its length has passed, and the tests wait on
 * that. Each test first calls stopAll and turns effects on, so the queue starts empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.nokia.mid.sound.Sound;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/** Job 11: the sound queue of MediaManager in the running game, on the stand-in speaker. */
public class SoundQueueTest {

    /**
     * A class rule, so this one game serves both tests, and emptyQueue clears what the previous
     * test queued.
     */
    @ClassRule
    public static final RunningGame.InMenu MENU = new RunningGame.InMenu();

    private static RunningGame game() {
        return MENU.game;
    }

    @Before
    public void emptyQueue() throws Exception {
        game().call("MediaManager", "stopAll");
        game().set("GameMenu", "effectsOff", 0);
    }

    private int media(String field) {
        return (Integer) game().get("MediaManager", field);
    }

    /**
     * Reads getState by reflection from the element of the sounds array: 1 while playing, 0 once
     * stopped.
     */
    private int state(int sound) throws Exception {
        Object sounds = game().get("MediaManager", "sounds");
        Object item = java.lang.reflect.Array.get(sounds, sound);
        return (Integer) item.getClass().getMethod("getState").invoke(item);
    }

    @Test
    public void queuedEffectWaitsForThePlayingOneToEnd() throws Exception {
        game().call("MediaManager", "playSound", 1);
        game().call("MediaManager", "playSound", 2);
        // Before this call sound 1 is pending and 2 queued; the update starts 1 and moves 2 up to
        // pending.
        game().call("MediaManager", "updateSounds");
        assertEquals(1, media("currentSound"));
        assertEquals(2, media("pendingSound"));
        assertEquals(Sound.SOUND_PLAYING, state(1));

        // While sound 1 still plays, the update leaves it current.
        game().call("MediaManager", "updateSounds");
        assertEquals(1, media("currentSound"));

        Object played = java.lang.reflect.Array.get(game().get("MediaManager", "sounds"), 1);
        // Blocks until the length of sound 1 has run out.
        game().waitFor(() -> state(1) == Sound.SOUND_STOPPED);
        // The stopped sound 1 is replaced and pending 2 starts; pendingSound drops to -1 because
        // nothing is left queued.
        game().call("MediaManager", "updateSounds");
        assertEquals(2, media("currentSound"));
        assertEquals(-1, media("pendingSound"));
        assertEquals(Sound.SOUND_PLAYING, state(2));
        // The finished effect is built anew so it can play again.
        assertNotSame(played, java.lang.reflect.Array.get(game().get("MediaManager", "sounds"), 1));
    }

    @Test
    public void queueHoldsTwoAndEffectsOffDropsThem() throws Exception {
        game().call("MediaManager", "playSound", 1);
        game().call("MediaManager", "playSound", 2);
        // With both slots taken, this third request leaves them holding 1 and 2.
        game().call("MediaManager", "playSound", 3);
        assertEquals(1, media("pendingSound"));
        assertEquals(2, media("queuedSound"));

        game().call("MediaManager", "stopAll");
        game().set("GameMenu", "effectsOff", 1);
        // With effectsOff at 1, the request leaves pendingSound at -1.
        game().call("MediaManager", "playSound", 1);
        assertEquals(-1, media("pendingSound"));
    }
}
