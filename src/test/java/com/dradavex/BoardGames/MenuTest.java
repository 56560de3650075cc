package com.dradavex.BoardGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.LanguageMenuCanvas;

/** Each game's menu (GameScreen): name entry, settings, rules and quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void openCheckers() {
        Phone.toTitle();
        Phone.openGame(Phone.DOWN);
    }

    @Test
    public void a_settingsCycleTheDifficultyAndSwitchTheSound() {
        GameScreen session = Phone.session();
        assertEquals(1, session.modeIndex);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(4, session.screenState);
        byte[] saved = new byte[133];
        // Each FIRE steps the level 1, 2, 0, 1. The new level must show in the first item, as
        // languageStrings[58 + level], and at byte 33 of the record read back.
        for (int expected : new int[] {2, 0, 1}) {
            Phone.press(Phone.FIRE);
            assertEquals(expected, session.modeIndex);
            assertEquals(LanguageMenuCanvas.languageStrings[58 + expected], MenuRenderer.items[0]);
            GameScreen.readRecord("Checkers", saved);
            assertEquals(expected, saved[33]);
        }
        assertTrue(GameScreen.sound.playing);
        // The sound item stops playback and turns sound off, showing languageStrings[61]. A second
        // FIRE turns both back on.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertFalse(GameScreen.isSoundOn());
        assertFalse(GameScreen.sound.playing);
        assertEquals(LanguageMenuCanvas.languageStrings[61], MenuRenderer.items[1]);
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.isSoundOn());
        assertTrue(GameScreen.sound.playing);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, session.screenState);
    }

    @Test
    public void b_nameEntryTakesUpToEightLettersAndDigitsAndANameForEachPlayer() {
        GameScreen session = Phone.session();
        Phone.press(Phone.FIRE, Phone.FIRE); // new game, two players
        assertEquals(7, session.screenState);
        assertEquals(LanguageMenuCanvas.languageStrings[67], MenuRenderer.title);
        assertEquals("Casey", NameEntryScreen.getText());
        // The name starts as "Casey". Six FIREs on Del clear its five letters, the sixth press
        // hitting an empty name.
        Phone.press(Phone.LEFT); // from "0" to Del, past the locked space
        for (int i = 0; i < 6; i++)
            Phone.press(Phone.FIRE);
        assertEquals("", NameEntryScreen.getText());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("OK is refused while the name is empty", 7, session.screenState);
        Phone.press(Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.RIGHT, Phone.FIRE, Phone.FIRE); // 0, then A
        for (int i = 0; i < 7; i++)
            Phone.press(Phone.FIRE);
        // After these presses the name holds eight characters: "0" and seven A's.
        assertEquals("0AAAAAAA", NameEntryScreen.getText());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(LanguageMenuCanvas.languageStrings[68], MenuRenderer.title);
        // OK on the second player's entry keeps its default, "Jordan". After 300 ms the game's
        // screen field must read 1.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.sleep(300);
        assertEquals("0AAAAAAA", session.playerNames[0]);
        assertEquals("Jordan", session.playerNames[1]);
        assertEquals("the game is on", (byte) 1, Phone.field(Phone.current(), "screen"));
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE); // leave it
        assertEquals(0, session.screenState);
    }

    /**
     * Opens the rules from the item three above the cursor. It checks the title (the game's title
     * plus string 54), the item count and the first line. Two DOWNs then scroll to offset 2. FIRE
     * returns to the menu with item 3, the rules, selected.
     */
    private static void checkRules(int first, int count) {
        GameScreen session = Phone.session();
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(9, session.screenState);
        assertEquals(session.title + " " + LanguageMenuCanvas.languageStrings[54], MenuRenderer.title);
        assertEquals(count, MenuRenderer.items.length);
        assertEquals(LanguageMenuCanvas.languageStrings[first], MenuRenderer.items[0]);
        assertEquals(0, MenuRenderer.scrollOffset);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, MenuRenderer.scrollOffset);
        for (int i = 0; i < count; i++)
            Phone.press(Phone.DOWN);
        // Pressing past the end scrolls no further: the offset stops at count - visibleCount,
        // which puts the last item on the last visible line.
        assertEquals(count - MenuRenderer.visibleCount, MenuRenderer.scrollOffset);
        Phone.press(Phone.FIRE);
        assertEquals(0, session.screenState);
        assertEquals(3, MenuRenderer.getSelected());
    }

    private static void quit() {
        // Two DOWNs from Rules reach Quit. The first FIRE asks, the second confirms, and
        // awaitTitle waits for the title screen.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // Quit, from Rules
        Phone.press(Phone.FIRE);
        Phone.awaitTitle();
    }

    @Test
    public void c_rulesScrollThroughEachGamesOwnText() {
        // The first game's rules start at string 73 with 25 lines, the game to the right at 5 with
        // 30, and the one to the left at 103 with 25. The last game stays open for d.
        checkRules(73, 25);
        quit();
        Phone.openGame(Phone.RIGHT);
        checkRules(5, 30);
        quit();
        Phone.openGame(Phone.LEFT);
        checkRules(103, 25);
    }

    @Test
    public void d_quitAsksFirstThenReturnsToTheTitle() {
        GameScreen session = Phone.session();
        Object game = Phone.current();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // Quit, from Rules
        assertEquals(5, session.screenState);
        Phone.press(Phone.DOWN, Phone.FIRE); // No
        assertEquals(0, session.screenState);
        // No returns to the menu with Quit, item 5, still selected and the same game on screen.
        assertEquals(5, MenuRenderer.getSelected());
        assertSame(game, Phone.current());
        Phone.press(Phone.FIRE, Phone.FIRE); // Quit, Yes
        Phone.awaitTitle();
    }
}
