/*
 * Starts the MIDlet and polls the screen until the language menu appears, noting each change of
 * screen or splash state. It then checks that SplashCanvas2 came first and that a SplashCanvas in
 * state 1 was seen.
 */
package com.dradavex.BoardGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.LanguageMenuCanvas;

public class StartTest {
    @Test
    public void splashesThenLanguageMenu() {
        Phone.start();
        List<String> seen = new ArrayList<>();
        Phone.await("the language menu", () -> {
            Object c = Phone.current();
            String step = c instanceof SplashCanvas ? "splash " + ((SplashCanvas) c).state : c == null ? "none" : c.getClass().getSimpleName();
            // Only a change is noted, so a screen held over many polls counts once.
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(step))
                seen.add(step);
            return c instanceof LanguageMenuCanvas;
        });
        assertEquals("SplashCanvas2", seen.get(seen.size() > 0 && seen.get(0).equals("none") ? 1 : 0));
        assertTrue(seen.toString(), seen.contains("splash 1"));
    }
}
