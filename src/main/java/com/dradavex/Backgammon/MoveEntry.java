package com.dradavex.Backgammon;

////////////////////////////////////////
//
// CLASS MoveEntry
//
// Holds one Move that can be made by the Human 
// player or any AI.
//
////////////////////////////////////////

class MoveEntry
{
	
	//////////////////////////////
	// INSTANCE VARIABLES
	//
	public int fromPoint;
	public int toPoint;
	public int score;
	public byte die; // which dieface was used
	public byte hitCount;
	public byte bearOff;
	
	public byte player;
	public byte state; // starts at -1
	
	private final BackgammonCanvas owner;
	
	
	//////////////////////////////
	// Constructor
	//
	public MoveEntry( BackgammonCanvas game, int from, int to, byte dieFace )
	{
		owner = game;
		score = 0;
		state = -1;
		
		fromPoint = from;
		toPoint = to;
		die = dieFace;
	}
	
}
