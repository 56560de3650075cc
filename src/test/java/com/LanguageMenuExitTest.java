/*
 * Starts the phone on the language menu and presses the right soft key. It then waits until the
 * running MIDlet is a different one, and checks that string 51 of languageStrings is still null,
 * so no language was loaded.
 */
package com;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.dradavex.BoardGames.Phone;

public class LanguageMenuExitTest {
    @Test
    public void exitLeavesTheApplication() {
        Phone.start();
        Phone.await("the language menu", () -> Phone.current() instanceof LanguageMenuCanvas);
        Object midlet = Phone.midlet();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNull("no language was loaded", LanguageMenuCanvas.languageStrings[51]);
    }
}
