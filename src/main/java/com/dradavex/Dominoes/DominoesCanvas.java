package com.dradavex.Dominoes;

import com.LanguageMenuCanvas;
import com.dradavex.BoardGames.BoardgamesNokiaS60MIDlet;
import com.dradavex.BoardGames.GameScreen;
import com.dradavex.BoardGames.MenuRenderer;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas for the Dominoes board game on Nokia S60 devices.
 * Handles user input, game rendering, and contains the main game loop.
 * The player's hand is drawn into a separate buffer image before being painted.
 * Implements Runnable interface.
 */
public class DominoesCanvas extends FullCanvas implements Runnable {
    
    private final String gameName = "Dominoes";
    
    /** Width of viewable area in pixels */
    public final short screenWidth;
    /** Height of viewable area in pixels */
    public final short screenHeight;
    /** Height of the bottom part of the screen used to display the user's domino hand */
    public final short handHeight;
    /** Height of the part of the screen used to display the domino board */
    public final short boardHeight;
    /** Largest horizontal view position on the 480x320 board */
    public final short maxCameraX;
    /** Largest vertical view position on the 480x320 board */
    public final short maxCameraY;

    /** Main MIDlet instance used to switch screens */
    MIDlet midlet;
    /** Data model based on the rules of Dominoes */
    DominoGame model;
    /** Thread used to process key events, draw to the screen, and adjust the camera */
    Thread gameThread;
    /** Arrow image marking further pages of the hand */ 
    Image pointerImage;
    /** Image of the boneyard button in the hand area */
    Image graveyardImage;
    /** 32x16 image of a horizontally-oriented blank domino piece */
    Image pieceHImage;
    /** 16x32 image of a vertically-oriented blank domino piece */
    Image pieceVImage;
    /** Strip of 16x16 pip faces used to paint domino values */
    Image pipsImage;
    /** 24x24 tile of the board background */
    Image boardImage;
    /** Image used to buffer the player's domino hand */
    Image handBuffer;
    /** Associates drawing commands with the hand buffer image */
    Graphics handGraphics;
    /**
     * Board watermark, help button icon and result banner.
     */
    Image watermarkImage;
    Image scrollImage;
    Image bannerImage;
    /** Integer describing the load progress (from 0 to loadSteps) for the loading splash screen */
    byte loadProgress;
    /** Integer, which when divided into the width of the canvas, indicates load increments for the loading splash screen  */
    byte loadSteps;

    /** Vertical position of the pieces within the hand buffer */
    short handY;
    /** Board position the view follows */
    short[] cameraPos;
    /** Current top-left corner of the view on the board */
    short[] viewPos;
    /** View position being scrolled towards */
    short[] targetViewPos;
    /** Number of columns of hand pieces to display at one time */
    final byte handColumns;

    /**
     * Held arrow states read by panCamera; keyReleased clears them.
     */
    boolean leftHeld;
    boolean rightHeld;
    boolean downHeld;
    boolean upHeld;
    boolean actionHeld;
    /**
     * Last key as a code: 1 left, 2 right, 3 up, 4 down, 5 fire, 7 left soft key, 8 right soft
     * key, 0 none.
     */
    private byte pressedAction;
    /**
     * Time of the last 4-pixel scroll step, in milliseconds.
     */
    long lastScrollTime;

    /** Font mode used for text drawn in the hand and message boxes */
    public final byte textStyle;
    /** Current screen state (pick up, drop a piece, AI's turn, etc) */
    private byte screenState;
    /** Current mode (96 pause menu, 98 session screens, otherwise the game itself) */
    private byte mode;
    /** Requests the camera to return to the open end of the chain on the next paint */
    boolean restoreCamera;
    /** Whether the left soft key may open the pause menu */
    boolean pauseMenuAllowed;

    /**
     * Whether the cursor is on the help button, and whether help is open.
     */
    boolean helpButtonSelected;
    boolean helpVisible;
    
    private GameScreen session;
    
    /**
     * Pause menu entries: choice 0 saves and leaves, choice 1 resumes.
     */
    String[] promptChoices = {LanguageMenuCanvas.languageStrings[2], LanguageMenuCanvas.languageStrings[3]};
    /**
     * Help lines handed to the session screen.
     */
    String[] helpTexts = {
            LanguageMenuCanvas.languageStrings[103],
            LanguageMenuCanvas.languageStrings[104],
            LanguageMenuCanvas.languageStrings[105],
            LanguageMenuCanvas.languageStrings[106],
            LanguageMenuCanvas.languageStrings[107],
            LanguageMenuCanvas.languageStrings[108],
            LanguageMenuCanvas.languageStrings[109],
            LanguageMenuCanvas.languageStrings[110],
            LanguageMenuCanvas.languageStrings[111],
            LanguageMenuCanvas.languageStrings[112],
            LanguageMenuCanvas.languageStrings[113],
            LanguageMenuCanvas.languageStrings[114],
            LanguageMenuCanvas.languageStrings[115],
            LanguageMenuCanvas.languageStrings[116],
            LanguageMenuCanvas.languageStrings[117],
            LanguageMenuCanvas.languageStrings[118],
            LanguageMenuCanvas.languageStrings[119],
            LanguageMenuCanvas.languageStrings[120],
            LanguageMenuCanvas.languageStrings[121],
            LanguageMenuCanvas.languageStrings[122],
            LanguageMenuCanvas.languageStrings[123],
            LanguageMenuCanvas.languageStrings[124],
            LanguageMenuCanvas.languageStrings[125],
            LanguageMenuCanvas.languageStrings[126],
            "------------------"};

    /**
     * Set once all nine images are in; until then paint draws the loading bar.
     */
    boolean assetsLoaded;
    /**
     * Flags set by key handling and read by run() on the game thread to decide what to redraw.
     */
    boolean needsRedraw;
    boolean inputPending;
    boolean selectionChanged;
    boolean handDirty;
    public boolean finished;
    /**
     * True when the cursor is on the draw/end button (handCursor 5).
     */
    boolean onEndButton;

    /**
     * Index of the person's hand; 0 after resetRound, and restored from the save.
     */
    byte humanPlayer;
    /** Captures the player hand with the current turn to simplify repeated access */
    Vector currentHand;
    /** Piece which the user selected to play */
    DominoTile selectedPiece;
    /** Index of player's currently selected domino in their hand (0 for leftmost, iterating right) */
    byte handCursor;
    /**
     * Added to the hand index as a page offset; handleHandKeys always puts it back to 0.
     */
    byte sideCursor;
    /**
     * Page of four tiles shown in the hand.
     */
    byte handPage;

    /**
     * Whether the selected piece fits the right end and the left end.
     */
    public static boolean canPlaceRight = false;
    public static boolean canPlaceLeft = false;
    /**
     * Board position of each open end, recorded by drawChain when that end accepts the piece.
     */
    short[] cameraBeforeLeft;
    short[] cameraBeforeRight;
    /**
     * End chosen for the selected piece: 0 none, 1 left, 2 right.
     */
    public static byte dragSide = 0;
    
    // offsets of the four board directions (up, right, down, left)
    short[][] directionOffsets = {{0, -32}, {32, 0}, {0, 32}, {-32, 0}};
    /**
     * Whether the highlight is shown, and its current blink phase.
     */
    boolean showHighlight;
    boolean blinkOn;
    /** The position and dimensions of the highlight rectangle */
    short[] highlightRect;
    /**
     * Whether the round-end banner is showing, and when it started.
     */
    boolean roundEnding;
    long roundEndTime;

    /**
     * Pieces per straight segment of a chain, in order; the chain turns after each count is used
     * up.
     */
    private static final int[] chainLengths = {3, 2, 9, 6, 8};

    /**
     * Creates the game canvas, loads the saved settings and starts the game thread.
     * @param midlet The main MIDlet instance of the application, which handles transitions between menus
     */
    public DominoesCanvas(MIDlet midlet) {
        // set properties based on device
        screenWidth = (short)getWidth();
        screenHeight = (short)getHeight();
        // The hand strip is a quarter of the screen plus 6 pixels: a 208-pixel screen gives 58 for
        // the hand and 150 for the board.
        handHeight = (short)((screenHeight >> 2) + 6);
        boardHeight = (short)(screenHeight - handHeight);
        // The board is 480x320, so a 176-pixel-wide screen can scroll to x = 304.
        maxCameraX = (short)(480 - screenWidth);
        maxCameraY = (short)(320 - boardHeight);

        loadProgress = 0;
        loadSteps = 10;
        handY = 4;
        cameraPos = new short[]{240, 160};
        // The view starts centred on the board middle: 240 - 176 / 2 = 152.
        viewPos = new short[]{(short) (cameraPos[0] - (screenWidth >> 1)), (short) (cameraPos[1] - (boardHeight >> 1))};
        targetViewPos = new short[]{(short) (cameraPos[0] - (screenWidth >> 1)), (short) (cameraPos[1] - (boardHeight >> 1))};
        handColumns = 4;
        leftHeld = rightHeld = downHeld = upHeld = actionHeld = false;
        pressedAction = 0;
        lastScrollTime = 0;
        textStyle = MenuRenderer.altFontMode;
        restoreCamera = false;
        pauseMenuAllowed = false;
        helpButtonSelected = false;
        helpVisible = false;
        assetsLoaded = false;
        needsRedraw = false;
        inputPending = false;
        selectionChanged = false;
        handDirty = false;
        finished = false;
        onEndButton = false;
        handCursor = sideCursor = handPage = 0;
        cameraBeforeLeft = new short[]{240, 160};
        cameraBeforeRight = new short[]{240, 160};
        showHighlight = false;
        blinkOn = true;
        highlightRect = new short[]{0, 0, 0, 0};

        this.midlet = midlet;
        handBuffer = Image.createImage(screenWidth, handHeight);
        handGraphics = handBuffer.getGraphics();

        model = new DominoGame();
        session = new GameScreen(this, LanguageMenuCanvas.languageStrings[127], screenWidth, screenHeight);
        session.setMessageLines(helpTexts);
        MenuRenderer.setScreenSize(screenWidth, screenHeight);
        // Only names, options and scores are read here; a saved game is resumed later from the
        // session screens.
        loadGame(false);
        needsRedraw = true;
        screenState = 0;
        mode = 98;

        // start the input/rendering thread
        gameThread = new Thread(this);
        // The thread loads images first; paint shows the progress bar until assetsLoaded is set.
        gameThread.start();
    }

    /**
     * Loads the game's images, updating the progress bar after each one
     */
    private void loadImages() {
        try {
            assetsLoaded = false;
            loadSteps = 10;
            loadProgress = 0;
            // After each image, loadProgress rises and the canvas repaints at once, so the bar
            // grows during loading.
            pointerImage = Image.createImage("/res/BGpointer.png");
            loadProgress++;
            repaint();
            serviceRepaints();
            graveyardImage = Image.createImage("/res/DominoGraveyard.png");
            loadProgress++;
            repaint();
            serviceRepaints();
            pieceHImage = Image.createImage("/res/DominoPieceH.png");
            loadProgress++;
            repaint();
            serviceRepaints();
            pieceVImage = Image.createImage("/res/DominoPieceV.png");
            loadProgress++;
            repaint();
            serviceRepaints();
            pipsImage = Image.createImage("/res/DominoPips.png");
            loadProgress++;
            repaint();
            serviceRepaints();
            boardImage = Image.createImage("/res/DominoBoard.png");
            loadProgress++;
            repaint();
            serviceRepaints();
            watermarkImage = Image.createImage("/res/wmk.png");
            loadProgress++;
            repaint();
            serviceRepaints();
            scrollImage = Image.createImage("/res/scroll.png");
            loadProgress++;
            repaint();
            serviceRepaints();
            bannerImage = Image.createImage("/res/wls.png");
            loadProgress++;
            repaint();
            serviceRepaints();
            assetsLoaded = true;
        } catch(Exception ex) {
            // Setting finished ends run()'s loop, which then returns to the MIDlet's menu.
            finished = true;
            System.gc();
        }
    }

    /**
     * Stops the music if the app is being paused
     */
    protected void hideNotify() {

        if (GameScreen.sound != null) {
            GameScreen.sound.stop();
        }
    }

    /**
     * Restarts the theme music outside of the game itself, if sound is on
     */
    protected void showNotify() {
        // Mode 97 is the game itself, where the theme is not restarted.
        if ((mode != 97) && GameScreen.isSoundOn()) {
            GameScreen.sound.playLoop("theme");
        }
    }

    /**
     * Repeats every 20 milliseconds or so:<br>
     * <ul>
     * <li>Process key events
     * <li>Adjust the position of the camera if necessary
     * <li>Remove round end message after three seconds
     * <li>Draw when the hand changes, the camera moves, the round ends, etc.
     * </ul>
     */
    public void run() {
        try {
            loadImages();
            // themeIndex 1 means sound is on.
            if ((!GameScreen.sound.playing) && (session.themeIndex == 1)) {
                GameScreen.sound.playLoop("theme");
            }
            while (!finished) {
                long frameStart = System.currentTimeMillis();

                // handle the pending key
                if (inputPending) {
                    // Keys are recorded by the event thread and handled here on the game thread.
                    // pressedAction is cleared afterwards so each press is handled once.
                    handleKeyAction();
                    clampCamera();
                    needsRedraw = true;
                    inputPending = false;
                    pressedAction = 0;
                }
                // Scrolls 4 pixels per axis at most once every 30 ms, about 133 pixels per second.
                if (((targetViewPos[0] != viewPos[0]) || (targetViewPos[1] != viewPos[1])) && (frameStart > lastScrollTime + 30)) { // ~33 fps
                    if (viewPos[0] < targetViewPos[0])
                        viewPos[0] += 4;
                    if (viewPos[0] > targetViewPos[0])
                        viewPos[0] -= 4;
                    if (viewPos[1] < targetViewPos[1])
                        viewPos[1] += 4;
                    if (viewPos[1] > targetViewPos[1])
                        viewPos[1] -= 4;
                    lastScrollTime = frameStart;
                    needsRedraw = true;
                }
                if (roundEnding && (roundEndTime + 3000) < frameStart) {
                    roundEnding = false;
                    needsRedraw = true;
                }
                if (handDirty) {
                    drawHand();
                    needsRedraw = true;
                    handDirty = false;
                }
                if (selectionChanged) {
                    needsRedraw = true;
                    selectionChanged = false;
                }
                // Bit 8 of the clock flips every 256 ms, which sets the blink rate.
                blinkOn = ((frameStart >> 8) & 1) != 0;
                // While shown, the blinking highlight needs a repaint every tick.
                if (showHighlight)
                    needsRedraw = true;
                if (needsRedraw) {
                    repaint();
                    clampCamera();
                    serviceRepaints();
                    needsRedraw = false;
                }
                
                // sleep for the remainder of the 20 millisecond tick
                long elapsed = System.currentTimeMillis() - frameStart;
                if (elapsed < 20) {
                    // wait() must hold this object's monitor, or it throws
                    // IllegalMonitorStateException.
                    synchronized(this) {
                        wait(20 - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            }
            // Reached once finished is set, by quitting or a failed image load.
            if (GameScreen.sound != null)
                GameScreen.sound.stop();
            ((BoardgamesNokiaS60MIDlet)midlet).showMenu();
        } catch(Exception ex) {
        }
    }

    /**
     * Keeps the view from going too far from the camera in any direction
     */
    private void clampCamera()
    {
        // The view moves only when the camera leaves the middle half of the screen. With a
        // 176-pixel width it stays put while the camera is 44 to 132 pixels right of viewPos[0].
        // The new target centres the camera, limited to 0..maxCameraX, and run() scrolls towards
        // it.
        if ((cameraPos[0] < (viewPos[0] + (screenWidth >> 2))) || (cameraPos[0] > (viewPos[0] + (screenWidth - (screenWidth >> 2))))) {
            targetViewPos[0] = (short) (cameraPos[0] - (screenWidth >> 1));
            if (targetViewPos[0] > maxCameraX)
                targetViewPos[0] = maxCameraX;
            else if (targetViewPos[0] < 0)
                targetViewPos[0] = 0;
        }
        // The same rule applies vertically, using the board height and maxCameraY.
        if ((cameraPos[1] < (viewPos[1] + (boardHeight >> 2))) || (cameraPos[1] > (viewPos[1] + (boardHeight - (boardHeight >> 2))))) {
            targetViewPos[1] = (short) (cameraPos[1] - (boardHeight >> 1));
            if (targetViewPos[1] > maxCameraY)
                targetViewPos[1] = maxCameraY;
            else if (targetViewPos[1] < 0)
                targetViewPos[1] = 0;
        }
    }

    /**
     * Draws a simple message box with the given text over the hand area
     * @param g Graphics context associated with the screen
     * @param message Message to be painted
     */
    private void drawMessageBox(Graphics g, String message) {
        int rectX = 0, rectY = boardHeight, rectWidth = screenWidth, rectHeight;
        int lines = 1, start = 0, fontHeight;

        g.setClip(0, 0, screenWidth, screenHeight);

        fontHeight = g.getFont().getHeight();
        // One line plus one per newline: "a\nb" gives 2.
        while (-1 != (start = message.indexOf('\n', start))) {
            lines++;
            start++;
        }
        // One extra font height leaves half a line of padding above and below; 2 lines at 16
        // pixels give 48.
        rectHeight = fontHeight * (lines + 1);
        rectWidth = screenWidth;
        rectX = 0;
        // keep the message visible, even if it's too tall
        if (rectHeight > handHeight)
            rectY -= rectHeight - handHeight;
        else
            rectHeight = handHeight;
        g.setClip(rectX, rectY, rectWidth, rectHeight);
        g.setColor(0x00, 0x00, 0x5c);
        g.fillRect(rectX, rectY, rectWidth, rectHeight);
        g.setColor(0xff, 0xff, 0xff);
        g.drawRect(rectX, rectY, rectWidth - 1, rectHeight - 1);
        start = 0;
        rectY += (fontHeight >> 1);
        // lines is reused here as the index of the next newline.
        while (-1 != (lines = message.indexOf('\n', start))) {
            MenuRenderer.drawText(g, message.substring(start, lines), 0, rectY, true, textStyle);
            rectY += fontHeight;
            start = lines + 1;
        }
        MenuRenderer.drawText(g, message.substring(start), 0, rectY, true, textStyle);
    }

    /**
     * The LCD-UI drawing handler, which renders the canvas,
     * as indicated by various state variables.
     * 
     * During the game it also moves the camera back to the open end
     * of the chain when that was requested.
     *
     * @param g Graphics context associated with the screen
     */
    protected void paint(Graphics g) {
        try {
            if (assetsLoaded) {
                switch(mode) {
                    case 96:
                        // draw the board, then a blue wash, then the menu
                        drawBoard(g);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // Every second row gets a line whose blue rises with the row, capped at
                        // 255, so the board shows through between the lines.
                        for(int i = 0; i < screenHeight; i += 2) {
                            g.setColor(0, 0, (i < 255) ? i : 255);
                            g.drawLine(0, i, screenWidth, i);
                        }
                        MenuRenderer.paintMenu(g);
                        return;
                    case 98:
                        drawBoard(g);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        session.drawScreen(g);
                        return;
                    default:
                        // draw the board and hand
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawBoard(g);
                        if (showHighlight && blinkOn) {
                            // draw the cursor highlight
                            g.setColor(255, 255, 0);
                            g.setClip(0, 0, screenWidth, boardHeight);
                            // Two rectangles one pixel apart give a 2-pixel outline.
                            g.drawRect(highlightRect[0], highlightRect[1], highlightRect[2], highlightRect[3]);
                            g.drawRect(highlightRect[0] - 1, highlightRect[1] - 1, highlightRect[2] + 2, highlightRect[3] + 2);
                        }
                        g.setClip(0, boardHeight, screenWidth, handHeight);
                        g.drawImage(handBuffer, 0, boardHeight, Graphics.LEFT | Graphics.TOP);
                        // Against another person the opponent is whoever is not on turn; against
                        // the AI it is the player other than humanPlayer.
                        int opponentHand = (session.firstPlayer == 0) ? ((model.turn == 0) ? 1 : 0) : ((humanPlayer == 0) ? 1 : 0);
                        int opponentHandSize = model.hands[opponentHand].size();
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0xff, 0xff, 0x60);
                        // Each opponent tile shows as a 10x5 marker, four per row, in a
                        // 48-pixel-wide block centred at the top. 7 tiles give a row of 4 and a
                        // row of 3.
                        for(int i = 0; i < opponentHandSize; ++i)
                            g.fillRect(((screenWidth - 48) >> 1) + ((i % 4) * 12), 4 + ((i / 4) * 7), 10, 5); 
                        // Message naming the player about to move.
                        if (screenState == 7) {
                            String message;
                            if (model.turn != humanPlayer)
                                message = session.playerNames[1];
                            else
                                message = session.playerNames[0];
                            message += LanguageMenuCanvas.languageStrings[42] + "\n" + LanguageMenuCanvas.languageStrings[128];
                            drawMessageBox(g, message);
                        }
                        if (helpVisible) {
                            // draw a border
                            g.setClip(0, 0, screenWidth, screenHeight);
                            // Eight 2-pixel-thick L-shapes, 24 pixels long and inset 8, mark the
                            // corners of the board area.
                            g.setColor(0);
                            g.drawLine(8, 8, 8, 32);
                            g.drawLine(9, 8, 9, 32);

                            g.drawLine(8, 8, 32, 8);
                            g.drawLine(8, 9, 32, 9);

                            g.drawLine(screenWidth - 8, 8, screenWidth - 32, 8);
                            g.drawLine(screenWidth - 8, 9, screenWidth - 32, 9);

                            g.drawLine(screenWidth - 8, 8, screenWidth - 8, 32);
                            g.drawLine(screenWidth - 9, 8, screenWidth - 9, 32);

                            g.drawLine(8, boardHeight - 8, 32, boardHeight - 8);
                            g.drawLine(8, boardHeight - 9, 32, boardHeight - 9);

                            g.drawLine(8, boardHeight - 8, 8, boardHeight - 32);
                            g.drawLine(9, boardHeight - 8, 9, boardHeight - 32);

                            g.drawLine(screenWidth - 8, boardHeight - 8, screenWidth - 8, boardHeight - 32);
                            g.drawLine(screenWidth - 9, boardHeight - 8, screenWidth - 9, boardHeight - 32);

                            g.drawLine(screenWidth - 8, boardHeight - 8, screenWidth - 32, boardHeight - 8);
                            g.drawLine(screenWidth - 8, boardHeight - 9, screenWidth - 32, boardHeight - 9);
                        }
                        if ((screenState == 5) && !roundEnding) {
                            String message;
                            // The clip is a window half the banner's width and height, centred
                            // over the board, so only one quarter of bannerImage shows. Shift
                            // binds looser than minus, so screenWidth - imageHalfWidth >> 1 means
                            // (screenWidth - imageHalfWidth) / 2.
                            int imageHalfWidth = bannerImage.getWidth() >> 1, imageHalfHeight = bannerImage.getHeight() >> 1;
                            if (model.getWinner() == humanPlayer) {
                                // player wins
                                g.setClip(screenWidth - imageHalfWidth >> 1, boardHeight - imageHalfHeight >> 1, imageHalfWidth, imageHalfHeight);
                                // A win shows the top-left quarter.
                                g.drawImage(bannerImage, screenWidth - imageHalfWidth >> 1, boardHeight - imageHalfHeight >> 1, Graphics.LEFT | Graphics.TOP);
                                if(LanguageMenuCanvas.selectedIndex != 0) MenuRenderer.drawText(g, LanguageMenuCanvas.languageStrings[136], screenWidth >> 1,  (boardHeight - imageHalfHeight >> 1) + 110, true, MenuRenderer.latinMode);
                            } else if (model.getWinner() != -1) {
                                // opponent wins
                                g.setClip(screenWidth - imageHalfWidth >> 1, boardHeight - imageHalfHeight >> 1, imageHalfWidth, imageHalfHeight);
                                // Drawing one half-width further left shows the top-right quarter
                                // for a loss.
                                g.drawImage(bannerImage, (screenWidth - imageHalfWidth >> 1) - imageHalfWidth, boardHeight - imageHalfHeight >> 1, Graphics.LEFT | Graphics.TOP);
                                if(LanguageMenuCanvas.selectedIndex != 0) MenuRenderer.drawText(g, LanguageMenuCanvas.languageStrings[137], screenWidth >> 1,  (boardHeight - imageHalfHeight >> 1) + 110, true, MenuRenderer.latinMode);
                            }
                            if (model.getWinner() == -1)
                                message = LanguageMenuCanvas.languageStrings[129];
                            else if (model.getWinner() == 0)
                                message = session.playerNames[0] + LanguageMenuCanvas.languageStrings[48];
                            else
                            {
                                // Against the AI, a win by player 1 uses a fixed string rather
                                // than a name.
                                if (session.firstPlayer == 1)
                                    message = LanguageMenuCanvas.languageStrings[47];
                                else
                                    message = session.playerNames[model.getWinner()] + LanguageMenuCanvas.languageStrings[48];
                            }
                            drawMessageBox(g, message);
                        }
                        if (roundEnding) {
                            // show the end of round image with an empty message box
                            int imageHalfWidth = bannerImage.getWidth() >> 1, imageHalfHeight = bannerImage.getHeight() >> 1;
                            g.setClip(screenWidth - imageHalfWidth >> 1, boardHeight - imageHalfHeight >> 1, imageHalfWidth, imageHalfHeight);
                            // Drawing a half-width left and a half-height up shows the
                            // bottom-right quarter while the round ends.
                            g.drawImage(bannerImage, (screenWidth - imageHalfWidth >> 1) - imageHalfWidth, (boardHeight - imageHalfHeight >> 1) - imageHalfHeight, Graphics.LEFT | Graphics.TOP);
                            drawMessageBox(g, "");
                        }
                        if (screenState ==  8) {
                            String message = LanguageMenuCanvas.languageStrings[40] + "\n" + LanguageMenuCanvas.languageStrings[128];
                            drawMessageBox(g, message);
                        }
                        if( 5 == screenState)
                            MenuRenderer.drawText(g, LanguageMenuCanvas.languageStrings[38], 0, screenHeight - 10, true, MenuRenderer.latinMode);
                        else
                            MenuRenderer.drawText(g, LanguageMenuCanvas.languageStrings[39], 2, screenHeight - 10, false, MenuRenderer.latinMode);
                        break;
                }
            } else {
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0,0, screenWidth, screenHeight);
                g.setColor(0xff, 0x20, 0x40);
                // The bar grows by screenWidth / loadSteps pixels per loaded image; a 176-pixel
                // screen gives 17 pixels each.
                g.fillRect(0, screenHeight-40, loadProgress * (screenWidth / loadSteps), 40);
                g.setColor(255, 255, 255);
                g.drawString(LanguageMenuCanvas.languageStrings[37], 4, screenHeight - 35, Graphics.LEFT | Graphics.TOP);
            }
            // This runs after drawBoard, which has just stored the open-end positions, so the
            // camera goes to the current end. The pause menu and session screens return earlier
            // and never reach it.
            if (restoreCamera) {
                // move the camera back to the open end, if requested previously
                if(dragSide == 1) {
                    cameraPos[0] = cameraBeforeLeft[0];
                    cameraPos[1] = cameraBeforeLeft[1];
                } else if(dragSide == 2) {
                    cameraPos[0] = cameraBeforeRight[0];
                    cameraPos[1] = cameraBeforeRight[1];
                }
                restoreCamera = false;
                // Once the turn has passed (states 7 and 8), the selection is cleared as well.
                if((screenState == 7) || (screenState == 8)) {
                    selectedPiece = null;
                    canPlaceRight = canPlaceLeft = false;
                    dragSide = 0;
                    showHighlight = false;
                    blinkOn = false;
                }
            }
        } catch(Exception ex) {
        }
    }

    /**
     * Draws the player's hand on a separate, pre-buffered image before it is painted to the actual canvas
     */
    private void drawHand() {
        try {
            int handWidth = handBuffer.getWidth();
            int handHeight = handBuffer.getHeight();
            handGraphics.setClip(0, 0, handWidth, handHeight);
            handGraphics.setColor(199, 178, 153);
            handGraphics.fillRect(0, 0, handWidth, handHeight);
            // draw border top
            handGraphics.setColor(225, 213, 198);
            handGraphics.drawLine(0, 0, handWidth, 0);
            handGraphics.setColor(143, 101, 51);
            handGraphics.drawLine(0, 2, handWidth, 2);
            // draw the hand information
            handGraphics.drawImage(graveyardImage, handWidth - 28, 8, Graphics.LEFT | Graphics.TOP);
            // Against another person the hand on turn is shown; against the AI it is always
            // humanPlayer's hand.
            if (session.firstPlayer == 0)
                currentHand = model.hands[model.turn];
            else
                currentHand = model.hands[humanPlayer];
            // Page p shows tiles 4p to 4p + 3, spaced 20 pixels apart from x = 12.
            for(int col = 0; (col < 4) && ((handPage << 2) + col < currentHand.size()); ++col) {
                DominoTile tile = (DominoTile)currentHand.elementAt((handPage << 2) + col);
                drawPieceAt(handGraphics, 12 + (col % 4) * 20, handY, 1, tile, false);
            }
            if ((!onEndButton) && (!helpButtonSelected)) {
                // Orange marks the cursor; blue means the tile under it is the one already
                // selected.
                if (currentHand.elementAt((handPage << 2) + handCursor) != selectedPiece)
                    handGraphics.setColor(0xff, 0x80, 0x00);
                else
                    handGraphics.setColor(0x00, 0x80, 0xff);
                handGraphics.setClip(0, 0, handWidth, handHeight);
                handGraphics.drawRect(12 + (handCursor * 20), handY, 16, 32);
                handGraphics.drawRect(11 + (handCursor * 20), handY - 1, 17, 33);
            } else if (onEndButton) {
                handGraphics.setColor(0xff, 0x80, 0x00);
                handGraphics.setClip(0, 0, handWidth, handHeight);
                handGraphics.drawRect(handWidth - 28, 8, 24, 24);
                handGraphics.drawRect(handWidth - 29, 7, 26, 26);
            } else if(helpButtonSelected) {
                handGraphics.setClip(0, 0, handWidth, handHeight);
                handGraphics.setColor(0xff, 0x80, 0x00);
                handGraphics.drawRect(handWidth - 62, 6, 27, 27);
            }
            // The help button background is lighter while help is shown.
            if(helpVisible)
                handGraphics.setColor(225, 213, 198);
            else
                handGraphics.setColor(143, 101, 51);
            handGraphics.setClip(handWidth - 60, 8, 24, 24);
            handGraphics.fillRect(handWidth - 60, 8, 24, 24);
            handGraphics.drawImage(scrollImage, handWidth - 60, 8, Graphics.LEFT | Graphics.TOP);
            MenuRenderer.drawText(handGraphics, LanguageMenuCanvas.languageStrings[130], handWidth - 66, 32, false, MenuRenderer.latinMode);
            if (handPage > 0) {
                // The clip shows only the top 8x8 pixels of pointerImage as the previous-page
                // arrow.
                handGraphics.setClip(2, 8, 8, 8);
                handGraphics.drawImage(pointerImage, 2, 8, Graphics.LEFT | Graphics.TOP);
            }
            // (size - 1) >> 2 is the last page index: 9 tiles give 2.
            if (handPage < ((currentHand.size() - 1) >> 2)) {
                // Drawing at y 16 with the clip at y 24 shows rows 8 to 15 of pointerImage as the
                // next-page arrow.
                handGraphics.setClip(2, 24, 8, 8);
                handGraphics.drawImage(pointerImage, 2, 16, Graphics.LEFT | Graphics.TOP);
            }
            handGraphics.setColor(255, 255, 255);
            handGraphics.setClip(0, 0, handWidth, handHeight);
            // With an empty boneyard, a text label replaces the count.
            if (model.remaining == 0)
                MenuRenderer.drawText(handGraphics, LanguageMenuCanvas.languageStrings[131], handWidth - 33, 2, false, textStyle);
            else
                MenuRenderer.drawText(handGraphics, model.remaining + "", handWidth - 16, 2, false, textStyle);
        } catch(Exception ex) {
        }
    }

    /**
     * Draws a horizontally or vertically oriented domino piece from an image at the given position
     * @param g Graphics context associated with the screen
     * @param x Column of the top-left
     * @param y Row of the top-left
     * @param orientation 1 for vertical, all other numbers will result in horizontal
     * @param tile The piece being drawn
     * @param reversed True to swap sides
     */
    public void drawPieceAt(Graphics g, int x, int y, int orientation, DominoTile tile, boolean reversed) {
        int pips;
        
        try {
            // don't draw anything off-screen
            if((x < screenWidth) && (y < screenHeight)) {
                // blank piece
                if(orientation == 1) {
                    g.setClip(x, y, 16, 32);
                    g.drawImage(pieceVImage, x, y, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.setClip(x, y, 32, 16);
                    g.drawImage(pieceHImage, x, y, Graphics.LEFT | Graphics.TOP);
                }
                // side 1
                pips = (reversed)? tile.right : tile.left;
                if (pips > 0) {
                    g.setClip(x, y, 16, 16);
                    // Drawing pipsImage (pips - 1) * 16 pixels to the left inside a 16x16 clip
                    // shows face pips - 1; 3 pips shift it 32 pixels. Zero pips draw nothing,
                    // which leaves the blank piece showing.
                    g.drawImage(pipsImage, (x - ((pips - 1) * 16)), y, Graphics.LEFT | Graphics.TOP);
                }
                // The second side sits 16 pixels below a vertical piece, or 16 pixels to the right
                // of a horizontal one.
                int offX1 = (orientation == 1)? 0 : 16;
                int offY1 = (orientation == 1)? 16 : 0;
                // side 2
                pips = (reversed)? tile.left : tile.right;
                if (pips > 0) {
                    g.setClip(x + offX1, y + offY1, 16, 16);
                    g.drawImage(pipsImage, (x - ((pips - 1) * 16)) + offX1, y + offY1, Graphics.LEFT | Graphics.TOP);
                }
            }
        } catch(Exception ex) {
        }
    }

    /**
     * Draws the board graphic in its current position
     * @param g Graphics context associated with the current screen
     */
    public void drawBoard(Graphics g) {
        // Tiles are offset by viewPos mod 24 so the pattern scrolls with the view.
        int sideXOffset = viewPos[0] % 24, sideYOffset = viewPos[1] % 24;
        // Two extra tiles per row and column cover the partial tiles at both edges; a 176-pixel
        // width needs 7 + 2 = 9.
        int columns = (screenWidth / 24) + 2, rows = (screenHeight / 24) + 2;

        // paint the background image, which happens to be a repeating pattern
        g.setClip(0, 0, screenWidth, boardHeight);
        for(int col = 0; col < columns; ++col)
            for(int row = 0; row < rows; ++row)
                g.drawImage(boardImage, (col * 24) - sideXOffset, (row * 24) - sideYOffset, Graphics.LEFT | Graphics.TOP);

        // paint the watermark in the middle of the board
        g.setClip(0, 0, screenWidth, boardHeight);
        // The watermark is centred on the 480x320 board in board coordinates, then shifted by the
        // view.
        g.drawImage(watermarkImage, ((480 - watermarkImage.getWidth()) >> 1) - viewPos[0], ((320 - watermarkImage.getHeight()) >> 1) - viewPos[1], Graphics.LEFT | Graphics.TOP);
        // paint the opening piece and the chains on both sides
        if (model.opening != null) {
            // The vertical opening piece at (232, 144) is centred on (240, 160), where both chains
            // start.
            drawPieceAt(g, 232 - viewPos[0], 144 - viewPos[1], 1, model.opening, false);
            // The chain linked through next is drawn on the left side, the one through prev on the
            // right.
            drawChain(model.opening.next, true, g);
            drawChain(model.opening.prev, false, g);
        }
    }

    /**
     * For the chosen end, the camera moves there and the blinking highlight is set in screen
     * coordinates for paint. The other end gets a grey outline at once. The rectangle is twice the
     * half-size, centred on x and y.
     */
    private void drawCursorRect(Graphics g, short x, short y, short width, short height, boolean currentTile) {
        if (currentTile) {
            cameraPos[0] = x; cameraPos[1] = y;
            setHighlight((short) (x - width - viewPos[0]), (short) (y - height - viewPos[1]), (short)(width << 1), (short)(height << 1));
            showHighlight = true; // highlighting the rectangle around the position is enough for this one
        } else {
            // draw a grey outline of the other open end
            g.setColor(64, 64, 64);
            g.setClip(0, 0, 480, 320);
            g.drawRect(x - width - viewPos[0], y - height - viewPos[1], width << 1, height << 1);
        }
    }
    
    /**
     * Draws the chain of tiles leading away from the opening piece, turning after each segment,
     * and marks the open end where the selected piece can be placed.
     * @param tile First piece of the chain
     * @param leftward True for the chain on the left side of the opening piece
     * @param g Graphics object corresponding to the virtual screen
     */
    void drawChain(DominoTile tile, boolean leftward, Graphics g) {
        // Builds each chain as a clockwise spiral from the board centre (240, 160). The left chain
        // runs left, up, right, down, left; the right chain runs right, down, left, up, right. x
        // and y are board coordinates of the current piece's centre.
        int startDir = (leftward)? 3 : 1;
        int y = 160;
        // segmentLeft counts the pieces still to place before the next turn, taken from
        // chainLengths in order.
        int dirCount = 0, segmentLeft = chainLengths[dirCount];
        // Starts 8 pixels from the centre, at the edge of the 16-pixel-wide vertical opening
        // piece.
        int x = 240 + ((leftward)? -8 : 8);
        while (true) {
            // directions: 0 up, 1 right, 2 down, 3 left
            int dir = (dirCount + startDir) % 4;
            // Doubles lie across the line of travel, so their half-length along it is 8 instead of
            // 16.
            boolean flipped = ((tile != null) && tile.isDouble());
            boolean vertical = ((dir == 0) || (dir == 2)) ^ flipped;
            boolean shiftBack = (dir == 1) || (dir == 2);
            int step = (flipped)? 8 : 16;
            // Advances half a piece to the centre of this piece; the second switch below advances
            // the other half to its far end.
            switch(dir) {
                case 0:
                    y -= step;
                    break;
                case 1:
                    x += step;
                    break;
                case 2:
                    y += step;
                    break;
                case 3:
                    x -= step;
                    break;
            }
            // In the right chain, pieces travelling up or left have their sides swapped; in the
            // left chain, pieces travelling right or down do.
            boolean reversed = leftward ^ !shiftBack;
            int halfWidth = (vertical)? 8 : 16;
            int halfHeight = (vertical)? 16 : 8;
            // Past the last piece, x and y are the centre of a non-double piece at the open end.
            // That point is stored as the camera target for that side.
            if(tile == null) {
                // open end of the chain
                if (leftward && canPlaceLeft) {
                    cameraBeforeLeft[0] = (short)x;
                    cameraBeforeLeft[1] = (short)y;
                    drawCursorRect(g, (short)x, (short)y, (short)halfWidth, (short)halfHeight, 1 == dragSide);
                } else if (!leftward && canPlaceRight) {
                    cameraBeforeRight[0] = (short)x;
                    cameraBeforeRight[1] = (short)y;
                    drawCursorRect(g, (short)x, (short)y, (short)halfWidth, (short)halfHeight, 2 == dragSide);
                }
                return;
            }
            drawPieceAt(g, x - halfWidth - viewPos[0], y - halfHeight - viewPos[1], (vertical)? 1 : 0, tile, reversed);
            switch(dir) {
                case 0:
                    y -= step;
                    break;
                case 1:
                    x += step;
                    break;
                case 2:
                    y += step;
                    break;
                case 3:
                    x -= step;
                    break;
            }
            // turn at the end of a segment, unless the next piece is a double
            if ((--segmentLeft <= 0) && ((tile.next == null) || (!tile.next.isDouble()))) {
                segmentLeft = chainLengths[++dirCount];
                // Every turn is clockwise. The point moves back against the old direction and
                // towards the new one: by 8 pixels, or by the half-sizes after a double. For
                // example, travelling right it shifts 8 left and 8 down before the first downward
                // piece.
                if (flipped) {
                    x += (shiftBack)? -halfWidth : halfWidth;
                    y += (dir < 2)? halfHeight : -halfHeight;
                } else {
                    x += (shiftBack)? -8 : 8;
                    y += (dir < 2)? 8 : -8;
                }
            }
            tile = tile.next;
        }
    }

    /**
     * Sets the position and dimensions of the highlight rectangle
     * @param left Position from the left edge
     * @param top Position from the top edge
     * @param width Width of the highlight
     * @param height Height of the highlight
     */
    void setHighlight(short left, short top, short width, short height) {
        highlightRect[0] = left;
        highlightRect[1] = top;
        highlightRect[2] = width;
        highlightRect[3] = height;
    }

    /**
     * Translates a key press into an action and tracks held arrow keys for camera panning
     * @param keyCode Key identifier passed to the MIDP framework
     */
    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        pressedAction = 0;
        // Arrow game actions and keypad digits 4, 6, 2, 8 and 5 map to the same codes. When
        // several checks match, the last one sets pressedAction.
        if((action == LEFT) || (keyCode == '4')) {
            pressedAction = 1; // left
            leftHeld = true;
        }
        if((action == RIGHT) || (keyCode == '6')) {
            pressedAction = 2; // right
            rightHeld = true;
        }
        if((action == UP) || (keyCode == '2')) {
            pressedAction = 3; // up
            upHeld = true;
        }
        if((action == DOWN) || (keyCode == '8')) {
            pressedAction = 4; // down
            downHeld = true;
        }
        if((action == FIRE) || (keyCode == '5'))
            pressedAction = 5; // fire
        if(keyCode == -6)
            pressedAction = 7; // left soft key
        if(keyCode == -7)
            pressedAction = 8; // right soft key
        // Only recognised keys queue an action; run() handles it on its next tick.
        if (pressedAction != 0)
            inputPending = true;
    }
    
    /**
     * Repeats the last action while a key is held
     * @param keyCode Key identifier passed to the MIDP framework
     */
    protected void keyRepeated(int keyCode) {
        inputPending = true;
    }
    
    /**
     * Stops camera panning in the released direction
     * @param keyCode Key identifier passed to the MIDP framework
     */
    protected void keyReleased(int keyCode) {
        // Clears the held flags that panCamera reads; no action is queued.
        int action = getGameAction(keyCode);
        if((action == LEFT) || (keyCode == '4')) {
            pressedAction = 1;
            leftHeld = false;
        }
        if((action == RIGHT) || (keyCode == '6')) {
            pressedAction = 2;
            rightHeld = false;
        }
        if((action == UP) || (keyCode == '2')) {
            pressedAction = 3;
            upHeld = false;
        }
        if((action == DOWN) || (keyCode == '8')) {
            pressedAction = 4;
            downHeld = false;
        }
    }

    /**
     * Reacts to keys pressed according to the current screen state, including:<BR>
     * <UL>
     * <LI>selecting pieces
     * <LI>scrolling through the hand
     * <LI>confirming or cancelling a drop
     * <LI>pausing the game
     * </UL>
     */
    private void handleKeyAction() {
        try {
            switch (mode)
            {
                case 96:
                    // handle menu navigation
                    if (pressedAction == 5) // select menu item
                    {
                        // Menu item 1 resumes the game; item 0 saves it in full and returns to the
                        // session screens.
                        if(MenuRenderer.getSelected() == 1)
                            mode = 97;
                        if (MenuRenderer.getSelected() == 0)
                        {
                            mode = 98;
                            session.setScreen((byte) 0);
                            saveGame(0);
                            pauseMenuAllowed = false;
                            if(session.themeIndex == 1)
                                GameScreen.sound.playLoop("theme");
                        }
                    } else if (pressedAction == 7) // leave the menu
                        mode = 97;
                    else
                        MenuRenderer.handleKey(pressedAction);
                    inputPending = false;
                    break;

                case 98:
                    // pass all keys to the game session
                    inputPending = false;
                    // Session flags are checked after each key. dirty saves names and options,
                    // nameSubmitted starts a game, scoreSaved resumes a saved game if there is
                    // one, and quitRequested ends the thread loop.
                    session.handleKey(pressedAction);
                    if (session.dirty)
                    {
                        saveGame(1);
                        session.dirty = false;
                    }
                    if(session.nameSubmitted)
                    {
                        if (GameScreen.sound != null)
                            GameScreen.sound.stop();
                        startNewGame();
                        session.nameSubmitted = false;
                    }
                    else if(session.scoreSaved)
                    {
                        loadGame(true);
                        session.scoreSaved = false;
                    }
                    else if(session.quitRequested)
                        finished = true;
                    break;

                default:
                    // left soft key opens the pause menu
                    if(pauseMenuAllowed && (pressedAction == 7)) {
                        MenuRenderer.setMenu(LanguageMenuCanvas.languageStrings[50], promptChoices, true, true);
                        mode = 96;
                        break;
                    }
                    
                    // update based on the current screen state
                    switch (screenState) {
                        case 0: // start
                            if (pressedAction != 5)
                                handleHandKeys();
                            break;
                        case 2: // PickUp Piece / Draw Piece
                            if (pressedAction == 5) {
                                // on "Draw End" button, check whether the boneyard is empty
                                if (onEndButton)
                                {
                                    if (model.remaining == 0) // if the boneyard is empty, pass the turn
                                    {
                                        // Against the AI, a pass always leads to the AI's turn;
                                        // against a person, a blocked board ends the round.
                                        model.nextPlayer();
                                        if (session.firstPlayer == 1)
                                            screenState = 8; // go to AI move and press A to continue
                                        else if (model.isBlocked())
                                            finishRound();
                                        else
                                            screenState = 7; // human turn, press A to continue
                                        
                                    }
                                    else // if the boneyard is not empty
                                    {
                                        model.drawToHand();
                                        // Jumps to the page holding the drawn piece, which is the
                                        // last one: 9 tiles give page (9 - 1) >> 2 = 2. An empty
                                        // hand would give -1, hence the guard.
                                        handPage = (byte)((model.hands[model.turn].size() - 1) >> 2);
                                        if (handPage < 0)
                                            handPage = 0;
                                    }
                                } else if(helpButtonSelected)
                                    helpVisible = !helpVisible;
                                else {
                                    // then look for a selected card
                                    if (model.hands[model.turn].size() > (handPage << 2) + (sideCursor << 2) + handCursor)
                                    {
                                        // sideCursor is always 0 outside handleHandKeys' up and
                                        // down handling, so this index is handPage * 4 +
                                        // handCursor.
                                        selectedPiece = ((DominoTile) model.hands[model.turn].elementAt((handPage << 2) + (sideCursor << 2) + handCursor));
                                        canPlaceLeft = model.canPlayOn(selectedPiece, true);
                                        if(canPlaceLeft)
                                            dragSide = 1;
                                        // When both ends accept the piece, the right end is
                                        // preselected because it is checked last.
                                        canPlaceRight = model.canPlayOn(selectedPiece, false);
                                        if(canPlaceRight)
                                            dragSide = 2;
                                        // A piece neither end accepts is dropped, and the turn
                                        // stays in state 2.
                                        if(canPlaceLeft || canPlaceRight) {
                                            screenState = 3; // drop a piece
                                        }
                                        else
                                            selectedPiece = null;
                                    }
                                }
                                selectionChanged = true;
                                handDirty = true;
                            } else {
                                handleHandKeys();
                            }
                            inputPending = false;
                            break;
                        case 3: // placing the selected piece
                            showHighlight = true;
                            if (pressedAction == 5)
                            {
                                placeSelectedPiece();
                                if((session.themeIndex == 1))
                                    GameScreen.sound.play("domino");
                            } else
                                handleHandKeys();
                            inputPending = false;
                            break;
                        case 4:
                            screenState = 2;
                            break;
                        case 5: // Ended Game
                            // Fire is ignored while the round-end banner shows; run() clears it
                            // after 3 seconds.
                            if (pressedAction == 5)
                                if(!roundEnding) {
                                    session.setScreen((byte) 0);
                                    mode = 98;
                                    inputPending = false;
                                    pauseMenuAllowed = false;
                                } else
                                    inputPending = false;
                            break;
                        case 7: // PressAtoContinue Me
                            if (pressedAction == 5) // if the fire key is pressed
                            {
                                // The player's turn starts with the cursor on the first tile of
                                // page 0 and help closed.
                                handCursor = sideCursor = handPage = 0;
                                onEndButton = false;
                                helpButtonSelected = false;
                                helpVisible = false;
                                screenState = 2;
                                selectionChanged = true;
                                handDirty = true;
                                inputPending = false;
                                showHighlight = false;
                                blinkOn = true;
                                dragSide = 0;
                            } else
                                handleHandKeys();
                            break;
                        case 8: // PressAtoContinue AI
                            if (pressedAction == 5) // if the fire key is pressed
                            {
                                model.playAiMove();
                                // The immediate paint runs the restoreCamera step while
                                // screenState is still 8, so the selection is cleared before the
                                // turn passes.
                                restoreCamera = true;
                                repaint();
                                serviceRepaints();
                                if((session.themeIndex == 1))
                                    GameScreen.sound.play("piecemove");
                                if (model.isBlocked())
                                    finishRound();
                                else
                                {
                                    screenState = 7;
                                    model.nextPlayer();
                                    selectionChanged = true;
                                }
                            } else
                                handleHandKeys();
                            inputPending = false;
                            break;
                    }
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Plays the selected piece on the chosen end and passes the turn
     */
    private void placeSelectedPiece() {
        if(dragSide == 1)
            model.playTile(selectedPiece, true);
        else if(dragSide == 2)
            model.playTile(selectedPiece, false);
        if((session.themeIndex == 1))
            GameScreen.sound.play("piecemove");
        showHighlight = false;
        handCursor = sideCursor = handPage = 0;
        // The turn passes before the blocked check, and the next state follows from the new turn.
        model.nextPlayer();
        // after each play you have to check for end of round
        if (model.isBlocked())
            finishRound();
        else if (session.firstPlayer == 0)
            screenState = 7;
        else if (session.firstPlayer == 1)
        {
            // Against the AI, player 0 is the person, so any other turn goes to the AI state.
            if (model.turn != 0)
                screenState = 8;// AITurn
            else
                screenState = 7;			
        }
        selectedPiece = null;
        canPlaceRight = canPlaceLeft = false;
        dragSide = 0;
        selectionChanged = true;
        handDirty = true;
    }

    /**
     * Moves the camera up, down, left, or right with the corresponding arrow press
     */
    private void panCamera() {
        // Each held arrow moves the camera 20 pixels. Vertically it may go handHeight past the
        // board bottom; clampCamera still keeps the view inside the board.
        if(upHeld) cameraPos[1] -= 20;
        if(downHeld) cameraPos[1] += 20;
        if(leftHeld) cameraPos[0] -= 20;
        if(rightHeld) cameraPos[0] += 20;
        if(cameraPos[0] < 0) cameraPos[0] = 0;
        if(cameraPos[0] > 480) cameraPos[0] = 480;
        if(cameraPos[1] < 0) cameraPos[1] = 0;
        if(cameraPos[1] > 320 + handHeight)
            cameraPos[1] = (short)(320 + handHeight);
    }

    /**
     * Reacts to key presses during a turn
     */
    private void handleHandKeys() {
        try {
            switch(screenState) {
                case 2: // pick up or draw
                    if(helpVisible) {
                        // while help is shown the arrows pan the camera
                        panCamera();
                    } else {
                        if (pressedAction == 3) { // previous page
                            sideCursor--;
                            if (sideCursor < 0) {
                                if (handPage > 0)
                                    handPage--;
                                sideCursor = 0;
                            }
                        }
                        // Down moves to the next page only if that page holds a tile, then pulls
                        // the cursor back onto its last tile. With 6 tiles and the cursor at
                        // column 3, page 1 shows 2 tiles, so the cursor lands on column 1.
                        if (pressedAction == 4) { // next page
                            sideCursor++;
                            if (sideCursor ==  1) {
                                if (model.hands[model.turn].size() > (handPage << 2) + 4)
                                    handPage++;
                                sideCursor = 0;
                            }
                            if (handCursor < 4) {
                                if (model.hands[model.turn].size() <= (handPage << 2) + (sideCursor << 2) + handCursor)
                                    handCursor = (byte) (model.hands[model.turn].size() - ((handPage << 2) + (sideCursor << 2)) - 1);
                            }
                        }
                        // handCursor 0 to 3 are the four hand columns, 4 is the help button and 5
                        // the draw/end button. Left from the end button lands on help; from help
                        // it goes to the last tile on the page.
                        if (pressedAction == 1) {
                            handCursor--;
                            if (handCursor == 4) {
                                onEndButton = false;
                                helpButtonSelected = true;
                            }
                            if ((handCursor < 4) && (handCursor >= 0)) {
                                helpButtonSelected = false;
                                if (model.hands[model.turn].size() <= (handPage << 2) + (sideCursor << 2) + handCursor) {
                                    handCursor = (byte)(model.hands[model.turn].size() - ((handPage << 2) + (sideCursor << 2)) - 1);
                                }
                            }
                            // don't let the cursor leave "onscreen" graphical positions
                            if (handCursor < 0)
                                handCursor = 0;
                        }
                        // Right past the last tile on the page skips to the help button, then to
                        // the end button.
                        if (pressedAction == 2) {
                            handCursor++;
                            if (handCursor >= 5) {
                                handCursor = 5;
                                onEndButton = true;
                                helpButtonSelected = false;
                            } else {
                                if (handCursor > 3) // ends
                                    handCursor = 4;
                                else if (model.hands[model.turn].size() <= (handPage << 2) + (sideCursor << 2) + handCursor)
                                    handCursor = 4;
                                if (handCursor == 4)
                                    helpButtonSelected = true;
                            }
                        }
                    }
                    handDirty = true;
                    break;
                case 3: // choosing the end to place on
                    if (pressedAction == 1)
                    {
                        // Left and right switch ends only when the other end accepts the selected
                        // piece.
                        if (dragSide == 2) {
                            if(canPlaceLeft)
                                dragSide = 1;
                        } else if (dragSide == 1) {
                            if(canPlaceRight)
                                dragSide = 2;
                        }
                    }
                    if (pressedAction == 2)
                    {
                        if (dragSide == 1) {
                            if(canPlaceRight)
                                dragSide = 2;
                        } else if (dragSide == 2) {
                            if(canPlaceLeft)
                                dragSide = 1;
                        }
                    }

                    if (pressedAction == 4) // cancel placing
                    {
                        screenState = 2;
                        dragSide = 0;
                        selectedPiece = null;

                        canPlaceLeft = canPlaceRight = false;
                        showHighlight = false;
                        blinkOn = true;
                    }
                    handDirty = true;
                    selectionChanged = true;
                    break;
            }
        } catch(Exception ex) {
        }
    }

    /**
     * Restores the turn state and the camera to their defaults.
     */
    private void resetRound() {
        handCursor = sideCursor = handPage = 0;
        onEndButton = false;
        helpButtonSelected = false;
        helpVisible = false;
        selectedPiece = null;
        canPlaceLeft = canPlaceRight = false;
        dragSide = 0;

        cameraPos[0] = 240;
        cameraPos[1] = 160;
        
        showHighlight = false;
        blinkOn = false;
       
        screenState = 2;
        pauseMenuAllowed = false;
        // humanPlayer is 0 after every reset; only a loaded game sets it otherwise.
        humanPlayer = 0;
    }

    /**
     * Starts a new game
     */
    public void startNewGame() 
    {
        resetRound();
        // Against another person the game opens on the press-to-continue screen; against the AI
        // the opening state depends on whose turn follows the deal.
        if(session.firstPlayer == 0)
        {
            humanPlayer = 0;
            model.deal();
            model.nextPlayer();
            screenState = 7;
            mode = 97;
            pauseMenuAllowed = true;
            needsRedraw = true;
        } 
        else if (session.firstPlayer == 1)
        {
            humanPlayer = 0;
            model.deal();
            model.nextPlayer();
            if (model.turn == humanPlayer)
                screenState = 7;
            else
                screenState = 8;
            pauseMenuAllowed = true;
            mode = 97;
            needsRedraw = true;
        }
        model.phase = session.modeIndex;
    }

    /**
     * Saves information about this game to a record store.
     * The caller specifies what is stored using the argument, as follows:
     *
     * <ul>
     *  <li>0 - Names, options and scores, plus the full state of the current game
     *  <li>1 - Names, options and scores only
     *  <li>2 - Names, options and scores, marking that there is no saved game
     * </ul>
     *
     * @param option Which information to store
     */
    public void saveGame(int option)
    {
        int i;
        // Record layout (590 bytes): 0-15 and 16-31 names, 33 mode, 34 wins, 38 losses, 46 human
        // player, 47 turn, 48 firstPlayer, 49-51 opening, right end and left end, 52-499 one
        // 16-byte record per tile, 500-527 and 528-555 the two hands, 556 boneyard count, 557-570
        // pip counts, 571 saved-game flag.
        byte[] buffer = new byte[590];
        // The old record is read first so that fields this option does not rewrite keep their
        // values, such as the game state when option is 1.
        if (!GameScreen.readRecord("Dominoes", buffer))
        {
            for (i = 0; i < buffer.length; i++)
                buffer[i] = 0;
        }
        for (i = 0; i < 16; i++) // clear the first name field
            buffer[0 + i] = 0;
        // Each char is narrowed to its low 8 bits.
        for (i = 0; i < session.playerNames[0].length(); i++) // 16 bytes per name
            buffer[0 + i] = (byte)session.playerNames[0].charAt(i);
        // Against the AI the second name field keeps whatever the record held.
        if (session.firstPlayer == 0)
        {
            for (i = 0; i < 16; i++) // clear the second name field
                buffer[16 + i] = 0;
            for (i = 0; i < session.playerNames[1].length(); i++)
                buffer[16 + i] = (byte)session.playerNames[1].charAt(i);
        }
        // sound options
        GameScreen.saveSoundOption(session.themeIndex == 1);
        buffer[33] = session.modeIndex;
        GameScreen.writeInt(34, session.wins, buffer);
        GameScreen.writeInt(38, session.losses, buffer);

        if (0 == option)
        {
            buffer[46] = humanPlayer;
            buffer[47] = (byte)model.turn;
            buffer[48] = session.firstPlayer;

            // opening piece and both ends of the chain
            buffer[49] = (byte)((model.opening.left * 10) + model.opening.right);
            buffer[50] = (byte)((model.rightEnd.left * 10) + model.rightEnd.right);
            buffer[51] = (byte)((model.leftEnd.left * 10) + model.leftEnd.right);

            buffer[556] = (byte)model.remaining;
            
            // 28 tiles of 16 bytes fill offsets 52 to 499, just before the first hand.
            for (i = 0; i < 28; i++)
                writePieceRecord(buffer, i, model.tiles[i]);
            
            // hands
            for (i = 0; i < model.hands[0].size(); i++)
            {
                DominoTile piece = (DominoTile)model.hands[0].elementAt(i);
                buffer[500 + i] = (byte)((piece.left * 10) + piece.right);
                buffer[500 + i + 1] = (byte)0xff;
            }

            for (i = 0; i < model.hands[1].size(); i++)
            {
                DominoTile piece = (DominoTile)model.hands[1].elementAt(i);
                buffer[528 + i] = (byte)((piece.left * 10) + piece.right);
                buffer[528 + i + 1] = (byte)0xff;
            }
            // pip counts
            for (int hand = 0; hand < 2; hand++)
            {
                for (i = 0; i < 7; i++)
                    buffer[557 + (hand * 7) + i] = (byte)model.pipCounts[hand][i];
            }
            // saveflag for this current game
            buffer[571] = 1;
        } else if ( 2 == option ) {
            // marking there's no save file so you have to start a new game
            buffer[571] = 0;
        }

        GameScreen.writeRecord("Dominoes", buffer, 590);
    }
    
    /**
     * Writes one 16-byte tile record at 52 + 16 * index: 0 state, 1 next, 2 prev, 3 own code, 4-7
     * rank, 8-11 placement, 12 side, 13 player, 15 placed flag. Byte 14 is not written, and a
     * missing neighbour is stored as 0xff.
     */
    void writePieceRecord(byte[] buffer, int index, DominoTile p)
    {
        buffer[52 + (16 * index) + 0] = p.state;
        buffer[52 + (16 * index) + 1] = (p.next == null) ? (byte)0xff : (byte)((p.next.left * 10) + p.next.right);
        buffer[52 + (16 * index) + 2] = (p.prev == null) ? (byte)0xff : (byte)((p.prev.left * 10) + p.prev.right);
        buffer[52 + (16 * index) + 3] = (byte)((p.left * 10) + p.right);
        GameScreen.writeInt(52 + (16 * index) + 4, p.rank, buffer);
        GameScreen.writeInt(52 + (16 * index) + 8, p.placement, buffer);
        buffer[52 + (16 * index) + 12] = p.side;
        buffer[52 + (16 * index) + 13] = p.player;
        buffer[52 + (16 * index) + 15] = (p.placed) ? (byte)1 : (byte)0;
    }
    
    /**
     * Loads names, options and scores from the record store, or sets defaults if there is none.<BR>
     * <BR>
     * When the argument is true, a saved game is restored if there is one;
     * otherwise the new game screen is shown.
     * @param readRecords True to restore a saved game
     */
    private void loadGame(boolean readRecords) {
        int i, ii;
        byte hand;
        boolean loadingGame;
        byte[] buffer = new byte[590];
        // Without a record, defaults are set and the session's first screen is shown.
        if(!GameScreen.readRecord("Dominoes", buffer)) {
            session.playerNames[0] = "Alex";
            session.playerNames[1] = "Robin";

            session.themeIndex = (GameScreen.isSoundOn()) ? (byte)1 : (byte)0;
            session.modeIndex = 1;

            session.wins = 0;
            session.losses = 0;
            session.setScreen((byte) 0);
            return;
        }

        StringBuffer nameBuffer = new StringBuffer(8);
        // Zero bytes are skipped rather than ending the name; the result is then trimmed.
        for (hand = 0; hand < 16; hand++)
        {
            if (0 != buffer[0 + hand])
                nameBuffer.append((char)buffer[0 + hand]);
        }
        session.playerNames[0] = nameBuffer.toString().trim();
        nameBuffer.delete(0, nameBuffer.length());
        
        for (hand = 0; hand < 16; hand++)
        {
            if (0 != buffer[16 + hand])
                nameBuffer.append((char)buffer[16 + hand]);
        }
        session.playerNames[1] = nameBuffer.toString().trim();
        nameBuffer.delete(0, nameBuffer.length());
        // reading back sound options
        session.themeIndex = (GameScreen.isSoundOn()) ? (byte)1 : (byte)0;
        session.modeIndex = buffer[33];
        session.wins = GameScreen.readInt(34, buffer);
        session.losses = GameScreen.readInt(38, buffer);

        // Byte 571 is 1 only after a full save (option 0); finishRound clears it with option 2.
        loadingGame = (0 != buffer[571]);
        
        // From the constructor readRecords is false, so only names, options and scores are loaded.
        if (readRecords && loadingGame) // restore the saved game
        {
            // The round state and model are reset before the stored values overwrite them.
            resetRound();
            model.reset();

            humanPlayer = buffer[46];
            model.turn = buffer[47];
            session.firstPlayer = buffer[48];
            model.remaining = buffer[556];

            // Tile links are restored before the hands and the chain ends, all through findTile
            // with the stored code.
            for (i = 0; i < 28; i++)
                readPieceRecord(buffer, i);

            hand = 0;
            // Stops at the marker or after 28 entries, whichever comes first.
            for(ii = 0; (ii < 28) && (hand == 0); ++ii) {
                // The 0xff marker reads back as -1 because Java bytes are signed.
                byte currentSet = buffer[500 + ii];
                if (currentSet == -1) { // end of hand marker
                    hand = 1;
                }
                else
                    model.addToHand(0, model.findTile((currentSet / 10), (currentSet % 10)));
            }
            hand = 0;
            for(ii = 0; (ii < 28) && (hand == 0); ++ii) {
                byte currentSet = buffer[528 + ii];
                if (currentSet == -1) { // end of hand marker
                    hand = 1;
                }
                else
                    model.addToHand(1, model.findTile((currentSet / 10), (currentSet % 10)));
            }
            // pip counts
            for (hand = 0; hand < 2; hand++)
            {
                for (i = 0; i < 7; i++)
                    model.pipCounts[hand][i] = buffer[557 + (hand * 7) + i];
            }
            model.rightEnd = model.findTile(buffer[50] / 10, buffer[50] % 10);
            model.leftEnd = model.findTile(buffer[51] / 10, buffer[51] % 10);
            model.opening = model.findTile(buffer[49] / 10, buffer[49] % 10);
            model.phase = session.modeIndex;
             
            // continue on the game
            if ((session.firstPlayer == 1))
            {
                if (model.turn != humanPlayer)
                    screenState = 8;//AITurn
                else screenState = 7;
            }
            else
                screenState = 7;// Human turn ok
            mode = 97;
            if (GameScreen.sound != null)
                GameScreen.sound.stop();
            pauseMenuAllowed = true;
            needsRedraw = true;
        } else if (readRecords) {
            session.setScreen((byte) 0);
            handDirty = true;
        }
    }

    void readPieceRecord(byte[] buffer, int index)
    {
        // Decodes the tile code in byte 3: 64 gives 64 / 10 = 6 and 64 % 10 = 4.
        DominoTile tile = model.findTile((buffer[52 + (16 * index) + 3] / 10), (buffer[52 + (16 * index) + 3] % 10));
        tile.left = (byte)(buffer[52 + (16 * index) + 3] / 10);
        tile.right = (byte)(buffer[52 + (16 * index) + 3] % 10);
        tile.state = buffer[52 + (16 * index) + 0];

        // A stored 0xff leaves the link as model.reset left it.
        if (buffer[52 + (16 * index) + 1] != (byte)0xff)
            tile.next = model.findTile((buffer[52 + (16 * index) + 1] / 10), (buffer[52 + (16 * index) + 1] % 10));
        
        if (buffer[52 + (16 * index) + 2] != (byte)0xff)
            tile.prev = model.findTile((buffer[52 + (16 * index) + 2] / 10), (buffer[52 + (16 * index) + 2] % 10));
        
        tile.rank = GameScreen.readInt(52 + (16 * index) + 4, buffer);
        tile.placement = GameScreen.readInt(52 + (16 * index) + 8, buffer);
        tile.side = buffer[52 + (16 * index) + 12];
        tile.player = buffer[52 + (16 * index) + 13];
        tile.placed = (buffer[52 + (16 * index) + 15] == 1);
    }
    
    /**
     * Ends the round: the banner, then the end screen; against the phone the result is counted
     */
    void finishRound() {
        // run() clears roundEnding 3 seconds after roundEndTime; until then the banner shows and
        // fire is ignored.
        roundEnding = true;
        needsRedraw = true;
        roundEndTime = System.currentTimeMillis();
        screenState = 5;
        pauseMenuAllowed = false;
        // Wins and losses are counted only against the AI.
        if (session.firstPlayer == 1)
        {
            if(humanPlayer == model.getWinner())
            {
                if((session.themeIndex == 1))
                    GameScreen.sound.play("victory");
                session.wins++;
            }
            else if (model.getWinner() != -1) // a blocked round with no winner is a draw
                session.losses++;
        }
        // Option 2 clears the saved-game flag, so a finished round cannot be resumed.
        saveGame(2);
    }
}
