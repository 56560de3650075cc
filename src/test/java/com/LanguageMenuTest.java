/*
 * Drives the language menu with the arrow keys and the '8' and '2' keys, and checks the selected
 * index after each press once no scroll or wrap animation is running. It then checks that choosing
 * an entry, and every direct call to loadLanguage, fills languageStrings with exactly the strings
 * of the matching resource file. read parses a file as 143 modified-UTF-8 strings.
 */
package com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

import com.dradavex.BoardGames.Phone;

public class LanguageMenuTest {
    private static String[] read(String file) throws IOException {
        DataInputStream in = new DataInputStream(LanguageMenuTest.class.getResourceAsStream("/" + file));
        String[] strings = new String[143];
        for (int i = 0; i < 143; i++)
            strings[i] = in.readUTF();
        // read() returning -1 proves the stream ends right after the 143rd string. A longer file
        // fails here, and a shorter one fails earlier, in readUTF.
        assertEquals(file + " holds exactly 143 strings", -1, in.read());
        return strings;
    }

    private static void selectAfter(LanguageMenuCanvas menu, int key, int expected) {
        Phone.press(key);
        // The press only counts as settled once all four scroll and wrap flags are clear, so the
        // next press starts from a still menu.
        Phone.await("language " + expected, () -> LanguageMenuCanvas.selectedIndex == expected
                && !(menu.scrollingUp || menu.scrollingDown || menu.wrappingToTop || menu.wrappingToBottom));
    }

    @Test
    public void upAndDownWrapAndSelectLoadsThatLanguage() throws IOException {
        Phone.start();
        Phone.await("the language menu", () -> Phone.current() instanceof LanguageMenuCanvas);
        LanguageMenuCanvas menu = (LanguageMenuCanvas) Phone.current();
        selectAfter(menu, Phone.UP, 4);   // from the first to the last
        selectAfter(menu, Phone.DOWN, 0); // and back
        selectAfter(menu, Phone.DOWN, 1);
        // The digit keys move the selection like the arrows: '8' takes it from 1 to 2, and '2'
        // takes it back to 1.
        selectAfter(menu, '8', 2);
        selectAfter(menu, '2', 1);
        Phone.press(Phone.FIRE);
        Phone.await("the title screen", () -> !(Phone.current() instanceof LanguageMenuCanvas));
        assertArrayEquals(read("French_utf.txt"), LanguageMenuCanvas.languageStrings);

        // every language file loads its own 143 strings
        String[] files = {"English_utf.txt", "French_utf.txt", "Italian_utf.txt", "German_utf.txt", "Spanish_utf.txt"};
        for (int i = 0; i < files.length; i++) {
            menu.loadLanguage(i);
            assertArrayEquals(files[i], read(files[i]), LanguageMenuCanvas.languageStrings);
            // From the second file on, string 51 must differ from the English one, so a load that
            // kept the English strings fails.
            if (i > 0)
                assertNotEquals(files[i], read(files[0])[51], LanguageMenuCanvas.languageStrings[51]);
        }
    }
}
