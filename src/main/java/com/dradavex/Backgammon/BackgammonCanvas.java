/*
 * Runs a backgammon game on a full-screen canvas. A background thread loads six images, then loops
 * about every 30 ms: it advances the dice and delay timers, feeds the last key action into update,
 * and repaints when a frame is dirty. Key callbacks only record keyAction and actionPending, which
 * the loop consumes, so game logic and checker animation both run on the loop thread. update
 * drives a mode state machine (roll, dice animation, pick a checker, pick a target, after-move
 * check, no moves, game over) and calls the computer player on its turn. paint draws the board
 * from Board counts, and saveState and loadState keep names, statistics and an unfinished game in
 * one 128-byte record.
 */
package com.dradavex.Backgammon;

import com.LanguageMenuCanvas;
import com.dradavex.BoardGames.BoardgamesNokiaS60MIDlet;
import com.dradavex.BoardGames.GameScreen;
import com.dradavex.BoardGames.MenuRenderer;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so the constructor can start a game-loop thread on this object; the same
 * object is the monitor that run waits on between frames.
 */
public class BackgammonCanvas extends FullCanvas implements Runnable {

    /**
     * Read once at construction, so every layout value below is fixed to the size the canvas had
     * then.
     */
    public final int screenWidth = this.getWidth();
    public final int screenHeight = this.getHeight();
    /**
     * Length of the record read and written under the name Backgammon; saveState uses offsets up
     * to 110.
     */
    public final int saveSize = 128;
    /**
     * Side of one checker cell in stonesImage, whose rows are picked by player number (rows 0 and
     * 1), with row 2 drawn over a checker as the selection mark.
     */
    public final int pieceSize = 12;
    /**
     * Centres a 176 by 208 board: on a 240 by 320 screen boardX is 32 and boardY is 56, on a 176
     * by 208 screen both are 0, and smaller screens give negative origins.
     */
    public final int boardX = (screenWidth - 176) >> 1;
    public final int boardY = (screenHeight - 208) >> 1;
    public static MIDlet midlet;
    private Board game;
    private AiPlayer ai;
    private Thread loopThread;
    private Image winImage;
    /**
     * Progress counters for the loading bar that paint shows while assetsLoaded is false;
     * loadImages raises loadProgress once per image up to loadTotal.
     */
    byte loadProgress = 0;
    byte loadTotal = 6;
    private Image boardImage;
    private Image diceImage;
    private Image pipsImage;
    private Image stonesImage;
    private Image pointerImage;
    public final static byte textStyle = MenuRenderer.altFontMode;
    /**
     * State of the play state machine in update; modes 1 to 7 and 17 are painted over the board,
     * and 31 paints the session screen.
     */
    public byte mode;
    /**
     * Chooses the top-level screen in paint and update: 98 routes to the session's menu screens,
     * 96 shows the pause menu over the board, and any other value (97 during play) falls through
     * to mode.
     */
    public byte screenId;
    private int rollCount;
    boolean menuOpen = false;
    boolean assetsLoaded;
    /**
     * Only while this is true does soft key 7 open the pause menu; it is set on starting or
     * restoring a game and cleared on returning to the main menu.
     */
    boolean pauseMenuAllowed = false;
    /**
     * Last decoded key, written by the key callbacks on the UI thread and cleared by run after
     * each update; keyPressed lists its values.
     */
    public byte keyAction = 0;
    /**
     * Current node of the cursor graph; every assignment takes it from the points array.
     */
    private MoveEntry cursor;
    private MoveEntry barPoint;
    /**
     * Nine cursor nodes: the bottom centre, four board quadrants of six points each, two bar nodes
     * and two bear-off nodes, linked by the neighbour indexes set in the constructor.
     */
    private MoveEntry[] points;
    /**
     * Position 0 to 5 inside a quadrant node. All quadrant nodes share it, and it becomes a pixel
     * offset of 12 per step.
     */
    private byte cursorStep = 0;
    /**
     * Set while animateCheckerMove runs; paint then draws a floating checker at movingX, movingY,
     * and drawStack hides the top checker of movingPoint.
     */
    private boolean moving = false;
    private byte movingPlayer;
    private int movingX;
    private int movingY;
    private byte movingPoint;
    public String[] menuItems;
    public String[] helpTexts;
    /**
     * Player index (0 or 1) the human plays; the computer player is built for Board.getOpponent of
     * it.
     */
    private byte humanSide;
    /**
     * Setting this ends run's loop, which then calls release and returns to the midlet's menu.
     */
    boolean finished;
    /**
     * needsRepaint is folded into dirtyFrame only after the assets load, while dirtyFrame itself
     * is what makes run repaint.
     */
    boolean needsRepaint;
    /**
     * Raised by the key callbacks, or by tickTimers on the computer's turn; run calls update once
     * and then lowers it.
     */
    public boolean actionPending;
    boolean dirtyFrame;
    /**
     * Side whose key presses currently count; isMyTurn compares it with the board's current
     * player, and in a two-player game update flips it to follow the turn.
     */
    byte turnSide;
    /**
     * Together with selectedPoint, marks a checker picked in mode 3 that waits for a target in
     * mode 4; drawPoint uses both to highlight the source and the legal targets.
     */
    boolean pieceSelected;
    byte selectedPoint;
    private byte delayCounter;
    /**
     * Frames left in the dice-roll animation, counted down once per 83 ms tick in tickTimers;
     * reaching zero ends mode 2.
     */
    private byte diceTicks;
    /**
     * Time of the last 83 ms timer tick in tickTimers.
     */
    private long lastTickTime;
    /**
     * Start time of the current loop frame; bit 9 of it also drives the pointer blink in paint and
     * drawStack.
     */
    private long frameStart;
    private GameScreen session;

    /**
     * Builds the localized menu and help strings, the board, a first computer player and the
     * session screen. It then wires the cursor graph and restores names and statistics without
     * resuming a game. The loop thread is started last, so run sees fully built fields.
     */
    public BackgammonCanvas(MIDlet midlet) {   //constructor
        // Pause menu entries: update treats selection 0 as leaving to the main menu, which saves
        // the game, and selection 1 as resuming.
        this.menuItems = new String[]{
                    LanguageMenuCanvas.languageStrings[2],
                    LanguageMenuCanvas.languageStrings[3]
                };
        this.helpTexts = new String[]{
                    LanguageMenuCanvas.languageStrings[5],
                    LanguageMenuCanvas.languageStrings[6],
                    LanguageMenuCanvas.languageStrings[7],
                    LanguageMenuCanvas.languageStrings[8],
                    LanguageMenuCanvas.languageStrings[9],
                    LanguageMenuCanvas.languageStrings[10],
                    LanguageMenuCanvas.languageStrings[11],
                    LanguageMenuCanvas.languageStrings[12],
                    LanguageMenuCanvas.languageStrings[13],
                    LanguageMenuCanvas.languageStrings[14],
                    LanguageMenuCanvas.languageStrings[15],
                    LanguageMenuCanvas.languageStrings[16],
                    LanguageMenuCanvas.languageStrings[17],
                    LanguageMenuCanvas.languageStrings[19],
                    LanguageMenuCanvas.languageStrings[20],
                    LanguageMenuCanvas.languageStrings[21],
                    LanguageMenuCanvas.languageStrings[22],
                    LanguageMenuCanvas.languageStrings[23],
                    LanguageMenuCanvas.languageStrings[24],
                    LanguageMenuCanvas.languageStrings[25],
                    LanguageMenuCanvas.languageStrings[26],
                    LanguageMenuCanvas.languageStrings[27],
                    LanguageMenuCanvas.languageStrings[28],
                    LanguageMenuCanvas.languageStrings[29],
                    LanguageMenuCanvas.languageStrings[30],
                    LanguageMenuCanvas.languageStrings[31],
                    LanguageMenuCanvas.languageStrings[32],
                    LanguageMenuCanvas.languageStrings[33],
                    LanguageMenuCanvas.languageStrings[34],
                    LanguageMenuCanvas.languageStrings[35]
                };
        this.humanSide = 0;
        this.finished = false;
        this.needsRepaint = true;
        this.actionPending = false;
        this.dirtyFrame = false;
        this.pieceSelected = false;

        this.midlet = midlet;

        game = new Board();
        // Replaced by startNewGame and loadState with a player built for the opposite of humanSide
        // and for session.modeIndex.
        ai = new AiPlayer(game, (byte) 1, (byte) 0);

        session = new GameScreen(this, LanguageMenuCanvas.languageStrings[36], this.screenWidth,
                this.screenHeight);
        session.setMessageLines(this.helpTexts);

        MenuRenderer.setScreenSize(this.screenWidth, this.screenHeight);
        turnSide = 0;

        // Node 0 is the bottom centre where each turn's cursor starts. Nodes 1 to 4 are the
        // quadrants (kind 1), nodes 5 and 6 share the bar position (kind 3), and nodes 7 and 8 are
        // the bear-off trays (kind 4).
        points = new MoveEntry[9];
        points[0] = new MoveEntry(this, this.boardX + 84, this.boardY + 192, (byte) 2);
        points[1] = new MoveEntry(this, this.boardX + 10, this.boardY + 74, (byte) 1);
        points[2] = new MoveEntry(this, this.boardX + 98, this.boardY + 74, (byte) 1);
        points[3] = new MoveEntry(this, this.boardX + 10, this.boardY + 106, (byte) 1);
        points[4] = new MoveEntry(this, this.boardX + 98, this.boardY + 106, (byte) 1);
        points[5] = new MoveEntry(this, this.boardX + 86, this.boardY + 90, (byte) 3);  // bar
        points[6] = new MoveEntry(this, this.boardX + 86, this.boardY + 90, (byte) 3);
        points[7] = new MoveEntry(this, this.boardX + 32, this.boardY + 190, (byte) 4);  // bear
        points[8] = new MoveEntry(this, this.boardX + 140, this.boardY + 190, (byte) 4);
        // Neighbour links are indexes into points; moveCursor follows a link only when it is not
        // -1.
        points[0].up = 6;
        points[0].left = 7;
        points[0].right = 8;
        points[0].down = 5;
        // Nodes 1 and 2 are the top quadrants and 3 and 4 the bottom ones, as cursorPoint shows;
        // up and down pair 1 with 3 and 2 with 4.
        points[1].right = 5;
        points[1].down = 3;
        points[1].left = 2;
        points[1].up = 7;
        points[2].left = 5;
        points[2].down = 4;
        points[2].right = 1;
        points[2].up = 8;
        points[3].right = 6;
        points[3].down = 7;
        points[3].up = 1;
        points[3].left = 4;
        points[4].left = 6;
        points[4].down = 8;
        points[4].up = 2;
        points[4].right = 3;
        points[5].right = 2;
        points[5].down = 0;
        points[5].left = 1;
        points[6].right = 4;
        points[6].down = 0;
        points[6].left = 3;
        points[7].up = 3;
        points[7].down = 1;
        points[7].right = 0;
        points[7].left = 8;
        points[8].up = 4;
        points[8].left = 0;
        points[8].right = 7;
        points[8].down = 2;
        // The cursor starts on the bottom centre node, which names no point.
        cursor = points[0];
        barPoint = new MoveEntry(this, 0, 0, (byte) 0);

        // With false, only names, the sound setting, byte 33 and the statistics are restored; a
        // saved game is resumed only when the session later sets scoreSaved.
        loadState(false);

        mode = 1;
        screenId = 98;
        dirtyFrame = true;

        // Started after every field above is set, because run reads them at once.
        loopThread = new Thread(this);
        loopThread.start();
    }

    /**
     * True when the side to move equals turnSide, so keys drive the board; when false in a
     * computer game, update plays the computer's moves instead.
     */
    boolean isMyTurn() {
        return game.currentPlayer() == turnSide;
    }

    /**
     * Loads the six images in order on the loop thread and paints the progress bar after each one.
     * Any exception, such as a missing resource, sets finished, so run skips the game loop.
     */
    private void loadImages() {
        try {
            assetsLoaded = false;
            loadTotal = 6;
            loadProgress = 0;
            boardImage = Image.createImage("/res/BGboard.png");
            loadProgress++;
            // serviceRepaints blocks until paint has drawn this step, so the bar advances visibly
            // between slow loads.
            repaint();
            serviceRepaints();
            diceImage = Image.createImage("/res/BGdice.png");
            loadProgress++;
            repaint();
            serviceRepaints();
            pipsImage = Image.createImage("/res/BGpips.png");
            loadProgress++;
            repaint();
            serviceRepaints();
            stonesImage = Image.createImage("/res/BGstones.png");
            loadProgress++;
            repaint();
            serviceRepaints();
            pointerImage = Image.createImage("/res/BGpointer.png");
            loadProgress++;
            repaint();
            serviceRepaints();
            winImage = Image.createImage("/res/wls.png");
            loadProgress++;
            repaint();
            serviceRepaints();
            // Only from here on does paint leave the loading bar and run start ticking and
            // updating.
            assetsLoaded = true;
        } catch (Exception e) {
            finished = true;
            System.gc();
        }
    }

    /**
     * Resets the board and rebuilds the computer player for the side opposite the human with
     * session.modeIndex. It then enters mode 1 on the play screen with no checker selected and the
     * pause menu enabled.
     */
    public void startNewGame() {
        game.reset();
        ai = new AiPlayer(game, Board.getOpponent(humanSide), session.modeIndex);
        // Keys control the human's side; the computer's turns show up as isMyTurn returning false.
        turnSide = humanSide;
        dirtyFrame = true;
        mode = 1;
        screenId = 97;
        pieceSelected = false;
        pauseMenuAllowed = true;
    }

    /**
     * Stops any playing sound whenever the canvas is hidden.
     */
    protected void hideNotify() {
        if (GameScreen.sound != null) {
            GameScreen.sound.stop();
        }
    }

    /**
     * When the canvas is shown again, the looping theme restarts with sound on, except on screen
     * 97, the play screen.
     */
    protected void showNotify() {
        if (screenId != 97) {
            if (GameScreen.isSoundOn()) {
                GameScreen.sound.playLoop("theme");
            }
        }
    }

    /**
     * Each frame ticks the timers and applies at most one pending action, or runs update every
     * frame in mode 7. It then repaints if anything changed and sleeps out the rest of a 30 ms
     * frame.
     */
    public void run() {
        try {
            loadImages();
            // Starts the menu music only when the sound option (themeIndex 1) is on and nothing is
            // already playing.
            if (!GameScreen.sound.playing && this.session.themeIndex == 1) {
                GameScreen.sound.playLoop("theme");
            }
            while (!this.finished) {
                this.frameStart = System.currentTimeMillis();
                if (this.assetsLoaded) {
                    tickTimers();
                    // Mode 7 is the after-move check in update, so it runs on the next frame
                    // without waiting for a key.
                    if (actionPending || 7 == mode) {
                        update();
                        // The action is consumed here, so each key press leads to at most one
                        // update.
                        this.actionPending = false;
                        this.keyAction = 0;
                        dirtyFrame = true;
                    }
                    if (needsRepaint) {
                        needsRepaint = false;
                        dirtyFrame = true;
                    }
                }
                if (dirtyFrame) {
                    repaint();
                    serviceRepaints();
                    this.dirtyFrame = false;
                }
                // Frame budget: a frame that took 12 ms waits 18 ms, and one that took 30 ms or
                // more only yields. wait has to hold this object's monitor, hence the synchronized
                // block.
                long now = System.currentTimeMillis() - this.frameStart;
                if (30L > now) {
                    synchronized (this) {
                        this.wait(30L - now);
                    }
                } else {
                    Thread.yield();
                }
            }
            // After the loop ends, the game is saved through release and control passes to the
            // midlet's menu; errors in that step are ignored.
            if (GameScreen.sound != null) {
                GameScreen.sound.stop();
            }
            try {
                release();
                ((BoardgamesNokiaS60MIDlet) this.midlet).showMenu();
            } catch (Exception e) {
            }
        } catch (Exception e) {
            this.finished = true;
        }
    }

    /**
     * Saves with option 1, which rewrites names, sound, byte 33 and the statistics but leaves the
     * stored game bytes as they were read. It then drops the board and images so they can be
     * garbage collected.
     */
    public void release() {
        saveState(1);
        game = null;
        boardImage = null;
        diceImage = null;
        pipsImage = null;
        stonesImage = null;
        pointerImage = null;
        winImage = null;
        this.loopThread = null;
        System.gc();
    }

    /**
     * Paints in priority order: a loading bar until the assets load, then the screenId 96 and 98
     * screens, and otherwise the board for the current mode with dice, floating checker, blinking
     * cursor and mode messages.
     */
    public void paint(Graphics g) {
        if (!assetsLoaded) {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255, 32, 64);
            // The bar grows in equal steps: on a 176 pixel wide screen with 6 images each step is
            // 29 pixels, reaching 174 once all are loaded.
            g.fillRect(0, screenHeight - 40, loadProgress * (screenWidth / loadTotal), 40);
            g.setColor(255, 255, 255);
            g.drawString(LanguageMenuCanvas.languageStrings[37], 4, screenHeight - 35,
                    Graphics.LEFT | Graphics.TOP);
            return;
        }
        switch (screenId) {
            case 96:
                // In-game menu over the board
                g.setClip(0, 0, screenWidth, screenHeight);
                drawBoard(g);
                MenuRenderer.paintMenu(g);
                return;
            case 98:
                // Main menu screens
                g.setClip(0, 0, screenWidth, screenHeight);
                // Blue gradient in 2 pixel bands, one blue step per row up to 255, then flat below
                // row 255.
                for (int y = 0; y < screenHeight; y += 2) {
                    g.setColor(0, 0, ((y < 255) ? y : 255));
                    g.drawLine(0, y, screenWidth, y);
                }
                session.drawScreen(g);
                return;
            default:
                g.setClip(0, 0, screenWidth, screenHeight);
                break;
        }

        switch (mode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 17:
                drawBoard(g);

                g.setClip(0, 0, screenWidth, screenHeight);

                // While rolling, diceImage is a vertical strip of 24 by 24 frames and the clip
                // shows frame diceTicks mod 4, so ticks 10, 9, 8 and 7 show frames 2, 1, 0 and 3.
                if (diceTicks > 0) {
                    g.setClip(boardX + 76, boardY + 180, 24, 24);
                    g.drawImage(diceImage, boardX + 76, boardY + 180 - (diceTicks % 4) * 24,
                            Graphics.LEFT | Graphics.TOP);
                } else {
                    if (diceImage != null) {
                        g.setClip(boardX + 76, boardY + 180, 24, 24);
                        // At rest, frame 4 of the strip is shown and the two die values are drawn
                        // over it.
                        g.drawImage(diceImage, boardX + 76, boardY + 180 - 24 * 4,
                                Graphics.LEFT | Graphics.TOP);
                    }
                    if (pipsImage != null) {
                        g.setClip(boardX + 79, boardY + 183, 8, 8);
                        // pipsImage holds one 8 pixel cell per face value in a row; shifting the
                        // image left by (value - 1) * 8 brings that cell into the clip, so a 4
                        // shifts it by 24.
                        g.drawImage(pipsImage, boardX + 79 - ((game.getDie(0) - 1) << 3), boardY + 183,
                                Graphics.LEFT | Graphics.TOP);
                        g.setClip(boardX + 90, boardY + 191, 8, 8);
                        g.drawImage(pipsImage, boardX + 90 - ((game.getDie(1) - 1) << 3), boardY + 191,
                                Graphics.LEFT | Graphics.TOP);
                    }
                }

                // The animated checker is drawn over the board, using the stones row of its
                // player.
                if (moving) {
                    g.setClip(movingX, movingY, pieceSize, pieceSize);
                    g.drawImage(stonesImage, movingX, movingY - (movingPlayer * pieceSize),
                            Graphics.LEFT | Graphics.TOP);
                }
                // Bit 9 of the frame time flips every 512 ms, so the cursor is on for about half a
                // second and off for about half a second.
                if (((frameStart >> 9) & 1) != 0 && pointerImage != null) {
                    // Bottom-quadrant nodes raise the image 8 pixels so the pointer strip's second
                    // row shows; the column, 8 pixels per player, follows whose turn it is.
                    if (cursor == points[3] || cursor == points[4]) {
                        g.setClip(cursor.x + cursor.offset - 1, cursor.y, 8, 8);
                        g.drawImage(pointerImage, cursor.x + cursor.offset - 1 - (8 * game.currentPlayer()),
                                cursor.y - 8, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.setClip(cursor.x + cursor.offset - 1, cursor.y, 8, 8);
                        g.drawImage(pointerImage, cursor.x + cursor.offset - 1 - (8 * game.currentPlayer()),
                                cursor.y, Graphics.LEFT | Graphics.TOP);
                    }
                }
                // Mode 5 centres its footer line, and every other mode left-aligns it at x 4.
                if (5 == mode) {
                    MenuRenderer.drawText(g, LanguageMenuCanvas.languageStrings[38],
                            0, screenHeight - 10,
                            true, MenuRenderer.latinMode);
                } else {
                    MenuRenderer.drawText(g, LanguageMenuCanvas.languageStrings[39],
                            4, screenHeight - 10,
                            false, MenuRenderer.latinMode);
                }

                if (1 == mode) {
                    // In a computer game the computer's turn gets a fixed prompt; otherwise the
                    // prompt starts with the current player's name.
                    if (session.firstPlayer == 1 && game.currentPlayer() != humanSide) {
                        drawMessage(g, LanguageMenuCanvas.languageStrings[40] + "\n" +
                                LanguageMenuCanvas.languageStrings[41]);
                    } else {
                        drawMessage(g, session.playerNames[game.currentPlayer()] + LanguageMenuCanvas.languageStrings[42] +
                                "\n" + LanguageMenuCanvas.languageStrings[41]);
                    }
                }
                // Mode 6, which tickTimers chooses when the side to move has no legal move, is
                // worded the same two ways as mode 1.
                if (6 == mode) {
                    if (session.firstPlayer == 1 && game.currentPlayer() != humanSide) {
                        drawMessage(g, LanguageMenuCanvas.languageStrings[43] +
                                "\n" + LanguageMenuCanvas.languageStrings[44]);
                    } else {
                        drawMessage(g, session.playerNames[game.currentPlayer()] + LanguageMenuCanvas.languageStrings[45] +
                                "\n" + LanguageMenuCanvas.languageStrings[44]);
                    }
                }
                // winImage holds two 120 pixel panels side by side: the left one shows when the
                // human side won, and otherwise the image is drawn 120 pixels further left so the
                // right one shows.
                if (mode == 5) {
                    if (game.winner() == humanSide) {
                        g.setClip((screenWidth - 120) >> 1, (screenHeight - 120) >> 1,
                                120, 120);
                        g.drawImage(winImage, (screenWidth - 120) >> 1, (screenHeight - 120) >> 1,
                                Graphics.LEFT | Graphics.TOP);
                        if (LanguageMenuCanvas.selectedIndex != 0) {
                            MenuRenderer.drawText(g, LanguageMenuCanvas.languageStrings[136],
                                    (screenWidth >> 1), (((screenHeight - 120) >> 1) + 110),
                                    true, MenuRenderer.latinMode);
                        }
                    } else {
                        g.setClip((screenWidth - 120) >> 1, (screenHeight - 120) >> 1,
                                120, 120);
                        g.drawImage(winImage, ((screenWidth - 120) >> 1) - 120, (screenHeight - 120) >> 1,
                                Graphics.LEFT | Graphics.TOP);
                        if (LanguageMenuCanvas.selectedIndex != 0) {
                            MenuRenderer.drawText(g, LanguageMenuCanvas.languageStrings[137],
                                    (screenWidth >> 1), (((screenHeight - 120) >> 1) + 110),
                                    true, MenuRenderer.latinMode);

                        }
                    }
                    // The bottom line names game.currentPlayer(), except when the computer is
                    // current in a computer game.
                    if (session.firstPlayer == 1 && game.currentPlayer() != humanSide) {
                        MenuRenderer.drawText(g, LanguageMenuCanvas.languageStrings[46],
                                0, ((screenHeight - 120) >> 1) - 20,
                                true, BackgammonCanvas.textStyle);
                        MenuRenderer.drawText(g, LanguageMenuCanvas.languageStrings[47],
                                0, ((screenHeight - 120) >> 1) + 125,
                                true, BackgammonCanvas.textStyle);
                    } else {
                        MenuRenderer.drawText(g, LanguageMenuCanvas.languageStrings[46],
                                0, ((screenHeight - 120) >> 1) - 20,
                                true, BackgammonCanvas.textStyle);
                        MenuRenderer.drawText(g, session.playerNames[game.currentPlayer()] +
                                " " + LanguageMenuCanvas.languageStrings[48], 0,
                                ((screenHeight - 120) >> 1) + 125,
                                true, BackgammonCanvas.textStyle);
                    }
                }
                if (17 == mode) {
                    drawMessage(g, session.playerNames[1] + LanguageMenuCanvas.languageStrings[42] +
                            "\n" + LanguageMenuCanvas.languageStrings[49]);
                }
                break;
            case 31:
                session.drawScreen(g);
                break;
            default:
                break;
        }

    }

    // Draws a multi-line message box in the middle of the screen
    private void drawMessage(Graphics g, String msg) {
        int messageX = screenWidth >> 1;
        int messageY = (screenHeight >> 1) - 16;
        int borderWidth = 5;
        int lineHeight = g.getFont().getHeight();
        int start = 0;
        int lineCount = 1;
        // Counts newline characters (char 10) to get the line count, so "a\nb" gives 2.
        while (-1 != (start = msg.indexOf(10, start))) {
            lineCount++;
            start++;
        }
        int messageBoxStartX = borderWidth;
        // One spare line of height adds half a line of padding above and below; with 2 lines and a
        // 14 pixel font the box is 42 pixels tall, centred 16 pixels above the screen middle.
        int messageBoxHeight = (lineCount + 1) * lineHeight;
        int messageBoxWidth = screenWidth - messageBoxStartX - borderWidth;
        int messageBoxStartY = messageY - (messageBoxHeight >> 1);
        // Dark box with a white border
        g.setClip(0, messageBoxStartY, screenWidth, messageBoxHeight);
        g.setColor(0, 0, 32);
        g.fillRect(0, messageBoxStartY, screenWidth, messageBoxHeight);
        g.setColor(255, 255, 255);
        g.drawRect(0, messageBoxStartY, screenWidth - 1, messageBoxHeight - 1);
        // The text clip is inset by borderWidth on each side, which keeps long lines off the left
        // and right border lines.
        g.setClip(messageBoxStartX, messageBoxStartY, messageBoxWidth, messageBoxHeight);
        start = 0;
        int end = 0;
        // The first line's reference y sits half a line below the top of the box.
        int y = messageBoxStartY + (lineHeight >> 1);

        while (-1 != (end = msg.indexOf(10, start))) {
            MenuRenderer.drawText(g, msg.substring(start, end), 0, y,
                    true, BackgammonCanvas.textStyle);
            y += lineHeight;
            start = end + 1;
        }
        // Draws the part after the last newline, or the whole string when it has no newline.
        MenuRenderer.drawText(g, msg.substring(start), 0, y,
                true, BackgammonCanvas.textStyle);
    }
    // Draws the background, the board image and all checkers

    void drawBoard(Graphics g) {
        // Fills the full-screen gradient one row at a time, then centres the board image, then
        // draws the checkers over both.
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int y = 0; y < screenHeight; y++) {
            g.setColor(0, 0, ((y < 255) ? y : 255));
            g.drawLine(0, y, screenWidth, y);
        }
        if (boardImage != null) {
            g.drawImage(boardImage, (screenWidth >> 1), (screenHeight >> 1),
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        // Each position is drawn for player 1 and then player 0: -1 is the bar, 0 to 23 are the
        // points and 24 the bear-off trays.
        if (stonesImage != null) {
            drawPoint(g, (byte) -1, (byte) 1);
            drawPoint(g, (byte) -1, (byte) 0);

            for (byte i = 0; i < 24; i++) {
                drawPoint(g, i, (byte) 1);
                drawPoint(g, i, (byte) 0);
            }

            drawPoint(g, (byte) 24, (byte) 1);
            drawPoint(g, (byte) 24, (byte) 0);

        }
	}
    // Draws one player's checkers on one point (-1 is the bar, 24 is borne off)

    void drawPoint(Graphics g, byte pt, byte player) {
        // Derives every drawStack flag from shared state. Points 0 to 11 form the bottom half and
        // 24 uses the tray layout. The top checker is marked at the selected point of the side to
        // move, and the pointer marks legal targets while a checker is selected. The top checker
        // is hidden at the point the animated checker left.
        int x = pointX(pt, player);
        int y = pointY(pt, player);

        drawStack(g, x, y, game.countAt(player, pt), player,
                0 <= pt && pt < 12, 24 == pt, pieceSelected
                && selectedPoint == pt && player == game.currentPlayer(), pieceSelected
                && game.isTarget(game.currentPlayer(), pt)
                && game.currentPlayer() == player, moving && movingPoint == pt);
    }

    /**
     * Columns are 12 pixels apart: points 0 to 5 run left from x 156, 6 to 11 left from 68, 12 to
     * 17 right from 8, and 18 to 23 right from 96. So point 8 gives boardX + 44 and point 14 gives
     * boardX + 32. The bar sits at 82, and the trays at 7 for player 1 and 108 for player 0.
     */
    int pointX(byte pt, byte player) {
        if (24 == pt) {
            return boardX + ((1 == player) ? 7 : 108);
        }
        if (-1 == pt) {
            return boardX + 82;
        }
        if (pt > 11) {
            return boardX + ((pt < 18) ? 8 : 96) + (pt % 6) * 12;
        }
        return boardX + ((pt < 6) ? 156 : 68) - (pt % 6) * 12;
    }

    /**
     * Top points (12 to 23) have their base at y 20 and stack downward, and bottom points have it
     * at 146 and stack upward through stackStepY. On the bar, player 1 sits at 106 and player 0 at
     * 20; both trays share 178.
     */
    int pointY(byte pt, byte player) {
        if (24 == pt) {
            return boardY + 178;
        }
        if (-1 == pt) {
            return boardY + ((1 == player) ? 106 : 20);
        }
        return boardY + ((pt > 11) ? 20 : 146);
    }

    /**
     * Only the trays spread sideways, five checkers per row; on points and the bar every checker
     * keeps the base x.
     */
    int stackStepX(int i, int stackSize, boolean borneOff) {
        int dx = 0;
        if (borneOff) {
            dx = (i % 5) * pieceSize;
        }
        return dx;
    }

    /**
     * Packs tall stacks more tightly to fit a point: fewer than 5 checkers are 12 pixels apart, 5
     * to 9 are 6 apart and 10 or more are 3 apart, so the top of a stack of 7 sits 36 pixels out.
     * Trays step 6 pixels per row of five, so checker 7 lies 6 pixels down. Bottom-half offsets
     * are negated so those stacks grow upward.
     */
    int stackStepY(int i, int stackSize, boolean borneOff, boolean bottomHalf) {
        int dy = 0;
        if (borneOff) {
            dy = (i / 5) * pieceSize / 2;
        } else if (stackSize < 5) {
            dy = i * pieceSize;
        } else if (stackSize < 10) {
            dy = i * pieceSize / 2;
        } else {
            dy = i * pieceSize / 4;
        }
        if (bottomHalf) {
            dy = -dy;
        }
        return dy;
    }
    // Stack individual game pieces at the same point together 

    void drawStack(Graphics g, int x, int y, byte stackSize, byte player, boolean bottomHalf, boolean borneOff, boolean topSelected, boolean drawPointer, boolean emptyPointTop) {
        // Trays lay out checkers in rows and show their pointer at the matching bear-off node: 7
        // for player 1, 8 for player 0.
        if (borneOff) {
            for (int i = 0; i < stackSize; i++) {
                int l = x + stackStepX(i, stackSize, true);
                int t = y + stackStepY(i, stackSize, true, bottomHalf);
                g.setClip(l, t, pieceSize, pieceSize);
                g.drawImage(stonesImage, l, t - (player * pieceSize),
                        Graphics.LEFT | Graphics.TOP);
            }
            if (drawPointer && ((frameStart >> 9) & 1) != 0) {
                MoveEntry p = points[(player == 0) ? 8 : 7];
                g.setClip(p.x, p.y, 8, 8);
                // Shifting the image 16 pixels left brings the third 8 pixel cell of the pointer
                // strip into the clip.
                g.drawImage(pointerImage, p.x - 16, p.y,
                        Graphics.LEFT | Graphics.TOP);
            }
        } else {
            int count = stackSize;
            // While this point's top checker is animating, it is drawn only as the floating piece,
            // so one fewer checker is stacked here.
            if (emptyPointTop) {
                --count;
            }
            for (int i = 0; i < count; i++) {
                int l = x + stackStepX(i, stackSize, false);
                int t = y + stackStepY(i, stackSize, false, bottomHalf);
                g.setClip(l, t, pieceSize, pieceSize);
                g.drawImage(stonesImage, l, t - (player * pieceSize),
                        Graphics.LEFT | Graphics.TOP);

                // Row 2 of stonesImage is laid over the top checker to mark it as selected.
                if (topSelected && i + 1 == stackSize) {
                    g.drawImage(stonesImage, l, t - 2 * pieceSize,
                            Graphics.LEFT | Graphics.TOP);
                }

            }
            if (drawPointer && ((frameStart >> 9) & 1) != 0) {
                // Bottom-half pointers sit 40 pixels above the point base, with the image raised 8
                // pixels to show the strip's second row; top-half ones sit 54 pixels below the
                // base, past a four-checker stack.
                if (bottomHalf) {
                    g.setClip(x, y - 40, 8, 8);
                    g.drawImage(pointerImage, x - 16, y - 48,
                            Graphics.LEFT | Graphics.TOP);
                } else {
                    g.setClip(x, y + (4 * pieceSize + (pieceSize >> 1)), 8, 8);
                    g.drawImage(pointerImage, x - 16, y + (4 * pieceSize + (pieceSize >> 1)),
                            Graphics.LEFT | Graphics.TOP);


                }
            }
        }
    }
    // Moves the floating checker between two positions in the given number of steps

    private void animateMove(int l0, int t0, int l1, int t1, int interval) {
        // Steps once every 83 ms in a busy loop on the calling thread, so the game loop does not
        // run its frames until the leg ends.
        long timeout = 83L;
        int count = interval;
        long previous = System.currentTimeMillis();

        while (count > 0) {
            long now = System.currentTimeMillis();
            if (now - previous > timeout) {
                // Interpolates from the start toward the end as count falls. With l0 100, l1 60
                // and interval 4 the x values are 100, 90, 80 and 70. An interval of 0 skips the
                // loop, so the division is never reached.
                movingX = l1 + count * (l0 - l1) / interval;
                movingY = t1 + count * (t0 - t1) / interval;
                repaint();
                serviceRepaints();
                previous = now;
                --count;
            }
        }
    }

    /**
     * Must run before move.apply, because it reads the counts the move is about to change: the
     * moving checker is the source's top one at index fromCount - 1, and it lands in the target's
     * next free slot, index toCount. It lifts the checker to the middle row at boardY + 80, slides
     * it sideways and drops it.
     */
    private void animateCheckerMove(byte player, PendingMove move) {
        byte fromPoint = game.boardPoint(player, move.from);
        byte toPoint = game.boardPoint(player, move.to());
        byte fromCount = game.countAt(player, fromPoint);
        byte toCount = game.countAt(player, toPoint);
        int x0 = pointX(fromPoint, player) + stackStepX(fromCount - 1, fromCount, 24 == fromPoint);
        int y0 = pointY(fromPoint, player) + stackStepY(fromCount - 1, fromCount, 24 == fromPoint,
                0 <= fromPoint && fromPoint < 12);
        int x1 = pointX(toPoint, player) + stackStepX(toCount, toCount, 24 == toPoint);
        int y1 = pointY(toPoint, player) + stackStepY(toCount, toCount, 24 == toPoint,
                0 <= toPoint && toPoint < 12);
        moving = true;
        movingPlayer = player;
        movingPoint = fromPoint;
        if (session.themeIndex == 1) {
            GameScreen.sound.play("piecemove");
        }
        animateMove(x0, y0, x0, boardY + 80, 4);
        // Cleared after the lift, so the source mark and target pointers disappear while the
        // checker travels.
        pieceSelected = false;
        // One step per 4 pixels of horizontal distance: 88 pixels gives 22 steps, about 1.8 s, and
        // a distance under 4 pixels skips the slide.
        animateMove(x0, boardY + 80, x1, boardY + 80, (Math.abs(x1 - x0) >> 2));
        animateMove(x1, boardY + 80, x1, y1, 4);
        if (session.themeIndex == 1) {
            GameScreen.sound.play("piecemove");
        }
        moving = false;
        dirtyFrame = true;
        // Both flags are set so run repaints once more with the checker no longer floating.
        needsRepaint = true;
    }

    /**
     * Advances the timers once per 83 ms, about 12 times a second, apart from the 30 ms frame
     * rate. A roll of 10 ticks therefore lasts about 830 ms. When it ends, the side to move gets
     * mode 6 if it has no legal move, and otherwise mode 3 with the cursor on a bar node.
     */
    private void tickTimers() {
        long now = System.currentTimeMillis();
        if (lastTickTime + 83L < now) {
            this.dirtyFrame = true;
            lastTickTime = now;
            if (delayCounter > 0) {
                --delayCounter;
            }
            if (diceTicks > 0) {
                --diceTicks;
                if (diceTicks == 0) {
                    if (!game.hasMoves(game.currentPlayer())) {
                        mode = 6;
                        this.keyAction = 0;
                        dirtyFrame = true;
                    } else {
                        mode = 3;
                        cursor = points[5];
                        // On the computer's turn a fire action is injected, so the next frame
                        // calls update, which plays the computer's moves.
                        if (!isMyTurn() && session.firstPlayer == 1) {
                            keyAction = 5;
                            actionPending = true;
                        }
                    }
                }
            }
        }
    }

    // keyAction: 1 left, 2 right, 3 up, 4 down, 5 fire, 7 and 8 soft keys
    protected void keyPressed(int keys) {
        // The checks run in order, and a later match overwrites an earlier one. Raw key codes -6
        // and -7 become actions 7 and 8. Only one action is held, so a second key pressed before
        // run consumes the first replaces it.
        int action = getGameAction(keys);
        this.keyAction = 0;

        if (action == Canvas.LEFT || keys == Canvas.KEY_NUM4) {
            this.keyAction = 1;
        }
        if (action == Canvas.RIGHT || keys == Canvas.KEY_NUM6) {
            this.keyAction = 2;
        }
        if (action == Canvas.UP || keys == Canvas.KEY_NUM2) {
            this.keyAction = 3;
        }
        if (action == Canvas.DOWN || keys == Canvas.KEY_NUM8) {
            this.keyAction = 4;
        }
        if (action == Canvas.FIRE || keys == Canvas.KEY_NUM5) {
            this.keyAction = 5;
        }
        if (keys == -6) {
            this.keyAction = 7;
        }
        if (keys == -7) {
            this.keyAction = 8;
        }
        if (this.keyAction != 0) {
            this.actionPending = true;
        }
    }

    /**
     * Uses the same mapping as keyPressed, so holding a direction keeps moving the cursor.
     */
    protected void keyRepeated(int keys) {
        int action = getGameAction(keys);
        this.keyAction = 0;

        if (action == Canvas.LEFT || keys == Canvas.KEY_NUM4) {
            this.keyAction = 1;
        }
        if (action == Canvas.RIGHT || keys == Canvas.KEY_NUM6) {
            this.keyAction = 2;
        }
        if (action == Canvas.UP || keys == Canvas.KEY_NUM2) {
            this.keyAction = 3;
        }
        if (action == Canvas.DOWN || keys == Canvas.KEY_NUM8) {
            this.keyAction = 4;
        }
        if (action == Canvas.FIRE || keys == Canvas.KEY_NUM5) {
            this.keyAction = 5;
        }
        if (keys == -6) {
            this.keyAction = 7;
        }
        if (keys == -7) {
            this.keyAction = 8;
        }
        if (this.keyAction != 0) {
            this.actionPending = true;
        }
    }

    /**
     * Runs on the loop thread, once per pending action and on every frame in mode 7. Screens 98
     * and 96 handle the key and return first. Otherwise soft key 7 may open the pause menu, and
     * everything else goes to the mode state machine.
     */
    public void update() {
        // Screen-specific handling first
        switch (screenId) {
            case 98:
                session.handleKey(keyAction);
                // Any change the session reports is saved at once with option 1, which keeps the
                // stored game.
                if (session.dirty) {
                    saveState(1);
                    session.dirty = false;
                }
                // Only one session request is honoured per key: nameSubmitted starts a new game,
                // otherwise scoreSaved resumes the stored game, otherwise a quit ends the loop.
                if (session.nameSubmitted) {
                    if (GameScreen.sound != null) {
                        GameScreen.sound.stop();
                    }
                    startNewGame();
                    session.nameSubmitted = false;
                } else if (session.scoreSaved) {
                    loadState(true);
                    session.scoreSaved = false;
                } else if (session.quitRequested) {
                    finished = true;
                }
                return;
            case 96:
                if (keyAction == 5) {
                    if (MenuRenderer.getSelected() == 1) {
                        screenId = 97;
                    }
                    // Leaving for the main menu saves the running game with option 0, so
                    // loadState(true) can resume it.
                    if (MenuRenderer.getSelected() == 0) {
                        screenId = 98;
                        session.setScreen((byte) 0);
                        saveState(0);
                        pauseMenuAllowed = false;
                        if (session.themeIndex == 1) {
                            GameScreen.sound.playLoop("theme");
                        }
                    }
                } else {
                    // Any key other than fire moves the selection inside the pause menu.
                    MenuRenderer.handleKey(keyAction);
                }
                return;

        }
        if (pauseMenuAllowed && keyAction == 7) {
            MenuRenderer.setMenu(LanguageMenuCanvas.languageStrings[50],
                    this.menuItems,
                    true, true);
            screenId = 96;
            return;
        }
        switch (mode) {
            case 1:
                if (keyAction == 5) {
                    // The dice are rolled at once, and mode 2 only shows the animation until
                    // tickTimers ends it.
                    rollCount++;
                    game.roll();
                    if (session.themeIndex == 1) {
                        GameScreen.sound.play("dice");
                    }
                    diceTicks = 10;
                    mode = 2;
                }
                break;
            case 3:
                if (isMyTurn()) {
                    if (keyAction == 5) {
                        // cursorPoint returns -66 for the bottom centre node, so fire there
                        // selects nothing.
                        byte pt = cursorPoint();
                        if (-66 != pt && game.canMoveFrom(game.currentPlayer(), pt)) {
                            selectedPoint = pt;
                            pieceSelected = true;
                            mode = 4;
                            needsRepaint = true;
                        }
                    } else {
                        moveCursor();
                    }
                } else {
                    // Opponent's turn
                    if (session.firstPlayer == 1) {
                        // AI move
                        PendingMoveList moves = ai.createMove();
                        // Each chosen move is animated and then applied in order, and afterwards
                        // the game or the turn ends; a null list gives mode 6.
                        if (moves != null) {
                            // Execute all AI moves
                            int count = moves.list.size();
                            for (int i = 0; i < count; ++i) {
                                PendingMove move = (PendingMove) moves.list.elementAt(i);
                                animateCheckerMove(ai.getColor(), move);
                                move.apply();
                            }
                            if (game.isGameOver()) {
                                recordResult();
                                mode = 5;
                            } else {
                                game.nextTurn();
                                mode = 1;
                            }
                            cursor = points[0];
                            // Discards any key pressed during the animations.
                            this.actionPending = false;
                        } else {
                            mode = 6;
                        }
                        keyAction = 0;
                        needsRepaint = true;
                        dirtyFrame = true;
                    } else if (session.firstPlayer == 0) {
                        turnSide = Board.getOpponent(turnSide);
                    }
                }
                break;
            case 4:
                if (isMyTurn()) {
                    if (keyAction == 5) {
                        byte pt = cursorPoint();
                        if (-66 != pt) {
                            // findMove looks up the current player's move to pt; a move that
                            // isCancel returns to mode 3 with no checker selected.
                            PendingMove move = game.findMove(game.currentPlayer(), pt);
                            if (move != null) {
                                if (move.isCancel()) {
                                    mode = 3;
                                    dirtyFrame = true;
                                    needsRepaint = true;
                                    pieceSelected = false;
                                } else {
                                    animateCheckerMove(game.currentPlayer(), move);
                                    move.apply();
                                    // The board's move list is refreshed after the move, and mode
                                    // 7 decides on the next frame whether the turn continues.
                                    game.updateMoves();
                                    mode = 7;
                                }
                            } else {
                                if (session.themeIndex == 1) {
                                    GameScreen.sound.play("invalid");
                                }
                            }
                        }
                    } else {
                        moveCursor();
                    }
                }
                break;
            case 7:
                // Runs without a key: it ends the turn or the game when isTurnOver, and otherwise
                // returns to mode 3 for another move.
                if (game.isTurnOver(game.currentPlayer())) {
                    if (game.isGameOver()) {
                        recordResult();
                        mode = 5;
                    } else {
                        game.nextTurn();
                        mode = 1;
                    }
                    keyAction = 0;
                    cursor = points[0];
                } else {
                    mode = 3;
                }
                pieceSelected = false;
                dirtyFrame = true;
                needsRepaint = true;
                break;
            case 5:
                // Fire on the result screen returns to the main menu; recordResult has already
                // saved the outcome.
                if (keyAction == 5) {
                    session.setScreen((byte) 0);
                    screenId = 98;
                    pauseMenuAllowed = false;
                }
                break;
            case 6:
                // Fire acknowledges the no-move notice and passes the turn.
                if (keyAction == 5) {
                    mode = 1;
                    game.nextTurn();
                    keyAction = 0;
                    cursor = points[0];
                    dirtyFrame = true;
                }
                break;

        }

    }

    /**
     * Non-quadrant nodes just follow links. Leaving a bar node sideways also sets the target's
     * offset and cursorStep, 60 and 5 going left and 0 and 0 going right, so the cursor enters at
     * the point next to the bar. Inside a quadrant, left and right step cursorStep between 0 and 5
     * before jumping to the neighbour, and up or down carry the offset between paired quadrants.
     */
    private void moveCursor() {
        if (cursor.kind != 1) {
            if (keyAction == 3 && cursor.up != -1) {
                cursor = points[cursor.up];
            } else if (keyAction == 4 && cursor.down != -1) {
                cursor = points[cursor.down];
            } else if (keyAction == 1 && cursor.left != -1) {
                if (cursor.kind == 3) {
                    points[cursor.left].offset = 60;
                    cursorStep = 5;
                }
                cursor = points[cursor.left];
            } else if (keyAction == 2 && cursor.right != -1) {
                if (cursor.kind == 3) {
                    points[cursor.right].offset = 0;
                    cursorStep = 0;
                }
                cursor = points[cursor.right];
            }
        } else if (keyAction == 2) {
            if (cursor == points[1] || cursor == points[3]) {
                if (cursorStep < 5) {
                    cursorStep++;
                    // 12 pixels per point, matching the pointX spacing, so step 3 gives offset 36.
                    cursor.offset = cursorStep * 12;
                } else if (cursor.right != -1) {
                    cursor = points[cursor.right];
                    cursorStep = 0;
                }
            } else if (cursor == points[2] || cursor == points[4]) {
                if (cursorStep < 5) {
                    cursorStep++;
                    cursor.offset = cursorStep * 12;
                } else if (cursor.right != -1) {
                    cursor = points[cursor.right];
                    cursorStep = 0;
                    cursor.offset = cursorStep * 12;
                }
            }
        } else if (keyAction == 1) {
            if (cursor == points[1] || cursor == points[3]) {
                if (cursorStep > 0) {
                    cursorStep--;
                    cursor.offset = cursorStep * 12;
                } else if (cursor.left != -1) {
                    cursor = points[cursor.left];
                    cursorStep = 5;
                    cursor.offset = cursorStep * 12;
                }
            } else if (cursor == points[2] || cursor == points[4]) {
                if (cursorStep > 0) {
                    cursorStep--;
                    cursor.offset = cursorStep * 12;
                } else if (cursor.left != -1) {
                    cursor = points[cursor.left];
                    cursorStep = 5;
                }
            }
        } else if (keyAction == 3 && cursor.up != -1) {
            if (cursor == points[1] || cursor == points[2]) {
                cursor = points[cursor.up];

            } else {

                // Moving up from a bottom quadrant copies its offset, so the cursor stays in the
                // same column: node 3 at step 2 (point 9) and node 1 at step 2 (point 14) both sit
                // at boardX + 32.
                points[cursor.up].offset = cursor.offset;
                cursor = points[cursor.up];
            }
        } else if (keyAction == 4 && cursor.down != -1) {
            if (cursor == points[1] || cursor == points[2]) {
                points[cursor.down].offset = cursor.offset;
                cursor = points[cursor.down];
            } else {
                cursor = points[cursor.down];
            }
        }
    }

    /**
     * Turns the node and cursorStep into a board point: node 1 gives 12 to 17, node 2 gives 18 to
     * 23, node 3 gives 11 down to 6 and node 4 gives 5 down to 0, so node 3 at step 2 is point 9.
     * Bar nodes give -1, tray nodes 24, and any other node -66, which update rejects.
     */
    private byte cursorPoint() {
        if (cursor == points[1]) {
            return (byte) (12 + cursorStep);
        }
        if (cursor == points[2]) {
            return (byte) (18 + cursorStep);
        }
        if (cursor == points[3]) {
            return (byte) (11 - cursorStep);
        }
        if (cursor == points[4]) {
            return (byte) (5 - cursorStep);
        }
        if (cursor == points[5] || cursor == points[6]) {
            return -1;
        }
        if (cursor == points[7] || cursor == points[8]) {
            return 24;
        }
        return -66;
    }

    /**
     * Reads the stored record first, so bytes this call does not write keep their values. Option 0
     * also stores the running game and marks it resumable in byte 110, and option 2 clears that
     * mark. Any other option leaves the stored game bytes as they were read.
     */
    public void saveState(int option) {
        byte[] data = new byte[saveSize];
        // Attempt to load last game state
        if (!GameScreen.readRecord("Backgammon", data)) {
            // A missing or unreadable record starts from all zeros.
            for (int i = 0; i < data.length; ++i) {
                data[i] = 0;
            }
        }
        // Player names: name0 from byte 0, name1 from byte 16
        for (int i = 0; i < 16; ++i) { // clear the first name field
            data[i + 0] = 0;
        }
        // Each char is cast to one byte, so only its low 8 bits are stored.
        for (int i = 0; i < session.playerNames[0].length(); ++i) {
            data[i + 0] = (byte) session.playerNames[0].charAt(i);
        }
        // The second name is written only in a two-player game, so a computer game keeps whatever
        // name was stored there.
        if (session.firstPlayer == 0) {
            for (int i = 0; i < 16; ++i) { // clear the second name field
                data[i + 16] = 0;
            }
            for (int i = 0; i < session.playerNames[1].length(); ++i) {
                data[i + 16] = (byte) session.playerNames[1].charAt(i);
            }
        }
        // Mode at byte 33, wins from byte 34, losses from byte 38
        GameScreen.saveSoundOption(this.session.themeIndex == 1);
        data[33] = this.session.modeIndex;
        GameScreen.writeInt(34, this.session.wins, data);
        GameScreen.writeInt(38, this.session.losses, data);
        // Current game at bytes 46-110
        if (0 == option) {
            data[46] = humanSide;
            data[47] = game.currentPlayer();
            data[48] = session.firstPlayer;
            data[49] = game.bar[0];
            data[50] = game.bar[1];
            data[51] = game.borneOff[0];
            data[52] = game.borneOff[1];
            for (int i = 0; i < 2; ++i) {
                for (int j = 0; j < 24; ++j) {
                    // Point counts fill bytes 53 to 100, 24 per player, player 0 first.
                    data[53 + i * 24 + j] = game.checkers[i][j];
                }
            }
            data[101] = game.dice[0];
            data[102] = game.dice[1];
            data[103] = game.steps[0];
            data[104] = game.steps[1];
            data[105] = game.steps[2];
            data[106] = game.steps[3];
            data[107] = game.steps[4];
            data[108] = game.steps[5];
            data[109] = game.rolled ? (byte) 1 : (byte) 0;
            data[110] = 1;
        } else if (2 == option) {
            data[110] = 0;
        }
        GameScreen.writeRecord("Backgammon", data, saveSize);
    }

    // Restore game state based on data saved to RMS
    private void loadState(boolean bGetActiveState) {
        // With false, restores only names, sound, byte 33 and the statistics. With true, it also
        // rebuilds the saved game when byte 110 is set, choosing the mode from whether the dice
        // were already rolled.
        int checksum;
        byte[] data = new byte[saveSize];
        // Ensure menu selections set by default value in case no state is saved
        if (!GameScreen.readRecord("Backgammon", data)) {
            // Defaults used when no record exists; the session then opens on its screen 0.
            session.playerNames[0] = "Oscar";
            session.playerNames[1] = "Penrose";
            session.themeIndex = GameScreen.isSoundOn() ? (byte) 1 : (byte) 0;
            session.modeIndex = 1;
            session.wins = 0;
            session.losses = 0;
            session.setScreen((byte) 0);
        } else {
            StringBuffer nameBuf = new StringBuffer(8);
            // Zero bytes are skipped rather than ending the name, and trim then removes spaces at
            // either end.
            for (int i = 0; i < 16; ++i) {
                if (data[0 + i] != 0) {
                    nameBuf.append((char) data[0 + i]);
                }
            }
            session.playerNames[0] = nameBuf.toString().trim();
            nameBuf.delete(0, nameBuf.length());
            for (int i = 0; i < 16; ++i) {
                if (data[16 + i] != 0) {
                    nameBuf.append((char) data[16 + i]);
                }
            }
            session.playerNames[1] = nameBuf.toString().trim();
            nameBuf.delete(0, nameBuf.length());
            session.themeIndex = GameScreen.isSoundOn() ? (byte) 1 : (byte) 0;
            session.modeIndex = data[33];
            // Load written game statistics
            session.wins = GameScreen.readInt(34, data);
            session.losses = GameScreen.readInt(38, data);

            // Exit method if no saved game is to be loaded
            if (!bGetActiveState || 0 == data[110]) {
                // When asked to resume with no saved game, the session goes back to its screen 0.
                if (bGetActiveState) {
                    session.setScreen((byte) 0);
                }
                return;
            }
            // Create new game object and store data in it

            game = new Board();
            humanSide = data[46];
            turnSide = humanSide;
            game.turn = data[47];
            session.firstPlayer = data[48];
            // Game against the computer
            if (data[48] == 1) {
                // The computer plays the side opposite the human, built with the stored
                // session.modeIndex.
                ai = new AiPlayer(game, (humanSide == 1) ?
                        (byte) 0 : (byte) 1, session.modeIndex);
            }
            pieceSelected = false;

            // Adds up every stored checker count across the bar, trays and points so the total can
            // be checked.
            checksum = 0;
            game.bar[0] = data[49];
            checksum += game.bar[0];
            game.bar[1] = data[50];
            checksum += game.bar[1];
            game.borneOff[0] = data[51];
            checksum += game.borneOff[0];
            game.borneOff[1] = data[52];
            checksum += game.borneOff[1];

            for (int i = 0; i < 2; ++i) {
                for (int j = 0; j < 24; ++j) {
                    game.checkers[i][j] = data[53 + i * 24 + j];
                    checksum += game.checkers[i][j];
                }
            }
            // Both players together must have 30 checkers
            if (checksum != 30) {
                return;
            }

            game.dice[0] = data[101];
            game.dice[1] = data[102];
            game.steps[0] = data[103];
            game.steps[1] = data[104];
            game.steps[2] = data[105];
            game.steps[3] = data[106];
            game.steps[4] = data[107];
            game.steps[5] = data[108];

            // Whether the dice were already rolled
            if (data[109] == 1) {
                game.rolled = true;
            } else {
                game.rolled = false;
            }
            // After a roll, the move list is rebuilt and mode 3 or 6 is chosen the same way
            // tickTimers does; before a roll, play resumes in mode 1.
            if (game.rolled) {
                game.updateMoves();
                if (game.hasMoves(game.currentPlayer())) {
                    mode = 3;
                    cursor = points[5];
                } else {
                    mode = 6;
                    cursor = points[0];
                }
            } else {
                mode = 1;
                cursor = points[0];
            }
            // Restore game screen
            screenId = 97;
            pauseMenuAllowed = true;
            // Stop the menu music
            if (GameScreen.sound != null) {
                GameScreen.sound.stop();
            }
            dirtyFrame = true;
        }
    }

    // Update wins or losses after a game against the computer, then save
    void recordResult() {
        // Only computer games change wins or losses, and the victory sound plays only when the
        // human wins with sound on.
        if (session.firstPlayer == 1) {
            if (humanSide == game.winner()) {
                if (session.themeIndex == 1) {
                    GameScreen.sound.play("victory");
                }
                session.wins++;
            } else {
                session.losses++;
            }
        }
        // Option 2 clears the resumable flag, so a finished game is not offered again.
        saveState(2);
    }
}
