package com.dradavex.Backgammon;

////////////////////////////////////////
//
// CLASS PendingMove
//
// One checker's move by one die, on the board it belongs to:
// from a route point (-1 the bar) forward by the die.
// A die of 0 is the cancel move of the chosen checker.
//
////////////////////////////////////////

class PendingMove
{
	public byte from;
	public byte die;

	private final Board board;

	public PendingMove( Board board, byte from, byte die )
	{
		this.board = board;
		this.from = from;
		this.die = die;
	}

	// the route point reached, 24 being borne off
	public byte to()
	{
		// The result is capped, so a checker on 20 gets 24 with both a 4 and a 6.
		return (byte) Math.min( from + die, 24 );
	}

	public boolean isCancel()
	{
		return 0 == die;
	}

	// Moves the checker for the player to move, hitting a single opposing
	// checker to the bar, and uses up the die
	public void apply()
	{
		// The move is made for the board's player to move, whoever it was listed for.
		byte player = board.turn;
		byte opponent = Board.getOpponent( player );
		byte to = to();

		if( -1 == from )
			board.bar[player]--;
		else
			board.checkers[player][from]--;

		if( 24 == to )
			board.borneOff[player]++;
		else
		{
			// The opponent's count for my route point sits at 23 - to. Only a lone checker is hit.
			if( 1 == board.checkers[opponent][23 - to] )
			{
				board.checkers[opponent][23 - to] = 0;
				board.bar[opponent]++;
			}
			board.checkers[player][to]++;
		}
		// A cancel move, with die 0, would read steps[-1] here.
		board.steps[die - 1]--;
	}
}
