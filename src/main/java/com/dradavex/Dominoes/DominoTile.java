/*
 * One domino whose left/right order is its current orientation, reversible with swap, plus a state
 * code and next/prev links used to build the line of play. reset restores constructor defaults so
 * the same tiles are reused every deal.
 */
package com.dradavex.Dominoes;

class DominoTile 
{
    public DominoTile next;                          // For ends of the game, next and prev are null
    public DominoTile prev;
    public byte left;
    public byte right;
    public byte state;                              // in deck, in hand, played on table     
    public byte side;
    public byte player;
    public boolean placed;
    public int placement;
    public int rank;
    boolean flipped;
    
	public DominoTile(byte left, byte right) 
	{
		this.left = left;
		this.right = right;
		state = 0;
		next = prev = null;
		flipped = false;
		placed = false;
		player = 0;
		side = 0;
		placement = 0;
		rank = 0;
	}
	
	public void reset() 
	{
		state = 0;
		next = prev = null;
		flipped = false;
		placed = false;
		player = 0;
		side = 0;
		placement = 0;
		rank = 0;
	}
	
	/**
	 * Matching compares specific ends, so swapping decides which pip faces outward.
	 */
	public void swap() 
	{
		byte t = this.left;
		this.left = this.right;
		this.right = t;
	}
	
	public boolean isDouble() { return this.left == this.right; }
}
