/*
 * Runs the front end on its own thread: run resets to state 0 and runLoop repeats updateState,
 * handleInput and an optional repaint about every 20 ms until finished is set. State 0 picks
 * either timed splash images (1) or the title (2); after the splashes a language menu (5) is
 * polled, then the title blinks its prompt, select opens the game chooser (3), and the left soft
 * key shows an exit screen and ends the app (4). keyPressed runs on the UI thread and only stores
 * one pendingKey, which handleInput consumes and clears each frame. Images are static and loaded
 * once, so a rebuilt canvas reuses them.
 */
package com.dradavex.BoardGames;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//////////////////////////////////////////////////////////////////////////////
//											    					//
//		    	SPLASH CANVAS						//															
//		SplashCanvas is a blank canvas that comes up as soon as the 		//	
//		app is started. it draws some splash images and then the 	// 
// 		title screen and the game selection menu 							// 	
// 																	//
//////////////////////////////////////////////////////////////////////////////

class SplashCanvas extends FullCanvas implements Runnable {

    private BoardgamesNokiaS60MIDlet midlet;
    public boolean paused = false;

    //////////////////////////////////////////////////////////////////////////////
    //											    					//
    //		           INSTANCE CONSTANTS							      					//
    // 																	//
    //////////////////////////////////////////////////////////////////////////////

    // graphics

    private static Image titleImage, playImage, logoImage, playPillImage, splashImage, connectFourImage;
    


    // threads
    private static Thread timerThread;

    // screen size
    private final int canvasWidth = getWidth();
    /**
     * Read once when the canvas is built; the constructor hands the size on to MenuRenderer.
     */
    private final int canvasHeight = getHeight();

    //////////////////////////////////////////////////////////////////////////////
    //											    					//
    //		           INSTANCE VARIABLES							      					//
    // 																	//
    //////////////////////////////////////////////////////////////////////////////

    // pending key: 1 left, 2 right, 3 up, 4 down, 5 select,
    // 7 left soft key, 8 right soft key, 0 none
    byte pendingKey;
    /**
     * frameStart is the time the current frame began; nextTime is the deadline for the next splash
     * change, blink or exit, compared against frameStart.
     */
    long frameStart;
    long nextTime;

    /**
     * Ends runLoop when set: selecting a game, a failed image load or the end of the exit screen
     * set it.
     */
    boolean finished = false;
    boolean repaintNeeded = true;

    boolean soundOn = GameScreen.isSoundOn();



    int state = 0; // 0 = initial, 1 = intro splashes; 2 = title; 3 = menu; 4 = exit; 5 = language menu

    // SPLASH GRAPHICS
    //
    int splashIndex = 0;
    /**
     * splashPaths, splashColors and splashDurations are parallel arrays indexed by splashIndex and
     * must keep the same length: each splash gets its own background colour and display time in
     * ms.
     */
    private static final String[] splashPaths = { "/res/LI.png", "/res/BBBLogo.png" };
    private static final short[][] splashColors = { { 0, 0, 0 }, { 255, 255, 255 } };
    private static final short[] splashDurations = { 2000, 2000 };

    //
    // INTERFACE (all states)

    // menu data
    int menuIndex = 2;
    
    // title blink state

    boolean blinkOn = false;

    // about flag

    boolean showingAbout = false;
    public String[] aboutLines = {
        "Toyworks",
        "Boardgames v" + BoardgamesNokiaS60MIDlet.version,
        "Copyright 2004",
        "Northwind Mobile, Inc.",
        "All Rights Reserved",
        "The PLAYCO,",
        "TW TOYWORKS,",
        "and CONNECT FOUR",
        "names and logos are",
        "trademarks of Playco",
        "and are used with",
        "permission.",
        "Copyright 2004 Playco",
        "All rights reserved",
        "",
        "Published by",
        "NORTHWIND",
        "",
        "Developed by",
        "Example Studio Inc.",
        "",
        "for more information",
        "email:",
        "help@northwind.example",
        ""
    };

    public void setPaused(boolean b) {
        paused = b;
    }

    public SplashCanvas(BoardgamesNokiaS60MIDlet midlet) {
        this.midlet = midlet;

        // MenuRenderer is static, so each new canvas sets its screen size again.
        MenuRenderer.setScreenSize(this.canvasWidth, this.canvasHeight);
    }

    protected void hideNotify() {
        //
        // Turn off the music when hidden
        //

        if(GameScreen.sound != null)
            GameScreen.sound.stop();
    }

    /**
     * Only the title state restarts the music, and only when the stored option says sound is on.
     */
    protected void showNotify() {
        //
        // Turn music back on when the canvas is revealed again
        //

        if(state == 2)
        if(GameScreen.isSoundOn() )
            GameScreen.sound.playLoop( "theme" );
    }

    /**
     * Each call starts a new thread on run(), which restarts the state machine at 0.
     */
    public void startThread() {
        timerThread = new Thread(this);
        timerThread.start();
    }

    public void exitApp() {
        // Clearing splashEnabled makes the next run go from state 0 straight to the title, and
        // clearMenu drops the MIDlet's reference so showMenu builds a new canvas.
        midlet.splashEnabled = false;
        midlet.clearMenu();
    }

    public void run() {
        this.finished = false;

        // Each start begins at state 0, so a restarted thread decides again whether splashes are
        // shown.
        state = 0;

        runLoop();
    }

    public void paint(Graphics g) {
        short[] rgb;
        switch (state) {

            case 1: // we are showing splash images

                // set the background

                rgb = splashColors[splashIndex];

                // Fills with the current splash's colour, then centres its image; >> 1 halves the
                // leftover width and height.
                g.setColor(rgb[0], rgb[1], rgb[2]);
                g.fillRect(0, 0, canvasWidth, canvasHeight);

                // draw actual splash image

                g.drawImage(splashImage, (canvasWidth - splashImage.getWidth()) >> 1, (canvasHeight - splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

                break;

            case 2: // paint the boardgames title


                g.setClip( 0, 0, canvasWidth, canvasHeight );

                // draw background
                g.setColor(0, 0, 96);

                for (int y = 0; y < canvasHeight; y += 2)
                    g.drawLine(0, y, canvasWidth, y);

                g.setColor(0, 0, 255);
                for (int y = 1; y < canvasHeight; y += 2)
                    g.drawLine(0, y, canvasWidth, y);


                if (showingAbout) {
                    // draw menu and about graphics
                    MenuRenderer.paintMenu(g);
                } else { 



                    // The subtitle sits right under the logo; e.g. a logo 40 pixels high puts it
                    // at y 45.
                    int titleY = 5;
                    int subtitleY = titleY + logoImage.getHeight();



                    // draw logo graphics

                    // other languages get title text instead of the image
                    if (com.LanguageMenuCanvas.selectedIndex != 0) {
                        MenuRenderer.drawText(g, com.LanguageMenuCanvas.languageStrings[141], canvasWidth >> 1, subtitleY, true, MenuRenderer.latinMode);
                        Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        // second line goes one font height below the first
                        MenuRenderer.drawText(g, com.LanguageMenuCanvas.languageStrings[142], canvasWidth >> 1, subtitleY + f.getHeight(), true, MenuRenderer.latinMode);
                    } else {
                        g.drawImage(connectFourImage, (canvasWidth - connectFourImage.getWidth()) >> 1, subtitleY, Graphics.TOP | Graphics.LEFT);
                    }

                    g.drawImage(logoImage, (canvasWidth - logoImage.getWidth()) >> 1, titleY, Graphics.TOP | Graphics.LEFT);




                    if (blinkOn) {

                        // Drawn only on blink-on frames, so the prompt flashes on the 500 ms cycle
                        // set in updateState; it is placed 10 pixels below the subtitle image in
                        // every language.
                        MenuRenderer.drawButtonRow(g, subtitleY + connectFourImage.getHeight() + 10, canvasWidth, false);
                        MenuRenderer.drawText(g, com.LanguageMenuCanvas.languageStrings[38], 0, subtitleY + connectFourImage.getHeight() + 14, true, MenuRenderer.altFontMode);
                    }


                }

                if (showingAbout) {
                    MenuRenderer.drawText(g, com.LanguageMenuCanvas.languageStrings[132], 0, canvasHeight - 20, true, MenuRenderer.latinMode);
                } else {

                    // Left label at x 4; the right label is right-aligned 4 pixels from the edge
                    // by measuring it in the small monospace font.
                    MenuRenderer.drawText(g, com.LanguageMenuCanvas.languageStrings[133], 4, canvasHeight - 10, false, MenuRenderer.latinMode);
                    
                    Font localFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    int len = localFont.stringWidth(com.LanguageMenuCanvas.languageStrings[134]);
                    
                    MenuRenderer.drawText(g, com.LanguageMenuCanvas.languageStrings[134], canvasWidth - 4 - len, canvasHeight - 10, false, MenuRenderer.latinMode);

                }


                break;

            case 3: // we are showing the game selection menu

                g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT );

                // add a game title text
                
                if (com.LanguageMenuCanvas.selectedIndex != 0) {
                    MenuRenderer.drawText(g, com.LanguageMenuCanvas.languageStrings[138], canvasWidth >> 1, 22, true, MenuRenderer.latinMode);
                }


                // draw the pill

                int pillX = 56, pillY = 180;

                // Pill positions match the arrow keys in handleInput: left picks 2 at the top
                // left, right picks 1 at the top right, down picks 0 at the bottom.
                switch (menuIndex) 
                    {
                    case 0: // checkers

                        pillX = 56;
                        pillY = 180;

                        break;
                    case 1:

                        pillX = 110;
                        pillY = 70;

                        break;

                    case 2:

                        pillX = 6;
                        pillY = 70;

                        break;
                    } 



                g.setClip( 0, 0, canvasWidth, canvasHeight );

                if ( blinkOn ) {
                    g.drawImage( playPillImage, pillX, pillY, Graphics.TOP | Graphics.LEFT );

                    Font f = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
                    int w = f.stringWidth( com.LanguageMenuCanvas.languageStrings[135] );
                    g.setFont( f );
                    g.setColor( 255, 255, 255 );
                    // Centres the label on a point 33 pixels right of the pill's left edge; e.g.
                    // text 20 pixels wide starts at pillX + 23.
                    g.drawString( com.LanguageMenuCanvas.languageStrings[135], pillX + ( 33 - w / 2 ), pillY + 2, Graphics.TOP | Graphics.LEFT );
                }

                MenuRenderer.drawText(g, com.LanguageMenuCanvas.languageStrings[65], 4, canvasHeight - 10, false, MenuRenderer.latinMode);

                break;

            default:
                break;

        }
    }

    protected void keyPressed(int keyCode) {
        int gameAction = this.getGameAction(keyCode);

        // Checks run in order and a later match overwrites pendingKey, so one key is kept; a key
        // pressed before the last one was handled replaces it.
        if (gameAction == FullCanvas.UP || keyCode == FullCanvas.KEY_NUM2)
            pendingKey = 3;

        if (gameAction == FullCanvas.DOWN || keyCode == FullCanvas.KEY_NUM8)
            pendingKey = 4;

        if (gameAction == FullCanvas.LEFT || keyCode == FullCanvas.KEY_NUM4)
            pendingKey = 1;

        if (gameAction == FullCanvas.RIGHT || keyCode == FullCanvas.KEY_NUM6)
            pendingKey = 2;

        if (gameAction == FullCanvas.FIRE || keyCode == FullCanvas.KEY_NUM5)
            pendingKey = 5;


        // left soft key
        if ( keyCode == -6)
            pendingKey = 7;

        // right soft key
        if ( keyCode == -7)
            pendingKey = 8;

    }

    /**
     * Returns null instead of throwing when the image cannot be loaded.
     */
    private Image loadImage(String path) {
        Image image = null;

        try {
            image = Image.createImage(path);
        } catch (Exception e) {
        }

        return image;
    }

    /**
     * Each image is loaded only while its static field is still null, so later canvases skip the
     * work; any failure ends the run loop by setting finished.
     */
    public final void loadImages()  {
        try {

            if(logoImage == null)
                logoImage = Image.createImage( "/res/Title.png" );

            if ( titleImage == null )
                titleImage = Image.createImage( "/res/S60title.png" );

            if ( playImage == null )
                playImage = Image.createImage("/res/play.png");

            if ( playPillImage == null ) 
                playPillImage = Image.createImage( "/res/playPill.png" );

            if ( connectFourImage == null )
                connectFourImage = Image.createImage( "/res/c4ad.png" );
        } catch (Exception ee) {
            this.finished = true;
        }
    }

    private void updateState() {
        int n;
        switch (this.state) {
            case 0: // run state

                // splashEnabled is cleared by exitApp, so only the first run shows splash images;
                // later runs open on the title with the music.
                if (this.midlet.splashEnabled) {
                    splashIndex = 0;
                    splashImage = loadImage(splashPaths[splashIndex]);
                    nextTime = frameStart + splashDurations[splashIndex];

                    this.state = 1;
                } else {
                    this.state = 2;

                    if(GameScreen.isSoundOn() )
                        GameScreen.sound.playLoop( "theme" );
                }

                repaintNeeded = true;
                break;

            case 1: // splash mode

                // Advances once the deadline has passed, so each splash stays up for its duration,
                // 2000 ms each here.
                if (nextTime < this.frameStart) {
                    splashIndex++;

                    if (splashIndex < splashPaths.length) {
                        splashImage = loadImage(splashPaths[splashIndex]);
                        nextTime = frameStart + splashDurations[splashIndex];
                    } else {
                        this.state = 5; // before the image goes: paint draws it in state 1
                        splashImage = null;
                        // Music starts when the last splash ends, as the language menu comes up.
                        if(GameScreen.isSoundOn() )
                            GameScreen.sound.playLoop( "theme" );

                    }

                    repaintNeeded = true;
                }
                break;

            case 2:
            case 3: // menu mode

                    // Toggles every 500 ms. The new deadline comes from the clock rather than
                    // frameStart, and the first toggle after entering these states can come at
                    // once, since nextTime may still hold an older deadline.
                    if (nextTime < this.frameStart) 
                        {
                            blinkOn = !blinkOn;
                            nextTime = System.currentTimeMillis() + 500;
                            repaintNeeded = true;
                        }
                    break;
                case 4: // exit app
                                
                    // Waits out the 2000 ms set when the exit screen was shown, then ends the app
                    // and the loop.
                    if (nextTime < this.frameStart) {
                        splashImage = null;
                        midlet.destroyApp(true);
                        midlet.notifyDestroyed();
                        this.finished = true;
                    }
                    break;

                case 5: // switch to Language Menu
                    // The language menu takes the display and is polled here every 20 ms, which
                    // holds the run loop until handleKeys returns non-zero.
                    com.LanguageMenuCanvas languageMenu = new com.LanguageMenuCanvas();
                    Display.getDisplay(this.midlet).setCurrent(languageMenu);
                    while (0 == (n = languageMenu.handleKeys()))
                        try { Thread.sleep(20); } catch (InterruptedException ie) { } // a frame, as runLoop waits
                    // A result of 2 feeds a left soft key to the title handler, which shows the
                    // exit screen and moves to state 4; any other result goes back to the title on
                    // this canvas.
                    if (2 == n) {
                        state = 2;
                        System.out.println("Test1");
                        pendingKey = 7;
                        handleInput();
                    }
                    else{
                        state=2;
                        Display.getDisplay(midlet).setCurrent(this);
                    }

            break;
        }


    }


    private void handleInput() {
        switch (state) {
            case 2: // title screen

                // While the about text is up, select closes it and other keys go to MenuRenderer,
                // which holds the about lines.
                if (showingAbout) {
                    if (pendingKey == 5) {
                        showingAbout = false;
                    } else {
                        MenuRenderer.handleKey(pendingKey);
                    }
                } else {
                    // SELECT shows the menu, the left soft key shows the exit
                    // screen, the right soft key shows the about text

                    if (pendingKey == 5)
                        state = 3;
                    else
                        if (pendingKey == 7)
                            {
                                System.out.println("Displaying Exit Screen");
                                if(GameScreen.sound != null)
                                    GameScreen.sound.stop();
                                Display.getDisplay(this.midlet).setCurrent(SplashCanvas2.createTitleSplash("northwind.example/boardgames"));
                                // Gives the exit screen 2000 ms before updateState in state 4
                                // destroys the app.
                                nextTime = frameStart + 2000;
                                state = 4; // app exit state
                            } else {
                                if (pendingKey == 8) {
                                    // Loads aboutLines into MenuRenderer, titled with the right
                                    // soft-key label; paint then draws that menu instead of the
                                    // logo.
                                    MenuRenderer.setMenu(com.LanguageMenuCanvas.languageStrings[134], aboutLines, false, false);
                                    showingAbout = true;
                                }
                            }
                }

                repaintNeeded = true;
                break;

            case 3: // menu mode

                // Up (3) has no case, so it leaves the choice as it is.
                switch (pendingKey) {
                    case 1:
                        menuIndex = 2;
                        break;

                    case 2:
                        menuIndex = 1;
                        break;

                    case 4:

                        menuIndex = 0;
                        break;

                    case 5:
                        // Launch the new screen

                        {

                            FullCanvas gameScreen = null;
                            // Music is stopped before the game canvas takes the display.
                            if(GameScreen.sound != null)
                                GameScreen.sound.stop();


                            switch (menuIndex) {
                                case 0:
                                    gameScreen = new com.dradavex.Checkers.CheckersCanvas(this.midlet);
                                    break;

                                case 1:
                                    gameScreen = new com.dradavex.Backgammon.BackgammonCanvas(this.midlet);
                                    break;

                                case 2:
                                    gameScreen = new com.dradavex.Dominoes.DominoesCanvas(this.midlet);
                                    break;
                            }


                            Display.getDisplay(this.midlet).setCurrent(gameScreen);
                            // Ending the loop calls exitApp, which drops this canvas from the
                            // MIDlet; showMenu later builds a new one.
                            this.finished = true;

                            break;
                        }

                    case 7:
                        state = 2; // back to title
                        break;

                    default:
                        break;
                }
                if (pendingKey != 0) 
                    repaintNeeded = true;

                break;

        }

        // Cleared every frame, so a key acts once at most; in states other than 2 and 3 it is
        // simply discarded.
        pendingKey = 0;
    }

    private final void runLoop() {
        try {
            while (!this.finished) {
                this.frameStart = System.currentTimeMillis();

                // updateState runs first, so a key is handled against the state this frame's
                // timers have already set.
                updateState();
                handleInput();

                if (repaintNeeded) {
                    repaint();
                    serviceRepaints();

                    repaintNeeded = false;
                }

                long elapsed = System.currentTimeMillis() - this.frameStart;

                // Pads each frame to 20 ms, about 50 frames a second; e.g. a 7 ms frame waits 13
                // ms. wait needs this object's monitor, hence the synchronized block.
                if (elapsed < 20) {
                    synchronized (this) {
                        this.wait(20 - elapsed);
                    }
                } else
                    Thread.yield(); // otherwise just yield, update took longer than 1/50
            }

            // Reached only when finished ends the loop; an exception skips exitApp and only prints
            // its stack trace.
            exitApp();
        } catch (Exception xe) {
            xe.printStackTrace();
        }
    }
}
