package com.dradavex.Checkers;

import java.util.Random;
import java.util.Vector;

/**
 * Runs an alpha-beta search on its own thread and passes the chosen move to
 * listener.onAiMoveReady.
 */
public class ComputerPlayer implements Runnable {
    /** Search depth in plies, set from the difficulty. */
    public int depth;

    private CheckersCanvas listener; // receives the computed move
    private Board board;
    private byte color; // the color to assign to the computer player (PLAYER1 or PLAYER2)
    
    private Move bestMove; // tracks computed move with best payoff
    public boolean cancelled = false;
    
    public ComputerPlayer(CheckersCanvas listener, Board b, byte clr, int difficulty) {
        this.listener = listener;
        board = b;
        color = clr;
        setDifficulty(difficulty);
        rnd = new Random(); // seed it once
        otherc = (Board.PLAYER1 == color) ? Board.PLAYER2 : Board.PLAYER1;
    }
    
    
    public void setDifficulty(int difficulty) {
        switch (difficulty) {
        // Difficulty 0, 1 and 2 give 2, 3 and 4 plies.
        case 0: depth = 2; break;
        case 1: depth = 3; break;
        case 2: depth = 4; break;
        default:
            throw new IllegalArgumentException("invalid ai difficulty: " + difficulty);
        }
    }

    private Random rnd;
    
    private Thread thread;

    public void start() {
        thread = new Thread(this);
        thread.start();
    }
    
    public void run() {
        bestMove = null;
        maxSearch(board, depth, Integer.MIN_VALUE, Integer.MAX_VALUE);
        // cancelled is checked only after the search ends. bestMove is null when there was no
        // legal move.
        if (!cancelled) listener.onAiMoveReady(bestMove);
        thread = null;
    }
    
    public byte getColor() { return color; }
    
    /** maximizing step of the alpha-beta search; records the best move at the top level */
    private int maxSearch(Board b, int depth, int alpha, int beta) {
        if (0 == depth) {
            return evaluate(b);
        }
        
        // With no moves this value is returned, so being unable to move scores as a loss.
        int result = Integer.MIN_VALUE;
        
        Vector vm = b.movesFor(color);
        
        for (int i=0, vms=vm.size(); i<vms; ++i) {
            Move m = (Move)vm.elementAt(i);
                
            Board b2 = b.copy();
            m.apply(b2);

            int eval = minSearch(b2, depth-1, alpha, beta);
            
            if (eval > result) {
                result = eval;
                // Only the root level records the move to play.
                if (depth == this.depth) 
                	bestMove = m;
            }
            
            alpha = Math.max(eval, alpha);
            if (alpha > beta) return alpha;
        }
        return result;
    }

    private int minSearch(Board b, int depth, int alpha, int beta) {
        if (0 == depth) {
            return evaluate(b);
        }
        
        // With no replies this value is returned, so an opponent unable to move scores as a win.
        int result = Integer.MAX_VALUE;

        Vector vm = b.movesFor(otherc);

        for (int i=0, vms=vm.size(); i<vms; ++i) {
            Move m = (Move) vm.elementAt(i);

            Board b2 = b.copy();
            m.apply(b2);

            int eval = maxSearch(b2, depth-1, alpha, beta);
            
            result = Math.min(eval, result);
            beta = Math.min(eval, beta);
            if (alpha > beta) return beta;
        }
        return result;
    }

    private byte otherc; // just a cache of the non-self color

    /** returns the perceived 'worth' of the board - big numbers are good
    for this player, and small number for the other player. */
    private int evaluate(Board board) {
        int ev = 0;
        final boolean meP1 = Board.PLAYER1 == color;
        final int pc = board.pieceCount(color);
        final int delta = pc - board.pieceCount(otherc);
        int mymoveBonus = -5;

        // bonus is 10 when two or more ahead, or at eight pieces or fewer and not two behind. It
        // is -10 at four pieces or fewer unless two ahead, and otherwise -5.
        if (delta >= 2 || (pc <= 8 && delta > -2)) {
            mymoveBonus = 10;
        }

        if (pc > 4 || delta >= 2) {
            
        } else {
            mymoveBonus = -10;
        }

        for (byte ix=0; ix<8; ix++) {
            for (byte iy=0; iy<8; iy++) {
            	
                if (!(Board.CELL_EMPTY_BLACKSQUARE == board.cellAt(ix,iy))) { //blacksquare
                    byte cellColor = board.colorAt(ix,iy); // color at xi, yi
                    int cellEval = 0;
                    boolean king = board.isKing(ix,iy);

                    /* compute how far up the man is */
                    int y = ((color == cellColor) == meP1)? (8-iy-1) : iy;

                    // y counts rows advanced toward the piece's own king row. A PLAYER1 man on row
                    // 5 has y=2 and scores 110, as does a PLAYER2 man on row 2.
                    if (king) {
                        cellEval += 200;
                        if (0 == ix || 7 == ix) cellEval -= 25; // penalty for an edge column
                        if (0 == iy || 7 == iy) cellEval -= 25; // penalty for an edge row
                    } else {
                        cellEval += 100 + 5 * y;
                    }
                    
                    if (color == cellColor) {
                        // Across the board the bonus nets -mymoveBonus*(own pieces - other
                        // pieces); for example, bonus 10 and a lead of 3 give -30.
                        ev += cellEval - mymoveBonus;
                    } else {
                        ev -= cellEval - mymoveBonus;
                    }
                }
            }
        }
        // Java's % keeps the sign, so mycr is -14..14 and the added noise is -21..7.
        int mycr = rnd.nextInt() % 15;
        return ( ev + (-7+mycr) ); // add some randomness
    }
}
