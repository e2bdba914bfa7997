/*
 * Drives every screen of a MIDP racing game from one per-frame render call that switches on
 * gameState. State 0 builds fonts and shared images once, 1 draws the screen named by nextState, 2
 * loads and then runs a race, and 96 freezes the display after hideNotify. Screens move on through
 * changeState, which routes through state 1, keeps the outgoing screen in prevState, resets
 * menuIndex and clears keys. Images live in fields, are loaded lazily behind null checks by
 * whichever screen needs them, and are dropped before a race to free memory. Soft keys use a press
 * flag set by the key code and an action flag raised when the pressed image is drawn.
 */
package app.racing;

import engine.core.device.Launcher;
import engine.media.AudioPlayer;
import engine.media.LevelConfig;
import engine.media.Sprite;
import engine.math.MathUtil;
import engine.io.ResourceLoader;
import app.ui.FontText;
import app.ui.TextAlign;
import race.RaceView;
import race.TrackModel;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class RaceCanvas extends BaseCanvas {

    /**
     * Set from getWidth in the constructor; much of the horizontal layout is scaled from a 240 px
     * wide reference.
     */
    public static int screenWidth;
    /**
     * Set from getHeight in the constructor; many Y positions are written as n * screenHeight /
     * 320, so 320 px is the reference height.
     */
    public static int screenHeight;
    /**
     * Y of the car-screen arrows, 150 px on a 320 px reference.
     */
    private int statusY;
    /**
     * Top of the car stat grid: 240/320 of the height, less 2 px.
     */
    private int gridY;
    private Font fontMedium;
    private Font fontLarge;
    /**
     * Top-level mode read by render: 0 is init, 1 is the menu screens via nextState, 2 is race
     * loading and play, and 96 is the pause overlay.
     */
    private byte gameState;
    /**
     * Holds the nextState that was current before the last changeState. The intro and volume
     * screens return to it, so they go back to the main menu or the pause menu depending on where
     * they were opened.
     */
    private byte prevState;
    /**
     * Cursor of the current screen. changeState resets it to 0, so every screen opens on its first
     * entry; the level screen uses it as the level index.
     */
    private int menuIndex;

    // Loading state fields
    public int loadCounter = 0;
    public boolean needsInit = true;

    /* Screen shake offsets. */
    public static int shakeX;
    public static int shakeY;
    /* When set, the frame is shaken instead of cleared. */
    public static boolean shaking = false;

    /**
     * The three loading-screen images are shared by drawLoading, drawLoadingFrame and
     * resetLoading, and none of the release methods drop them, so both loading screens can draw
     * without reloading.
     */
    Image loadImageCircle = null;
    Image loadImageHint = null;
    Image loadImageDots = null;

    /**
     * Offset subtracted from the loading arc angle. Both loading screens switch it each frame
     * between two constants, taking the first when loadDotCounter is a multiple of 7.
     */
    private long loadArcAngle = 549030L;
    /**
     * Frame count for the loading dots. Values 9 to 15 show one dot, 16 to 23 show two, and 24 and
     * 25 show three; after drawing at 25 it wraps to 0.
     */
    private byte loadDotCounter = 0;
    /**
     * Worker started on the first loading frame of a race. render polls isAlive each frame and
     * drops the reference once the thread ends.
     */
    private Thread loadThread = null;
    /**
     * Screen drawn while gameState is 1; only changeState writes it.
     */
    private byte nextState;
    /**
     * gameState to restore when the pause overlay is dismissed; it is static and written only by
     * hideNotify.
     */
    private static byte savedState;
    /**
     * Text drawers built in state 0, so every screen that draws text depends on state 0 having run
     * first.
     */
    private FontText listText;
    private FontText titleText;

    /**
     * One eighth of the screen height, so lineHeight * 7 centres text at seven eighths of the
     * height: 280 px on a 320 px screen.
     */
    private static int lineHeight;
    /**
     * Horizontal margin of 10 px per 240 px of width; the splash text is clipped to the area
     * between the two margins.
     */
    private static int marginX = 0;
    private static int contentWidth = 0;
    // Height of the scrolling tile strip.
    private static int tileBarHeight = 0;
    private static int pixelScale = 0;
    /**
     * OK soft key in its pressed look; menuOk_pic1 is the idle look, and the exit images follow
     * the same pairing.
     */
    private Image menuOk_pic0;
    private Image menuOk_pic1;
    private Image exitSelected;
    private Image exitUnselected;
    private Image menuBottom;
    private Image soundAskImage;
    private Image splashImage;
    private Image background;
    private Image[] tiles;
    private Image itemUnselected;
    private Image itemSelected;
    private Image ydLogo;
    private Image wxtjLogo;
    private Image[] selectIcons;
    private Sprite[] carSprites = null;
    private Image[] levelTitleImages = null;
    private Image[] trackBackImages = null;
    private Image[] trackIdImages = null;
    private Image[] trackNumImages = null;
    private Image[] squareImages = null;
    private Image levelHeader = null;
    private Image bgBottom = null;
    private Image mirroredBar = null;
    private Image[] cupImages = null;
    private Image lockImage = null;
    /**
     * Progress of the main-menu loading screen, raised by 5 per frame in updateLoading; the image
     * groups are reloaded once it passes 20.
     */
    private short loadTimer;
    /**
     * Fixed at 20 by resetLoading. The loading screen ends when loadTimer reaches screenWidth - 4
     * * loadPadding - 15, which is 145 for a 240 px width, that is after 29 frames.
     */
    private short loadPadding;
    /**
     * Pause-menu images in selected/unselected pairs: entry 2i is item i selected and entry 2i + 1
     * is item i unselected, so the menu has length / 2 = 4 items. The array is loaded on the first
     * pause and then kept.
     */
    private Image[] menuImages = null;
    /**
     * Positions of the two scrolling tile strips A and B and of the two single fast tiles C and D
     * in drawScrollBackground. Because they are fields, the scroll continues from one screen to
     * the next.
     */
    private int scrollA = RaceCanvas.screenWidth;
    private int scrollB = RaceCanvas.screenWidth;
    private int scrollC = RaceCanvas.screenWidth;
    private int scrollD = RaceCanvas.screenWidth;
    /**
     * scrollDirA is true while strip A moves and is drawn, and scrollRevA plays the same role for
     * strip B; scrollDirC and scrollRevC do this for tiles C and D.
     */
    private boolean scrollDirA = true;
    private boolean scrollRevA = false;
    private boolean scrollDirC = true;
    private boolean scrollRevC = false;
    private Random random = new Random();
    /**
     * Tile offsets for strips A and B: tile i of a strip is tiles[(step + i) % 4]. Each offset is
     * re-rolled when its strip stops, A to 1..6 and B to 2..11, which varies the tile order.
     */
    private int scrollStepA = 1;
    private int scrollStepB = 3;
    // Logo screen frame counter and duration.
    private int logoTicks = 0;
    /**
     * The first logo stays until logoTicks exceeds this value, and the second until logoTicks
     * exceeds six times it.
     */
    private int logoDuration = 15;

    // ---------- Race result state ----------
    private int bestTime = 0;
    /**
     * 1-based finishing place of the player, set by loadTrackRecords. drawResult treats 1 as a win
     * and uses the value as an index into digitImages, so it has to stay within 0..9.
     */
    private int bestRank = 0;
    private int[] raceRecords = null;
    private Image[] dialogImages = null;
    private Image[] digitImages = null;
    private Image[] scoreImages = null;
    private Image backImage = null;
    private Image continueImage = null;
    /**
     * Fill colour for each frame that is not shaking.
     */
    private static int bgColor = 3411742;
    private static int cWhite = 0xFFFFFF;
    /**
     * Level to race, used as an index into levelFileIds and the per-level tables. The level screen
     * sets it on confirm, and the main menu Start sets it to lastLevel.
     */
    private int selectedLevel;
    private Image[] menuWordsUnselected = null;
    private Image[] menuWordsSelected = null;
    private Image girlImage = null;
    private Image ballImage = null;
    private Image itemEffect = null;
    // Horizontal slide for menu item flyout.
    private int slideX = -90;
    /**
     * Main-menu item currently flying in, 0..4; it is clamped at 4 once all items have landed.
     */
    private int slideIndex = 0;
    /**
     * One flag per item, true until the item has flown in. Landed items are drawn in place each
     * frame; pending ones are not.
     */
    private boolean[] slidePending = new boolean[] { true, true, true, true, true };
    /**
     * Car shown on the car screen, wrapped over the three carFileIds entries; OK saves it to
     * lastCar.
     */
    private int carIndex = 0;
    /**
     * Frame counter shared by the level and car screens. On frames where it is a multiple of 4,
     * the arrows are drawn 2 px further in.
     */
    private byte animFrame = 0;
    /**
     * True when the card eases straight to the centre, as on first entry or after OK or cancel;
     * false while a left/right swap runs.
     */
    private boolean cardCentered = true;
    /**
     * Card offset in pixels, cut to two thirds each time it is used: 120, 80, 53, 35, 23, 15, 10,
     * 6, 4, 2, 1, 0. Integer division brings it to exactly 0.
     */
    private int slideOffset = 120;
    /**
     * Swap direction flags: while one is set, the leaving card moves off to that side. Each flag
     * clears itself when slideOffset reaches 0.
     */
    private boolean slideLeftIn = false;
    private boolean slideRightIn = false;
    /**
     * Set on a left/right press so the incoming card is drawn in the same frames as the leaving
     * one; cleared on OK or cancel.
     */
    private boolean slideFinished = false;
    // Previous index while animating between cards.
    private int prevCarIndex = 0;
    // Progress bar clip state (used during car-select card animation).
    private int barClipA = 0;
    /**
     * Widths of the clip that reveals the filled stat pips. They grow by 5 px per frame and are
     * reset to 0 on each car change. barClipA serves stats that are not a multiple of 10 and
     * barClipB the rest; one width is shared by all rows of its kind.
     */
    private int barClipB = 0;
    // Volume level 1..5 (used by VOLUME screen).
    private static int soundLevel = 3;
    // Splash text blink state.
    private int blinkPeriod = 15;
    /**
     * Whether the splash text is drawn this frame.
     */
    private boolean blinkOn = true;
    private int splashScroll = 0;
    // Set by the soft key drawing once a pressed key has been shown.
    private boolean fire = false;
    /**
     * Raised by the soft-key drawing when a pressed cancel key has been shown; the screen consumes
     * it as its back action.
     */
    private boolean backPress = false;
    /**
     * Splash frame counter, reset at 1000 and on leaving the splash.
     */
    private int blinkTicks = 0;
    // True when OK is pressed.
    private boolean okPressed = false;
    // True when CANCEL is pressed.
    private boolean cancelPressed = false;
    private int keyDebounceTicks = 0;
    private int selectDelay = 0;
    /**
     * Current race, created by startRace and released by disposeRace; null outside a race.
     */
    public RaceView raceView = null;
    /**
     * Track data of the current race. loadTrackRecords reads it, so the results have to be read
     * before disposeRace drops it.
     */
    public TrackModel trackModel = null;
    /* Car chosen by the player. */
    public static int lastCar = 0;
    // Opponent car id used for the next race load.
    private int opponentCar = 0;
    /* Name arrays for resources. */
    private String[] carFileIds = {
        "c1", "c2", "c3"
    };
    /**
     * Level resource ids: startRace loads /<id>.level and /<id>.cfg. The length of 6 is also the
     * wrap count on the level screen, and the per-level tables below use the same index.
     */
    private String[] levelFileIds = {
        "s1", "s2", "s3", "s4", "s5", "s6"
    };
    /* Per-level opponent counts, laps and speeds. */
    private int[] opponentCounts = {
        3, 3, 3, 3, 3, 3
    };
    /**
     * Laps per level, written to raceSettings[0].
     */
    private int[] lapCounts = {
        2, 2, 3, 3, 4, 4
    };
    /**
     * Each row holds a speed per opponent slot. Only the first opponentCounts[level] entries
     * are read.
     */
    private int[][] opponentSpeeds = {
        {4, 4, 4, 4},
        {5, 5, 5, 5},
        {7, 7, 7, 7},
        {8, 8, 8, 8},
        {6, 6, 6, 6},
        {7, 7, 7, 7}
    };
    /**
     * Which levels can be raced; OK is ignored on a locked level. Entries only ever turn true,
     * when the level before them is won.
     */
    private boolean[] levelUnlocked = new boolean[] { true, true, true, false, false, false };
    /**
     * Won levels, shown with the second cup image on the level screen.
     */
    private boolean[] isLevelComplete = new boolean[] { false, false, false, false, false, false };
    /* Stat bars per car. */
    private int[][] carStats = {
        {35, 30, 30},
        {40, 40, 40},
        {45, 50, 50}
    };
    /**
     * Progress counter, set on each win to lastLevel + 1 and capped at 5, the last level index.
     */
    private int unlockedLevel = 0;
    /**
     * Copy of unlockedLevel taken when a race is chosen, so a win raises unlockedLevel by one from
     * that value.
     */
    private int lastLevel = 0;

    /**
     * Caches the canvas size and scales the car-screen Y positions from a 320 px reference: a 240
     * px tall screen gives statusY 112 and gridY 178. gameState 0 makes the first render build
     * fonts and images.
     */
    public RaceCanvas(MIDlet mid) {
        super(mid);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // These Y offsets scale with height to keep padding consistent.
        statusY = 150 * screenHeight / 320;
        gridY = 240 * screenHeight / 320 - 2;
        gameState = 0;
        AudioPlayer.init();
    }

    /**
     * Does nothing while Launcher.isBlocked() is true. Otherwise it enters state 1 with the new
     * screen, saves the outgoing screen in prevState and puts the cursor on the first entry. It
     * also clears the key state, so the key that caused the change is not seen again on the new
     * screen.
     */
    private void changeState(byte newState) {
        if (Launcher.isBlocked())
            return;

        prevState = nextState;
        gameState = 1;
        menuIndex = 0;
        nextState = newState;
        BaseCanvas.clearKeys();
    }

	/**
	 * Main frame dispatcher. State 96 acts as a pause overlay: the current
	 * screen is frozen until any key is pressed.
	 */
	protected final void render(Graphics g) {
		// Shaking skips the clear and translates the whole frame by a random offset.
		// MathUtil.random is passed (screenHeight >> 6) - 2, which is 3 for a 320 px height.
		if (shaking) {
			shakeX = MathUtil.random((screenHeight >> 6) - 2);
			shakeY = MathUtil.random((screenHeight >> 6) - 2);
			g.translate(shakeX, shakeY);
		} else {
			// The clip is reset first so that the fill covers the full screen.
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(bgColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		switch (gameState) {
		    case 0: {
		        // Repeats until changeState succeeds. It builds the fonts and text drawers, loads
		        // the shared menu images, then computes the layout metrics. loadSelectIcons has to
		        // run before loadGameImages, which reads selectIcons. The tile images are reloaded
		        // every time; the others load only when null.
		        fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		        fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		        listText = new FontText(cWhite, fontMedium);
		        titleText = new FontText(cWhite, fontLarge);
		        if (menuOk_pic0 == null) {
		            menuOk_pic0 = loadImage("/ok_Selected.png");
		        }

		        if (menuOk_pic1 == null) {
		            menuOk_pic1 = loadImage("/ok_unSelected.png");
		        }

		        if (exitSelected == null) {
		            exitSelected = loadImage("/exit_Selected.png");
		        }

		        if (exitUnselected == null) {
		            exitUnselected = loadImage("/exit_unSelected.png");
		        }

		        if (menuBottom == null) {
		            menuBottom = loadImage("/menuBottomItem.png");
		        }

		        if (soundAskImage == null) {
		            soundAskImage = loadImage("/soundAsk.png");
		        }

		        if (background == null) {
		            background = loadImage("/bacground.png");
		        }

		        if (tiles == null) {
		            tiles = new Image[6];
		        }

		        if (menuWordsUnselected == null) {
		            menuWordsUnselected = new Image[5];
		        }

		        if (menuWordsSelected == null) {
		            menuWordsSelected = new Image[5];
		        }

		        for (int i = 0; i < 6; ++i) {
		            tiles[i] = loadImage(new StringBuffer().append("/tile_img").append(i).append(".png").toString());
		        }

		        if (tiles[0] != null) {
		            // tileBarHeight is measured from tile 0 and keeps its previous value if that
		            // tile failed to load. The strip is bottom-anchored at tileBarHeight + 2, and
		            // menu content starts at tileBarHeight * 3.
		            tileBarHeight = tiles[0].getHeight() + 3;
		        }

		        if (itemUnselected == null) {
		            itemUnselected = loadImage("/item_unSelected.png");
		        }

		        if (itemSelected == null) {
		            itemSelected = loadImage("/item_Selected.png");
		        }

		        loadSelectIcons();
		        loadGameImages();
		        // For a 240 x 320 screen this gives lineHeight 40, marginX 10 and contentWidth
		        // 220.
		        lineHeight = screenHeight >> 3;
		        pixelScale = 2 * screenHeight / 320;
		        marginX = 10 * RaceCanvas.screenWidth / 240;
		        contentWidth = RaceCanvas.screenWidth - (marginX << 1);
		        resetLoading();
		        // State 1 with nextState 1 opens the sound prompt.
		        changeState((byte) 1);
		        break;
		    }
		    // Pause overlay entered from hideNotify: a black screen with title text until any key
		    // is held, then the saved state comes back and audio resumes.
		    case 96: {
		        g.setColor(0);
		        g.fillRect(0, 0, RaceCanvas.screenWidth, screenHeight);
		        titleText.draw(g, RaceCanvas.screenWidth >> 1, lineHeight * 7, "wap.speedgame.example", TextAlign.HCENTER | TextAlign.VCENTER);
		        if (getKeyStates() != 0) {
		            gameState = savedState;
		            AudioPlayer.resume();
		            BaseCanvas.clearKeys();
		        }
		        break;
		    }
		    // Below 110, loadCounter means loading. When it is 0, startRace builds the race on
		    // this thread, the menu, icon, game and logo images are released to make room, and a
		    // LoadingTask thread is started. Each frame draws the loading animation while that
		    // thread is alive; once it ends, a 100 ms sleep follows and loadCounter jumps to 110,
		    // which switches to racing.
		    case 2: {
		        if (loadCounter < 110) {
		            if (loadCounter == 0) {
		                startRace();
		                needsInit = true;
		                // The release calls index tiles, menuWordsUnselected, menuWordsSelected,
		                // selectIcons and the game image arrays without null checks, so those
		                // arrays must exist, as state 0 and the level screen leave them.
		                releaseMenuImages();
		                releaseSelectIcons();
		                releaseGameImages();
		                releaseLogos();
		                loadThread = new Thread(new LoadingTask(this));
		                loadThread.start();
		            }
		            if (loadThread != null) {
		                if (loadThread.isAlive()) {
		                    drawLoading(g);
		                } else {
		                    try {
		                        Thread.yield();
		                        Thread.sleep(100);
		                    } catch (InterruptedException e) {
		                    }

		                    loadThread = null;
		                    loadCounter = 110;
		                }
		            }
		        } else {
		            // Racing: each frame passes the key state to raceView.update. The key mask the
		            // menus treat as OK opens the pause menu instead and stops any shake, so the
		            // menu is drawn on a cleared frame.
		            if (!this.raceView.finished) {
		                this.raceView.update(g, getKeyStates());
		                if ((getKeyStates() & 0x410000) != 0) {
		                    shaking = false;
		                    // drawPauseMenu reads menuImages without a null check, so the array is
		                    // filled here before the first switch to it.
		                    if (menuImages == null) {
		                        menuImages = new Image[8];
		                        menuImages[0] = loadImage("/p0.png");
		                        menuImages[1] = loadImage("/p1.png");
		                        menuImages[2] = loadImage("/menuword_se1.png");
		                        menuImages[3] = loadImage("/menuword_unse2.png");
		                        menuImages[4] = loadImage("/menuword_se2.png");
		                        menuImages[5] = loadImage("/menuword_unse3.png");
		                        menuImages[6] = loadImage("/p2.png");
		                        menuImages[7] = loadImage("/p3.png");
		                    }
		                    changeState((byte) 13);   // race -> pause menu
		                    this.raceView.setPaused(true);
		                }
		            } else {
		                // Race finished: read the results and show them.
		                loadCounter = 0;
		                // loadTrackRecords has to come before disposeRace, which drops trackModel;
		                // state 4 then shows the result.
		                loadTrackRecords();
		                disposeRace();
		                changeState((byte) 4);
		            }
		        }
		        break;
		    }
		    // The clip is reset here as well because the shaking path in render leaves it
		    // untouched.
		    case 1:
		        g.setClip(0, 0, RaceCanvas.screenWidth, screenHeight);
		        switch (nextState) {
		            // Sound prompt. OK turns audio on at volume (soundLevel - 1) * 25, which is 50
		            // for the default level 3. Exit turns audio off and sets level 1, which the
		            // volume screen treats as muted. Either way, the next frame shows the pressed
		            // key and moves to the splash, dropping the prompt image.
		            case 1: {
		                g.setColor(0);
		                g.fillRect(0, 0, RaceCanvas.screenWidth, screenHeight);
		                // The x is (width - image width) >> 1 because the shift binds looser than
		                // the minus. Anchor 20 is TOP | LEFT, and the y puts the image's bottom on
		                // the screen's bottom.
		                g.drawImage(soundAskImage, RaceCanvas.screenWidth - soundAskImage.getWidth() >> 1,
		                        screenHeight - soundAskImage.getHeight(), 20);
		                if (okPressed) {
		                    // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, so the soft
		                    // keys sit 3 px in from the bottom corners and 2 px above the edge.
		                    g.drawImage(menuOk_pic0, 3, screenHeight - 2, 36);
		                    fire = true;
		                } else {
		                    g.drawImage(menuOk_pic1, 3, screenHeight - 2, 36);
		                }

		                if (cancelPressed) {
		                    g.drawImage(exitSelected, RaceCanvas.screenWidth - 3, screenHeight - 2, 40);
		                    backPress = true;
		                } else {
		                    g.drawImage(exitUnselected, RaceCanvas.screenWidth - 3, screenHeight - 2, 40);
		                }

		                // fire and backPress are raised just above when a pressed image is drawn.
		                // The key checks below only set okPressed or cancelPressed, so each action
		                // happens on the frame after the press.
		                if (fire) {
		                    okPressed = false;
		                    fire = false;
		                    changeState((byte) 2);
		                    if (soundAskImage != null) {
		                        soundAskImage = null;
		                        System.gc();
		                    }
		                }

		                if (backPress) {
		                    cancelPressed = false;
		                    backPress = false;
		                    changeState((byte) 2);
		                    if (soundAskImage != null) {
		                        soundAskImage = null;
		                        System.gc();
		                    }
		                }

		                if ((getKeyStates() & 0x410000) != 0) {
		                    BaseCanvas.clearKeys();
		                    AudioPlayer.pause();
		                    AudioPlayer.enabled = true;
		                    AudioPlayer.setVolume((RaceCanvas.soundLevel - 1) * 25);
		                    AudioPlayer.play();
		                    okPressed = true;
		                }

		                if ((getKeyStates() & 0x800000) != 0) {
		                    BaseCanvas.clearKeys();
		                    AudioPlayer.enabled = false;
		                    RaceCanvas.soundLevel = 1;
		                    cancelPressed = true;
		                }

		                break;
		            }

		            // Splash: the title text toggles every blinkPeriod (15) frames and is clipped
		            // to the margins. Any key drops the splash image and opens the main menu.
		            case 2: {
		                if (splashImage == null) {
		                    splashImage = loadImage("/splash.png");
		                }

		                g.drawImage(splashImage, 0, 0, 20);
		                splashScroll += 15;
		                if (splashScroll > RaceCanvas.screenWidth) {
		                    splashScroll = 0;
		                }

		                blinkTicks += 1;
		                if (blinkTicks % blinkPeriod == 0) {
		                    blinkOn = !blinkOn;
		                }

		                if (blinkOn) {
		                    g.setClip(marginX, 0, contentWidth, screenHeight);
		                    titleText.draw(g, RaceCanvas.screenWidth >> 1, lineHeight * 7, "wap.speedgame.example",
		                            TextAlign.HCENTER | TextAlign.VCENTER);
		                    g.setClip(0, 0, RaceCanvas.screenWidth, screenHeight);
		                }

		                // Keeps blinkTicks bounded; blinkOn is forced on so the text shows right
		                // after the reset.
		                if (blinkTicks >= 1000) {
		                    blinkTicks = 0;
		                    blinkOn = true;
		                }

		                if (getKeyStates() != 0) {
		                    BaseCanvas.clearKeys();
		                    splashImage = null;
		                    changeState((byte) 3);
		                    blinkTicks = 0;
		                }

		                break;
		            }

		            case 3: {
		                drawMainMenu(g);
		                break;
		            }

		            case 4: {
		                // drawResult indexes the digit and label arrays, so they are loaded first.
		                loadResultImages();
		                drawResult(g);
		                break;
		            }

		            case 5:
		                loadResultImages();
		                drawResult(g);
		                break;
		            case 6:
		                drawVolume(g);
		                break;
		            case 7: {
		                // First logo, centred on white with anchor 3 (HCENTER | VCENTER). When it
		                // ends, logoTicks restarts for the second logo, which then leads to the
		                // sound prompt.
		                if (ydLogo == null) {
		                    ydLogo = loadImage("/yd_logo.png");
		                }

		                g.setColor(cWhite);
		                g.fillRect(0, 0, RaceCanvas.screenWidth, screenHeight);
		                g.drawImage(ydLogo, RaceCanvas.screenWidth / 2, screenHeight / 2, 3);
		                ++logoTicks;
		                if (logoTicks > logoDuration) {
		                    logoTicks = 0;
		                    changeState((byte) 8);
		                    if (ydLogo != null) {
		                        ydLogo = null;
		                        System.gc();
		                    }
		                }

		                break;
		            }

		            case 8: {
		                if (wxtjLogo == null) {
		                    wxtjLogo = loadImage("/wxtj_logo.png");
		                }

		                ++logoTicks;
		                g.setColor(cWhite);
		                g.fillRect(0, 0, RaceCanvas.screenWidth, screenHeight);
		                g.drawImage(wxtjLogo, RaceCanvas.screenWidth / 2, screenHeight / 2, 3);
		                // logoTicks was reset when the first logo ended. This logo shows for 91
		                // frames, against 16 for the first.
		                if (logoTicks > logoDuration * 6) {
		                    changeState((byte) 1);
		                    if (wxtjLogo != null) {
		                        wxtjLogo = null;
		                        System.gc();
		                    }
		                }

		                break;
		            }

		            case 9:
		                drawIntro(g);
		                break;
		            case 11:
		                drawConfirm(g);
		                break;
		            case 10:
		                drawContact(g);
		                break;
		            case 12:
		                drawLevelSelect(g);
		                break;
		            case 13:
		                drawPauseMenu(g);
		                break;
		            case 19: {
		                drawGarage(g);
		                // drawGarage reloads its own icons. loadGameImages after it restores the
		                // level-screen images, so they are ready when OK leads there; once loaded,
		                // the repeat calls only run null checks.
		                loadGameImages();
		                break;
		            }

		            case 14: {
		                // Main-menu loading screen, reached when a race or the results are left.
		                // It draws the animation, then advances loadTimer and reloads image groups
		                // until it switches to the main menu.
		                drawLoadingFrame(g);
		                updateLoading();
		                break;
		            }
		        }
		}
	}

	/**
	 * Race-loading animation: a red line from the centre of the circle image turns with
	 * loadCounter, a hint image sits below, and up to three dots follow it. The angle is
	 * loadCounter * 4117725 / 100 minus loadArcAngle, computed in long.
	 */
	private void drawLoading(Graphics g) {
		if (loadImageCircle == null) {
			loadImageCircle = loadImage("/load1.png");
		}
		if (loadImageHint == null) {
			loadImageHint = loadImage("/load2.png");
		}
		if (loadImageDots == null) {
			loadImageDots = loadImage("/load3.png");
		}
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Arc animation
		long arc = loadCounter * 4117725L / 100L - loadArcAngle;
		int cx = screenWidth / 2;
		int cy = screenHeight / 2;
		int r = 35; // radius (px)
		// The product of the 35 px radius and MathUtil.cos or MathUtil.sin is shifted right by 20
		// bits to give the offset of the line end from the centre.
		int x1 = cx - (int) ((r * MathUtil.cos(arc)) >> 20);
		int y1 = cy - (int) ((r * MathUtil.sin(arc)) >> 20);

		// Circle + rotating arc
		g.drawImage(loadImageCircle, cx, cy, 3);
		g.setColor(0xFF0000);
		g.drawLine(cx, cy, x1, y1);

		// Loading Hint
		g.drawImage(loadImageHint, cx - 20, cy + 100 * screenHeight / 320, 3);
		// Draw progress dots below
		++loadDotCounter;
		if (loadDotCounter > 8) {
			for (int i = 0; i < loadDotCounter / 8; i++) {
				// Each dot is 10 px further right, starting 10 px past the hint's right edge. The
				// hint is centred on cx - 20, so its right edge is at cx - 20 + width / 2.
				g.drawImage(loadImageDots, cx - 20 + loadImageHint.getWidth() / 2 + (i + 1) * 10, cy + 100 * screenHeight / 320, 3);
			}
		}
		if (loadDotCounter > 24) {
			loadDotCounter = 0;
		}
		if (loadDotCounter % 7 == 0) {
			loadArcAngle = 823545L;
		} else {
			loadArcAngle = 549030L;
		}
	}

	/**
	 * Drops the logo and sound-prompt images; their screens reload them on demand when shown
	 * again.
	 */
	private void releaseLogos() {
		if (ydLogo != null) {
			ydLogo = null;
		}
		if (wxtjLogo != null) {
			wxtjLogo = null;
		}
		if (soundAskImage != null) {
			soundAskImage = null;
		}
	}

	/**
	 * Drops every image the menu screens load lazily. The tiles and menu-word arrays are kept but
	 * emptied, so each screen's null checks reload what it needs. The arrays themselves must
	 * already exist.
	 */
	private void releaseMenuImages() {
		if (background != null) {
			background = null;
		}
		for (int i = 0; i < 6; i++) {
			if (tiles[i] != null) {
				tiles[i] = null;
			}
		}
		for (int i = 0; i < 5; i++) {
			if (menuWordsUnselected[i] != null) {
				menuWordsUnselected[i] = null;
			}
		}
		for (int i = 0; i < 5; i++) {
			if (menuWordsSelected[i] != null) {
				menuWordsSelected[i] = null;
			}
		}
		if (girlImage != null) {
			girlImage = null;
		}
		if (ballImage != null) {
			ballImage = null;
		}
		if (itemEffect != null) {
			itemEffect = null;
		}
		if (itemUnselected != null) {
			itemUnselected = null;
		}
		if (itemSelected != null) {
			itemSelected = null;
		}
		if (menuOk_pic0 != null) {
			menuOk_pic0 = null;
		}
		if (menuOk_pic1 != null) {
			menuOk_pic1 = null;
		}
		if (exitSelected != null) {
			exitSelected = null;
		}
		if (exitUnselected != null) {
			exitUnselected = null;
		}
		if (menuBottom != null) {
			menuBottom = null;
		}
		if (background != null) {
			background = null;
		}
		for (int i = 0; i < 6; i++) {
			if (tiles[i] != null) {
				tiles[i] = null;
			}
		}
	}

	/**
	 * Loads the level-screen images group by group. A group is created only when its array is
	 * null, so repeated calls skip loaded groups and a call after releaseGameImages reloads
	 * everything. A resource that fails to load leaves a null entry, because loadImage returns
	 * null.
	 */
	private void loadGameImages() {
		try {
			if (levelTitleImages == null) {
				levelTitleImages = new Image[6];
				for (int i = 0; i < 6; i++) {
					levelTitleImages[i] = loadImage("/s" + (i + 1) + ".png");
				}
			}
			if (trackBackImages == null) {
				trackBackImages = new Image[6];
				for (int i = 0; i < 6; i++) {
					trackBackImages[i] = loadImage("/tbi" + i + ".png");
				}
			}
			if (trackNumImages == null) {
				trackNumImages = new Image[6];
				for (int i = 0; i < 6; i++) {
					trackNumImages[i] = loadImage("/tni" + i + ".png");
				}
			}
			if (trackIdImages == null) {
				trackIdImages = new Image[6];
				for (int i = 0; i < 6; i++) {
					trackIdImages[i] = loadImage("/tidi" + i + ".png");
				}
			}
			if (squareImages == null) {
				squareImages = new Image[2];
				for (int i = 0; i < 2; i++) {
					squareImages[i] = loadImage("/sq" + i + ".png");
				}
			}
			if (cupImages == null) {
				cupImages = new Image[2];
				for (int i = 0; i < 2; i++) {
					cupImages[i] = loadImage("/cup" + i + ".png");
				}
			}

			if (levelHeader == null) {
				levelHeader = loadImage("/pst.png");
			}

			// Indexes selectIcons, so loadSelectIcons must have created the array first. Any
			// exception ends the method, and the images after it stay unloaded.
			if (selectIcons[1] == null) {
				selectIcons[1] = loadImage("/sci1.png");
			}
			if (selectIcons[2] == null) {
				selectIcons[2] = loadImage("/sci2.png");
			}

			if (bgBottom == null) {
				bgBottom = loadImage("/bgBottom.png");
			}
			if (selectIcons[4] == null) {
				selectIcons[4] = loadImage("/sci4.png");
			}

			if (mirroredBar == null) {
				// Transform 1 is Sprite.TRANS_MIRROR_ROT180, so the bar is selectIcons[4] flipped
				// top to bottom. It is made once, from the icon loaded just above.
				mirroredBar = Image.createImage(selectIcons[4], 0, 0, selectIcons[4].getWidth(), selectIcons[4].getHeight(), 1);
			}

			if (lockImage == null) {
				lockImage = loadImage("/Lock.png");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the entries and then the arrays. Every array is indexed without a null check, so this
	 * must follow a loadGameImages that created them all; the next loadGameImages then rebuilds
	 * them all.
	 */
	private void releaseGameImages() {
		for (int i = 0; i < 6; i++) {
			levelTitleImages[i] = null;
			trackBackImages[i] = null;
			trackNumImages[i] = null;
			trackIdImages[i] = null;
		}

		for (int i = 0; i < 2; i++) {
			squareImages[i] = null;
		}
		for (int i = 0; i < 2; i++) {
			cupImages[i] = null;
		}

		levelTitleImages = null;
		trackBackImages = null;
		trackNumImages = null;
		trackIdImages = null;
		squareImages = null;
		cupImages = null;
		levelHeader = null;
		bgBottom = null;
		mirroredBar = null;
		lockImage = null;
	}

	/**
	 * Creates the car-sprite array if needed; the sprites themselves are built lazily by
	 * drawGarage.
	 */
	private void loadSelectIcons() {
		try {
			if (carSprites == null) {
				carSprites = new Sprite[3];
			}

			// Runs once: after releaseSelectIcons the array stays non-null with null entries, so those
			// entries are not reloaded here. drawGarage and loadGameImages reload the ones they
			// need.
			if (selectIcons == null) {
				selectIcons = new Image[10];
				for (int i = 0; i < 10; i++) {
					selectIcons[i] = loadImage("/sci" + i + ".png");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties selectIcons but keeps the array, and releases each car sprite before dropping the
	 * sprite array. selectIcons must have been created by loadSelectIcons.
	 */
	public final void releaseSelectIcons() {
		for (int i = 0; i < 10; i++) {
			if (selectIcons[i] != null) {
				selectIcons[i] = null;
			}
		}

		if (carSprites != null) {
			for (int i = 0; i < carSprites.length; i++) {
				if (carSprites[i] != null) {
					carSprites[i].release();
				}
				carSprites[i] = null;
			}
			carSprites = null;
		}
	}

	// Loading progress: pushes resource groups into memory step by step.
	private void updateLoading() {
		// The image groups are reloaded on every call once loadTimer passes 20, that is from the
		// sixth call on; the null checks inside keep repeat calls short. For a 240 px width, the
		// screen switches to the main menu on the 29th call, when loadTimer reaches 145.
		if (loadTimer > 20) {
			loadSelectIcons();
			loadGameImages();
		}

		try {
			releaseLogos();
			loadTimer += 5;
			if (loadTimer >= screenWidth - (loadPadding << 2) - 15) {
				changeState((byte) 3); // loading -> main menu
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ------------------------- Loading / progress bar -------------------------

	private void drawLoadingFrame(Graphics g) {
		// Same drawing as drawLoading, but driven by loadTimer with its own angle factor; it
		// finishes by setting white as the current colour.
		if (loadImageCircle == null) {
			loadImageCircle = loadImage("/load1.png");
		}
		if (loadImageHint == null) {
			loadImageHint = loadImage("/load2.png");
		}
		if (loadImageDots == null) {
			loadImageDots = loadImage("/load3.png");
		}
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Arc animation
		long arc = loadTimer * 2745150L / 100L - loadArcAngle;
		int cx = screenWidth / 2;
		int cy = screenHeight / 2;
		int r = 35; // radius (px)
		int x1 = cx - (int) ((r * MathUtil.cos(arc)) >> 20);
		int y1 = cy - (int) ((r * MathUtil.sin(arc)) >> 20);

		// Circle + rotating arc
		g.drawImage(loadImageCircle, cx, cy, 3);
		g.setColor(0xFF0000);
		g.drawLine(cx, cy, x1, y1);

		// Loading Hint
		g.drawImage(loadImageHint, cx - 20, cy + 100 * screenHeight / 320, 3);
		// Draw progress dots below
		++loadDotCounter;
		if (loadDotCounter > 8) {
			for (int i = 0; i < loadDotCounter / 8; i++) {
				g.drawImage(loadImageDots, cx - 20 + loadImageHint.getWidth() / 2 + (i + 1) * 10, cy + 100 * screenHeight / 320, 3);
			}
		}
		if (loadDotCounter > 24) {
			loadDotCounter = 0;
		}
		if (loadDotCounter % 7 == 0) {
			loadArcAngle = 823545L;
		} else {
			loadArcAngle = 549030L;
		}
		g.setColor(cWhite);
	}

	// Reset progress bar and preload the images used only on this screen.
	private void resetLoading() {
		// Has to run before entering state 14, because that screen's end test counts loadTimer up
		// from 0 against loadPadding 20.
		loadTimer = 0;
		loadPadding = 20;
		if (loadImageCircle == null) {
			loadImageCircle = loadImage("/load1.png");
		}
		if (loadImageHint == null) {
			loadImageHint = loadImage("/load2.png");
		}
		if (loadImageDots == null) {
			loadImageDots = loadImage("/load3.png");
		}
	}

	// ------------------------- Menus -------------------------

	// In-race pause menu.
	private void drawPauseMenu(Graphics g) {
		// Reloads any menu image that a race released, then draws the four items from menuImages,
		// which must already be filled.
		g.setClip(0, 0, screenWidth, screenHeight);
		if (background == null) {
			background = loadImage("/bacground.png");
		}
		g.drawImage(background, 0, 0, 20);
		for (int i = 0; i < 6; i++) {
			if (tiles[i] == null) {
				tiles[i] = loadImage("/tile_img" + i + ".png");
			}
		}
		drawScrollBackground(g);
		if (menuBottom == null) {
			menuBottom = loadImage("/menuBottomItem.png");
		}
		if (itemUnselected == null) {
			itemUnselected = loadImage("/item_unSelected.png");
		}
		if (itemSelected == null) {
			itemSelected = loadImage("/item_Selected.png");
		}
		if (menuOk_pic0 == null) {
			menuOk_pic0 = loadImage("/ok_Selected.png");
		}
		if (menuOk_pic1 == null) {
			menuOk_pic1 = loadImage("/ok_unSelected.png");
		}
		if (exitSelected == null) {
			exitSelected = loadImage("/exit_Selected.png");
		}
		if (exitUnselected == null) {
			exitUnselected = loadImage("/exit_unSelected.png");
		}

		int mx = screenWidth / 2;
		// The block spans 5.5 item heights: four items 1.5 heights apart plus one height. startY
		// centres it; for 30 px items on a 320 px screen that is (320 - 165) / 2 = 77.
		int startY = (screenHeight - itemUnselected.getHeight() * 11 / 2) / 2;
		for (int i = 0; i < menuImages.length / 2; i++) {
			if (i == this.menuIndex) {
				g.drawImage(itemSelected, mx, startY + i * itemUnselected.getHeight() * 3 / 2, 17);
				// Even entries of menuImages are the selected words and odd entries the unselected
				// ones, drawn 2 px below the item top; anchor 17 is TOP | HCENTER.
				g.drawImage(menuImages[i << 1], mx, startY + i * itemUnselected.getHeight() * 3 / 2 + 2, 17);
			} else {
				g.drawImage(itemUnselected, mx, startY + i * itemUnselected.getHeight() * 3 / 2, 17);
				g.drawImage(menuImages[(i << 1) + 1], mx, startY + i * itemUnselected.getHeight() * 3 / 2 + 2, 17);
			}
		}

		drawSoftKeys(g, menuOk_pic1, exitUnselected, menuOk_pic0, exitSelected, false);

		// 按键
		if (fire) {
			okPressed = false;
			fire = false;
			// Item 0 resumes by setting gameState directly, skipping changeState, so loadCounter
			// stays at 110 and the race continues; the menu images are released first. Items 1 and
			// 2 open volume and intro, whose back action returns here through prevState.
			switch (this.menuIndex) {
			case 0:
				// Resume the race.
				releaseMenuImages();
				gameState = 2;
				this.raceView.setPaused(false);
				break;

			case 1:
				// Volume settings
				changeState((byte) 6);
				break;

			case 2:
				// Game introduction
				changeState((byte) 9);
				break;
			case 3:
				// Leave the race and go back to the main menu through the loading screen.
				loadCounter = 0;
				needsInit = true;
				slideX = 0;
				slideIndex = 0;
				for (int k = 0; k < 5; k++)
					slidePending[k] = true;
				// Leaving the race goes through the loading screen back to the main menu with the
				// fly-in reset; disposeRace frees the race and zeroes loadCounter.
				resetLoading();
				changeState((byte) 14);
				disposeRace();
				break;
			case 4:
			default:
				break;
			}
		} else if (backPress) {
			cancelPressed = false;
			backPress = false;
		}
		// menu key
		if ((getKeyStates() & 0x1000) != 0) {
			// Up and down wrap over length / 2 = 4 items; up from 0 gives (0 - 1 + 4) % 4 = 3.
			this.menuIndex = (this.menuIndex - 1 + menuImages.length / 2) % (menuImages.length / 2);
			BaseCanvas.clearKeys();
		} else if ((getKeyStates() & 0x2000) != 0) {
			this.menuIndex = (this.menuIndex + 1) % (menuImages.length / 2);
			BaseCanvas.clearKeys();
		} else if ((getKeyStates() & 0x410000) != 0) {
			okPressed = true;
			BaseCanvas.clearKeys();
		} else if ((getKeyStates() & 0xa00000) != 0) {
			// The cancel mask resumes at once, without the soft-key handshake and without
			// releasing the menu images.
			gameState = 2;
			this.raceView.setPaused(false);

			cancelPressed = false;
			BaseCanvas.clearKeys();
		}
	}

	// Level selection screen.
	private void drawLevelSelect(Graphics g) {
		// Level screen: header, level title, track card with slide animation, lock, position
		// markers, track ids and number, and cup. Instead of waiting for fire, it tests okPressed
		// and cancelPressed right after drawing the soft keys, so a press acts in the same frame.
		g.setClip(0, 0, screenWidth, screenHeight);
		if (background == null) {
			background = loadImage("/bacground.png");
		}
		g.drawImage(background, 0, 0, 20);
		if (menuBottom == null) {
			menuBottom = loadImage("/menuBottomItem.png");
		}
		if (itemUnselected == null) {
			itemUnselected = loadImage("/item_unSelected.png");
		}
		if (itemSelected == null) {
			itemSelected = loadImage("/item_Selected.png");
		}
		if (menuOk_pic0 == null) {
			menuOk_pic0 = loadImage("/ok_Selected.png");
		}
		if (menuOk_pic1 == null) {
			menuOk_pic1 = loadImage("/ok_unSelected.png");
		}
		if (exitSelected == null) {
			exitSelected = loadImage("/exit_Selected.png");
		}
		if (exitUnselected == null) {
			exitUnselected = loadImage("/exit_unSelected.png");
		}
		// The game images are used without null checks, so loadGameImages must have run; the car
		// screen and the result screen call it before switching here.
		g.drawImage(levelHeader, (screenWidth - levelHeader.getWidth()) / 2, 35 * screenHeight / 320, 20);
		g.drawImage(levelTitleImages[menuIndex], (screenWidth - levelTitleImages[menuIndex].getWidth()) / 2, 75 * screenHeight / 320, 20);

		if (cardCentered) {
			// Centred mode: the card eases in from slideOffset px right of centre; anchor 17 is
			// TOP | HCENTER.
			g.drawImage(bgBottom, screenWidth / 2 + slideOffset, 177 * screenHeight / 320, 17);
			g.drawImage(trackBackImages[menuIndex], screenWidth / 2 + slideOffset, 148 * screenHeight / 320, 17);
			slideOffset = (slideOffset << 1) / 3;
		} else {
			// Left press, with slideOffset at 120: this branch draws one copy centred at x 40,
			// then -27, -57, -70, -76, -79. The slideFinished branch below draws another copy at
			// centre + 80, 35, 15, 6, 2, 0. Both cut slideOffset, which reaches 0 in the sixth
			// frame; after that the card stays centred.
			if (slideLeftIn) {
				g.drawImage(bgBottom, slideOffset - 80, 177 * screenHeight / 320, 17);
				g.drawImage(trackBackImages[menuIndex], slideOffset - 80, 148 * screenHeight / 320, 17);
				slideOffset = (slideOffset << 1) / 3;
				if (slideOffset == 0) {
					slideFinished = true;
					slideLeftIn = false;
				}
			} else if (slideRightIn) {
				// Right press: one copy moves from width - 40 off the right edge, while the other
				// arrives from centre - 80 through the else branch below.
				g.drawImage(bgBottom, screenWidth - slideOffset + 80, 177 * screenHeight / 320, 17);
				g.drawImage(trackBackImages[menuIndex], screenWidth - slideOffset + 80, 148 * screenHeight / 320, 17);
				slideOffset = (slideOffset << 1) / 3;
				if (slideOffset == 0) {
					slideFinished = true;
					slideRightIn = false;
				}
			}
			if (slideFinished) {
				if (slideLeftIn) {
					g.drawImage(bgBottom, screenWidth / 2 + slideOffset, 177 * screenHeight / 320, 17);
					g.drawImage(trackBackImages[menuIndex], screenWidth / 2 + slideOffset, 148 * screenHeight / 320, 17);
					slideOffset = (slideOffset << 1) / 3;
				} else {
					g.drawImage(bgBottom, screenWidth / 2 - slideOffset, 177 * screenHeight / 320, 17);
					g.drawImage(trackBackImages[menuIndex], screenWidth / 2 - slideOffset, 148 * screenHeight / 320, 17);
					slideOffset = (slideOffset << 1) / 3;
				}
			}
		}

		// Lock icon on levels not yet unlocked.
		if (!levelUnlocked[menuIndex]) {
			// Levels 0..2 start unlocked, and a win unlocks the next one.
			g.drawImage(lockImage, screenWidth / 2, 175 * screenHeight / 320, 3);
		}

		animFrame++;
		if (animFrame >= 0xFF) {
			animFrame = 0;
		}

		// Left/right arrows, nudged every few frames.
		int rightArrowX = screenWidth - 15 - selectIcons[2].getWidth();
		if (animFrame % 4 == 0) {
			g.drawImage(selectIcons[1], 15, 225 * screenHeight / 320, 20);
			g.drawImage(selectIcons[2], rightArrowX, 225 * screenHeight / 320, 20);
		} else {
			g.drawImage(selectIcons[1], 13, 225 * screenHeight / 320, 20);
			g.drawImage(selectIcons[2], rightArrowX + 2, 225 * screenHeight / 320, 20);
		}

		// Level position markers within the group of three.
		for (int i = 0; i < menuIndex % 3; i++) {
			// Three markers 10 px apart are centred on the width: for 240 px and 30 px squares the
			// x positions are (240 - 90 - 20) / 2 = 65, then 105 and 145. The level's place in its
			// group of three gets squareImages[0]; the others get squareImages[1].
			g.drawImage(squareImages[1], (screenWidth - squareImages[1].getWidth() * 3 - 20) / 2 + (i) * (squareImages[1].getWidth() + 10), 225 * screenHeight / 320, 20);
		}
		g.drawImage(squareImages[0], (screenWidth - squareImages[0].getWidth() * 3 - 20) / 2 + (menuIndex % 3) * (squareImages[1].getWidth() + 10), 225 * screenHeight / 320, 20);
		for (int i = menuIndex % 3 + 1; i < 3; i++) {
			g.drawImage(squareImages[1], (screenWidth - squareImages[1].getWidth() * 3 - 20) / 2 + (i) * (squareImages[1].getWidth() + 10), 225 * screenHeight / 320, 20);
		}

		// Track ids of the group that holds menuIndex, levels 0..2 or 3..5, drawn 5 px inside the
		// markers.
		if (menuIndex < 3) {
			for (int i = 0; i < 3; i++) {
				g.drawImage(trackIdImages[i], (screenWidth - squareImages[1].getWidth() * 3 - 20) / 2 + (i) * (squareImages[1].getWidth() + 10) + 5, 225 * screenHeight / 320 + 5, 20);
			}
		} else {
			for (int i = 3; i < 6; i++) {
				g.drawImage(trackIdImages[i], (screenWidth - squareImages[1].getWidth() * 3 - 20) / 2 + (i - 3) * (squareImages[1].getWidth() + 10) + 5, 225 * screenHeight / 320 + 5, 20);
			}
		}

		for (int i = 0; i < 9; i++) {
			// Nine flipped bars centred in a row under the markers, with the track number drawn on
			// top.
			g.drawImage(mirroredBar, (screenWidth - mirroredBar.getWidth() * 9) / 2 + i * mirroredBar.getWidth(), 262 * screenHeight / 320, 20);
		}
		g.drawImage(trackNumImages[menuIndex], screenWidth / 2, 264 * screenHeight / 320-1, 17);

		// Cup shows whether the selected level is cleared.
		if (isLevelComplete[menuIndex]) {
			g.drawImage(cupImages[1], 200 * screenWidth / 240, 264 * screenHeight / 320-1, 17);
		} else {
			g.drawImage(cupImages[0], 200 * screenWidth / 240, 264 * screenHeight / 320-1, 17);
		}

		if ((getKeyStates() & 0x4000) != 0) {
			// Wraps over the six levels in levelFileIds.
			this.menuIndex = (this.menuIndex - 1 + levelFileIds.length) % levelFileIds.length;
			slideLeftIn = true;
			slideFinished = true;
			slideOffset = 120;
			cardCentered = false;
			BaseCanvas.clearKeys();
		} else if ((getKeyStates() & 0x8000) != 0) {
			this.menuIndex = (this.menuIndex + 1) % levelFileIds.length;
			slideRightIn = true;
			slideFinished = true;
			slideOffset = 120;
			cardCentered = false;
			BaseCanvas.clearKeys();
		} else if ((getKeyStates() & 0x410000) != 0) {
			// A locked level ignores OK completely, including the key clear.
			if (levelUnlocked[menuIndex]) {
				slideFinished = false;
				cardCentered = true;
				slideOffset = 120;
				okPressed = true;
				BaseCanvas.clearKeys();
			}
		} else if ((getKeyStates() & 0xa00000) != 0) {
			slideFinished = false;
			cardCentered = true;
			slideOffset = 120;
			cancelPressed = true;
			BaseCanvas.clearKeys();
		}
		// Soft key: OK / CANCEL
		drawSoftKeys(g, menuOk_pic1, exitUnselected, menuOk_pic0, exitSelected, false);

		if (okPressed) {
			BaseCanvas.clearKeys();
			// Confirm: start loading the selected level.
			if (levelUnlocked[menuIndex]) {
				okPressed = false;
				fire = false;
				lastLevel = unlockedLevel;
				selectedLevel = menuIndex;
				loadCounter = 0;
				needsInit = true;
				// With loadCounter at 0, state 2 builds the race on the next frame. gameState is
				// set directly, so nextState stays 12 and the changeState block check is skipped.
				gameState = 2;
				return;
			}
		} else if (cancelPressed) {
			BaseCanvas.clearKeys();
			// Cancel: back to car selection.
			cancelPressed = false;
			backPress = false;
			// Cancel goes back to car selection. loadSelectIcons is called on the way but does not
			// refill the icon entries.
			loadSelectIcons();
			changeState((byte) 19);
		}
	}

	// Exit confirmation screen.
	private void drawConfirm(Graphics g) {
		// Exit confirmation, reached only from the main menu, which has loaded background; that is
		// why background is drawn here without a null check. OK pauses audio and exits the game,
		// and exit returns to the main menu with the fly-in reset. The keys only set the press
		// flags, so the action follows on the next frame.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(background, 0, 0, 20);
		if (menuBottom == null) {
			menuBottom = loadImage("/menuBottomItem.png");
		}
		if (itemUnselected == null) {
			itemUnselected = loadImage("/item_unSelected.png");
		}
		if (itemSelected == null) {
			itemSelected = loadImage("/item_Selected.png");
		}
		if (menuOk_pic0 == null) {
			menuOk_pic0 = loadImage("/ok_Selected.png");
		}
		if (menuOk_pic1 == null) {
			menuOk_pic1 = loadImage("/ok_unSelected.png");
		}
		if (exitSelected == null) {
			exitSelected = loadImage("/exit_Selected.png");
		}
		if (exitUnselected == null) {
			exitUnselected = loadImage("/exit_unSelected.png");
		}
		for (int i = 0; i < 6; i++) {
			if (tiles[i] == null) {
				tiles[i] = loadImage("/tile_img" + i + ".png");
			}
		}
		drawScrollBackground(g);
		drawSoftKeys(g, menuOk_pic1, exitUnselected, menuOk_pic0, exitSelected, false);
		titleText.draw(g, screenWidth / 2, screenHeight / 2, "\u4f60\u786e\u5b9a\u5417", TextAlign.HCENTER | TextAlign.VCENTER);

		if (fire) {
			okPressed = false;
			fire = false;
			AudioPlayer.pause();
			BaseCanvas.exitGame();
		}

		if (backPress) {
			cancelPressed = false;
			backPress = false;
			changeState((byte) 3);
			slideX = 0;
			slideIndex = 0;
			for (int k = 0; k < 5; k++)
				slidePending[k] = true;
		}

		if ((getKeyStates() & 0x410000) != 0) {
			okPressed = true;
			BaseCanvas.clearKeys();
			// Returning here keeps a held cancel key from also registering in the same frame.
			return;
		}

		if ((getKeyStates() & 0xa00000) != 0) {
			cancelPressed = true;
			BaseCanvas.clearKeys();
		}
	}

	// Scrolling tile strip at the top of the menu screens.
	private void drawScrollBackground(Graphics g) {
		// A white 2 px rule sits just under the strip. Tiles are drawn with anchor 40 (BOTTOM |
		// RIGHT) at tileBarHeight + 2, so they stand on it. Every caller must have all six tiles
		// loaded.
		g.setColor(cWhite);
		g.fillRect(0, tileBarHeight + 2, screenWidth, 2);
		// Strips A and B take turns. When A passes x -150, B restarts at the right edge; past
		// -300, A stops and picks a new tile offset. B does the same in reverse, restarting A at
		// -150 and stopping at -300.
		if (scrollA < -150 && !scrollRevA) {
			scrollRevA = true;
			scrollB = screenWidth;
		}
		if (scrollA < -300 && scrollDirA) {
			scrollDirA = false;
			scrollStepA = random.nextInt(6) + 1;
		}
		if (scrollB < -150 && !scrollDirA) {
			scrollDirA = true;
			scrollA = screenWidth;
		}
		if (scrollB < -300 && scrollRevA) {
			scrollRevA = false;
			scrollStepB = random.nextInt(10) + 2;
		}
		int offsetA = 0;
		if (scrollDirA) {
			scrollA--;
			for (int i = 0; i < 10; i++) {
				// Each tile's right edge goes at the strip position plus the summed widths so far
				// plus 13 px per tile, so the tiles follow each other with gaps; strip B uses 10
				// px.
				offsetA += tiles[(scrollStepA + i) % 4].getWidth();
				g.drawImage(tiles[(scrollStepA + i) % 4], scrollA + offsetA + i * 13, tileBarHeight + 2, 40);
			}
		}
		if (scrollRevA) {
			scrollB--;
			int offsetB = 0;
			for (int i = 0; i < 10; i++) {
				offsetB += tiles[(scrollStepB + i) % 4].getWidth();
				g.drawImage(tiles[(scrollStepB + i) % 4], scrollB + offsetB + i * 10, tileBarHeight + 2, 40);
			}
		}
		// tiles[5] stays fixed, with its right edge at x 60.
		g.drawImage(tiles[5], 60, tileBarHeight + 2, 40);
		// Tiles C and D, both tiles[4], move 5 px per frame. When one passes half the width the
		// other restarts at the right edge, and each stops once past x -5.
		if (scrollC < screenWidth / 2 && !scrollRevC) {
			scrollD = screenWidth;
			scrollRevC = true;
		}
		if (scrollC < -5 && scrollDirC) {
			scrollDirC = false;
		}
		if (scrollD < screenWidth / 2 && !scrollDirC) {
			scrollDirC = true;
			scrollC = screenWidth;
		}
		if (scrollD < -5 && scrollRevC) {
			scrollRevC = false;
		}
		if (scrollDirC) {
			scrollC -= 5;
			g.drawImage(tiles[4], scrollC, tileBarHeight + 2, 40);
		}
		if (scrollRevC) {
			scrollD -= 5;
			g.drawImage(tiles[4], scrollD, tileBarHeight + 2, 40);
		}
	}

	// CONTACT screen (used by main menu).
	private void drawContact(Graphics g) {
		// Contact screen: text lines under the strip and only the exit key, which returns to the
		// main menu with the fly-in reset. It is reached only from the main menu, which has loaded
		// background.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(background, 0, 0, 20);
		if (menuBottom == null) {
			menuBottom = loadImage("/menuBottomItem.png");
		}
		if (itemUnselected == null) {
			itemUnselected = loadImage("/item_unSelected.png");
		}
		if (itemSelected == null) {
			itemSelected = loadImage("/item_Selected.png");
		}
		if (menuOk_pic0 == null) {
			menuOk_pic0 = loadImage("/ok_Selected.png");
		}
		if (menuOk_pic1 == null) {
			menuOk_pic1 = loadImage("/ok_unSelected.png");
		}
		if (exitSelected == null) {
			exitSelected = loadImage("/exit_Selected.png");
		}
		if (exitUnselected == null) {
			exitUnselected = loadImage("/exit_unSelected.png");
		}
		for (int i = 0; i < 6; i++) {
			if (tiles[i] == null) {
				tiles[i] = loadImage("/tile_img" + i + ".png");
			}
		}
		drawScrollBackground(g);
		drawRightKey(g, exitUnselected, exitSelected);

		String[] txt = new String[6];
		txt[0] = "\u5ba2\u670d\u7535\u8bdd";
		txt[1] = "4001234567";
		txt[2] = " ";
		txt[3] = " ";
		txt[4] = " ";
		txt[5] = " ";
		// The four blank entries take up rows, so the two text lines land in the upper part of the
		// area.
		drawTextLines(g, txt, tileBarHeight * 3);

		if (backPress) {
			cancelPressed = false;
			backPress = false;
			changeState((byte) 3);
			slideX = 0;
			slideIndex = 0;
			for (int k = 0; k < 5; k++)
				slidePending[k] = true;
		}

		if ((getKeyStates() & 0xa00000) != 0) {
			cancelPressed = true;
			BaseCanvas.clearKeys();
		}
	}

	// INTRO screen (used by main menu).
	private void drawIntro(Graphics g) {
		// Game introduction text with only the exit key. It is opened from the main menu or the
		// pause menu, and exit returns to whichever one through prevState, resetting the fly-in
		// only when that is the main menu.
		g.setClip(0, 0, screenWidth, screenHeight);
		if (background != null && tiles != null) {
			g.drawImage(background, 0, 0, 20);
			g.drawImage(menuBottom, 0, screenHeight, 36);
		}
		if (menuOk_pic0 == null) {
			menuOk_pic0 = loadImage("/ok_Selected.png");
		}
		if (menuOk_pic1 == null) {
			menuOk_pic1 = loadImage("/ok_unSelected.png");
		}
		for (int i = 0; i < 6; i++) {
			if (tiles[i] == null) {
				tiles[i] = loadImage("/tile_img" + i + ".png");
			}
		}
		drawScrollBackground(g);
		drawRightKey(g, exitUnselected, exitSelected);

		String[] txt = new String[9];
		txt[0] = "\u6e38\u620f\u4ecb\u7ecd:";
		txt[1] = "\u8fd9\u662f\u6b3e\u8d5b\u8f66\u7ade\u901f3d\u6e38\u620f";
		txt[2] = "\u8ba9\u60a8\u5728\u57ce\u5e02,\u5c71\u95f4,\u6d77\u8fb9";
		txt[3] = "\u4f53\u9a8c\u901f\u5ea6\u7684\u6fc0\u60c5.";
		txt[4] = "\u64cd\u4f5c\u8bf4\u660e:";
		txt[5] = "\u65b9\u5411\u952e\u5de6/4    - \u5de6\u8f6c";
		txt[6] = "\u65b9\u5411\u952e\u53f3/6    - \u53f3\u8f6c";
		txt[7] = "\u65b9\u5411\u952e\u4e0b/8    - \u5239\u8f66";
		txt[8] = "\u786e\u8ba4\u952e/5      - \u6c2e\u6c14";
		drawTextLines(g, txt, tileBarHeight * 3);

		if (backPress) {
			cancelPressed = false;
			backPress = false;
			if (prevState == 3) {
				slideX = 0;
				slideIndex = 0;
				for (int k = 0; k < 5; k++)
					slidePending[k] = true;
			}
			changeState(prevState);

		}

		if ((getKeyStates() & 0xa00000) != 0) {
			cancelPressed = true;
			BaseCanvas.clearKeys();

		}
	}

	// Reads the player's finishing time and place from the finished race.
	private void loadTrackRecords() {
		// Does nothing without a track model. It scans the standings for the row whose first
		// column is 0, the slot startRace gives the player's car, and takes that row's second
		// column as bestTime and its 1-based position as bestRank. With no such row both keep
		// their previous values; with several, the last one wins.
		if (trackModel != null) {
			raceRecords = null;
			for (int i = 0; i < trackModel.standings.length; i++) {
				if (trackModel.standings[i][0] == 0) {
					bestTime = trackModel.standings[i][1];
					bestRank = i + 1;
				}
			}

			raceRecords = new int[trackModel.recordCount];
			for (int i = 0; i < trackModel.recordCount; i++) {
				raceRecords[i] = trackModel.records[i];
			}
		}
	}

	/**
	 * Loads the ten digit images and seven result labels once each; drawResult indexes both
	 * arrays, so this must run first.
	 */
	public final void loadResultImages() {
		if (digitImages == null) {
			digitImages = new Image[10];
			for (int i = 0; i < 10; i++) {
				digitImages[i] = loadImage("/n" + i + ".png");
			}
		}

		if (scoreImages == null) {
			scoreImages = new Image[7];
			for (int i = 0; i < 7; i++) {
				scoreImages[i] = loadImage("/iw" + i + ".png");
			}
		}
	}

	/**
	 * Drops both result-image arrays; the next loadResultImages reloads them.
	 */
	private void releaseResultImages() {
		if (digitImages != null) {
			for (int i = 0; i < 10; i++) {
				digitImages[i] = null;
			}
			digitImages = null;
		}
		if (scoreImages != null) {
			for (int i = 0; i < 7; i++) {
				scoreImages[i] = null;
			}
			scoreImages = null;
		}

	}

	// Result screen: finishing place and race time.
	private void drawResult(Graphics g) {
		// Result dialog: a headline for win or loss, the place and race time drawn from digit
		// images, then the unlock rules and the keys. The cancel mask goes to the main menu
		// through the loading screen and the OK mask goes to the level screen; both act on the
		// press frame and drop the result images.
		g.setClip(0, 0, screenWidth, screenHeight);
		if (background == null) {
			background = loadImage("/bacground.png");
		}
		if (menuBottom == null) {
			menuBottom = loadImage("/menuBottomItem.png");
		}
		if (itemUnselected == null) {
			itemUnselected = loadImage("/item_unSelected.png");
		}
		if (itemSelected == null) {
			itemSelected = loadImage("/item_Selected.png");
		}
		if (menuOk_pic0 == null) {
			menuOk_pic0 = loadImage("/ok_Selected.png");
		}
		if (menuOk_pic1 == null) {
			menuOk_pic1 = loadImage("/ok_unSelected.png");
		}
		if (exitSelected == null) {
			exitSelected = loadImage("/exit_Selected.png");
		}
		if (exitUnselected == null) {
			exitUnselected = loadImage("/exit_unSelected.png");
		}
		for (int i = 0; i < 6; i++) {
			if (tiles[i] == null) {
				tiles[i] = loadImage("/tile_img" + i + ".png");
			}
		}

		g.drawImage(background, 0, 0, 20);
		drawScrollBackground(g);
		g.drawImage(menuBottom, 0, screenHeight, 36);
		if (backImage == null) {
			backImage = loadImage("/back.png");
		}
		if (continueImage == null) {
			continueImage = loadImage("/continue.png");
		}
		g.drawImage(continueImage, 2, screenHeight - 2, 36);
		g.drawImage(backImage, screenWidth - 2, screenHeight - 2, 40);
		if (dialogImages == null) {
			dialogImages = new Image[2];
			for (int i = 0; i < 2; i++) {
				dialogImages[i] = loadImage("/dcc" + i + ".png");
			}
		}
		// The dialog is centred by the size of dialogImages[0]; dialogImages[1] is stacked three
		// times from the top as backing, and [0] is drawn over it.
		int dx = (screenWidth - dialogImages[0].getWidth()) / 2;
		int dy = (screenHeight - dialogImages[0].getHeight()) / 2;
		for (int i = 0; i < 3; i++) {
			g.drawImage(dialogImages[1], dx, dy + i * dialogImages[1].getHeight(), 20);
		}
		g.drawImage(dialogImages[0], dx, dy, 20);
		if (bestRank == 1) {
			g.drawImage(scoreImages[0], screenWidth / 2,
					dy + dialogImages[0].getHeight() / 6, 3);
		} else {
			g.drawImage(scoreImages[1], screenWidth / 2,
					dy + dialogImages[0].getHeight() / 6, 3);
		}
		// Finishing place.
		g.drawImage(scoreImages[2], screenWidth / 2 - 3,
				dy + dialogImages[0].getHeight() / 2, 10);
		// Place row: the label sits right-aligned 3 px left of centre (anchor 10 is VCENTER |
		// RIGHT), scoreImages[4] is centred, and the digit is left-aligned 3 px right (anchor 6 is
		// VCENTER | LEFT). bestRank indexes digitImages directly.
		g.drawImage(scoreImages[4], screenWidth / 2,
				dy + dialogImages[0].getHeight() / 2, 3);
		g.drawImage(digitImages[bestRank], screenWidth / 2 + 3,
				dy + dialogImages[0].getHeight() / 2, 6);
		// Race time
		g.drawImage(scoreImages[3], screenWidth / 2 - 70, dy
				+ dialogImages[0].getHeight() * 5 / 6, 6);
		g.drawImage(scoreImages[4], screenWidth / 2 - 35, dy
				+ dialogImages[0].getHeight() * 5 / 6, 6);
		// bestTime is in thousandths of a second: 83456 gives hundredths 456 / 10 = 45, seconds 83
		// % 60 = 23 and minutes 1, shown as 1, 23 and 45.
		int hundredths = bestTime % 1000 / 10;
		int seconds = (bestTime / 1000) % 60;
		int minutes = (bestTime / 1000) / 60;
		// Minutes above 9 take two digits, and a single digit is drawn where the second digit
		// would go. digitImages has ten entries, so minutes must stay below 100.
		if (minutes > 9) {
			g.drawImage(digitImages[minutes / 10], screenWidth / 2 - 33,
					dy + dialogImages[0].getHeight() * 5 / 6, 6);
			g.drawImage(digitImages[minutes % 10], screenWidth / 2 - 25,
					dy + dialogImages[0].getHeight() * 5 / 6, 6);
		} else {
			g.drawImage(digitImages[minutes], screenWidth / 2 - 25,
					dy + dialogImages[0].getHeight() * 5 / 6, 6);
		}
		g.drawImage(scoreImages[5], screenWidth / 2 - 12, dy
				+ dialogImages[0].getHeight() * 5 / 6, 6);
		g.drawImage(digitImages[seconds / 10], screenWidth / 2 + 5,
				dy + dialogImages[0].getHeight() * 5 / 6, 6);
		g.drawImage(digitImages[seconds % 10], screenWidth / 2 + 13,
				dy + dialogImages[0].getHeight() * 5 / 6, 6);
		g.drawImage(scoreImages[6], screenWidth / 2 + 25,
				dy + dialogImages[0].getHeight() * 5 / 6, 6);
		g.drawImage(digitImages[hundredths / 10], screenWidth / 2 + 40,
				dy + dialogImages[0].getHeight() * 5 / 6, 6);
		g.drawImage(digitImages[hundredths % 10], screenWidth / 2 + 48,
				dy + dialogImages[0].getHeight() * 5 / 6, 6);

		// A win clears the level and unlocks the next one.
		if (bestRank == 1) {
			// Runs on every frame the screen is shown, and each repeat writes the same values.
			// Winning level 5 sets index (5 + 1) % 6 = 0, which is already unlocked, and
			// unlockedLevel stops at 5.
			isLevelComplete[selectedLevel] = true;
			unlockedLevel = lastLevel + 1;
			unlockedLevel = Math.min(unlockedLevel, levelUnlocked.length - 1);
			levelUnlocked[(selectedLevel + 1) % levelUnlocked.length] = true;
		}

		if ((getKeyStates() & 0xa00000) != 0) {
			backImage = null;
			continueImage = null;
			slideX = 0;
			slideIndex = 0;
			for (int k = 0; k < 5; k++)
				slidePending[k] = true;
			// resetLoading restarts the loading timer before the loading screen is entered.
			resetLoading();
			changeState((byte) 14);
			releaseResultImages();
		} else if ((getKeyStates() & 0x410000) != 0) {
			backImage = null;
			continueImage = null;
			// The level screen needs the game images, which were released before the race.
			loadGameImages();
			changeState((byte) 12);
			releaseResultImages();
		}
	}

	// Main menu with items flying in one after another.
	private void drawMainMenu(Graphics g) {
		// Main menu: reloads what a race or another screen released, then draws the background,
		// girlImage at the bottom right and the strip. It flies the five items in one by one, then
		// draws the landed items with the ball image marking the selected one. Only the OK soft
		// key is drawn; there is no back action here.
		g.setClip(0, 0, screenWidth, screenHeight);
		if (background == null) {
			background = loadImage("/bacground.png");
		}
		if (menuBottom == null) {
			menuBottom = loadImage("/menuBottomItem.png");
		}
		if (itemUnselected == null) {
			itemUnselected = loadImage("/item_unSelected.png");
		}
		if (itemSelected == null) {
			itemSelected = loadImage("/item_Selected.png");
		}
		if (menuOk_pic0 == null) {
			menuOk_pic0 = loadImage("/ok_Selected.png");
		}
		if (menuOk_pic1 == null) {
			menuOk_pic1 = loadImage("/ok_unSelected.png");
		}
		if (exitSelected == null) {
			exitSelected = loadImage("/exit_Selected.png");
		}
		if (exitUnselected == null) {
			exitUnselected = loadImage("/exit_unSelected.png");
		}

		if (girlImage == null) {
			girlImage = loadImage("/girl.png");
		}
		if (ballImage == null) {
			ballImage = loadImage("/ball.png");
		}
		if (itemEffect == null) {
			itemEffect = loadImage("/itemEffect.png");
		}
		for (int i = 0; i < 6; i++) {
			if (tiles[i] == null) {
				tiles[i] = loadImage("/tile_img" + i + ".png");
			}
		}
		for (int i = 0; i < 5; i++) {
			if (menuWordsUnselected[i] == null) {
				// Unselected word files are numbered 0, 2, 3, 4, 5 for items 0..4; the selected
				// ones are numbered 0..4.
				if (i > 0) {
					menuWordsUnselected[i] = loadImage("/menuword_unse" + (i + 1) + ".png");
				} else {
					menuWordsUnselected[i] = loadImage("/menuword_unse" + (i) + ".png");
				}
			}
		}
		for (int i = 0; i < 5; i++) {
			if (menuWordsSelected[i] == null) {
				menuWordsSelected[i] = loadImage("/menuword_se" + (i) + ".png");
			}
		}

		g.drawImage(background, 0, 0, 20);
		g.drawImage(girlImage, screenWidth - 3, screenHeight - 20, 40);
		drawScrollBackground(g);

		// Final X of each menu item.
		int[] wordXStart = { 26, 36, 48, 66, 94 };
		// From a fresh start with slideX at -90, item 0 is drawn at -40 and then 10. On the third
		// frame slideX is 60, past the target 26, so the item lands and slideX restarts at minus
		// the item width for item 1. Coming back with slideX reset to 0, item 0 lands on the first
		// frame at 50.
		slideX += 50;
		Image img = itemUnselected;
		// Each pending item moves 50 px per frame from just off the left edge until it passes its
		// entry in wordXStart. Every way back to this menu resets slideX, slideIndex and all flags
		// to true, so the items fly in again.
		if (slideX < wordXStart[slideIndex] && slidePending[slideIndex]) {
			// Items are two item heights apart, starting three strip heights down: (slideIndex *
			// height) << 1. Anchor 6 is VCENTER | LEFT, and the effect image hangs off the item's
			// left side with anchor 10, VCENTER | RIGHT.
			g.drawImage(img, slideX, tileBarHeight * 3 + (slideIndex * itemSelected.getHeight() << 1), 6);
			g.drawImage(menuWordsUnselected[slideIndex], slideX, tileBarHeight * 3 + (slideIndex * itemSelected.getHeight() << 1), 6);
			g.drawImage(itemEffect, slideX, tileBarHeight * 3 + (slideIndex * itemSelected.getHeight() << 1), 10);

		} else {
			g.drawImage(itemEffect, slideX, tileBarHeight * 3 + (slideIndex * itemSelected.getHeight() << 1), 10);
			slidePending[slideIndex] = false;
			slideIndex++;
			// After item 4 lands, slideIndex stays at 4 with its flag false, so this else branch
			// runs on every frame from then on.
			if (slideIndex > 4) {
				slideIndex = 4;
				slidePending[slideIndex] = false;
			}
			slideX = 0 - img.getWidth();
		}
		for (int i = 0; i < 5; i++) {
			if (!slidePending[i]) {
				if (i == menuIndex) {
					img = itemSelected;
					// The ball sits 2 px left of the selected item.
					g.drawImage(ballImage, wordXStart[i] - ballImage.getWidth() - 2, tileBarHeight * 3 + (i * itemSelected.getHeight() << 1), 6);
				} else {
					img = itemUnselected;
				}
				g.drawImage(img, wordXStart[i], tileBarHeight * 3 + (i * itemSelected.getHeight() << 1), 6);
				if (i == menuIndex) {
					g.drawImage(menuWordsSelected[i], wordXStart[i] + 6, tileBarHeight * 3 + (i * itemSelected.getHeight() << 1), 6);
				} else {
					g.drawImage(menuWordsUnselected[i], wordXStart[i] + 6, tileBarHeight * 3 + (i * itemSelected.getHeight() << 1), 6);
				}
			}

		}

		drawSoftKeys(g, menuOk_pic1, exitUnselected, menuOk_pic0, exitSelected, true);

		if (fire) {
			okPressed = false;
			fire = false;
			// menuIndex 0 maps to command 0 and any n > 0 to n + 1, so items 1..4 open volume,
			// intro, contact and exit confirmation.
			int cmd = menuIndex == 0 ? menuIndex : menuIndex + 1;
			switch (cmd) {
			case 0:
				// Start: go to car selection.
				lastLevel = unlockedLevel;
				// Start races the progress level by default: lastLevel and selectedLevel both take
				// unlockedLevel.
				selectedLevel = lastLevel;
				loadCounter = 0;
				needsInit = true;
				changeState((byte) 19);
				break;
			case 1:
				changeState((byte) 16);
				break;
			case 2:
				// Volume settings
				changeState((byte) 6);
				break;
			case 3:
				// Game introduction
				changeState((byte) 9);
				break;
			case 4:
				// Contact
				changeState((byte) 10);
				break;
			case 5:
				// Exit confirmation
				changeState((byte) 11);
				break;
			}
		}

		if ((getKeyStates() & 0x1000) != 0) {
			// Up and down wrap over the five items.
			menuIndex = (menuIndex - 1 + menuWordsSelected.length) % menuWordsSelected.length;
			BaseCanvas.clearKeys();
		} else if ((getKeyStates() & 0x2000) != 0) {
			menuIndex = (menuIndex + 1) % menuWordsSelected.length;
			BaseCanvas.clearKeys();
		} else if ((getKeyStates() & 0x410000) != 0) {
			okPressed = true;
			BaseCanvas.clearKeys();
		}

	}

	// Car selection screen.
	private void drawGarage(Graphics g) {
		// Car screen: reloads what the level screen and the race released, builds the shown car's
		// sprite on demand from its .sprite and .png resources, and draws the title, arrows, car
		// card and three stat rows. Left/right swap cars only after the current sprite's animation
		// has finished. OK and cancel release the car sprites, and the handshake then moves on to
		// the level screen or back to the main menu.
		if (background == null) {
			background = loadImage("/bacground.png");
		}
		if (menuBottom == null) {
			menuBottom = loadImage("/menuBottomItem.png");
		}
		if (itemUnselected == null) {
			itemUnselected = loadImage("/item_unSelected.png");
		}
		if (itemSelected == null) {
			itemSelected = loadImage("/item_Selected.png");
		}
		if (menuOk_pic0 == null) {
			menuOk_pic0 = loadImage("/ok_Selected.png");
		}
		if (menuOk_pic1 == null) {
			menuOk_pic1 = loadImage("/ok_unSelected.png");
		}
		if (exitSelected == null) {
			exitSelected = loadImage("/exit_Selected.png");
		}
		if (exitUnselected == null) {
			exitUnselected = loadImage("/exit_unSelected.png");
		}
		for (int i = 0; i < 6; i++) {
			if (tiles[i] == null) {
				tiles[i] = loadImage("/tile_img" + i + ".png");
			}
		}

		animFrame++;
		if (animFrame >= 0xFF) {
			animFrame = 0;
		}

		if (carSprites == null) {
			carSprites = new Sprite[3];
		}

		if (carSprites[carIndex] == null) {
			// Only the shown car gets a sprite, so each car is built when it first appears.
			carSprites[carIndex] = new Sprite("/carspel" + carIndex + ".sprite", "/carspel" + carIndex + ".png");
		}

		// releaseSelectIcons empties this array and loadSelectIcons does not refill it, so the
		// icons are reloaded here.
		for (int i = 0; i < 10; i++) {
			if (selectIcons[i] == null) {
				selectIcons[i] = loadImage("/sci" + i + ".png");
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(background, 0, 0, 20);
		g.drawImage(selectIcons[9], screenWidth / 2, (tileBarHeight / 5 + 45) * screenHeight / 320, 17);
		drawSoftKeys(g, menuOk_pic1, exitUnselected, menuOk_pic0, exitSelected, false);
		// Left/right arrows, nudged every few frames.
		int rightArrowX = screenWidth - 15 - selectIcons[2].getWidth();
		if (animFrame % 4 == 0) {
			g.drawImage(selectIcons[1], 15, statusY, 20);
			g.drawImage(selectIcons[2], rightArrowX, statusY, 20);
		} else {
			g.drawImage(selectIcons[1], 13, statusY, 20);
			g.drawImage(selectIcons[2], rightArrowX + 2, statusY, 20);
		}

		if (cardCentered) {
			// Sprite positions are fixed pixel values (120 is the centre of a 240 px width, y is
			// 170), while the backing card is placed from the screen size.
			g.drawImage(selectIcons[3], screenWidth / 2 + slideOffset, 195 * screenHeight / 320, 3);
			carSprites[carIndex].setVisible(true);
			carSprites[carIndex].setAnimation(0);
			carSprites[carIndex].draw(g, 120 + slideOffset, 170);
			slideOffset = (slideOffset << 1) / 3;
		} else {
			if (slideLeftIn) {
				g.drawImage(selectIcons[3], slideOffset - 80, 195 * screenHeight / 320, 3);
				// The leaving card shows the previous car's sprite. The timing matches the level
				// screen, with slideOffset reaching 0 on the sixth frame.
				carSprites[prevCarIndex].draw(g, slideOffset - 80, 170);
				slideOffset = (slideOffset << 1) / 3;
				if (slideOffset == 0) {
					slideFinished = true;
					slideLeftIn = false;
				}
			} else if (slideRightIn) {
				g.drawImage(selectIcons[3], screenWidth - slideOffset + 80, 195 * screenHeight / 320, 3);
				carSprites[prevCarIndex].draw(g, 240 - slideOffset + 80, 170);
				slideOffset = (slideOffset << 1) / 3;
				if (slideOffset == 0) {
					slideFinished = true;
					slideRightIn = false;
				}
			}
			if (slideFinished) {
				if (slideLeftIn) {
					g.drawImage(selectIcons[3], screenWidth / 2 + slideOffset, 195 * screenHeight / 320, 3);
					carSprites[carIndex].setVisible(true);
					carSprites[carIndex].setAnimation(0);
					carSprites[carIndex].draw(g, 120 + slideOffset, 170);
					slideOffset = (slideOffset << 1) / 3;
				} else {
					g.drawImage(selectIcons[3], screenWidth / 2 - slideOffset, 195 * screenHeight / 320, 3);
					carSprites[carIndex].setVisible(true);
					carSprites[carIndex].setAnimation(0);
					carSprites[carIndex].draw(g, 120 - slideOffset, 170);
					slideOffset = (slideOffset << 1) / 3;
				}
			}
		}
		// A sprite plays once after a swap and is stopped when its animation is done; the next
		// swap is accepted only then.
		if (carSprites[carIndex].isAnimationDone() && carSprites[carIndex].isPlaying()) {
			carSprites[carIndex].setPlaying(false);
		}
		// Car stat bars.
		int barWidth = selectIcons[4].getWidth();
		int barHeight = selectIcons[4].getHeight();
		// The 10-cell bar grid is centred, startX = (width - 10 * cell width) / 2, with rows
		// barHeight + 3 apart from gridY.
		int startX = (screenWidth - barWidth * 10) / 2;
		for (int i2 = 0; i2 < 3; i2++) {
			for (int i3 = 0; i3 < 10; i3++) {
				g.drawImage(selectIcons[4], startX + i3 * barWidth, gridY + i2 * (barHeight + 3), 20);
			}
		}
		for (int i2 = 0; i2 < 3; i2++) {
			for (int i3 = 0; i3 < 5; i3++) {
				// Five empty pips per row start 5 px after the label width, spaced pip width + 2
				// apart.
				g.drawImage(selectIcons[8], startX + selectIcons[5].getWidth() + 5 + i3 * (selectIcons[8].getWidth() + 2), gridY + i2 * (barHeight + 3) + (barHeight - selectIcons[8].getHeight()) / 2, 20);
			}
			// A stat that is not a multiple of 10 shows one more pip, cut in half by the clip. For
			// 35 with 10 px pips, the cap is 3 * 12 + 5 = 41 px: three full pips and half of the
			// fourth. A multiple such as 40 caps at 4 * 12 = 48.
			if (carStats[carIndex][i2] % 10 != 0) {
				if (barClipA > (carStats[carIndex][i2] / 10) * (selectIcons[8].getWidth() + 2) + (selectIcons[8].getWidth() / 2)) {
					barClipA = (carStats[carIndex][i2] / 10) * (selectIcons[8].getWidth() + 2) + (selectIcons[8].getWidth() / 2);
				}
				g.setClip(startX + selectIcons[5].getWidth() + 5, gridY + i2 * (barHeight + 3) + (barHeight - selectIcons[8].getHeight()) / 2, barClipA, 5);
			} else {
				if (barClipB > (carStats[carIndex][i2] / 10) * (selectIcons[8].getWidth() + 2)) {
					barClipB = (carStats[carIndex][i2] / 10) * (selectIcons[8].getWidth() + 2);
				}
				g.setClip(startX + selectIcons[5].getWidth() + 5, gridY + i2 * (barHeight + 3) + (barHeight - selectIcons[8].getHeight()) / 2, barClipB, 5);
			}
			// The filled pip count is stat / 10 rounded up. Only the part inside the growing clip
			// shows, and the clip is reset to the full screen after each row.
			for (int i3 = 0; i3 < carStats[carIndex][i2] / 10 + (carStats[carIndex][i2] % 10 == 0 ? 0 : 1); i3++) {
				g.drawImage(selectIcons[0], startX + selectIcons[5].getWidth() + 5 + i3 * (selectIcons[8].getWidth() + 2), gridY + i2 * (barHeight + 3) + (barHeight - selectIcons[8].getHeight()) / 2, 20);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		barClipA += 5;
		barClipB += 5;
		// Row labels selectIcons[5], [6] and [7] sit at the left of each row.
		g.drawImage(selectIcons[5], startX + 2, gridY + (barHeight - selectIcons[5].getHeight()) / 2, 20);
		g.drawImage(selectIcons[6], startX + 2, gridY + (barHeight - selectIcons[5].getHeight()) / 2 + barHeight + 3, 20);
		g.drawImage(selectIcons[7], startX + 2, gridY + (barHeight - selectIcons[5].getHeight()) / 2 + (barHeight + 3 << 1), 20);

		if ((this.getKeyStates() & 0x4000) != 0) {
			if (carSprites[carIndex].isAnimationDone()) {

				prevCarIndex = carIndex;
				// The index wraps over the three cars, so left from 0 gives 2. The swap starts the
				// slide and restarts the new car's sprite from frame 0 if it is already built.
				carIndex = (carIndex - 1 + carFileIds.length) % carFileIds.length;
				slideLeftIn = true;
				slideFinished = true;
				slideOffset = 120;
				cardCentered = false;
				if (carSprites[carIndex] != null) {
					carSprites[carIndex].setFrame(0);
					carSprites[carIndex].setPlaying(true);
				}
				barClipA = 0;
				barClipB = 0;
			}

			BaseCanvas.clearKeys();
		} else if ((this.getKeyStates() & 0x8000) != 0) {

			if (carSprites[carIndex].isAnimationDone()) {

				prevCarIndex = carIndex;
				carIndex = (carIndex + 1) % carFileIds.length;
				slideRightIn = true;
				slideFinished = true;
				slideOffset = 120;
				cardCentered = false;
				if (carSprites[carIndex] != null) {
					carSprites[carIndex].setFrame(0);
					carSprites[carIndex].setPlaying(true);
				}
				barClipA = 0;
				barClipB = 0;
			}
			BaseCanvas.clearKeys();
		} else if ((this.getKeyStates() & 0x410000) != 0) {
			BaseCanvas.clearKeys();
			okPressed = true;
			slideFinished = false;
			cardCentered = true;
			slideOffset = 120;
			// OK and cancel release the sprites but keep the array; the next frame rebuilds the
			// shown car before fire or backPress is acted on.
			for (int i = 0; i < 3; i++) {
				if (carSprites[i] != null) {
					carSprites[i].release();
				}
				carSprites[i] = null;
			}
			lastCar = carIndex; // Save the current selected car ID
		} else if ((this.getKeyStates() & 0xa00000) != 0) {
			BaseCanvas.clearKeys();
			cancelPressed = true;
			slideFinished = false;
			cardCentered = true;
			slideOffset = 120;
			for (int i = 0; i < 3; i++) {
				if (carSprites[i] != null) {
					carSprites[i].release();
				}
				carSprites[i] = null;
			}
		}
		// enter key: go to level selection
		if (fire) {
			BaseCanvas.clearKeys();
			okPressed = false;
			fire = false;
			changeState((byte) 12);
		}

		if (backPress) {
			cancelPressed = false;
			backPress = false;
			slideX = 0;
			slideIndex = 0;
			for (int k = 0; k < 5; k++) {
				slidePending[k] = true;
			}
			changeState((byte) 3);

		}
	}

	// Volume settings screen.
	private void drawVolume(Graphics g) {
		// Volume screen with five bars for soundLevel 1..5, where level 1 is mute. Audio is
		// brought in line with the level every frame: turned on at (level - 1) * 25 when above 1
		// and off, and stopped and disabled at level 1. Exit returns to prevState, which is the
		// main menu or the pause menu.
		g.setClip(0, 0, screenWidth, screenHeight);
		if (background != null) {
			g.drawImage(background, 0, 0, 20);
		}
		if (menuBottom == null) {
			menuBottom = loadImage("/menuBottomItem.png");
		}
		if (itemUnselected == null) {
			itemUnselected = loadImage("/item_unSelected.png");
		}
		if (itemSelected == null) {
			itemSelected = loadImage("/item_Selected.png");
		}
		if (menuOk_pic0 == null) {
			menuOk_pic0 = loadImage("/ok_Selected.png");
		}
		if (menuOk_pic1 == null) {
			menuOk_pic1 = loadImage("/ok_unSelected.png");
		}
		if (exitSelected == null) {
			exitSelected = loadImage("/exit_Selected.png");
		}
		if (exitUnselected == null) {
			exitUnselected = loadImage("/exit_unSelected.png");
		}
		drawRightKey(g, exitUnselected, exitSelected);
		for (int i = 0; i < 6; i++) {
			if (tiles[i] == null) {
				tiles[i] = loadImage("/tile_img" + i + ".png");
			}
		}
		drawScrollBackground(g);

		// The bars span 4 * 25 + 15 = 115 px and are centred: nx is 62 on a 240 px width, giving
		// bars at 62, 87, 112, 137 and 162. ny is 40 px below the middle.
		int nx = (screenWidth - 75 - 40) / 2;
		int ny = screenHeight / 2 + 40;
		int barWidth = 15;
		int barStep = 10;
		g.setColor(cWhite);
		titleText.draw(g, screenWidth / 2, ny - 120, "\u97f3\u91cf\u63a7\u5236", TextAlign.HCENTER | TextAlign.VCENTER);
		g.setColor(0xFF0000);
		// Volume bar outlines.
		for (int i = 0; i < 5; i++) {
			// Bar 0 is a flat 1 px outline on the base line and stands for mute.
			if (i == 0) {
				g.drawRect(nx + i * 25, (ny - 1), barWidth, 1);
			} else {
				// Bar i is barStep*(i+1) px tall, so the bars rise from 20 to 50 px, with a 25 px
				// pitch.
				g.drawRect(nx + i * 25, ny - barStep * (i + 1), barWidth, barStep * (i + 1));
			}

		}
		g.setColor(0x00FF00);
		// Filled bars up to the current level.
		for (int i = 0; i < soundLevel; i++) {
			// Bar 0 is never filled, so level 1 shows no fill and level 5 fills bars 1..4, each
			// inset 1 px inside its outline.
			if (i != 0)
				g.fillRect(nx + i * 25 + 1, ny - barStep * (i + 1) + 1, barWidth - 2, (barStep * (i + 1) - 2));
		}

		// Level 1 means muted.
		if (soundLevel != 1) {
			if (!AudioPlayer.enabled) {
				AudioPlayer.enabled = true;
				AudioPlayer.setVolume((soundLevel - 1) * 25);
				AudioPlayer.resume();
			}
		} else {
			if (AudioPlayer.enabled) {
				AudioPlayer.stop();
				AudioPlayer.enabled = false;
			}
		}

		if (backPress) {
			cancelPressed = false;
			backPress = false;
			if (prevState == 3) {
				slideX = 0;
				slideIndex = 0;
				for (int k = 0; k < 5; k++)
					slidePending[k] = true;
			}
			changeState(prevState);
		}

		if ((getKeyStates() & 0x4000) != 0) {
			// Left and right clamp to 1..5 and set the volume to 0, 25, 50, 75 or 100 at once.
			if (--soundLevel == 0) {
				soundLevel = 1;
			}

			if (soundLevel >= 1) {
				AudioPlayer.setVolume((soundLevel - 1) * 25);
			}
			BaseCanvas.clearKeys();
		} else if ((getKeyStates() & 0x8000) != 0) {
			if (++soundLevel > 5) {
				soundLevel = 5;
			}
			if (soundLevel >= 1) {
				AudioPlayer.setVolume((soundLevel - 1) * 25);
			}
			BaseCanvas.clearKeys();
		} else if ((getKeyStates() & 0xa00000) != 0) {
			BaseCanvas.clearKeys();
			cancelPressed = true;
		}
	}

	// ------------------------- Text / UI helpers -------------------------

	private void drawTextLines(Graphics g, String[] lines, int startY) {
		int rowStep = (screenHeight - (startY << 1)) / lines.length;
		for (int line = 0; line < lines.length; line++) {
			// Rows are spaced rowStep apart, with rowStep = (screenHeight - 2*startY) / line
			// count. For a height of 320, startY 60 and nine lines, rowStep is 22.
			int by = startY + rowStep / 2 + line * rowStep;

			listText.draw(g, screenWidth / 2, by, lines[line], TextAlign.HCENTER | TextAlign.VCENTER);
		}
	}

	/**
	 * Right soft key alone, for screens whose only key is back. It joins the same handshake by
	 * raising backPress when the pressed image is shown. Anchor 36 with x = width - image width -
	 * 3 puts its right edge 3 px from the screen edge.
	 */
	private void drawRightKey(Graphics g, Image img, Image img2) {
		if (cancelPressed) {
			g.drawImage(img2, screenWidth - img2.getWidth() - 3, screenHeight - 2, 36);
			backPress = true;
		} else {
			g.drawImage(img, screenWidth - img.getWidth() - 3, screenHeight - 2, 36);
		}
	}

	/**
	 * Soft keys work as a two-frame handshake: a key handler only sets okPressed or cancelPressed, and the
	 * next call here draws the pressed image and raises fire or backPress, which the screen then
	 * acts on. So each action runs one frame after the press, and the pressed image is on screen
	 * for that frame. With leftOnly the right key is neither drawn nor turned into backPress.
	 */
	private void drawSoftKeys(Graphics g, Image gW, Image cW, Image gS, Image cS, boolean leftOnly) {
		// The bottom bar's lower left corner is pinned to the screen's bottom left with anchor 36.
		g.drawImage(menuBottom, 0, screenHeight, 36);
		if (okPressed) {
			g.drawImage(gS, 3, screenHeight - 2, 36);
			fire = true;
		} else {
			g.drawImage(gW, 3, screenHeight - 2, 36);
		}

		if (leftOnly)
			return;

		if (cancelPressed) {
			g.drawImage(cS, screenWidth - 3, screenHeight - 2, 40);
			backPress = true;
		} else {
			g.drawImage(cW, screenWidth - 3, screenHeight - 2, 40);
		}
	}

	// ------------------------- Lifecycle hooks -------------------------

	public final void showNotify() {
	}

	/**
	 * The check keeps a second hide from overwriting savedState with 96, which would leave the
	 * overlay with nothing to return to.
	 */
	public final void hideNotify() {
		// Show the pause overlay and pause audio; state 96 waits for any key.
		if (gameState != 96) {
			savedState = gameState;
			if (AudioPlayer.enabled) {
				AudioPlayer.pause();
			}
			gameState = 96;
		}
	}

	// ------------------------- Race / HUD -------------------------

	private void disposeRace() {
		// Releases the race view and drops the track model and dialog images before a collection.
		// loadCounter is zeroed even when no race exists, so the next entry into state 2 starts a
		// fresh load.
		if (raceView != null) {
			raceView.release();
			raceView = null;
			trackModel = null;
			if (dialogImages != null) {
				for (int i = 0; i < 2; i++) {
					dialogImages[i] = null;
				}
				dialogImages = null;
			}
			System.gc();
		}
		loadCounter = 0;
	}

	/**
	 * Builds a race for selectedLevel. It frees any previous race, loads the level data and
	 * config, picks one car type for every opponent, then packs the settings and constructs the
	 * TrackModel and a RaceView bound to this canvas. Slot 0 of carFileNames holds the player's
	 * car and slots 1..n the opponents.
	 */
	private void startRace() {
		disposeRace();
		byte[] mapData = ResourceLoader.load("/" + levelFileIds[selectedLevel] + ".level");
		LevelConfig mapConfig = new LevelConfig(ResourceLoader.load("/" + levelFileIds[selectedLevel] + ".cfg"));

		System.gc();

		// Pick an opponent car different from the player's.
		do {
			opponentCar = MathUtil.random(2);
		} while (opponentCar == lastCar);
		// All opponents share the opponent car's config file.
		String[] carFileNames = new String[opponentCounts[selectedLevel] + 1];
		for (int i = 0; i < opponentCounts[selectedLevel]; i++) {
			carFileNames[i + 1] = "/" + carFileIds[opponentCar] + ".cfg";
		}
		int[] carSpeeds = new int[opponentCounts[selectedLevel] + 1];
		for (int i = 0; i < opponentCounts[selectedLevel]; i++) {
			carSpeeds[i + 1] = opponentSpeeds[selectedLevel][i];
		}

		// Layout: [0] is laps, [1] stays 0, then one triple per opponent holding its 1-based slot,
		// its speed and MathUtil.random(5). Level 2 gives 11 entries: 3, 0, then 1, 7, r, 2, 7, r,
		// 3, 7, r.
		int[] raceSettings = new int[2 + 3 * opponentCounts[selectedLevel]];
		raceSettings[0] = lapCounts[selectedLevel];
		for (int i = 0; i < opponentCounts[selectedLevel]; i++) {
			raceSettings[2 + (i * 3) + 0] = i + 1;
			raceSettings[2 + (i * 3) + 1] = carSpeeds[i + 1];
			raceSettings[2 + (i * 3) + 2] = MathUtil.random(5);
		}
		// One random opponent gets one more speed step.
		if (opponentCounts[selectedLevel] > 0) {
			raceSettings[2 + (MathUtil.random(opponentCounts[selectedLevel] - 1)) * 3 + 1] += 1;
		}

		// This pass rewrites every triple from carSpeeds, so only the speed bump applied after it
		// remains in the final settings.
		for (int i = 0; i < opponentCounts[selectedLevel]; i++) {
			raceSettings[2 + (i * 3) + 0] = i + 1;
			raceSettings[2 + (i * 3) + 1] = carSpeeds[i + 1];
			raceSettings[2 + (i * 3) + 2] = MathUtil.random(5);
		}
		if (opponentCounts[selectedLevel] > 0) {
			raceSettings[2 + (MathUtil.random(opponentCounts[selectedLevel] - 1)) * 3 + 1] += 1;
		}
		// Filled last so that slot 0 holds the player's config.
		carFileNames[0] = "/" + carFileIds[lastCar] + ".cfg";

		// Constructs the track model and race view for the current level.
		trackModel = new TrackModel(mapData, mapConfig, carFileNames, raceSettings);

		raceView = new RaceView(this);

		System.gc();
	}

	// ------------------------- Resource loading -------------------------

	private static Image loadImage(String resourceName) {
		// A missing or unreadable resource yields null instead of an exception, so the callers'
		// null checks try it again on a later frame.
		Image image = null;
		try {
			image = Image.createImage(resourceName);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return image;
	}
}
