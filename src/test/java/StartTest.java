/*
 * Starts the game through RunningGame and follows its start. The first test waits for scene 2,
 * checks that loading reached 164 and filled the strings, sprite sheets and splash image, then
 * waits for scene 1 and the main menu on the game's canvas. The second test copies the compiled
 * classes to a temporary directory and moves the first sprite sheet's offset one byte, so the
 * start shows a Form with strings 13 and 14 instead. After each test the game is stopped, if one
 * was started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

/** Job 1: the start, from the loading screen to the main menu, and its error path. */
public class StartTest {

    /**
     * Null until a test starts the game, so stopGame stops only a game that was started.
     */
    private RunningGame game;

    @After
    public void stopGame() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void startLoadsEverythingAndShowsSplashThenMenu() throws Exception {
        game = RunningGame.start();
        game.waitFor(() -> game.sceneIs(2));
        // Scene 2 shows the splash; by then loadProgress has reached 164.
        assertEquals(164, game.get("GameScreen", "loadProgress"));
        String[] strings = (String[]) game.get("GameMenu", "strings");
        for (int i = 0; i < 20; i++) {
            assertNotNull("string " + i, strings[i]);
        }
        for (Object sprite : (Object[]) game.get("MediaManager", "sprites")) {
            assertNotNull(sprite);
        }
        assertNotNull(game.get("GameScreen", "splashImage"));
        // Scene 1 follows; the menu counts as shown once GameMenu.menuData is the same object as
        // GameScreen.mainMenu.
        game.waitFor(() -> game.sceneIs(1));
        assertNotNull(game.get("GameScreen", "winImage"));
        game.waitFor(() -> game.get("GameMenu", "menuData") == game.get("GameScreen", "mainMenu"));
        assertEquals(3, game.get("GameScreen", "paintState"));
        assertNotNull(game.get("GameScreen", "menuImage"));
        assertNotNull(game.get("GameScreen", "logoImage"));
        // The display's current screen must be the very canvas object the MIDlet class holds.
        assertTrue(game.current() == game.get("MoorhuhnX", "canvas"));
    }

    @Test
    public void spriteSheetThatFailsToDecodeShowsTheErrorForm() throws Exception {
        Path classes = Files.createTempDirectory("classes");
        // The copy carries the resources too, so the edit below changes the copy and leaves
        // target/classes as it is.
        copy(new File("target/classes").toPath(), classes);
        // Points the first sprite sheet one byte into its data, so it no longer decodes.
        Path index = classes.resolve("res-head.bin");
        String[] lines = new String(Files.readAllBytes(index), StandardCharsets.US_ASCII).split("\r\n");
        assertEquals("layer1.png", lines[1]);
        lines[4] = String.valueOf(Integer.parseInt(lines[4]) + 1);
        // Joined again with CRLF plus a final CRLF, so apart from the offset the file matches the
        // split it came from.
        Files.write(index, (String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.US_ASCII));

        game = RunningGame.start(classes.toString());
        game.waitFor(() -> game.current() instanceof Form);
        String[] strings = (String[]) game.get("GameMenu", "strings");
        Form form = (Form) game.current();
        assertEquals(strings[13], form.getTitle());
        assertEquals(strings[14], ((StringItem) form.get(0)).getText());
        // The sheet that failed to decode leaves sprites[0] null.
        assertEquals(null, ((Object[]) game.get("MediaManager", "sprites"))[0]);

        // Lets the blocked start go on, so that stop can end the MIDlet.
        game.set("GameScreen", "running", false);
        game.set("MediaManager", "errorDismissed", true);
        game.set("GameScreen", "logoReveal", 70);
    }

    private static void copy(Path from, Path to) throws Exception {
        // Files.walk lists a directory before its contents, so each folder is created before any
        // file is copied into it.
        try (java.util.stream.Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
