/*
 * Runs a two-player dominoes round over a fixed set of 28 tiles, 0-0 through 6-6. deal resets
 * everything, gives each player eight random tiles from the stock, then picks the opening double.
 * Each tile's state moves from 0 (stock) to 1 (drawn) to 2 (on the table), and remaining counts
 * the stock. Played tiles form a chain linked through next/prev, whose open ends leftEnd and
 * rightEnd drive matching and blocking checks. pipCounts mirrors each hand and feeds the scoring
 * in playAiMove, while turn selects which hand plays, draws and loses tiles.
 */
package com.dradavex.Dominoes;

import java.util.Random;
import java.util.Vector;

public class DominoGame 
{
	public DominoGame()
	{
		try
		{
			// this is a seed to make sure the games are different
			this.random = new Random(System.currentTimeMillis());
	
			hands = new Vector[2];
			hands[0] = new Vector();
			hands[1] = new Vector();
			
			tiles = new DominoTile[28];
			// Starting j at i yields each unordered pair once, 7+6+...+1 = 28 tiles with the lower
			// pip on the left, so tiles[0] is 0-0 and tiles[27] is 6-6.
			int c = 0;
			for (byte i = 0; i < 7; i++) {
				for (byte j = i; j < 7; j++) this.tiles[c++] = new DominoTile(i, j);
			}
			
			// pipCounts[p][v] counts how many tile ends showing v are in player p's hand, so a
			// double adds two to its value.
			pipCounts = new int[2][7];
		} catch (Exception e) 
		{
		}
	}
	
	private void updateCounts(int player, DominoTile tile, boolean value)
	{
		pipCounts[player][tile.left] += value ? 1 : -1;
		pipCounts[player][tile.right] += value ? 1 : -1;
	}
	
	public void addToHand(int player, DominoTile tile)
	{
		if (tile != null)
		{
			hands[player].addElement(tile);
			updateCounts(player, tile, true);
		}
	}
	
	private void removeFromHand(int player, DominoTile tile)
	{
		if (tile != null)
		{
			hands[player].removeElement(tile);
			updateCounts(player, tile, false);
		}
	}
	
	/**
	 * Scans pip values from 6 down and checks player 0 before player 1 at each value, so the first
	 * hit is the highest double held; that player takes the turn. Returns null when neither hand
	 * holds a double.
	 */
	public DominoTile takeHighestDouble()
	{
		DominoTile highest = null;
		
		for (int i = 6; i >= 0; i--)
		{
			if (highest != null) break;
			for( int who = 0; who < 2 ; who++ )
			{
				for (int j = 0; j < hands[who].size(); j++)
				{
					DominoTile tile = ((DominoTile)hands[who].elementAt(j));
					if (tile.isDouble() && tile.left == i)
					{
						highest = tile;
						removeFromHand(who, tile);
						this.turn = who;
						return highest;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * With no double in either hand, players alternately draw and keep tiles until the 6-6 comes
	 * out of the stock; that tile becomes the opening without entering a hand.
	 */
	private void chooseOpening()
	{
		try
		{
			opening = takeHighestDouble();
			while (opening == null) 
			{
				DominoTile drawn = draw();
				if (drawn.isDouble() && drawn.left == 6)
				{
					opening = drawn;
					continue;
				}
				addToHand(turn, drawn);
				nextPlayer();
			}
			// The opening is both ends of the chain until tiles are added on either side.
			rightEnd = opening;
			leftEnd = opening;
			opening.state = 2;
			phase = 1;            
		} catch (Exception e) {}
	}
	
	/**
	 * Clears hands and counts and returns every tile to the stock, giving player 0 the turn.
	 */
	public void reset()
	{
		hands[0].removeAllElements();
		hands[1].removeAllElements();
		this.remaining = 28;
		for (int i = 0; i < 28; i++) tiles[i].reset();
		turn = 0;
		for (int i = 0; i < 7; i++)
			pipCounts[1][i] = pipCounts[0][i] = 0;
	}

	void deal()
	{
		reset();
		
		// Eight tiles each leaves 12 in the stock.
		for (int i = 0; i < 8; i++)
		{
			addToHand(0, draw());
			addToHand(1, draw());
		}
		
		chooseOpening();
	}
	
	private DominoTile draw()
	{
		if (remaining <= 0) return null;
		// Picks a random index 0..27, then steps forward with wraparound to the first stock tile;
		// since remaining is positive one exists, e.g. start 26 with 26 and 27 taken checks 0
		// next.
		int start = Math.abs(random.nextInt() % 28);
		DominoTile result = null;
		while (result == null)
			if (tiles[start].state == 0)
			{
				result = tiles[start];
				result.state = 1;
				remaining--;
				return result;
			}
			else start = (start + 1) % 28;
		return null;
	}
	
	/**
	 * Matches either orientation, so (5,2) finds the 2-5 tile.
	 */
	public DominoTile findTile(int left, int right)
	{
		for (int c = 0; c < tiles.length; c++)
		{
			DominoTile tile = tiles[c];
			if ((tile.left == left && tile.right == right) || 
				(tile.right == left && tile.left == right))
				return tile;
		}
		return null;
	}
	
	/**
	 * Swaps the tile once if its facing pip does not match the chosen end, returns false when
	 * neither orientation fits, and otherwise links it in and removes it from the current player's
	 * hand.
	 */
	public boolean playTile(DominoTile tile, boolean right)
	{
		if (opening != null)
		{
			if (right)
			{
				if (rightEnd.left != tile.right) tile.swap();
				if (rightEnd.left != tile.right) return false;
				rightEnd.next = tile;
				tile.prev = rightEnd;
				rightEnd = tile;
			}
			else
			{
				if (leftEnd.right != tile.left) tile.swap();
				if (leftEnd.right != tile.left) return false;
				// The opening takes its left neighbour through prev, because its next already
				// serves the right side.
				if (leftEnd == opening)
				{
					opening.prev = tile;
				}
				else leftEnd.next = tile;
				tile.prev = leftEnd;
				leftEnd = tile;
			}
			tile.state = 2;
			removeFromHand(turn, tile);
			return true;
		}
		return false;
	}
	
	public void nextPlayer()
	{
		turn = (turn + 1) % 2;
	}
	
	/**
	 * Accepts either orientation against the same end pips that playTile compares.
	 */
	public boolean canPlayOn(DominoTile tile, boolean right)
	{
		return ((right && ((rightEnd.left == tile.left || rightEnd.left == tile.right))) ||
		        (!right && (leftEnd.right == tile.left || leftEnd.right == tile.right)));
	}
	
	DominoTile drawToHand()
	{
		DominoTile tile = draw();
		addToHand(turn, tile);
		return tile;
	}
	
	/**
	 * Returns 1 for the right end, 2 for the left, 0 when neither fits; a coin flip on the random
	 * sign decides when both fit.
	 */
	private byte chooseSide(DominoTile tile)
	{
		byte result = 0;
		boolean right = canPlayOn(tile, true);
		boolean left = canPlayOn(tile, false);
		if (right && left) result = (byte) ((this.random.nextInt() < 0) ? 1 : 2);
		else if (right) result = 1;
		else if (left) result = 2;
		return result;
	}
	
	/**
	 * Score is (pip total*wSides + double*wDoubles + handOptions*wOptions)*10 + noise; in phase 1
	 * a 3-3 leaving 4 pip values gives (6+3+4)*10 = 130, plus noise in -15..15.
	 */
	private int evaluateMove(Vector hand, DominoTile tile)
	{
		int sides = 0;
		int doubles = 0;
		int options = 0;

		// raw weight
		int result = 0;
		
		// noise
		int noise = 0;
		
		// for now, let's just pick a completely random number
		if (0 == phase)
			noise = this.random.nextInt();
		else
		{
			int tileTotal = tile.left + tile.right;
			int doubleTotal = (tile.left == tile.right) ? 1 : 0;
			
			int handOptions = 0;
			
			// A pip value counts if the hand still shows it after this tile leaves; a double
			// subtracts two from its value.
			for (int i = 0; i < 7; i++)
				if (pipCounts[turn][i] - ((i == tile.left) ? 1 : 0) - ((i == tile.right) ? 1 : 0) > 0) 
					handOptions++;
			
			int weightSides = 0;
			int weightDoubles = 0;
			int weightOptions = 0;
			
			int noiseRange = 0;
			
			if (2 == phase)
			{
				weightSides = 1;
				weightDoubles = 5;
				weightOptions = 2;
				noiseRange = 15;
				noise = Math.abs(this.random.nextInt()) % noiseRange;
				noise -= (noiseRange/2);
			}
			else
			{
				weightSides = 1;
				weightDoubles = 3;
				weightOptions = 1;
				noiseRange = 31;
				noise = Math.abs(this.random.nextInt()) % noiseRange;
				noise -= (noiseRange/2);
			}
			
			sides += tileTotal * weightSides;
			doubles += doubleTotal * weightDoubles;
			options += handOptions * weightOptions;
		}
		int permutations = 10;
		result += sides + doubles + options;
		result *= permutations;
		result += noise;
		return result;
	}	
	
	/**
	 * Plays the top-scoring playable tile; if none fits, draws until one does or the stock runs
	 * out, and plays that unscored. The turn is not advanced here.
	 */
	public void playAiMove() 
	{
		DominoTile bestTile = null;
		int maxValue = Integer.MIN_VALUE;
		byte bestSide = 0;
 		Vector hand = hands[turn];
	
		int n = hand.size();
		for (int i = 0; i < n; i++)
		{
			DominoTile tile = (DominoTile) hand.elementAt(i);
			byte side = chooseSide(tile);
			// Skip tiles that do not match either side. 
			if (0 == side) continue;
			// Otherwise, compute the value of this tile. 
			int value = evaluateMove(hand, tile);
			if (value > maxValue)
			{
				maxValue = value;
				bestTile = tile;
				bestSide = side;
			}
		}
	
		// Keep drawing tiles until we find one that we can put on the table. 
		while (null == bestTile)
		{
			DominoTile drawn = drawToHand();
			if (drawn == null) break;
			byte side = chooseSide(drawn);
			if (0 == side) continue;
			bestTile = drawn;
			bestSide = side;
		}
		
		if (null != bestTile)
		{
			this.playTile(bestTile, 1 == bestSide);
			// Hands the chosen side (1 right, 2 left) to static fields of DominoesCanvas.
			DominoesCanvas.dragSide = bestSide;
			if (bestSide == 1) DominoesCanvas.canPlaceLeft = true;
			if (bestSide == 2) DominoesCanvas.canPlaceRight = true;
		}	
	}	
	
	/**
	 * Also true when either hand is empty; never true while the stock has tiles.
	 */
	public boolean isBlocked()
	{
		if (hands[0].size() == 0 || hands[1].size() == 0) return true;
		if (remaining > 0) return false;
		for( int i = 0; i < hands[0].size(); i++ )
		{
			DominoTile tile = (DominoTile) hands[0].elementAt(i);
			if (tile.left == this.rightEnd.left || 
				tile.right == this.rightEnd.left || 
				tile.left == this.leftEnd.right || 
				tile.right == this.leftEnd.right) return false;
		}
		for( int i = 0; i < hands[1].size(); i++ )
		{
			DominoTile tile =(DominoTile)  hands[1].elementAt(i);
			if (tile.left == this.rightEnd.left || 
				tile.right == this.rightEnd.left || 
				tile.left == this.leftEnd.right || 
				tile.right == this.leftEnd.right) return false;
		}
		return true;
	}
	
	/**
	 * Reports the player with an empty hand, checking player 0 first, or -1.
	 */
	public byte getWinner()
	{
		if (0 == hands[0].size()) return 0;
		if (0 == hands[1].size()) return 1;
		return -1;
	}
	
	public DominoTile rightEnd;
	public DominoTile leftEnd;
	public DominoTile opening;
	public int remaining;
	public Vector[] hands;
	public int turn;
	public DominoTile[] tiles;
	Random random;
	/**
	 * 0 scores moves purely at random, 2 uses stronger weights and narrower noise, any other value
	 * the remaining branch.
	 */
	byte phase;
	public int[][] pipCounts;
}
