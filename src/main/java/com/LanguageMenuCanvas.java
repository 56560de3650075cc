package com;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A FullCanvas subclass that defines a basic menu for setting the language.
 * The chosen language's strings are loaded from a resource text file.
 */
public class LanguageMenuCanvas extends FullCanvas {

	//The y coordinate of the selected item
	public int menuTop = 0;

	//The y drawing distance between items
	public int itemSpacing = 0;

	//Animation offset
	public int animOffset = 0;

	//The font used to draw the menu
	Font font;

	//The x left margin
	int menuLeft = 0;

	//The font height
	int fontHeight = 0;

	//The height of the canvas
	int screenHeight = 0;

	//The screen width
	int screenWidth = 0;

	//True while the canvas is hidden
	public boolean paused = false;

	//The index of the currently selected language
	public static int selectedIndex = 0;

	//Index of the animation step
	public int animStep = 0;

	//State of movement of the list
	public boolean scrollingDown = false;
	/**
	 * At most one of these flags is set at a time. While any is set, key handling only repaints,
	 * and paint advances the animation.
	 */
	public boolean scrollingUp = false;
	public boolean wrappingToBottom = false;
	public boolean wrappingToTop = false;

	//Softkey, zero and key arrays
	public final int zeroKey = 0,
	leftSoftKey = -6,
	rightSoftKey = -7;

	//A pending key struck, or 0 if no keys are queued
	public int pendingKey = 0;
	/**
	 * These are filled in the constructor because getKeyCode needs the canvas. Up and down are
	 * checked first in getKeyAction, so a code listed in both an arrow array and selectKeys would
	 * navigate.
	 */
	public final int[] upKeys,
	downKeys,
	selectKeys,
	exitKeys;

	private static boolean loadingFlag = false;

	//The array containing the active language strings.
	public static String[] languageStrings = new String[143];

	//The list of language names
	static String[] languageNames = {"English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol"};

	//The list of select buttons for each language, in the order of languageNames.
	static String[] selectLabels = {"Select", "S\u00e9lect.", "Selez.", "Ausw.", "Selec."};

	//The list of exit buttons for each language, in the order of languageNames.
	static String[] exitLabels = {"Exit", "Quitt.", "Uscire", "Verl.", "Salir"};

	//The list of language files, in the order of languageNames
	static String[] languageFiles = {
		"English_utf.txt", "French_utf.txt", "Italian_utf.txt", "German_utf.txt", "Spanish_utf.txt"
	};

	/**
	 * Constructor for instantiating the canvas and key mappings.
	 */
	public LanguageMenuCanvas() {
		
		// Initialize screen measurements
		screenHeight = this.getHeight();
		screenWidth = this.getWidth();
		itemSpacing = 22;
		// This puts the selected row just above the vertical centre; for example, a 208-pixel
		// screen gives menuTop 94.
		menuTop = (screenHeight / 2) - 10;
		
		// Create the main menu font and calculate display positions
		int maxTextWidth = 0;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		for (int i = 0; i < languageNames.length; ++i) {
			int currentTextWidth = font.stringWidth(languageNames[i]);
			if (currentTextWidth > maxTextWidth) {
				maxTextWidth = currentTextWidth;
			}
		}
		// This centres the widest language name, so the highlight box fits every entry.
		menuLeft = (screenWidth - maxTextWidth) / 2;
		fontHeight = font.getHeight();

		// Set up navigation keys
		upKeys = new int[] {getKeyCode(UP), '2'};
		downKeys = new int[] {getKeyCode(DOWN), '8'};
		selectKeys = new int[] {leftSoftKey, getKeyCode(FIRE), '5'};
		exitKeys = new int[] {rightSoftKey};
	}

	/**
	 * Paints the menu onto the canvas.
	 */
	@Override
	public void paint(Graphics g) {
		try {
			// Set the background to black and draw visual elements
			g.setFont(font);
			g.setColor(0x000000); // black
			g.fillRect(0, 0, screenWidth, screenHeight);
			
			// Draw selection highlight box
			g.setColor(0xFFFFFF); //white
			// The white box is maxTextWidth + 30 wide and centred. For example, width 176 with a
			// widest name of 80 gives menuLeft 48, x 33 and width 110. The black box drawn one
			// pixel inside it leaves a 1-pixel white outline.
			g.fillRoundRect(menuLeft - 15, menuTop - 2, screenWidth - 2 * (menuLeft - 15), fontHeight + 2, 10, 10);
			g.setColor(0x000000); //black
			g.fillRoundRect(menuLeft - 14, menuTop - 1, screenWidth - 2 * (menuLeft - 14), fontHeight, 10, 10);

			// Handle upward scrolling animation
			if (scrollingUp) {
				// Each paint call advances the slide by 4 pixels. With itemSpacing 22 the items
				// are drawn at offsets 0, 4, 8, 12, 16 and 20, and the step ends when the offset
				// reaches 24. selectedIndex keeps its old value until then.
				if (animOffset >= itemSpacing) {
					// Animation complete - update state
					animOffset = 0;
					// Clearing the flag here lets the static block below draw the new selection in
					// this same frame, so the last step of a slide never shows an empty list.
					scrollingUp = false;
					selectedIndex--;
				}
				else {
					// Animation in progress - update menu items with shading
					int yPos = menuTop - (selectedIndex * itemSpacing) + animOffset;
					for (int i = 0; i < languageNames.length; ++i) {
						// Set text colors based on item's position relative to selection
						if (i == selectedIndex)        				g.setColor(255 - 4 * animOffset, 255 - 4 * animOffset, 255 - 4 * animOffset);
						if (i - selectedIndex == -1)   				g.setColor(167 + 4 * animOffset, 167 + 4 * animOffset, 167 + 4 * animOffset);
						if (i - selectedIndex ==  1)   				g.setColor(167 - 4 * animOffset, 167 - 4 * animOffset, 167 - 4 * animOffset);
						if (i - selectedIndex == -2)   				g.setColor( 79 + 4 * animOffset,  79 + 4 * animOffset,  79 + 4 * animOffset);
						if (i - selectedIndex ==  2) {
							int adjustedColor = 79 - 4*animOffset;
							// At the last drawn offset of 20 the fading item would get 79 - 80 =
							// -1, so it is clamped to 0.
							if (adjustedColor < 0) adjustedColor = 0;
							g.setColor(adjustedColor, adjustedColor, adjustedColor);
						}
						// Draw visible items only
						if (Math.abs(i - selectedIndex) <= 2) {
							g.drawString(languageNames[i], screenWidth / 2, yPos + i * itemSpacing, Graphics.HCENTER | Graphics.TOP);
						}
					}
					animOffset += 4;
				}
			}

			// Handle downward scrolling animation
			if (scrollingDown) {
				if (animOffset >= itemSpacing) {
					// Animation complete - update state
					animOffset = 0;
					scrollingDown = false;
					selectedIndex++;
				}
				else {
					// Animation in progress - update menu items with shading
					int yPos = menuTop - (selectedIndex * itemSpacing) - animOffset;
					for (int i = 0; i < languageNames.length; ++i) {
						// Set text colors based on item's position relative to selection
						if (i == selectedIndex)        				g.setColor(255 - 4 * animOffset, 255 - 4 * animOffset, 255 - 4 * animOffset);
						if (i - selectedIndex ==  1)   				g.setColor(167 + 4 * animOffset, 167 + 4 * animOffset, 167 + 4 * animOffset);
						if (i - selectedIndex == -1)   				g.setColor(167 - 4 * animOffset, 167 - 4 * animOffset, 167 - 4 * animOffset);
						if (i - selectedIndex ==  2)   				g.setColor( 79 + 4 * animOffset,  79 + 4 * animOffset,  79 + 4 * animOffset);
						if (i - selectedIndex == -2) {
							int adjustedColor = 79 - 4*animOffset;
							if (adjustedColor < 0) adjustedColor = 0;
							g.setColor(adjustedColor, adjustedColor, adjustedColor);
						}
						// Draw visible items only
						if (Math.abs(i - selectedIndex) <= 2) {
							g.drawString(languageNames[i], screenWidth / 2, yPos + i * itemSpacing, Graphics.HCENTER | Graphics.TOP);
						}
					}
					animOffset += 4;
				}
			}

			// Handle top-to-bottom wrap animation
			if (wrappingToBottom) {
				// The wrap walks through the whole list one item per step. With 5 languages it
				// takes 4 steps before selectedIndex is pinned to the last index.
				if (animStep >= languageNames.length - 1) {
					// Animation complete - update state
					animStep = 0;
					animOffset = 0;
					wrappingToBottom = false;
					selectedIndex = languageNames.length - 1;
				}
				else {
					// Animation in progress - update menu items
					if (animOffset >= itemSpacing) {
						animOffset = 0;
						selectedIndex++;
						++animStep;
					}
					int baseYPos = menuTop - (selectedIndex * itemSpacing) - animOffset;
					for (int i = 0; i < languageNames.length; ++i) {
						// Set text colors based on item's position relative to selection
						if (i == selectedIndex)      				g.setColor(255 - 4 * animOffset, 255 - 4 * animOffset, 255 - 4 * animOffset);
						if (i - selectedIndex == -1) 				g.setColor(167 + 4 * animOffset, 167 + 4 * animOffset, 167 + 4 * animOffset);
						if (i - selectedIndex ==  1) 				g.setColor(167 - 4 * animOffset, 167 - 4 * animOffset, 167 - 4 * animOffset);
						if (i - selectedIndex == -2) 				g.setColor( 79 + 4 * animOffset,  79 + 4 * animOffset,  79 + 4 * animOffset);
						if (i - selectedIndex ==  2) {
							int adjustedColor = 79 - 4*animOffset;
							if (adjustedColor < 0) adjustedColor = 0;
							g.setColor(adjustedColor, adjustedColor, adjustedColor);
						}
						// Draw visible items only
						if (Math.abs(i - selectedIndex) <= 2) {
							g.drawString(languageNames[i], screenWidth / 2, baseYPos + i * itemSpacing, Graphics.HCENTER | Graphics.TOP);
						}
					}
					// A stride of 11 makes each item step take two frames with itemSpacing 22,
					// faster than the 4-pixel single scroll.
					animOffset += 11;
				}
			}

			// Handle bottom-to-top wrap animation
			if (wrappingToTop) {
				// This mirrors the top-to-bottom wrap: selectedIndex steps down once per item and
				// is set to 0 at the end.
				if (animStep >= languageNames.length - 1) {
					// Animation complete - update state
					animStep = 0;
					animOffset = 0;
					wrappingToTop = false;
					selectedIndex = 0;
				}
				else {
					// Animation in progress - update menu items
					if (animOffset >= itemSpacing) {
						animOffset = 0;
						selectedIndex--;
						++animStep;
					}
					int baseYPos = menuTop - (selectedIndex * itemSpacing) + animOffset;
					for (int i = 0; i < languageNames.length; ++i) {
						// Set text colors based on item's position relative to selection
						if (i == selectedIndex)      				g.setColor(255 - 4 * animOffset, 255 - 4 * animOffset, 255 - 4 * animOffset);
						if (i - selectedIndex ==  1) 				g.setColor(167 + 4 * animOffset, 167 + 4 * animOffset, 167 + 4 * animOffset);
						if (i - selectedIndex == -1) 				g.setColor(167 - 4 * animOffset, 167 - 4 * animOffset, 167 - 4 * animOffset);
						if (i - selectedIndex ==  2) 				g.setColor( 79 + 4 * animOffset,  79 + 4 * animOffset,  79 + 4 * animOffset);
						if (i - selectedIndex == -2) {
							int adjustedColor = 79 - 4*animOffset;
							if (adjustedColor < 0) adjustedColor = 0;
							g.setColor(adjustedColor, adjustedColor, adjustedColor);
						}
						// Draw visible items only
						if (Math.abs(i - selectedIndex) <= 2) {
							g.drawString(languageNames[i], screenWidth / 2, baseYPos + i * itemSpacing, Graphics.HCENTER | Graphics.TOP);
						}
					}
					animOffset += 11;
				}
			}

			// Handle static display when no animation is active
			if (!(scrollingDown || scrollingUp || wrappingToTop || wrappingToBottom)) {
				// Items sit at menuTop + (i - selectedIndex) * itemSpacing, so the selected one
				// always lands in the highlight box. Only two items on each side of it are drawn.
				int baseYPos = menuTop - (selectedIndex * itemSpacing);
				for (int i = 0; i < languageNames.length; ++i) {
					// Set text colors based on item's position relative to selection
					if (i == selectedIndex)      				g.setColor(255, 255, 255);
					if (Math.abs(i - selectedIndex) == 1)       g.setColor(167, 167, 167);
					if (Math.abs(i - selectedIndex) == 2)       g.setColor(79,  79,  79);
					if (Math.abs(i - selectedIndex) <= 2) {
						g.drawString(languageNames[i], screenWidth / 2, baseYPos + i * itemSpacing, Graphics.HCENTER | Graphics.TOP);
					}
				}
			}

			// Draw soft keys
			drawSoftKeys(g);

			// Draw scroll arrows if applicable
			if (selectedIndex > 0) {
				// Top arrow
				g.setColor(0xFFFFFF);
				// Two parallel lines one pixel apart make each stroke 2 pixels thick. This arrow
				// is drawn only when an item exists above.
				g.drawLine(screenWidth / 2 - 5, 10, screenWidth / 2, 5);
				g.drawLine(screenWidth / 2 - 5, 9, screenWidth / 2, 4);
				g.drawLine(screenWidth / 2 + 5, 10, screenWidth / 2, 5);
				g.drawLine(screenWidth / 2 + 5, 9, screenWidth / 2, 4);
			}

			// The bottom arrow is drawn only when an item exists below.
			if (selectedIndex < languageNames.length - 1) {
				// Bottom arrow
				g.setColor(0xFFFFFF);
				g.drawLine(screenWidth / 2 - 5, screenHeight - 10, screenWidth / 2, screenHeight - 5);
				g.drawLine(screenWidth / 2 - 5, screenHeight - 11, screenWidth / 2, screenHeight - 6);
				g.drawLine(screenWidth / 2 + 5, screenHeight - 10, screenWidth / 2, screenHeight - 5);
				g.drawLine(screenWidth / 2 + 5, screenHeight - 11, screenWidth / 2, screenHeight - 6);
			}
		} catch (Exception e) {
			// A drawing exception is printed, and the frame stays as drawn up to that point.
			e.printStackTrace();
		}
	}

	/**
	 * Custom method to draw soft keys
	 */
	public void drawSoftKeys(Graphics g) {
		g.setColor(0xFFFFFF);
		// Soft-key labels follow the highlighted language, so selectLabels and exitLabels need an
		// entry for every index of languageNames. During a slide the labels change only when
		// selectedIndex does.
		g.drawString(selectLabels[selectedIndex], 1, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString(exitLabels[selectedIndex], screenWidth - 1, screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Handles all key events for the menu.
	 * 
	 * @return 0 if no language was chosen, 1 if a new language was
	 * selected and loaded, 2 to exit.
	 */
	public int handleKeys() {
		// If the canvas is hidden, we must do nothing
		if (paused) {
			// While hidden, nothing repaints and the pending key is not consumed, so it is handled
			// after showNotify.
			return 0;
		}
		// While an animation runs, just repaint
		if ((scrollingDown || scrollingUp || wrappingToBottom || wrappingToTop)) {
			// Keys pressed during an animation stay in pendingKey, and only the latest one is
			// acted on once the animation ends.
			refresh();
			return 0;
		}
		switch (getKeyAction()) {
			case 0:
				refresh();
				return 0;
			case 1:
				// The strings are loaded before 1 is returned, so the caller can use
				// languageStrings right away.
				loadLanguage(selectedIndex);
				return 1;
			case 2:
				return 2;
			default:
				System.out.println("Error polling language keys - quiting");
				return 2;
		}
	}

	/**
	 * Updates the state of the canvas based on the current pending key.
	 * 
	 * @return 0 if no action was performed, 1 if the user has selected
	 * a new language, 2 if an exit key was pressed.
	 * 
	 * @note Changes the animation flags of this object.
	 */
	public int getKeyAction() {
		// Verify that no animation is in progress
		if (!(scrollingDown || scrollingUp || wrappingToBottom || wrappingToTop)) {
			// If no keys are pending, return with no change
			if (pendingKey == zeroKey) {
				return 0;
			}
			// Check for upward movement keys
			for (int i = 0; i < upKeys.length; i++) {
				if (upKeys[i] == pendingKey) {
					//We are navigating upwards
					if (selectedIndex > 0) {
						scrollingUp = true;
					} else {
						wrappingToBottom = true;
					}
					//Clear pending keys and exit
					pendingKey = zeroKey;
					return 0;
				}
			}
			// Check for downward movement keys
			for (int i = 0; i < downKeys.length; i++) {
				if (downKeys[i] == pendingKey) {
					//We are navigating downwards
					if (selectedIndex < languageNames.length - 1) {
						scrollingDown = true;
					} else {
						wrappingToTop = true;
					}
					//Clear pending keys and exit
					pendingKey = zeroKey;
					return 0;
				}
			}
			// Check for selection keys
			for (int i = 0; i < selectKeys.length; i++) {
				if (selectKeys[i] == pendingKey) {
					return 1;
				}
			}
			// Check for exit keys
			for (int i = 0; i < exitKeys.length; i++) {
				if (exitKeys[i] == pendingKey) {
					return 2;
				}
			}
			// If no recognized key was pressed, exit with no change
			return 0;
		}
		//Animation is in progress so exit with no change
		return 0;
	}

	/**
	 * Overrides the keyPressed method and sets the new key.
	 * 
	 * @param keyCode The keyCode of the key pressed
	 */
	public void keyPressed(int keyCode) {
		// Only the latest press is kept; an unhandled earlier press is overwritten.
		this.pendingKey = keyCode;
	}

	/**
	 * Refreshes the menu view.
	 * This is implemented by a callback to the repaint()
	 * method.
	 */
	public void refresh() {
		this.repaint();
	}

	/**
	 * Called when the canvas is hidden.
	 * 
	 * @note Sets the paused flag of this object to true.
	 */
	public void hideNotify() {
		paused = true;
	}

	/**
	 * Called when the canvas is shown.
	 * 
	 * @note Sets the paused flag of this object to false.
	 */
	public void showNotify() {
		paused = false;
	}

	/**
	 * Loads a language from file into the languageStrings
	 * array.
	 * 
	 * @param index The index of the language to load, according
	 * to the List of languages
	 */
	public void loadLanguage(int index) {
		String languageFile = "";
		// The paths follow the order of languageNames, with a leading "/" for the jar root. Any
		// other index falls back to English.
		switch (index) {
			case 0:
				languageFile = "/English_utf.txt";
				break;
			case 1:
				languageFile = "/French_utf.txt";
				break;
			case 2:
				languageFile = "/Italian_utf.txt";
				break;
			case 3:
				languageFile = "/German_utf.txt";
				break;
			case 4:
				languageFile = "/Spanish_utf.txt";
				break;
			default:
				languageFile = "/English_utf.txt";
				break;
		}
		//Load the language file
		try {
			InputStream langIS = this.getClass().getResourceAsStream(languageFile);
			DataInputStream dis = new DataInputStream(langIS);
			// This reads exactly languageStrings.length (143) entries in the
			// DataOutputStream.writeUTF format. A shorter file throws, and the entries not yet
			// read keep their previous values.
			for(int i = 0; i < languageStrings.length; ++i) {
				languageStrings[i] = dis.readUTF();
			}
			//And close the input stream
			System.gc();
			langIS.close();
			System.gc();
		}
		catch(Exception e) {
			// Errors are only logged; languageStrings keeps whatever was read before the failure.
			System.out.println("Error loading language: " + e.toString());
		}
	}
}
