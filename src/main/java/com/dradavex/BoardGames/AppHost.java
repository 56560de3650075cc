/*
 * Two callbacks the splash canvas calls in order: onSplashDone, then startApp.
 */
package com.dradavex.BoardGames;

import javax.microedition.midlet.MIDletStateChangeException;

interface AppHost {
	void startApp () throws MIDletStateChangeException;
	void onSplashDone ();
}
