/*
 * Drives one MIDlet run through its title screen: the tests run in name order and share the
 * SplashCanvas fetched once in toTitle, each starting on the screen the previous test left. They
 * cover About, a pause around a phone call, the game selection, a paused Backgammon game, the
 * exit, and sound after the end.
 */
package com.dradavex.BoardGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.dradavex.Backgammon.BackgammonCanvas;

/** The title screen, its About text, the game selection and the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreenTest {
    private static SplashCanvas title;

    @BeforeClass
    public static void toTitle() {
        Phone.toTitle();
        title = (SplashCanvas) Phone.current();
    }

    @Test
    public void a_rightSoftKeyShowsAboutWhichScrollsAndFiveCloses() {
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(title.showingAbout);
        // About is drawn through MenuRenderer's shared items, so the very array of About lines
        // must be installed there.
        assertSame(title.aboutLines, MenuRenderer.items);
        Phone.press(Phone.DOWN, Phone.DOWN);
        // Each DOWN scrolls one line, so two presses give an offset of 2.
        assertEquals(2, MenuRenderer.scrollOffset);
        Phone.press(Phone.FIRE);
        assertFalse(title.showingAbout);
        // State 2 is the title proper that awaitTitle waits for.
        assertEquals(2, title.state);
    }

    @Test
    public void b_pausingThePhoneStopsTheMusicWhichGoesOnAfter() throws Exception {
        MIDletAccess phone = MIDletBridge.getMIDletAccess();
        assertTrue(GameScreen.sound.playing);
        phone.pauseApp();
        assertFalse(GameScreen.sound.playing);
        assertTrue(title.paused);
        // The Form takes the display while the MIDlet is paused, so startApp resumes with another
        // screen current.
        Display.getDisplay(Phone.midlet()).setCurrent(new Form("Incoming call")); // the phone takes the screen
        Phone.await("the call", () -> Phone.current() instanceof Form);
        Phone.sleep(200);
        phone.startApp();
        assertFalse(title.paused);
        // Awaited rather than asserted at once, so the music may restart after startApp returns.
        Phone.await("the music", () -> GameScreen.sound.playing);
    }

    @Test
    public void c_fiveOpensTheGameSelectionWhereTheArrowsChooseAndFiveStarts() {
        Phone.press(Phone.FIRE);
        assertEquals(3, title.state);
        Phone.press(Phone.LEFT);
        assertEquals(2, title.menuIndex); // Dominoes
        Phone.press(Phone.DOWN);
        assertEquals(0, title.menuIndex); // Checkers
        Phone.press(Phone.RIGHT);
        assertEquals(1, title.menuIndex); // Backgammon
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, title.state);
        // The first FIRE opens the selection from state 2 and the second starts Backgammon, still
        // chosen as index 1.
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.await("Backgammon", () -> Phone.current() instanceof BackgammonCanvas);
    }

    @Test
    public void d_pausingThePhoneDuringAGameLeavesTheGameOnTheScreenAnsweringTheKeys() throws Exception {
        Phone.sleep(1500);
        Phone.newGame(true);
        BackgammonCanvas game = (BackgammonCanvas) Phone.current();
        // Mode 1 is checked again after pause and resume to show that the game kept its state.
        assertEquals(1, game.mode);
        MIDletAccess phone = MIDletBridge.getMIDletAccess();
        phone.pauseApp();
        phone.startApp();
        assertSame(game, Phone.current());
        assertEquals(1, game.mode);
        Phone.press(Phone.FIRE); // roll
        Phone.await("the dice", () -> game.mode == 3 || game.mode == 6);
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE); // pause menu: leave
    }

    @Test
    public void e_leftSoftKeyShowsTheExitScreenAndEnds() {
        Phone.press(Phone.UP, Phone.FIRE, Phone.FIRE); // Quit, Yes
        Phone.awaitTitle();
        BoardgamesNokiaS60MIDlet midlet = Phone.midlet();
        Phone.press(Phone.LEFT_SOFT);
        // The exit screen shows before the MIDlet ends; the await compares against the captured
        // MIDlet because MIDletBridge's current one changes.
        assertTrue(Phone.current() instanceof SplashCanvas2);
        Phone.await("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void f_aSoundPlaysAgainAfterTheEndReleasedItsPlayer() {
        // The sound object is static on GameScreen, so it is still reachable here after the MIDlet
        // ended.
        GameScreen.sound.playLoop("theme");
        assertTrue(GameScreen.sound.playing);
    }
}
