/*
 * Plays Checkers against the phone through the keys on one canvas opened once, with tests run in
 * name order so each continues the previous one. The board and cursor are private and read by
 * reflection. awaitMyTurn dismisses the announcement in phase 6 to reach the player's phase 1, and
 * pointAt and play move the cursor one press at a time, re-reading it after each press.
 */
package com.dradavex.Checkers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.dradavex.BoardGames.GameScreen;
import com.dradavex.BoardGames.Phone;

/** A Checkers game against the phone, played with the keys, left, resumed and won. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheckersGameTest {
    private static CheckersCanvas canvas;

    @BeforeClass
    public static void openCheckers() {
        Phone.toTitle();
        canvas = (CheckersCanvas) Phone.openGame(Phone.DOWN);
    }

    /**
     * Read again at each call instead of cached, so the test sees the canvas's field as it is now.
     */
    private static Board board() {
        return (Board) Phone.field(canvas, "board");
    }

    private static byte[] cursor() {
        return (byte[]) Phone.field(canvas, "cursor");
    }

    private static void awaitMyTurn() {
        Phone.await("the announcement", () -> canvas.phase == 6);
        Phone.press(Phone.FIRE);
        Phone.await("the player's turn", () -> canvas.phase == 1);
    }

    /**
     * Each row is cloned, since cloning only the outer array would leave the rows shared with the
     * live board.
     */
    private static byte[][] copy(byte[][] grid) {
        byte[][] copy = new byte[8][];
        for (int c = 0; c < 8; c++)
            copy[c] = grid[c].clone();
        return copy;
    }

    /** moves the cursor to col,row with the arrows */
    private static void pointAt(int col, int row) {
        // The column is set first and then the row, and the cursor is re-read after every press.
        while (cursor()[0] != col)
            Phone.press(cursor()[0] > col ? Phone.LEFT : Phone.RIGHT);
        while (cursor()[1] != row)
            Phone.press(cursor()[1] > row ? Phone.UP : Phone.DOWN);
    }

    /** chooses the piece at col,row with the arrows and 5, and moves it to toCol,toRow */
    private static void play(int col, int row, int toCol, int toRow) {
        pointAt(col, row);
        Phone.press(Phone.FIRE);
        // After the piece is chosen, RIGHT steps through its destinations, and more than four
        // presses fail the test as unreachable.
        for (int i = 0; cursor()[0] != toCol || cursor()[1] != toRow; i++) {
            assertTrue("a move to " + toCol + "," + toRow, i < 4);
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_thePlayerMovesAPieceAndThePhoneReplies() {
        Phone.newGame(true);
        awaitMyTurn();
        assertArrayEquals(new byte[] {4, 5}, cursor());
        // FIRE takes the piece at the start cursor (4,5), and RIGHT moves to a destination, which
        // is phase 2.
        Phone.press(Phone.FIRE, Phone.RIGHT);
        assertEquals(2, canvas.phase);
        byte col = cursor()[0], row = cursor()[1];
        assertEquals(4, row);
        byte[][] before = copy(board().grid);
        Phone.press(Phone.FIRE);
        // The wait ends once the piece stands on its destination and the turn is back with player
        // 1 after the phone's reply.
        Phone.await("the phone's move", () -> board().getTurn() == Board.PLAYER1 && board().colorAt(col, row) == Board.PLAYER1);
        awaitMyTurn();
        int changed = 0;
        for (int c = 0; c < 8; c++)
            for (int r = 0; r < 8; r++)
                if (board().grid[c][r] != before[c][r])
                    changed++;
        // A plain move empties one cell and fills one, so two plain moves change 4 cells, and a
        // capture would change more.
        assertEquals("one move each", 4, changed);
    }

    @Test
    public void b_leavingThroughThePauseMenuSavesAndContinueResumes() {
        byte[][] left = copy(board().grid);
        // LEFT_SOFT opens the pause menu and FIRE takes its first entry, leave, which goes to the
        // game menu, screenState 0.
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE);
        GameScreen session = Phone.session();
        assertEquals(0, session.screenState);
        Phone.press(Phone.DOWN, Phone.FIRE);
        // DOWN and FIRE on the game menu choose Continue, and the grid must match the one left.
        assertEquals(1, canvas.screen);
        for (int c = 0; c < 8; c++)
            assertArrayEquals(left[c], board().grid[c]);
        awaitMyTurn();
    }

    @Test
    public void c_aDoubleJumpTakesThePhonesLastPiecesAndCountsTheWin() {
        Board board = board();
        for (int c = 0; c < 8; c++)
            for (int r = 0; r < 8; r++)
                board.grid[c][r] = Board.CELL_EMPTY_BLACKSQUARE;
        board.grid[1][6] = Board.CELL_P1_MAN;
        board.grid[2][5] = board.grid[4][3] = Board.CELL_P2_MAN;
        // The board is rewritten in place, so player 2's count is set to its two men and
        // legalMoves recomputed for the cursor to use.
        board.player2Pieces = 2;
        board.legalMoves = board.movesFor(board.turn);
        pointAt(1, 6);
        Phone.press(Phone.FIRE, Phone.RIGHT);
        // The jump over (2,5) lands on (3,4).
        assertArrayEquals(new byte[] {3, 4}, cursor());
        Phone.press(Phone.FIRE);
        // Phase 5 is a capture that must go on, with the cursor already on the next landing cell
        // (5,2).
        Phone.await("the second jump", () -> canvas.phase == 5);
        assertArrayEquals(new byte[] {5, 2}, cursor());
        Phone.press(Phone.FIRE);
        Phone.await("the end of the game", () -> canvas.phase == 4);
        assertEquals(Board.PLAYER1, board.winner());
        GameScreen session = Phone.session();
        // The win is counted in the session's results.
        assertEquals(1, session.wins);
        assertEquals(0, session.losses);

        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE); // Continue: nothing to resume
        assertEquals(0, session.screenState);
        assertEquals(2, canvas.screen);
    }

    @Test
    public void d_afterAContinuedTwoPlayerGameThePhonePlaysOnTheBoardShown() {
        Phone.newGame(false);
        Phone.press(Phone.RIGHT, Phone.FIRE, Phone.RIGHT_SOFT); // a name for player 2: none was saved
        awaitMyTurn();
        play(0, 5, 1, 4); // player 1
        awaitMyTurn();
        play(1, 2, 2, 3); // player 2
        Phone.await("the move", () -> board().getTurn() == Board.PLAYER1);
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE, Phone.DOWN, Phone.FIRE); // leave, Continue
        awaitMyTurn();
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE); // leave again

        Phone.newGame(true);
        awaitMyTurn();
        play(0, 5, 1, 4);
        Phone.await("the player's move", () -> board().getTurn() == Board.PLAYER2);
        // The copy is taken on player 2's turn, before the phone moves, so its replies can be
        // checked against the position shown.
        Board shown = board().copy();
        Phone.await("the phone's move", () -> board().getTurn() == Board.PLAYER1);
        Vector replies = shown.movesFor(Board.PLAYER2);
        boolean legal = false;
        for (int i = 0; i < replies.size(); i++) {
            Board b = shown.copy();
            ((Move) replies.elementAt(i)).apply(b);
            // The reply is legal if applying any of player 2's moves to the copy gives the board
            // now shown.
            legal |= Arrays.deepEquals(b.grid, board().grid);
        }
        assertTrue("the phone's reply is one of its moves on the board shown", legal);
    }
}
