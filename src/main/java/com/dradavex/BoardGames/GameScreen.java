/*
 * Drives the shared menu screens of the board games as a small state machine. handleKey reads
 * screenState and the selection held by MenuRenderer, and setScreen switches screens, loads the
 * matching menu into MenuRenderer and records where the back key returns. The name-entry screen
 * (7) passes keys to NameEntryScreen, and drawScreen paints a striped background, the logo and
 * whichever of the two is active. Outcomes leave through public flags (nameSubmitted, scoreSaved,
 * quitRequested, dirty) for the caller to read, and static helpers keep options in a single-record
 * RMS store.
 */
package com.dradavex.BoardGames;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//////////////////////////////////////////////////////////////////////////////
//													//
//							  GameScreen	     										//																		//			
//													//	
//	These are generics methods for displaying and interaction with most board 
// 	game.
//																				//
//	
//////////////////////////////////////////////////////////////////////////////

public class GameScreen {
	//
	// state globals
	//
	public int width;
	public int height;
	Image logo;
	String title;
	String[] mainMenuItems = {
			com.LanguageMenuCanvas.languageStrings[51],
			com.LanguageMenuCanvas.languageStrings[52],
			com.LanguageMenuCanvas.languageStrings[53],
			com.LanguageMenuCanvas.languageStrings[54],
			com.LanguageMenuCanvas.languageStrings[55],
			com.LanguageMenuCanvas.languageStrings[63]
	};

	String[] playMenuItems = {
			com.LanguageMenuCanvas.languageStrings[56],
			com.LanguageMenuCanvas.languageStrings[57]
	};
	String[] modeItems = {
			com.LanguageMenuCanvas.languageStrings[58],
			com.LanguageMenuCanvas.languageStrings[59],
			com.LanguageMenuCanvas.languageStrings[60]
	};
	String[] themeItems = {
			com.LanguageMenuCanvas.languageStrings[61],
			com.LanguageMenuCanvas.languageStrings[62]
	};
	/**
	 * Rewritten in place from modeIndex and themeIndex, so its two rows show the current choices.
	 */
	String[] settingsItems = { modeItems[0], themeItems[1] };
	String[] quitItems = {
			com.LanguageMenuCanvas.languageStrings[2],
			com.LanguageMenuCanvas.languageStrings[3]
	};
	public int wins = 0;
	public int losses = 0;
	String playerName = "";
	String[] resultItems = {
			com.LanguageMenuCanvas.languageStrings[64], "", ""
	};

	String[] messageLines = null;
	public boolean soundEnabled = true;

	public boolean dirty = false;
	String originalTitle;
	Canvas canvas;
	
	/**
	 * Static, so every screen shares one player; the MIDlet and SplashCanvas stop it through this
	 * field.
	 */
	public static com.SoundPlayer sound = new com.SoundPlayer();

	public boolean nameSubmitted;
	public boolean scoreSaved;
	public boolean quitRequested;

	/**
	 * themeIndex 1 means the theme music plays and 0 that it is stopped; modeIndex cycles 0, 1, 2
	 * over modeItems.
	 */
	public byte themeIndex = 1;
	public byte modeIndex = 0;

	// screens: 0 main menu, 1 player count, 4 settings, 5 quit,
	// 7 name entry, 9 rules, 11 results
	public byte screenState;
	/**
	 * Screen the back key (key state 7) returns to; setScreen records it and overrides it for some
	 * screens.
	 */
	public byte previousState;

	public String[] playerNames = { "", "" };
	public byte firstPlayer;

	/**
	 * Which entry of playerNames name entry is editing, 0 or 1.
	 */
	private byte nameIndex = 0;

	//////////////////////////////////////////////////////////////////////////////
	//											    					//
	//		           Constructors               							//
	// 																	//
	//////////////////////////////////////////////////////////////////////////////


	public GameScreen(Canvas canvas, String title, int width, int height) {
		this.canvas = canvas;
		this.originalTitle = title;
		this.title = title;
		this.width = width;
		this.height = height;

		NameEntryScreen.lockSpace();


		setScreen((byte) 0);

		try {
			logo = Image.createImage("/res/wmark.png");
		} catch (Exception e) {
		}

	}

	public void setMessageLines(String[] lines) {
		messageLines = lines;
	}

	public void drawScreen(Graphics g) {
		g.setClip(0, 0, width, height);

		// draw background
		g.setColor(0, 0, 96);

		// Even rows in dark blue, then odd rows in bright blue, give the striped background.
		for (int y = 0; y < height; y += 2)
			g.drawLine(0, y, width, y);

		g.setColor(0, 0, 255);
		for (int y = 1; y < height; y += 2)
			g.drawLine(0, y, width, y);

		// draw logo
		g.drawImage(logo, (width - logo.getWidth()) >> 1,
				(height - logo.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

		switch (screenState) {
		case 7:
			NameEntryScreen.paintMenu(g);
			break;
		default:
			MenuRenderer.paintMenu(g);
			break;
		}

		// The quit screen gets no footer; name entry gets two soft-key labels, the second
		// right-aligned 4 pixels from the edge by measuring it in the small monospace font.
		if (screenState == 5 || screenState == 7) {
			if (screenState == 7) {
				MenuRenderer.drawText(g, com.LanguageMenuCanvas.languageStrings[65], 4, height - 15, false, MenuRenderer.latinMode);
				
				Font localFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				int len = localFont.stringWidth(com.LanguageMenuCanvas.languageStrings[66]);
				
				MenuRenderer.drawText(g, com.LanguageMenuCanvas.languageStrings[66], width - 4 - len, height - 15, false, MenuRenderer.latinMode);
			}
		} else
			MenuRenderer.drawText(g, com.LanguageMenuCanvas.languageStrings[65], 4, height - 10, false, MenuRenderer.latinMode);
	}

	// key states: 5 select, 7 back (left soft key), 8 confirm (right soft key)
	public void handleKey(byte keyState) {
		switch (keyState) {
		case 5:
			switch (screenState) {
			case 10:
				setScreen((byte) 0);
				MenuRenderer.select(-1);
				break;
			case 0:
				// A selection of -1 opens screen 10, and select on screen 10 comes back here with
				// the selection set to -1 again.
				switch (MenuRenderer.getSelected()) {
				case -1:
					setScreen((byte) 10);
					break;
				// new game
				case 0:
					setScreen((byte) 1);
					break;
				case 1:
					// Screen 8 is not a menu: setScreen marks scoreSaved and moves straight on to
					// screen 6.
					setScreen((byte) 8);
					break;
				// settings
				case 2:
					setScreen((byte) 4);
					break;
				// rules
				case 3:
					setScreen((byte) 9);
					break;
				// results
				case 4:
					setScreen((byte) 11);
					break;
				// quit
				case 5:
					setScreen((byte) 5);
					break;
				}
				break;
			// Choice 0 sets firstPlayer 0, which later asks for two names; choice 1 asks for one.
			// Entry starts on name 0, prefilled with the last name given and capped at 8
			// characters.
			case 1:
				switch (MenuRenderer.getSelected()) {
				case 0:
					firstPlayer = 0;
					break;
				case 1:
					firstPlayer = 1;
					break;
				default:
					break;
				}
				nameIndex = 0;
				MenuRenderer.title = com.LanguageMenuCanvas.languageStrings[67];
				NameEntryScreen.setText(playerNames[nameIndex]);
				NameEntryScreen.setMaxLength(8);
				setScreen((byte) 7);
				break;
			case 4:
				switch (MenuRenderer.getSelected()) {
				case 0:
					// Cycles 0, 1, 2, 0; dirty tells the caller that a setting changed.
					modeIndex++;
					if (modeIndex == 3)
						modeIndex = 0;
					settingsItems[0] = modeItems[modeIndex];
					MenuRenderer.setMenu(mainMenuItems[2], settingsItems, true,
							true);
					dirty = true;
					break;
				case 1:
					// Toggles between 0 and 1 and starts or stops the looping theme to match at
					// once; select(1) keeps the cursor on the theme row after the menu is
					// reloaded.
					themeIndex = (byte) ((themeIndex == 1) ? 0 : 1);
					if (themeIndex == 1)
						GameScreen.sound.playLoop( "theme" );
					else
						GameScreen.sound.stop();

					settingsItems[1] = themeItems[themeIndex];
					MenuRenderer.setMenu(mainMenuItems[2], settingsItems, true,
							true);
					MenuRenderer.select(1);

					dirty = true;
					break;
				}
				break;
			case 5:
				switch (MenuRenderer.getSelected()) {
				case 0:
					// Only raises the flag; closing is left to whoever reads quitRequested.
					quitRequested = true;
					break;
				case 1:
					setScreen((byte) 0);
					MenuRenderer.select(5);
					break;
				}
				break;
			// Select on the name screen is an edit key for NameEntryScreen; confirming a name is
			// key 8.
			case 7:
				NameEntryScreen.setMaxLength(8);
				NameEntryScreen.handleKey(keyState);
				break;
			case 9:
				setScreen((byte) 0);
				MenuRenderer.select(3);
				break;
			case 11:
				setScreen((byte) 0);
				MenuRenderer.select(4);
				break;
			}
			break;
		
		case 7: 
			// Back on the second name returns to editing the first; back on the first name goes to
			// previousState, which setScreen kept as the screen before entry.
			if (screenState == 7) {
				if (nameIndex == 1) {
					nameIndex = 0;
					NameEntryScreen.setText(playerNames[nameIndex]);
					MenuRenderer.title = com.LanguageMenuCanvas.languageStrings[67];
					NameEntryScreen.setMaxLength(8);
					setScreen((byte) 7);
				} else {
					setScreen( previousState );
				}
			} else
				setScreen( previousState );
			break;
		case 8:
			// Empty names are refused. Example: with firstPlayer 0, name 0 is stored, nameIndex
			// becomes 1 and the second name is asked for; storing it makes nameIndex 2 and ends
			// entry. With firstPlayer 1 entry ends after one name.
			if (screenState == 7
					&& NameEntryScreen.getText().length() > 0) {
				playerNames[nameIndex] = NameEntryScreen.getText();
				
				nameIndex++;
				if (nameIndex < 2 && firstPlayer == 0) {
					NameEntryScreen.setText(playerNames[nameIndex]);
					MenuRenderer.title = com.LanguageMenuCanvas.languageStrings[68];
					setScreen((byte) 7);
				} else {
					setScreen((byte) 6); // set to game and tell upper
											// level
					nameSubmitted = true;
				}
			}
			break;
		default:
			if (screenState == 7)
				NameEntryScreen.handleKey(keyState);
			else
				MenuRenderer.handleKey(keyState);
		}
	}

	public void setScreen(byte s) {
		// Going from name entry to name entry keeps previousState, so back still leads to the
		// screen before entry. Example: 1 to 7 records 1; the later 7 to 7 leaves it 1.
		if (7 != this.screenState || 7 != s)
			this.previousState = this.screenState;

		this.screenState = s;

		switch (s) {
		case 0:
			MenuRenderer.setMenu(title, mainMenuItems, true, true);
			// From the main menu, back opens the quit screen.
			previousState = 5;
			break;
		case 1:
			MenuRenderer.setMenu(mainMenuItems[0], playMenuItems, true, true);
			previousState = 0;
			break;
		case 4:
			settingsItems[0] = modeItems[modeIndex];
			settingsItems[1] = themeItems[themeIndex];

			MenuRenderer.setMenu(mainMenuItems[2], settingsItems, true, true);
			previousState = 0;
			break;
		case 5:
			MenuRenderer.setMenu(mainMenuItems[5], quitItems, true, true);
			break;
		case 7:
			NameEntryScreen.setMaxLength(8);
			NameEntryScreen.lockSpace();
			NameEntryScreen.select(0);
			break;
		case 8:
			// The recursive call records 8 as previousState, so it is reset to 0 afterwards.
			scoreSaved = true;
			setScreen( (byte) 6 );
			previousState = 0;
			break;
		case 9:
			// Shows whatever setMessageLines last stored, titled with the game title and the rules
			// label.
			MenuRenderer.setMenu(title + " " + mainMenuItems[3], messageLines,
					false, false);
			break;
		case 11:
			// Built fresh on each visit; e.g. wins 3 and losses 1 give the first label, 3, the
			// second label and 1, joined by spaces.
			resultItems[1] = com.LanguageMenuCanvas.languageStrings[69] + " "
					+ wins + " " + com.LanguageMenuCanvas.languageStrings[70] + " " + losses;
			MenuRenderer.setMenu(mainMenuItems[4], resultItems, false, false);
			break;
		}
	}

	public static boolean readRecord(String recordName, byte[] data) {
		RecordStore rs = null;
		RecordEnumeration re = null;
		boolean result = false;

		try {
			// Passing true creates the store when it does not exist yet.
			rs = RecordStore.openRecordStore(recordName, true);
		} catch (RecordStoreException ee) {
		}

		try {
			// Reads only the first record; writeRecord keeps one record per store, so that is the
			// saved value. Bytes past data.length are dropped, and a shorter record leaves the
			// tail of data as it was.
			re = rs.enumerateRecords(null, null, true);
			if (re.hasNextElement()) {
				int id = re.nextRecordId();

				ByteArrayInputStream bais = new ByteArrayInputStream(rs
						.getRecord(id));
				bais.read(data, 0, data.length);

				result = true;
			}

			rs.closeRecordStore();
		} catch (RecordStoreException ee) {
		} catch (Exception e) {
		}

		return result;
	}

	public static void writeRecord(String recordName, byte[] data, int len) {
		RecordStore rs = null;

		try {
			// Deleting the whole store first leaves exactly one record after addRecord; a store
			// that does not exist just throws and is ignored.
			RecordStore.deleteRecordStore(recordName);
		} catch (RecordStoreException ee) {
		}

		try {
			rs = RecordStore.openRecordStore(recordName, true);
		} catch (RecordStoreException ee) {
		}

		try {
			rs.addRecord(data, 0, len);
			rs.closeRecordStore();
		} catch (RecordStoreException ee) {
		}
	}

	public static void writeInt(int i, int v, byte[] data) {
		// Little-endian over data[i] to data[i + 3]: v = 0x01020304 is stored as 04, 03, 02, 01.
		data[i + 0] = (byte) (v & 0xFF);
		data[i + 1] = (byte) (v >> 8);
		data[i + 2] = (byte) (v >> 16);
		data[i + 3] = (byte) (v >> 24);
	}

	public static int readInt(int i, byte[] data) {
		int v;

		// Each byte is masked with 0xFF so a negative byte does not sign-extend into the higher
		// bits; the result equals the v that writeInt stored at i.
		v = (data[i + 0] & 0xFF);
		v |= (data[i + 1] & 0xFF) << 8;
		v |= (data[i + 2] & 0xFF) << 16;
		v |= (data[i + 3] & 0xFF) << 24;

		return v;
	}

	public static boolean isSoundOn() {
		boolean result = true;
		byte[] data = new byte[1];

		// With no stored record sound counts as on; otherwise only a stored 1 means on.
		if (readRecord("options", data))
			result = (data[0] == 1);

		return result;
	}

	public static void saveSoundOption(boolean on) {
		byte[] data = new byte[1];

		data[0] = on ? (byte)1: (byte)0;

		writeRecord("options", data, 1);
	}
}
