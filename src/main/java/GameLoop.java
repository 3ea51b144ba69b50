/*
 * Runs a tile-grid action game on its own thread. run() takes each level through loading, an intro
 * screen, a scripted entry sequence, the 100 ms per frame play loop and an end-of-level tally. The
 * map lives in fixed 24-column arrays: tiles holds cell types, tileState holds per-cell bits, and
 * tileBits marks the cells updateEnemies must re-examine, kept current by moveTile, setTile,
 * spreadTile and markNeighbors. Key flags on the shared MainScreen drive movePlayer and the tool,
 * pause and map-view screens, while drawScene and drawHud paint under BDME2.paintLock. Progress is
 * written to a RecordStore before each level starts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameLoop implements Drawable, Runnable {

	/**
	 * Frame counts indexed by tile value. A nonzero entry makes the drawn glyph cycle through that
	 * many consecutive glyph numbers, advancing every two ticks, because drawScene and
	 * showCaveIntro add (tickCount >> 1) % step. For example, the 4 at index 4 makes a tile 4 show
	 * glyphs 4, 5, 6 and 7 in turn. Zero keeps the tile's own glyph.
	 */
	public static final byte[] animSteps =
    {
        0, 0, 0, 0, 4, 0, 0, 0, 0, 0,
        0, 0, 0, 4, 0, 0, 0, 0, 4, 0,
        0, 0, 4, 0, 0, 0, 4, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 2, 0, 2,
        0, 0, 0,
    };

	/**
	 * Indexed by tile value in drawBackground. Cells whose entry is true get background glyph 0,
	 * or the flat flash fill, painted first so drawScene's glyph lands on it. Cells whose entry is
	 * false get no background of their own.
	 */
	private static final boolean[] tileVisible =
    {
        true, true, false, false, true, true, true, true, false, true,
        true, true, true, true, true, true, true, false, true, true,
        true, true, true, true, true, true, false, false, false, false,
        true, true, true, true, true, true, true, false, false, false,
        false, true, true
    };

	/**
	 * Tiles written into the player's cell by run()'s entry sequence, one per frame. While the
	 * camera is still sliding, step is masked to 0..3, so the first four entries repeat. Once the
	 * camera arrives the sequence runs on to 9, which run() swaps for 42 with a sound, and 42 ends
	 * the loop. Arriving at step 2, for example, shows 3, 17, 9 and then 42.
	 */
	private final byte[] script =
    {
        3, 17, 3, 17, 9, 42,
    };

    /**
     * Overlay codes for the level-won animation. run() ORs each entry with 0x40, and drawScene,
     * called with render false, then draws icon (overlay & 0x3f) at the player spot for one 100 ms
     * frame each.
     */
    private final byte[] endScript =
    {
        26, 27, 26, 27, 26, 27, 0, 0,
    };

	/**
	 * Glyphs alternated for tile 34 once allCoins is set; before that, tile 34 is drawn as glyph
	 * 34.
	 */
	private final byte[] blinkFrames =
    {
        35, 36,
    };

	private boolean gameOver;
    private boolean roundOver;

    private boolean running = false;
	private boolean playerAlive;

	/**
	 * Handle of the game thread. run() keeps looping only while this equals its own thread, so
	 * stop() or a confirmed quit nulls it to end the loop from another thread, and volatile makes
	 * that write visible there.
	 */
	private volatile Thread thread = null;

    /**
     * Counts frames through tick(). It stops advancing while paused or in the tool menu, and its
     * low bits pace animations, blinking and the every-other-frame game step.
     */
    private int tickCount;
    private int cameraX;
    private int cameraY;
    private boolean finished;
    private int playerX;
    private int playerY;
    /**
     * Direction of the last player input: 1 up, 2 right, 3 down, 4 left, 0 none. These codes match
     * the indices of dirOffsets and the low four bits of tileState.
     */
    private int moveDir;
    private boolean stepping;
    private boolean pushing;
    /**
     * Frames during which movePlayer ignores input after a push or removal; updateTimers lowers it
     * every frame.
     */
    private int cooldown;

    private boolean idleFlip;
    private boolean idleToggle;

    private int idleFrame;
    /**
     * Active tool as an index into itemCounts, or -1 for none. selectOpen is true only when tool 2
     * was picked by fire or by the tool menu, and while it is set, movePlayer does not walk.
     */
    private int selection;
    private boolean selectOpen;
    private int score;
    private int lives;
    /**
     * Frames left before roundOver once the player is dead or time has run out; 0 means no
     * countdown is running.
     */
    private int failDelay;
    /**
     * introActive is the free-scrolling map view. introPending asks updateScroll to enter that
     * view on its next tick that is a multiple of four.
     */
    private boolean introActive;
    private boolean introPending;
    /**
     * True while the tool menu runs; tick() then freezes tickCount.
     */
    private boolean levelSelect;
    private boolean paused;
    private boolean playing;
    private boolean rotating;
    private int lastRemaining;

    /**
     * Filled by initLayout. drawHud draws the remaining time at the remain fields, lives at the
     * lives fields, the score at the timer fields and the coins still needed at the score fields.
     */
    private int remainIconX;
    private int remainIconY;
    private int remainX;
    private int remainY;
    private int timerX;
    private int timerY;
    private int livesIconX;
    private int livesIconY;
    private int livesX;
    private int livesY;
    private int scoreIconX;
    private int scoreIconY;
    private int scoreX;
    private int scoreY;

	/**
	 * Assigned only in initLayout, so initLayout has to run before start().
	 */
	private SoundManager sound = null;

	/**
	 * Set when the player last pressed down. Together with keyHeld (a horizontal key held), it
	 * lets the player hold up a falling object in updateEnemies instead of being blown up.
	 */
	private boolean facingBack;
	private boolean keyHeld;

	/**
	 * Sine values in 16.16 fixed point, with the peak 65536 (1.0) at index 8. getSin(step + 8)
	 * serves as the cosine of step, and animateRotation uses steps 0 to 7, which stop short of the
	 * peak.
	 */
	private static final int[] sinTable =
    {
        0, 12785, 25080, 36410, 46341, 54491, 60547, 64277,
        65536, 64277, 60547, 54491, 46341, 36410, 25080, 12785,
    };
    private int coinFrame, doorFrame, keyFrame;

	/**
	 * Eight score popups, each with a world pixel position, the number shown (-1 marks a free
	 * slot) and a frame counter that ends the popup when its phase passes 2.
	 */
	private short[] spriteX = new short[8];
	private short[] spriteY = new short[8];
	private short[] spriteValue = new short[8];
	private byte[] spriteStep = new byte[8];

    private int coinCount;

    private int bonusLeft;
	private MainScreen screen;

    private boolean timeWarned = false;
	/**
	 * Up to six tile numbers read by loadLevel. The intro screen draws them, and showDialog
	 * appends one hint text for each tile it knows.
	 */
	private final byte[] statusIcons = new byte[6];
	private int statusIconCount = 0;

	private long lastTimeMillis = 0;
	/**
	 * Passed to screen.updateFlags, and reset to 0 whenever fire or a tool hotkey is pressed.
	 */
	private int holdTicks = 0;
	/**
	 * Camera position the entry sequence slides toward, set by centerCamera from the player's
	 * start cell.
	 */
	private int targetX;
	private int targetY;
    private String[] menuTexts;

	/**
	 * Maps a tool-menu row to its item index; showLevelSelect uses it when checking whether the
	 * current row may be confirmed.
	 */
	private final int[] menuOrder =
    {
        0, 1, 2, 3, 4
    };
	/**
	 * Digit drawn beside each tool-menu row: rows 1 to 5 show 1, 3, 5, 7 and 9, the keys that
	 * select items 0 to 4 in movePlayer and showLevelSelect.
	 */
	private final char[] menuGlyphs =
    {
        0, 1, 3, 5, 7, 9,
    };

	/**
	 * Single-bit masks for the position of a cell within a 16-cell word of tileBits.
	 */
	private static final int[] bitMasks =
    {
        1, 2, 4, 8, 16, 32, 64, 128,
        256, 512, 1024, 2048, 4096, 8192, 16384, 32768,
    };

    private final Random random = new Random();

	/**
	 * mapWidth × mapHeight is the used area, but rows always use a stride of 24, so a cell's index
	 * is y * 24 + x. The simulation and spawn scans stop at mapEnd, which is 24 * (mapHeight - 1)
	 * - 1, so they never reach the last map row.
	 */
	private int mapWidth;
	private int mapHeight;
    private int mapEnd;

	/**
	 * Holds 24 × 24 cells. spareTiles and spareState are rotation buffers: rotateMap writes into
	 * them and swaps them with the live arrays, so rotation needs no allocation.
	 */
	private byte[] tiles = new byte[576];
	private byte[] spareTiles = new byte[576];
	// per cell: low 4 bits direction, 0x10 handled this tick, 0x20 falling,
	// 0x100 moved this tick, 0x200 pushed sideways
	private short[] tileState = new short[576];
	private short[] spareState = new short[576];
	/**
	 * One bit per cell, in word pos >> 4 at bit pos & 15. A set bit makes updateEnemies examine
	 * that cell, and setting every word to -1, as initLevel and rotateMap do, forces a full pass.
	 */
	private short[] tileBits = new short[592];

    /**
     * Index offsets for direction codes 1 to 4 in a 24-wide grid; entry 0 means no move.
     */
    private final int[] dirOffsets =
    {
        0, -24, 1, 24, -1,
    };
	/**
	 * getRemaining() is timeLimit - timeUsed, and updateEnemies raises timeUsed once every eight
	 * timed calls.
	 */
	private int timeLimit;
	private int timeUsed;
	private int coinGoal;
	private int coinPoints;
	private int bigCoinPoints;
	/**
	 * Time units of protection left; updateEnemies lowers it with the game clock while shielded is
	 * set.
	 */
	private int shieldTimer;
	/**
	 * Before timeUsed reaches spawnThreshold, tile 22 grows on 4 of 128 rolls; after that, on 6 of
	 * 8. spawnCount is the number of tile 22 cells listed in spawnTiles, and spawnLimit caps it.
	 */
	private int spawnThreshold;
    private int spawnCount;
	private int spawnLimit;

	/**
	 * spawnLimit is 22% of the map area, so even a full 24 × 24 map allows only 126 of the 132
	 * slots.
	 */
	private final short[] spawnTiles = new short[132];

	private int spawnPick;
    /**
     * Set when a tile 22 cell is destroyed or the map rotates, so spawnEnemies rebuilds spawnTiles
     * before using it.
     */
    private boolean spawnDirty;
	/**
	 * Counts updateEnemies calls. Its low bit gates pushing and the growth of tiles 37 and 39, and
	 * every eighth timed call advances the clock.
	 */
	private int stepCount;
	/**
	 * Frames of blinking after an extra life; tickEffects counts it down, and the tally screens
	 * wait on it.
	 */
	private int lifeFlash;
	private int coinsTaken;
	/**
	 * Score at which the next extra life is given; 0 means it has not yet been computed for this
	 * level.
	 */
	private int nextBonusScore;
    private boolean shielded;
    private boolean allCoins;
    private boolean caveWon;
	private int exitTimer;
	/**
	 * Set to 4 when the coin goal is met and lowered by one per drawn frame; drawBackground turns
	 * it into a fading gray fill.
	 */
	private int flashLevel;
	/**
	 * Tool stock, indexed like selection. initLevel gives one each of items 0 and 2 and none of
	 * the others, and picking up tiles 31, 32 or 33 adds to items 1, 3 or 4.
	 */
	private final int[] itemCounts = new int[5];
    private boolean vibrationPending;
    private int spawnDir;
	/**
	 * Level-generation inputs set by loadLevel. baseTile is the default fill, the seeds start
	 * stepRandom, and each variantTiles entry replaces the fill when the roll is below its
	 * variantLimits entry.
	 */
	private int baseTile = 0;
	private int altSeedA = 0;
	private int altSeedB = 0;
	private final int[] variantTiles = new int[4];
	private final int[] variantLimits = new int[4];
	private int seedHi;
	private int seedLo;

	public static void noOp()
	{
	}

    /**
     * Clears the key mask and loads the six tool-menu labels. Row 0 is a plain entry, and rows 1
     * to 5 belong to itemCounts 0 to 4.
     */
    public GameLoop(MainScreen screen)
	{
		this.screen = screen;
		screen.setKeyMask(0);
        menuTexts = new String[]{
                screen.getText(142),
                screen.getText(31),
                screen.getText(32),
                screen.getText(30),
                screen.getText(33),
                screen.getText(34)
        };
	}

	public void paint(Graphics g)
	{
		paintFrame(g);
	}

	/**
	 * Places the HUD: remaining time bottom-left, lives top-left, coins needed bottom-right and
	 * score top-right. Every number is vertically centered in the HUD bar. It also sets up a new
	 * game with score 0 and three lives.
	 */
	public void initLayout()
	{
        sound = SoundManager.getInstance();
        // Offset that centers a digit row inside the HUD bar; for example, a 12-pixel bar with
        // 8-pixel digits gives 2.
        int text = (MainScreen.hudBarHeight - MainScreen.digitHeight) / 2;

        remainIconX = 0;
        remainIconY = MainScreen.screenHeight - MainScreen.hudBarHeight;
        remainX = MainScreen.hudMargin + remainIconX;
        remainY = remainIconY + text;

        livesIconX = 0;
        livesIconY = 0;
        livesX = MainScreen.hudMargin + livesIconX;
        livesY = livesIconY + text;

        scoreIconX = MainScreen.screenWidth - MainScreen.hudMargin;
        scoreIconY = MainScreen.screenHeight - MainScreen.hudBarHeight;
        // Right-aligns the two-digit coin count against scoreIconX.
        scoreX = scoreIconX - UiRenderer.digitSpan(2);
        scoreY = scoreIconY + text;

        // Leaves exactly room for the five-digit score at the right screen edge.
        timerX = MainScreen.screenWidth - UiRenderer.digitSpan(5);
        timerY = livesY;

        score = 0;
		lives = 3;
	}

	/**
	 * Marks all eight popup slots free, with no position or progress.
	 */
	private void resetSlots()
	{
		for (int i = 0; i < 8; i++) {
            spriteValue[i] = -1;
            spriteStep[i] = 0;
            spriteX[i] = 0;
            spriteY[i] = 0;
		}
	}

	/**
	 * Stores a popup in the first free slot; when all eight are busy, the popup is dropped.
	 */
	private void addSprite(int x, int y, int value)
	{
		for (int i = 0; i < 8; i++)
		{
			if (spriteValue[i] < 0)
			{
				spriteValue[i] = (short) value;
				spriteStep[i] = 0;
                // A two-digit value is shifted left by one digit width so that its ones digit
                // stays at x, because drawSprite puts the tens digit first.
                int shift = value > 9 ? MainScreen.popupDigitWidth : 0;
				spriteX[i] = (short) (x - shift);
				spriteY[i] = (short) y;
				return;
			}
		}
	}

	/**
	 * Ages and draws the popups relative to the camera, so each stays over its map cell while the
	 * view scrolls. Steps 0 to 11 give phases 0, 1 and 2 for four frames each while the popup
	 * rises 2 pixels per frame, and step 12 yields phase 3, which frees the slot. Nothing moves
	 * while paused, in the tool menu or in the map view.
	 */
	private void updateSprites()
	{
		if (paused || levelSelect || introActive) {
			return;
		}
		for (int i = 0; i < 8; i++)
		{
			if (spriteValue[i] >= 0)
			{
                int screenX = spriteX[i] - cameraX;
                int screenY = spriteY[i] - cameraY;
				short value = spriteValue[i];
				int phase = spriteStep[i] >> 2;
				if (phase > 2) {
					spriteValue[i] = -1;
				} else {
					spriteStep[i]++;
					spriteY[i] -= 2;
					drawSprite(value, screenX, screenY, phase);
				}
			}
		}
	}

    /**
     * Cuts one digit out of the buttons image by clipping to a single cell and offsetting the
     * image: the column is the digit and the row is the animation frame. Only the tens and ones
     * digits are drawn, so 125 appears as 25.
     */
    private void drawSprite(int value, int x, int y, int frame)
	{
		if (value > 9)
		{
            int tens = value / 10 % 10;
			UiRenderer.setClipRect(x, y, MainScreen.popupDigitWidth, MainScreen.popupDigitHeight);
            UiRenderer.drawImageAt(UiRenderer.buttons,
					x - MainScreen.popupDigitWidth * tens, y - MainScreen.popupDigitHeight * frame, 20);
			x += MainScreen.popupDigitWidth;
		}
        int ones = value % 10;
		UiRenderer.setClipRect(x, y, MainScreen.popupDigitWidth, MainScreen.popupDigitHeight);
        UiRenderer.drawImageAt(UiRenderer.buttons, x - MainScreen.popupDigitWidth * ones, y - MainScreen.popupDigitHeight * frame, 20);
	}

	/**
	 * Drops pending input and resets the key flags. Every modal screen calls it on entry and exit.
	 */
	private void refreshScreen()
	{
		screen.clearInput();
		screen.resetFlags();
	}

	// level intro screen with the level name and goals
	private void showCaveIntro()
	{
		// Saves the caller's key mask and disables it for this screen; it is restored at the end.
		int i = screen.getKeyMask();
		screen.setKeyMask(0);
		refreshScreen();
		String mapName = BDME2.levelName(BDME2.level);
        // Body text with the coin goal, the time limit and the difficulty name, each after its
        // label text.
        String status = new StringBuffer().append("")
                .append(screen.getText(84))
                .append(coinGoal)
                .append("")
                .append(screen.getText(85))
                .append(timeLimit)
                .append("")
                .append(screen.getText(139))
                .append(screen.getText(76 + BDME2.difficulty))
                .append("").toString();
		screen.clearSoftKeys();
		// The left soft key shows label 3 when hints are on, else 14. The right soft key (8) opens
		// the quit confirmation.
		screen.addSoftKey(BDME2.hintsEnabled ? 3 : 14);
		screen.addSoftKey(8);
		while (running) {
			long start = System.currentTimeMillis();
			paused = false;
			synchronized (BDME2.paintLock) {
                int bodyEnd = UiRenderer.drawHeader(mapName, 0, 0);
                UiRenderer.layoutText(status, 0, bodyEnd, MainScreen.screenWidth, MainScreen.screenHeight - MainScreen.softKeyHeight);
                int feedY = UiRenderer.drawLines(1, 0x00ffffff, 0x00ffb628) + 2 * BDME2.lineHeight;
                // Status icons are drawn only when a whole tile row fits between the text and the
                // soft-key bar. They are centered and animated with animSteps like map tiles.
                if (MainScreen.screenHeight - MainScreen.softKeyHeight - MainScreen.tileHeight > feedY && statusIconCount > 0) {
					int startX = MainScreen.centerX - MainScreen.tileWidth * statusIconCount / 2;
					for (int ii = 0; ii < statusIconCount; ii++) {
						int c = statusIcons[ii];
						int frame = tickCount >> 1;
						byte step = animSteps[c];
						if (step > 0) {
							c += frame % step;
						}
						UiRenderer.drawGlyph(c, startX, feedY);
						startX += MainScreen.tileWidth;
					}
				}
			}
			tick();
			screen.resetFlags();
			// Confirming leaves the intro, passing through the hint dialog first when hints are
			// enabled.
			if (screen.leftSoftPressed || screen.firePressed) {
				screen.firePressed = false;
				screen.leftSoftPressed = false;
				if (BDME2.hintsEnabled) {
					showDialog(false, false);
				}
				break;
			}
			if (screen.rightSoftPressed) {
				screen.rightSoftPressed = false;
				setupFallbackMenu();
                // Choosing option 1 of menu 148 quits: thread and running are cleared, so run()
                // leaves its level loop as soon as this returns. Any other choice restores the two
                // soft keys.
                if (1 == UiRenderer.runMenu(148, null, 0, 1,
                        2, false, screen))
				{
					BDME2.quitRequested = true;
					thread = null;
					running = false;
					break;
				}
				screen.clearSoftKeys();
				screen.addSoftKey(BDME2.hintsEnabled ? 3 : 14);
				screen.addSoftKey(8);
			}
			// Sleeps whatever remains of the 100 ms frame after drawing.
			BDME2.sleep(100L - (System.currentTimeMillis() - start));
		}
		screen.clearSoftKeys();
		screen.setKeyMask(i);
		refreshScreen();
		paused = false;
	}

    /**
     * Builds the hint text for the level (text 86 + level - 1) and appends one line per recognized
     * status icon. The flag i picks the help key (1 or 14), and j picks the right key (2, or 8,
     * which enables quitting). Returns showChoice's result.
     */
    private boolean showDialog(boolean i, boolean j)
    {
        StringBuffer text = new StringBuffer(screen.getText(86 + BDME2.level - 1));
		if (statusIconCount > 0) {
			for (int ii = 0; ii < statusIconCount; ii++) {
                byte c = statusIcons[ii];
				int stringId = -1;
				if (4 == c) {
					stringId = 132;
				} else if (13 == c) {
					stringId = 133;
				} else if (22 == c) {
					stringId = 134;
				} else if (26 == c) {
					stringId = 135;
				} else if (37 == c) {
					stringId = 136;
				} else if (30 == c) {
					stringId = 137;
				}
				if (stringId >= 0) {
					text.append(screen.getText(stringId));
				}
			}
		}
        return showChoice(screen.getText(21), text.toString(), 3, j ? 2 : 8,
                i ? 1 : 14);
	}

	/**
	 * Saves before loading, so the record holds the level, score and lives the attempt starts
	 * with. checkTimer then recomputes the extra-life threshold for the reloaded state, and old
	 * popups are cleared.
	 */
	private void resetGame() {
		saveGame(false);
		initLevel();
		BDME2.setLevel(BDME2.level);
		checkTimer();
		resetSlots();
	}

	private void clearFlags()
	{
		bonusLeft = 0;
		coinCount = 0;
	}

	public void start() {
        thread = new Thread(this);
        thread.start();
	}

    public void stop() {
		thread = null;
		running = false;
	}

	/**
	 * Only a true argument has any effect, and it stops sound. The pause menu opens on the next
	 * processInput call, and runPauseMenu clears paused when it closes.
	 */
	public void setPaused(boolean p)
	{
		if (p) {
			introActive = false;
			paused = true;
			sound.stopCurrent();
			sound.reset();
		}
	}

	/**
	 * Right soft key opens the pause menu; left soft key opens the tool menu, but only while time
	 * remains.
	 */
	private void processInput(boolean repaint)
	{
		if (repaint) {
			screen.resetFlags();
		}
		if (screen.rightSoftPressed) {
            screen.rightSoftPressed = false;
            paused = true;
		} else {
			if (screen.leftSoftPressed) {
				screen.leftSoftPressed = false;

                if (getRemaining() > 0)
				{
					levelSelect = true;
					showLevelSelect();
				}
			}
		}
		if (paused) {
			runPauseMenu();
		}
	}

    /**
     * Plays one level per pass of the outer loop until the player quits, the game is over or the
     * last level is done. Each pass has four stages: load, intro screen, entry sequence with the
     * camera sliding onto the player, and the play loop, followed by the won-level tally when the
     * exit was reached. Any Throwable is swallowed, and the cleanup after the try block still
     * runs.
     */
    public void run()
	{
		try
		{
			Thread.currentThread().setPriority(5);
			running = true;
			finished = false;
			BDME2.gameCompleted = false;
            caveWon = false;
            exitTimer = 0;
            playing = false;
            rotating = false;
			Thread current = Thread.currentThread();
			clearFlags();
            gameOver = false;
            while (running && current == thread && !gameOver && !finished)
			{
				if (caveWon)
				{
					BDME2.level++;
                    // Winning level 29 leads to 30, or to 31 if the score has reached 15000.
                    // Winning 31 gives 32, which is clamped back to 30.
                    if (score >= 15000 && BDME2.level == 30)
					{
						BDME2.level = 31;
                    } else if (BDME2.level > 30)
					{
						BDME2.level = 30;
					}
				}

                playerAlive = false;
                lastRemaining = -1;
                selection = -1;
                selectOpen = false;

				// A resumed game replaces the level, difficulty, score and lives with the saved
				// record once, before the first load.
				if (BDME2.resumeGame) {
					loadGame();
					BDME2.resumeGame = false;
				}

				long pass = System.currentTimeMillis();
				resetGame();
				// Each attempt uses a life up front; a won level refunds it at the end, so only
				// failed attempts cost a life.
				lives--;

				// The player starts at the first tile 42 found on the map.
				int idx = findTile(42);

				playerX = idx % 24;
				playerY = idx / 24;

                // Shown once per game, on the first entry to level 31.
                if (score >= 15000 && BDME2.level == 31 && !timeWarned) {
                    showChoice(null, screen.getText(79), 1, 0, 1);
					timeWarned = true;
				}
				showCaveIntro();

				if (!running) {
					break;
				}

				BDME2.collectGarbage();

				tickCount = 0;
				levelSelect = false;
                introPending = false;
                introActive = false;
                caveWon = false;
				exitTimer = 0;
				screen.clearSoftKeys();
				// The camera starts on the first tile 34 and slides to the player during the entry
				// loop; the player's cell shows tile 17 until the script takes over.
				centerCamera();
				sound.reset();
                playing = true;
				tickCount = 0;
				int step = 0;
				int pos = playerY * 24 + playerX;
				setTileType(pos, 17);
				while (running && current == thread) {
					pass = System.currentTimeMillis();
					// Entry sequence, one frame per pass. The simulation runs only after the
					// camera arrives, on every other step, and without advancing the clock.
					boolean atTarget = stepCamera();
					if (!atTarget) {
						step &= 3;
					}
					byte tile = script[step];
					setTileType(pos, tile);
					if (9 == tile) {
						setTileType(pos, 42);
						sound.queueSound(7);
					}
					if (atTarget && 42 == tile) {
						break;
					}
					if (atTarget) {
						if (0 == (step & 1)) {
							updateEnemies(false);
						}
						updateScroll();
					}

                    synchronized (BDME2.paintLock) {
						drawScene(false, tile);
						drawHud();
					}
					tick();
					step++;
					BDME2.sleep(100L - (System.currentTimeMillis() - pass));
					// The pause and tool menus stay reachable during the entry sequence.
					processInput(true);
				}

				playing = false;
				playerAlive = true;

				// Levels that start with tile 22 cells get an extra sound cue when play begins.
				if (spawnCount > 0) {
					sound.queueSound(5);
				}
				exitTimer = 0;
				roundOver = false;
                lastRemaining = -1;
                failDelay = 0;
				tickCount = 0;
				screen.setKeyMask(5455);
				// Main play loop. It ends when exitTimer runs out (caveWon) or when failDelay has
				// counted down after the player died or time ran out (roundOver).
				while (running && current == thread && !caveWon && !roundOver) {
					pass = System.currentTimeMillis();
					if (failDelay > 0) {
						failDelay--;
						if (failDelay <= 0) {
							roundOver = true;
						}
					}
					// In the map view, only confirm returns to play; otherwise the usual menu keys
					// are checked.
					if (introActive) {
						if (screen.leftSoftPressed || screen.firePressed)
						{
							endTurn();
						}
					} else {
						processInput(false);
					}
					updateTimers();
					BDME2.sleep(100L - (System.currentTimeMillis() - pass));
					tick();
					// exitTimer is set to 2 when the exit is taken or a skip is requested, so the
					// level ends two frames later.
					if (exitTimer > 0) {
						exitTimer--;
						if (0 == exitTimer) {
							caveWon = true;
						}
					}
				}
                if (caveWon)
                {
                    for (int i = 0; i < endScript.length; i++)
                    {
                        pass = System.currentTimeMillis();
                        int tile = endScript[i] | 0x40;
                        drawScene(false, tile);
						drawHud();
						tick();
						BDME2.sleep(100L - (System.currentTimeMillis() - pass));
					}
					screen.clearSoftKeys();
					screen.addSoftKey(6);
					// Tally: the remaining time moves into the score in steps that grow while
					// tickCount bit 3 is clear. Confirming skips the drawing and the sleep,
					// finishing at once. checkTimer runs after each step, so the tally can award
					// extra lives.
					bonusLeft = getRemaining();
                    int[] words =
                    {
                        128, 129, 130, 131
                    };
					boolean input = false;
					int rate = 1;
					refreshScreen();
					while (bonusLeft > 0) {
						screen.resetFlags();
						if (screen.leftSoftPressed || screen.firePressed) {
                            screen.firePressed = false;
                            screen.leftSoftPressed = false;
							input = true;
						}
						if (bonusLeft < rate) {
							rate = bonusLeft;
						}
						bonusLeft -= rate;
						score += rate;
						checkTimer();
                        if (0 == (tickCount & 8))
                        {
                            ++rate;
                        }

                        if (!input)
						{
                            showStatus(words);
                            tick();
                            BDME2.sleep(100L);
                        }
                    }

                    // Keeps the summary up until the extra-life blink (lifeFlash, lowered as
                    // frames are drawn) ends, or confirm cuts it short.
                    do {
                        screen.resetFlags();
                        if (screen.leftSoftPressed || screen.firePressed) {
                            screen.firePressed = false;
                            screen.leftSoftPressed = false;
							lifeFlash = 0;
						}
                        showStatus(words);
                        tick();
                        BDME2.sleep(100L);
                    } while (lifeFlash > 0);

					screen.clearSoftKeys();
					screen.addSoftKey(1);
					refreshScreen();
                    while (!screen.leftSoftPressed && !screen.firePressed)
                    {
                        screen.resetFlags();
                        showStatus(words);
						tick();
						BDME2.sleep(100L);
					}
					screen.clearSoftKeys();
					clearFlags();
                    // After the last level, the refunded life is added back, and every life is
                    // then converted into 1000 points at 500 ms each; two remaining lives, for
                    // example, add 3000. The save is deleted because there is nothing left to
                    // resume.
                    if (BDME2.level == 30) {
                        finished = true;
						BDME2.gameCompleted = true;
						lives++;
                        int[] endWords =
                        {
                            131, 130
                        };
						while (lives > 0) {
							score += 1000;
							lives--;
                            showStatus(endWords);
							tick();
							BDME2.sleep(500L);
						}
						screen.clearSoftKeys();
						screen.addSoftKey(1);
						refreshScreen();
                        while (!screen.leftSoftPressed && !screen.firePressed)
                        {
                            screen.resetFlags();
                            showStatus(endWords);
							tick();
							BDME2.sleep(100L);
						}
						screen.clearSoftKeys();
						deleteSave();
					} else {
						// Refunds the life taken at the start of the won level.
						lives++;
					}
				}
				screen.clearSoftKeys();
			}
			sound.stopCurrent();
            // A lost game saves score 0 and three lives at the current level.
            if (gameOver && !finished)
			{
				saveGame(true);
            }
		} catch (Throwable _t) {
		}

		// Runs after every exit from the loop, including a swallowed exception, and wakes threads
		// waiting on BDME2.runLock.
		screen.currentPanel = null;
		BDME2.frameCount = 0;
		running = false;
		synchronized (BDME2.runLock)
		{
			BDME2.runLock.notifyAll();
		}
	}

    /**
     * Draws the tally box over the scene. Its width is the widest of the title, the optional
     * subtitle and the labels, plus 4 pixels; its height is 3 pixels plus one line per row, title
     * included. Finished games show lives and score; otherwise it shows coins, time bonus, score
     * and lives, and the lives row blinks with lifeFlash bit 1.
     */
    private void showStatus(int[] words)
	{
		int feedY = BDME2.lineHeight;
        String title = finished ? screen.getText(36)
                : screen.getText(38);

        String meta = finished ? screen.getText(37) : null;
		int width = UiRenderer.measureWidth(title);

        if (null != meta) {
            int w = UiRenderer.measureWidth(meta);
			if (w > width) {
				width = w;
			}
		}
		String[] labels = { "", "", "", "" };
		String[] compact = { "", "" };
        String[] picked = finished ? compact : labels;
		for (int i = 0; i < words.length; i++) {
            String text = new StringBuffer().append(screen.getText(words[i])).append(picked[i]).toString();
            int w = UiRenderer.measureWidth(text);
			if (w > width) {
				width = w;
			}
		}
        width += 4;
        // With four labels and no subtitle, the height is 3 + 5 * lineHeight.
        int height = 3 + (1 + words.length + (null != meta ? 1 : 0)) * feedY;
        int x = (MainScreen.screenWidth - width) / 2;
        int endY = MainScreen.screenHeight - MainScreen.softKeyHeight;
        int y = (endY - height) / 2;
        int padX = x + 2;
        int boxRight = x + width - 1;
		synchronized (BDME2.paintLock) {
            drawScene(true, 42);

			UiRenderer.drawPanel(x, y, width, height);
            int feedXPos = y + 2;

            UiRenderer.drawText(title, feedXPos, 0x00cc3300, false);

            int feedYPos = feedXPos + feedY;
            if (null != meta) {
                UiRenderer.drawText(meta, feedYPos, 0x00cc3300, false);

                feedYPos += feedY;
			}
            if (!finished)
            {
                int feed1 = drawStatusRow(0, words, BDME2.padNumber(coinCount, 3), feedYPos, feedY, padX, boxRight);
                int feed2 = drawStatusRow(1, words, BDME2.padNumber(bonusLeft, 3), feed1, feedY, padX, boxRight);
                int feed3 = drawStatusRow(2, words, BDME2.padNumber(score, 5), feed2, feedY, padX, boxRight);
                if (0 == (lifeFlash & 2))
                {
                    drawStatusRow(3, words, BDME2.padNumber(lives, 1), feed3, feedY, padX, boxRight);
                }
            } else
			{
				int feedA = drawStatusRow(0, words, BDME2.padNumber(lives, 1),
						feedYPos, feedY, padX, boxRight);
				drawStatusRow(1, words, BDME2.padNumber(score, 5), feedA, feedY,
						padX, boxRight);
			}
		}
	}

	/**
	 * Draws a label at the left padding and its value right-aligned to boxRight; returns the y of
	 * the next row.
	 */
	private int drawStatusRow(int indexInWords, int[] words, String text, int feedY, int feedYInc,
                              int feedXPadding, int boxRight)
	{
		UiRenderer.drawColoredText(screen.getText(words[indexInWords]), feedXPadding, feedY, 0x00003e68);
		UiRenderer.drawColoredText(text,
                boxRight - UiRenderer.measureWidth(text), feedY, 0x00003e68);
		return feedY + feedYInc;
	}

	/**
	 * Paint callback. It draws the title bar only after the game thread has stopped, then advances
	 * the renderer's frame.
	 */
	private void paintFrame(Graphics g)
	{
		UiRenderer.setGraphics(g);
        if (!running)
		{
            UiRenderer.drawTitleBar(0x10);
        }
        UiRenderer.nextFrame();
	}

	/**
	 * A pound press toggles sound in place of the screen update for that frame. tickCount freezes
	 * while paused or in the tool menu, which stops every animation and timer keyed to it.
	 */
	private void tick()
	{
		if (screen.poundPressed) {
            screen.poundPressed = false;
			BDME2.toggleSound(true, true);
		} else {
			BDME2.currentScreen.update();
		}
        if (!paused && !levelSelect)
		{
            tickCount++;
        }
	}

    /**
     * One play frame. The cooldown, scrolling and drawing happen every frame, while reading keys,
     * the simulation and player movement happen only on even ticks, so a game step takes two 100
     * ms frames.
     */
    private void updateTimers()
	{
		if (cooldown > 0) {
			cooldown--;
		}
        if (0 == (tickCount & 1))
        {
            screen.updateFlags(holdTicks);
            // Records whether a horizontal key is held; updateEnemies reads it to let the player
            // hold up a falling object.
            keyHeld = screen.leftPressed | screen.key4Pressed | screen.rightPressed | screen.key6Pressed;
            idleFrame++;
            idleFrame &= 3;
            if (!introActive) {
                boolean wasAlive = playerAlive;
                // The clock advances only while the player is alive and time remains; the
                // simulation runs either way.
                updateEnemies(playerAlive && getRemaining() > 0);
                playerAlive = checkPlayerAlive();
                if (!playerAlive && wasAlive) {
                    sound.queueSound(2);
                }
            }

            if (playerAlive && getRemaining() > 0)
            {
                if (!caveWon && 0 == exitTimer)
                {
                    if (!introActive)
                    {
                        movePlayer();
                    } else
                    {
                        idleStep();
                    }
                } else
                {
                    stepping = false;
                }
            } else
            {
                stepping = false;
                // Death or running out of time starts the 24-frame countdown to roundOver once.
                if (failDelay == 0)
                {
                    failDelay = 24;
                }
            }
        }
        if (caveWon)
        {
            stepping = false;
        }
        updateScroll();

        if (running)
        {
            synchronized (BDME2.paintLock)
            {
                drawScene(true, 42);
                drawHud();
            }
        }
        int remain = getRemaining();
        // Plays a countdown tone each time the remaining time drops to a new value below 10.
        if (remain < 10 && remain != lastRemaining)
        {
            lastRemaining = remain;
            if (BDME2.soundEnabled)
            {
                sound.playTone(remain);
            }
        }
        // A skip request ends the level as won two frames later.
        if (BDME2.skipRequested)
        {
            BDME2.skipRequested = false;
            exitTimer = 2;
        }
    }

    /**
     * The player is alive only while tile 42 still sits at the stored position; anything that
     * overwrites that cell, such as an explosion or a tile moving in, counts as death. Because the
     * life for this attempt was already taken, 0 lives here means the game is over.
     */
    private boolean checkPlayerAlive()
    {
        if (42 == tiles[playerY * 24 + playerX])
        {
            return true;
        }
        moveDir = 0;
        stepping = false;
        if (0 == lives)
        {
            gameOver = true;
        }
        return false;
    }

	/**
	 * Handles one game step of player input. It returns early while the map view is pending or the
	 * cooldown runs. Tool keys toggle the selection and fall back to none when the stock is zero.
	 * One direction is read, with left, right, up and down checked in that order. The selected
	 * tool then decides whether the step pushes, places, removes, rotates, walks or grabs.
	 */
	private void movePlayer()
	{
        if (introPending)
        {
            return;
        }
		if (cooldown > 0) {
			return;
		}

		int pos = playerY * 24 + playerX;
		int dest = pos;
		int nextX = playerX;
		int nextY = playerY;

		// Fire or 5 toggles tool 2 and opens it; keys 1, 3, 7 and 9 toggle tools 0, 1, 3 and 4.
		if (screen.firePressed || screen.key5Pressed)
        {
            screen.key5Pressed = false;
            screen.firePressed = false;
            holdTicks = 0;
			if (2 == selection) {
				selection = -1;
				selectOpen = false;
			} else {
				selection = 2;
				selectOpen = true;
			}
		} else if (screen.key1Pressed) {
			screen.key1Pressed = false;
			holdTicks = 0;
            if (0 == selection) {
                selection = -1;
			} else {
				selection = 0;
			}
		} else if (screen.key3Pressed)
		{
			screen.key3Pressed = false;
			holdTicks = 0;
            if (1 == selection) {
                selection = -1;
			} else {
				selection = 1;
			}
		} else if (screen.key7Pressed)
		{
            screen.key7Pressed = false;
			holdTicks = 0;
            if (3 == selection) {
                selection = -1;
			} else {
				selection = 3;
			}
		} else if (screen.key9Pressed)
		{
            screen.key9Pressed = false;
			holdTicks = 0;
            if (4 == selection) {
                selection = -1;
			} else {
				selection = 4;
			}
		}

        if (selection >= 0 && 0 == itemCounts[selection])
        {
            selection = -1;
            selectOpen = false;
        }

        if (screen.leftPressed || screen.key4Pressed)
        {
            dest--;
            nextX--;
            facingBack = false;
        } else if (screen.rightPressed || screen.key6Pressed)
        {
            dest++;
            nextX++;
            facingBack = false;
        } else if (screen.upPressed || screen.key2Pressed)
        {
            dest -= 24;
            nextY--;
            facingBack = false;
        } else if (screen.downPressed || screen.key8Pressed)
        {
            dest += 24;
            nextY++;
            facingBack = true;
        }

		// Changing direction drops the current tool.
		int prevMove = moveDir;
		moveDir = directionBetween(pos, dest);
		if (prevMove != 0 && prevMove != moveDir) {
			selection = -1;
			selectOpen = false;
		}

		stepping = false;
		pushing = false;

		if (0 != moveDir) {
			if (0 == selection && (4 == moveDir || 2 == moveDir)) {
				// dest + dest - pos is the cell beyond dest; from position 100 moving right, it
				// pushes from 101 into 102.
				tryPush(dest, dest + dest - pos);
                cooldown = 2;
            } else if (1 == selection && 0 != moveDir) {
                tryPlace(dest);
                selection = -1;
            } else if (3 == selection && 0 != moveDir) {
                tryRemove(dest);
                cooldown = 4;
            } else if (4 == selection && (4 == moveDir || 2 == moveDir)) {
                // The rotating flag hides the play-only pause items during the animation.
                // Afterwards the player's coordinates are found again, because rotation changes
                // every index.
                rotating = true;
                animateRotation(2 == moveDir);
                rotateMap(moveDir == 2);

                int remain = findTile(42);
                playerX = remain % 24;
                playerY = remain / 24;
                selection = -1;
                rotating = false;
            } else {
				// An opened tool keeps the player in place. A blocked walk switches to tool 2, so
				// the code below tries to collect from or push the blocking cell.
				boolean op = true;
				if (selectOpen && selection >= 0) {
					op = false;
				}
				if (op) {
					if (isWalkable(dest)) {
						selection = -1;
						idleFlip = false;
						idleToggle = false;
						moveTile(pos, dest);
						playerX = nextX;
						playerY = nextY;
						stepping = true;
					} else {
						selection = 2;
						op = true;
					}
				}
				// Collectable tiles are taken from the adjacent cell without stepping onto it.
				// Other cells can be pushed sideways by canMove, which acts only on odd stepCount,
				// and the player follows into the vacated cell.
				if (2 == selection) {
					byte b = tiles[dest];
					if (18 == b || 8 == b || 31 == b || 32 == b || 33 == b
							|| 34 == b) {
						tryCollect(dest);
					} else if (4 == moveDir || 2 == moveDir) {
						cooldown = 2;
						if (canMove(dest, dest + dest - pos)) {
                            if (op && isWalkable(dest))
							{
                                moveTile(pos, dest);
                                playerX = nextX;
                                playerY = nextY;
                                stepping = true;
                                pushing = true;
                                selection = -1;
                            }
                        }

					}
				}

			}
		} else {
			idleStep();
		}
	}

	/**
	 * Random idle animation, updated every fourth even tick or every call in the map view. Each
	 * roll of random.nextInt() & 3 is zero one time in four, so the toggle flips with 25% chance,
	 * and otherwise idleFlip is re-rolled at 25%.
	 */
	private void idleStep()
	{
		if (0 == idleFrame || introActive) {
			if (0 == (random.nextInt() & 3)) {
                idleToggle = !idleToggle;
			}
			if (!idleToggle) {
				idleFlip = 0 == (random.nextInt() & 3);
			}
		}
	}

	/**
	 * Assumes dest is pos or one of its four neighbours: a difference of one is left or right, and
	 * any other smaller or larger index is taken as up or down, which matches steps of ±24.
	 */
	private int directionBetween(int pos, int dest)
	{
		if (dest == pos - 1) {
			return 4;
		}
		if (dest == pos + 1) {
			return 2;
		}
		if (dest < pos) {
			return 1;
		}
		if (dest > pos) {
			return 3;
		}
		return 0;
	}

    /**
     * Draws the tiles in view. The camera pixel position becomes a first tile plus a sub-tile
     * offset, and a negative camera starts drawing at -camera from tile 0. Cells that moved this
     * pass are drawn one step back on even ticks, giving a two-frame slide. The player's cell
     * shows the overlay tile, because the player sprite is drawn separately, and effects and
     * popups are updated at the end.
     */
    private void drawScene(boolean render, int overlay)
	{
		if (null == UiRenderer.graphics) {
			return;
		}

        // The slide offset is off after the level is won, so tiles are drawn at rest during the
        // win animation.
        boolean offset = caveWon ? false : 0 == (tickCount & 1);
        int xStart, tx;
		// For example, cameraX 37 with 16-pixel tiles starts at tile 2, shifted 5 pixels left.
		if (cameraX < 0) {
            xStart = -cameraX;
			tx = 0;
		} else {
            xStart = -(cameraX % MainScreen.tileWidth);
			tx = cameraX / MainScreen.tileWidth;
		}
        int yStart, ty;
		if (cameraY < 0) {
            yStart = -cameraY;
			ty = 0;
		} else {
            yStart = -(cameraY % MainScreen.tileHeight);
			ty = cameraY / MainScreen.tileHeight;
		}
        int xDraw = xStart, xTile = tx;

		drawBackground(-cameraX, -cameraY);

		int frame = tickCount >> 1;
		coinFrame = 18 + (frame & 3);

        // Tile 26 animates while the shield is active and is drawn as glyph 2 otherwise.
        doorFrame = shielded ? 0x1a + frame % animSteps[0x1a] : 0x02;
        keyFrame = allCoins ? blinkFrames[frame % blinkFrames.length] : 0x22;
        boolean levelOrder0 = BDME2.level == 30;

        // On level 30, tile 34 is drawn as a gauge whose value is 0 until all coins are taken,
        // then cycles 1 to 4.
        int coinFrameCnt = allCoins ? (1 + (tickCount & 3)) : 0;
        for (; yStart < MainScreen.screenHeight && ty < mapHeight; yStart += MainScreen.tileHeight, ty++)
        {
            int idx = ty * 24 + tx;
            for (; xStart < MainScreen.screenWidth && tx < mapWidth; xStart += MainScreen.tileWidth, tx++)
            {
                int tile = tiles[idx];
                if (0 != tile) {
                    int state = tileState[idx];
                    boolean moving = 0 != (state & 256);
                    if (introActive) {
                        moving = false;
                    }

                    int dx = 0;
                    int dy = 0;
                    // The offset points back where the tile came from: a tile moving right (2) is
                    // drawn stepX to the left.
                    if (moving) {
                        if (offset) {
                            switch (state & 15) {
                                default:
                                    break;

                                case 2:
                                    dx = -MainScreen.stepX;
                                    break;

                                case 3:
                                    dy = -MainScreen.stepY;
                                    break;

                                case 4:
                                    dx = MainScreen.stepX;
                                    break;

                                case 1:
                                    dy = MainScreen.stepY;
                                    break;
                            }
                        }
                    }

                    switch (tile) {
                        default:
                            frame = tickCount >> 1;
                            if (0 < animSteps[tile]) {
                                tile += frame % animSteps[tile];
                            }
                            break;

                        case 34:
                            tile = keyFrame;
                            break;

                        case 18:
                            tile = coinFrame;
                            break;

                        case 26:
                            tile = doorFrame;
                            break;

                        // A negative overlay blanks the player's cell.
                        case 42:
                            if (overlay >= 0) {
                                tile = overlay;
                            } else {
                                tile = 0;
                            }
                            break;
                    }

                    if (0 != tile) {
                        if (tile == keyFrame && levelOrder0) {
                            UiRenderer.drawGauge(coinFrameCnt, xStart + dx, yStart + dy);
                        } else {
                            UiRenderer.drawGlyph(tile, xStart + dx, yStart + dy);
                        }
                    }

                }

                idx++;
            }

            xStart = xDraw;
            tx = xTile;
        }

		int renderX;
		int renderY;
		// In the map view, the player is drawn at its map cell relative to the free camera. In
		// normal play the player stays at the screen center while the world scrolls, and for
		// scripted frames it is drawn at the overlay spot.
		if (introActive) {
			renderX = -cameraX + playerX * MainScreen.tileWidth;
			renderY = -cameraY + playerY * MainScreen.tileHeight - (MainScreen.playerHeight - MainScreen.tileHeight);
        } else if (render)
        {
            renderX = MainScreen.centerX - MainScreen.playerWidth / 2;
            renderY = MainScreen.centerY - MainScreen.stepY - (MainScreen.playerHeight - MainScreen.tileHeight);
        } else
        {
            renderX = MainScreen.centerX - MainScreen.stepX;
            renderY = MainScreen.centerY - MainScreen.stepY;
		}

		if (render) {
			if (playerAlive) {
				int frameId = 0;
				// Walking frames depend on direction, and idle frames on the idle flags. During a
				// cooldown or a push, the frame shows the tool at work, but only for the
				// directions that tool uses.
				if (cooldown <= 0 && !pushing) {
					if (moveDir == 4) {
						frameId = 6;
					} else if (moveDir == 2) {
						frameId = 8;
					} else if (moveDir == 1) {
						frameId = 10;
					} else if (moveDir == 3) {
						frameId = 12;
					} else if (idleToggle) {
						frameId = 4;
					} else if (idleFlip) {
						frameId = 2;
					}
				} else {
					if (2 == selection || pushing) {
						if (moveDir == 4) {
							frameId = 14;
						} else if (moveDir == 2) {
							frameId = 16;
						}
					} else if (0 == selection) {
						if (moveDir == 4) {
							frameId = 18;
						} else if (moveDir == 2) {
							frameId = 20;
						}
					} else if (3 == selection) {
						if (moveDir == 4) {
							frameId = 22;
						} else if (moveDir == 2) {
							frameId = 24;
						} else if (moveDir == 1) {
							frameId = 28;
						} else if (moveDir == 3) {
							frameId = 26;
						}
					}
				}

				// Each frame id is the first of a pair: the base idle frame alternates every 16
				// ticks, and the others alternate with idleFrame.
				if (0 == frameId) {
					UiRenderer.drawIcon(frameId + (tickCount >> 4 & 1), renderX, renderY);
				} else {
					UiRenderer.drawIcon(frameId + (idleFrame & 1), renderX, renderY);
				}

				// The tool box appears for any selected tool except 2, and for 2 only when it was
				// opened. It sits at the bottom right above the HUD bar, with arrows on all four
				// sides.
				if (selection >= 0 && selection != 2 || selection == 2 && selectOpen) {
                    int boxW = 4 + MainScreen.sideArrowWidth + MainScreen.itemWidth + MainScreen.sideArrowWidth;
                    int boxH = 4 + MainScreen.vertArrowHeight + MainScreen.itemHeight + MainScreen.vertArrowHeight;
                    int boxX = MainScreen.screenWidth - boxW - 1;
                    int boxY = MainScreen.screenHeight - (MainScreen.hudBarHeight > MainScreen.digitHeight ?
                            MainScreen.hudBarHeight : MainScreen.digitHeight) - boxH - 1;
                    int itemX = boxX + 2 + MainScreen.sideArrowWidth;
                    int itemY = boxY + 2 + MainScreen.vertArrowHeight;
                    int upX = boxX + (boxW - MainScreen.vertArrowWidth) / 2;
                    int upY = boxY + 1;
                    int downX = upX;
                    int downY = itemY + MainScreen.itemHeight + 1;
                    int leftX = boxX + 1;
                    int leftY = boxY + (boxW - MainScreen.sideArrowHeight) / 2;
                    int rightX = itemX + MainScreen.itemWidth + 1;
                    int rightY = leftY;
                    UiRenderer.drawPanel(boxX, boxY, boxW, boxH);
                    UiRenderer.drawArrow(2, upX, upY, false);
                    UiRenderer.drawArrow(3, downX, downY, false);
                    UiRenderer.drawArrow(0, leftX, leftY, false);
                    UiRenderer.drawArrow(1, rightX, rightY, false);
                    UiRenderer.drawTile(selection, itemX, itemY);
                }
			}
		} else if (overlay >= 64) {
			UiRenderer.drawIcon(overlay & 0x3f, renderX, renderY - (MainScreen.playerHeight - MainScreen.tileHeight));
		}

		tickEffects();
		updateSprites();
	}

	/**
	 * Paints what lies behind the tiles. Strips outside the map are filled with the ink color, but
	 * only on the sides where a map edge is on screen. Under visible cells it draws glyph 0, or a
	 * flat gray fill while flashLevel is set; for example, flashLevel 4 gives 255, clamped, fading
	 * through 192, 128 and 64.
	 */
	private void drawBackground(int drawX, int drawY)
	{
		if (null == UiRenderer.graphics) {
			return;
		}
		UiRenderer.setClipRect(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);

		int endX = drawX + MainScreen.tileWidth * mapWidth;
        int offScreenTop = drawY;
        int offScreenRight = drawX;
		int offScreenBottom = drawY + MainScreen.tileHeight * mapHeight;
		int endXClip = endX;
		int bottomClip = offScreenBottom;

		// This color doubles as the marker for "not flashing" in the cell loop below.
		int color = 0x00dddd99;
		if (0 == flashLevel) {
			UiRenderer.setInkColor(0x00003e68);
		} else {
			int ll = flashLevel * 64;
			if (ll > 255) {
				ll = 255;
			}
			color = (ll << 16) | (ll << 8) | ll;
			UiRenderer.setInkColor(color);
		}
		if (drawX > 0 && drawX < MainScreen.screenWidth) {
			UiRenderer.fillArea(0, 0, offScreenRight,
                    (offScreenBottom < MainScreen.screenHeight ? offScreenBottom : MainScreen.screenHeight));
		}
		if (endX > 0 && endX < MainScreen.screenWidth) {
            UiRenderer.fillArea(endXClip, 0, MainScreen.screenWidth - endXClip,
                    (bottomClip < MainScreen.screenHeight ? bottomClip : MainScreen.screenHeight));
		}
        if (drawY > 0 && drawY < MainScreen.screenHeight) {
            UiRenderer.fillArea(0, 0, MainScreen.screenWidth, offScreenTop);
		}
        if (offScreenBottom > 0 && offScreenBottom < MainScreen.screenHeight) {
            UiRenderer.fillArea(0, offScreenBottom, MainScreen.screenWidth, MainScreen.screenHeight - offScreenBottom);
		}

        int xStart, tx;
		if (cameraX < 0) {
            xStart = -cameraX;
			tx = 0;
		} else {
            xStart = -(cameraX % MainScreen.tileWidth);
			tx = cameraX / MainScreen.tileWidth;
		}
        int yStart, ty;
		if (cameraY < 0) {
            yStart = -cameraY;
			ty = 0;
		} else {
            yStart = -(cameraY % MainScreen.tileHeight);
			ty = cameraY / MainScreen.tileHeight;
		}
        int xDraw = xStart, xTile = tx;
        for (; yStart < MainScreen.screenHeight && ty < mapHeight; yStart += MainScreen.tileHeight, ty++)
        {
            int idx = ty * 24 + tx;
            for (; xStart < MainScreen.screenWidth && tx < mapWidth; xStart += MainScreen.tileWidth, tx++)
            {
                if (tileVisible[tiles[idx]]) {
                    if (color != 0x00dddd99)
                    {
                        // flash after all coins are collected
                        UiRenderer.setInkColor(color);
                        UiRenderer.setClipRect(xStart, yStart, MainScreen.tileWidth, MainScreen.tileHeight);
                        UiRenderer.fillArea(xStart, yStart, MainScreen.tileWidth, MainScreen.tileHeight);

                    } else {
                        UiRenderer.drawGlyph(0, xStart, yStart); // fill map background
                    }
                }

                idx++;
            }

            xStart = xDraw;
            tx = xTile;
        }
	}

	/**
	 * Draws the HUD and also declares game over when time is out with no lives left. The lives
	 * blink with lifeFlash bit 2. The time, score icon and coins needed are hidden in the menus
	 * and the map view, and the time blinks under 10. Centered texts report game over or time up,
	 * and the map view shows blinking pan arrows.
	 */
	private void drawHud()
	{
		if (null == UiRenderer.graphics) {
			return;
		}
		int flash = lifeFlash;
		int remain = getRemaining();
		if (!gameOver && !caveWon && 0 == remain && 0 == lives) {
			gameOver = true;
		}
		UiRenderer.drawNumber(score, timerX, timerY, 5);
		if (0 == (flash & 4) || finished) {
			UiRenderer.drawHudIcon(2, livesIconX, livesIconY);
			UiRenderer.drawNumber(lives, livesX, livesY, 1);
		}
		if (!paused && !levelSelect && !introActive) {
			if (caveWon || remain >= 10 || 0 == (tickCount & 8)) {
				UiRenderer.drawHudIcon(1, remainIconX, remainIconY);
				UiRenderer.drawNumber(remain, remainX, remainY, 3);
			}
			UiRenderer.drawHudIcon(0, scoreIconX, scoreIconY);
			// More coins than the goal would give a negative count, so the display stops at 0.
			int coinsLeft = coinGoal - coinsTaken;
			if (coinsLeft < 0) {
				coinsLeft = 0;
			}
			UiRenderer.drawNumber(coinsLeft, scoreX, scoreY, 2);
		}
		if (gameOver) {
			UiRenderer.drawText(screen.getText(39), MainScreen.screenHeight / 4, 0x00003e68, false);
		} else if (0 >= remain) {
			UiRenderer.drawText(screen.getText(40), MainScreen.screenHeight / 4, 0x00003e68, false);
		}
		if (introActive) {
			boolean blink = 0 == (tickCount & 4);
			if (!blink) {
				UiRenderer.drawArrow(2, (MainScreen.screenWidth - MainScreen.vertArrowWidth) / 2, 0, blink);
				UiRenderer.drawArrow(3, (MainScreen.screenWidth - MainScreen.vertArrowWidth) / 2,
						MainScreen.screenHeight - MainScreen.softKeyHeight - MainScreen.vertArrowHeight, blink);
				UiRenderer.drawArrow(0, 0, (MainScreen.screenHeight - MainScreen.softKeyHeight - MainScreen.sideArrowHeight) / 2, blink);
				UiRenderer.drawArrow(1, MainScreen.screenWidth - MainScreen.sideArrowWidth,
						(MainScreen.screenHeight - MainScreen.softKeyHeight - MainScreen.sideArrowHeight) / 2, blink);
			}
		}
	}

	/**
	 * Scans from index 24 to 24 before the end, which skips the first and last rows of the buffer.
	 * Returns 0 when the tile is absent, which callers read as cell (0, 0).
	 */
	private int findTile(int tile)
	{
		for (int i = 24; i < tiles.length - 24; i++) {
			if (tile == tiles[i]) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Puts the camera so that the first tile 34 is centered, and makes the player's cell the
	 * target; stepCamera then slides from one to the other.
	 */
	private void centerCamera()
	{
		int idx = findTile(34);
        int px = idx % 24;
        int py = idx / 24;
		cameraX = MainScreen.tileWidth * px - MainScreen.centerX + MainScreen.stepX;
		cameraY = MainScreen.tileHeight * py - MainScreen.centerY + MainScreen.stepY;
		targetX = MainScreen.tileWidth * playerX - MainScreen.centerX + MainScreen.stepX;
		targetY = MainScreen.tileHeight * playerY - MainScreen.centerY + MainScreen.stepY;
	}

	/**
	 * Moves one step toward the target on each axis; true only once both coordinates already
	 * match.
	 */
	private boolean stepCamera()
	{
		if (cameraX == targetX && cameraY == targetY) {
			return true;
		}
		if (cameraX < targetX) {
			cameraX += MainScreen.stepX;
		} else if (cameraX > targetX) {
			cameraX -= MainScreen.stepX;
		}
		if (cameraY < targetY) {
			cameraY += MainScreen.stepY;
		} else if (cameraY > targetY) {
			cameraY -= MainScreen.stepY;
		}
		return false;
	}

	/**
	 * Skipped during the entry sequence. Every fourth tick it starts a map view requested from the
	 * pause menu. In normal play the camera follows the player, shifted one step back against
	 * moveDir on even ticks while stepping, so the view slides with the tiles drawn by drawScene.
	 */
	private void updateScroll()
	{
		if (playing) {
			return;
		}

		if (0 == (tickCount & 3)) {
			if (introPending) {
				screen.clearSoftKeys();
				screen.addSoftKey(1);
				introActive = true;
				introPending = false;
				selection = -1;
			}
		}

		if (!introActive) {
			cameraX = MainScreen.tileWidth * playerX - MainScreen.centerX + MainScreen.stepX;
			cameraY = MainScreen.tileHeight * playerY - MainScreen.centerY + MainScreen.stepY;
			if (0 == (tickCount & 1) && stepping) {
				int dx = 0;
				int dy = 0;
				if (moveDir == 4) {
					dx = MainScreen.stepX;
				} else if (moveDir == 2) {
					dx = -MainScreen.stepX;
				} else if (moveDir == 1) {
					dy = MainScreen.stepY;
				} else if (moveDir == 3) {
					dy = -MainScreen.stepY;
				}
				cameraX += dx;
				cameraY += dy;
			}
		} else {
			// Panning in the map view clamps the camera: x stays between -centerX and mapWidth *
			// tileWidth - centerX - 1, and y likewise, so the map never leaves the screen center.
			if (screen.leftPressed || screen.key4Pressed) {
				cameraX -= MainScreen.stepX;
				if (cameraX < -MainScreen.centerX) {
					cameraX = -MainScreen.centerX;
				}
			} else if (screen.rightPressed || screen.key6Pressed) {
				cameraX += MainScreen.stepX;
				if (cameraX >= mapWidth * MainScreen.tileWidth - MainScreen.centerX) {
					cameraX = mapWidth * MainScreen.tileWidth - MainScreen.centerX - 1;
				}
			} else if (screen.upPressed || screen.key2Pressed) {
				cameraY -= MainScreen.stepY;
				if (cameraY < -MainScreen.centerY) {
					cameraY = -MainScreen.centerY;
				}
			} else if (screen.downPressed || screen.key8Pressed) {
				cameraY += MainScreen.stepY;
				if (cameraY >= mapHeight * MainScreen.tileHeight - MainScreen.centerY) {
					cameraY = mapHeight * MainScreen.tileHeight - MainScreen.centerY - 1;
				}
			} else if (screen.leftSoftPressed) {
				endTurn();
			}
		}
	}

	/**
	 * Pause-menu item 1: blows up the player's own 3×3 area and resumes play, so checkPlayerAlive
	 * finds the player gone and the round ends after its countdown.
	 */
	private void resetPlayer()
	{
		spreadTile(playerY * 24 + playerX, 0);
        playerAlive = false;
		endTurn();
	}

	/**
	 * Eight 100 ms frames of the map turning around the player: every tile within startRadius is
	 * drawn at its offset multiplied by a growing rotation angle, mirrored when flip is false.
	 * Tiles 41 and 42 are skipped, and the player icon stays fixed at the center. rotateMap makes
	 * the real change afterwards.
	 */
	private void animateRotation(boolean flip)
	{
		int centerX = MainScreen.centerX;
		int centerY = MainScreen.centerY;
		int stride = MainScreen.screenWidth > MainScreen.screenHeight ? MainScreen.screenWidth : MainScreen.screenHeight;
		// Half the larger screen side, rounded down to whole tiles, plus two tiles; a 176-pixel
		// side with 16-pixel tiles gives 80 + 32 = 112.
		int startRadius = (stride >> 1) / MainScreen.tileHeight * MainScreen.tileHeight + (MainScreen.tileHeight << 1);
        int playerDrawX = centerX - MainScreen.playerWidth / 2;
        int playerDrawY = 1 + centerY - MainScreen.playerHeight / 2 - (MainScreen.playerHeight - MainScreen.tileHeight);
		for (int step = 0; step < 8; step++) {
			long stepStart = System.currentTimeMillis();
			synchronized (BDME2.paintLock) {
				UiRenderer.setInkColor(0x003E68);
				UiRenderer.setClipRect(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
				UiRenderer.fillArea(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
				// Glyphs are drawn offset by (-stepX, -stepY) during rotation, and the offset is
				// undone before the player icon.
				UiRenderer.translateOrigin(-MainScreen.stepX, -MainScreen.stepY);
				int sa = getSin(step);
				int ca = getSin(step + 8);
				if (!flip) {
					sa = -sa;
				}
				for (int dy = -startRadius; dy <= startRadius; dy += MainScreen.tileHeight) {
					int ty = dy / MainScreen.tileHeight + playerY;
					if (ty < 0 || ty >= mapHeight) {
						continue;
					}
					for (int dx = -startRadius; dx <= startRadius; dx += MainScreen.tileWidth) {
						int tx = dx / MainScreen.tileWidth + playerX;
						if (tx < 0 || tx >= mapWidth) {
							continue;
						}
						byte tile = tiles[ty * 24 + tx];
						if (42 == tile || 41 == tile) {
							continue;
						}
						// Rotates the offset (dx, dy) by the fixed-point sine and cosine and
						// rounds the result to pixels.
						int dstX = roundFixed(dx * ca - dy * sa);
						int dstY = roundFixed(dx * sa + dy * ca);
						UiRenderer.drawGlyph(tile, centerX + dstX, centerY + dstY);
					}
				}
				UiRenderer.translateOrigin(MainScreen.stepX, MainScreen.stepY);
				UiRenderer.drawIcon(0, playerDrawX, playerDrawY);
				drawHud();
			}
			tick();
			BDME2.sleep(100L - (System.currentTimeMillis() - stepStart));
			processInput(true);
		}
	}

	// 16.16 fixed point to int, rounded
	private static int roundFixed(int value)
	{
		// Adding 32768, one half, rounds to the nearest integer, and + binds tighter than >>;
		// 98304 (1.5) gives 2, and -98304 gives -1.
		return value + 32768 >> 16;
	}

	private static int getSin(int step)
	{
		// Masking with 15 wraps any step onto the 16 table entries.
		return sinTable[step & 15];
	}

	/**
	 * Tool menu. Each row shows its key digit, the item picture and its label, with the stock
	 * appended for items 1, 3 and 4. Up and down skip rows whose stock is 0, wrapping and
	 * scrolling when rows don't fit. Confirm keeps the highlighted row, right soft picks row 0,
	 * and hotkeys 1, 3, 7 and 9 jump to their tool. Closing sets selection to row - 1, so row 0
	 * means no tool.
	 */
	private void showLevelSelect()
	{
		refreshScreen();
		int mode = screen.getKeyMask();
		screen.setKeyMask(0);
		screen.clearSoftKeys();
		screen.addSoftKey(1);
		screen.addSoftKey(2);
		introActive = false;
		updateScroll();
		int redraw = 1;
		int itemCount = menuTexts.length;
        // Rows are as tall as the taller of an item picture and a text line, plus a 1-pixel gap.
        int rowHeight = 1 + (MainScreen.itemHeight > BDME2.lineHeight ? MainScreen.itemHeight : BDME2.lineHeight);
		int top = 0;
        int visibleRows = (MainScreen.screenHeight - MainScreen.softKeyHeight) / rowHeight;
        if (visibleRows > itemCount) {
            visibleRows = itemCount;
		}
        int boxHeight = 1 + visibleRows * rowHeight + 1;
        int boxWidth = 0;
		for (int i = 0; i < itemCount; i++) {
			int item = i - 1;
			int value = item >= 0 ? itemCounts[item] : 0;
            StringBuffer text = new StringBuffer(menuTexts[i]);
			if (item == 1 || item == 3 || item == 4) {
                text.append("");
                text.append(value);
                text.append("");
			}
            int w = 1
                    + UiRenderer.measureWidth("")
                    + 1
                    + MainScreen.itemWidth
                    + 1
                    + UiRenderer.measureWidth(text.toString())
                    + 1;
			if (w > boxWidth) {
				boxWidth = w;
			}
		}
        int boxX = MainScreen.centerX - boxWidth / 2;
        int boxY = (MainScreen.screenHeight - MainScreen.softKeyHeight - boxHeight) / 2;
        if (boxY < 0) {
            boxY = 0;
		}
        int firstRowY = 1 + boxY;
        int markerX = boxX + 1;
        int iconX = markerX + UiRenderer.measureWidth("") + 1;
        int textX = iconX + MainScreen.itemWidth + 1;
        int arrowX = boxX + boxWidth - MainScreen.vertArrowWidth;
        int selected = 0;
        while (running) {
            long nextTime = System.currentTimeMillis();
            screen.resetFlags();
            // While the list scrolls, confirming a highlighted row whose stock is 0 is ignored.
            if (visibleRows < itemCount && selected != 0 && itemCounts[menuOrder[selected - 1]] <= 0) {
                screen.key5Pressed = false;
                screen.firePressed = false;
                screen.leftSoftPressed = false;
            }
			if (screen.leftSoftPressed || screen.firePressed || screen.key5Pressed || screen.rightSoftPressed) {
				if (screen.rightSoftPressed) {
					selected = 0;
				}
				screen.rightSoftPressed = false;
				screen.key5Pressed = false;
				screen.firePressed = false;
				screen.leftSoftPressed = false;
				break;
            } else if (screen.key1Pressed) {
                screen.key1Pressed = false;
				if (itemCounts[0] > 0) {
					selected = 1;
				}
				break;
            } else if (screen.key3Pressed)
            {
                screen.key3Pressed = false;
				if (itemCounts[1] > 0) {
					selected = 2;
				}
				break;
            } else if (screen.key7Pressed)
            {
                screen.key7Pressed = false;
				if (itemCounts[3] > 0) {
					selected = 4;
				}
				break;
            } else if (screen.key9Pressed) {
                screen.key9Pressed = false;
				if (itemCounts[4] > 0) {
					selected = 5;
				}
				break;
            } else if (screen.upPressed || screen.key2Pressed) {
				screen.key2Pressed = false;
				screen.upPressed = false;
				do {
					selected--;
					if (selected < 0) {
						selected = itemCount - 1;
						top = itemCount - visibleRows;
					}
					if (selected < top) {
						top = selected;
					}
				} while (selected != 0 && itemCounts[selected - 1] <= 0);
            }
            else if (screen.downPressed || screen.key8Pressed)
            {
                screen.key8Pressed = false;
				screen.downPressed = false;
				do {
					selected++;
					if (selected >= itemCount) {
						selected = 0;
						top = 0;
					}
					if (selected >= top + visibleRows) {
						top = selected - visibleRows + 1;
					}
				} while (selected != 0 && itemCounts[selected - 1] <= 0);
			} else if (screen.poundPressed) {
				redraw = 2;
            }
            synchronized (BDME2.paintLock) {
                if (redraw > 0) {
                    redraw--;
                    drawScene(true, 42);
                    drawHud();
                }

                UiRenderer.drawPanel(boxX, boxY, boxWidth, boxHeight);
                int rowY = 1 + boxY;
                int from, to;
				if (visibleRows < itemCount) {
					from = top;
					to = top + visibleRows;
				} else {
					from = 0;
					to = itemCount;
				}
                for (int i = from; i < to; i++) {
                    int item = i - 1;
                    StringBuffer text = new StringBuffer(menuTexts[i]);
                    int color;
					if (i > 0) {
                        UiRenderer.drawNumber(menuGlyphs[i], markerX, rowY + (rowHeight - 1 - MainScreen.digitHeight) / 2, 1);
						UiRenderer.drawTile(i - 1, iconX, rowY);

						int value = itemCounts[item];
						if (item == 1 || item == 3 || item == 4) {
                            text.append("");
                            text.append(value);
                            text.append("");
						}
						// The highlighted row uses white text on a dark fill; other rows are blue
						// when stocked and gray when empty.
						if (i == selected) {
							color = 0x00ffffff;
                        } else if (value > 0) {
                            color = 0x003e68;
						} else {
							color = 0x00808080;
                        }
                    } else if (i == selected) {
                        color = 0x00ffffff;
                    } else {
                        color = 0x00cc3300;
					}
                    int col;
					if (i == selected) {
						col = 0x00cc3300;
					} else {
						col = 0x00ffb628;
					}
                    UiRenderer.setClipRect(boxX, boxY, boxWidth, boxHeight);
                    UiRenderer.setInkColor(col);
                    UiRenderer.fillArea(textX, rowY, boxX + boxWidth - textX, rowHeight - 1);

                    UiRenderer.drawColoredText(text.toString(), textX, rowY + (rowHeight - 1 - BDME2.lineHeight) / 2, color);
                    rowY += rowHeight;
				}
				if (visibleRows < itemCount) {
					if (top > 0) {
						UiRenderer.drawArrow(2, arrowX, 1 + boxY, false);
					}
					if (top + visibleRows < itemCount) {
                        UiRenderer.drawArrow(3, arrowX, boxY + boxHeight - MainScreen.vertArrowHeight - 1, false);
					}
				}
			}
			tick();
			BDME2.sleep(100L - (System.currentTimeMillis() - nextTime));
		}
		if (selected >= 0) {
			selection = selected - 1;
		}
        // Only tool 2 opens from the menu; the other tools work on the next move.
        selectOpen = 2 == selection;
		screen.clearSoftKeys();
		levelSelect = false;
		endTurn();
		screen.setKeyMask(mode);
		refreshScreen();
	}

	// pause menu
	private void runPauseMenu()
	{
		// Pause menu. Choices 0 and -1 resume, 1 self-destructs, 2 requests the map view, 3 shows
		// the level hints, 4 opens help pages, 5 opens options and 6 asks to quit. Choices 3 to 5,
		// and a declined quit, show the menu again.
		int mode = screen.getKeyMask();
		screen.setKeyMask(0);
		screen.clearSoftKeys();
		screen.onShow();
		boolean done = false;
		while (!done && running) {
			setupMenu();
			switch (UiRenderer.runMenu(0, null, 0, 1, 2, false, screen)) {
				case -1:
				case 0:
					endTurn();
					done = true;
					break;
				case 1:
					resetPlayer();
					done = true;
					break;
				case 2:
					// The map view starts later, when updateScroll sees introPending.
					introPending = true;
					done = true;
					break;
				case 3:
					showDialog(true, true);
					break;
				case 4:
					while (running) {
						setupHelpMenu();
						int choice = UiRenderer.runMenu(11, null, 0, 1, 2, true, screen);
						if (-1 == choice) {
							break;
						}
						int titleId = 0 == choice ? 120 : 121;
						int bodyId = 0 == choice ? 122 : 123;
						showChoice(screen.getText(titleId), screen.getText(bodyId), 3, 2, 1);
					}
					break;
				case 5:
					setupOptionsMenu();
					UiRenderer.runMenu(4, null, 1, 1, 2, false, screen);
					break;
				case 6:
					setupFallbackMenu();
					if (1 == UiRenderer.runMenu(148, null, 0, 1, 2, false, screen)) {
						BDME2.quitRequested = true;
						thread = null;
						running = false;
						done = true;
					}
					break;
				default:
					break;
			}
		}
		paused = false;
		screen.clearSoftKeys();
		screen.setKeyMask(mode);
	}

	/**
	 * Returns to play: clears soft-key presses and every overlay mode, refreshes the camera and
	 * runs one tick.
	 */
	private void endTurn()
	{
		refreshScreen();
        screen.rightSoftPressed = false;
        screen.leftSoftPressed = false;
        paused = false;
        levelSelect = false;
        introPending = false;
        introActive = false;
		screen.clearSoftKeys();
		updateScroll();
		BDME2.collectGarbage();
		tick();
	}

    public int getScore()
    {
        return score;
    }

	/**
	 * Failure, such as a store that doesn't exist, is ignored.
	 */
	private void deleteSave()
	{
		try {
			RecordStore.deleteRecordStore(HighScores.SAVE_STORE);
        } catch (Exception _t) {
        }
    }

	/**
	 * Writes the save only while the game thread runs. The store is deleted and recreated first,
	 * so record 1 holds the short level, byte difficulty, int score and byte lives that loadGame
	 * reads, and record 2 holds a single byte. A clear save writes score 0 and three lives. On any
	 * failure the store is removed and an error screen waits for confirm.
	 */
	private void saveGame(boolean clear)
	{
        if (!running) {
			return;
		}
		int s = clear ? 0 : score;
		int l = clear ? 3 : lives;
		BDME2.storeBusy = true;
		if (!clear) {
			synchronized (BDME2.paintLock) {
                UiRenderer.drawTitleBar(17);
			}
			tick();
		}

        deleteSave();

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(HighScores.SAVE_STORE, true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeShort((short) BDME2.level);
			dos.writeByte((byte) BDME2.difficulty);
			dos.writeInt(s);
			dos.writeByte((byte) l);
			byte[] data = baos.toByteArray();
			rs.addRecord(data, 0, data.length);
			dos.close();
			byte[] s2 = { 1 };
			rs.addRecord(s2, 0, s2.length);
			rs.closeRecordStore();
        } catch (Throwable _t) {
            try {
                rs.closeRecordStore();
			} catch (Throwable _t2) {
			}
			deleteSave();
			screen.clearSoftKeys();
			screen.addSoftKey(1);
			refreshScreen();
            while (!screen.leftSoftPressed && !screen.firePressed)
            {
                screen.resetFlags();
                UiRenderer.drawTitleBar(42);
				tick();
				Thread.yield();
			}
			screen.clearSoftKeys();
		}
		BDME2.storeBusy = false;
	}

    /**
     * Reads record 1 in the order saveGame wrote it, and sets the level before initLevel so the
     * saved level loads. Zeroing nextBonusScore makes checkTimer only recompute the threshold for
     * the loaded score. A stored 0 lives becomes three.
     */
    private void loadGame()
    {
        BDME2.storeBusy = true;
        RecordStore rs = null;
		DataInputStream dis = null;
		try {
			rs = RecordStore.openRecordStore(HighScores.SAVE_STORE, false);
			byte[] data = rs.getRecord(1);
			dis = new DataInputStream(new ByteArrayInputStream(data));
            short level = dis.readShort();
            BDME2.difficulty = dis.readByte();
            BDME2.setLevel(level);
            initLevel();
            score = dis.readInt();
            nextBonusScore = 0;
            checkTimer();
			lives = dis.readByte();
			if (0 == lives) {
				lives = 3;
			}
        } catch (Throwable _t) {
		}
		try {
			rs.closeRecordStore();
		} catch (Throwable _t) {
		}
		try {
			dis.close();
		} catch (Throwable _t) {
		}
        BDME2.storeBusy = false;
    }

	/**
	 * Loads the map, then sets every tileBits bit so the first simulation pass visits each cell.
	 * spawnLimit is 22% of the area; a 20 × 12 map gives 52. Level counters, flags and the tool
	 * stock are reset.
	 */
	private void initLevel()
	{
		try {
			loadLevel();
			for (int i = 0; i < tileBits.length; i++) {
				tileBits[i] = -1;
			}
			spawnLimit = 22 * (mapWidth * mapHeight) / 100;
			findSpawnTiles();
			nextBonusScore = 0;
			stepCount = 0;
			timeUsed = 0;
			coinsTaken = 0;
			lifeFlash = 0;
			caveWon = false;
			allCoins = false;
			shielded = false;
			exitTimer = 0;
			for (int i = 0; i < 5; i++) {
				itemCounts[i] = i != 0 && i != 2 ? 0 : 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int getRemaining()
	{
		return timeLimit - timeUsed;
	}

	/**
	 * Rotates the map a quarter turn into the spare buffers and swaps them in; cw is true for a
	 * clockwise turn. The width and height trade places, cells outside the new area become 17, and
	 * each stored direction turns with the map: clockwise maps 1→2→3→4→1. The falling bit is
	 * cleared, the spawn list and all cells are flagged for a recheck, and one item 4 is used.
	 */
	public void rotateMap(boolean cw)
	{
		int m = screen.getKeyMask();
		screen.setKeyMask(0);
		int srcW = mapHeight;
		int srcH = mapWidth;
		byte[] srcTiles = tiles;
		byte[] dstTiles = spareTiles;
		short[] srcState = tileState;
		short[] dstState = spareState;
		for (int i = 0, n = dstTiles.length; i < n; i++) {
			dstTiles[i] = 17;
			dstState[i] = 0;
		}
		for (int x = 0; x < srcH; x++) {
			int dst = x * 24;
			for (int y = 0; y < srcW; y++) {
				byte tile;
				int state;
				int ori;
				if (cw) {
					// The new cell at row x, column y comes from old row srcW - y - 1, column x,
					// so the old top-left corner ends up top-right.
					int src = (srcW - y - 1) * 24 + x;
					tile = srcTiles[src];
					state = srcState[src];
					ori = state & 15;
					if (0 != ori) {
						ori = (ori & 3) + 1;
					}
				} else {
					int src = y * 24 + srcH - x - 1;
					tile = srcTiles[src];
					state = srcState[src];
					ori = state & 15;
					if (0 != ori) {
						ori--;
						if (ori < 1) {
							ori = 4;
						}
					}
				}
				int newState = state & ~32 & ~15 | ori;
				dstTiles[dst] = tile;
				dstState[dst] = (short) newState;
				dst++;
			}
		}

		mapWidth = srcW;
		mapHeight = srcH;
        mapEnd = 24 * (mapHeight - 1) - 1;

		tiles = dstTiles;
		spareTiles = srcTiles;
		tileState = dstState;
		spareState = srcState;

		spawnDirty = true;
		for (int i = 0; i < tileBits.length; i++) {
			tileBits[i] = -1;
        }
        itemCounts[4]--;

        screen.setKeyMask(m);
	}

	/**
	 * Scores coinPoints until the goal is reached and bigCoinPoints for coins beyond it. Meeting
	 * the goal exactly sets allCoins, which opens tile 34, and starts the flash. The cell's pixel
	 * position plus one step places the popup.
	 */
	private void collectCoin(int pos)
	{
		coinCount++;
		int gain;
		if (coinsTaken < coinGoal) {
			gain = coinPoints;
		} else {
			gain = bigCoinPoints;
		}
		score += gain;
		coinsTaken++;
		if (coinsTaken == coinGoal) {
            allCoins = true;
            flashLevel = 4;
			sound.queueSound(4);
		} else {
			sound.queueSound(8);
        }
        advanceTimer();

        int px = pos % 24 * MainScreen.tileWidth + MainScreen.stepX;
        int py = pos / 24 * MainScreen.tileHeight + MainScreen.stepY;
        addSprite(px, py, gain);
    }

    // Clamps the score and checks for an extra life

    private void checkTimer()
    {
        if (score > 99999)
        {
            score = 99999;
        }

        // With no threshold yet, as after a load, only the threshold is computed; otherwise a life
        // may be given first.
        if (0 == nextBonusScore)
        {
            resetTimer();
        } else {
            advanceTimer();
            resetTimer();
        }
    }

	private void resetTimer()
	{
		// Next whole thousand above the score: 2450 gives 3000, and 3000 gives 4000.
		nextBonusScore = 1000 + score / 1000 * 1000;
	}

	/**
	 * Gives one extra life when the score has reached the threshold, or 1000 points once lives are
	 * at 9. The threshold then moves past the current score, so crossing several thousands at once
	 * still gives only one award.
	 */
	private void advanceTimer()
	{
		if (score < nextBonusScore){
			return;
		}
		if (lives < 9) {
			lives++;
            lifeFlash = 24;
		} else {
			score += 1000;
		}
        resetTimer();
    }

	/**
	 * Lists every tile 22 cell from index 25 up to mapEnd and picks a random starting entry.
	 */
	private void findSpawnTiles()
	{
		spawnCount = 0;
		for (int i = 25; i < mapEnd; i++) {
			if (22 == tiles[i]) {
				spawnTiles[spawnCount++] = (short) i;
			}
		}
		if (spawnCount > 0) {
			spawnPick = Math.abs(random.nextInt() % spawnCount);
		} else {
			spawnPick = 0;
		}
	}

	/**
	 * One simulation step. With tickTimer, every eighth call advances the clock and the shield
	 * timer. Every cell flagged in tileBits is then handled once according to its tile, and tile
	 * 22 may grow at the end.
	 */
	private void updateEnemies(boolean tickTimer)
	{
        if (tickTimer)
        {
            stepCount++;
            if (0 == (stepCount & 7)) {
                timeUsed++;
                if (timeUsed > timeLimit)
                {
                    timeUsed = timeLimit;
                }
                if (shielded) {
                    shieldTimer--;
                    if (shieldTimer <= 0) {
                        shielded = false;
                    }
                }
            }
        }
		// Clears the handled (0x10) and moved (0x100) bits, so a tile that moves to a later index
		// is not processed again in the same pass.
		for (int i = 25; i < mapEnd; i++) {
			tileState[i] &= ~0x110;
		}
		if (Settings.vibrationSupported) {
			vibrationPending = false;
		}
		short tileFlags = 0;
		// At each 16-cell boundary the block's word is loaded, and all 16 cells are skipped when
		// none is flagged.
		for (int i = 16; i < mapEnd; i++) {
			if (0 == (i & 15)) {
				tileFlags = tileBits[i >> 4];
				if (0 == tileFlags) {
					// skip the whole idle block of 16 cells
                    i += 15;
					continue;
				}
			}
			if (0 != (tileFlags & bitMasks[i & 15])) {
				short current = tileState[i];
				if (0 == (current & 16)) {
					int state = current | 16;
					int dir = state & 15;
					byte cur = tiles[i];
					// Tiles that never act on their own clear their flag and wait until a
					// neighbour change flags them again.
					switch (cur) {
						case 0:
						case 2:
						case 8:
						case 17:
						case 22:
						case 26:
						case 34:
						case 42:
                            clearFlag(i);
                            break;

						case 1:
						case 18: {
							// A tile pushed sideways (0x200) keeps sliding one cell per pass. When
							// blocked it stops, and a blocking 4 or 13 explodes: with state 80 for
							// 4, so the blast leaves tile 18, and with 16 otherwise.
							if (0 != (state & 512)) {
                                int side = 4 == dir ? i - 1 : i + 1;
                                byte sideTile = tiles[side];
								if (0 != sideTile) {
                                    tileState[i] = (short) (state & ~512 & ~15 | 16);
									switch (sideTile) {
                                        case 4:
											spreadTile(side, 80);
											continue;

										case 13:
                                        case 30:
											spreadTile(side, 16);
                                            continue;

                                        default:
                                            continue;
                                    }
								}
								moveTile(i, side);
								break;
							}
                            int belowPos = i + 24;
							byte below = tiles[belowPos];
							short belowState = tileState[belowPos];
							// At rest: a tile resting on a resting 1, 18, 2 or 30 rolls left or
							// right when both the side cell and the cell below it are empty, and
							// otherwise stays put. With nothing below it starts falling and drops
							// in this same pass.
							if (0 == (state & 32)) {
								if (0 != below) {
									if (0 == (belowState & 32)
											&& (1 == below || 18 == below || 2 == below || 30 == below)) {
										if (0 == tiles[i - 1] && 0 == tiles[belowPos - 1]) {
											tileState[i] |= 32;
											moveTile(i, i - 1);
											break;
										}
										if (0 == tiles[i + 1] && 0 == tiles[belowPos + 1]) {
											tileState[i] |= 32;
											moveTile(i, i + 1);
											break;
										}
										clearFlag(i);
										break;
									}
									tileState[i] = 16;
									clearFlag(i);
									break;
								}
								state |= 32;
								tileState[i] = (short) state;
							}
							// Falling: it moves down into empty space, or rolls off a resting 1,
							// 18 or 2 with a sound.
							if (0 != (state & 32)) {
								if (0 == below) {
									moveTile(i, belowPos);
									break;
								}
								if (0 == (belowState & 32)
										&& (1 == below || 18 == below || 2 == below)) {
									if (0 == tiles[i - 1] && 0 == tiles[belowPos - 1]) {
										tileState[i] = 16;
										moveTile(i, i - 1);
									} else if (0 == tiles[i + 1] && 0 == tiles[belowPos + 1]) {
										tileState[i] = 16;
										moveTile(i, i + 1);
									} else {
										tileState[i] = 16;
										clearFlag(i);
									}
                                    sound.queueSound(1 == cur ? 10 : 9);
									break;
								}
								// Landing on tile 26 uses the shield. Without the shield and with
								// its time used up, the tile is destroyed; otherwise the shield
								// turns on. While shielded, the tile passes to the cell below 26
								// when that cell is empty, with 1 and 18 swapping type, and is
								// destroyed when it isn't.
								if (26 == below) {
									int targetPos = belowPos + 24;
									byte targetSpace = tiles[targetPos];
									if (!shielded) {
										if (shieldTimer <= 0) {
                                            tiles[i] = 0;
											tileState[i] = 16;
											break;
                                        }
                                        shielded = true;
                                        sound.queueSound(6);
                                    }
									if (shielded) {
										if (0 == targetSpace) {
											byte nextTile = cur;
											if (1 == cur) {
												nextTile = 18;
											} else if (18 == cur) {
												nextTile = 1;
											}
											setTileType(i, nextTile);
											moveTile(i, targetPos);
											break;
										}
                                        tiles[i] = 0;
                                        tileState[i] = 16;
                                    }
									break;
								}
								// Any other landing stops the fall. A 4 below explodes with state
								// 80, and 13 or 30 with 16. A player facing back with a horizontal
								// key held keeps the tile held up and re-flagged; otherwise the
								// player's cell explodes. Any other tile just makes a sound.
								tileState[i] = 16;
								clearFlag(i);
                                switch (below) {
                                    case 4:
                                        spreadTile(belowPos, 80);
                                        continue;

                                    case 13:
                                    case 30:
                                        break;

                                    case 42:
                                        if (facingBack && keyHeld) {
                                            tileState[i] = 48;
                                            setFlag(i);
                                            continue;
                                        }
                                        break;

                                    default:
                                        sound.queueSound(1 == cur ? 10 : 9);
                                        continue;
                                }
                                spreadTile(belowPos, 16);
							}
							break;
						}

                        // Tiles 4 and 13 move only when no neighbour is 22 or 42; touching either
                        // makes them explode. Tile 13 first tries turning to the previous
                        // direction, tile 4 to the next. If that is blocked each goes straight,
                        // and if both are blocked it turns the other way in place.
                        case 4:
						case 13: {
                            byte up = tiles[i - 24];
							byte left = tiles[i - 1];
							byte right = tiles[i + 1];
                            byte down = tiles[i + 24];
							if (up != 22 && left != 22 && right != 22 && down != 22
									&& up != 42 && left != 42 && right != 42 && down != 42) {
	                            int move;
								if (13 == cur) {
	                                move = dir - 1;
									if (move < 1) {
	                                    move = 4;
									}
								} else {
	                                move = dir + 1;
									if (move > 4) {
	                                    move = 1;
									}
								}
	                            int dstSide = i + dirOffsets[move];
								if (isFree(dstSide)) {
									tileState[i] = (short) (move | 16);
	                                moveTile(i, dstSide);
	                                break;
								}
								int dstFront = i + dirOffsets[dir];
								if (isFree(dstFront)) {
									moveTile(i, dstFront);
									break;
								}
								if (13 == cur) {
                                    dir &= 3;
									dir++;
								} else {
									dir--;
									if (dir < 1) {
										dir = 4;
									}
								}
                                tileState[i] = (short) (dir | 16);
								break;
							}
							if (13 == cur) {
								spreadTile(i, 16);
								break;
							}
							spreadTile(i, 80);
							break;
						}

                        // Blast stages 9 to 11 advance one tile value per pass. A cell with bit
                        // 0x80, set when tile 30 was caught in a blast, starts a new 3×3 blast
                        // instead.
                        case 9:
						case 10:
                        case 11:
                            if (0 == (state & 0x80)) {
                                tiles[i]++;
							} else {
                                spreadTile(i, state & ~0x80 | 0x10);
                            }
                            break;

						// A blast ends as tile 18 when bit 64 is set (the blast came from a 4, or
						// the cell held one) and as empty otherwise.
						case 12:
							if (state != (state & ~64)) {
								setTileType(i, 18);
							} else {
                                tiles[i] = 0;
                            }
							tileState[i] = 16;
							markNeighbors(i);
							break;

						// Tile 30 slides when pushed and falls or rolls like tile 1, but when a
						// slide is blocked or a fall lands, it explodes itself with state 16.
						case 30: {
							if (0 != (state & 512)) {
								int side;
								if (4 == dir) {
									side = i - 1;
								} else {
									side = i + 1;
								}
								if (0 != tiles[side]) {
									spreadTile(i, 16);
									break;
								}
								moveTile(i, side);
								break;
							}
							int belowPos = i + 24;
							byte below = tiles[belowPos];
							short belowState = tileState[belowPos];
                            boolean falling = 0 != (state & 32);
							if (!falling) {
								if (0 == below) {
                                    tileState[i] = (short) (state | 32);
									falling = true;
								} else if (0 == (belowState & 32)
										&& (1 == below || 18 == below || 2 == below || 30 == below)) {
									if (0 == tiles[i - 1] && 0 == tiles[belowPos - 1]) {
                                        tileState[i] |= 32;
										moveTile(i, i - 1);
										break;
                                    }
									if (0 == tiles[i + 1] && 0 == tiles[belowPos + 1]) {
                                        tileState[i] |= 32;
										moveTile(i, i + 1);
										break;
                                    }
                                    clearFlag(i);
                                    break;
                                }
                            }

							if (falling) {
								if (0 == below) {
									moveTile(i, belowPos);
									break;
								}
								spreadTile(i, 16);
							}
                            break;
						}

						// Tiles 31 to 33 only fall straight down and never roll; they stop when
						// they land.
						case 31:
						case 32:
						case 33: {
							int belowPos = i + 24;
                            byte below = tiles[belowPos];
							boolean falling = 0 != (state & 32);
							if (!falling) {
                                if (0 == below) {
									falling = true;
                                    tileState[i] = (short) (state | 32);
                                } else {
                                    clearFlag(i);
								}
							}
							if (falling) {
								if (0 == below) {
									moveTile(i, belowPos);
									break;
								}
								tileState[i] = 16;
								clearFlag(i);
                            }
                            break;
						}

                        // Tile 37 grows sideways into empty cells on odd steps and stops being
                        // examined once both sides are 37. The new right-hand cell is marked
                        // handled, because it comes next in this pass and would otherwise grow
                        // again at once; tile 39 does the same vertically.
                        case 37: {
                            if (0 == (stepCount & 1)) {
                                break;
                            }
                            byte leftTile = tiles[i - 1];
                            byte rightTile = tiles[i + 1];
                            if (37 == leftTile && leftTile == rightTile) {
                                clearFlag(i);
                                break;
                            }
                            if (0 == leftTile) {
                                setTileType(i - 1, 37);
                            }
                            if (0 == rightTile) {
                                setTileType(i + 1, 37);
                                tileState[i + 1] |= 0x10;
                            }
                            break;
                        }

                        case 39: {
                            if (0 == (stepCount & 1)) {
                                break;
                            }
                            byte upTile = tiles[i - 24];
                            byte downTile = tiles[i + 24];
                            if (39 == upTile && upTile == downTile) {
                                clearFlag(i);
                                break;
                            }
                            if (0 == upTile) {
                                setTileType(i - 24, 39);
                            }
                            if (0 == downTile) {
                                setTileType(i + 24, 39);
                                tileState[i + 24] |= 0x10;
                            }
                            break;
                        }

                        default:
                            break;
					}
				}
			}
		}

		spawnEnemies();
	}

	/**
	 * Grows tile 22 into an empty or 8 neighbour, when one exists and the count is below
	 * spawnLimit. Before spawnThreshold each pass has a 4 in 128 chance of growth, afterwards 6 in
	 * 8. When no tile 22 can grow, or the limit is reached, every tile 22 turns into 18, or into 1
	 * at the limit, and growth stops for the level.
	 */
	private void spawnEnemies()
	{
		if (0 == spawnCount) {
			return;
		}
		if (spawnDirty) {
			findSpawnTiles();
		}
		if (hasSpawnRoom()) {
			int roll = Math.abs(random.nextInt());
			boolean spawn = timeUsed < spawnThreshold && (roll & 127) < 4;
			if (!spawn) {
				spawn = timeUsed >= spawnThreshold && (roll & 7) < 6;
			}
			if (spawn) {
				// Moves to the next listed cell and tries its four directions, looping until one
				// cell grows.
				do {
					if (!running)
						break;
					spawnPick++;
					if (spawnPick >= spawnCount) {
						spawnPick = 0;
					}
				} while (!trySpawn() && !trySpawn() && !trySpawn() && !trySpawn());
			}
		} else {
			int x = 18;
			if (spawnCount >= spawnLimit) {
				x = 1;
			}
			for (int i = 0; i < spawnCount; i++) {
                setTileType(spawnTiles[i], x);
			}
			spawnCount = 0;
		}
	}

	/**
	 * Rotates spawnDir through 1, 2, 3, 4, so four calls cover every neighbour. The new cell joins
	 * the list and is flagged.
	 */
	private boolean trySpawn()
	{
		spawnDir &= 3;
		spawnDir++;
		int pos = spawnTiles[spawnPick] + dirOffsets[spawnDir];
		byte tile = tiles[pos];
		if (0 != tile && 8 != tile) {
			return false;
		}
		spawnTiles[spawnCount++] = (short) pos;
		setTileType(pos, 22);
		return true;
	}

	/**
	 * Checks each listed cell in turn, advancing spawnPick as it goes, and reports room on the
	 * first cell with an empty or 8 neighbour.
	 */
	private boolean hasSpawnRoom()
	{
		if (spawnCount >= spawnLimit) {
			return false;
		}
		for (int i = 0; i < spawnCount; i++) {
			spawnPick++;
			if (spawnPick >= spawnCount) {
				spawnPick = 0;
			}
            short pos = spawnTiles[spawnPick];
            for (int j = 1; j <= 4; j++)
            {
                byte tile = tiles[pos + dirOffsets[j]];
                if (0 == tile || 8 == tile)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isFree(int pos)
	{
		return 0 == tiles[pos];
	}

	/**
	 * Tile 34 can be walked into only after all coins are taken.
	 */
	private boolean isWalkable(int pos)
	{
		byte tile = tiles[pos];
		return 0 == tile || 8 == tile || 18 == tile || 31 == tile
				|| 32 == tile || 33 == tile
                || (34 == tile && allCoins);
    }

    /**
     * Turns one cell into blast stage 9 unless it holds 17 or 34. A destroyed 22 marks the spawn
     * list stale, a 30 gets the chain bit 128, and a 4 gets bit 64 so its blast leaves tile 18.
     */
    private void setTile(int pos, int state)
    {
        byte tile = tiles[pos];
        if (17 != tile && 34 != tile) {
            if (22 == tile) {
                spawnDirty = true;
            } else if (30 == tile) {
                state |= 128;
            } else if (4 == tile) {
                state |= 64;
			}
			tiles[pos] = 9;
            tileState[pos] = (short) state;
			markNeighbors(pos);
		}
	}

    /**
     * Sets off a 3×3 blast centered on pos, row by row. The center is handled inline so that
     * hitting the player plays its sound. When pos is at or past mapEnd, the center and the lower
     * rows are skipped, and the bottom row is skipped when it would reach mapEnd.
     */
    private void spreadTile(int pos, int state)
	{
		if (Settings.vibrationSupported) {
			vibrationPending = true;
		}

        sound.queueSound(7);
        int pos2 = pos - 24 - 1;
        setTile(pos2, state);
        setTile(++pos2, state);
        setTile(++pos2, state);
        pos2 = pos - 1;
        if (pos >= mapEnd) {
            return;
        }

        setTile(pos2, state);

        byte tile = tiles[pos];
		if (17 != tile && 34 != tile) {
			if (22 == tile) {
                spawnDirty = true;
			} else if (42 == tile) {
				sound.queueSound(2);
            }
            tiles[pos] = 9;
            tileState[pos] = (short) state;
			setFlag(pos);
		}

        pos2 = pos + 1;
        setTile(pos2, state);
        pos2 = pos + 24 - 1;
		if (pos2 >= mapEnd) {
            return;
        }
        setTile(pos2, state);
        setTile(++pos2, state);
        setTile(++pos2, state);
    }

	/**
	 * Pushes a resting 1 or 30 from one cell into an empty cell, but only on odd steps and not if
	 * it already moved this pass.
	 */
	private boolean canMove(int from, int to)
	{
		if (0 == (stepCount & 1)) {
			return false;
		}
		if (0 != tiles[to]) {
			return false;
		}
		byte cur = tiles[from];
		if (1 != cur && 30 != cur) {
			return false;
		}
		int state = tileState[from];
		if (0 == (state & 32) && 0 == (state & 256)) {
			moveTile(from, to);
			sound.queueSound(13);
			return true;
		}
		return false;
	}

	/**
	 * Collects from an adjacent cell without moving. A falling item can't be taken. Tile 34 stays
	 * in place and ends the level once all coins are taken.
	 */
	private boolean tryCollect(int pos)
	{
		byte hit = tiles[pos];
		if (18 != hit && 8 != hit && 31 != hit && 32 != hit && 33 != hit) {
			if (34 != hit || !allCoins) {
				return false;
            }
        }
		int state = tileState[pos];
		if (0 != (state & 32)) {
			return false;
		}
		if (34 != hit) {
			tiles[pos] = 0;
        }
		markNeighbors(pos);
		if (18 == hit) {
			collectCoin(pos);
		} else if (31 == hit) {
			itemCounts[1]++;
		} else if (32 == hit) {
			itemCounts[3]++;
		} else if (33 == hit) {
			itemCounts[4]++;
		} else if (34 == hit && allCoins) {
			exitTimer = 2;
			sound.queueSound(3);
        }
        return true;
    }

	/**
	 * Starts a sideways slide: bit 0x200 and the direction make updateEnemies keep moving the tile
	 * until it is blocked. moveTile keeps both.
	 */
	private boolean tryPush(int from, int to)
	{
		if (0 != tiles[to]) {
			return false;
		}
		byte cur = tiles[from];
		if (1 != cur && 30 != cur) {
			return false;
		}
		int state = tileState[from];
		if (0 != (state & 32)) {
			return false;
		}
		state |= 512;
		state &= ~15;
		if (from < to) {
			state |= 2;
		} else {
			state |= 4;
		}
        tileState[from] = (short) state;
        moveTile(from, to);

		sound.queueSound(10);
		return true;
    }

	/**
	 * Blasts a single tile 1 (no bit 64, so it ends empty) and uses one item 3.
	 */
	private boolean tryRemove(int pos)
	{
		if (1 != tiles[pos]) {
			return false;
		}
		setTile(pos, 16);
        itemCounts[3]--;
        return true;
    }

	/**
	 * Drops a tile 30 into an empty cell and flags it, so the simulation can make it fall; uses
	 * one item 1.
	 */
	private boolean tryPlace(int pos)
	{
		if (0 != tiles[pos]) {
			return false;
		}
		tiles[pos] = 30;
		tileState[pos] = 0;
		setFlag(pos);
        itemCounts[1]--;
		moveDir = 0;
		screen.key3Pressed = false;
		return true;
    }

	/**
	 * Moves a tile, marking it handled and moved (272 is 0x100 | 0x10) and storing its direction.
	 * When the player moves, anything at the destination is picked up first. The vacated cell gets
	 * state 16 so it is skipped for the rest of the pass, and both neighbourhoods are flagged.
	 */
	private void moveTile(int from, int to)
	{
		int state = 272 | tileState[from];
		state &= ~15;
		if (to == from - 1) {
			state |= 4;
		} else if (to == from + 1) {
			state |= 2;
		} else if (to < from) {
			state |= 1;
		} else if (to > from) {
			state |= 3;
		}
        if (42 == tiles[from])
        {
            switch (tiles[to])
            {
                default:
					break;

                case 31:
                    itemCounts[1]++;
                    break;

                case 32:
                    itemCounts[3]++;
					break;

				case 33:
                    itemCounts[4]++;
					break;

                case 18:
                    collectCoin(to);
                    break;

                case 34:
					exitTimer = 2;
					sound.queueSound(3);
                    break;
            }
        }
        tiles[to] = tiles[from];
        tileState[to] = (short) state;
		markNeighbors(to);
        tiles[from] = 0;
		tileState[from] = 16;
		markNeighbors(from);
	}

	/**
	 * Per drawn frame: lowers the blink and flash counters, vibrates if a blast asked for it, and
	 * plays queued sounds.
	 */
	private void tickEffects()
	{
		if (0 < lifeFlash) {
			lifeFlash--;
		}
		if (0 < flashLevel) {
			flashLevel--;
		}
        if ((Settings.vibrationSupported) && vibrationPending)
        {
            vibrationPending = false;
            vibrate(50, 100L);
        }
        sound.playQueued();
    }

    private void clearFlag(int pos)
    {
        tileBits[pos >> 4] &= ~bitMasks[pos & 15];
    }

    private void setFlag(int pos)
    {
        tileBits[pos >> 4] |= bitMasks[pos & 15];
    }

    /**
     * Flags the 3×3 block around pos, so every cell that could react to a change there is examined
     * on the next pass.
     */
    private void markNeighbors(int pos)
    {
        int p = pos - 1;
        tileBits[p >> 4] |= bitMasks[p & 15];
        tileBits[++p >> 4] |= bitMasks[p & 15];
        tileBits[++p >> 4] |= bitMasks[p & 15];

        p = pos - 24 - 1;
        tileBits[p >> 4] |= bitMasks[p & 15];
        tileBits[++p >> 4] |= bitMasks[p & 15];
        tileBits[++p >> 4] |= bitMasks[p & 15];

        p = pos + 24 - 1;
        tileBits[p >> 4] |= bitMasks[p & 15];
        tileBits[++p >> 4] |= bitMasks[p & 15];
        tileBits[++p >> 4] |= bitMasks[p & 15];
    }

    /**
     * Changes the tile and flags only that cell; the state bits are kept.
     */
    private void setTileType(int pos, int tile)
    {
        tiles[pos] = (byte) tile;
        setFlag(pos);
    }

	/**
	 * Steps a two-byte pseudo-random generator kept in 8-bit arithmetic with carries. loadLevel
	 * sets seedHi to 0 and seedLo from the level data, so each load of a level fills the same
	 * cells the same way.
	 */
	private void stepRandom()
	{
        int hiShift = seedHi << 7 & 0xFF;
        int loHalf = (seedLo & 0xFF) >> 1 & 0xFF;
        int lo = (seedLo << 7 & 0xFF) + (seedLo & 0xFF);
        int loSum = (lo & 0xFF) + ((lo & 0xFF00) != 0 ? 1 : 0) + 19;
        seedLo = loSum & 0xFF;
        int hi = (seedHi & 0xFF) + ((loSum & 0xFF00) != 0 ? 1 : 0) + hiShift;
        seedHi = (hi & 0xFF) + ((hi & 0xFF00) != 0 ? 1 : 0) + loHalf & 0xFF;
    }

    /**
     * Reads a level entry: a skipped byte, the width and height, and the rows (stored at stride
     * 24). Then come the time and coin values for each difficulty, the coin points, the shield and
     * spawn values, the fill parameters and the status icons. Difficulty 1 or 2 swaps in its own
     * values and seed. Cells stored as -1 are then filled with generated tiles, and the border is
     * forced to 17.
     */
    private void loadLevel() throws IOException
	{
		for (int i = 0; i < 576; i++) {
			tiles[i] = 0;
			tileState[i] = 0;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(BDME2.currentScreen.readPackEntry(3, BDME2.level - 1)));
		in.readByte();
		mapWidth = in.readByte();
        mapHeight = in.readByte();

		int ti = 0;
		for (int i = 0; i < mapHeight; i++) {
			for (int j = 0; j < mapWidth; j++) {
				tiles[ti + j] = in.readByte();
			}
			ti += 24;
		}
        timeLimit = in.readShort();
		short limitEasy = in.readShort();
		short limitHard = in.readShort();
        coinGoal = in.readShort();
		short coinEasy = in.readShort();
		short coinHard = in.readShort();
        coinPoints = in.readShort();
        bigCoinPoints = in.readShort();
		short shield = in.readShort();
		short threshold = in.readShort();
		baseTile = in.readByte() & 0xff;
		seedLo = in.readByte() & 0xff;
		altSeedA = in.readByte() & 0xff;
		altSeedB = in.readByte() & 0xff;
		for (int i = 0; i < 4; i++) {
			variantTiles[i] = in.readByte() & 0xff;
		}
		for (int i = 0; i < 4; i++) {
			variantLimits[i] = in.readByte() & 0xff;
		}
		statusIconCount = in.readByte() & 0xff;
		for (int i = 0; i < statusIconCount; i++) {
			statusIcons[i] = (byte) (in.readByte() & 0xff);
		}
		in.close();
        mapEnd = 24 * (mapHeight - 1) - 1;

		if (1 == BDME2.difficulty) {
			timeLimit = limitEasy;
			coinGoal = coinEasy;
			seedLo = altSeedA;
		} else if (2 == BDME2.difficulty) {
			timeLimit = limitHard;
			coinGoal = coinHard;
			seedLo = altSeedB;
		}
		shieldTimer = shield;
		spawnThreshold = threshold;
		seedHi = 0;
		for (int j = 0; j < mapHeight; j++) {
            for (int x = 0; x < mapWidth; x++) {
    	        int idx = j * 24 + x;
                setCell(tiles[idx], idx, false);

    	        int variant = baseTile;
				stepRandom();
				int r = seedHi & 0xff;
                // The last variant whose limit is above the roll wins; with limits {40, 20, 0, 0}
                // and a roll of 10, for example, variant 1 is chosen.
                for (int k = 0; k < 4; k++) {
                    if (r < variantLimits[k]) {
    					variant = variantTiles[k];
                    }
                }
                if (x == 0 || x == mapWidth - 1 || j == 0 || j == mapHeight - 1) {
 					variant = 17;
                }
                setCell(variant, idx, true);
            }
        }
    }

    /**
     * Values of 64 and above encode a moving tile: bits 0 to 2 give its starting direction, and
     * bit 5 picks 13 over 4, so 98 becomes tile 13 facing 2. With keepOnly, a cell is written only
     * while it still holds -1.
     */
    private void setCell(int tile, int pos, boolean keepOnly)
	{
		int direction = 0;
		if (keepOnly && tiles[pos] != -1) {
			return;
		}
		if (tile >= 64) {
			direction = tile & 7;
			boolean b = (tile & 32) == 0;
			tile = b ? 4 : 13;
		}
		tiles[pos] = (byte) tile;
        tileState[pos] = (short) direction;
    }

    /**
     * Vibrates only when the device supports it and the player has vibration enabled.
     */
    private void vibrate(int mode, long duration)
	{
		if (Settings.vibrationSupported) {
			if (!BDME2.vibrationEnabled) {
				return;
			}
			screen.vibrate(mode, duration);
		}
    }

    /**
     * Item ids match runPauseMenu's cases. The play-only items appear only while the player is
     * alive and no rotation, game over or round end is under way.
     */
    private void setupMenu()
	{
		UiRenderer.clearItems();
		UiRenderer.addItemDefault(0, 1);
		if (playerAlive && !rotating && !gameOver && !roundOver) {
			UiRenderer.addItemDefault(1, 2);
			UiRenderer.addItemDefault(2, 3);
			UiRenderer.addItemDefault(3, 21);
			UiRenderer.addItemDefault(4, 11);
		}
		UiRenderer.addItemDefault(5, 4);
		UiRenderer.addItemDefault(6, 5);
    }

	/**
	 * Ids 0 and 1 open help pages 120 and 121 in runPauseMenu; -1 goes back.
	 */
	private void setupHelpMenu()
	{
		UiRenderer.clearItems();
		UiRenderer.addItemDefault(0, 120);
		UiRenderer.addItemDefault(1, 121);
		UiRenderer.addItemDefault(-1, 142);
	}

	private void setupOptionsMenu()
	{
		UiRenderer.clearItems();
        if (BDME2.soundPresent) {
            UiRenderer.addItemFromResource(0, 19, 0x00ffffff);
		}
		if (Settings.vibrationSupported) {
			UiRenderer.addItemFromResource(1, 20, 0x00ffffff);
		}
		UiRenderer.addItemFromResource(2, 21, 0x00ffffff);
        UiRenderer.addItemDefault(-1, 142);
    }

	/**
	 * Choosing id 1 confirms quitting; id 0 cancels.
	 */
	private void setupFallbackMenu()
	{
		UiRenderer.clearItems();
		UiRenderer.addItemDefault(1, 44);
		UiRenderer.addItemDefault(0, 45);
    }

    /**
     * Paged text viewer. The left soft key reads softKeyLeft until the last page, where it reads
     * help. Confirming on the last page returns true, and is ignored when help is 0. The right
     * soft key returns false unless it is 8, which opens the quit confirmation. Left and right
     * turn pages, and side arrows blink every four frames.
     */
    private boolean showChoice(String header, String body, int softKeyLeft, int softKeyRight, int help)
	{
        refreshScreen();
        boolean result = false;
		int y = UiRenderer.bannerHeight;
		if (null != header) {
            y += 4 + BDME2.lineHeight;
		}
		int bottom = MainScreen.screenHeight - MainScreen.softKeyHeight;
        int end = UiRenderer.layoutText(body, 0, y, MainScreen.screenWidth, bottom);
        int page = 1;
		screen.clearSoftKeys();
		if (page == end) {
			screen.addSoftKey(help);
		} else {
			screen.addSoftKey(softKeyLeft);
		}
		screen.addSoftKey(softKeyRight);
        int i = 0;
        while (running) {
            synchronized (BDME2.paintLock) {
				int after = UiRenderer.drawHeader(header, page, end);
                UiRenderer.layoutText(body, 0, y, MainScreen.screenWidth, bottom);
                UiRenderer.drawLines(page, 0x00ffffff, 0x00ffb628);
				if (0 == (i & 4)) {
					int center = after + (MainScreen.screenHeight - MainScreen.softKeyHeight - after) / 2;
                    int ay = center - MainScreen.sideArrowHeight / 2;
					if (page > 1) {
						UiRenderer.drawArrow(0, 0, ay, false);
                    }
                    if (page < end)
                    {
                        int rightEdge = MainScreen.screenWidth - MainScreen.sideArrowWidth;
						UiRenderer.drawArrow(1, rightEdge, ay, false);
                    }
                }
			}
			i = (i + 1) & 0xFFFF;
            tick();
            BDME2.sleep(100L);
            screen.resetFlags();
            if (screen.leftSoftPressed || screen.firePressed || screen.key5Pressed)
            {
                screen.key5Pressed = false;
                screen.firePressed = false;
                screen.leftSoftPressed = false;
				if (page < end || 0 != help) {
					page++;
					if (page == end) {
						screen.releaseSoftKey(softKeyLeft);
                        screen.addSoftKey(help);
                    }
                    if (page > end) {
                        result = true;
                        break;
                    }
                }
            } else if (screen.rightSoftPressed) {
                screen.rightSoftPressed = false;
				if (8 != softKeyRight) {
					break;
				}
				setupFallbackMenu();
                if (1 == UiRenderer.runMenu(148,
                        null, 0, 1, 2, false, screen))
				{
					BDME2.quitRequested = true;
					thread = null;
					running = false;
                    break;
                }
                end = UiRenderer.layoutText(body, 0, y, MainScreen.screenWidth, bottom);

                screen.clearSoftKeys();
				if (page == end) {
					screen.addSoftKey(help);
				} else {
					screen.addSoftKey(softKeyLeft);
                }
                screen.addSoftKey(softKeyRight);
            } else if (screen.leftPressed || screen.key4Pressed)
            {
                screen.key4Pressed = false;
                screen.leftPressed = false;
				if (page > 1) {
					page--;
				}
				screen.clearSoftKeys();
				screen.addSoftKey(softKeyLeft);
                screen.addSoftKey(softKeyRight);
            } else if (screen.rightPressed || screen.key6Pressed)
            {
                screen.key6Pressed = false;
                screen.rightPressed = false;
				if (page < end) {
					page++;
				}
				if (page == end) {
					screen.clearSoftKeys();
					screen.addSoftKey(help);
                    screen.addSoftKey(softKeyRight);
                }
            }
        }
        screen.clearSoftKeys();
		refreshScreen();
        return result;
    }
}
