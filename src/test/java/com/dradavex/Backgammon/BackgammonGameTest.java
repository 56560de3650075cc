/*
 * Plays backgammon on the real canvas through key presses. The tests run in name order and share
 * one canvas opened before them all. a plays a two-player game, then saves it on leaving and
 * resumes it. b sets Hard, lets the phone win a rigged ending, then wins one. c continues a game
 * under the name "0". Moves come from the board's own search with a level-2 AiPlayer. The helpers
 * steer the pointer to each move's points and press FIRE, waiting on the canvas mode between
 * steps. nearTheEnd rewrites the board so that one roll ends the game.
 */
package com.dradavex.Backgammon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.dradavex.BoardGames.GameScreen;
import com.dradavex.BoardGames.Phone;

/** Backgammon games played with the phone's keys: against the phone, between two players, saved and resumed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackgammonGameTest {
    /**
     * Opened once for all tests, so each test starts from the screen the one before it left.
     */
    private static BackgammonCanvas canvas;

    @BeforeClass
    public static void openBackgammon() {
        Phone.toTitle();
        canvas = (BackgammonCanvas) Phone.openGame(Phone.RIGHT);
    }

    private static Board game() {
        return (Board) Phone.field(canvas, "game");
    }

    /**
     * cursorPoint is private to the canvas, so it is called by reflection, and its Byte result is
     * unboxed to int.
     */
    private static int cursorPoint() throws Exception {
        Method m = BackgammonCanvas.class.getDeclaredMethod("cursorPoint");
        m.setAccessible(true);
        return (Byte) m.invoke(canvas);
    }

    /** moves the pointer to a point of the drawn board (-1 the bar, 24 the trays) with the arrows */
    private static void pointAt(int target) throws Exception {
        // Each press moves the pointer one step: out of the dice or the trays first, then to the
        // target's row, then along it. For example, going to 24 from the top row takes DOWN, and
        // from the bar takes RIGHT. A limit of 40 presses stops a pointer that never arrives.
        for (int presses = 0; cursorPoint() != target; presses++) {
            assertTrue("the pointer reaches " + target, presses < 40);
            int at = cursorPoint();
            boolean top = at >= 12 && at <= 23, bottom = at >= 0 && at <= 11;
            if (at == -66)
                Phone.press(Phone.DOWN);          // from the dice to the bar
            else if (at == 24)
                Phone.press(Phone.UP);            // from a tray to the bottom row
            else if (target == 24 && !bottom)
                Phone.press(at == -1 ? Phone.RIGHT : Phone.DOWN);
            else if (target == 24)
                Phone.press(Phone.DOWN);
            else if (target >= 12 && bottom)
                Phone.press(Phone.UP);
            else if (target >= 0 && target < 12 && top)
                Phone.press(Phone.DOWN);
            else
                Phone.press(Phone.RIGHT);         // along the row, past the bar
        }
    }

    /** plays the player's best move for the dice left, as a user would */
    private static void playOneMove() throws Exception {
        Board game = game();
        byte player = game.currentPlayer();
        // Only the first move of the best sequence is played. The next call searches again from
        // the board after it, so the rest is found anew move by move.
        PendingMove move = (PendingMove) game.findBestMove(new AiPlayer(game, player, (byte) 2)).list.elementAt(0);
        // Route points become drawn points for the pointer. For player 0, route point 5 is drawn
        // as 23 - 5 = 18; player 1's points are drawn unchanged.
        pointAt(game.boardPoint(player, move.from));
        Phone.press(Phone.FIRE);
        // The target is only pointed at once mode 4 shows the checker is chosen. The final wait
        // lasts until the mode is neither 4 nor 7, so the next move starts from a settled screen.
        Phone.await("the checker chosen", () -> canvas.mode == 4);
        pointAt(game.boardPoint(player, move.to()));
        Phone.press(Phone.FIRE);
        Phone.await("the move played", () -> canvas.mode != 4 && canvas.mode != 7);
    }

    /** rolls and plays one whole turn of the player to move */
    private static void playTurn() throws Exception {
        // FIRE rolls. If the mode becomes 6 instead of 3, it takes one more FIRE. Moves are then
        // played while the mode stays 3, and the turn must end in mode 1.
        Phone.press(Phone.FIRE);
        Phone.await("the dice", () -> canvas.mode == 3 || canvas.mode == 6);
        if (canvas.mode == 6)
            Phone.press(Phone.FIRE);
        while (canvas.mode == 3)
            playOneMove();
        assertEquals(1, canvas.mode);
    }

    /** leaves each player one checker on its last point, fourteen borne off */
    private static void nearTheEnd(int turn) {
        // Writes the fields directly, outside the rules. Each side keeps one checker on route
        // point 23, with 14 borne off, so any die bears it off and wins. The dice, steps and move
        // list are not touched.
        Board game = game();
        for (int p = 0; p < 2; p++) {
            for (int i = 0; i < 24; i++)
                game.checkers[p][i] = 0;
            game.checkers[p][23] = 1;
            game.borneOff[p] = 14;
        }
        game.turn = (byte) turn;
    }

    @Test
    public void b_afterThatThePhonePlaysAtTheChosenLevelAndAGameAgainstItEndsInTheResults() throws Exception {
        GameScreen session = Phone.session();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.LEFT_SOFT); // Settings: Hard
        assertEquals(2, session.modeIndex);
        Phone.newGame(true);
        // The canvas's ai field is read by reflection to confirm that the new game took the chosen
        // level.
        AiPlayer ai = (AiPlayer) Phone.field(canvas, "ai");
        assertEquals(2, ai.level);
        assertEquals(1, canvas.mode);
        playTurn();
        assertEquals("the phone's turn", 1, game().currentPlayer());

        nearTheEnd(1);
        Phone.press(Phone.FIRE); // roll for the phone, which bears off its last checker
        Phone.await("the end of the game", () -> canvas.mode == 5);
        // A win by the phone in a game against it is counted in session.losses.
        assertEquals(1, game().winner());
        assertEquals(1, session.losses);
        Phone.press(Phone.FIRE);
        assertEquals(98, canvas.screenId);

        Phone.newGame(true);
        nearTheEnd(0);
        Phone.press(Phone.FIRE);
        Phone.await("the dice", () -> canvas.mode == 3);
        // Player 0's last checker sits on route point 23, drawn as 23 - 23 = 0. It bears off by
        // pointing at 24, the trays.
        pointAt(0);
        Phone.press(Phone.FIRE);
        pointAt(24);
        Phone.press(Phone.FIRE);
        Phone.await("the end of the game", () -> canvas.mode == 5);
        assertEquals(0, game().winner());
        assertEquals(1, session.wins);
        Phone.press(Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE); // Results
        assertEquals(11, session.screenState);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void c_aShorterNameReplacesTheSavedOneWhole() {
        Phone.continueAGameNamedZero(); // over "Oscar"
        assertEquals("0", Phone.session().playerNames[0]);
    }

    @Test
    public void a_twoPlayersTakeTurnsAndASavedGameResumesWhereItWasLeft() throws Exception {
        GameScreen session = Phone.session();
        Phone.newGame(false);
        playTurn();
        playTurn();
        // A third roll is made so the saved game holds dice; the resume then checks the turn, the
        // rolled flag and the steps left.
        Phone.press(Phone.FIRE);
        Phone.await("the dice", () -> canvas.mode == 3 || canvas.mode == 6);
        Board left = game();
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE); // pause menu: leave and save
        assertEquals(98, canvas.screenId);
        assertEquals(0, session.screenState);

        Phone.press(Phone.DOWN, Phone.FIRE); // Continue
        Board resumed = game();
        assertEquals(97, canvas.screenId);
        // The board at leaving is compared with the board found after Continue: the turn, the
        // rolled flag, the steps, the bar and every point of both players.
        assertEquals(left.turn, resumed.turn);
        assertTrue(resumed.rolled);
        assertArrayEquals(left.steps, resumed.steps);
        assertArrayEquals(left.bar, resumed.bar);
        for (int p = 0; p < 2; p++)
            assertArrayEquals(left.checkers[p], resumed.checkers[p]);

        // The resumed board is rigged for player 1 to win. Then updateMoves rebuilds the move
        // list, which the direct writes made stale.
        nearTheEnd(resumed.turn);
        resumed.checkers[0][23] = 0;
        resumed.checkers[0][1] = 2; // player 1 wins: two checkers are more than even double sixes bear off
        resumed.borneOff[0] = 13;
        resumed.updateMoves();
        // Whoever is to move, each round either plays a move or presses FIRE, as the mode calls
        // for. There are 200 ms between rounds and at most 40 rounds.
        for (int i = 0; canvas.mode != 5; i++) {
            assertTrue("the game ends", i < 40);
            if (canvas.mode == 3)
                playOneMove();
            else if (canvas.mode == 1 || canvas.mode == 6)
                Phone.press(Phone.FIRE);
            Phone.sleep(200);
        }
        assertEquals(1, game().winner());
        assertEquals("a game between two players is not counted", 0, session.wins + session.losses);
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE); // nothing to resume
        assertEquals(98, canvas.screenId);
    }
}
