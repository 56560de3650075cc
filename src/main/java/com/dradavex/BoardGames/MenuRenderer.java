/*
 * Static, screen-wide menu state and drawing helpers. setMenu stores a title and an item list,
 * select and handleKey move the highlight and keep a scroll window, and paintMenu draws the
 * visible rows with drawText and drawButtonRow. setScreenSize must run before painting, because
 * clipWidth, clipHeight and visibleCount are set only there. All state is static, so only one menu
 * exists at a time and subclasses share it. drawMessage word-wraps text into a framed box.
 */
package com.dradavex.BoardGames;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu and utility routines for back-end to drawing in-game menus.
 */
public class MenuRenderer {

	/**
	 * Size in pixels of one slice of the button image; rows and highlights are tiled from slices
	 * of this size.
	 */
	protected static int buttonHeight = 18;
	protected static int buttonWidth = 8;
	protected static int clipWidth = 0;
	protected static int clipHeight = 0;
	protected static int cellSize = 22;
	/**
	 * Font mode values: drawText picks a small system font when its mode equals latinMode and a
	 * medium one otherwise.
	 */
	public static byte latinMode = 0;
	public static byte altFontMode = 1;

	/**
		Glyph widths of the standard font strip
	*/
	public static final byte[] latinWidths = {
	3, 5, 7, 7, 9, 7, 3, 4, 4, 5, 5, 4, 5, 3, 5, 6, 4, 6, 6, 6, 6, 6, 6, 6, 
	6, 3, 3, 5, 5, 5, 6, 7, 6, 6, 6, 6, 6, 6, 6, 6, 5, 6, 6, 6, 7, 6, 6, 6, 
	6, 6, 6, 7, 6, 6, 7, 6, 6, 6, 4, 5, 4, 5, 6, 0, 6, 6, 6, 6, 6, 5, 6, 6, 
	3, 4, 6, 3, 7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 7, 6, 6, 6, 5, 3, 5, 6};
	/**
	 * Prefix sums of the width tables, filled by the static block: entry i is the x where glyph i
	 * starts in its font strip.
	 */
	public static short[] latinOffsets;
	public static short[] altOffsets;
	
	public static byte[] altWidths = {
	5, 7, 0, 0, 0, 0, 4, 5, 5, 5, 0, 4, 7, 4, 0, 8, 6, 8, 8, 8, 8, 8, 8, 8, 
	8, 6, 0, 0, 7, 0, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 4, 8, 8, 8, 12, 8, 8, 8, 
	8, 8, 8, 9, 8, 8, 12, 8, 8, 8, 0, 8
	};
	public static Image whiteFontImage;
	public static Image fontImage;

	static {
		// A failed load is swallowed, which leaves that image and every image after it null.
		try {
			whiteFontImage = Image.createImage("/res/fontwhite.png");
			fontImage = Image.createImage("/res/MBFont_white.png");
			buttonImage = Image.createImage("/res/button.png");
			pointerImage = Image.createImage("/res/BGpointer.png");
		} catch (Exception ex) {
		}
		// Each offset is the previous offset plus the previous glyph's width, so the glyphs sit
		// side by side from x 0.
		latinOffsets = new short[latinWidths.length];
		latinOffsets[0] = 0;
		
		for (int i = 1; i < latinWidths.length; i++)
			latinOffsets[i] = (short)(latinOffsets[i-1]+latinWidths[i-1]);
		
		altOffsets = new short[altWidths.length];
		altOffsets[0] = 0;
		for (int i = 1; i < altWidths.length; i++)
			altOffsets[i] = (short)(altOffsets[i-1]+altWidths[i-1]);
		
	}
	
	public static void setScreenSize (int width, int height) {
		clipWidth = width;
		clipHeight = height;
		// Rows are 23 pixels apart after 30 pixels are reserved; a 208-pixel screen gives
		// (208-30)/23 = 7 rows.
		visibleCount = (clipHeight-10-20)/23;
	}
	static String placeholder = "\u00c0";
	public static String title;
	protected static String[] items;
	protected static boolean selectable;
	protected static boolean wrapAround;
	protected static int selected = 0;
	protected static int scrollOffset = 0;
	protected static int visibleCount;
	protected static Image buttonImage;
	protected static Image pointerImage;
	
	
	/**
	 * Clamps the index into the list, centres it in the window, then clamps the window start to
	 * [0, length - visibleCount]. With 10 items and 7 rows, select(5) gives offset 5-3 = 2, which
	 * is within the maximum of 3. A list shorter than the window keeps offset 0.
	 */
	public static void select (int i) {
		selected = Math.max(0, Math.min(items.length-1, i));
		scrollOffset = selected-(visibleCount>>1);
		scrollOffset = Math.max(0, Math.min(items.length-visibleCount, scrollOffset));
	}
	
	/**
	 * A null item list leaves the selection untouched and makes paintMenu draw only the title.
	 */
	public static void setMenu (String t, String[] i, boolean s, boolean w) {
		title = t;
		items = i;
		selectable = s;
		wrapAround = w;
		if (items != null)
			select (0);
	}
	
	public static int getSelected () {
		return selected;
	}
	
	/**
	 * Key 3 moves up and key 4 moves down, wrapping or stopping at the ends; any other code only
	 * recomputes the scroll window. Items must be set before this is called.
	 */
	public static void handleKey (int keyState) {
		switch (keyState) {
			case 3: // up
				selected--;
				if (selected < 0)
					selected = (wrapAround) ? items.length-1 : 0;
				break;
			case 4: // down
				selected++;
				if (selected > items.length-1)
					selected = (wrapAround) ? 0 : items.length-1;
				
				break;
		}
		
		// Keeps the highlight at least two rows below the window top and three above its bottom,
		// because the first and last visible rows can hold scroll arrows instead of items.
		if (selectable) {
			scrollOffset = Math.min(scrollOffset, selected-2);
			scrollOffset = Math.max(scrollOffset, selected+3-visibleCount);
			scrollOffset = Math.max(0, Math.min(items.length-visibleCount, scrollOffset));
		} else {
			// In a non-selectable list the selection acts as the scroll position; copying the
			// clamped offset back stops repeated down presses from running past the last page.
			scrollOffset = Math.min(selected, items.length-visibleCount);
			scrollOffset = Math.max(0, Math.min(items.length-visibleCount, scrollOffset));
			selected = scrollOffset;
			/* Still a menu that scrolls but the menu items can't actually be selected.
			 */
		}
	}
	
	/**
	 * Tiles one row from button-image slices: the first column shows the image's left slice, the
	 * inner columns show the slice one width in, and the last column shows the slice two widths
	 * in. transform picks the image's top band (true) or the band one buttonHeight lower (false).
	 */
	public static void drawButtonRow (Graphics g, int y, int width, boolean transform) {
		int lastColumn = width/buttonWidth-1;
		
		g.setClip (0, y, buttonWidth, buttonHeight);
		g.drawImage (buttonImage, 0, y-((transform) ? 0 : buttonHeight), Graphics.LEFT|Graphics.TOP);
		for (int i = 1; i < lastColumn; i++) {
			g.setClip (i*buttonWidth, y, buttonWidth, buttonHeight);
			g.drawImage (buttonImage, i*buttonWidth-buttonWidth,  y-((transform) ? 0 : buttonHeight), Graphics.LEFT|Graphics.TOP);
		}

		// The last two columns are anchored to the right edge, so a width that is not a multiple
		// of buttonWidth still ends flush; at width 170 they cover 154-162 and 162-170.
		g.setClip (width-(buttonWidth<<1), y, buttonWidth, buttonHeight);
		g.drawImage (buttonImage, width-(buttonWidth<<1)-buttonWidth,  y-((transform) ? 0 : buttonHeight), Graphics.LEFT|Graphics.TOP);
		g.setClip (width-buttonWidth, y, buttonWidth, buttonHeight);
		g.drawImage (buttonImage, width-buttonWidth*3,  y-((transform) ? 0 : buttonHeight), Graphics.LEFT|Graphics.TOP);
	}
	
	public static void paintMenu (Graphics g) {
		g.setClip (0, 0, clipWidth, clipHeight);
		int y = 10;
		
		if (title != null) {
        		drawButtonRow (g, y-2, clipWidth, false);
			drawText (g, title, 0, y, true, altFontMode);
			y += 26;
		}
		
		if (items == null)
        		return; /* Just a title */
		
		for (int i = 0; i < visibleCount && i+scrollOffset < items.length; i++, y += 21) {
			g.setClip (0, 0, clipWidth, clipHeight);
			
			if (selectable && selected == i+scrollOffset)
				drawButtonRow (g, y-2, clipWidth, true);
			
			g.setColor (255, 255, 255);
			
			// When the list is scrolled, the first row shows an up arrow, and when items remain
			// below, the last row shows a down arrow; neither row shows item text. Both arrows
			// come from the 8x8 cell 16 pixels into the pointer image, the down arrow from the
			// cell below it.
			if (i == 0 && scrollOffset > 0) {
				g.setClip (((clipWidth-8)>>1), y, 8, 8); 
				g.drawImage (pointerImage, ((clipWidth-8)>>1)-16, y, Graphics.LEFT|Graphics.TOP);		
			} else if (i+1 == visibleCount && scrollOffset+visibleCount < items.length) {
				g.setClip (((clipWidth-8)>>1), y, 8, 8); 
				g.drawImage (pointerImage, ((clipWidth-8)>>1)-16, y-8, Graphics.LEFT|Graphics.TOP);		
			} else {
				drawText (g, items[i+scrollOffset], 0, y, true, altFontMode);
			}
		}
	}
	
	public static void drawMessage (Graphics g, String msg, byte fontMode)
	{
		// The box sits inside an 8-cell square centred on the screen. It starts one cell in and
		// two cells down and is 6 cells wide by 4 tall, which is 132 by 88 when cellSize is 22.
		int x = (clipWidth-(cellSize<<3))>>1;
		int y = (clipHeight-(cellSize<<3))>>1;
		
		g.setClip (0, 0, clipWidth, clipHeight);
		g.setColor(200, 200, 200);
		g.fillRect (x+cellSize, y+(cellSize<<1), (cellSize<<2)+(cellSize<<1), cellSize<<2);
		g.setColor(64, 64, 64);
		g.fillRect (x+cellSize, y+(cellSize<<1), (cellSize<<2)+(cellSize<<1)-2, (cellSize<<2)-2);
		g.setColor(0, 0, 64);
		g.fillRect (x+cellSize+2, y+(cellSize<<1)+2, (cellSize<<2)+(cellSize<<1)-4, (cellSize<<2)-4);
		
		g.setColor (0xffffff);
		g.setFont (Font.getFont (Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		
		int height = g.getFont().getHeight();
		
		y += (cellSize<<1)+8;
		
		int start = 0;
		int newStart = start;
		
		// Wraps at 10 characters: each pass breaks at the last space after start and before
		// start+10, or else cuts 10 characters. "HELLO WORLD FOO" gives "HELLO", " WORLD" and "
		// FOO", because each line begins at the space it broke on. An empty message draws nothing.
		for (int lineEnd = 0; lineEnd < msg.length(); )
		{
			newStart = start;
			int space = start;
			while (space < start+10 && space != -1)
			{
				space = msg.indexOf(' ', space+1);
				if(space < start+10 && space != -1)
					newStart = space;
			}
			
			String line;
			if(space > start+10 || space == -1)
			{
				if(newStart == start) // no spaces - too long
				{
					lineEnd = (msg.length() - start) > 10 ? start+10 : msg.length();
					line = msg.substring(start, lineEnd);
					start += 10;
				}
				else
				{
					lineEnd = newStart;
					line = msg.substring(start, lineEnd);
					start = newStart;
				}
				
			}
			else
			{
				// This branch is reached only when the first space at or beyond start+10 lies
				// exactly at start+10, so all 10 characters fit.
				lineEnd = (msg.length() - start) > 10 ? start+10 : msg.length();
				line = msg.substring(start, lineEnd);
				start += 10;
			}
			
			drawText(g, line, 0, y, true, fontMode);
			y += height;
		}
	}
	/**
	 * Upper-cases the text and outlines it by drawing four black copies offset one pixel each way,
	 * then a white copy on top. Centred text ignores x and uses the screen middle; y is raised 2
	 * pixels and the clip is reset to the whole screen.
	 */
	public static void drawText (Graphics g, String text, int x, int y, boolean centered, byte fontMode) {
		text = text.toUpperCase();
		y -= 2;
		
		g.setClip (0, 0, clipWidth, clipHeight);
		
		if (centered) {
			g.setFont (Font.getFont (Font.FACE_MONOSPACE, Font.STYLE_PLAIN, (fontMode == latinMode) ? Font.SIZE_SMALL : Font.SIZE_MEDIUM));
			g.setColor (0x000000);
			g.drawString (text, clipWidth/2-1, y, Graphics.TOP|Graphics.HCENTER);
			g.drawString (text, clipWidth/2+1, y, Graphics.TOP|Graphics.HCENTER);
			g.drawString (text, clipWidth/2, y+1, Graphics.TOP|Graphics.HCENTER);
			g.drawString (text, clipWidth/2, y-1, Graphics.TOP|Graphics.HCENTER);
	            	g.setColor (0xffffff);
			g.drawString (text, clipWidth/2, y, Graphics.TOP|Graphics.HCENTER);
		} else {
			g.setFont (Font.getFont (Font.FACE_MONOSPACE, Font.STYLE_PLAIN, (fontMode == latinMode) ? Font.SIZE_SMALL : Font.SIZE_MEDIUM));
			g.setColor (0x000000); 
			g.drawString (text, x-1, y, Graphics.TOP|Graphics.LEFT);
			g.drawString (text, x+1, y, Graphics.TOP|Graphics.LEFT);
			g.drawString (text, x, y+1, Graphics.TOP|Graphics.LEFT);
			g.drawString (text, x, y-1, Graphics.TOP|Graphics.LEFT);
	        	g.setColor (0xffffff); 
			g.drawString (text, x, y, Graphics.TOP|Graphics.LEFT);
		}
	}
	
}
