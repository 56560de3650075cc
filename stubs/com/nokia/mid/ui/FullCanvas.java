// Stand-in for the Nokia UI API's FullCanvas (the phone's, not the application's; kept out of the MIDlet jar):
// a Canvas that fills the whole screen. No registry serves the real one.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are accepted here, unlike FullCanvas.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
