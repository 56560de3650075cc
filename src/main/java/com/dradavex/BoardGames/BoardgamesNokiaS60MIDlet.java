/*
 * Runs the app's lifecycle: the first startApp shows a splash screen, and once onSplashDone has
 * built the SplashCanvas menu, later startApp calls show that menu and either resume it or start
 * its thread. pauseApp stops the shared sound player and pauses the menu. showMenu and clearMenu
 * let the menu canvas be dropped while a game holds the screen and built again on return.
 */
package com.dradavex.BoardGames;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

//////////////////////////////////////////////////////////////////////////////
//													//
//		             	 BOARDGAME  			//															
//											//			
//////////////////////////////////////////////////////////////////////////////


public class BoardgamesNokiaS60MIDlet extends MIDlet implements AppHost
{

	private Display display;
	private SplashCanvas menuCanvas;
	public boolean splashEnabled = true;
	private boolean showingSplash = true;
	private Canvas splashCanvas = null;

	public static String version = "0.0.0";

	public BoardgamesNokiaS60MIDlet()
	{
		// Replaces the static default with the version from the application descriptor, before any
		// SplashCanvas builds its about text from it.
		version = getAppProperty("MIDlet-Version");
		display = Display.getDisplay(this);
	}

	public void startApp() throws MIDletStateChangeException
	{
		if (showingSplash)
		{
			// Created once, so a repeated startApp while the splash is still up reuses the same
			// canvas.
			if (splashCanvas == null)
				splashCanvas = SplashCanvas2.createSplash(this);

			display.setCurrent(splashCanvas);
		} 
		else if (menuCanvas != null) // null while a game is on the screen
		{
			display.setCurrent(menuCanvas);
			splashCanvas = null; // help gc
			
			// if game was paused, resume it, otherwise start it
			if (menuCanvas.paused)
				menuCanvas.setPaused(false);
			else
				menuCanvas.startThread();
		}
	}

	public void onSplashDone()
	{
		// Only builds the menu and loads its images; startApp's second branch or showMenu is what
		// shows it and starts its thread.
		menuCanvas = new SplashCanvas(this);
		menuCanvas.loadImages();
		showingSplash = false;
	}

	public void pauseApp()
	{
		if(GameScreen.sound != null)
			GameScreen.sound.stop();
			
		if (showingSplash == false && menuCanvas != null)
			menuCanvas.setPaused(true);
	}

	public void destroyApp(boolean unconditional)
	{
		GameScreen.sound.stop();
		GameScreen.sound.release();
		notifyDestroyed();
		System.gc();
	}

	//////////////////////////////////////////////////////////////////////////////
	//											    					//
	//		           AppHost Implementation									//
	//											    					//
	//////////////////////////////////////////////////////////////////////////////


	public void showMenu()
	{
		// menuCanvas is null after clearMenu, so coming back from a game builds a fresh canvas
		// whose thread restarts at state 0.
		if (menuCanvas == null)
		{
			menuCanvas = new SplashCanvas(this);

			menuCanvas.loadImages();
		}

		Display.getDisplay(this).setCurrent(menuCanvas);
		menuCanvas.startThread();
	}

	public void clearMenu()
	{
		menuCanvas = null;
	}

}
