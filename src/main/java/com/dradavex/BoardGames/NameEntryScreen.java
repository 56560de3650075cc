/*
 * A name-entry keyboard that reuses the shared menu state. Selected indexes 0-9 are digits, 10-35
 * are A-Z, 36 is delete and 37 is space. handleKey moves through this layout and edits the input
 * buffer on select. paintMenu draws the background, title, character grid, action buttons and
 * typed text, and lockSpace removes the space button from both navigation and drawing.
 */
package com.dradavex.BoardGames;

import com.LanguageMenuCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NameEntryScreen extends MenuRenderer {
        public static final byte fontMode = altFontMode; 

	static StringBuffer input = new StringBuffer (8);
	/**
	 * Button captions come from the language table and are read once, when the class loads.
	 */
	static String[] labels = {LanguageMenuCanvas.languageStrings[71],LanguageMenuCanvas.languageStrings[72],LanguageMenuCanvas.languageStrings[66]};
	static String[] blank = {""};
	public static byte maxLength = 8;
	private static boolean spaceLocked = false;

	
	public static String getText () {
		return input.toString();
	}
	
	public static void setText (String text) {
		if (input.length() >= 0)
			input.delete (0, input.length());
		input.append(text);
	}
	
	public static void setMaxLength (int max) {
		// The limit is stored as a byte, so it must stay within byte range.
		maxLength = (byte)max;
	}
	
	public static void select (int i) {
		selected = i;
	}
	
	public static void lockSpace () {
		spaceLocked = true;
	}
	
	static public void paintMenu (Graphics g) {
		int smallFont = 0;
		String text = "";
		Image img = fontImage;
		short[] offsets = altOffsets;
		byte[] widths = altWidths;
		// smallFont is always 0, so the grid uses the larger layout: 15-pixel columns and rows, 5
		// extra pixels between rows, starting at y 30.
		int x = (clipWidth/4)>>1;
		int y = (smallFont != 0) ? 25 : 30;
		int width = 3*clipWidth/4;
		int spacing = (smallFont != 0) ? 11 : 15;
		int vSpacing = (smallFont != 0) ? 10 : 15;
		int row = 0; 
		int col = 0;
		int curWidth = 0;
		int extraSpace = (smallFont != 0) ? 2 : 5; 

		g.setClip (0, 0, clipWidth, clipHeight);
		
		for (int i = 0; i < clipHeight; i += 2) {
			g.setColor (0, 0, (i < 255) ? i :  255); 
			g.drawLine (0, i, clipWidth, i);
		}
		
      	drawButtonRow (g, 8, clipWidth, false);

		drawText(g, title, 0, 10, true, fontMode);
		
			text = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		int textLen = text.length ();
		int divider = 3;
	
		// A row wraps once it reaches three quarters of the screen width. At 176 pixels that is
		// 132, reached after 9 glyphs (135), which matches the 9-step up and down moves in
		// handleKey.
		for (int i = 0; i < textLen; i++) {
			if (curWidth >= width) {
				curWidth = 0;
				row ++;
				col = 0;
			}

			/* draw letter */
				if (i == selected) {
					// The highlight is two 8-pixel slices: the button's left slice at the glyph,
					// then the slice 16 pixels into the image, 4 pixels further right.
					g.setClip (x+spacing*col-2, vSpacing*row+y+divider+row*extraSpace-2, buttonWidth, buttonHeight);
					g.drawImage (buttonImage, x+spacing*col-2, vSpacing*row+y+divider+row*extraSpace-2, Graphics.LEFT|Graphics.TOP);
					g.setClip (x+spacing*col+2, vSpacing*row+y+divider+row*extraSpace-2, buttonWidth, buttonHeight);
					g.drawImage (buttonImage, x+spacing*col-14, vSpacing*row+y+divider+row*extraSpace-2, Graphics.LEFT|Graphics.TOP);
				}
			
			// Glyphs are indexed from '!', and the strip is shifted left by the glyph's offset so
			// the clip shows only that glyph.
			g.setClip (x+spacing*col, vSpacing*row+y+row*extraSpace, widths[text.charAt(i)-'!'], vSpacing);
				g.drawImage (img, x-offsets[text.charAt(i)-'!']+spacing*col, vSpacing*row+y+row*extraSpace, Graphics.LEFT|Graphics.TOP);
			curWidth += spacing;
			col++;
		} 
		img = null;
		row++;
		
		int rowY = vSpacing*row+y+row*extraSpace+divider; 
		/* delete */
		if (selected == 36) {
			g.setClip (x-2, rowY-2, buttonWidth, buttonHeight);
			g.drawImage (buttonImage, x-2, rowY-2, Graphics.LEFT|Graphics.TOP);
			for (int i = x +6; i < x+30; i += 8) {
				g.setClip (i, rowY-2, buttonWidth, buttonHeight);
				g.drawImage (buttonImage, i-buttonWidth, rowY-2, Graphics.LEFT|Graphics.TOP);
			}
			g.setClip (x+28, rowY-2, buttonWidth, buttonHeight);
			g.drawImage (buttonImage, x+28-(buttonWidth<<1), rowY-2, Graphics.LEFT|Graphics.TOP);
		}

			drawText (g, labels[0], x, vSpacing*row+y+row*extraSpace, false, fontMode);



		/* space */
		if (!spaceLocked) {
			if (selected == 37) {
				g.setClip (clipWidth-x-40-2, rowY-2, buttonWidth, buttonHeight);
				g.drawImage (buttonImage, clipWidth-x-40-2, rowY-2, Graphics.LEFT|Graphics.TOP);
				for (int i =clipWidth-x-40+6; i < clipWidth-x-40+30; i += 8) {
					g.setClip (i, rowY-2, buttonWidth, buttonHeight);
					g.drawImage (buttonImage, i-buttonWidth, rowY-2, Graphics.LEFT|Graphics.TOP);
				}
				g.setClip (clipWidth-x-40+28, rowY-2, buttonWidth, buttonHeight);
				g.drawImage (buttonImage, clipWidth-x-40+28-(buttonWidth<<1), rowY-2, Graphics.LEFT|Graphics.TOP);
			}

                        drawText (g, labels[1], clipWidth-x-40, vSpacing*row+y+row*extraSpace, false, fontMode);
       		}

		row++;
       		drawText (g, input.toString(), (clipWidth-(input.length()<<3))>>1, vSpacing*row+y+row*extraSpace+divider, false, fontMode);
	}
	
	public static void handleKey (int keyState) {
		switch (keyState) {
			case 3: // up
				// Up moves back a row of 9 in the grid but one place among the buttons, so delete
				// goes to Z and space goes to delete. Going below 0 wraps to space, or to delete
				// when space is locked.
				selected -= (selected < 36) ? 9 : 1; 
				if (selected < 0)
					selected = 37; 
				if (selected == 37 && spaceLocked)
					selected = 36;
				
				break;
			case 4: // down
				// Down adds 9 up to index 25; indexes 26-35 jump to delete, and the buttons step
				// forward and wrap to 0 past the end.
				if (selected < 26)
					selected += 9;
				else if (26 <= selected && selected < 36)
					selected = 36;
				else
					selected++;
				if (selected == 37 && spaceLocked || selected > 37)
					selected = 0; 
				
				break;
			case 1: // left
				selected--; 
				
				if (selected < 0)
					selected = 37; 
				if (selected == 37 && spaceLocked)
					selected = 36;
				
				break;
			case 2: // right
				selected++; 
				
				if (selected == 37 && spaceLocked || selected > 37)
					selected = 0; 
				
				break;
			case 5: // select
				// 48 and 65 are the codes of '0' and 'A', so index 12 appends 'C'. Characters are
				// dropped once maxLength is reached.
				if (0 <= selected && selected < 10) {
					if (input.length() < maxLength)
						input.append((char)(48+selected));
				} else if (10 <= selected && selected < 36) {
					if (input.length() <  maxLength)
						input.append((char)(65+selected-10));
				} else if (selected == 36) {
					if (input.length() > 0)
						input.deleteCharAt(input.length()-1);
				} else if (selected == 37) {
					if (!spaceLocked && input.length() <  maxLength)
						input.append (' ');
				}
				break;
		}
	}
}
