package com.dradavex.Backgammon;

import java.util.Random;
import java.util.Vector;

/**
 * The backgammon position and its rules.
 * Each player's checkers are counted along its own route: 0 is where it starts,
 * 23 its last point, -1 the bar and 24 borne off. Player 0 runs from the top right
 * of the drawn board to its home at the bottom right, player 1 the other way round.
 */
public class Board {
    /**
     * Every method that moves or lists moves acts for this player, whatever player argument it is
     * given.
     */
    public byte turn;                             // the player to move, 0 or 1
    public byte[] dice = new byte[2];
    /**
     * Index is the die face minus one. A plain roll puts 1 on each face and doubles put 4 on one
     * face, so a turn makes at most four moves.
     */
    public byte[] steps = new byte[6];            // moves left for each die face, 1 to 6
    public boolean rolled;
    public byte[] bar = new byte[2];
    public byte[] borneOff = new byte[2];
    public byte[][] checkers = new byte[2][24];   // indexed as checkers[player][route point]

    /**
     * This list goes stale after each apply. hasMoves and isTurnOver read it as it is, so
     * updateMoves must run after every move.
     */
    private Vector moves = new Vector(24);        // legal single moves of the player to move
    /**
     * Set by canMoveFrom and read by findMove, so a checker must be chosen before its move is
     * looked up.
     */
    private byte selected;                        // route point of the checker chosen to move
    private static Random random = new Random(); // shared by the copies the search makes

    private Vector bestSequence;                  // best moves found by findBestMove
    private int bestScore;

    public Board() {
        super();
        this.reset();
    }

    /** for deep copying */
    private Board(Board other) {
        super();
        turn = other.turn;
        rolled = other.rolled;
        for (int p = 0; p < 2; ++p) {
            dice[p] = other.dice[p];
            bar[p] = other.bar[p];
            borneOff[p] = other.borneOff[p];
            for (int i = 0; i < 24; ++i)
                checkers[p][i] = other.checkers[p][i];
        }
        for (int i = 0; i < 6; ++i)
            steps[i] = other.steps[i];
    }

    /** sets up the standard start: 2 on the 24-point, 5 on the 13, 3 on the 8, 5 on the 6 */
    public void reset() {
        for (int p = 0; p < 2; ++p) {
            for (int i = 0; i < 24; ++i)
                checkers[p][i] = 0;
            // Route point r is the (24 - r)-point, so 0, 11, 16 and 18 are the 24, 13, 8 and
            // 6-points.
            checkers[p][0] = 2;
            checkers[p][11] = 5;
            checkers[p][16] = 3;
            checkers[p][18] = 5;
            bar[p] = 0;
            borneOff[p] = 0;
            dice[p] = 0;
        }
        turn = 0;
        clearSteps();
        moves.removeAllElements();
    }

    private void clearSteps() {
        rolled = false;
        for (int i = 0; i < 6; ++i)
            steps[i] = 0;
    }

    public static byte getOpponent(byte color) {
        return (byte) (1 - color);
    }

    public byte currentPlayer() {
        return turn;
    }

    public byte getDie(int i) {
        return dice[i];
    }

    /** hands the dice to the other player */
    public void nextTurn() {
        turn = getOpponent(turn);
        clearSteps();
        moves.removeAllElements();
    }

    /** rolls both dice; doubles give four moves */
    public void roll() {
        clearSteps();
        // The remainder lies in -5..5, so its absolute value is 0..5 and the die is 1..6.
        dice[0] = (byte) (1 + Math.abs(random.nextInt() % 6));
        dice[1] = (byte) (1 + Math.abs(random.nextInt() % 6));
        if (dice[0] == dice[1]) {
            steps[dice[0] - 1] = 4;
        } else {
            steps[dice[0] - 1] = 1;
            steps[dice[1] - 1] = 1;
        }
        rolled = true;
        // Rolling also lists the moves, so callers can ask hasMoves at once.
        updateMoves();
    }

    /** maps a route point of the player to the drawn board (and back): -1 the bar, 24 borne off */
    public byte boardPoint(byte player, byte point) {
        // Player 1's route is the drawn board. Player 0's is mirrored, so route 0 is drawn 23. The
        // mirror is its own inverse, so the same call maps both ways.
        if (point < 0 || point > 23 || player == 1)
            return point;
        return (byte) (23 - point);
    }

    /** the player's checkers on a point of the drawn board */
    public byte countAt(byte player, byte point) {
        if (point == -1)
            return bar[player];
        if (point == 24)
            return borneOff[player];
        return checkers[player][boardPoint(player, point)];
    }

    /** the player's checkers on a point of its route, 24 being borne off */
    public byte getCheckerCount(byte color, byte point) {
        // Only 0..24 are taken here. The bar is read from bar[].
        return (point == 24) ? borneOff[color] : checkers[color][point];
    }

    /** true if the player may move a checker from the route point by the die */
    private boolean isLegal(byte player, byte from, int die) {
        // While a checker is on the bar, only the bar may move. This also stops any bearing off.
        if (bar[player] > 0 && from != -1)
            return false;
        if (((from == -1) ? bar[player] : checkers[player][from]) == 0)
            return false;
        // From the bar, die d enters on route point d - 1.
        int to = from + die;
        if (to < 24) // a point with two or more opposing checkers is closed
            return checkers[getOpponent(player)][23 - to] < 2;
        for (int i = 0; i < 18; ++i) // bearing off: all fifteen home
            if (checkers[player][i] > 0)
                return false;
        // An exact die reaches 24. A higher one, such as 6 from 22 giving 28, is allowed only with
        // no checker on 18..21.
        if (to > 24) // a higher die bears off only the farthest checker
            for (int i = 18; i < from; ++i)
                if (checkers[player][i] > 0)
                    return false;
        return true;
    }

    /** finds the legal single moves of the player to move for the dice left */
    public void updateMoves() {
        moves.removeAllElements();
        // Moves are listed die by die from 1 up, so when two dice reach the same point the lower
        // die comes first.
        for (byte die = 1; die <= 6; ++die)
            if (steps[die - 1] > 0)
                for (byte from = -1; from < 24; ++from)
                    if (isLegal(turn, from, die))
                        moves.addElement(new PendingMove(this, from, die));
    }

    public boolean hasMoves(byte player) {
        return !moves.isEmpty();
    }

    /** true when no remaining die can be used */
    public boolean isTurnOver(byte player) {
        return !hasMoves(player);
    }

    /** true if a checker on the drawn point can move; it becomes the chosen one */
    public boolean canMoveFrom(byte player, byte point) {
        byte from = boardPoint(player, point);
        for (int i = 0; i < moves.size(); ++i) {
            if (((PendingMove) moves.elementAt(i)).from == from) {
                selected = from;
                return true;
            }
        }
        return false;
    }

    /** the move of the chosen checker to the drawn point: a cancel move on its own point, else null if there is none */
    public PendingMove findMove(byte player, byte point) {
        byte to = boardPoint(player, point);
        // Choosing the checker's own point gives a cancel move with die 0. It must never be
        // applied, as steps[-1] would be read.
        if (to == selected)
            return new PendingMove(this, selected, (byte) 0);
        for (int i = 0; i < moves.size(); ++i) {
            PendingMove m = (PendingMove) moves.elementAt(i);
            // to() caps at 24, so every bearing-off die matches drawn point 24, and the lowest die
            // listed is used.
            if (m.from == selected && m.to() == to)
                return m;
        }
        return null;
    }

    /** true if the chosen checker can move to the drawn point */
    public boolean isTarget(byte player, byte point) {
        PendingMove m = findMove(player, point);
        return m != null && !m.isCancel();
    }

    public boolean isGameOver() {
        return winner() != -1;
    }

    /** the first player to bear off fifteen, or -1 */
    public byte winner() {
        // Player 0 is checked first. Only one player can reach fifteen in a game.
        if (borneOff[0] == 15)
            return 0;
        if (borneOff[1] == 15)
            return 1;
        return -1;
    }

    /**
     * Tries every sequence of moves the dice allow on copies of the board and scores the
     * end of each with the player's evaluation.
     * @return the best sequence, bound to this board, or null if there is no move
     */
    public PendingMoveList findBestMove(AiPlayer ai) {
        bestSequence = null;
        // The search runs on a copy, so this board and its moves list are left as they were.
        search(copy(), ai, new Vector(4));
        if (bestSequence == null)
            return null;
        PendingMoveList result = new PendingMoveList();
        for (int i = 0; i < bestSequence.size(); ++i) {
            PendingMove m = (PendingMove) bestSequence.elementAt(i);
            // The moves found belong to copies. They are rebound here so that applying them, in
            // order, changes this board.
            result.list.addElement(new PendingMove(this, m.from, m.die));
        }
        return result;
    }

    /**
     * The sequence is shared down the recursion: each move is pushed before the deeper call and
     * popped after it. The depth is at most four.
     */
    private void search(Board b, AiPlayer ai, Vector sequence) {
        // A fresh copy has an empty list, so the moves must be rebuilt here.
        b.updateMoves();
        if (b.moves.isEmpty()) {
            // With no move at all from the start, bestSequence stays null.
            if (sequence.isEmpty())
                return;
            int score = ai.evaluate(b);
            // the dice are used as fully as they can be: a longer sequence comes first
            if (bestSequence == null || sequence.size() > bestSequence.size()
                    || sequence.size() == bestSequence.size() && score > bestScore) {
                // Ties keep the sequence found first, since only a strictly higher score replaces
                // it.
                bestScore = score;
                bestSequence = new Vector(4);
                for (int i = 0; i < sequence.size(); ++i)
                    bestSequence.addElement(sequence.elementAt(i));
            }
            return;
        }
        for (int i = 0; i < b.moves.size(); ++i) {
            PendingMove m = (PendingMove) b.moves.elementAt(i);
            // Each branch plays on its own copy, so every sibling starts from the same position.
            Board next = b.copy();
            new PendingMove(next, m.from, m.die).apply();
            // Only from and die of this move are used later. The board it is bound to is dropped.
            sequence.addElement(m);
            search(next, ai, sequence);
            sequence.removeElementAt(sequence.size() - 1);
        }
    }

    /** returns a copy of this board: a safe "what-if" playground */
    Board copy() {
        return new Board(this);
    }
}
