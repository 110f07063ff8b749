/*
 * Full-screen canvas that handles frame pacing, visibility and keypad input for the game. tick
 * paces the game loop at 12 ticks a second and lowers GameScreen.timeLeft once every 12 ticks. Key
 * events arrive on the UI thread and set bits in pressedKeys and releasedKeys. pollKeys folds
 * those bits once per tick into keyStates, which the static query methods read. paint draws
 * GameScreen only while visible, and hideNotify opens the pause menu when the canvas loses focus
 * in scene 4.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {

    private final int ticksPerSecond = 12;
    /**
     * Integer division makes this 83 ms, so twelve frames take 996 ms rather than a full second.
     */
    private final int frameMillis = 1000 / ticksPerSecond;

    public long previousTime;
    public long currentTime;
    public long nextFrameTime;
    public static int fps;
    public static int frameTick;
    public static int totalFrames;
    public static MIDlet midlet;
    public static int pressedKeys;
    public static int releasedKeys;
    /**
     * Holds one state per key slot, indexed by the value mapKeyCode returns. Bit 2 means the key
     * was pressed this poll and bit 4 means it is held.
     */
    public static int[] keyStates;
    public static String platform;
    public static volatile boolean visible;
    public static long hideTime;
    public volatile boolean running;
    public static int keyCount = 23;
    /**
     * These groups hold slot numbers, not raw key codes. selectKeyLayout may swap all six for the
     * alt arrays, so read them through these fields each time rather than keeping a copy of the
     * array.
     */
    public static int[] leftKeys = new int[]{1, 2, 3, 15};
    public static int[] rightKeys = new int[]{7, 8, 9, 16};
    public static int[] upKeys = new int[]{1, 4, 7, 17};
    public static int[] downKeys = new int[]{3, 6, 9, 18};
    public static int[] fireKeys = new int[]{5, 19};
    public static int[] menuKeys = new int[]{13, 10, 0};
    public static int[] altLeftKeys = new int[]{1, 0, 2, 9, 15};
    public static int[] altRightKeys = new int[]{4, 5, 6, 7, 16};
    public static int[] altUpKeys = new int[]{2, 3, 4, 17};
    public static int[] altDownKeys = new int[]{7, 8, 9, 18};
    public static int[] altFireKeys = new int[]{11, 19};
    public static int[] altMenuKeys = new int[]{13, 10};

    /**
     * Reads the platform before selectKeyLayout needs it, allocates keyStates before any key event
     * can index it, and makes the canvas the current display.
     */
    public GameCanvas(MIDlet app) {
        platform = System.getProperty("microedition.platform");
        midlet = app;
        keyStates = new int[keyCount];
        visible = true;
        showScreen();
        selectKeyLayout();
    }

    public void showScreen() {
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void repaintNow() {
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics graphics) {
        if(visible){
            GameScreen.paint(graphics);
        }
    }

    /**
     * Runs the same steps as losing focus, so the game can trigger the pause menu and key clearing
     * itself.
     */
    public void pauseGame() {
        this.hideNotify();
    }

    protected void showNotify() {
        visible = true;
        // Moves previousTime forward by the time spent hidden.
        previousTime += System.currentTimeMillis() - hideTime;
    }

    protected void hideNotify() {
        System.gc();
        visible = false;
        hideTime = System.currentTimeMillis();
        // Losing focus mid-game (scene 4) opens the pause menu and clears direction keys held at
        // that moment.
        if (GameScreen.sceneId == 4) {
            GameScreen.showPauseMenu();
            this.clearKeys(rightKeys);
            this.clearKeys(leftKeys);
            this.clearKeys(downKeys);
            this.clearKeys(upKeys);
        }
    }

    /**
     * Called once per game frame. fps comes from the gap since the last call: a 100 ms gap gives
     * 10, and any gap above 1000 ms gives 0.
     */
    public void tick() {
        previousTime = currentTime;
        currentTime = System.currentTimeMillis();
        if (previousTime != currentTime) {
            fps = 1000 / (int)(currentTime - previousTime);
		}
        try {
            // When ahead of schedule, the thread waits out the rest of the frame and the deadline
            // advances by one frame, which keeps the rate steady. When behind, the deadline
            // restarts from now, so lost time is not made up with a burst of short frames.
            if (nextFrameTime > currentTime) {
                synchronized(this) {
                    // wait gives up the lock, so key events are not held up while the frame waits.
                    wait(nextFrameTime - currentTime);
                    nextFrameTime += frameMillis;
                }
            } else {
                nextFrameTime = currentTime + frameMillis;
            }
        }
        catch (InterruptedException ex) {
        }
        ++frameTick;
        ++totalFrames;
        // Every 12th tick counts as one second. A timeLeft of -1 is left unchanged. In scene 4,
        // sound 10 plays each second once fewer than 5 remain.
        if (frameTick == ticksPerSecond) {
            if (GameScreen.timeLeft != -1) {
                --GameScreen.timeLeft;
			}
            frameTick = 0;
            if ((GameScreen.sceneId == 4) && (GameScreen.timeLeft < 5)) {
                MediaManager.playSound(10);
			}
        }
    }

    /**
     * Repaints and flushes about every 50 ms until running is set to false. Any exception from the
     * sleep is ignored, so the loop keeps going.
     */
    public void run() {
        running = true;
        while (running) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50L);
            }
            catch (Exception ex) {
            }
        }
    }

    public static void clipToScreen(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * When the platform property equals one specific device string, all six key groups switch to
     * the alt arrays.
     */
    private static void selectKeyLayout() {
        if("Nokia3650".equals(platform)){
            leftKeys = altLeftKeys;
            rightKeys = altRightKeys;
            upKeys = altUpKeys;
            downKeys = altDownKeys;
            fireKeys = altFireKeys;
            menuKeys = altMenuKeys;
        }
    }

    /**
     * Turns a raw key code into a slot from 0 to 22. MIDP's KEY_NUM0 to KEY_NUM9 (48 to 57) map to
     * slots 0 to 9, KEY_STAR (42) to 10, KEY_POUND (35) to 11, and the listed negative codes to 12
     * to 22. Any other code returns -1, which callers skip.
     */
    public static synchronized int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -7: { return 13; }
            case -6: { return 12; }
            case -1: { return 15; }
            case -2: { return 16; }
            case -3: { return 17; }
            case -4: { return 18; }
            case -5: { return 19; }
            case 49: { return 1; }
            case 52: { return 4; }
            case 53: { return 5; }
            case 51: { return 3; }
            case 50: { return 2; }
            case 55: { return 7; }
            case 56: { return 8; }
            case 54: { return 6; }
            case 57: { return 9; }
            case 42: { return 10; }
            case 48: { return 0; }
            case 35: { return 11; }
            case -10: { return 14; }
            case -11: { return 22; }
            case -8: { return 20; }
            case -50: { return 21; }
        }
        return -1;
    }

    /**
     * Only records the event as a bit in pressedKeys; pollKeys turns it into a state. Slots go no
     * higher than 22, so the shift stays inside an int.
     */
    protected synchronized void keyPressed(int keyCode) {
        int key;
        if ((key = mapKeyCode(keyCode)) != -1) {
            pressedKeys |= 1 << key;
		}
    }

    /**
     * A press and a release that both arrive before the next poll are both kept, so pollKeys can
     * still report the short tap.
     */
    protected synchronized void keyReleased(int keyCode) {
        int key;
        if ((key = mapKeyCode(keyCode)) != -1) {
            releasedKeys |= 1 << key;
		}
    }

    /**
     * Called once per tick before input is read. Bit n of the event masks updates keyStates[n],
     * and both masks are then emptied so each event is applied only once.
     */
    protected static void pollKeys() {
        int bit = 1;
        // Bit 2 means pressed this tick and bit 4 held; a press becomes 6, then drops to 4 on the
        // next poll, and release clears both. A press released in the same tick becomes 2, then
        // drops to 0.
        for (int idx = 0; idx < keyCount; ++idx) {
            if ((releasedKeys & bit) != 0) {
                keyStates[idx] = ((pressedKeys & bit) != 0) && ((keyStates[idx] & 4) == 0) ? 2 : 0;
            } else {
                if ((keyStates[idx] & 2) != 0) {
                    keyStates[idx] &= 4;
				}
                // A press on a key already held (bit 4 set) changes nothing, so only the first
                // press after a release reports bit 2.
                if (((pressedKeys & bit) != 0) && ((keyStates[idx] & 4) == 0)) {
                    keyStates[idx] = 6;
				}
            }
            bit <<= 1;
        }
        releasedKeys = 0;
        pressedKeys = 0;
        // A fresh press on one side clears the opposite group. Left and up are tested first, so if
        // left and right are both pressed in the same poll, right is cleared and left wins.
        if (anyPressed(leftKeys)) {
            clearKeys(rightKeys);
        }
        if (anyPressed(rightKeys)) {
            clearKeys(leftKeys);
        }
        if (anyPressed(upKeys)) {
            clearKeys(downKeys);
        }
        if (anyPressed(downKeys)) {
            clearKeys(upKeys);
        }
    }
    
	/**
	 * Sets the listed slots to 0. A key still physically down stays 0 until the device reports a
	 * new press, because pollKeys only sets states from fresh events.
	 */
	public static void clearKeys(int[] keys) {
		for(int idx = 0; idx < keys.length; idx++){
		  keyStates[keys[idx]] = 0;
		}
	}

    /**
     * True when any listed slot has its held bit set. isHeld checks a single slot the same way.
     */
    public static boolean anyHeld(int[] keys){
        for(int idx = 0; idx < keys.length; idx++){
            if((keyStates[keys[idx]] & 4) != 0){
                return true;
            }
        }
        return false;
    }

    public static boolean isHeld(int key){
        if((keyStates[key] & 4) != 0){
            return true;
        }
        return false;
    }

    /**
     * True only on the poll that first saw the press, because the next poll clears bit 2.
     * isPressed checks a single slot.
     */
    public static boolean anyPressed(int[] keys){
        for(int idx = 0; idx < keys.length; idx++){
            if((keyStates[keys[idx]] & 2) != 0){
                return true;
            }
        }
        return false;
    }

    public static boolean isPressed(int key){
        if((keyStates[key] & 2) != 0){
            return true;
        }
        return false;
    }
    
}
