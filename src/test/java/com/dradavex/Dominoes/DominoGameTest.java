/*
 * Tests DominoGame directly, without the emulator. give and open do by hand what a deal does: they
 * take a tile by value, mark it held (state 1) or on the table (state 2), and lower remaining. The
 * tests then check placement on the two ends, drawing, blocking and the phone's choice of tile.
 */
package com.dradavex.Dominoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DominoGameTest {
    private final DominoGame game = new DominoGame();

    /** takes a tile out of the boneyard into a hand */
    private DominoTile give(int player, int left, int right) {
        DominoTile tile = game.findTile(left, right);
        tile.state = 1;
        game.remaining--;
        game.addToHand(player, tile);
        return tile;
    }

    /** puts the double on the table to open */
    private void open(int value) {
        DominoTile opening = game.findTile(value, value);
        opening.state = 2;
        game.remaining--;
        // A lone opening tile is both the left and the right end of the line.
        game.opening = game.leftEnd = game.rightEnd = opening;
    }

    @Test
    public void theDealGivesEightEachAndTheHighestDoubleOpens() {
        // The deal is random, so it is repeated 20 times.
        for (int round = 0; round < 20; round++) {
            game.deal();
            assertTrue(game.opening.isDouble());
            assertEquals(1, game.phase);
            int held = game.hands[0].size() + game.hands[1].size();
            // The set has 28 tiles: those in hands, in the boneyard and the opening.
            assertEquals(28, held + game.remaining + 1);
            for (int p = 0; p < 2; p++)
                for (int i = 0; i < game.hands[p].size(); i++) {
                    DominoTile tile = (DominoTile) game.hands[p].elementAt(i);
                    assertFalse("no higher double is held back", tile.isDouble() && tile.left > game.opening.left);
                }
            // 15 held means the opening double came out of a dealt hand (8 + 8 − 1), and that
            // hand, at hands[turn], has 7.
            if (held == 15)
                assertEquals("the holder of the opening double gave it", 7, game.hands[game.turn].size());
        }
    }

    @Test
    public void tilesPlayOnEitherEndThatTheyMatch() {
        game.reset();
        open(6);
        DominoTile sixThree = give(0, 3, 6), sixOne = give(0, 6, 1), twoFour = give(0, 2, 4);
        // Against a lone 6-6, the 3-6 matches on either side.
        assertTrue(game.canPlayOn(sixThree, true) && game.canPlayOn(sixThree, false));
        assertFalse(game.canPlayOn(twoFour, true) || game.canPlayOn(twoFour, false));
        assertFalse(game.playTile(twoFour, true));
        assertTrue(game.playTile(sixThree, true));
        assertSame(sixThree, game.rightEnd);
        // On the right end the open value is in the tile's left field, 3 here.
        assertEquals(3, game.rightEnd.left); // the open end
        assertSame(sixThree, game.opening.next);
        game.playTile(sixOne, false);
        assertSame(sixOne, game.leftEnd);
        // On the left end the open value is in right, 1 here.
        assertEquals(1, game.leftEnd.right);
        assertSame(sixOne, game.opening.prev);
        assertEquals(1, game.hands[0].size());
        // Player 0 played both of its sixes, leaving no 6 in its pip count.
        assertEquals(0, game.pipCounts[0][6]);
        // The ends are now 3 and 1, and 2-4 fits neither.
        assertFalse(game.canPlayOn(twoFour, true) || game.canPlayOn(twoFour, false));
    }

    @Test
    public void drawingEmptiesTheBoneyardThenARoundWithNoPlayIsBlocked() {
        game.reset();
        open(6);
        give(0, 5, 6);
        give(1, 0, 1);
        game.turn = 1;
        // 25 tiles remain (28 less the opening and two given), so player 1 ends with 1 + 25 = 26.
        while (game.remaining > 0)
            assertTrue(game.drawToHand() != null);
        assertNull(game.drawToHand());
        assertEquals(26, game.hands[1].size());
        // Player 0's 5-6 still fits the 6, so the round is not blocked.
        assertFalse(game.isBlocked());
        for (int p = 0; p < 2; p++)
            game.hands[p].removeAllElements();
        give(0, 2, 2);
        give(1, 0, 1);
        game.remaining = 0;
        // Neither 2-2 nor 0-1 fits the 6 and the boneyard is empty, so the round is blocked with
        // no winner, -1.
        assertTrue(game.isBlocked());
        assertEquals(-1, game.getWinner());
    }

    @Test
    public void emptyingTheHandWins() {
        game.reset();
        open(6);
        give(1, 6, 2);
        give(0, 0, 0);
        game.turn = 1;
        game.playTile((DominoTile) game.hands[1].elementAt(0), false);
        // Emptying a hand also counts as isBlocked, with the emptied hand as winner.
        assertTrue(game.isBlocked());
        assertEquals(1, game.getWinner());
    }

    @Test
    public void thePhonePicksAtRandomWhenEasyAndByWeightOtherwise() {
        int[] highPicks = new int[3];
        // Here phase is used as the difficulty: 0 easy, 1 and 2 harder.
        for (byte phase = 0; phase < 3; phase++)
            for (int round = 0; round < 40; round++) {
                game.reset();
                open(6);
                DominoTile high = give(1, 6, 5);
                give(1, 6, 0);
                game.turn = 1;
                game.phase = phase;
                game.playAiMove();
                assertEquals(1, game.hands[1].size());
                // If the tile left is not 6-5, the phone played 6-5, the higher one.
                if (game.hands[1].elementAt(0) != high)
                    highPicks[phase]++;
            }
        assertTrue("easy plays either tile", highPicks[0] > 0 && highPicks[0] < 40);
        assertEquals(40, highPicks[1]);
        assertEquals(40, highPicks[2]);
    }

    @Test
    public void thePhoneDrawsUntilItCanPlay() {
        game.reset();
        open(6);
        // 0-1 cannot go on the 6, so the phone must draw; from 26 left, fewer than 26 shows at
        // least one draw.
        give(1, 0, 1);
        game.turn = 1;
        game.phase = 1;
        game.playAiMove();
        assertTrue(game.rightEnd != game.opening || game.leftEnd != game.opening);
        assertTrue(game.remaining < 26);
    }
}
