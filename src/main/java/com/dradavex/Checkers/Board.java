package com.dradavex.Checkers;

import java.util.Vector;

/**
 * Game state for 8x8 checkers. PLAYER1 men start on rows 5-7 and move toward row 0. PLAYER2 men
 * start on rows 0-2 and move toward row 7.
 */
public class Board {
    public static final byte CELL_EMPTY_BLACKSQUARE = 0;
    public static final byte CELL_P1_MAN = 1;
    public static final byte CELL_P1_KING = 2;
    public static final byte CELL_P2_MAN = 3;
    public static final byte CELL_P2_KING = 4;
    
    public static final byte NEITHER = 0;
    public static final byte PLAYER1 = 1;
    public static final byte PLAYER2 = 2;
    /**
     * INVALID is 4 so its nibble shares no bit with PLAYER1 (1) or PLAYER2 (2); the bit masks in
     * jumpMovesFrom depend on this.
     */
    public static final byte INVALID = 4;

    public byte turn;
    public byte player1Pieces;
    public byte player2Pieces;
    public boolean resigned;
 
    /**
     * Moves for the side to play; rebuilt by reset and switchTurn.
     */
    public Vector legalMoves;

    // indexed as grid[col][row]
    public byte[][] grid = new byte[8][8];

    public Board() {
        super();
        this.reset();
    }

    /** for deep copying */
    private Board(Board other) {
        // legalMoves is not copied and stays null in a copy; searches on copies call movesFor
        // instead.
        super();
        this.turn = other.turn;
        this.player2Pieces = other.player2Pieces;
        this.player1Pieces = other.player1Pieces;
        resigned = other.resigned;
        
        for (int i=0; i<8; ++i) {
          for (int j=0; j<8; ++j) {
              grid[i][j] = other.grid[i][j];
          }
        }
    }

    public void reset() { 
        turn = PLAYER1;
        player2Pieces = 12;
        player1Pieces = 12;
        int row, col;

        // dark flips on every cell, so the dark squares are those where col+row is odd, e.g. (1,0)
        // and (0,1).
        boolean dark = false;

        for (col=0; col<8; ++col) {
            for (row=0; row<8; ++row) {
                if (row < 3 && dark) {
                    grid[col][row] = CELL_P2_MAN;
                } else if (row >= 5 && dark) {
                    grid[col][row] = CELL_P1_MAN;
                } else {
                    grid[col][row] = CELL_EMPTY_BLACKSQUARE;
                }
                dark = !dark;
            }
            // Eight flips per column bring dark back, so this extra flip makes each column start
            // opposite the previous one. With four dark squares per row, three rows give 12 men.
            dark = !dark;
        }
        // Must run after the grid is filled.
        legalMoves = movesFor(turn);
        resigned = false;
    }
    
    /** returns a copy of this board: a safe "what-if" playground */
    Board copy() {
        return new Board(this);
    }
    
    /** returns the color whose turn is next */ 
    public byte getTurn() { return turn; }

    private byte kindOf(byte cell) {
        switch (cell) {
        case CELL_P1_MAN: return PLAYER1;
        case CELL_P1_KING: return PLAYER1;
        case CELL_P2_MAN: return PLAYER2;
        case CELL_P2_KING: return PLAYER2;
        default: return NEITHER;
        }
    }
    
    /** returns the color of the piece at x,y -- or INVALID, NEITHER */
    public byte  colorAt(byte col, byte row) {
        // An off-board square gives INVALID instead of throwing, so neighborhoodCode can probe two
        // squares past any edge.
        if (!(0<=row && row<8 && 0<=col && col<8)) return INVALID;
        return kindOf(grid[col][row]);
    }
    
    /** gets the raw occupancy cell value of the board at x,y */
    public byte  cellAt(byte col, byte row) {
        // No bounds check: col and row must be 0..7.
        return grid[col][row];
    }

    /** returns the number of pieces */
    public byte  pieceCount(byte color) {
        // Any color other than PLAYER2 reads player1Pieces.
        return (PLAYER2 == color)? player2Pieces : player1Pieces;
    }
    
    /** returns true if the piece at x,y is a king, else it's just a man */
    public boolean isKing(byte col, byte row) {
        byte  cell = cellAt(col, row);
        return CELL_P2_KING == cell || CELL_P1_KING == cell;
    }

    /** moves the piece  */
    public void  movePiece(
        byte fcol, byte frow, byte tcol, byte trow) {
        byte  cell = grid[fcol][frow];

        // A man promotes when it lands on its far row; piece counts don't change.
        if (CELL_P1_MAN == cell && trow == 0) { // promotion?
            cell = CELL_P1_KING;
        } else if (CELL_P2_MAN == cell && 7 == trow) { // promotion?
            cell = CELL_P2_KING;
        }
        grid[tcol][trow] = cell;

        grid[fcol][frow] = CELL_EMPTY_BLACKSQUARE;
    }
    
    /** removes the piece at x,y */
    public void  removePiece(byte col, byte row) {
        if (PLAYER2 == kindOf(grid[col][row])) {
            --player2Pieces;
        } else {
            --player1Pieces;
        }
        grid[col][row] = CELL_EMPTY_BLACKSQUARE;
    }
    
    /** makes the specified player lose all his pieces */
    public void  resign(byte color) {
        if (PLAYER1 == color) {
            player1Pieces = 0;
        } else if (PLAYER2 == color) {
            player2Pieces = 0;
        } else {
            throw new IllegalArgumentException("invalid color to resign");
        }
        resigned = true;
    }

    /** true on game termination: one side has no pieces */
    public boolean  isOver() {
        // Also true after switchTurn zeroes the count of a side that cannot move.
        return 0 == player2Pieces || 0 == player1Pieces;
    }
    /** true if a player resigned */
    public boolean  isResigned() {
        return resigned;
    }
    
    /** returns the winner      
    @returns the winning color or NEITHER */
    public byte  winner() {
        // If both counts are zero, PLAYER1 is reported.
        if (0 == player2Pieces) {
            return PLAYER1;
        } else if (0 == player1Pieces) {
            return PLAYER2;
        } else {
            return NEITHER;
        }
    }

    /** switches the turn to the next player; a player left without legal
     * moves loses all his pieces. */
    public void  switchTurn() {
        turn = PLAYER1 == turn? PLAYER2 : PLAYER1;
        legalMoves = movesFor(turn);
        // Zeroing the count makes isOver and winner treat a blocked side as lost; resigned stays
        // false.
        if (legalMoves.size() == 0) {
            if (turn == PLAYER1) {
                player1Pieces = 0;
            } else {
                player2Pieces = 0;
            }
        }
    }

    /**
       Computes a compact bitmap representation of the surroundings of a location
       on the board, so that jumps etc. are easily computed.
       @param col x coordinate for center of query
       @param row y coordinate for center of query
       @return integer encoding of jumps.
       Specifically, the value will be as follows:
       <pre>
       A . C
       . o .
       B . D
       
       Where A=(-2,-2), B=(-2,2), C=(2,-2), D=(2,2), o=(0,0),
                
       bits 31-28: D-color   27-24: color between o and D
       bits 23-20: B-color   19-16: color between o and B
       bits 15-12: C-color   11-8:  color between o and C
       bits 7-4:   A-color   3-0:   color between o and A
       </pre>
       We've allocated 4 bits for each, because we'd like a "safe" return value
       (INVALID).
    */
    private int  neighborhoodCode(byte col, byte row) {
        // Each colorAt value (0, 1, 2 or 4) fits in 4 bits. For example, a PLAYER2 piece at
        // col+1,row-1 with an empty square beyond it gives 0x2 in bits 11-8 and 0 in bits 15-12.
        return (colorAt((byte) (col + 2), (byte) (row + 2)) << 28) |
            (colorAt((byte) (col + 1), (byte) (row + 1)) << 24) |
            (colorAt((byte) (col - 2), (byte) (row + 2)) << 20) |
            (colorAt((byte) (col - 1), (byte) (row + 1)) << 16) |
            (colorAt((byte) (col + 2), (byte) (row - 2)) << 12) |
            (colorAt((byte) (col + 1), (byte) (row - 1)) << 8) |
            (colorAt((byte) (col - 2), (byte) (row - 2)) << 4) |
            (colorAt((byte) (col - 1), (byte) (row - 1)));
    }
    
    /** returns array of valid jumps for this piece, or null if the square is empty */
    public byte [] jumpMovesFrom(byte col, byte row) {
        // Four directions at two bytes each, plus the -1 sentinel.
        byte [] result = new byte [9]; // maxnmoves*2+1
        int resvi = 0;  // result index

        final byte clr = colorAt(col, row);
        if (NEITHER == clr) return null;

        final byte cell = cellAt(col, row);
        int ownc = (CELL_P1_KING == cell || CELL_P2_KING == cell) ? 1 : 0;
        
        int bm = neighborhoodCode(col, row);
        if (PLAYER1 == clr) {
            // The landing nibble must be 0 (on board and empty). The middle nibble must have bit 1
            // set, and of 0, 1, 2 and 4 only PLAYER2 has it.
            if ((bm & 0x0000F200) == 0x00000200) {     // C color
                result[resvi++] = (byte) (col + 2);
                result[resvi++] = (byte) (row - 2);
            }
            if ((bm & 0x000000F2) == 0x00000002) {     // A color
                result[resvi++] = (byte) (col - 2);
                result[resvi++] = (byte) (row - 2);
            }
            // Kings also jump toward increasing rows.
            if (ownc != 0) {
                if ((bm & 0xF2000000) == 0x02000000) { // D color
                    result[resvi++] = (byte) (col + 2);
                    result[resvi++] = (byte) (row + 2);
                }
                if ((bm & 0x00F20000) == 0x00020000) { // B color
                    result[resvi++] = (byte) (col - 2);
                    result[resvi++] = (byte) (row + 2);
                }
            }
        } else if (PLAYER2 == clr) {
            // For PLAYER2 the middle test uses bit 0, which only PLAYER1 has.
            if ((bm & 0xF1000000) == 0x01000000) { // D color
                result[resvi++] = (byte) (col + 2);
                result[resvi++] = (byte) (row + 2);
            }
            if ((bm & 0x00F10000) == 0x00010000) { // B color
                result[resvi++] = (byte) (col - 2);
                result[resvi++] = (byte) (row + 2);
            }
            if (ownc != 0) {
                if ((bm & 0x0000F100) == 0x00000100) { // C color
                    result[resvi++] = (byte) (col + 2);
                    result[resvi++] = (byte) (row - 2);
                }
                if ((bm & 0x000000F1) == 0x00000001) {    // A color
                    result[resvi++] = (byte) (col - 2);
                    result[resvi++] = (byte) (row - 2);
                }
            }
        }
        result[resvi] = -1; // sentinel
        return result;
    }

    
    /** returns array of valid moves for this piece, or null if the square is empty */
    public byte [] stepMovesFrom(byte col, byte row) {
        byte [] result = new byte [9];
        int ci = 0;  // result index

        final byte clr = colorAt(col, row); // could be PLAYER1 or PLAYER2
        if (NEITHER == clr) return null;

        final byte cell = cellAt(col, row);
        
        int ownc = (CELL_P1_KING == cell || CELL_P2_KING == cell) ? 1 : 0;
        final int bm = neighborhoodCode(col, row);
        
        if (PLAYER1 == clr) {
            // A zero nibble means on board and empty, so INVALID blocks steps off the edge.
            if ((bm & 0x00000F00) == 0x00000000) { // C is unoccupied
                result[ci++] = (byte) (col + 1);
                result[ci++] = (byte) (row - 1);
            }
            if ((bm & 0x0000000F) == 0x00000000) { // A is unoccupied
                result[ci++] = (byte) (col - 1);
                result[ci++] = (byte) (row - 1);
            }
            if (ownc != 0) {
                if ((bm & 0x0F000000) == 0x00000000) { // D is unoccupied
                    result[ci++] = (byte) (col + 1);
                    result[ci++] = (byte) (row + 1);
                }
                if ((bm & 0x000F0000) == 0x00000000) { // B is unoccupied
                    result[ci++] = (byte) (col - 1);
                    result[ci++] = (byte) (row + 1);
                }
            }
        } else if (PLAYER2 == clr) {
            if ((bm & 0x0F000000) == 0x00000000) { // D is unoccupied
                result[ci++] = (byte) (col + 1);
                result[ci++] = (byte) (row + 1);
            }
            if ((bm & 0x000F0000) == 0x00000000) { // B is unoccupied
                result[ci++] = (byte) (col - 1);
                result[ci++] = (byte) (row + 1);
            }
            if (ownc != 0) {
                if ((bm & 0x00000F00) == 0x00000000) { // C is unoccupied
                    result[ci++] = (byte) (col + 1);
                    result[ci++] = (byte) (row - 1);
                }
                if ((bm & 0x0000000F) == 0x00000000) { // A is unoccupied
                    result[ci++] = (byte) (col - 1);
                    result[ci++] = (byte) (row - 1);
                }
            }
        }
        result[ci] = -1; // sentinel
        return result;

    }
    
    
    public byte [] allMovesFrom(byte col, byte row) {
        // Nine bytes are enough. A step and a jump in the same direction exclude each other (the
        // middle square is empty vs. occupied), so there are at most four targets.
        byte [] result = new byte [9];
        final byte [] sm = stepMovesFrom(col, row);
        final byte [] jm = jumpMovesFrom(col, row);
        int smi=0, jmi=0;
        // Steps are copied before jumps; collectMoves discards the steps once it reaches a jump.
        for (; sm != null && sm[smi] != -1; ++smi) {
            result[smi] = sm[smi];
        }
        for (; jm != null && jm[jmi] != -1; ++jmi, ++smi) {
            result[smi] = jm[jmi];
        }
        result[smi] = -1; // sentinel
        return result;
    }
    

    /**
     * col,row must hold a piece, because jumpMovesFrom returns null for an empty square.
     */
    public boolean hasJump(byte col, byte row) {
        byte [] a = jumpMovesFrom(col, row);
        return a[0] != -1;
    }
    
    /**
     * Checks only legalMoves, which belongs to the side whose turn it is.
     */
    public boolean hasMoveFrom(byte col, byte row) {
        for (int i = 0; i < legalMoves.size(); i++) {
            Move m = (Move)legalMoves.elementAt(i);
            if (m.from.column == col && m.from.row == row) return true;
        }
        return false;
    }
    
    
    /** fills moves with the moves for the piece at col,row; returns true once only jumps are allowed */
    private boolean collectMoves(byte col, byte row, boolean jumpsonly, Vector moves) {
        byte [] mf = jumpsonly? jumpMovesFrom(col, row) : allMovesFrom(col, row);

        for (int mi=0; mf[mi] != -1; mi += 2) { // foreach move vm
            final byte tx = mf[mi+0];
            final byte ty = mf[mi+1];
            // |dx*dy| is 1 for a diagonal step and 4 for a two-square jump.
            final int delta = Math.abs((tx - col) * (ty - row));
            final boolean jump = delta == 4;
            if (!jump && delta != 1) {
            	throw new IllegalStateException("illegal move");
            }

            // Captures are compulsory. The first jump drops every step gathered so far, including
            // other pieces' steps in the shared vector.
            if (!jumpsonly && jump) {
                // found a jump, delete previous moves (which were *not* jumps)
                moves.removeAllElements();
                jumpsonly = true;
            }

            final Move m = new Move(new Square((col),(row)), new Square((tx),(ty)));
            if (jump) {
                final byte clr = colorAt(col, row);
                // A man reaching its king row ends the move there, even if further jumps exist.
                boolean found_promotion = (PLAYER1 == clr && 0 == ty) || (PLAYER2 == clr && 7 == ty);
                if (!found_promotion) {
                	// Play the jump on a copy and collect only jumps from the landing square. Each
                	// continuation becomes a separate full move.
                	final Board b2 = this.copy();
                	m.apply(b2);
                    final Vector vm2 = new Vector(8);
	                b2.collectMoves(tx, ty, true, vm2);
	                if (vm2.isEmpty()) {
		                moves.addElement(m);
	                } else {
		                for (int zi = 0, n = vm2.size(); zi < n; ++zi) {
		                    // Each continuation gets its own copy of the first step.
		                    final Move m2 = m.copy();
		                    m2.append((Move)vm2.elementAt(zi));
		                    moves.addElement(m2);
		                }
	                }
                } else {
                    // stop upon promotion
                    moves.addElement(m);
                }
            } else { // !jump
                if (!jumpsonly) {
                    moves.addElement(m);
                }
            }
        }
        // Returned so movesFor restricts later pieces to jumps.
        return jumpsonly;
    }
    
   /**
    @param color PLAYER1 or PLAYER2
    @return vector of Move, or null for any other color. May be empty. */
    public Vector movesFor(byte color) {
        if (color != PLAYER2 && color != PLAYER1) return null;
        
        Vector moves = new Vector(32);
        boolean jumpsonly = false;
        
        for (byte x=0; x<8; ++x) {
            for (byte y=0; y<8; ++y) {
                // NEITHER and CELL_EMPTY_BLACKSQUARE are both 0, so this skips empty squares.
                if (NEITHER != cellAt(x,y)) { // blacksquare
                    if (colorAt(x,y) == color) {
                        // Once any piece has a jump, jumpsonly stays true for the rest of the
                        // scan.
                        boolean jo = collectMoves(x,y, jumpsonly, moves);
                        if (jo) jumpsonly = true;
                    }
                }
            }
        }
        
        return  moves;
    }

} // Board.java
