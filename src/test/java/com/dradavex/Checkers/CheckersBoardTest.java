/*
 * Tests Board and ComputerPlayer directly, without the emulator. place clears the grid and sets
 * pieces and counts from column and row triples, and describe turns the move list into text with
 * one chain per entry. The phone's search is run on the test thread and its private bestMove is
 * read by reflection.
 */
package com.dradavex.Checkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

public class CheckersBoardTest {
    /**
     * JUnit builds a new instance for each test, so each starts from a fresh Board, and the first
     * assertion sees the initial position.
     */
    private final Board board = new Board();

    /** empties the board and places pieces: cell, col, row triples */
    private void place(int... cells) {
        // The grid is indexed grid[column][row], as in the placement below.
        for (int c = 0; c < 8; c++)
            for (int r = 0; r < 8; r++)
                board.grid[c][r] = Board.CELL_EMPTY_BLACKSQUARE;
        // The counts are rebuilt from the placed cells so that winner() and isOver() see only
        // these pieces.
        board.player1Pieces = board.player2Pieces = 0;
        for (int i = 0; i < cells.length; i += 3) {
            board.grid[cells[i + 1]][cells[i + 2]] = (byte) cells[i];
            // Codes up to CELL_P1_KING count for player 1, and every other code for player 2.
            if (cells[i] <= Board.CELL_P1_KING)
                board.player1Pieces++;
            else
                board.player2Pieces++;
        }
    }

    /**
     * Each entry is the head of a Move chain linked by next, written as "colrow-colrow " per jump
     * with "| " after each chain; "16-34 34-52" is a man at column 1, row 6 jumping twice.
     */
    private static String describe(Vector moves) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < moves.size(); i++) {
            for (Move m = (Move) moves.elementAt(i); m != null; m = m.next)
                s.append(m.from.column).append(m.from.row).append('-').append(m.to.column).append(m.to.row).append(' ');
            s.append("| ");
        }
        return s.toString();
    }

    @Test
    public void menMoveForwardAndCapturesAreForcedAndChained() {
        assertEquals(7, board.movesFor(Board.PLAYER1).size());
        place(Board.CELL_P1_MAN, 1, 6, Board.CELL_P1_MAN, 7, 6,
                Board.CELL_P2_MAN, 2, 5, Board.CELL_P2_MAN, 4, 3, Board.CELL_P2_MAN, 6, 5);
        // two jumps in a row, or a single one: no plain moves
        assertEquals("16-34 34-52 | 76-54 54-32 | ", describe(board.movesFor(Board.PLAYER1)));
        board.legalMoves = board.movesFor(Board.PLAYER1);
        // (0,0) holds no piece after place, so no legal move starts there.
        assertFalse(board.hasMoveFrom((byte) 0, (byte) 0));
        Move chain = (Move) board.legalMoves.elementAt(0);
        chain.apply(board);
        // The chain 16-34-52 ends at column 5, row 2 and takes two of the three player-2 men,
        // leaving 1.
        assertEquals(Board.CELL_P1_MAN, board.cellAt((byte) 5, (byte) 2));
        assertEquals(1, board.player2Pieces);
        assertEquals(Board.NEITHER, board.colorAt((byte) 2, (byte) 5));
    }

    @Test
    public void aManReachingTheFarRowIsCrownedAndKingsMoveBackward() {
        place(Board.CELL_P1_MAN, 1, 1, Board.CELL_P2_MAN, 6, 6);
        // For player 1 row 0 is the far row, and for player 2 row 7, as the second crowning shows.
        board.movePiece((byte) 1, (byte) 1, (byte) 0, (byte) 0);
        assertTrue(board.isKing((byte) 0, (byte) 0));
        byte[] steps = board.stepMovesFrom((byte) 0, (byte) 0);
        // The first step from the corner (0,0) is to (1,1), its only diagonal.
        assertEquals(1, steps[0]);
        assertEquals(1, steps[1]); // backward, away from the far row
        board.movePiece((byte) 6, (byte) 6, (byte) 7, (byte) 7);
        assertTrue(board.isKing((byte) 7, (byte) 7));
    }

    @Test
    public void aSideWithNoPiecesOrNoMoveLoses() {
        place(Board.CELL_P1_MAN, 0, 7, Board.CELL_P2_MAN, 1, 6, Board.CELL_P2_MAN, 2, 5);
        board.turn = Board.PLAYER2;
        // Player 1's man at (0,7) can only step to (1,6), which is taken, and a jump from there
        // would land on the occupied (2,5).
        board.switchTurn(); // player 1 is blocked
        assertTrue(board.isOver());
        assertEquals(Board.PLAYER2, board.winner());
        place(Board.CELL_P1_MAN, 0, 7, Board.CELL_P2_MAN, 5, 0);
        // With player 2's only piece removed, player 2 has zero pieces.
        board.removePiece((byte) 5, (byte) 0);
        assertEquals(Board.PLAYER1, board.winner());
        board.resign(Board.PLAYER1);
        assertTrue(board.isResigned());
    }

    @Test
    public void thePhoneSearchesDeeperAtEachDifficultyAndTakesAForcedCapture() throws Exception {
        Field best = ComputerPlayer.class.getDeclaredField("bestMove");
        best.setAccessible(true);
        place(Board.CELL_P1_MAN, 3, 4, Board.CELL_P1_MAN, 0, 7, Board.CELL_P2_MAN, 2, 3, Board.CELL_P2_MAN, 6, 1);
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            ComputerPlayer phone = new ComputerPlayer(null, board, Board.PLAYER2, difficulty);
            // The search depth is difficulty + 2: 2, 3 and 4.
            assertEquals(difficulty + 2, phone.depth);
            phone.cancelled = true;
            // run() is called directly with cancelled already set, and the assertion below still
            // expects bestMove to hold the capture.
            phone.run();
            Move move = (Move) best.get(phone);
            assertEquals("2" + "3-45", "" + move.from.column + move.from.row + "-" + move.to.column + move.to.row);
        }
        place(Board.CELL_P1_MAN, 0, 7, Board.CELL_P2_MAN, 1, 6, Board.CELL_P2_MAN, 2, 5);
        board.turn = Board.PLAYER1;
        ComputerPlayer blocked = new ComputerPlayer(null, board, Board.PLAYER1, 1);
        blocked.cancelled = true;
        blocked.run();
        // In the blocked position from the test above, no move exists and bestMove stays null.
        assertNull(best.get(blocked));
    }
}
