/*
 * Runs a full-screen game on a Nokia canvas in which one thread calls run(): each active frame
 * applies the last pressed key to entity 0 of Level, scrolls the TileMap, renders the board and
 * paints a shared pixel buffer. While play is not active, run hands each frame to updateScreen.
 * That method shows the splash images, builds the game objects once, watches the start screen for
 * a four-key passcode, and plays the end sequence after a loss or the final stage before returning
 * control to the JCom host. Key events only set keyDown and keyCode, which the loop polls every
 * frame. Score, lives, bombs, energy and the countdown and blink counters are static, so all
 * drawing and logic share them.
 */
package jcom;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable
{
    /**
     * One-element flag read by MelodyPlayer.playSound; while element 0 is false no sound effect
     * starts.
     */
    static boolean[] soundEnabled =
    {
        true
    };
    /**
     * Incremented by each startLevel call, so after resetGame sets it to 0 the first level is
     * stage 1; the game ends when a round finishes with stage equal to LEVEL_LIMIT.
     */
    static int stage = 0;
    /**
     * Set once the level position of entity 0 drops below 4; run then starts the next level, or
     * updateScreen plays the win sequence.
     */
    static boolean roundOver = false;
    public boolean running, initialized;
    /**
     * restartRequested is acted on only when updateScreen runs with initialized true, ready false
     * and no end sequence under way; needInit makes the next active paint draw the two bars once.
     */
    boolean restartRequested, needInit;
    /**
     * Held true from keyPressed until keyReleased, so a held key is seen again on every frame;
     * keyCode keeps the last code even after release.
     */
    boolean keyDown;
    int keyCode;
    static int scrollStepY;
    static int scrollStepX;
    /**
     * Fetched only in the inactive branch of paint and reused by the active branch, so at least
     * one inactive paint must happen before play starts.
     */
    public static DirectGraphics directGraphics = null;
    JCom host = null;
    static TileMap tileMap = null;
    Level level = null;
    static MelodyPlayer melody = null;
    NumberField board = null;
    Sprite lifeBar = null;
    Sprite bottomBar = null;
    Sprite topBar = null;
    static byte lives = 3;
    static byte bombs = 3;
    /** Energy of the life in play, 0 to 8, drawn as the height of the front life icon. */
    static byte energy = 3;
    /**
     * Moves toward score by one point per frame in run, so the board counts up; a gain of 50
     * points takes 50 frames to show.
     */
    static short shownScore = 0;
    static short score = 0;
    /**
     * While countingDown is true, each frame takes one from countdownTicks, starting at maxTicks;
     * at zero the game is either lost or play resumes.
     */
    static boolean countingDown;
    static byte countdownTicks;
    final byte maxTicks = 20;
    static boolean blinking;
    static byte blinkFrames;
    /**
     * active routes run either to game frames or to updateScreen and selects what paint draws;
     * lost is set when no lives remain at the end of a countdown.
     */
    boolean active, lost = false;
    /**
     * fadeStep 128 starts the end sequence, 127 is the wait phase, and 126 or below is the fade,
     * which falls by 4 per frame; waitTimer counts wait frames.
     */
    int fadeStep = 10, waitTimer;
    /**
     * animPhase swings by animDir (±5) and turns back once it leaves 1 to 12; from 12 it runs 17,
     * 12, 7, 2, -3, 2, 7, 12 and so on.
     */
    static byte animPhase;
    byte animDir = 5;
    /**
     * True from construction until a key on the start screen leads away; while it is true,
     * updateScreen only runs the start-screen branch.
     */
    boolean ready;
    boolean passcodeEntered = false;
    /**
     * Key codes the player must type in order on the start screen to set passcodeEntered.
     */
    int[] passcode =
    {
        Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM2, Canvas.KEY_NUM9
    };
    /**
     * Index in passcode of the next key expected.
     */
    byte passIndex = 0;
    long timestamp = 0;
    /**
     * Number of stages; when the round ends on this stage the game is over.
     */
    static final int LEVEL_LIMIT = 5;
    boolean imageLoaded = false;
    public Image splash = null;
    /**
     * Pixel rows 176 shorts wide and 144 high that paint copies to the screen in 444 RGB format.
     */
    public static short[] screenBuffer = new short[144 * 176];
    boolean showSplash = true;

    /**
     * Syncs the host's record store, creates the melody player (whose constructor loads every
     * sound), then loads the vendor image; if that fails, it plays sound 2 and loads the title
     * image instead.
     */
    public GameScreen(JCom app)
    {
        host = app;
        keyDown = false;
        active = false;
        initialized = false;
        ready = true;


        host.syncRecordStore(true);

        melody = new MelodyPlayer();
        try
        {
            splash = Image.createImage("/Vendor.png");
            imageLoaded = true;
        }
        catch (Exception ex)
        {
            // Clearing showSplash makes updateScreen skip the three-second vendor pause.
            showSplash = false;
        }

        if (!showSplash)
        {
            melody.playSound(2, 255);

            try
            {
                splash = Image.createImage("/jc_.png");
                imageLoaded = true;
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Builds the map, level and HUD sprites; it must run before startLevel or any drawing, since
     * those use tileMap, level and the bars, and updateScreen calls it once before setting
     * initialized.
     */
    public void initObjects()
    {
        tileMap = new TileMap();
        level = new Level();
        lifeBar = new Sprite("/l", 1);
        board = new NumberField("/m", 5, 0, 9, 168, 0, 1);
        bottomBar = new Sprite("/n", 1);
        topBar = new Sprite("/o", 1);
        // A hint to free memory after loading the graphics.
        System.gc();
    }

    /**
     * Advances the stage, refills energy, reloads the map and level data, and starts a 40-frame
     * blink with animPhase 12; clearing keyDown stops a key held from the previous screen from
     * moving the ship.
     */
    public void startLevel()
    {
        stage++;
        energy = 8;

        tileMap.clearBuffers();
        tileMap.loadMap("/Test");

        roundOver = false;
        blinking = true;
        blinkFrames = 40;
        animPhase = 12;

        level.loadLevel("/Lev");

        keyDown = false;
        melody.stopPlaying();
    }

    /**
     * Puts every counter back to its new-game value and sets needInit so the bars are redrawn;
     * startLevel then raises stage from 0 to 1.
     */
    public void resetGame()
    {
        stage = 0;
        bombs = 3;

        System.gc();

        countingDown = false;
        needInit = true;
        countdownTicks = maxTicks;
        roundOver = false;
        shownScore = 0;
        score = 0;
        lives = 3;
        startLevel();
    }

    /**
     *  Start the game thread.
     */
    public void startGame()
    {
        Thread thread = new Thread(this);
        // Set before start so the new thread does not see running as false and leave run at once.
        running = true;
        keyDown = false;
        thread.start();
    }

    /**
     * Handles one frame while play is inactive: the start screen and first setup, the end sequence
     * after a loss or win, or a requested restart. Each call ends by repainting and sleeping 30
     * ms, except after a restart.
     */
    public void updateScreen()
    {
        if (!initialized || ready)
        {
            if (!initialized)
            {
                repaint();
                // Yielding gives the event thread a chance to paint the vendor image before the
                // pause.
                Thread.yield();

                if (showSplash)
                {
                    try
                    {
                        Thread.sleep(3000L);
                    }
                    catch (Exception ex)
                    {
                    }

                    melody.playSound(2, 255);
                    showSplash = false;

                    try
                    {
                        splash = Image.createImage("/jc_.png");
                        imageLoaded = true;
                    }
                    catch (Exception ex)
                    {
                    }
                    repaint();
                    Thread.yield();
                }

                // Objects are built after the splash pictures so those stay on screen while
                // loading.
                initObjects();
                initialized = true;
                try
                {
                    Thread.sleep(100L);
                }
                catch (Exception ex)
                {
                }
            }
            if (keyDown)
            {
                /*
                 *  Typing the passcode sets passcodeEntered; any other key
                 *  returns to the main menu.
                 */
                int repeated = 0;

                // A key equal to the one just matched counts as a repeat and neither advances nor
                // fails, because a held key is seen again each frame. For keys 4, 5, 2, 9,
                // pressing 4 sets passIndex to 1, further frames with 4 held are repeats, and 5
                // moves it to 2.
                if (passIndex > 0)
                {
                    if (passcode[passIndex - 1] == keyCode)
                    {
                        repeated = 1;
                    }
                }
                if ((passcode[passIndex] == keyCode) || (repeated != 0))
                {
                    if (repeated == 0)
                    {
                        passIndex += 1;
                    }
                    // All four codes matched sets passcodeEntered, which later grants an extra life
                    // when a countdown ends.
                    if (passIndex > 3)
                    {
                        passcodeEntered = true;
                        ready = false;
                        running = false;
                        melody.stopPlaying();
                        melody.playSound(4, 255);
                        host.showMainMenu();
                    }
                }
                else
                {
                    // Any key that is neither the next code nor a repeat leaves for the menu with
                    // passcodeEntered unchanged.
                    ready = false;
                    running = false;
                    melody.stopPlaying();
                    host.showMainMenu();
                }
            }
        }
        else
        {
            if ((lost) || (roundOver))
            {
                // On the first frame of the end sequence, the lose or win picture is loaded into
                // the tile map; clearing imageLoaded makes paint draw the tile map instead of the
                // splash.
                if (fadeStep == 128)
                {
                    if (lost)
                    {
                        imageLoaded = false;
                        tileMap.loadMapFromPath("/q");
                        melody.playSound(3, 255);
                    }
                    else
                    {
                        imageLoaded = false;
                        tileMap.loadMapFromPath("/r");
                        melody.playSound(4, 255);
                    }
                    // Up to 2000 wait frames, each with a 30 ms sleep, so at least 60 seconds
                    // unless a key is pressed.
                    waitTimer = 2000;
                    fadeStep = 127;
                }

                if (fadeStep < 127)
                {
                    if (lost)
                    {
                        // A loss shakes the picture and a win fades it, each driven by the falling
                        // fadeStep value.
                        tileMap.jitter(fadeStep);
                    }
                    else
                    {
                        tileMap.fadeStep(fadeStep);
                    }
                    fadeStep -= 4;
                    if (keyDown)
                    {
                        // A key jumps to the last step: the next frame applies step 4 and leaves
                        // fadeStep at 0.
                        fadeStep = 4;
                    }
                }
                else
                {
                    if (lost)
                    {
                        // Called every wait frame; playSound starts it again only after the
                        // current effect ends and its priority resets, so the tune repeats during
                        // the wait.
                        melody.playSound(3, 255);
                    }
                    else
                    {
                        melody.playSound(4, 255);
                    }
                    waitTimer -= 1;
                    
                    if (this.keyDown || waitTimer <= 0)
                    {
                        keyDown = false;
                        // From 126 the fade runs 126, 122, … 2 and then reaches -2, which is 32
                        // steps before the screen is left.
                        fadeStep = 126;
                    }
                }


                if (fadeStep <= 0)
                {
                    lost = false;
                    running = false;
                    melody.stopPlaying();
                    // A new best score is stored on the host and the high-score screen is shown;
                    // otherwise the main menu is.
                    if (score > host.bestScore)
                    {
                        host.newRecord = true;
                        host.bestScore = score;
                        host.inMainMenu = true;
                        host.showHighscore();
                    }
                    else
                    {
                        host.showMainMenu();
                    }
                }
            }
            else if (restartRequested)
            {
                resetGame();

                active = true;
                restartRequested = false;
                // Returning skips the repaint and the 30 ms sleep, so the next loop pass starts
                // play at once.
                return;
            }
        }
        repaint();
        Thread.yield();
        try
        {
            Thread.sleep(30L);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Loops until running is cleared by a menu exit or the end of the end sequence; inactive
     * passes go to updateScreen, which does its own painting and sleeping.
     */
    public void run()
    {
        while (running)
        {
            if (!active)
            {
                updateScreen();
                continue;
            }
            else
            {
                /*
                 *  Round over: finish the game after the last stage,
                 *  else start the next one.
                 */
                if (roundOver)
                {
                    blinkFrames = 0;

                    if (blinkFrames <= 0)
                    {
                        // With 2 lives left after the last stage, the bonus adds 100 points; the
                        // next pass is inactive with fadeStep 128 and lost false, so updateScreen
                        // plays the win sequence.
                        if (stage == LEVEL_LIMIT)
                        {
                            active = false;
                            fadeStep = 128;

                            /*
                             *  Give extra points for each remaining life,
                             *  50 per life
                             */
                            score = (short) (score + 50 * lives);
                            continue;
                        }
                        else
                        {
                            /*
                             *  Start next level
                             */
                            startLevel();
                        }

                    }
                }
                // During a countdown the ship is hidden, scrolling stops, energy is refilled while
                // lives remain, and the shown score keeps catching up.
                if (countingDown)
                {
                    countdownTicks = (byte) (countdownTicks - 1);
                    blinking = true;
                    blinkFrames = 40;
                    level.visible[0] = 0;
                    scrollStepX = 0;
                    scrollStepY = 0;
                    if (lives > 0)
                    {
                        energy = 8;
                    }
                    if (shownScore < score)
                    {
                        shownScore = (short) (shownScore + 1);
                    }
                    if (countdownTicks == 0)
                    {
                        // The passcode adds one life up to a maximum of 6 before the loss check,
                        // so with the passcode a count of 0 becomes 1 and play continues.
                        if ((passcodeEntered) && (lives < 6))
                        {
                            lives += 1;
                        }
                        if (lives <= 0)
                        {
                            lost = true;
                            active = false;
                            fadeStep = 128;
                            continue;
                        }
                        else
                        {
                            if (bombs < 3)
                            {
                                bombs = 3;
                            }
                            // Play resumes with the ship visible, the countdown reset to 20 ticks
                            // and the bomb stock back at 3.
                            countingDown = false;
                            countdownTicks = maxTicks;
                            level.visible[0] = 1;
                        }
                    }
                }
                else
                {
                    /*
                     *  Make ship blink for blinkFrames frames
                     */
                    if (blinking)
                    {
                        animPhase = (byte) (animPhase + animDir);
                        if ((animPhase > 12) || (animPhase < 1))
                        {
                            animDir = (byte) (animDir * -1);
                        }

                        // The ship is hidden while animPhase is below 7, so the swinging phase
                        // makes it flash.
                        if (animPhase < 7)
                        {
                            level.visible[0] = 0;
                        }
                        else
                        {
                            level.visible[0] = 1;
                        }

                        blinkFrames = (byte) (blinkFrames - 1);
                        // After 40 frames the blink stops, the ship stays visible, and the counter
                        // is reset for the next blink.
                        if (blinkFrames == 0)
                        {
                            blinking = false;
                            animPhase = 10;
                            level.visible[0] = 1;
                            blinkFrames = 40;
                        }
                    }

                    // Movement is cleared every frame and set again only while a direction key is
                    // held, so the ship stops as soon as the key is released.
                    scrollStepY = scrollStepX = 0;
                    level.moving[0] = 0;

                    if (shownScore < score)
                    {
                        shownScore = (short) (shownScore + 1);
                    }
                    if (keyDown)
                    {
                        /*
                         *  Left softkey leaves to the game menu
                         */
                        if (keyCode == -6)
                        {
                            // Clearing running ends this loop after the host shows the game menu.
                            running = false;
                            host.showGameMenu();
                            continue;
                        }
                        else
                        {
                            /*
                             * UP-LEFT
                             */
                            if (keyCode == Canvas.KEY_NUM1)
                            {

                                level.moving[0] = 1;
                                // Direction values go clockwise from 0 for up to 7 for up-left.
                                level.direction[0] = 7;
                            }
                            /*
                             *  UP / NOKIA MAIN UP
                             */
                            if ((keyCode == Canvas.KEY_NUM2) || (keyCode == -1))
                            {

                                level.moving[0] = 1;
                                level.direction[0] = 0;
                            }
                            /*
                             * UP-RIGHT
                             */
                            if (keyCode == Canvas.KEY_NUM3)
                            {

                                level.moving[0] = 1;
                                level.direction[0] = 1;
                            }
                            /*
                             *  DOWN-LEFT
                             */
                            if (keyCode == Canvas.KEY_NUM7)
                            {

                                level.moving[0] = 1;
                                level.direction[0] = 5;
                            }
                            /*
                             *  DOWN / NOKIA MAIN DOWN
                             */
                            if ((keyCode == Canvas.KEY_NUM8) || (keyCode == -2))
                            {

                                level.moving[0] = 1;
                                level.direction[0] = 4;
                            }
                            /*
                             *  DOWN-RIGHT
                             */
                            if (keyCode == Canvas.KEY_NUM9)
                            {

                                level.moving[0] = 1;
                                level.direction[0] = 3;
                            }
                            /*
                             * Nokia MAIN LEFT
                             */
                            if ((keyCode == Canvas.KEY_NUM4) || (keyCode == -3))
                            {

                                level.moving[0] = 1;
                                level.direction[0] = 6;
                            }
                            /*
                             *  Nokia MAIN RIGHT
                             */
                            if ((keyCode == Canvas.KEY_NUM6) || (keyCode == -4))
                            {

                                level.moving[0] = 1;
                                level.direction[0] = 2;
                            }
                            /*
                             *  FIRE - MAIN FIRE
                             */
                            if (((keyCode == Canvas.KEY_NUM5) || (keyCode == -5) || (keyCode == 8)) && (level.cooldown[0] == 0))
                            {
                                // Shots are limited by the level's cooldown for entity 0, so
                                // holding fire does not spawn one every frame.
                                level.spawnShot(0);
                                melody.playSound(5, 255);
                            }
                            /*
                             * BOMB - 0
                             */
                            if (((keyCode == Canvas.KEY_NUM0) || (keyCode == -7)) && (level.reloadTimer[0] == 0) && (bombs > 0))
                            {

                                level.spawnBomb(0);
                                bombs = (byte) (bombs - 1);
                            }
                        }
                    }
                    /*
                     * Scroll the map while the level position is below 64;
                     * the round is over once it drops below 4.
                     */
                    if ((level.yPos[0] < 64))
                    {
                        tileMap.advanceScroll();
                        if (tileMap.scrollY > 23)
                        {
                            // The level moves on only once the map scroll value is past 23.
                            level.tick();
                        }
                        if (level.yPos[0] < 4)
                        {
                            roundOver = true;
                        }
                    }
                }
            }

            // Each active frame updates the sprites, draws the board into the buffer, and then
            // waits in serviceRepaints until paint has copied it, before the 10 ms sleep.
            level.updateSprites();
            renderBoard();
            repaint();
            this.serviceRepaints();
            try
            {
                Thread.sleep(10L);
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     *  Draw the map, the level's entities, remaining bombs,
     * the score and the remaining lives.
     */
    protected void renderBoard()
    {
        // The map is drawn first and the sprites on top of it, and the HUD last so it covers both;
        // frame 2 of sprite type 7 is used as the bomb icon.
        tileMap.drawLayers();
        level.renderSprites();
        level.spriteTypes[7].setFrame(2);

        /*
         * Draw remaining bombs
         */
        for (int i = 0; i < bombs; i++)
        {
            // Bombs are drawn from x 168 leftward in 9-pixel steps at y 134; three bombs land at
            // 168, 159 and 150.
            level.spriteTypes[7].setPosition(
                    (short) (168 - i * 9), (short) 134);

            level.spriteTypes[7].renderFrame(false);
        }

        board.setValue(shownScore);
        board.draw();

        /*
         * draw remaining lives
         */
        int j;
        // Only lives - 1 full icons are drawn, at x 2, 11, 20 and on; with 3 lives the full icons
        // sit at 2 and 11, and the loop leaves j at the slot for the front life.
        for (j = 0; j < lives - 1; j++)
        {
            lifeBar.setPosition(
                    (short) (j * 9 + 2), (short) 1);

            lifeBar.renderFrame(false);
        }

        /*
         * draw front life from bottom to top
         */
        if (energy > 0)
        {
            // The front icon is cut to its bottom energy rows: with energy 3 it is drawn at y 6, 3
            // rows high, with the offset moved past the top 5 rows; the height and offset are then
            // put back to their full-icon values.
            lifeBar.setPosition(
                    (short) (j * 9 + 2), (short) (9 - energy));

            lifeBar.height = energy;
            lifeBar.offset += (8 - energy) * lifeBar.bufferWidth;

            lifeBar.renderFrame(false);

            lifeBar.height = 8;
            lifeBar.offset = 0;
        }
    }

    /**
     * While inactive, paint draws the splash or the tile map picture; while active, it copies the
     * game buffer that renderBoard filled.
     */
    protected void paint(Graphics g)
    {
        if (!active)
        {
            directGraphics = DirectUtils.getDirectGraphics(g);
            if (imageLoaded)
            {
                directGraphics.drawImage(splash, 0, 0, 0, 0);
            }
            else
            {
                tileMap.drawAll();
            }
            return;
        }

        /*
         *  The static bars are drawn once after a reset.
         */
        if (needInit)
        {
            needInit = false;

            bottomBar.setPosition((short) 0, (short) 176);
            bottomBar.draw();

            topBar.setPosition((short) 0, (short) 0);
            topBar.draw();
        }
        // Copies 176 by 144 pixels from offset 0 with a 176-short row length to x 0, y 32, with no
        // transform, in 444 RGB format.
        directGraphics.drawPixels(screenBuffer, false,
                0, 32 + 144, 0, 32, 176, 144, 0, 444);
    }

    /**
     * Runs on the event thread and only records the key; the game loop acts on it in its next
     * frame.
     */
    protected void keyPressed(int keyCode)
    {
        keyDown = true;
        this.keyCode = keyCode;
    }

    protected void keyReleased(int keyCode)
    {
        // keyCode is kept, so code that checks it without keyDown still sees the last key pressed.
        keyDown = false;
    }
}
