/*
 * Checks Board's rules directly, without the canvas. place empties both sides, then sets player
 * 0's checkers. dice sets the steps left as a roll would and rebuilds the move list. play picks a
 * checker and a target through canMoveFrom and then findMove, as the canvas does, applies the move
 * and rebuilds the list. The tests cover the start position and how it is drawn, closed points and
 * hits, entering from the bar, bearing off, doubles, the end of a turn, and the phone's choice of
 * a whole roll.
 */
package com.dradavex.Backgammon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest {
    /**
     * JUnit 4 builds a new instance for each test, so every test starts from reset's position.
     */
    private final Board board = new Board();

    /** empties the board, then places player 0's checkers (route point, count pairs) */
    private void place(int... pointsAndCounts) {
        // Player 1 is emptied as well, so only what a test sets afterwards can close or hit a
        // point.
        for (int p = 0; p < 2; ++p)
            for (int i = 0; i < 24; ++i)
                board.checkers[p][i] = 0;
        for (int i = 0; i < pointsAndCounts.length; i += 2)
            board.checkers[0][pointsAndCounts[i]] = (byte) pointsAndCounts[i + 1];
    }

    private void dice(int... faces) {
        // Faces are counted, not set: dice(6, 6, 6, 6) leaves 4 steps of 6, like a roll of
        // doubles.
        for (int i = 0; i < 6; ++i)
            board.steps[i] = 0;
        for (int f : faces)
            board.steps[f - 1]++;
        board.rolled = true;
        // updateMoves is needed here because canMoveFrom and findMove read the move list, not the
        // steps.
        board.updateMoves();
    }

    /** plays player 0's checker from one route point to another, as the canvas does */
    private PendingMove play(int from, int to) {
        // canMoveFrom also selects the checker that findMove moves. A null move means the point is
        // no legal target, and nothing is applied.
        assertTrue("can move from " + from, board.canMoveFrom((byte) 0, board.boardPoint((byte) 0, (byte) from)));
        PendingMove move = board.findMove((byte) 0, board.boardPoint((byte) 0, (byte) to));
        if (move != null) {
            move.apply();
            board.updateMoves();
        }
        return move;
    }

    @Test
    public void startsWithFifteenEachOnTheStandardPointsDrawnOppositeEachOther() {
        for (byte p = 0; p < 2; ++p) {
            int total = 0;
            for (byte i = 0; i < 24; ++i)
                total += board.getCheckerCount(p, i);
            assertEquals(15, total);
        }
        // player 0 starts at the top right and bears off at the bottom right, player 1 the other way
        assertEquals(2, board.countAt((byte) 0, (byte) 23));
        assertEquals(5, board.countAt((byte) 0, (byte) 5));
        assertEquals(2, board.countAt((byte) 1, (byte) 0));
        assertEquals(5, board.countAt((byte) 1, (byte) 18));
        assertEquals(5, board.countAt((byte) 1, (byte) 11));
        assertEquals(5, board.countAt((byte) 0, (byte) 12));
    }

    @Test
    public void movesByEachDieAndNotOntoAClosedPoint() {
        place(0, 2);
        board.checkers[1][23 - 3] = 2; // closed: player 0's route point 3
        board.checkers[1][23 - 5] = 1; // a blot on route point 5
        dice(3, 5);
        // With a 3 and a 5 from route point 0, point 3 is closed and point 4 is no single die's
        // distance, so neither gives a move. Pointing at the chosen checker's own point gives the
        // cancel move.
        assertTrue(board.canMoveFrom((byte) 0, board.boardPoint((byte) 0, (byte) 0)));
        assertFalse(board.isTarget((byte) 0, board.boardPoint((byte) 0, (byte) 3)));
        assertNull(board.findMove((byte) 0, board.boardPoint((byte) 0, (byte) 3)));
        assertNull(board.findMove((byte) 0, board.boardPoint((byte) 0, (byte) 4)));
        assertTrue(board.findMove((byte) 0, board.boardPoint((byte) 0, (byte) 0)).isCancel());
        // hitting the blot sends it to the bar
        assertNotNull(play(0, 5));
        assertEquals(1, board.checkers[0][5]);
        assertEquals(0, board.checkers[1][23 - 5]);
        assertEquals(1, board.bar[1]);
        // Only the 5 is used up. The 3 still has a move: 0 to 3 is closed, but 5 to 8 is open.
        assertEquals(0, board.steps[4]);
        assertFalse(board.isTurnOver((byte) 0));
    }

    @Test
    public void theBarEntersBeforeAnyOtherMove() {
        place(10, 14);
        board.bar[0] = 1;
        board.checkers[1][23 - 1] = 2; // entering with a 2 is closed
        dice(2, 4);
        assertFalse(board.canMoveFrom((byte) 0, board.boardPoint((byte) 0, (byte) 10)));
        // The bar, -1, passes boardPoint unchanged. Entering with the 2 would reach route point 1,
        // which is closed, so only the 4 enters, at 3.
        assertTrue(board.canMoveFrom((byte) 0, (byte) -1));
        assertNull(board.findMove((byte) 0, board.boardPoint((byte) 0, (byte) 1)));
        board.findMove((byte) 0, board.boardPoint((byte) 0, (byte) 3)).apply();
        board.updateMoves();
        assertEquals(0, board.bar[0]);
        assertEquals(1, board.checkers[0][3]);
        // the 2 is left, for any checker
        assertTrue(board.canMoveFrom((byte) 0, board.boardPoint((byte) 0, (byte) 10)));
    }

    @Test
    public void bearsOffOnlyWithAllHomeAndAHigherDieOnlyFromTheFarthest() {
        // With the checker on 17 outside home, no checker may bear off until a 6 takes it to 23.
        place(17, 1, 20, 1, 22, 1);
        board.borneOff[0] = 12;
        dice(6, 6, 6, 6);
        assertFalse("a checker is outside home", board.isTarget((byte) 0, (byte) 24));
        assertNotNull(play(17, 23));
        // all home now: the 6 bears off the farthest checker only
        assertFalse(board.canMoveFrom((byte) 0, board.boardPoint((byte) 0, (byte) 22)));
        assertNotNull(play(20, 24));
        assertNotNull(play(22, 24));
        assertEquals(14, board.borneOff[0]);
        assertFalse(board.isGameOver());
        assertNotNull(play(23, 24));
        assertTrue(board.isGameOver());
        assertEquals(0, board.winner());
        assertTrue(board.isTurnOver((byte) 0));
    }

    @Test
    public void doublesGiveFourMovesAndTheTurnEndsWhenNoDieCanBeUsed() {
        // Rolls until the dice match, since the dice are random. Each of the four moves is then
        // chosen by a level-1 search and applied, with updateMoves after each one.
        do
            board.roll();
        while (board.getDie(0) != board.getDie(1));
        assertEquals(4, board.steps[board.getDie(0) - 1]);
        for (int i = 0; i < 4; ++i) {
            assertTrue(board.hasMoves((byte) 0));
            ((PendingMove) board.findBestMove(new AiPlayer(board, (byte) 0, (byte) 1)).list.elementAt(0)).apply();
            board.updateMoves();
        }
        assertTrue(board.isTurnOver((byte) 0));
        board.nextTurn();
        assertEquals(1, board.currentPlayer());
        assertFalse(board.rolled);

        // a die that no checker can use ends the turn
        place(0, 15);
        board.turn = 0;
        board.checkers[1][23 - 4] = 2;
        dice(4, 4);
        assertFalse(board.hasMoves((byte) 0));
    }

    @Test
    public void thePhonePlaysTheWholeRollOnTheRealBoard() {
        place(18, 2);
        board.borneOff[0] = 13;
        board.checkers[1][23 - 19] = 1;
        dice(1, 6);
        // createMove's moves are applied straight to the board. From 18, the 1 can only hit the
        // blot on 19, and the 6 bears off exactly, so both dice are used.
        PendingMoveList moves = new AiPlayer(board, (byte) 0, (byte) 2).createMove();
        assertEquals(2, moves.list.size());
        for (int i = 0; i < 2; ++i)
            ((PendingMove) moves.list.elementAt(i)).apply();
        assertEquals(0, board.steps[0] + board.steps[5]);
        assertEquals(15, board.borneOff[0] + board.checkers[0][19]); // hit with the 1, bore off with the 6
        assertEquals(1, board.bar[1] + board.checkers[1][4]);
        dice(4);
        board.checkers[1][23 - 19] = 2;
        // place also clears the pair written just before it. With one checker on 18 and point 22
        // closed, the 4 has no move, and createMove returns null.
        place(18, 1);
        board.checkers[1][23 - 22] = 2;
        assertNull(new AiPlayer(board, (byte) 0, (byte) 0).createMove());
    }
}
