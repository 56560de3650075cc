package com.dradavex.BoardGames;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.LanguageMenuCanvas;

/** Runs the MIDlet in MicroEmulator, in this JVM and headless, and presses the phone's keys. */
public final class Phone {
    /**
     * Key codes the emulated device sends for the arrows, the centre key and the two soft keys.
     * The tests call FIRE "5".
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet with an empty record store. */
    public static void start() {
        // With the system class loader the MIDlet shares this JVM's classes, so the casts and the
        // static fields the tests read refer to the same classes. The in-memory record store makes
        // every start begin with nothing saved.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--quiet",
                "com.dradavex.BoardGames.BoardgamesNokiaS60MIDlet"});
    }

    public static BoardgamesNokiaS60MIDlet midlet() {
        // This cast only works because the MIDlet was loaded by the system class loader in start.
        return (BoardgamesNokiaS60MIDlet) MIDletBridge.getCurrentMIDlet();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases each key in turn, as a user would, waiting for the screen to take it. */
    public static void press(int... codes) {
        for (int code : codes) {
            Object screen = current();
            display().keyPressed(code);
            display().keyReleased(code);
            // The next key waits until the screen has changed or its loop has cleared the pending
            // flag. Otherwise a quick second press could be dropped or merged with this one.
            await("the key taken", () -> current() != screen || !pending(screen));
            // A short pause after the key is taken, before the next key.
            sleep(60);
        }
    }

    /** true while the screen's loop has not yet taken the key */
    private static boolean pending(Object screen) {
        // The first of these names that the screen's own class declares decides. A Boolean is read
        // as is; a number counts as pending when it is not zero. A screen with none of them is
        // never pending, so the wait only looks for a change of screen.
        for (String name : new String[] {"inputPending", "actionPending", "pendingKey"})
            try {
                Object value = field(screen, name);
                return value instanceof Boolean ? (Boolean) value : ((Number) value).intValue() != 0;
            } catch (AssertionError noSuchField) {
            }
        return false;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked, so lambdas and tests calling sleep need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Waits up to 20 seconds for the condition. */
    public static void await(String what, BooleanSupplier condition) {
        // Polls every 50 ms and checks the condition before the deadline, so a condition that
        // becomes true at the last poll still passes. fail throws, which ends the test.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); sleep(50))
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for: " + what);
    }

    /** Starts the MIDlet, chooses English and waits for the title screen. */
    public static void toTitle() {
        start();
        await("the language menu", () -> current() instanceof LanguageMenuCanvas);
        // FIRE takes the entry the language menu has selected, which toTitle expects to be
        // English.
        press(FIRE);
        awaitTitle();
    }

    public static void awaitTitle() {
        // State 2 is the title screen. The splash passes through state 1 first.
        await("the title screen", () -> current() instanceof SplashCanvas && ((SplashCanvas) current()).state == 2);
    }

    /** From the title screen opens a game (LEFT Dominoes, RIGHT Backgammon, DOWN Checkers) and waits for its menu. */
    public static Object openGame(int key) {
        // FIRE opens the game selection, the arrow chooses and FIRE starts, as in TitleScreenTest.
        press(FIRE, key, FIRE);
        // The Checkers canvas names its load flag imagesLoaded and the others name theirs
        // assetsLoaded. A canvas with neither field fails through field.
        await("the game's menu", () -> !(current() instanceof SplashCanvas)
                && (Boolean) field(current(), current() instanceof com.dradavex.Checkers.CheckersCanvas ? "imagesLoaded" : "assetsLoaded"));
        sleep(200);
        return current();
    }

    /** From a game's menu starts a new game, against the phone or for two players, with the names offered. */
    public static void newGame(boolean againstThePhone) {
        // Brings the selection back to the first entry, New game, from wherever an earlier test
        // left it.
        while (MenuRenderer.getSelected() != 0)
            press(UP);
        press(FIRE);
        // DOWN selects the second choice, against the phone. Without it the first choice, two
        // players, stays selected.
        if (againstThePhone)
            press(DOWN);
        // RIGHT_SOFT accepts the name offered. A two-player game asks for a second name, which the
        // next RIGHT_SOFT accepts.
        press(FIRE, RIGHT_SOFT);
        if (!againstThePhone)
            press(RIGHT_SOFT);
        sleep(300);
    }

    /** From a game's menu starts a new game against the phone with the player's name typed as "0", leaves it and continues it. */
    public static void continueAGameNamedZero() {
        while (MenuRenderer.getSelected() != 0)
            press(UP);
        press(FIRE, DOWN, FIRE, LEFT); // against the phone, name entry: from "0" to Del
        // Each FIRE on Del removes one character, until the name is empty.
        while (NameEntryScreen.getText().length() > 0)
            press(FIRE);
        press(RIGHT, FIRE, RIGHT_SOFT); // "0", OK
        sleep(300);
        press(LEFT_SOFT, FIRE, DOWN, FIRE); // pause menu: leave and save; Continue reads the names back
    }

    /** The menus and settings of the game on the screen. */
    public static GameScreen session() {
        // Only fields declared by the canvas's own class, of exactly the GameScreen type, are
        // found.
        for (Field f : current().getClass().getDeclaredFields())
            if (f.getType() == GameScreen.class)
                return (GameScreen) field(current(), f.getName());
        throw new AssertionError("no game on the screen");
    }

    /** Reads a field of the program's objects that the tests look at. */
    public static Object field(Object owner, String name) {
        try {
            // getDeclaredField sees only the object's own class, not inherited fields. A missing
            // field becomes an AssertionError, which pending catches to try the next name.
            Field f = owner.getClass().getDeclaredField(name);
            // Lets the tests read private fields.
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
