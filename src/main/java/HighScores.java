/*
 * Runs the game's front end on its own thread: run() plays the first-start intro screens, checks a
 * finished game's score against the table and takes the player's name, may ask for a language,
 * then loops over the main menu until a choice ends it. The loops are stopped by the shared
 * running flag, poll and clear the input flags on the MainScreen, and draw only while holding
 * BDME2.paintLock. The choice is left in selection, and threads waiting on BDME2.runLock are woken
 * when run() ends. The score table is six parallel slots: five shown and one that holds a
 * candidate until sortScores ranks it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Front-end menus, high score table and player name entry.
 */
public final class HighScores implements Drawable, Runnable {
    /** The record store that holds the saved game. */
    static final String SAVE_STORE = "bdme2sav";

    /**
     * Set true when run() starts and cleared by stop() or by a menu choice that ends the front
     * end; every wait, dialog and input loop checks it, so clearing it unwinds whatever screen is
     * showing.
     */
    private boolean running;

    /**
     * After run() ends, -1 means the player chose to exit, 0 means resume the saved game and 1
     * means start a new game.
     */
    private int selection = -1;

    /**
     * Final score from the game that just ended; only a value above zero starts the high score
     * check, and run() resets it to -1 afterwards.
     */
    private int score = -1;

    /**
     * Slots 0 to 4 are the shown table; slot 5 holds the new entry until sortScores pushes the
     * lowest of the six into it.
     */
    private String[] names;

    private int[] scores;

    /**
     * Advanced once per paint; enterName and showDialogTimed read its low bits to slow or blink
     * their animations.
     */
    private int frames = 0;

    private MainScreen game;

    /**
     * Counts the first-start intro steps (up to 4), then is set to 4 for the menus and 5 once the
     * menu thread is finishing.
     */
    private int stage = 0;

    private BDME2 midlet;

    /**
     * Cached by hasSaveRecord each time the main menu is built; confirmOverwrite reads this cached
     * value and does not open the store again.
     */
    private boolean hasSavedGame;

    public HighScores(BDME2 midlet, MainScreen game, int score) {
        this.midlet = midlet;
        this.game = game;
        this.score = score;
        // Key mask 0 stays in force until enterName installs its own mask for the length of name
        // entry.
        game.setKeyMask(0);
    }

    public static void initStatic() {}

    /**
     * Fills five slots with padded names and scores 1500, 1400, 1300, 1200 and 1100 (1500 - i *
     * 100), then lets BDME2.loadScores overwrite them with stored values. isHighScore and
     * showHighScores read these arrays, so this must run before either.
     */
    public void loadDefaultScores() {
        this.names = new String[6];
        this.scores = new int[6];
        String[] defaults = new String[] { "Disco", "Sasa", "Davorin", "Stevica", "Zoran", "Sven", "Ivan", "Damir", "Niksa", "Zivac" };
        for (int i = 0; i < 5; i++) {
            // Appending eight spaces and cutting at eight gives every name exactly eight
            // characters: a five-letter name gets three trailing spaces, and a longer name is cut
            // after its eighth letter.
            this.names[i] = (new StringBuffer()).append(defaults[i]).append("        ").toString().substring(0, 8);
            this.scores[i] = 1500 - i * 100;
        }

        BDME2.collectGarbage();
        BDME2.loadScores(this.names, this.scores);
    }

    /**
     * No menu drawing happens here; paint only hands the Graphics to UiRenderer and counts the
     * frame, while the screens are drawn from the menu thread under paintLock.
     */
    public void paint(Graphics g) {
        draw(g);
    }

    /**
     * run() gets its own thread, so its blocking menu loops never hold up the caller.
     */
    public void start() {
        (new Thread(this)).start();
    }

    public void stop() {
        // The thread is not interrupted; each loop sees the cleared flag at its next check, at
        // most about one 100 ms tick later.
        this.running = false;
    }

    public void setPaused(boolean active) {}

    private void draw(Graphics g) {
        UiRenderer.setGraphics(g);
        UiRenderer.nextFrame();
        this.frames++;
    }

    private void resetInput() {
        this.game.clearInput();
        this.game.resetFlags();
    }

    /** Waits up to the given time or until a key is pressed. */
    private void waitFor(long ms) {
        // Clearing input first means a key still down from the previous screen does not end the
        // wait at once.
        this.resetInput();
        while (this.running && ms > 0L && !this.game.leftSoftPressed && !this.game.firePressed && !this.game.rightSoftPressed) {
            try {
                // The wait is counted down in 100 ms steps, so 3000 ms is at most 30 sleeps; any
                // of the three keys or a cleared running flag ends it sooner.
                ms -= 100L;
                Thread.sleep(100L);
            } catch (InterruptedException e) {}

            this.game.resetFlags();
        }
    }

    /** Waits until the pressed keys are released. */
    private void waitForRelease() {
        // Spins, yielding the CPU, until none of the three flags is set after resetFlags, so a
        // held key cannot also act on the next screen.
        while (this.running && (this.game.leftSoftPressed | this.game.firePressed | this.game.rightSoftPressed)) {
            Thread.yield();
            this.game.resetFlags();
        }
    }

    private void refresh() {
        // The pound flag is cleared before toggling so one press toggles sound once; during that
        // tick the screen update is skipped.
        if (this.game.poundPressed) {
            this.game.poundPressed = false;
            BDME2.toggleSound(true, true);
        } else {
            BDME2.currentScreen.update();
        }
    }

    public int getSelection() {
        return this.selection;
    }

    /**
     * Renders the top five entries, each line built from text 15 with "%1" as the rank, "%2" as
     * the score padded to 5 digits and "%3" as the name, and loops until rightSoftPressed is seen
     * after a frame.
     */
    private void showHighScores() {
        // One soft key, id 2, is shown; its right-soft press is the only thing that leaves the
        // table.
        this.resetInput();
        this.game.clearSoftKeys();
        this.game.addSoftKey(2);
        // The backslash sequences in this buffer are markup handed to UiRenderer.layoutText along
        // with the text.
        StringBuffer sb = new StringBuffer("\\v");

        for (int i = 0; i < 5; i++) {
            String line = this.game.getText(15);
            line = BDME2.replace(line, "%1", String.valueOf(1 + i));
            line = BDME2.replace(line, "%2", BDME2.padNumber(this.scores[i], 5));
            line = BDME2.replace(line, "%3", this.names[i]);
            sb.append(line);
            sb.append("\\n");
        }

        String txt = sb.toString();
        // The width of a widest-case line centres the whole column: with a screen 176 pixels wide
        // and a measured 120, the left edge is (176 - 120 - 2) / 2 = 27. A line wider than the
        // screen clamps to 0.
        String longestLine = "1. 00000 XWXWXWXW";
        int strlen = UiRenderer.measureWidth(longestLine);
        int textLeft = (MainScreen.screenWidth - strlen - 2) / 2;
        if (textLeft < 0) {
            textLeft = 0;
        }

        String title = this.game.getText(10);

        while (this.running) {
            synchronized (BDME2.paintLock) {
                // Layout is rebuilt every frame inside the paint lock, starting just below the
                // header that drawHeader has drawn.
                UiRenderer.layoutText(txt, textLeft, UiRenderer.drawHeader(title, 0, 0), MainScreen.screenWidth, MainScreen.screenHeight - MainScreen.softKeyHeight);
                UiRenderer.drawLines(1, 16777215, 16758312);
            }

            // Flags are refreshed after the sleep and before the test, so a right-soft press
            // during the pause is still seen; other keys are ignored.
            this.refresh();
            BDME2.sleep(100L);
            this.game.resetFlags();
            if (this.game.rightSoftPressed) {
                this.game.rightSoftPressed = false;
                break;
            }
        }

        this.game.clearSoftKeys();
        this.resetInput();
    }

    /** Lets the player pick letters from a scrolling alphabet strip. */
    public String enterName(String title, String hints, String name, char defaultChar) {
        // Each character of this text is one pickable entry; ptr indexes it and wraps at both
        // ends.
        String alphabet = this.game.getText(145);
        int alphabetLen = alphabet.length();
        // m is where the left arrow is drawn and W where the right arrow is drawn; for a 176-pixel
        // screen with 8-pixel arrows, m = 8 and W = 160.
        int m = MainScreen.sideArrowWidth;
        int W = MainScreen.screenWidth - m - MainScreen.sideArrowWidth;
        // Vertical offset that centres the side arrows, sideArrowHeight tall, on a text line
        // lineHeight tall.
        int delta = (BDME2.lineHeight - MainScreen.sideArrowHeight) / 2;
        // Entries are icon indices for drawIcon: IDLE_FRAMES loops, LEFT_FRAMES and RIGHT_FRAMES
        // loop while the strip scrolls, and DONE_FRAMES plays once after a letter is added or
        // removed.
        int[] IDLE_FRAMES = new int[]{0, 0, 0, 1, 1, 1, 0, 2, 3, 0, 0, 4, 5, 4, 5};
        int[] LEFT_FRAMES = new int[]{6, 7};
        int[] RIGHT_FRAMES = new int[]{8, 9};
        int[] DONE_FRAMES = new int[]{26, 27};
        // Auto-repeat for a held direction: the strip moves on the first tick, waits on ticks 2 to
        // 4, then moves on every tick from the fifth on.
        int KEY_DELAY = 4;
        int linePadding = 3;
        // The caller's key mask is saved here and put back just before returning.
        int oldKeyMask = this.game.getKeyMask();
        this.game.setKeyMask(1292);
        this.resetInput();
        this.game.clearSoftKeys();
        this.game.addSoftKey(9);
        this.game.addSoftKey(2);
        int letterw = UiRenderer.measureWidth("X");
        int widthW = UiRenderer.measureWidth("W");
        int charWidth = letterw;
        // Spacing is one and a half times the wider of "X" and "W": if they measure 7 and 9,
        // LETTER_DISTANCE = 3 * 9 / 2 = 13.
        int LETTER_DISTANCE = 3 * (letterw > widthW ? letterw : widthW) / 2;
        int h = BDME2.lineHeight;
        int lineSpace = 1;
        int ny = lineSpace + h;
        // Number of characters entered so far; it is also the cursor position in nameBuf.
        int i_total = 0;
        // The length of the passed name fixes the maximum length, and its '-' characters mark
        // empty slots that become spaces at the end.
        char[] nameBuf = name.toCharArray();

        // The strip starts on defaultChar.
        int ptr = alphabet.indexOf(defaultChar);
        if (ptr < 0) {
            ptr = -1;
        }

        if (null != hints) {
            // A hint prefills the buffer and puts the cursor after it: hint "AB" in an eight-slot
            // buffer gives i_total = 2. A hint longer than the buffer is cut to fit.
            for (int i = 0; i < hints.length() && i < nameBuf.length; i++) {
                nameBuf[i] = hints.charAt(i);
            }

            i_total = hints.length();
            if (i_total > nameBuf.length) {
                i_total = nameBuf.length;
            }
        }

        int[] cur_frame = IDLE_FRAMES;
        int frame_index = 0;
        int anim_delay = 0;
        int key_hold_count = 0;

        while (this.running) {
            long startTime = System.currentTimeMillis();
            // Only one action is taken per tick, in this priority: left, right, fire, clear or
            // right soft, then left soft.
            if (!this.game.leftPressed && !this.game.key4Pressed) {
                if (!this.game.rightPressed && !this.game.key6Pressed) {
                    if (!this.game.firePressed && !this.game.key5Pressed) {
                        if (!this.game.clearPressed && !this.game.rightSoftPressed) {
                            // leftSoftPressed ends entry and keeps whatever has been typed so far.
                            if (this.game.leftSoftPressed) {
                                this.game.leftSoftPressed = false;
                                anim_delay = 0;
                                key_hold_count = 0;
                                break;
                            }

                            // With no key held, both repeat counters restart and a scroll
                            // animation falls back to idle.
                            key_hold_count = 0;
                            anim_delay = 0;
                            if (LEFT_FRAMES == cur_frame || RIGHT_FRAMES == cur_frame) {
                                cur_frame = IDLE_FRAMES;
                                frame_index = 0;
                            }
                        } else {
                            // Clear and right soft both delete the last character; neither ends
                            // entry.
                            this.game.rightSoftPressed = false;
                            this.game.clearPressed = false;
                            key_hold_count = 0;
                            anim_delay = 0;
                            if (i_total > 0) {
                                i_total--;
                                nameBuf[i_total] = '-';
                            }

                            cur_frame = DONE_FRAMES;
                            frame_index = -1;
                        }
                    } else {
                        this.game.key5Pressed = false;
                        this.game.firePressed = false;
                        key_hold_count = 0;
                        anim_delay = 0;
                        // Fire adds the selected letter, or acts as backspace for '<'; once the
                        // buffer is full further letters are ignored.
                        char letter = alphabet.charAt(ptr);
                        // '<' in the alphabet acts as backspace
                        if ('<' == letter) {
                            if (i_total > 0) {
                                i_total--;
                                nameBuf[i_total] = '-';
                            }
                        } else if (i_total < nameBuf.length) {
                            nameBuf[i_total++] = letter;
                        }

                        cur_frame = DONE_FRAMES;
                        // Starting at -1 lets the increment below show the first DONE frame on
                        // this tick.
                        frame_index = -1;
                    }
                } else {
                    this.game.key6Pressed = false;
                    this.game.rightPressed = false;
                    anim_delay = 0;
                    // key_hold_count counts consecutive ticks with right held: holding for six
                    // ticks moves the strip on ticks 1, 5 and 6, and the in-between ticks show the
                    // idle animation.
                    if (1 != ++key_hold_count && key_hold_count <= KEY_DELAY) {
                        if (LEFT_FRAMES == cur_frame || RIGHT_FRAMES == cur_frame) {
                            cur_frame = IDLE_FRAMES;
                            frame_index = 0;
                        }
                    } else {
                        ptr++;
                        // The scroll animation restarts only when switching into it, so it keeps
                        // cycling while the key stays held.
                        if (cur_frame != RIGHT_FRAMES) {
                            frame_index = -1;
                        }

                        cur_frame = RIGHT_FRAMES;
                    }
                }
            } else {
                this.game.key4Pressed = false;
                this.game.leftPressed = false;
                key_hold_count = 0;
                // Left uses anim_delay as its hold counter, with the same timing as key_hold_count
                // for right.
                if (1 != ++anim_delay && anim_delay <= KEY_DELAY) {
                    if (LEFT_FRAMES == cur_frame || RIGHT_FRAMES == cur_frame) {
                        cur_frame = IDLE_FRAMES;
                        frame_index = 0;
                    }
                } else {
                    ptr--;
                    if (cur_frame != LEFT_FRAMES) {
                        frame_index = -1;
                    }

                    cur_frame = LEFT_FRAMES;
                }
            }

            // ptr moves at most one step per tick, so a single wrap is enough: with 27 entries, 27
            // becomes 0 and -1 becomes 26.
            if (ptr >= alphabetLen) {
                ptr -= alphabetLen;
            } else if (ptr < 0) {
                ptr += alphabetLen;
            }

            if (IDLE_FRAMES == cur_frame) {
                // Idle frames advance only on even frame counts, half the rate of the other
                // animations.
                if (0 == (this.frames & 1)) {
                    frame_index++;
                }
            } else {
                frame_index++;
            }

            // DONE plays once and then hands over to idle; with two frames its index goes -1, 0,
            // 1, then 2 ends it. The other tables wrap by modulo.
            if (DONE_FRAMES == cur_frame && frame_index >= cur_frame.length) {
                cur_frame = IDLE_FRAMES;
                frame_index = 0;
            } else {
                frame_index %= cur_frame.length;
            }

            synchronized (BDME2.paintLock) {
                // Layout from top to bottom: header, then the animated icon centred, then the
                // letter strip with the selected letter, then the name line.
                int y = 1 + UiRenderer.drawHeader(title, 0, 0);
                UiRenderer.drawIcon(cur_frame[frame_index], MainScreen.centerX - MainScreen.playerWidth / 2, y);
                y += MainScreen.playerHeight;
                UiRenderer.setClipRect(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
                UiRenderer.drawText(alphabet.substring(ptr, 1 + ptr), y, 16777215, false);

                // letters to the left of the selected one
                int xLeft = MainScreen.centerX;
                // Neighbours are placed LETTER_DISTANCE apart going left, wrapping the index,
                // until the next one would reach the left arrow plus half a spacing. xLeft only
                // decreases, so the loop always ends.
                int xPrev = ptr;
                while (true) {
                    xLeft -= LETTER_DISTANCE;
                    if (--xPrev < 0) {
                        xPrev += alphabetLen;
                    }

                    String dispName = alphabet.substring(xPrev, 1 + xPrev);
                    int xDrawLeft = xLeft - UiRenderer.measureWidth(dispName) / 2;
                    if (xDrawLeft <= m + MainScreen.sideArrowWidth + LETTER_DISTANCE / 2) {
                        break;
                    }

                    UiRenderer.drawColoredText(dispName, xDrawLeft, y, 16758312);
                }

                // letters to the right of the selected one
                int xRight = MainScreen.centerX;
                // Same walk to the right, stopping before a letter's right edge reaches half a
                // spacing short of W.
                int xNext = ptr;
                while (true) {
                    xRight += LETTER_DISTANCE;
                    if (++xNext >= alphabetLen) {
                        xNext -= alphabetLen;
                    }

                    String dispName = alphabet.substring(xNext, 1 + xNext);
                    int xCharWidth = UiRenderer.measureWidth(dispName);
                    int xCenterLeft = xRight - xCharWidth / 2;
                    if (xRight + xCharWidth / 2 >= W - LETTER_DISTANCE / 2) {
                        break;
                    }

                    UiRenderer.drawColoredText(dispName, xCenterLeft, y, 16758312);
                }

                UiRenderer.drawArrow(0, m, y + delta, false);
                UiRenderer.drawArrow(1, W, y + delta, false);
                UiRenderer.setClipRect(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
                // The name sits three line steps below the strip but is pulled up so it ends one
                // line above the soft key bar.
                int nameY = y + linePadding * ny;
                if (nameY > MainScreen.screenHeight - MainScreen.softKeyHeight - h) {
                    nameY = MainScreen.screenHeight - MainScreen.softKeyHeight - h;
                }

                String chars = String.valueOf(nameBuf, 0, i_total);
                int xName = MainScreen.centerX - UiRenderer.measureWidth(chars) / 2;
                UiRenderer.drawColoredText(chars, xName, nameY, 16777215);
                int xCursor = xName + UiRenderer.measureWidth(chars);
                // The cursor block, one "X" wide, is drawn only while there is still room in the
                // buffer.
                if (i_total < nameBuf.length) {
                    UiRenderer.setInkColor(16758312);
                    UiRenderer.fillArea(xCursor, nameY, charWidth, h);
                }
            }

            this.refresh();
            // The sleep subtracts the tick's work time to hold a 100 ms pace: a tick that took 30
            // ms sleeps 70.
            BDME2.sleep(100L - (System.currentTimeMillis() - startTime));
            this.game.resetFlags();
        }

        // Empty '-' slots become spaces and trim drops them at the ends, so "AB------" returns
        // "AB".
        for (int i = 0; i < nameBuf.length; i++) {
            if ('-' == nameBuf[i]) {
                nameBuf[i] = ' ';
            }
        }

        this.game.clearSoftKeys();
        UiRenderer.drawTitleBar(16);
        this.refresh();
        // The saved key mask and cleared input are restored so the next screen starts clean.
        this.game.setKeyMask(oldKeyMask);
        this.resetInput();
        return (new String(nameBuf)).trim();
    }

    /**
     * Only a score strictly above the fifth entry qualifies: with 1100 in fifth place, 1100 is
     * rejected and 1101 accepted. An accepted score is also written into slot 5.
     */
    private boolean isHighScore(int score) {
        if (score <= this.scores[4]) {
            return false;
        } else {
            this.scores[5] = score;
            return true;
        }
    }

    private void sortScores() {
        // Exchange sort, descending, over all six slots, with names swapped alongside scores. With
        // 1500, 1400, 1300, 1200, 1100 and 1250 in slot 5, 1250 ends in fourth place and 1100
        // drops to slot 5, off the table.
        for (int i = 0; i < 5; i++) {
            for (int j = i + 1; j < 6; j++) {
                if (this.scores[j] > this.scores[i]) {
                    String s = this.names[i];
                    this.names[i] = this.names[j];
                    this.names[j] = s;
                    int k = this.scores[i];
                    this.scores[i] = this.scores[j];
                    this.scores[j] = k;
                }
            }
        }
    }

    /**
     * Menu thread. It runs the intro screens on first start, score entry after a game and then the
     * main menu loop. On exit it wakes the threads waiting on runLock. Any Throwable ends the
     * thread silently.
     */
    public void run() {
        try {
            // 5 is Thread.NORM_PRIORITY.
            Thread.currentThread().setPriority(5);
            this.running = true;
            if (BDME2.firstRun) {
                this.game.clearSoftKeys();
                this.refresh();
                ++this.stage;
                ++this.stage;
                this.game.clearSoftKeys();
                this.game.addSoftKey(6);
                this.game.addSoftKey(10);
                // This first-start text advances by itself after 2000 ms.
                this.showDialogTimed(null, this.game.getText(117), 0, 0, 0, 0, 2000L, false);

                ++this.stage;
                // The banner is shown only when the background image is taller than half the
                // screen; the image is dropped afterwards because it is only needed here.
                if (UiRenderer.background.getHeight() > MainScreen.centerY) {
                    this.game.clearSoftKeys();
                    UiRenderer.drawBanner();
                    this.refresh();
                    this.waitFor(3000L);
                    this.waitForRelease();
                    UiRenderer.background = null;
                }

                ++this.stage;
                this.game.clearSoftKeys();
            }

            if (this.score > 0) {
                if (BDME2.gameCompleted) {
                    // Completing the game shows its closing text and then the about message before
                    // any name entry.
                    this.showDialog(this.game.getText(143), this.game.getText(144), 3, 7, 3, 7, true);
                    this.showMessage();
                }

                if (this.isHighScore(this.score)) {
                    // Title is text 18 and the five-digit score; the last player name is the hint,
                    // the eight dashes cap the name at eight characters, and the strip starts on
                    // 'A'.
                    String name = this.enterName((new StringBuffer()).append(this.game.getText(18)).append(" ").append(BDME2.padNumber(this.score, 5)).toString(), BDME2.playerName, "--------", 'A');
                    this.scores[5] = this.score;
                    this.names[5] = name;
                    this.sortScores();
                    // The table is stored and the name remembered as the next hint before the
                    // updated table is shown.
                    BDME2.storeScores(this.names, this.scores);
                    BDME2.playerName = name;
                    BDME2.saveOptions();
                    BDME2.collectGarbage();
                    this.showHighScores();
                }
            }

            BDME2.gameCompleted = false;
            this.score = -1;
            // The intro music is started only when the game is neither paused nor marked dirty.
            if (!this.game.paused && !this.game.dirty) {
                SoundManager.getInstance().playIntro(this.game);
            }

            this.stage = 4;
            boolean wasFirstRun = BDME2.firstRun;
            BDME2.firstRun = false;
            // A language is asked for only when none is forced, the stored code is "??" and more
            // than one language exists; backing out leads to the exit menu.
            if (!BDME2.languageForced && "??".equals(BDME2.language) && this.game.languages.size() > 1) {
                while (this.running) {
                    this.showLanguageMenu();
                    this.selection = UiRenderer.runMenu(13, null, 0, 1, 10, true, this.game);
                    if (-1 != this.selection) {
                        this.switchLanguage(this.selection);
                        break;
                    }

                    this.showExitMenu();
                    int exitChoice = UiRenderer.runMenu(148, null, 0, 1, 2, true, this.game);
                    // Exit choice 0 quits, 1 quits and opens the exit link, and backing out (-1)
                    // shows the language menu again.
                    if (0 == exitChoice) {
                        this.selection = -1;
                        this.running = false;
                        continue;
                    }

                    if (1 == exitChoice) {
                        this.selection = -1;
                        this.running = false;
                        this.game.openUrl(this.midlet, BDME2.exitUrl);
                    }
                }
            }

            // The case values are the item ids set up by showMainMenu; -1 is its exit entry.
            while (this.running) {
                this.showMainMenu();
                this.selection = UiRenderer.runMenu(125, null, 0, 1, 10, true, this.game);
                switch (this.selection) {
                case -1: {
                    this.showExitMenu();
                    int exitChoice = UiRenderer.runMenu(148, null, 0, 1, 2, true, this.game);
                    if (0 == exitChoice) {
                        this.selection = -1;
                        this.running = false;
                        continue;
                    }

                    if (1 == exitChoice) {
                        this.selection = -1;
                        this.running = false;
                        this.game.openUrl(this.midlet, BDME2.exitUrl);
                    }
                    continue;
                }
                case 0:
                    // Resume ends the thread with selection 0.
                    BDME2.resumeGame = true;
                    this.selection = 0;
                    this.running = false;
                    continue;
                case 1:
                    // When a saved game exists, starting a new one must first be confirmed, since
                    // it can overwrite that save.
                    if (!this.confirmOverwrite()) {
                        this.selection = -1;
                        continue;
                    }

                    if (this.running) {
                        this.showLevelMenu();
                        this.selection = UiRenderer.runMenu(126, null, 0, 1, 2, true, this.game);
                        if (-1 == this.selection) {
                            continue;
                        }

                        // The difficulty is copied because selection is reused by the confirmation
                        // and by the final result.
                        int levelNum = this.selection;
                        if (!this.showDialog(null, this.game.getText(124), 3, 8, 3, 8, true)) {
                            continue;
                        }

                        // A new game always begins at level 1 with the chosen difficulty; run()
                        // ends with selection 1.
                        BDME2.resumeGame = false;
                        BDME2.setLevel(1);
                        BDME2.difficulty = levelNum;
                        this.selection = 1;
                        this.running = false;
                    }
                    continue;
                case 2:
                    if (!this.confirmOverwrite()) {
                        this.selection = -1;
                        continue;
                    }

                    if (this.running) {
                        this.showLevelMenu();
                        this.selection = UiRenderer.runMenu(126, null, 0, 1, 2, true, this.game);
                        if (-1 == this.selection) {
                            continue;
                        }

                        // Here a level list follows the difficulty menu, and its item id becomes
                        // the starting level.
                        int levelNum = this.selection;
                        if (this.running) {
                            this.showLevelSelect();
                            this.selection = UiRenderer.runMenu(127, null, 0, 1, 8, true, this.game);
                            if (-1 == this.selection) {
                                continue;
                            }

                            BDME2.resumeGame = false;
                            BDME2.setLevel(this.selection);
                            BDME2.difficulty = levelNum;
                            this.selection = 1;
                            this.running = false;
                        }
                    }
                    continue;
                case 3:
                    this.showHighScores();
                    continue;
                case 4:
                    while (this.running) {
                        this.showHelpMenu();
                        this.selection = UiRenderer.runMenu(11, null, 0, 1, 2, true, this.game);
                        if (-1 == this.selection) {
                            break;
                        }

                        // Help item 0 shows title 120 with text 122; item 1 shows title 121 with
                        // text 123.
                        int titleId = 0 == this.selection ? 120 : 121;
                        int textId = 0 == this.selection ? 122 : 123;
                        this.showDialog(this.game.getText(titleId), this.game.getText(textId), 3, 8, 0, 8, true);
                    }
                    continue;
                case 5:
                    while (this.running) {
                        this.showOptionsMenu();
                        this.selection = UiRenderer.runMenu(4, null, 1, 1, 2, true, this.game);
                        if (-1 == this.selection) {
                            break;
                        }

                        // Only item 3, the language entry, is acted on here; after a language
                        // switch control returns to the main menu, and other items just show the
                        // menu again.
                        if (3 == this.selection) {
                            this.showLanguageMenu();
                            this.selection = UiRenderer.runMenu(13, null, 0, 1, 2, true, this.game);
                            if (-1 != this.selection) {
                                this.switchLanguage(this.selection);
                                break;
                            }
                        }
                    }
                    continue;
                case 7:
                    this.showMessage();
                    continue;
                default:
                    continue;
                }
            }

            this.stage = 5;
            // Starting or resuming blanks the current panel and forces a redraw before the game
            // takes over.
            if (-1 != this.selection) {
                this.game.currentPanel = null;
                BDME2.frameCount = 0;
                this.game.update();
            }

            SoundManager.getInstance().stopIntro();
            // notifyAll must be called holding runLock's monitor; it wakes every thread waiting
            // for the front end to finish.
            synchronized (BDME2.runLock) {
                BDME2.runLock.notifyAll();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * idx is the item id from showLanguageMenu, so id 0 picks "EN" and id 4 picks "ES". The screen
     * is blanked, the choice saved, then texts and soft key labels are reloaded before this panel
     * is installed again.
     */
    private void switchLanguage(int idx) {
        String[] langs = new String[] { "EN", "FR", "DE", "IT", "ES" };
        BDME2.language = langs[idx];
        this.game.currentPanel = null;
        BDME2.frameCount = 0;
        this.game.update();
        BDME2.saveOptions();
        this.game.loadTexts(true);
        this.game.initSoftLabels();
        this.game.currentPanel = this;
    }

    private void showMessage() {
        String version = "";
        if (BDME2.gameCompleted) {
            // A completed game puts text 118 and a page break ahead of the about text.
            version = (new StringBuffer()).append(this.game.getText(118)).append("\\p").toString();
        }

        String m = (new StringBuffer()).append(version).append(this.game.getText(119)).toString();
        // The placeholders are filled with the application's name, vendor and version.
        m = BDME2.replace(m, "%midletname%", BDME2.appName);
        m = BDME2.replace(m, "%midletvendor%", BDME2.vendorName);
        m = BDME2.replace(m, "%midletversion%", BDME2.appVersion);
        this.showDialog(this.game.getText(12), m, 3, BDME2.gameCompleted ? 7 : 8, 0, BDME2.gameCompleted ? 7 : 8, true);
    }

    private boolean showDialog(String title, String msg, int sk1, int ca1, int sk2, int ca2, boolean autoHide) {
        // A timeout of Integer.MAX_VALUE milliseconds keeps the dialog open until a key
        // is pressed.
        return this.showDialogTimed(title, msg, sk1, ca1, sk2, ca2, Integer.MAX_VALUE, autoHide);
    }

    /** Shows paged text; returns true when the last page was confirmed or the timeout ran out on it. */
    private boolean showDialogTimed(String title, String msg, int sk1, int ca1, int sk2, int ca2, long hideIn, boolean autoHide) {
        // sk1 and ca1 are the soft keys on the pages before the last and sk2 and ca2 those on the
        // last page; when all four are 0 there is no soft key bar and any key closes the dialog.
        // Returns true only when confirming goes past the last page, false on right soft or when
        // running clears.
        this.resetInput();
        this.game.clearSoftKeys();
        this.game.addSoftKey(sk1);
        this.game.addSoftKey(ca1);
        boolean done = false;
        // Text starts below the banner, and a title takes one more line plus 5 pixels.
        int top = UiRenderer.bannerHeight;
        if (null != title) {
            top += 5 + BDME2.lineHeight;
        }

        int bottom = MainScreen.screenHeight - (0 == sk1 && 0 == ca1 && 0 == sk2 && 0 == ca2 ? 0 : MainScreen.softKeyHeight);
        int x = 0;
        int width = MainScreen.screenWidth;
        // This first layout pass only finds the page count; the loop lays the text out again each
        // frame.
        int textPages = UiRenderer.layoutText(msg, x, top, width, bottom);
        int page = 1;
        // If no page change happens before this deadline, the loop fakes a left-soft press, which
        // turns one page; each forward page change restarts the countdown.
        long defaultHideDelay = System.currentTimeMillis() + hideIn;

        while (this.running) {
            synchronized (BDME2.paintLock) {
                int headerBottom = UiRenderer.drawHeader(title, page, textPages);
                UiRenderer.layoutText(msg, x, top, width, bottom);
                UiRenderer.drawLines(page, 16777215, 16758312);
                // The page arrows blink: they are drawn while bit value 4 of the frame count is
                // clear, four frames on and four off.
                if (autoHide && 0 == (this.frames & 4)) {
                    int arrowY = headerBottom + (MainScreen.screenHeight - MainScreen.softKeyHeight - headerBottom) / 2 - MainScreen.sideArrowHeight / 2;
                    if (page > 1) {
                        UiRenderer.drawArrow(0, 0, arrowY, false);
                    }

                    if (page < textPages) {
                        UiRenderer.drawArrow(1, MainScreen.screenWidth - MainScreen.sideArrowWidth, arrowY, false);
                    }
                }
            }

            this.refresh();
            BDME2.sleep(100L);
            this.game.resetFlags();
            if (System.currentTimeMillis() >= defaultHideDelay) {
                this.game.leftSoftPressed = true;
            }

            // bsy is true when any flag is set and the dialog has no soft keys at all.
            boolean bsy = this.game.hasFlags() && 0 == sk1 && 0 == ca1 && 0 == sk2 && 0 == ca2;
            if (!this.game.leftSoftPressed && !this.game.firePressed && !this.game.key5Pressed && !bsy) {
                if (!this.game.rightSoftPressed) {
                    if (!this.game.leftPressed && !this.game.key4Pressed) {
                        if (!this.game.rightPressed && !this.game.key6Pressed) {
                            continue;
                        }

                        this.game.key6Pressed = false;
                        this.game.rightPressed = false;
                        // Reaching the last page swaps in the last-page soft keys.
                        if (page < textPages) {
                            ++page;
                        }

                        if (page == textPages) {
                            this.game.clearSoftKeys();
                            this.game.addSoftKey(sk2);
                            this.game.addSoftKey(ca2);
                        }
                        continue;
                    }

                    this.game.key4Pressed = false;
                    this.game.leftPressed = false;
                    if (page > 1) {
                        --page;
                    }

                    // Going back always restores the first soft key pair.
                    this.game.clearSoftKeys();
                    this.game.addSoftKey(sk1);
                    this.game.addSoftKey(ca1);
                    continue;
                }

                this.game.rightSoftPressed = false;
                // On the last page right soft does nothing when there is no ca2 key; otherwise it
                // leaves the loop with done still false.
                if (page >= textPages && 0 == ca2) {
                    continue;
                }
            } else {
                this.game.key5Pressed = false;
                this.game.firePressed = false;
                this.game.leftSoftPressed = false;
                // On the last page, confirming does nothing when there is no sk2 key, unless bsy
                // applies.
                if (page >= textPages && 0 == sk2 && !bsy) {
                    continue;
                }

                // Confirming moves one page on; going past the last page sets done: with three
                // pages, confirming on page 3 makes page 4 and returns true.
                if (++page == textPages) {
                    this.game.clearSoftKeys();
                    this.game.addSoftKey(sk2);
                    this.game.addSoftKey(ca2);
                }

                if (page <= textPages) {
                    defaultHideDelay = System.currentTimeMillis() + hideIn;
                    continue;
                }

                done = true;
            }
            break;
        }

        this.game.clearSoftKeys();
        this.resetInput();
        return done;
    }

    private boolean hasSaveRecord() {
        boolean found = false;

        try {
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
            // Only a store holding exactly two records counts as a saved game; any failure counts
            // as none.
            if (2 == store.getNumRecords()) {
                found = true;
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

        this.hasSavedGame = found;
        return found;
    }

    private void showLanguageMenu() {
        UiRenderer.clearItems();
        // Each item id is the index switchLanguage uses, and only installed languages are listed.
        if (this.game.hasLanguage("EN")) {
            UiRenderer.addItemDefault(0, 25);
        }

        if (this.game.hasLanguage("FR")) {
            UiRenderer.addItemDefault(1, 26);
        }

        if (this.game.hasLanguage("DE")) {
            UiRenderer.addItemDefault(2, 27);
        }

        if (this.game.hasLanguage("IT")) {
            UiRenderer.addItemDefault(3, 28);
        }

        if (this.game.hasLanguage("ES")) {
            UiRenderer.addItemDefault(4, 29);
        }
    }

    private void showMainMenu() {
        UiRenderer.clearItems();
        if (this.hasSaveRecord()) {
            // The resume entry, id 0, is offered only when a save exists; the other ids match the
            // cases in run().
            UiRenderer.addItemFromResource(0, 9, 16777215);
        }

        UiRenderer.addItemDefault(1, 7);
        UiRenderer.addItemDefault(2, 8);
        UiRenderer.addItemDefault(3, 10);
        UiRenderer.addItemDefault(4, 11);
        UiRenderer.addItemDefault(5, 4);
        UiRenderer.addItemDefault(7, 12);
        UiRenderer.addItemDefault(-1, 6);
    }

    private void showHelpMenu() {
        UiRenderer.clearItems();
        UiRenderer.addItemDefault(0, 120);
        UiRenderer.addItemDefault(1, 121);
        UiRenderer.addItemDefault(-1, 142);
    }

    private void showExitMenu() {
        UiRenderer.clearItems();
        UiRenderer.addItemDefault(0, 44);
        UiRenderer.addItemDefault(-1, 45);
        // The link entry, id 1, appears only when both the URL and its label are set.
        if (null != BDME2.exitUrl && null != BDME2.exitLink) {
            UiRenderer.addItem(1, BDME2.exitLink, 16777215);
        }
    }

    private void showLevelMenu() {
        UiRenderer.clearItems();
        // Ids 0 to 2 become BDME2.difficulty.
        UiRenderer.addItemDefault(0, 76);
        UiRenderer.addItemDefault(1, 77);
        UiRenderer.addItemDefault(2, 78);
        UiRenderer.addItemDefault(-1, 142);
    }

    private void showOptionsMenu() {
        UiRenderer.clearItems();
        if (BDME2.soundPresent) {
            // Sound and vibration entries appear only where the device supports them, and the
            // language entry only when a choice exists.
            UiRenderer.addItemFromResource(0, 19, 16777215);
        }

        if (Settings.vibrationSupported) {
            UiRenderer.addItemFromResource(1, 20, 16777215);
        }

        UiRenderer.addItemFromResource(2, 21, 16777215);
        if (!BDME2.languageForced && this.game.languages.size() > 1) {
            UiRenderer.addItemDefault(3, 13);
        }

        UiRenderer.addItemDefault(-1, 142);
    }

    private void showLevelSelect() {
        UiRenderer.clearItems();
        // an extra level is listed once the last entry is unlocked
        int count = 30 + (BDME2.levelFlags[BDME2.levelFlags.length - 1] == 0 ? 0 : 1);

        for (int i = 0; i < 30; ++i) {
            if (i == 29 && count > 30) {
                UiRenderer.addItem(count, BDME2.levelName(count), 16777215);
            }

            // Each level's flag picks one of two colours for its entry.
            UiRenderer.addItem(1 + i, BDME2.levelName(1 + i), BDME2.levelFlags[i] != 0 ? 16777215 : 8421504);
        }

        UiRenderer.addItemDefault(-1, 142);
    }

    private boolean confirmOverwrite() {
        // Relies on hasSavedGame from the latest showMainMenu; returns true only when the
        // confirmation menu returns item 0.
        if (!this.hasSavedGame) {
            return true;
        } else {
            UiRenderer.clearItems();
            UiRenderer.addItemDefault(0, 147);
            UiRenderer.addItemDefault(-1, 142);
            return 0 == UiRenderer.runMenu(146, null, 0, 1, 2, true, this.game);
        }
    }
}
