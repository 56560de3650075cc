/*
 * Runs a checkers game on a Nokia full-screen canvas. A game thread started in the constructor
 * loops roughly every 30 ms: it applies recorded key presses through handleInput, animates a
 * moving piece, refreshes an off-screen back buffer and repaints. Key callbacks only store a key
 * code and set inputPending, and the shared flags phase, screen, moveState, refreshPending and
 * repaintNeeded carry state between these steps. A move goes from startMove through
 * advanceAnimation frames to completeMove, which updates the Board, continues jump chains and
 * hands the turn over through a timed announcement (phase 6). A computer move arrives through
 * onAiMoveReady, and names, settings, score and a resumable game are kept in one 133-byte record
 * named "Checkers".
 */
package com.dradavex.Checkers;

import com.LanguageMenuCanvas;
import com.dradavex.BoardGames.BoardgamesNokiaS60MIDlet;
import com.dradavex.BoardGames.GameScreen;
import com.dradavex.BoardGames.MenuRenderer;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable for its own game thread, which the constructor starts only after every field
 * it reads has been set up.
 */
public class CheckersCanvas extends FullCanvas implements Runnable {
    private Thread gameThread;
    private Board board;
    private ComputerPlayer opponent;
    private MIDlet midlet;
    /**
     * Both sizes are read once, when the instance is built, and every layout value below is
     * derived from them.
     */
    private final int screenWidth = getWidth();
    private final int screenHeight = getHeight();
    private final int cellSize = 22;
    private final int pieceSize = 24;
    /**
     * Centres the 8×8 board of 22-pixel cells (176 px). For example, a 176×208 screen gives boardX
     * = 0 and boardY = (208 - 176) / 2 = 16.
     */
    private int boardX = (screenWidth - 8 * cellSize) / 2;
    private int boardY = (screenHeight - 8 * cellSize) / 2;
    private Image bannerImage = null; // win/lose banner sprite
    /**
     * loadStep and loadTotal drive the progress bar that paint draws until imagesLoaded is true;
     * loadImages sets loadTotal to 4, one step per image.
     */
    byte loadStep = 0;
    byte loadTotal = 5;
    private Image piecesImage = null; // checkers pieces sprite sheet
    private Image pointerImage = null; // selection cursor sprite
    private Image watermarkImage = null; // middle tile watermark sprite
    private Image spareImage = null;
    private Graphics backGraphics = null;
    private Image backBuffer = null;
    /**
     * Flat list of column,row pairs that ends at a -1 entry. Paint and nextJumpIndex walk it two
     * entries at a time until they reach that entry.
     */
    private byte[] jumpTargets; // current move destinations
    private byte[] cursor = new byte[]{4, 5}; // cursor position {col, row}
    private byte[] selected = new byte[]{0, 0}; // selected piece position
    private byte[] captured = new byte[]{0, 0}; // square of the piece captured by the current jump
    private byte[] moveFrom = new byte[]{-1, -1}; // transient: piece start position
    private byte[] moveTo = new byte[]{-1, -1}; // transient: piece end position
    /**
     * Set by startMove to the full move distance in pixels, then moved one animStep toward zero
     * each frame. Paint subtracts it from the destination square's position.
     */
    private short animX = 0; // animation x offset from destination (pixels)
    private short animY = 0; // animation y offset from destination (pixels)
    /**
     * Pixels per frame on each axis, so a one-square move (22 px) lasts about 23 frames.
     */
    private byte animStep = 1;
    private boolean blinkOn = false;
    private byte blinkCounter = 0;
    public byte phase = 0; // game phase: 0 = waiting for the opponent, 1 = choosing a piece,
    // 2 = choosing a destination, 4 = game over, 5 = continuing a jump, 6 = turn announcement
    private Move pendingChain = null; // remaining jumps of the computer's move
    private Move spareChain = null;
    private byte humanSide = 1; // side played by the first player
    /**
     * Always even, because nextJumpIndex returns 0 or current + 2.
     */
    private byte jumpIndex = 0; // index of the next move target for the cursor
    /**
     * Set by keyPressed and keyRepeated on the event thread, and cleared by the game loop only
     * after handleInput has consumed pendingKey.
     */
    public boolean inputPending = false;
    /**
     * Asks the next loop pass to call redrawSquares, so that board changes made by completeMove or
     * doneThinking reach the back buffer.
     */
    private boolean refreshPending = false;
    private boolean repaintNeeded = false;
    private boolean pieceSelected = false;
    private boolean isJump = false;
    private boolean finished = false;
    /**
     * Key code set by the key callbacks: 1 left, 2 right, 3 up, 4 down, 5 fire, 7 key code -6, 8
     * key code -7; 0 means no key.
     */
    public byte pendingKey = 0;
    /**
     * Chooses what paint draws: 0 is the MenuRenderer pause menu over the board, 2 is the
     * GameScreen session screen, and any other value (startGame uses 1) is the board itself, drawn
     * according to phase.
     */
    public byte screen = 0;
    /**
     * 3 means no animation is running. startMove sets 2, and completeMove sets 3 again when the
     * move or jump chain ends.
     */
    private byte moveState = 3;
    boolean imagesLoaded = false;
    /**
     * Only while this is true does the -6 soft key open the pause menu. It is set when a game
     * starts or resumes and cleared when the game ends or is left.
     */
    boolean pauseMenuAllowed = false;
    
    /**
     * Absolute System.currentTimeMillis deadline, shared by the crowning banner (victoryPending)
     * and the phase 6 turn announcement.
     */
    long timeout;
    /**
     * Set by completeMove when a man reaches a king square. While it is true, phase 6 shows the
     * banner instead of the turn message.
     */
    boolean victoryPending = false;
    boolean resultShown = false;
    int moveCount = 0;
    byte lastMove;
    public static final byte textStyle = MenuRenderer.altFontMode;
    
    String[] columnLabels = new String[]{"0", "1", "2", "3", "4", "5", "6", "7"};
    /**
     * Options for the pause menu. In handleInput, fire on entry 0 saves the game and leaves it,
     * and fire on entry 1 goes back to the board.
     */
    String[] confirmOptions = new String[]{LanguageMenuCanvas.languageStrings[2], LanguageMenuCanvas.languageStrings[3]};
    String[] helpTexts = new String[]{LanguageMenuCanvas.languageStrings[73], LanguageMenuCanvas.languageStrings[74],
            LanguageMenuCanvas.languageStrings[75], LanguageMenuCanvas.languageStrings[76],
            LanguageMenuCanvas.languageStrings[77], LanguageMenuCanvas.languageStrings[78],
            LanguageMenuCanvas.languageStrings[79], LanguageMenuCanvas.languageStrings[80],
            LanguageMenuCanvas.languageStrings[81], LanguageMenuCanvas.languageStrings[82],
            LanguageMenuCanvas.languageStrings[83], LanguageMenuCanvas.languageStrings[84],
            LanguageMenuCanvas.languageStrings[85], LanguageMenuCanvas.languageStrings[86],
            LanguageMenuCanvas.languageStrings[87], LanguageMenuCanvas.languageStrings[88],
            LanguageMenuCanvas.languageStrings[89], LanguageMenuCanvas.languageStrings[90],
            LanguageMenuCanvas.languageStrings[91], LanguageMenuCanvas.languageStrings[92],
            LanguageMenuCanvas.languageStrings[93], LanguageMenuCanvas.languageStrings[94],
            LanguageMenuCanvas.languageStrings[95], LanguageMenuCanvas.languageStrings[96],
            LanguageMenuCanvas.languageStrings[97]};
    /**
     * Session screen object that handles names, mode, score and sound settings. Its static sound
     * field plays every effect in this class.
     */
    private GameScreen session;
    
    
    public CheckersCanvas(MIDlet midlet) {
        super();
        this.midlet = midlet;
        // The back buffer must exist before the session and drawBoard use it. The session must
        // exist before loadGame writes player names and scores into it.
        this.board = new Board();
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        session = new GameScreen(this, LanguageMenuCanvas.languageStrings[98], screenWidth, screenHeight);
        session.setMessageLines(helpTexts);
        MenuRenderer.setScreenSize(screenWidth, screenHeight);
        // Starting opponent for side 2 at level 0. loadGame(true) replaces it when a stored game
        // is resumed.
        this.opponent = new ComputerPlayer(this, board, (byte) 2, 0);
        // With sync false, only names, mode and score come from the record, and the board is not
        // restored. With no record at all, defaults are set and the session is put on its screen
        // 0.
        loadGame(false);
        this.phase = 0;
        this.screen = 2;
        this.repaintNeeded = true;
        this.gameThread = new Thread(this);
        gameThread.start();
    }
    
    /**
     * Stops any playing sound when the canvas is hidden.
     */
    protected void hideNotify() {
        if (GameScreen.sound != null)
            GameScreen.sound.stop();
    }
    
    /**
     * Restarts the theme loop when the canvas becomes visible, except while the board itself is
     * shown (screen 1).
     */
    protected void showNotify() {
        if (screen != 1)
            if (GameScreen.isSoundOn())
                GameScreen.sound.playLoop("theme");
    }
    
    /**
     * Game thread body: load images, build the back buffer, then loop until finished, doing input,
     * animation, deferred redraws, banner and announcement timing, and painting in that order.
     * When the loop ends, sound stops and the MIDlet's menu is shown. Exceptions end the thread
     * quietly.
     */
    public void run() {
        try {
            loadImages();
            drawBoard();
            // The theme starts here only when sound is enabled (themeIndex 1) and nothing is
            // playing yet.
            if (!GameScreen.sound.playing)
                if (session.themeIndex == 1)
                    GameScreen.sound.playLoop("theme");
            while (!finished) {
                long gameResume = System.currentTimeMillis();
                // The key is acted on here, on the game thread, rather than in the event callback,
                // so board changes from input do not interleave with animation steps.
                if (inputPending) {
                    handleInput();
                    inputPending = false;
                    pendingKey = 0;
                    repaintNeeded = true;
                }
                // Each frame of a running move advances the animation. Idle frames notify this
                // monitor instead, which releases a caller blocked in onAiMoveReady only while no
                // animation is running.
                if (moveState != 3) {
                    advanceAnimation();
                    repaintNeeded = true;
                } else
                    synchronized (this) {
                        // no animation running: wake a computer move waiting for it to end
                        this.notify();
                    }
                // Runs after the animation step, so a move that completeMove just finished is
                // drawn into the back buffer in the same frame.
                if (refreshPending) {
                    redrawSquares();
                    refreshPending = false;
                    repaintNeeded = true;
                }
                // Crowning banner timing. Example: crowned at t ms, completeMove leaves the
                // deadline at t+3000. After it passes, this sets t+3000+2000, so the turn
                // announcement shows for 2 s after the banner.
                if (victoryPending && (System.currentTimeMillis() > timeout))
                {
                    timeout = System.currentTimeMillis() + 2000;
                    victoryPending = false;
                    repaintNeeded = true;
                }
                // When the announcement deadline passes with no banner, play resumes. If the side
                // to move is not humanSide and firstPlayer is non-zero, phase becomes 0 (only the
                // cursor moves), and the ComputerPlayer is started when firstPlayer is 1.
                // Otherwise phase 1 lets a player pick a piece.
                if (phase == 6) {
                    if (System.currentTimeMillis() > timeout && !victoryPending) {
                        if (board.getTurn() != humanSide
                                && 0 != session.firstPlayer) {
                            phase = 0;
                            if (session.firstPlayer == 1)
                                opponent.start();
                        } else
                            phase = 1;
                        repaintNeeded = true;
                    }
                }
                // serviceRepaints makes paint finish before the next pass changes the state it
                // reads.
                if (repaintNeeded) {
                    repaint();
                    serviceRepaints();
                    repaintNeeded = false;
                }
                // Pads each pass to about 30 ms. For example, a 12 ms pass then waits 18 ms on
                // this object's monitor.
                long frameTime = System.currentTimeMillis() - gameResume;
                if (frameTime < 30) {
                    synchronized (this) {
                        this.wait(30 - frameTime);
                    }
                } else {
                    Thread.yield();
                }
            }
            // Reached once finished is set by a quit request, an image-load failure or a failed
            // jump-list lookup.
            if (GameScreen.sound != null)
                GameScreen.sound.stop();
            try {
                ((BoardgamesNokiaS60MIDlet) midlet).showMenu();
            } catch (Exception _e) {
            }
        } catch (Exception cx) {
        }
    }
    
    /**
     * Loads the four sprite sheets in order and repaints the progress bar after each one. Any
     * exception sets finished, so the game loop does not run.
     */
    private void loadImages() {
        try {
            imagesLoaded = false;
            loadTotal = 4;
            loadStep = 0;
            piecesImage = Image.createImage("/res/checkers.png");
            loadStep++;
            repaint();
            serviceRepaints();
            
            pointerImage = Image.createImage("/res/checkerpointer.png");
            loadStep++;
            repaint();
            serviceRepaints();
            
            bannerImage = Image.createImage("/res/wls.png");
            loadStep++;
            repaint();
            serviceRepaints();
            
            watermarkImage = Image.createImage("/res/MBwaterMark.png");
            loadStep++;
            repaint();
            serviceRepaints();
            
            imagesLoaded = true;
        } catch (Exception ix) {
            finished = true;
            System.gc();
        }
    }
    
    /**
     * Until the images are loaded, only the progress bar is drawn. Example: width 176 with
     * loadTotal 4 gives 44 px per loaded image.
     */
    protected void paint(Graphics graphics) {
        if (!imagesLoaded) {
            graphics.setColor(0x000000);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xFF2040);
            graphics.fillRect(0, screenHeight - 40, (screenWidth / loadTotal) * loadStep, 40);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(LanguageMenuCanvas.languageStrings[37], 4, screenHeight - 35, Graphics.LEFT | Graphics.TOP);
            return;
        }
        // Screens 0 and 2 draw their own content over the back buffer. Any other screen value
        // falls through to the board drawing chosen by phase.
        switch (screen) {
            case 0:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                MenuRenderer.paintMenu(graphics);
                return;
            case 2:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                session.drawScreen(graphics);
                return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch (phase) {
            // Game-over screen. humanWon stays true unless the computer side won, so in a
            // two-player game either named winner gets the same banner patch.
            case 4:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x00005C);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
                graphics.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
                String title = "";
                boolean humanWon = true;
                if (board.winner() == humanSide) {
                    title = session.playerNames[0] + " " + LanguageMenuCanvas.languageStrings[48];
                } else if (session.firstPlayer == 1) {
                    title = LanguageMenuCanvas.languageStrings[47];
                    humanWon = false;
                } else {
                    title = session.playerNames[1] + " " + LanguageMenuCanvas.languageStrings[48];
                }
                // The banner sheet is used as a 2×2 grid of equal patches. The clip shows one
                // quarter, and offsetX picks the left patch of the top row when humanWon and the
                // right patch otherwise.
                int patchWidth = bannerImage.getWidth() >> 1;
                int patchHeight = bannerImage.getHeight() >> 1;
                int offsetX = -patchWidth;
                if (humanWon) {
                    offsetX = 0;
                }
                graphics.setClip((screenWidth - patchWidth) >> 1, (screenHeight - patchHeight) >> 1, patchWidth,
                        patchHeight);
                graphics.drawImage(bannerImage, ((screenWidth - patchWidth) >> 1) + offsetX,
                        (screenHeight - patchHeight) >> 1, Graphics.LEFT | Graphics.TOP);
                // An extra caption, chosen by the win or loss, is drawn only when the language
                // index is non-zero.
                if (LanguageMenuCanvas.selectedIndex != 0) {
                    if (humanWon) {
                        MenuRenderer.drawText(graphics, LanguageMenuCanvas.languageStrings[136], screenWidth >> 1,
                                ((screenHeight - patchHeight) >> 1) + 110, true, MenuRenderer.latinMode);
                    } else {
                        MenuRenderer.drawText(graphics, LanguageMenuCanvas.languageStrings[137], screenWidth >> 1,
                                ((screenHeight - patchHeight) >> 1) + 110, true, MenuRenderer.latinMode);
                    }
                }
                MenuRenderer.drawText(graphics, LanguageMenuCanvas.languageStrings[46], 0,
                        ((screenHeight - patchHeight) >> 1) - 20, true, textStyle);
                MenuRenderer.drawText(graphics, title, 0,
                        ((screenHeight - patchHeight) >> 1) + patchHeight + 4, true, textStyle);
                if (board.isResigned())
                    MenuRenderer.drawText(graphics, LanguageMenuCanvas.languageStrings[100], 0,
                            (screenHeight >> 2) + 55, true, textStyle);
                MenuRenderer.drawText(graphics, LanguageMenuCanvas.languageStrings[38], 0, screenHeight - 10, true,
                        MenuRenderer.latinMode);
                return;
            // Turn announcement. While victoryPending, the bottom-left banner patch is shown
            // (drawn patchHeight higher so the bottom row falls in the clip); otherwise the board
            // is shown with the name of the side to move.
            case 6:
                if (victoryPending) {
                    patchWidth = bannerImage.getWidth() >> 1;
                    patchHeight = bannerImage.getHeight() >> 1;
                    graphics.setClip((screenWidth - patchWidth) >> 1, (screenHeight - patchHeight) >> 1, patchWidth,
                            patchHeight);
                    graphics.drawImage(bannerImage, (screenWidth - patchWidth) >> 1,
                            ((screenHeight - patchHeight) >> 1) - patchHeight, Graphics.LEFT | Graphics.TOP);
                    if (LanguageMenuCanvas.selectedIndex != 0)
                        MenuRenderer.drawText(graphics, LanguageMenuCanvas.languageStrings[139], screenWidth >> 1,
                                ((screenHeight - patchHeight) >> 1) + 110, true, MenuRenderer.latinMode);
                } else {
                    graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                    String message = "";
                    if (board.getTurn() == humanSide) {
                        message = session.playerNames[0] + LanguageMenuCanvas.languageStrings[42];
                    } else if (session.firstPlayer == 1) {
                        message = LanguageMenuCanvas.languageStrings[40];
                    } else {
                        message = session.playerNames[1] + LanguageMenuCanvas.languageStrings[42];
                    }
                    MenuRenderer.drawMessage(graphics, message, textStyle);
                }
                return;
            // Play phases: the back buffer holds the board as it stands in Board, and every
            // overlay below is drawn per frame into clipped 22-pixel squares.
            case 0:
            case 1:
            case 2:
            case 5:
                graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                // During an animation, Board still holds the piece on its start square
                // (completeMove moves it at the end). So its start square, and the captured square
                // while blinkOn, are covered with the empty tile that drawBoard uses where row and
                // column parity differ.
                if (moveState != 3) {
                    int placeX;
                    int placeY;
                    int spriteOffset;
                    if (isJump) {
                        if (blinkOn) {
                            placeX = captured[0] * cellSize + boardX;
                            placeY = captured[1] * cellSize + boardY;
                            // The four centre squares show a quarter of the watermark instead of a
                            // tile. For captured (4,3), x shifts left by half the watermark width
                            // and y by 0, selecting its top-right quarter. The +1 matches
                            // drawBoard's placement.
                            if ((captured[0] == 3 && (captured[1] == 3 || captured[1] == 4))
                                    || (captured[0] == 4 && (captured[1] == 3 || captured[1] == 4))) {
                                graphics.setClip(placeX + 1, placeY, cellSize, cellSize);
                                graphics.drawImage(watermarkImage,
                                        placeX - (captured[0] - 3) * (watermarkImage.getWidth() >> 1) + 1, placeY
                                                - (captured[1] - 3) * (watermarkImage.getHeight() >> 1),
                                        Graphics.LEFT | Graphics.TOP);
                            } else {
                                graphics.setClip(placeX, placeY, cellSize, cellSize);
                                graphics.drawImage(piecesImage, placeX - cellSize, placeY,
                                        Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                    placeX = moveFrom[0] * cellSize + boardX;
                    placeY = moveFrom[1] * cellSize + boardY;
                    if ((moveFrom[0] == 3 && (moveFrom[1] == 3 || moveFrom[1] == 4))
                            || (moveFrom[0] == 4 && (moveFrom[1] == 3 || moveFrom[1] == 4))) {
                        graphics.setClip(placeX + 1, placeY, cellSize, cellSize);
                        graphics.drawImage(watermarkImage,
                                placeX - (moveFrom[0] - 3) * (watermarkImage.getWidth() >> 1) + 1, placeY
                                        - (moveFrom[1] - 3) * (watermarkImage.getHeight() >> 1),
                                Graphics.LEFT | Graphics.TOP);
                    } else {
                        graphics.setClip(placeX, placeY, cellSize, cellSize);
                        graphics.drawImage(piecesImage, placeX - cellSize, placeY, Graphics.LEFT | Graphics.TOP);
                    }
                    // Draws the moving piece at the destination minus the remaining offset.
                    // Example: (2,5) to (3,4) starts with animX 22 and animY -22, so the first
                    // frame draws it exactly on the start square.
                    int onScreenX = moveTo[0] * cellSize + boardX - animX;
                    int onScreenY = moveTo[1] * cellSize + boardY - animY;
                    // Colour and king state are read from moveFrom because Board has not applied
                    // the move yet. Sheet column 1 is for colour 1 and column 0 for any other; row
                    // 1 holds men and row 2 holds kings.
                    byte movingPiece = board.colorAt(moveFrom[0], moveFrom[1]);
                    spriteOffset = movingPiece == 1 ? 1 : 0;
                    graphics.setClip(onScreenX, onScreenY, cellSize, cellSize);
                    if (board.isKing(moveFrom[0], moveFrom[1])) {
                        graphics.drawImage(piecesImage, onScreenX - spriteOffset * cellSize,
                                onScreenY - 2 * cellSize, Graphics.LEFT | Graphics.TOP);
                    } else {
                        graphics.drawImage(piecesImage, onScreenX - spriteOffset * cellSize, onScreenY - cellSize,
                                Graphics.LEFT | Graphics.TOP);
                    }
                }
                // The selected square gets the column-1 tile from sheet row 3, with the piece
                // redrawn on top. Each target square gets the column-0 tile from row 3.
                if (pieceSelected) {
                    graphics.setColor(0x00FF00);
                    graphics.setClip(selected[0] * cellSize + boardX, selected[1] * cellSize + boardY, cellSize,
                            cellSize);
                    graphics.drawImage(piecesImage, selected[0] * cellSize + boardX - cellSize,
                            selected[1] * cellSize + boardY - 3 * cellSize, Graphics.LEFT | Graphics.TOP);
                    byte selectedColor = board.colorAt(selected[0], selected[1]);
                    int sheetColumn = selectedColor == 1 ? 1 : 0;
                    int selectedX = selected[0] * cellSize + boardX;
                    int selectedY = selected[1] * cellSize + boardY;
                    graphics.setClip(selectedX, selectedY, cellSize, cellSize);
                    if (board.isKing(selected[0], selected[1])) {
                        graphics.drawImage(piecesImage, selectedX - sheetColumn * cellSize, selectedY - 2 * cellSize,
                                Graphics.LEFT | Graphics.TOP);
                    } else {
                        graphics.drawImage(piecesImage, selectedX - sheetColumn * cellSize, selectedY - cellSize,
                                Graphics.LEFT | Graphics.TOP);
                    }
                    graphics.setColor(0xFF00FF);
                    if (jumpTargets[0] != -1)
                        for (int target = 0; jumpTargets[target] != -1; target += 2) {
                            graphics.setClip(jumpTargets[target] * cellSize + boardX,
                                    jumpTargets[target + 1] * cellSize + boardY, cellSize, cellSize);
                            graphics.drawImage(piecesImage, jumpTargets[target] * cellSize + boardX, jumpTargets[
                                    target + 1] * cellSize + boardY - 3 * cellSize, Graphics.LEFT | Graphics.TOP);
                        }
                }
                // A two-pixel frame marks the cursor when it is on a piece of the side to move, in
                // one colour if that piece has a move and another if it has none.
                if (board.colorAt(cursor[0], cursor[1]) == board.getTurn()) {
                    if (board.hasMoveFrom(cursor[0], cursor[1]))
                        graphics.setColor(0x00FF80);
                    else
                        graphics.setColor(0xFF0080);
                    graphics.drawRect(cursor[0] * cellSize + boardX, cursor[1] * cellSize + boardY, cellSize - 1,
                            cellSize - 1);
                    graphics.drawRect(cursor[0] * cellSize + boardX - 1, cursor[1] * cellSize + boardY - 1, cellSize + 1,
                            cellSize + 1);
                }
                // The pointer sheet is cut into 24-pixel frames: frame 2 while waiting (phase 0),
                // frame 1 while a piece is selected, frame 0 otherwise. The last two are placed 2
                // px right and 4 px up.
                if (pointerImage != null) {
                    int cursorX = boardX + cursor[0] * cellSize;
                    int cursorY = boardY + 6 + cursor[1] * cellSize;
                    graphics.setClip(cursorX, cursorY, 24, 24);
                    if (phase == 0) {
                        graphics.drawImage(pointerImage, cursorX - 2 * pieceSize, cursorY, Graphics.LEFT | Graphics.TOP);
                    } else if (pieceSelected) {
                        graphics.setClip(cursorX + 2, cursorY - 4, 24, 24);
                        graphics.drawImage(pointerImage, cursorX + 2 - pieceSize, cursorY - 4,
                                Graphics.LEFT | Graphics.TOP);
                    } else {
                        graphics.setClip(cursorX + 2, cursorY - 4, 24, 24);
                        graphics.drawImage(pointerImage, cursorX + 2, cursorY - 4, Graphics.LEFT | Graphics.TOP);
                    }
                }
                MenuRenderer.drawText(graphics, LanguageMenuCanvas.languageStrings[39], 4, screenHeight - 10,
                        false, MenuRenderer.latinMode);
                return;
        }
    }
    
    /**
     * Rebuilds the whole back buffer: a vertical gradient whose blue level equals y up to 255,
     * then every board tile, the centre watermark and all pieces. It has to run after loadImages,
     * and again whenever the board is replaced.
     */
    private void drawBoard() {
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        for (int y = 0; y < screenHeight; y++) {
            backGraphics.setColor(0, 0, y < 255 ? y : 255);
            backGraphics.drawLine(0, y, screenWidth, y);
        }
        int drawX = boardX;
        int drawY = boardY;
        for (byte row = 0; row < 8; row++) {
            for (byte col = 0; col < 8; col++) {
                if (row != 3 || col != 3 && col != 4) // if it wasn't the center square
                    if (row != 4 || col != 3 && col != 4) {
                        backGraphics.setClip(drawX, drawY, cellSize, cellSize);
                        // Tile column = (row & 1) ^ (col & 1). For example, row 0, col 1 gives 1,
                        // so it takes the second tile of sheet row 0.
                        backGraphics.drawImage(piecesImage, drawX - (row & 1 ^ col & 1) * cellSize, drawY - 0,
                                Graphics.LEFT | Graphics.TOP);
                    }
                if (row == 3 && col == 3) {
                    // the watermark covers the four center squares
                    backGraphics.setClip(drawX + 1, drawY, cellSize * 2, cellSize * 2);
                    backGraphics.drawImage(watermarkImage, drawX + 1, drawY, Graphics.LEFT | Graphics.TOP);
                }
                // Pieces are drawn after the watermark so the four centre pieces sit on top of it.
                byte pieceType = board.colorAt(col, row);
                if (pieceType != 0) {
                    backGraphics.setClip(drawX, drawY, cellSize, cellSize);
                    int spriteColumn = pieceType == 1 ? 1 : 0;
                    if (board.isKing(col, row)) {
                        backGraphics.drawImage(piecesImage, drawX - spriteColumn * cellSize,
                                drawY - 2 * cellSize, Graphics.LEFT | Graphics.TOP);
                    } else {
                        backGraphics.drawImage(piecesImage, drawX - spriteColumn * cellSize, drawY - cellSize,
                                Graphics.LEFT | Graphics.TOP);
                    }
                }
                drawX += cellSize;
            }
            drawY += cellSize;
            drawX = boardX;
        }
    }
    
    /**
     * Updates only what a finished move changed in the back buffer: the centre watermark with its
     * pieces, the vacated and captured squares, and the destination piece. It reads moveFrom,
     * moveTo, captured and isJump, so it must run before startMove overwrites them.
     */
    private void redrawSquares() {
        // Subtraction binds before the shift, so this is (screenWidth - watermark width) >> 1,
        // centring the watermark on the screen.
        int watermarkX = screenWidth - watermarkImage.getWidth() >> 1;
        int watermarkY = screenHeight - watermarkImage.getHeight() >> 1;
        backGraphics.setClip(watermarkX + 1, watermarkY, watermarkImage.getWidth(), watermarkImage.getHeight());
        backGraphics.drawImage(watermarkImage, watermarkX + 1, watermarkY, Graphics.LEFT | Graphics.TOP);
        for (int r = 3; r < 5; r++) {
            for (int c = 3; c < 5; c++) {
                int drawX = c * cellSize + boardX;
                int drawY = r * cellSize + boardY;
                byte pieceType = board.colorAt((byte) c, (byte) r);
                if (pieceType != 0) {
                    int spriteColumn = pieceType == 1 ? 1 : 0;
                    backGraphics.setClip(drawX, drawY, cellSize, cellSize);
                    if (board.isKing((byte) c, (byte) r)) {
                        backGraphics.drawImage(piecesImage, drawX - spriteColumn * cellSize,
                                drawY - 2 * cellSize, Graphics.LEFT | Graphics.TOP);
                    } else {
                        backGraphics.drawImage(piecesImage, drawX - spriteColumn * cellSize,
                                drawY - cellSize, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
        // Squares outside the centre block are blanked with the empty tile. A centre square was
        // already restored by the watermark redraw above.
        if ((moveFrom[0] != 3 || (moveFrom[1] != 3) && (moveFrom[1] != 4))
                && (moveFrom[0] != 4 || (moveFrom[1] != 3) && (moveFrom[1] != 4))) {
            int drawX = moveFrom[0] * cellSize + boardX;
            int drawY = moveFrom[1] * cellSize + boardY;
            backGraphics.setClip(drawX, drawY, cellSize, cellSize);
            backGraphics.drawImage(piecesImage, drawX - cellSize, drawY, Graphics.LEFT | Graphics.TOP);
        }
        if ((captured[0] != 3 || (captured[1] != 3) && (captured[1] != 4))
                && (captured[0] != 4 || (captured[1] != 3) && (captured[1] != 4))) {
            if (isJump) {
                int drawX = captured[0] * cellSize + boardX;
                int drawY = captured[1] * cellSize + boardY;
                backGraphics.setClip(drawX, drawY, cellSize, cellSize);
                backGraphics.drawImage(piecesImage, drawX - cellSize, drawY, Graphics.LEFT | Graphics.TOP);
                isJump = false;
            }
        }
        // The destination piece comes from Board after the move, so a piece crowned by this move
        // is drawn as a king.
        int animationX = moveTo[0] * cellSize + boardX;
        int animationY = moveTo[1] * cellSize + boardY;
        byte animationPieceType = board.colorAt(moveTo[0], moveTo[1]);
        int animationSpriteColumn = animationPieceType == 1 ? 1 : 0;
        backGraphics.setClip(animationX, animationY, cellSize, cellSize);
        if (board.isKing(moveTo[0], moveTo[1])) {
            backGraphics.drawImage(piecesImage, animationX - animationSpriteColumn * cellSize,
                    animationY - 2 * cellSize, Graphics.LEFT | Graphics.TOP);
        } else {
            backGraphics.drawImage(piecesImage, animationX - animationSpriteColumn * cellSize,
                    animationY - cellSize, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    /**
     * Runs on the event thread and only translates the key. A later test overrides an earlier one,
     * and unknown keys leave pendingKey 0 with no input flagged.
     */
    protected void keyPressed(int keyCode) {
        int gameKey = getGameAction(keyCode);
        pendingKey = 0;
        if ((gameKey == LEFT) || (keyCode == KEY_NUM4))
            pendingKey = 1;
        if ((gameKey == RIGHT) || (keyCode == KEY_NUM6))
            pendingKey = 2;
        if ((gameKey == UP) || (keyCode == KEY_NUM2))
            pendingKey = 3;
        if ((gameKey == DOWN) || (keyCode == KEY_NUM8))
            pendingKey = 4;
        if ((gameKey == FIRE) || (keyCode == KEY_NUM5)) // 5 key
            pendingKey = 5;
        if (keyCode == -6)
            pendingKey = 7; // left soft key
        if (keyCode == -7)
            pendingKey = 8;
        if (pendingKey != 0)
            inputPending = true;
    }
    
    /**
     * Same mapping as keyPressed, so holding a key repeats cursor steps, target cycling or fire.
     */
    protected void keyRepeated(int keyCode) {
        int gameKey = getGameAction(keyCode);
        pendingKey = 0;
        if ((gameKey == LEFT) || (keyCode == KEY_NUM4))
            pendingKey = 1;
        if ((gameKey == RIGHT) || (keyCode == KEY_NUM6))
            pendingKey = 2;
        if ((gameKey == UP) || (keyCode == KEY_NUM2))
            pendingKey = 3;
        if ((gameKey == DOWN) || (keyCode == KEY_NUM8))
            pendingKey = 4;
        if ((gameKey == FIRE) || (keyCode == KEY_NUM5)) // 5 key
            pendingKey = 5;
        if (keyCode == -6)
            pendingKey = 7; // left soft key
        if (keyCode == -7)
            pendingKey = 8;
        if (pendingKey != 0)
            inputPending = true;
    }
    
    /**
     * Advances the piece animation by one frame and blinks the capture marker.
     */
    private void advanceAnimation() {
        // Finishes the move once both offsets lie in [-animStep, animStep), which with step 1
        // means 0 or -1. Example: 22 and -22 reach 0,0 after 22 frames, and the next frame calls
        // completeMove.
        if ((animX < animStep) && (animX >= ((byte) (-animStep))) && (animY < animStep) && (animY >= ((byte) (-animStep)))) {
            animX = 0;
            animY = 0;
            completeMove();
        }
        // Each axis moves one step toward zero. An axis already at 0 gets +animStep, so it sways
        // between 0 and 1 until the other axis finishes.
        byte stepX = (animX > 0) ? ((byte) (-animStep)) : (animStep);
        byte stepY = (animY > 0) ? ((byte) (-animStep)) : (animStep);
        animX += stepX;
        animY += stepY;
        // The capture marker toggles every 5 frames, about 150 ms at the loop's pacing.
        blinkCounter = (byte) ((blinkCounter + 1) % 5);
        if (blinkCounter == 0)
            blinkOn = !blinkOn;
    }
    
    /**
     * Sets up the animation for one step or one jump and puts the game in phase 0, so input only
     * moves the cursor until completeMove picks the next phase.
     */
    private void startMove(byte from_col, byte from_row, byte to_col, byte to_row) {
        byte jump = (byte) (to_col - from_col);
        // A column distance above 1 means a jump, and the captured piece is on the midpoint.
        // Example: (2,5) to (4,3) captures (3,4).
        isJump = ((jump < 0) ? ((byte) (-jump)) : jump) > 1;
        if (isJump) {
            captured[0] = (byte) ((from_col + to_col) / 2);
            captured[1] = (byte) ((from_row + to_row) / 2);
        }
        pieceSelected = false;
        moveFrom[0] = from_col;
        moveFrom[1] = from_row;
        moveTo[0] = to_col;
        moveTo[1] = to_row;
        animX = (short) ((moveTo[0] - moveFrom[0]) * cellSize);
        animY = (short) ((moveTo[1] - moveFrom[1]) * cellSize);
        moveState = 2; // last: the game thread animates the move from here
        phase = 0;
        if (session.themeIndex == 1)
            GameScreen.sound.play("piecemove");
    }
    
    /**
     * Applies the finished animation to Board. It detects crowning by comparing king state before
     * and after the move, and removes a captured piece. It then either continues a jump chain or
     * switches the turn and goes to phase 4 (game over) or phase 6 (announcement). Exceptions are
     * swallowed.
     */
    private void completeMove() {
        try {
            boolean wasMan = !board.isKing(moveFrom[0], moveFrom[1]);
            board.movePiece(moveFrom[0], moveFrom[1], moveTo[0], moveTo[1]);
            boolean justBecameKing = (wasMan && board.isKing(moveTo[0], moveTo[1]));
            if (justBecameKing) {
                victoryPending = true;
                timeout = System.currentTimeMillis() + 2000;
                if (session.themeIndex == 1)
                    GameScreen.sound.play("victory");
            }
            if (isJump) {
                board.removePiece(captured[0], captured[1]);
                boolean computerCanJump = 0 != session.firstPlayer;
                
                // Jumps are continued by hand when humanSide is to move or firstPlayer is 0.
                // Otherwise the rest of the computer's chain in pendingChain is played.
                if ((board.getTurn() == humanSide) || !computerCanJump) {
                    // A piece that was just crowned ends its turn even if it could jump again.
                    if (justBecameKing || !board.hasJump(moveTo[0], moveTo[1])) {
                        // the turn ends
                    } else {
                        // the same piece must keep jumping
                        selected[0] = moveTo[0];
                        selected[1] = moveTo[1];
                        pieceSelected = true;
                        // moveState 3 stops the animation, and phase 5 forces the same piece to
                        // jump on. Its targets are listed again, and the cursor goes to the first
                        // one.
                        moveState = 3;
                        phase = 5;
                        jumpTargets = board.jumpMovesFrom(selected[0], selected[1]);
                        jumpIndex = nextJumpIndex(0);
                        refreshPending = true;
                        return;
                    }
                } else {
                    // the computer continues its jump chain
                    if (pendingChain != null) {
                        // Called now, not via refreshPending, because startMove below overwrites
                        // moveFrom, moveTo and captured, which redrawSquares needs.
                        redrawSquares();
                        Move extraMove = pendingChain;
                        pendingChain = pendingChain.getNext();
                        startMove(extraMove.from.column, extraMove.from.row, extraMove.to.column, extraMove.to.row);
                        return;
                    }
                }
            }
            // The turn switches only once the whole move, including every chained jump, is
            // complete.
            board.switchTurn();
            jumpIndex = 0;
            moveState = 3;

            if (board.isOver()) {
                phase = 4;
                pauseMenuAllowed = false;
                recordResult();
                refreshPending = true;
            } else {
                // The announcement runs for 3000 ms, unless fire in phase 6 cuts it short.
                timeout = System.currentTimeMillis() + 3000;
                phase = 6;
                refreshPending = true;
                if (session.themeIndex == 1)
                    if (!victoryPending)
                        GameScreen.sound.play("piecedrop");
            }
        } catch (Exception ex) {
        }
    }
    
    // ends the game with the given side resigning
    private void doneThinking(byte side)
    {
        // Marks the game as resigned and records the result, then shows the game-over screen once
        // the next frame's refresh has run.
        board.resign(side);
        recordResult();
        phase = 4;
        pauseMenuAllowed = false;
        refreshPending = true;
    }
    
    /**
     * Moves the cursor one square on one axis and keeps both coordinates within 0..7. At an edge
     * the key is ignored.
     */
    private void moveCursor() {
        if ((pendingKey == 1) && (cursor[0] > 0))
            cursor[0]--;
        else if ((pendingKey == 2) && (cursor[0] < 7))
            cursor[0]++;
        else if ((pendingKey == 3) && (cursor[1] > 0))
            cursor[1]--;
        else if ((pendingKey == 4) && (cursor[1] < 7))
            cursor[1]++;
        pendingKey = 0;
    }
    
    /**
     * Cycles the cursor through jumpTargets. Example: for {5,2,1,2,-1}, index 0 moves it to (5,2)
     * and returns 2, index 2 moves it to (1,2) and returns 4, and index 4 puts it back on the
     * selected piece and returns 0. Any exception, such as a null list, ends the game loop.
     */
    private byte nextJumpIndex(int current) {
        try {
            if (jumpTargets[current] == -1) {
                cursor[0] = selected[0];
                cursor[1] = selected[1];
                return 0;
            }
            cursor[0] = jumpTargets[current];
            cursor[1] = jumpTargets[current + 1];
            return (byte) (current + 2);
        } catch (Exception ex) {
            finished = true;
        }
        return 0;
    }
    
    /**
     * Acts on pendingKey for the current screen first: pause menu, session screen, then the board
     * phase.
     */
    private void handleInput() {
        switch (screen) {
            case 0: {
                if (pendingKey == 5) {
                    // On the pause menu, entry 1 resumes play. Entry 0 cancels the opponent and
                    // saves the game as resumable (stage 0) before going to the session screen.
                    if (MenuRenderer.getSelected() == 1)
                        screen = 1;
                    if (MenuRenderer.getSelected() == 0) {
                        screen = 2;
                        session.setScreen((byte) 0);
                        opponent.cancelled = true;
                        saveGame(0);
                        pauseMenuAllowed = false;
                        if (session.themeIndex == 1)
                            GameScreen.sound.playLoop("theme");
                    }
                } else
                    MenuRenderer.handleKey(pendingKey);
                return;
            }
            case 2: {
                session.handleKey(pendingKey);
                // Session changes are saved with stage 1, which keeps the stored resume flag as it
                // was.
                if (session.dirty) {
                    saveGame(1);
                    session.dirty = false;
                }
                // A submitted name starts a new game. The scoreSaved flag instead calls
                // loadGame(true), which resumes a stored game if the record flags one.
                if (session.nameSubmitted) {
                    if (GameScreen.sound != null)
                        GameScreen.sound.stop();
                    startGame();
                    session.nameSubmitted = false;
                } else if (session.scoreSaved) {
                    victoryPending = false;
                    loadGame(true);
                    session.scoreSaved = false;
                } else if (session.quitRequested)
                    finished = true;
                return;
            }
        }
        // The -6 soft key opens the pause menu over the board while a game is running.
        if (pauseMenuAllowed && pendingKey == 7) { // left soft key
            MenuRenderer.setMenu(LanguageMenuCanvas.languageStrings[50], confirmOptions,
                    true, true);
            screen = 0;
            return;
        }
        switch (phase) {
            case 0: {
                moveCursor();
                break;
            }
            case 1: {
                if (pendingKey == 5) {
                    // Only a piece of the side to move with a move can be selected. Its targets
                    // are its jumps if it has any, otherwise its steps.
                    if (board.colorAt(cursor[0], cursor[1]) == board.getTurn()) {
                        selected[0] = cursor[0];
                        selected[1] = cursor[1];
                        if (board.hasMoveFrom(selected[0], selected[1])) {
                            pieceSelected = true;
                            phase = 2;
                            if (board.hasJump(selected[0], selected[1]))
                                jumpTargets = board.jumpMovesFrom(selected[0], selected[1]);
                            else
                                jumpTargets = board.stepMovesFrom(selected[0], selected[1]);
                        } else if (GameScreen.sound != null)
                            if (session.themeIndex == 1)
                                GameScreen.sound.play("invalid");
                    }
                } else {
                    moveCursor();
                }
                break;
            }
            case 2: {
                if (pendingKey == 5) {
                    // In phase 2, every non-fire key cycles the target list, so when fire is
                    // pressed the cursor is on the selected piece (which deselects it) or on one
                    // of its targets.
                    if ((cursor[0] == selected[0]) && (cursor[1] == selected[1])) {
                        phase = 1;
                        pieceSelected = false;
                        jumpTargets = null;
                        jumpIndex = 0;
                        break;
                    }
                    startMove(selected[0], selected[1], cursor[0], cursor[1]);
                } else
                    jumpIndex = nextJumpIndex(jumpIndex);
                break;
            }
            case 4: {
                if (pendingKey == 5) {
                    session.setScreen((byte) 0);
                    screen = 2;
                    pauseMenuAllowed = false;
                }
                break;
            }
            case 5: {
                if (pendingKey == 5) {
                    // In phase 5, fire on the piece itself does nothing, so a jump chain cannot be
                    // abandoned.
                    if ((cursor[0] != selected[0]) || (cursor[1] != selected[1]))
                        startMove(selected[0], selected[1], cursor[0], cursor[1]);
                } else
                    jumpIndex = nextJumpIndex(jumpIndex);
                break;
            }
            case 6: {
                // Zeroing the deadline ends the announcement on the next pass. During a crowning
                // banner it ends the banner instead, and the announcement then runs for 2000 ms.
                if (pendingKey == 5)
                    timeout = 0;
            }
        }
    }
    
    /**
     * Receives the opponent's chosen move chain. In a game against the ComputerPlayer (firstPlayer
     * 1), the calling thread first blocks until the game loop notifies on an idle frame. A null
     * chain means that side resigns; otherwise the first link starts animating and the rest waits
     * in pendingChain for completeMove.
     */
    void onAiMoveReady(Move multijump) {
        if (session.firstPlayer == 1)
            synchronized (this) {
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                }
            }
        if (multijump == null) {
            doneThinking(opponent.getColor());
        } else {
            startMove(multijump.from.column, multijump.from.row,
                    multijump.to.column, multijump.to.row);
            if (pendingChain != null) {
                throw new java.lang.IllegalStateException(
                        "multijump should be null from doneThinking()");
            }
            pendingChain = multijump.getNext();
        }
    }
    
    /**
     * Clears Board and all animation and selection state. phase, screen and timeout are left for
     * the caller to set.
     */
    private void resetState() {
        board.reset();
        animX = animY = 0;
        blinkOn = false;
        blinkCounter = 0;
        jumpIndex = 0;
        inputPending = false;
        pieceSelected = false;
        isJump = false;
        moveState = 3;
        pauseMenuAllowed = false;
        victoryPending = false;
    }
    
    /**
     * Starts a new game: the opponent gets the session's mode as its difficulty when it plays, and
     * a 3000 ms turn announcement is shown. drawBoard rebuilds the back buffer for the fresh
     * Board.
     */
    public void startGame() {
        resetState();
        board.reset();
        if (session.firstPlayer == 1) {
            opponent.setDifficulty(session.modeIndex);
            opponent.cancelled = false;
        }
        repaintNeeded = true;
        phase = 6;
        screen = 1;
        pauseMenuAllowed = true;
        timeout = System.currentTimeMillis() + 3000;
        drawBoard();
        repaint();
        serviceRepaints();
    }
    
    /**
     * Writes the 133-byte record. Bytes 0-15 and 16-31 hold the two names, byte 33 the mode, 34
     * and 38 the wins and losses, and 46-50 the sides and piece counts. Bytes 51-114 hold the
     * grid, row by row, and byte 115 is the resume flag. Stage 0 saves the game and sets the flag,
     * stage 2 clears it, and other stages keep the stored value.
     */
    public void saveGame(int stage) {
        byte[] data = new byte[133];
        // Starting from the stored record keeps bytes this call does not write, such as the second
        // name in games against the computer.
        if (!GameScreen.readRecord("Checkers", data))
            for (int c = 0; c < data.length; c++)
                data[c] = 0;
        for (int c = 0; c < 16; c++) // clear the first name field
            data[0 + c] = 0;
        // Each char is stored as its low 8 bits in a zero-padded field.
        for (int c = 0; c < session.playerNames[0].length(); c++)
            data[0 + c] = (byte) session.playerNames[0].charAt(c);
        if (0 == session.firstPlayer) {
            for (int c = 0; c < 16; c++) // clear the second name field
                data[16 + c] = 0;
            for (int c = 0; c < session.playerNames[1].length(); c++)
                data[16 + c] = (byte) session.playerNames[1].charAt(c);
        }
        GameScreen.saveSoundOption(session.themeIndex == 1);
        data[33] = session.modeIndex;
        GameScreen.writeInt(34, session.wins, data);
        GameScreen.writeInt(38, session.losses, data);
        if (0 == stage) {
            // in game, so save game state
            data[46] = humanSide;
            data[47] = board.getTurn();
            data[48] = session.firstPlayer;
            data[49] = board.player2Pieces;
            data[50] = board.player1Pieces;
            // The grid is stored row-major. Example: row 2, column 5 goes to byte 51 + 16 + 5 =
            // 72.
            for (int r = 0; r < 8; r++)
                for (int c = 0; c < 8; c++)
                    data[51 + r * 8 + c] = board.grid[r][c];
            data[115] = 1;
        } else if (2 == stage) {
            // game finished, so there is no game to resume
            data[115] = 0;
        }
        GameScreen.writeRecord("Checkers", data, 133);
    }
    
    /**
     * Reads the record. With no record, defaults are set whatever sync is. With sync true and a
     * resume flag set, the stored game is rebuilt, with a new Board and a new ComputerPlayer for
     * the side opposite humanSide; with sync true and no flag, the session screen 0 is shown.
     */
    private void loadGame(boolean sync) {
        byte[] data = new byte[133];
        if (!GameScreen.readRecord("Checkers", data)) {
            session.playerNames[0] = "Casey";
            session.playerNames[1] = "Jordan";
            session.modeIndex = 1;
            session.wins = 0;
            session.losses = 0;
            session.setScreen((byte) 0);
            session.themeIndex = GameScreen.isSoundOn() ? (byte) 1 : 0;
            return;
        }
        StringBuffer buf = new StringBuffer(8);
        // Zero bytes are skipped and the result trimmed, so the 16-byte field padding does not end
        // up in the names.
        for (int i = 0; i < 16; i++) // first player's name
            if (data[0 + i] != 0)
                buf.append((char) data[0 + i]);
        session.playerNames[0] = buf.toString().trim();
        buf.delete(0, buf.length());
        for (int i = 0; i < 16; i++) // second player's name
            if (data[16 + i] != 0)
                buf.append((char) data[16 + i]);
        session.playerNames[1] = buf.toString().trim();
        buf.delete(0, buf.length());
        
        session.themeIndex = GameScreen.isSoundOn() ? (byte) 1 : 0;
        session.modeIndex = data[33];
        session.wins = GameScreen.readInt(34, data);
        session.losses = GameScreen.readInt(38, data);
        if (sync && (data[115] != 0)) {
            board = new Board();
            resetState();
            humanSide = data[46];
            board.turn = data[47];
            session.firstPlayer = data[48];
            board.player2Pieces = data[49];
            board.player1Pieces = data[50];
            for (int row = 0; row < 8; row++)
                for (int col = 0; col < 8; col++)
                    board.grid[row][col] = data[51 + row * 8 + col];
            // The Board's move list is recomputed for the restored side to move, because only the
            // grid and counters are stored.
            board.legalMoves = board.movesFor(board.turn);
            opponent = new ComputerPlayer(this, board, humanSide == 2 ? (byte) 1
                    : (byte) 2, session.modeIndex);
            pauseMenuAllowed = true;
            phase = 6;
            timeout = System.currentTimeMillis() + 3000;
            screen = 1;
            // In a game against the computer, the second name is replaced by a fixed label rather
            // than the stored name.
            if (1 == session.firstPlayer)
                session.playerNames[1] = LanguageMenuCanvas.languageStrings[99];
            if (GameScreen.sound != null)
                GameScreen.sound.stop();
            drawBoard();
        } else if (sync)
            session.setScreen((byte) 0);
    }
    
    /**
     * Counts a win or a loss only in games against the computer. It then saves with stage 2, so a
     * finished game is no longer offered for resuming.
     */
    void recordResult() {
        if (session.firstPlayer == 1) {
            if (humanSide == board.winner()) {
                session.wins++;
                if (session.themeIndex == 1)
                    GameScreen.sound.play("victory");
            } else
                session.losses++;
        }
        saveGame(2);
    }
}
