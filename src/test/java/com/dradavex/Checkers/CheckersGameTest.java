package com.dradavex.Checkers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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

    private static byte[][] copy(byte[][] grid) {
        byte[][] copy = new byte[8][];
        for (int c = 0; c < 8; c++)
            copy[c] = grid[c].clone();
        return copy;
    }

    @Test
    public void a_thePlayerMovesAPieceAndThePhoneReplies() {
        Phone.newGame(true);
        awaitMyTurn();
        assertArrayEquals(new byte[] {4, 5}, cursor());
        Phone.press(Phone.FIRE, Phone.RIGHT);
        assertEquals(2, canvas.phase);
        byte col = cursor()[0], row = cursor()[1];
        assertEquals(4, row);
        byte[][] before = copy(board().grid);
        Phone.press(Phone.FIRE);
        Phone.await("the phone's move", () -> board().getTurn() == Board.PLAYER1 && board().colorAt(col, row) == Board.PLAYER1);
        awaitMyTurn();
        int changed = 0;
        for (int c = 0; c < 8; c++)
            for (int r = 0; r < 8; r++)
                if (board().grid[c][r] != before[c][r])
                    changed++;
        assertEquals("one move each", 4, changed);
    }

    @Test
    public void b_leavingThroughThePauseMenuSavesAndContinueResumes() {
        byte[][] left = copy(board().grid);
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE);
        GameScreen session = Phone.session();
        assertEquals(0, session.screenState);
        Phone.press(Phone.DOWN, Phone.FIRE);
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
        board.player2Pieces = 2;
        board.legalMoves = board.movesFor(board.turn);
        while (cursor()[0] != 1)
            Phone.press(cursor()[0] > 1 ? Phone.LEFT : Phone.RIGHT);
        while (cursor()[1] != 6)
            Phone.press(cursor()[1] > 6 ? Phone.UP : Phone.DOWN);
        Phone.press(Phone.FIRE, Phone.RIGHT);
        assertArrayEquals(new byte[] {3, 4}, cursor());
        Phone.press(Phone.FIRE);
        Phone.await("the second jump", () -> canvas.phase == 5);
        assertArrayEquals(new byte[] {5, 2}, cursor());
        Phone.press(Phone.FIRE);
        Phone.await("the end of the game", () -> canvas.phase == 4);
        assertEquals(Board.PLAYER1, board.winner());
        GameScreen session = Phone.session();
        assertEquals(1, session.wins);
        assertEquals(0, session.losses);

        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE); // Continue: nothing to resume
        assertEquals(0, session.screenState);
        assertEquals(2, canvas.screen);
    }
}
