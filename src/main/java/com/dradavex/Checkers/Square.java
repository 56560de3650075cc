/*
 * Holds one board coordinate as a column and row pair, which moves use for their endpoints.
 */
package com.dradavex.Checkers;

class Square {
    public byte column;
    public byte row;

    public Square(byte column, byte row) {
        super();
        this.column = column; this.row = row;
    }
    
    public Square copy() { return new Square(column, row); }
    /**
     * Numbers squares four per row: column 3, row 2 gives 1 + 8 + 1 = 10, up to 32.
     */
    public String toString() { return Integer.toString(1+ row*4 + column/2); }
} // Square.java
