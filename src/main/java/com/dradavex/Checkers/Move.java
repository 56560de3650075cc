package com.dradavex.Checkers;

/**
 * One step of a move. A multi-jump is a chain through next, and each step starts where the
 * previous one ended.
 */
class Move {
    public Square from, to; // the endpoints of this step; further steps follow in next
    public Move next;

    public Move(Square from, Square to) {
    	super();
    	this.from = from;
    	this.to = to;
    	this.next = null;
    }
    
    public Move copy() {
    	Move newMove =  new Move(from.copy(), to.copy());
    	
    	if (next != null) {
    		// Copies the whole chain recursively.
    		newMove.next = next.copy();
    	} else {
    		newMove.next = null;
    	}
    	
    	return newMove;
    }
    
    /** returns true if this is a jump */
    public boolean isJump() {
    	int dx = to.column - from.column;
    	int dy = to.row - from.row;
    	
    	// A chained move is always a jump sequence, since only jumps get continuations.
    	return ((next != null) || (Math.abs(dx * dy) == 4));
    }
    
    public String toString() {
    	String s = from + "-" ;
    	if (null != next) {
    		s = s + next;
    	} else {
    		s = s + to;
    	}
    	return s;
    }

    private void applyStep(Board b, Square f, Square t, boolean jump) {
        b.movePiece(f.column, f.row, t.column, t.row);
        if (jump) {
        	// The captured piece sits at the midpoint, e.g. (2,5)->(4,3) removes (3,4).
        	byte col = (byte) ((f.column + t.column) / 2);
        	byte row = (byte) ((f.row + t.row) / 2);
            b.removePiece(col, row);
        }
    }
    
    public void apply(Board b) {
    	// Decided once from the head and applied to every step of the chain.
    	boolean jump = isJump();
  
        for (Move nn, n = this; n != null; n = nn) {
            nn = n.next;
            applyStep(b, n.from, n.to, jump);
        }
    }

    
    /** combines two moves into a single compound move. There is one
        requirement: that the first destination equal the second source.
        This method deals only with x,y coordinates, it is blissfully unaware
        of jumps or pieces. */
    public void append(Move other) {

        if (this.to.column != other.from.column || this.to.row != other.from.row) {
            throw new IllegalArgumentException(
                "combining moves whose dest/orig don't match:" +
                to.column + "," + to.row + "->" +
                other.from.column + "," + other.from.row);
        }

        Move n;
        for (n = this; n.next != null; n = n.next) {}
        // other is linked as is, not copied.
        n.next = other;
    }

    public Move getNext() {
    	return next;
    }
    
} // Move.java
