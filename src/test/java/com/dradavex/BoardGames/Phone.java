package com.dradavex.BoardGames;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator, in this JVM and headless, and presses the phone's keys. */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet with an empty record store. */
    public static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--quiet",
                "com.dradavex.BoardGames.BoardgamesNokiaS60MIDlet"});
    }

    public static BoardgamesNokiaS60MIDlet midlet() {
        return (BoardgamesNokiaS60MIDlet) MIDletBridge.getCurrentMIDlet();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases each key in turn, as a user would, waiting for the game to take it. */
    public static void press(int... codes) {
        for (int code : codes) {
            display().keyPressed(code);
            display().keyReleased(code);
            sleep(120);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits up to 20 seconds for the condition. */
    public static void await(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); sleep(50))
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for: " + what);
    }
}
