package com.dradavex.Backgammon;

////////////////////////////////////////
//
// CLASS MoveEntry
//
// Holds one place the Backgammon cursor can stand on:
// where it is drawn and where each arrow key leads from it.
//
////////////////////////////////////////

class MoveEntry
{
	
	//////////////////////////////
	// INSTANCE VARIABLES
	//
	public int x;
	public int y;
	public int offset; // of the pointer along a row of six points
	public byte kind; // 1 a row of six points, 2 the dice, 3 the bar, 4 a tray
	/**
	 * The links are byte indices, so no more than 127 places can be reached.
	 */
	public byte up; // index of the place each arrow key leads to
	public byte down;
	
	public byte left;
	public byte right; // starts at -1
	
	private final BackgammonCanvas owner;
	
	
	//////////////////////////////
	// Constructor
	//
	public MoveEntry( BackgammonCanvas game, int x, int y, byte kind )
	{
		owner = game;
		offset = 0;
		// Only right starts at -1. Up, down and left start at 0 until they are set.
		right = -1;
		
		this.x = x;
		this.y = y;
		this.kind = kind;
	}
	
}
