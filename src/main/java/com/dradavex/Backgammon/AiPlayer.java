package com.dradavex.Backgammon;

import java.util.Random;

// CLASS AiPlayer  - Computer Player
//
// This class encapsulates the behavior of the Computer Player
// In a Human vs. Computer game, an AI player may be created
// instead of a Human player to play against the Human.
//
//

public class AiPlayer
{
	private Board board;
	private Random random;
	private byte  color;
	private byte  opponentColor;

	public byte  level;
	
	
	//////////////////////////////////////////////////////////////////////////
	// CONSTRUCTOR    
	
	public AiPlayer( Board board, byte color, byte level )
	{
		this.board = board;
		this.color = color;
		this.level = level;
		
		random = new Random();
		opponentColor = Board.getOpponent( color );
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	//
	// createMove()
	//
	// Make decision about Move to make by querying the Board object
	
	public PendingMoveList createMove()
	{		
		// The move search is done by Board, which is handed this player so it can call back into
		// evaluate.
		return board.findBestMove( this );
	}


	// Getters
	//////////////////////
	
	public byte getColor()  {  return color;  }


	//////////////////////////////////////////////////////////////////////////
	//
	//  evaluate( Board board )
	//
	//  Sums up various penalties calculated by this function and the
	//  random number generator and gives it a "score".
	//
	//////////////////////////////////////////////////////////////////////////

	int evaluate( Board board )
	{
		int  pipScore = 0;
		int  blotScore = 0;
		int  distScore = 0;
		int  randScore = 0;
		
		int  result = 0;
		
		byte  playerCheckers;
		byte  opponentCheckers;
		int   i;
		
		// get a random number between -25 and + 25
		randScore = ( Math.abs( random.nextInt() ) % 51 ) - 25; 

		pipScore   -= 30 * board.getCheckerCount( opponentColor, (byte)24 );
		distScore  += 250 * board.getCheckerCount( color, (byte)24 );


		//		
		// POINTS
		//
		for( i = 0; i < 24; ++i )
		{
			// Point 24 is scored before this loop, which covers only points 0 to 23.
			playerCheckers = board.getCheckerCount( color, (byte)i );
			opponentCheckers = board.getCheckerCount( opponentColor, (byte)i );

			// sum pip count
			pipScore -= 30 * opponentCheckers;


			// sum distribution of checkers
			distScore -= 
				( 800 / ( i + 1 ) - 10 * (i + 1 ) ) * playerCheckers;
		
		
			// sum blots ( single checkers on a point )
			blotScore -= ( ( playerCheckers == 1 ) ? 60 : 0 );
		}


		//  Weight the scores according to the level of the player
		
		if( 0 == level )
		{
			// At level 0 the random term is weighted 7, so it can swing the score by up to 175.
			pipScore *= 5;
			distScore *= 3;
			blotScore *= 1;
			randScore *= 7;
		}
		else if( 1 == level )
		{
			pipScore *= 7;
			distScore *= 1;
			blotScore *= 5;
			randScore *= 3;
		}
		else
		{
			// Any level other than 0 or 1 gets this set, where distribution counts most and
			// randomness least.
			pipScore *= 3;
			distScore *= 7;
			blotScore *= 5;
			randScore *= 1;
		}


		// Sum all scores to get a General Score
		
		result = pipScore + distScore + blotScore + randScore;


		return result;
	}
	
}
