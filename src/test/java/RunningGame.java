import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.rules.ExternalResource;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The built MIDlet running in MicroEmulator with no display, started as the host starts it. Its
 * classes come from the emulator's MIDlet class loader, so they are reached by name.
 */
final class RunningGame {

    /**
     * Host key codes for game keys. Printable keys are passed as their character, such as '4'.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int SELECT = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    final MIDlet midlet;

    private RunningGame(MIDlet midlet) {
        this.midlet = midlet;
    }

    static RunningGame start() throws Exception {
        return start("target/classes");
    }

    /** Starts the MIDlet from the given class folder and waits for it to run. */
    static RunningGame start(String appClassPath) throws Exception {
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        // This runs the emulator with no window. The jad supplies the app properties, such as
        // MIDlet-Version.
        Headless.main(new String[] {"--appclasspath", appClassPath, "--propertiesjad", "target/moorhen.jad", "MoorhuhnX"});
        // A previous test's MIDlet can still be current, so this waits for a new MoorhuhnX.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MoorhuhnX"));
        RunningGame game = new RunningGame(MIDletBridge.getCurrentMIDlet());
        // Keys can only be sent once the canvas exists.
        game.waitFor(() -> game.get("MoorhuhnX", "canvas") != null);
        return game;
    }

    /** Starts the MIDlet and waits for the main menu. */
    static RunningGame startInMenu() throws Exception {
        RunningGame game = start();
        game.waitFor(() -> game.sceneIs(3) && game.get("GameMenu", "menuData") == game.get("GameScreen", "mainMenu"));
        // Two frames pass, so the first key lands on a menu that is already running.
        game.nextFrames(2);
        return game;
    }

    /** A game started in the main menu: for each test as a Rule, for the class as a ClassRule. */
    static final class InMenu extends ExternalResource {

        RunningGame game;

        @Override
        protected void before() throws Exception {
            game = startInMenu();
        }

        @Override
        protected void after() {
            try {
                game.stop();
            } catch (Exception e) {
                // after() cannot throw checked exceptions.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Ends the game loop the way the main menu's Exit does and waits for the MIDlet to end. */
    void stop() throws Exception {
        // An ended MIDlet has no canvas, and there is nothing to stop.
        if (get("MoorhuhnX", "canvas") != null) {
            set("GameScreen", "running", false);
            // A scene that is still starting sets looping again, so it is cleared until the end.
            waitFor(() -> {
                set("GameScreen", "looping", false);
                return ended();
            });
        }
    }

    boolean ended() {
        // The MIDlet has ended only when it is no longer current and its canvas is cleared.
        return MIDletBridge.getCurrentMIDlet() != midlet && get("MoorhuhnX", "canvas") == null;
    }

    boolean sceneIs(int scene) {
        return ((Integer) get("GameScreen", "sceneId")) == scene;
    }

    Displayable current() {
        return javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
    }

    Class<?> type(String name) {
        try {
            // The game's statics live in the classes from the MIDlet's own loader, not in the
            // test's copies.
            return midlet.getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    Object get(String type, String field) {
        try {
            return field(type(type), field).get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void set(String type, String field, Object value) {
        try {
            field(type(type), field).set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the static method of that name and argument count. */
    Object call(String type, String method, Object... args) throws Exception {
        // This takes the first method with that name and argument count, and primitives arrive
        // boxed.
        return invoke(type(type), null, method, args);
    }

    /** Presses and releases the key as the host does, each seen by one key poll of the game. */
    void press(int keyCode) throws Exception {
        hold(keyCode);
        release(keyCode);
    }

    /** Presses the key and waits for a key poll to see it held. */
    void hold(int keyCode) throws Exception {
        key("keyPressed", keyCode, true);
    }

    void release(int keyCode) throws Exception {
        key("keyReleased", keyCode, false);
    }

    private void key(String event, int keyCode, boolean held) throws Exception {
        Object canvas = get("MoorhuhnX", "canvas");
        if (canvas == null) {
            return;
        }
        // mapKeyCode gives the keyStates slot that shows the key.
        final int slot = (Integer) call("GameCanvas", "mapKeyCode", keyCode);
        final int[] keyStates = (int[]) get("GameCanvas", "keyStates");
        // A key event that lands while a poll is running can be lost, as on the phone: send it again.
        for (int tries = 0; tries < 40; tries++) {
            invoke(canvas.getClass(), canvas, event, keyCode);
            // Each try waits up to 25 × 20 ms, so 40 tries come to about 20 s. A key that ends the
            // MIDlet counts as seen.
            if (waitBriefly(() -> (keyStates[slot] != 0) == held || ended())) {
                return;
            }
        }
        throw new AssertionError("the game polled no keys");
    }

    /** Waits for that many frames of the game loop. */
    void nextFrames(int count) throws Exception {
        // Frames are counted by the game's totalFrames.
        final int end = (Integer) get("GameCanvas", "totalFrames") + count;
        waitFor(() -> (Integer) get("GameCanvas", "totalFrames") >= end);
    }

    void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Opens Play from the main menu and waits for the round to run. */
    void play() throws Exception {
        set("GameScreen", "ammo", 0);
        press(SELECT);
        waitFor(() -> sceneIs(4) && (Integer) get("GameScreen", "ammo") == 8);
    }

    /** The live sprites, back to front as the list holds them. */
    List<Object> sprites() {
        List<Object> sprites = new ArrayList<>();
        // This walks the list from firstSprite through nextSprite while the game runs, taking the
        // sprites in list order.
        for (Object s = get("Sprite", "firstSprite"); s != null; s = fieldOf(s, "nextSprite")) {
            sprites.add(s);
        }
        return sprites;
    }

    static <T> T fieldOf(Object object, String name) {
        try {
            @SuppressWarnings("unchecked")
            T value = (T) field(object.getClass(), name).get(object);
            return value;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void setFieldOf(Object object, String name, Object value) {
        try {
            field(object.getClass(), name).set(object, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the method of that name and argument count on the object. */
    static Object callOn(Object object, String method, Object... args) throws Exception {
        return invoke(object.getClass(), object, method, args);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Conditions are checked every 20 ms for up to 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not get there in 30 s");
            }
            Thread.sleep(20);
        }
    }

    private static boolean waitBriefly(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 25; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only the one class, so superclasses are searched in turn.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                // Lets private fields be read and written.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // looks in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object invoke(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            // getDeclaredMethods has no set order, so two methods with this name and the same
            // argument count would give either one.
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
