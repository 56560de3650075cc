/*
 * Plays Dominoes through the keys on one canvas opened once, with tests run in name order so each
 * continues the previous one. The model is taken from the canvas after the first deal, and each
 * key step is checked against it. screenState 7 is the prompt before the player's turn, 2 choosing
 * a tile, 3 choosing an end, 8 the phone's turn and 5 the end of the round. playerTurn plays the
 * first tile that fits or uses the end button, and phoneTurn lets the phone move with FIRE.
 */
package com.dradavex.Dominoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.dradavex.BoardGames.GameScreen;
import com.dradavex.BoardGames.Phone;

/** Rounds of Dominoes, against the phone and between two players, played with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DominoesGameTest {
    private static DominoesCanvas canvas;
    /**
     * Set in the first test after the deal, and read by the later ones.
     */
    private static DominoGame model;

    @BeforeClass
    public static void openDominoes() {
        Phone.toTitle();
        canvas = (DominoesCanvas) Phone.openGame(Phone.LEFT);
    }

    private static int screenState() {
        // The field is a byte, unboxed and widened here.
        return (Byte) Phone.field(canvas, "screenState");
    }

    private static int handIndex() {
        // Four tiles to a page: page 1 with cursor 2 is index 6.
        return (canvas.handPage << 2) + canvas.handCursor;
    }

    /** the first tile in the player's hand that fits an open end, or -1 */
    private static int playable(int player) {
        for (int i = 0; i < model.hands[player].size(); i++) {
            DominoTile tile = (DominoTile) model.hands[player].elementAt(i);
            if (model.canPlayOn(tile, true) || model.canPlayOn(tile, false))
                return i;
        }
        return -1;
    }

    /** as the phone's user: takes the turn, then plays a tile, draws one or passes */
    private static void playerTurn() {
        Phone.await("the player's turn", () -> screenState() == 7 || screenState() == 2);
        if (screenState() == 7)
            Phone.press(Phone.FIRE);
        assertEquals(2, screenState());
        int size = model.hands[0].size(), remaining = model.remaining;
        int index = playable(0);
        // With no tile that fits, the end button draws a tile or, once the boneyard is empty,
        // passes.
        if (index < 0) {
            while (!canvas.onEndButton)
                Phone.press(Phone.RIGHT);
            Phone.press(Phone.FIRE);
            assertEquals("drawn, or passed once the boneyard is empty", remaining == 0 ? size : size + 1, model.hands[0].size());
            return;
        }
        // The cursor first leaves the buttons, then reaches the page (index >> 2), then the tile;
        // index 6 is page 1, place 2.
        while (handIndex() != index) {
            if (canvas.onEndButton || canvas.helpButtonSelected)
                Phone.press(Phone.LEFT);
            else if (canvas.handPage != index >> 2)
                Phone.press(canvas.handPage > index >> 2 ? Phone.UP : Phone.DOWN);
            else
                Phone.press(handIndex() > index ? Phone.LEFT : Phone.RIGHT);
        }
        DominoTile tile = (DominoTile) model.hands[0].elementAt(index);
        Phone.press(Phone.FIRE);
        assertEquals(3, screenState());
        // The end is chosen only when the tile fits both; sides are 1 and 2, so 3 − side is the
        // other: 1 gives 2, and 2 gives 1.
        if (DominoesCanvas.canPlaceLeft && DominoesCanvas.canPlaceRight) {
            int side = DominoesCanvas.dragSide;
            Phone.press(Phone.RIGHT);
            assertEquals("the other end", 3 - side, DominoesCanvas.dragSide);
        }
        // dragSide 1 is the right end, as the check below confirms.
        boolean right = DominoesCanvas.dragSide == 1;
        Phone.press(Phone.FIRE);
        assertSame(tile, right ? model.rightEnd : model.leftEnd);
        assertEquals(size - 1, model.hands[0].size());
    }

    /** the phone's turn, shown until 5 is pressed */
    private static void phoneTurn() {
        int size = model.hands[1].size();
        DominoTile left = model.leftEnd, right = model.rightEnd;
        Phone.press(Phone.FIRE);
        // The phone either changed an end, kept or grew its hand by drawing or passing, or ended
        // the round.
        assertTrue("the phone played, drew or passed", model.leftEnd != left || model.rightEnd != right
                || model.hands[1].size() >= size || screenState() == 5);
    }

    @Test
    public void a_aNewGameDealsAndThePhonePlaysAtTheChosenDifficulty() {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.LEFT_SOFT); // Settings: Easy
        assertEquals(0, Phone.session().modeIndex);
        Phone.newGame(true);
        model = canvas.model;
        // Easy gives the model phase 0.
        assertEquals(0, model.phase);
        assertTrue(model.opening.isDouble());
        // Eight each, less the opening double taken from one hand.
        assertEquals(15, model.hands[0].size() + model.hands[1].size());
        // If the phone has the first turn, it moves before the player.
        if (screenState() == 8)
            phoneTurn();
        do
            playerTurn();
        while (screenState() == 2); // drew a tile
        assertEquals(8, screenState());
        phoneTurn();
    }

    @Test
    public void b_aGameLeftThroughThePauseMenuResumesAtTheDifficultyNowChosen() {
        // The hand is copied to check, after the resume, that the same tiles are held.
        Object[] hand = new Object[model.hands[0].size()];
        model.hands[0].copyInto(hand);
        int remaining = model.remaining;
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE);
        GameScreen session = Phone.session();
        assertEquals(0, session.screenState);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.LEFT_SOFT); // Settings: Hard
        Phone.press(Phone.DOWN, Phone.FIRE); // Continue
        // Hard, chosen while the game was left, is phase 2 in the resumed model.
        assertEquals(2, model.phase);
        assertEquals(remaining, model.remaining);
        assertEquals(hand.length, model.hands[0].size());
        for (Object tile : hand)
            assertTrue(model.hands[0].contains(tile));
        // The resumed game opens on the prompt before the player's turn.
        assertEquals(7, screenState());
    }

    @Test
    public void c_theRoundIsPlayedOutAndCountedInTheResults() {
        // Turns alternate until the end screen, and a round longer than 80 turns fails the test.
        for (int turns = 0; screenState() != 5; turns++) {
            assertTrue("the round ends", turns < 80);
            if (screenState() == 8)
                phoneTurn();
            else
                playerTurn();
        }
        assertTrue(model.isBlocked());
        GameScreen session = Phone.session();
        // A blocked round with a winner adds exactly one to wins or losses, and a round with no
        // winner (-1) adds none.
        assertEquals("a blocked round with no winner is not counted", model.getWinner() == -1 ? 0 : 1, session.wins + session.losses);
        assertEquals(model.getWinner() == 0 ? 1 : 0, session.wins);
        Phone.sleep(3000);
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE); // Continue: nothing to resume
        assertEquals(0, session.screenState);
    }

    @Test
    public void d_aShorterNameReplacesTheSavedOneWhole() {
        Phone.continueAGameNamedZero(); // over "Alex"
        assertEquals("0", Phone.session().playerNames[0]);
    }

    @Test
    public void e_betweenTwoPlayersAPassIntoABlockEndsTheRound() {
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE);
        Phone.newGame(false);
        do { // each in turn plays the first tile that fits, else draws, else passes, up to a block with no winner
            // Deals are played through on the model, without keys, until one blocks with no
            // winner.
            model.deal();
            while (!model.isBlocked()) {
                int index = playable(model.turn);
                if (index >= 0) {
                    DominoTile tile = (DominoTile) model.hands[model.turn].elementAt(index);
                    model.playTile(tile, model.canPlayOn(tile, true));
                    // The turn passes after a play or a pass, while a draw keeps the same player
                    // drawing until a tile fits or the boneyard is empty.
                    model.nextPlayer();
                } else if (model.remaining > 0)
                    model.drawToHand();
                else
                    model.nextPlayer();
            }
        } while (model.getWinner() != -1);
        // FIRE takes the turn prompt, and the end button then passes by key into the block.
        Phone.press(Phone.FIRE);
        while (!canvas.onEndButton)
            Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE); // the boneyard is empty: pass
        assertEquals("the end screen", 5, screenState());
        GameScreen session = Phone.session();
        Phone.sleep(3000);
        Phone.press(Phone.FIRE);
        assertEquals("the game menu", 0, session.screenState);
    }
}
