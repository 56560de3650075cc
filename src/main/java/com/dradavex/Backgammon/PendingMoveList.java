package com.dradavex.Backgammon;

import java.util.Vector;

////////////////////////////////////////
//
// CLASS PendingMoveList
//
// The moves of one turn, played in order.
//
////////////////////////////////////////

class PendingMoveList
{
	/**
	 * Holds PendingMove elements in playing order. Doubles give four, and the Vector grows past
	 * that.
	 */
	public Vector list = new Vector( 4 );
}
