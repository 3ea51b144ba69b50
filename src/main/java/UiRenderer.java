/*
 * Static rendering helpers for a MIDP lcdui interface. Sprite sheets are decoded from entries of
 * pack 0, and their cell sizes are written into MainScreen statics, which the clipped draw methods
 * then use to cut one cell from a sheet. Text with backslash escapes is split by layoutText into
 * positioned segments and pages held in static arrays, which drawLines paints one page at a time,
 * together with an animated selector. runMenu runs a blocking menu loop over items queued by
 * clearItems and addItem. setGraphics must run before any drawing, because every draw call goes
 * through the shared graphics field.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiRenderer {
    /**
     * Built eagerly at class initialisation, so the constructor's check of BDME2.stringWidthBroken
     * sees the flag's value at that moment.
     */
    private static final UiRenderer instance = new UiRenderer();
    /**
     * Target of every draw call in this class; set by setGraphics.
     */
    public static Graphics graphics;
    private static Image icons;
    private static Image glyphs;
    private static Image gauges;
    private static Image slots;
    private static Image tiles;
    public static Image arrows;
    public static Image background;
    /**
     * Height of a short background strip drawn at the top by drawHeader; it is zero when the
     * background is taller than half the screen and is drawn by drawBanner instead.
     */
    public static int bannerHeight;
    public static Image buttons;
    private static Image digits;
    private static Image selector;
    private static final int[] bounceOffsets = {0, 0, 1, 2, 3, 2, 1, 0};
    /**
     * Advanced by nextFrame; drawCursor reads its low bits to step icon and gauge animations.
     */
    public static int frameCounter;
    private static Hashtable widthCache;
    /**
     * Cached page label together with the page and total it was built for, so drawHeader rebuilds
     * the label only when either number changes.
     */
    private static String lastLabel;
    private static int lastPage;
    private static int lastTotal;
    /**
     * Top-left of the selector sprite, placed by the last \i escape seen in layoutText and shared
     * by every page drawn afterwards.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Advanced once for each drawCursor call that draws, and masked to 16 bits so it wraps at
     * 65536.
     */
    private static int animTick = 0;
    private static final int[] frameCycle = {0, 1, 2, 3};
    /**
     * Number of pages produced by the last layoutText call; it also indexes the page being filled
     * while layout runs.
     */
    private static int pageCount = 0;
    private static int segmentCount = 0;
    /**
     * Parallel arrays describing up to 240 laid-out segments: position, bold flag, and start and
     * length within lastText.
     */
    private static final short[] segmentX = new short[240];
    private static final short[] segmentY = new short[240];
    private static final boolean[] segmentBold = new boolean[240];
    private static final short[] segmentStart = new short[240];
    private static final byte[] segmentLength = new byte[240];
    /**
     * pageStarts[p] is the first segment index of page p, and the entry after the last page holds
     * segmentCount as an end marker, so it has one slot more than lineTags.
     */
    private static final short[] pageStarts = new short[41];
    /**
     * Icon tag for each page, taken from its \i escape, or -1 when the page has none.
     */
    private static final short[] lineTags = new short[40];
    /**
     * Memo key for layoutText: the identity of the last laid-out String and the width it was laid
     * out in.
     */
    private static String lastText = null;
    private static int lastLength = -1;
    /**
     * Set by the \c and \v escapes and cleared only at the start of a new layout, so once set they
     * apply to the rest of that text.
     */
    private static boolean centerLine = false;
    private static boolean verticalCenter = false;
    private static int itemCount;
    /**
     * Menu items queued by addItem; there are 32 slots, and itemCount gives how many are in use.
     */
    private static final int[] itemIds = new int[32];
    private static final String[] itemLabels = new String[32];
    private static final int[] itemColors = new int[32];
    /**
     * Size of the menu area computed by runMenu.
     */
    private static int menuWidth;
    private static int menuHeight;

    /**
     * The width cache is created only when string widths must be measured through measureWidth's
     * cached path.
     */
    private UiRenderer() {
        frameCounter = 0;
        if (BDME2.stringWidthBroken) {
            widthCache = new Hashtable();
        }
    }

    /**
     * Calls onShow on the current screen first, then loads each of the five primary sheets that is
     * still null and derives cell sizes from it, calling BDME2.advanceFrame after each load, so a
     * repeat call only reloads sheets released by releaseImages.
     */
    public static void loadImages() {
        BDME2.currentScreen.onShow();
        if (null == arrows) {
            arrows = loadImage(3);
            // The arrow sheet is two halves; each half holds two side arrows in one row, then an
            // up arrow and a down arrow stacked below. For a 20x80 sheet: side arrows are 10x20,
            // and vertical arrows are 20x10.
            MainScreen.sideArrowHeight = arrows.getHeight() / 4;
            MainScreen.vertArrowHeight = MainScreen.sideArrowHeight / 2;
            MainScreen.vertArrowWidth = arrows.getWidth();
            MainScreen.sideArrowWidth = MainScreen.vertArrowWidth / 2;
            BDME2.advanceFrame();
        }
        if (null == icons) {
            icons = loadImage(4);
            // The icon sheet is a grid of 5 columns by 6 rows.
            MainScreen.playerWidth = icons.getWidth() / 5;
            MainScreen.playerHeight = icons.getHeight() / 6;
            BDME2.advanceFrame();
        }
        if (null == background) {
            background = loadImage(5);
            // A background taller than half the screen is treated as a full-screen picture rather
            // than a header strip, so it reserves no header height.
            bannerHeight = background.getHeight();
            if (bannerHeight > MainScreen.centerY) {
                bannerHeight = 0;
            }
            BDME2.advanceFrame();
        }
        if (null == selector) {
            selector = loadImage(6);
            BDME2.advanceFrame();
        }
        if (null == gauges) {
            gauges = loadImage(7);
            BDME2.advanceFrame();
        }
    }

    /**
     * Drops the five primary sheets; the next loadImages reloads exactly these.
     */
    public static void releaseImages() {
        arrows = null;
        icons = null;
        background = null;
        selector = null;
        gauges = null;
    }

    /**
     * Reads entry index of pack 0 from the current screen and decodes it; any Throwable, including
     * a NullPointerException from a missing entry, yields null.
     */
    public static Image loadImage(int index) {
        Image image = null;
        try {
            byte[] bytes = BDME2.currentScreen.readPackEntry(0, index);
            image = Image.createImage(bytes, 0, bytes.length);
        } catch (Throwable ignored) {
        }

        return image;
    }

    public static UiRenderer getInstance() {
        return instance;
    }

    /**
     * Stores the target for all later drawing and applies BDME2.font to it.
     */
    public static void setGraphics(Graphics target) {
        graphics = target;
        target.setFont(BDME2.font);
        if (target != graphics) {
            graphics.setFont(BDME2.font);
        }
    }

    /**
     * Paints soft keys with the current counter value before advancing it, so the first paint sees
     * frame 0.
     */
    public static void nextFrame() {
        drawScreen();
        ++frameCounter;
    }

    /**
     * Drops the five secondary sheets; loadSecondaryImages reloads only the null ones.
     */
    public static void releaseSecondaryImages(boolean force) {
        glyphs = null;
        tiles = null;
        slots = null;
        buttons = null;
        digits = null;
    }

    /**
     * The loads share one try block, so an exception at any step (for example getWidth on a sheet
     * that failed to decode) silently skips the remaining sheets, while those already loaded stay.
     */
    public static void loadSecondaryImages() {
        try {
            if (null == glyphs) {
                glyphs = loadImage(8);
                // The glyph sheet is 7 columns by 6 rows; stepX and stepY are half a cell.
                MainScreen.tileWidth = glyphs.getWidth() / 7;
                MainScreen.tileHeight = glyphs.getHeight() / 6;
                MainScreen.stepX = MainScreen.tileWidth / 2;
                MainScreen.stepY = MainScreen.tileHeight / 2;
                BDME2.advanceFrame();
            }
            if (null == tiles) {
                tiles = loadImage(9);
                // The tile sheet is a single column of 6 cells.
                MainScreen.itemWidth = tiles.getWidth();
                MainScreen.itemHeight = tiles.getHeight() / 6;
                BDME2.advanceFrame();
            }
            if (null == slots) {
                slots = loadImage(10);
                MainScreen.hudMargin = slots.getWidth();
                MainScreen.hudBarHeight = slots.getHeight() / 3;
                BDME2.advanceFrame();
            }
            if (null == buttons) {
                buttons = loadImage(11);
                // The button sheet is 10 columns by 3 rows.
                MainScreen.popupDigitWidth = buttons.getWidth() / 10;
                MainScreen.popupDigitHeight = buttons.getHeight() / 3;
                BDME2.advanceFrame();
            }
            if (null == digits) {
                digits = loadImage(12);
                // The digit sheet is one row of ten cells, for the digits 0 to 9.
                MainScreen.digitWidth = digits.getWidth() / 10;
                MainScreen.digitHeight = digits.getHeight();
                BDME2.advanceFrame();
            }
        } catch (Throwable thrown) {
        }
    }

    /**
     * Returns 0 for null. Otherwise it uses the font directly, unless widths are flagged as
     * unreliable, in which case results are cached per hash code.
     */
    public static int measureWidth(String text) {
        if (null == text) {
            return 0;
        } else if (!BDME2.stringWidthBroken) {
            return BDME2.font.stringWidth(text);
        } else {
            // The width cache keys on hashCode alone, so two different strings with the same hash
            // share one cached width.
            Integer key = new Integer(text.hashCode());
            Integer cached = (Integer) widthCache.get(key);
            if (null != cached) {
                return cached.intValue();
            } else {
                int width = 0;

                // measure until two consecutive results agree
                for (int previous = -1; previous != width; previous = width) {
                    width = BDME2.font.stringWidth(text);
                }

                // Later calls for a string with this hash return the stored width without touching
                // the font.
                widthCache.put(key, new Integer(width));
                return width;
            }
        }
    }

    /**
     * Anchor 17 is HCENTER|TOP, so text is centred on x. When the flag is set, x moves left by
     * half an arrow width, keeping text clear of the menu's scroll arrows.
     */
    public static void drawText(String text, int y, int color, boolean centered) {
        int x = MainScreen.centerX - (centered ? MainScreen.vertArrowWidth / 2 : 0);
        graphics.setColor(color);
        graphics.drawString(text, x, y, 17);
    }

    /**
     * Anchor 20 is TOP|LEFT, so (x, y) is the text's top-left corner.
     */
    public static void drawColoredText(String text, int x, int y, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, 20);
    }

    public static void fillArea(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static void drawFrame(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    /**
     * The clip is first widened by one pixel on every side so the border lines outside the fill
     * rectangle are not cut off.
     */
    public static void drawPanel(int x, int y, int width, int height) {
        setClipRect(x - 1, y - 1, 2 + width, 2 + height);
        setInkColor(16758312);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(16769448);
        // Top and left edges use a lighter colour, and right and bottom edges are drawn in black
        // (0), giving a raised look; all four lines lie one pixel outside the fill.
        graphics.drawLine(x - 1, y - 1, x + width, y - 1);
        graphics.drawLine(x - 1, y - 1, x - 1, y + height);
        graphics.setColor(0);
        graphics.drawLine(x + width, y - 1, x + width, y + height);
        graphics.drawLine(x, y + height, x + width, y + height);
        // Leaves the clip on the interior so callers' drawing stays inside the panel.
        setClipRect(x, y, width, height);
    }

    public static void setClipRect(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Clips to one cell and shifts the whole sheet so the wanted cell lands at (x, y). Indices run
     * down columns of 6: index 13 gives column 2 and row 1, so the sheet is drawn at x-2w, y-h.
     */
    public static void drawIcon(int index, int x, int y) {
        setClipRect(x, y, MainScreen.playerWidth, MainScreen.playerHeight);
        int column = index / 6;
        int row = index % 6;
        graphics.drawImage(icons, x - column * MainScreen.playerWidth, y - row * MainScreen.playerHeight, 20);
    }

    /**
     * The gauge sheet is one column; the level picks the row. It uses the glyph cell size, so it
     * depends on loadSecondaryImages having set tileWidth and tileHeight.
     */
    public static void drawGauge(int level, int x, int y) {
        setClipRect(x, y, MainScreen.tileWidth, MainScreen.tileHeight);
        graphics.drawImage(gauges, x, y - level * MainScreen.tileHeight, 20);
    }

    /**
     * Same column-major cell selection as drawIcon, but on the glyph sheet with tile-sized cells.
     */
    public static void drawGlyph(int index, int x, int y) {
        int column = index / 6;
        int row = index % 6;
        setClipRect(x, y, MainScreen.tileWidth, MainScreen.tileHeight);
        graphics.drawImage(glyphs, x - column * MainScreen.tileWidth, y - row * MainScreen.tileHeight, 20);
    }

    /**
     * The index selects a row of the single-column tile sheet.
     */
    public static void drawTile(int index, int x, int y) {
        setClipRect(x, y, MainScreen.itemWidth, MainScreen.itemHeight);
        graphics.drawImage(tiles, x, y - index * MainScreen.itemHeight, 20);
    }

    /**
     * The index wraps modulo 3, so 4 draws the same row as 1.
     */
    public static void drawHudIcon(int index, int x, int y) {
        int row = index % 3;
        setClipRect(x, y, MainScreen.hudMargin, MainScreen.hudBarHeight);
        graphics.drawImage(slots, x, y - row * MainScreen.hudBarHeight, 20);
    }

    /**
     * Directions 0 and 1 are the side arrows (1 is the right-hand cell of that row); 2 and 3 are
     * the vertical arrows. The flag selects the lower half of the sheet.
     */
    public static void drawArrow(int direction, int x, int y, boolean flag) {
        int offsetX = 1 == direction ? MainScreen.sideArrowWidth : 0;
        // Example: for direction 3 with the flag set, offsetY = half the sheet height +
        // sideArrowHeight + vertArrowHeight, which is the down arrow of the lower half.
        int offsetY = (flag ? arrows.getHeight() / 2 : 0) + (2 != direction && 3 != direction ? 0 : MainScreen.sideArrowHeight) + (3 == direction ? MainScreen.vertArrowHeight : 0);
        setClipRect(x, y, 0 != direction && 1 != direction ? MainScreen.vertArrowWidth : MainScreen.sideArrowWidth, 0 != direction && 1 != direction ? MainScreen.vertArrowHeight : MainScreen.sideArrowHeight);
        graphics.drawImage(arrows, x - offsetX, y - offsetY, 20);
    }

    /**
     * Draws a zero-padded number in sprite digits, with digitCount leading places out of six at
     * most; it does nothing until the digit sheet is loaded.
     */
    public static void drawNumber(int value, int x, int y, int digitCount) {
        if (null == digits) {
            return;
        }
        long threshold = 6L;

        // The place 100000 is drawn when digitCount >= 6, 10000 when >= 5, and so on down to 10
        // when >= 2. Example: value 42 with digitCount 3 draws 0, 4, 2, while 1234567 with 6 draws
        // 234567, dropping higher digits.
        for (long place = 100000L; place > 1L; place /= 10L) {
            if (digitCount >= threshold) {
                graphics.setClip(x, y, MainScreen.digitWidth, MainScreen.digitHeight);
                graphics.drawImage(digits, x - MainScreen.digitWidth * ((int) (value / place) % 10), y, 20);
                // Each cell advances by one pixel less than its width, so adjacent digits overlap
                // by one column.
                x += MainScreen.digitWidth - 1;
            }

            --threshold;
        }

        // The units digit is always drawn, so digitCount 0 or 1 gives a single digit.
        graphics.setClip(x, y, MainScreen.digitWidth, MainScreen.digitHeight);
        graphics.drawImage(digits, x - MainScreen.digitWidth * (value % 10), y, 20);
    }

    /**
     * Pixel width drawNumber covers for count digits. With digitWidth 8 and count 3: 1 + 3*7 = 22,
     * matching cells at x, x+7 and x+14 that end at x+22.
     */
    public static int digitSpan(int count) {
        return 1 + count * (MainScreen.digitWidth - 1);
    }

    public static void setInkColor(int color) {
        graphics.setColor(color);
    }

    public static void drawImageAt(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static void translateOrigin(int x, int y) {
        graphics.translate(x, y);
    }

    /**
     * Paints the plain background and banner via drawHeader with no title, then lays out text
     * resource textId below it, leaving the soft-key row and 16 more pixels free. It draws page 1
     * in white with bold text in the panel colour and returns the y of the last segment.
     */
    public static int drawTitleBar(int textId) {
        int headerBottom = drawHeader(null, 0, 0);
        layoutText(BDME2.currentScreen.getText(textId), 0, headerBottom, MainScreen.screenWidth, MainScreen.screenHeight - MainScreen.softKeyHeight - 16);
        return drawLines(1, 16777215, 16758312);
    }

    /**
     * Sizes a panel around text centred on centerY: one line high while it fits, otherwise
     * three-quarters of the screen wide with an extra line for each overflow. Only page 1 of the
     * laid-out text is drawn.
     */
    public static void drawDialog(String text, int centerY, int color) {
        if (null == text) {
            return;
        }

        int boxHeight = 4 + BDME2.lineHeight;
        int textWidth = 8 + measureWidth(text);
        int wrapped = 0;

        // Example with screenWidth 176 and text 400 wide: 408 -> 276 -> 144, adding two lines, so
        // the box is three lines tall and 132 wide.
        while (textWidth >= MainScreen.screenWidth) {
            boxHeight += BDME2.lineHeight;
            textWidth -= MainScreen.screenWidth - MainScreen.screenWidth / 4;
            wrapped = 1;
        }

        if (wrapped != 0) {
            textWidth = MainScreen.screenWidth - MainScreen.screenWidth / 4;
        }

        int boxY = centerY - boxHeight / 2;
        int boxX = (MainScreen.screenWidth - textWidth) / 2;
        // Layout does not draw, so it can run before the panel; the text is inset two pixels on
        // each side.
        layoutText(text, 2 + boxX, 2 + boxY, 2 + boxX + textWidth - 4, 2 + boxY + boxHeight - 4);
        drawPanel(boxX, boxY, textWidth, boxHeight);
        drawLines(1, color, color);
    }

    /**
     * Only a background taller than half the screen is drawn here, full screen on black; short
     * ones are drawn by drawHeader.
     */
    public static void drawBanner() {
        if (null == background) {
            return;
        }

        if (background.getHeight() > MainScreen.centerY) {
            setInkColor(0);
            fillArea(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
            // Anchor 33 is HCENTER|BOTTOM, pinning the image to the bottom centre.
            graphics.drawImage(background, MainScreen.centerX, MainScreen.screenHeight - 1, 33);
        }
    }

    /**
     * Clears the whole screen, draws any short banner, and optionally draws a title bar with a
     * right-aligned page label. It returns the first free y below all of this: bannerHeight + 1
     * without a title, or bannerHeight + lineHeight + 5 with one.
     */
    public static int drawHeader(String title, int page, int totalPages) {
        setInkColor(19326);
        setClipRect(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
        fillArea(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
        int titleWidth = measureWidth(title);
        // A short background (at most half the screen) is the top banner strip; anchor 17 centres
        // it at the top.
        if (null != background && background.getHeight() < MainScreen.centerY) {
            graphics.drawImage(background, MainScreen.centerX, 0, 17);
        }

        String pageText = null;
        int pageTextWidth = 0;
        if (totalPages > 1) {
            // The label is shown only for more than one page, and the cache check avoids
            // rebuilding the string every frame.
            if (page == lastPage && totalPages == lastTotal) {
                pageText = lastLabel;
            } else {
                String prefix;
                // The "0" is put in front of the whole template from resource 43, so it pads the
                // page number only when the template begins with %1.
                if (page < 10 && totalPages >= 10) {
                    prefix = "0";
                } else {
                    prefix = "";
                }

                pageText = BDME2.replace(BDME2.replace(prefix + BDME2.currentScreen.getText(43), "%1", String.valueOf(page)), "%2", String.valueOf(totalPages));
                lastLabel = pageText;
                lastPage = page;
                lastTotal = totalPages;
            }

            pageTextWidth = measureWidth(pageText);
        }

        int y = bannerHeight;
        if (null != title) {
            int titleShift = 0;
            graphics.setColor(15976);
            graphics.drawLine(0, y, MainScreen.screenWidth, y);
            ++y;
            graphics.setColor(3377864);
            graphics.fillRect(0, y, MainScreen.screenWidth, 2 + BDME2.lineHeight);
            ++y;
            // The page label is drawn only if it and the title fit in the screen width together;
            // otherwise the title is centred alone.
            if (null != pageText && MainScreen.screenWidth >= titleWidth + pageTextWidth) {
                drawColoredText(pageText, MainScreen.screenWidth - pageTextWidth, y, 19326);
                titleShift = pageTextWidth;
            }

            // Centres the title in the width left of the label. Example: screen 176, label 30,
            // title 60 gives (176-30)/2 - 30 = 43.
            drawColoredText(title, (MainScreen.screenWidth - titleShift) / 2 - titleWidth / 2, y, 16777215);
            y += 2 + BDME2.lineHeight - 1;
            graphics.setColor(15976);
            graphics.drawLine(0, y, MainScreen.screenWidth, y);
            ++y;
        }

        // One pixel of spacing below the header or banner.
        ++y;
        return y;
    }

    /**
     * Soft keys are drawn by the current screen, which is given the frame counter for its own
     * timing.
     */
    private static void drawScreen() {
        BDME2.currentScreen.paintSoftKeys(graphics, frameCounter);
    }

    /**
     * Draws the selector for page index (0-based) when that page has an icon tag, centring an
     * animated icon, gauge or glyph inside it. Tag 0 is an icon, 99 a gauge, and anything else a
     * glyph index.
     */
    private static void drawCursor(int index) {
        int lineTag = lineTags[index];
        if (lineTag < 0) {
            return;
        }
        // Both values cycle through four consecutive glyphs starting at 18 and 26, one step per
        // call.
        int highlightA = 18 + frameCycle[animTick % frameCycle.length];
        int highlightB = 26 + (animTick & 3);
        setClipRect(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
        graphics.drawImage(selector, cursorX, cursorY, 20);
        // Tag 0 alternates icons 4 and 5 every two frames.
        if (0 == lineTag) {
            drawIcon(4 + (frameCounter >> 1 & 1), cursorX + (selector.getWidth() - MainScreen.playerWidth) / 2, cursorY + (selector.getHeight() - MainScreen.playerHeight) / 2);
        } else if (99 == lineTag) {
            // Tag 99 cycles gauge rows 1 to 4 with the frame counter.
            drawGauge(1 + (frameCounter & 3), cursorX + (selector.getWidth() - MainScreen.tileWidth) / 2, cursorY + (selector.getHeight() - MainScreen.tileHeight) / 2);
        } else {
            switch (lineTag) {
                case 18:
                    lineTag = highlightA;
                    break;
                // Case 26 falls through into the break of case 34, so 26 animates and 34 stays
                // still.
                case 26:
                    lineTag = highlightB;
                case 34:
                    break;
                default:
                    // Any other tag is animated by GameLoop.animSteps at half the tick rate. A
                    // length of zero keeps the glyph still.
                    int phase = animTick >> 1;
                    byte animLength = GameLoop.animSteps[lineTag];
                    if (animLength > 0) {
                        lineTag += phase % animLength;
                    }
            }

            drawGlyph(lineTag, cursorX + (selector.getWidth() - MainScreen.tileWidth) / 2, cursorY + (selector.getHeight() - MainScreen.tileHeight) / 2);
        }
        // The clip is reset because the cell draws leave it on a single cell.
        setClipRect(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
        ++animTick;
        animTick &= 0xffff;
    }

    /**
     * Splits text into positioned segments and pages. Supported escapes:
     * \c center, \v vertical center, \n new line, \p new page, \x and \y
     * mark and unmark a block kept together on one page, \b toggle bold,
     * \i followed by two digits places an icon.
     */
    public static int layoutText(String text, int left, int top, int right, int bottom) {
        // A null text lays out nothing and leaves the previous layout and memo untouched.
        if (text == null) {
            return 0;
        } else {
            // Moves a left edge at or below 0 in to at least 1, and pulls a right edge at the
            // screen's last column in by one pixel.
            left += left > 0 ? 0 : 1;
            right -= right < MainScreen.screenWidth - 1 ? 0 : 1;
            // Reuses the previous layout when given the same String object and the same width;
            // top, bottom and left are not part of the key, so the old segment positions are kept
            // even if those differ.
            if (lastText == text && lastLength == right - left) {
                return pageCount;
            } else {
                lastLength = right - left;
                int pos = 0;
                // State of an open \x block: the text position, segment count and bold state to
                // return to if the block crosses a page end.
                int markSet = 0;
                int markPos = -1;
                int markCount = -1;
                boolean markBoldState = false;
                int length = text.length();
                boolean bold = false;
                int spriteX = 0;
                int spriteY = 0;
                int pageBreak = 0;
                int lineWidth = 0;
                int x = left;
                int y = top;
                pageCount = 0;
                segmentCount = 0;
                // Page 0 starts at segment 0 with no icon.
                lineTags[pageCount] = -1;
                pageStarts[pageCount] = 0;
                centerLine = false;
                verticalCenter = false;
                int finished = 0;
                int newLine = 0;

                while (true) {
                    while (pos < length) {
                        int scan;
                        // Each pass consumes one escape or one run of plain text up to the next
                        // backslash or line overflow, then handles any pending line or page break.
                        if (text.startsWith("\\c", pos)) {
                            centerLine = true;
                            pos += 2;
                        } else if (text.startsWith("\\v", pos)) {
                            verticalCenter = true;
                            pos += 2;
                        } else if (text.startsWith("\\n", pos)) {
                            pos += 2;
                            newLine = 1;
                        } else if (text.startsWith("\\p", pos)) {
                            pageBreak = 1;
                            pos += 2;
                            newLine = 1;
                        } else if (text.startsWith("\\x", pos)) {
                            pos += 2;
                            // Records a restart point just after \x; \y clears it, and a page end
                            // while it is set rewinds to it.
                            markSet = 1;
                            markPos = pos;
                            markCount = segmentCount;
                            markBoldState = bold;
                        } else if (text.startsWith("\\y", pos)) {
                            markSet = 0;
                            pos += 2;
                        } else if (text.startsWith("\\b", pos)) {
                            bold = !bold;
                            pos += 2;
                        } else if (!text.startsWith("\\i", pos)) {
                            int breakPos = pos;

                            char ch;
                            // Accumulates character widths into lineWidth (which carries over from
                            // earlier runs on the same line) until a backslash or until the line
                            // passes right.
                            for (scan = pos; scan < length; ++scan) {
                                ch = text.charAt(scan);
                                if ('\\' == ch) {
                                    break;
                                }

                                if (!BDME2.stringWidthBroken) {
                                    lineWidth += BDME2.font.charWidth(ch);
                                } else {
                                    lineWidth += measureWidth(String.valueOf(ch));
                                }

                                // On overflow the run is cut here and a line break is requested.
                                if (x + lineWidth > right) {
                                    newLine = 1;
                                    // An overflowing space is dropped from the width but consumed,
                                    // so the next line does not begin with it.
                                    if (' ' == ch) {
                                        if (!BDME2.stringWidthBroken) {
                                            lineWidth -= BDME2.font.charWidth(ch);
                                        } else {
                                            lineWidth -= measureWidth(String.valueOf(ch));
                                        }
                                        ++scan;
                                    } else {
                                        // Backs up to just after the last space in this run. When
                                        // the run has no space and does not start the line, scan
                                        // returns to pos, making the segment empty and moving the
                                        // whole word down. Only a word that starts at the left
                                        // edge is split mid-word.
                                        if (breakPos != pos || x != left) {
                                            scan = breakPos;
                                        }

                                        // The width is recomputed for the kept part only.
                                        lineWidth = measureWidth(text.substring(pos, scan));
                                    }
                                    break;
                                }

                                // breakPos marks the character after the most recent space as the
                                // preferred wrap point.
                                if (' ' == ch) {
                                    breakPos = scan + 1;
                                }
                            }

                            segmentBold[segmentCount] = bold;
                            // A centred run is shifted by half the free space, and x is not
                            // advanced afterwards; the line break that follows resets x.
                            if (centerLine) {
                                x += (right - left - lineWidth) / 2;
                            }

                            // Empty runs are not stored, so pos stays put and the break handling
                            // below moves on to the next line.
                            if (scan > pos) {
                                segmentX[segmentCount] = (short) x;
                                segmentY[segmentCount] = (short) y;
                                segmentStart[segmentCount] = (short) pos;
                                segmentLength[segmentCount] = (byte) (scan - pos);
                                ++segmentCount;
                                pos = scan;
                            }

                            if (!centerLine) {
                                x += lineWidth;
                                lineWidth = 0;
                            }
                        } else {
                            // \i puts the selector at the left edge four pixels below the current
                            // line and indents text to its right. spriteY marks how far down the
                            // indent lasts, measured from the page top.
                            spriteX = 2 + left + selector.getWidth();
                            spriteY = 2 + top + selector.getHeight();
                            x = spriteX;
                            cursorX = 0;
                            cursorY = 4 + y;
                            pos += 2;

                            try {
                                // Two digits after \i give the page's icon tag; non-digits leave
                                // it at -1, and the two characters are skipped either way.
                                scan = Integer.parseInt(text.substring(pos, pos + 2));
                                lineTags[pageCount] = (short) ((byte) scan);
                            } catch (NumberFormatException ignored) {
                            }

                            pos += 2;
                        }

                        // Advances one line plus one pixel of spacing.
                        if (newLine != 0 || pageBreak != 0) {
                            lineWidth = 0;
                            newLine = 0;
                            y += 1 + BDME2.lineHeight;
                            // Lines still beside the selector keep the indent; later lines go back
                            // to the left edge.
                            if (y > spriteY) {
                                x = left;
                            } else {
                                x = spriteX;
                            }
                        }

                        // A page ends on \p or when another line would pass bottom.
                        if (pageBreak != 0 || y >= bottom - BDME2.lineHeight + 1) {
                            ++pageCount;
                            lineTags[pageCount] = -1;
                            // An unclosed \x block is rewound so it starts again on the new page
                            // rather than being split.
                            if (markSet != 0) {
                                pos = markPos;
                                segmentCount = markCount;
                                bold = markBoldState;
                                markSet = 0;
                            }

                            pageStarts[pageCount] = (short) segmentCount;
                            // Vertically centres the page just closed, if \v was seen.
                            alignLine(y, bottom - 1);
                            x = left;
                            y = top;
                            spriteY = 0;
                            pageBreak = 0;
                            // When text ends exactly at a page end, the empty new page is dropped,
                            // and the final alignment is skipped because it was already done.
                            if (pos >= length) {
                                --pageCount;
                                finished = 1;
                            }
                        }
                    }

                    // Closes the last page. Example: text that fits on one page ends with
                    // pageCount 1 and pageStarts[1] = segmentCount.
                    ++pageCount;
                    pageStarts[pageCount] = (short) segmentCount;
                    if (finished == 0) {
                        alignLine(y, bottom - 1);
                    }

                    // Set only after a full layout, so drawLines reads substrings from this same
                    // text.
                    lastText = text;
                    return pageCount;
                }
            }
        }
    }

    /**
     * Shifts every segment of the page just closed (pageStarts[pageCount-1] up to segmentCount)
     * down so the text block sits midway above bottom. Example: bottom 200, y 120, lineHeight 12
     * gives (200-120-12-3)/2 = 32 pixels.
     */
    private static void alignLine(int y, int bottom) {
        if (verticalCenter) {
            int offset = (bottom - y - BDME2.lineHeight - 3) / 2;
            if (offset > 0) {
                for (int i = pageStarts[pageCount - 1]; i < segmentCount; ++i) {
                    segmentY[i] += offset;
                }
            }
        }
    }

    /**
     * Draws page page (1-based, from 1 to the last layoutText count) using normalColor or
     * boldColor per segment, then its selector. It returns the y of the last segment, or 0 for an
     * empty page.
     */
    public static int drawLines(int page, int normalColor, int boldColor) {
        --page;
        short lastY = 0;
        setClipRect(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
        // Segments of page p run from pageStarts[p] up to the next page's start.
        short end = pageStarts[page + 1];

        for (int i = pageStarts[page]; i < end; ++i) {
            setInkColor(segmentBold[i] ? boldColor : normalColor);
            graphics.drawSubstring(lastText, segmentStart[i], segmentLength[i], segmentX[i], segmentY[i], 20);
            lastY = segmentY[i];
        }

        // The selector uses the 0-based page index.
        drawCursor(page);
        return lastY;
    }

    /**
     * Only the count is reset; old labels stay in the arrays until overwritten.
     */
    public static void clearItems() {
        itemCount = 0;
    }

    /**
     * Appends at itemCount; the arrays hold 32 items.
     */
    public static void addItem(int id, String label, int color) {
        itemIds[itemCount] = id;
        itemLabels[itemCount] = label;
        itemColors[itemCount] = color;
        ++itemCount;
    }

    public static void addItemFromResource(int id, int textId, int color) {
        addItem(id, BDME2.currentScreen.getText(textId), color);
    }

    /**
     * Uses white (16777215) as the item colour.
     */
    public static void addItemDefault(int id, int textId) {
        addItemFromResource(id, textId, 16777215);
    }

    /**
     * Blocking menu over the queued items at about ten frames per second. It returns the chosen
     * item id, or -1 on cancel. Mode 1 is an options menu: toggles stay inside the loop, and
     * options are saved on exit.
     */
    public static int runMenu(int textId, String title, int mode, int leftSoftKey, int rightSoftKey, boolean flag, MainScreen screen) {
        String headerText = null;
        if (textId >= 0) {
            headerText = screen.getText(textId);
        }

        screen.clearSoftKeys();
        screen.clearInput();
        screen.addSoftKey(leftSoftKey);
        screen.addSoftKey(rightSoftKey);
        int lineStep = 2 + BDME2.lineHeight;
        menuWidth = MainScreen.screenWidth;
        // Height left after soft keys, banner, one title row and half a line; visibleRows is how
        // many rows of lineStep fit in it.
        menuHeight = MainScreen.screenHeight - MainScreen.softKeyHeight - bannerHeight - lineStep - BDME2.lineHeight / 2;
        int visibleRows = menuHeight / lineStep;
        int arrowX = menuWidth - MainScreen.vertArrowWidth - 1;
        // Rows actually drawn: all items, or one window's worth when the list scrolls.
        int shownRows = itemCount > visibleRows ? visibleRows : itemCount;
        int topIndex = 0;
        int selected = 0;

        // Also exits when BDME2.running turns false, returning the item currently highlighted.
        while (BDME2.running) {
            long frameStart = System.currentTimeMillis();
            screen.resetFlags();
            // Select (fire, 5 or left soft key) takes precedence over cancel (right soft key),
            // then up/left, then down/right, then pound in mode 1.
            if (!screen.firePressed && !screen.key5Pressed && !screen.leftSoftPressed) {
                if (screen.rightSoftPressed) {
                    screen.rightSoftPressed = false;
                    // Cancel leaves selected at -1, so the method returns -1.
                    selected = -1;
                    break;
                }

                if (!screen.upPressed && !screen.leftPressed) {
                    if (screen.downPressed || screen.rightPressed) {
                        screen.rightPressed = false;
                        screen.downPressed = false;
                        // Moving down wraps to the first item and resets the window to the top;
                        // otherwise the window scrolls just enough to keep the selection on its
                        // last row.
                        ++selected;
                        selected %= itemCount;
                        if (visibleRows < itemCount) {
                            if (selected == 0) {
                                topIndex = 0;
                            }

                            if (selected > topIndex + visibleRows - 1) {
                                topIndex = selected - visibleRows + 1;
                            }
                        }
                    } else if (screen.poundPressed && mode == 1) {
                        screen.poundPressed = false;
                        BDME2.toggleSound(false, false);
                    }
                } else {
                    screen.leftPressed = false;
                    screen.upPressed = false;
                    // Moving up from the first item wraps to the last, with the window showing the
                    // final shownRows items.
                    --selected;
                    if (selected < 0) {
                        selected = itemCount - 1;
                        topIndex = itemCount - shownRows;
                        if (topIndex < 0) {
                            topIndex = 0;
                        }
                    }

                    if (visibleRows < itemCount) {
                        if (selected == itemCount - 1) {
                            topIndex = selected - visibleRows + 1;
                        }

                        if (selected < topIndex) {
                            topIndex = selected;
                        }
                    }
                }
            } else {
                screen.leftSoftPressed = false;
                screen.key5Pressed = false;
                screen.firePressed = false;
                // grey items cannot be chosen
                if (8421504 != itemColors[selected]) {
                    // Outside mode 1, any selectable item ends the menu and its id is returned.
                    if (mode != 1) {
                        break;
                    }

                    // In mode 1, id 0 toggles sound, 1 toggles vibration and calls hideHook, and 2
                    // toggles hints; all three keep the menu open.
                    int itemId = itemIds[selected];
                    if (0 == itemId) {
                        BDME2.toggleSound(false, false);
                    } else if (1 == itemId) {
                        BDME2.vibrationEnabled = !BDME2.vibrationEnabled;
                        screen.hideHook();
                    } else {
                        if (2 != itemId) {
                            if (3 == itemId) {
                                break;
                            }

                            // Id 3 ends the menu returning 3; any other id ends it returning -1.
                            selected = -1;
                            break;
                        }

                        BDME2.hintsEnabled = !BDME2.hintsEnabled;
                    }
                }
            }

            // Drawing is done under the paint lock.
            synchronized (BDME2.paintLock) {
                setClipRect(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
                int headerBottom = drawHeader(headerText, 0, 0);
                // Centres the row block in the space between header and soft keys. Example: height
                // 208, soft keys 20, header 40, 5 rows of 16: 40 + (74 - 40) = 74.
                int rowY = headerBottom + ((MainScreen.screenHeight - MainScreen.softKeyHeight - headerBottom) / 2 - lineStep * shownRows / 2);
                int top = rowY;

                // keep the selection inside the visible window
                for (; selected - topIndex >= shownRows; ++topIndex) {
                }

                for (; selected - topIndex < 0; --topIndex) {
                }

                // Rows start at topIndex; the modulo keeps the index inside the item list.
                int row = topIndex;
                int drawn = 0;

                while (drawn < shownRows) {
                    int itemId = itemIds[row];
                    StringBuffer buffer = new StringBuffer(itemLabels[row]);
                    // Option rows get the on or off text (resources 22 and 23) for sound (id 0),
                    // vibration (id 1) or hints (other ids); ids -1 and 3 get none.
                    if (mode == 1 && -1 != itemId && 3 != itemId) {
                        buffer.append((0 == itemId ? BDME2.soundEnabled : 1 == itemId ? BDME2.vibrationEnabled : BDME2.hintsEnabled) ? screen.getText(22) : screen.getText(23));
                    }

                    int color = row == selected ? 15976 : itemColors[row];
                    if (row == selected) {
                        setInkColor(16758312);
                        // The highlight stops short of the scroll arrows when the list scrolls.
                        fillArea(0, rowY, MainScreen.screenWidth - (shownRows < itemCount ? MainScreen.vertArrowWidth + 2 : 0), lineStep);
                    }

                    drawText(buffer.toString(), 1 + rowY, color, shownRows < itemCount);
                    rowY += lineStep;
                    ++drawn;
                    ++row;
                    row %= itemCount;
                }

                // Scroll bar: a track between an up arrow at the top row and a down arrow at the
                // bottom row.
                if (shownRows < itemCount) {
                    int bottomArrowY = rowY - MainScreen.vertArrowHeight - 1;
                    int trackWidth = MainScreen.vertArrowWidth / 4;
                    int trackHeight = bottomArrowY - top - MainScreen.vertArrowHeight - 1;
                    int trackX = MainScreen.screenWidth - MainScreen.vertArrowWidth / 2 - trackWidth / 2 - 1;
                    int trackY = top + MainScreen.vertArrowHeight;
                    setInkColor(3377864);
                    fillArea(trackX, trackY, trackWidth, trackHeight);
                    setInkColor(15976);
                    graphics.drawRect(trackX, trackY, trackWidth, trackHeight);
                    // Each arrow uses the lower half of the arrow sheet when more items lie in its
                    // direction.
                    drawArrow(2, MainScreen.screenWidth - MainScreen.vertArrowWidth, top, topIndex > 0);
                    drawArrow(3, MainScreen.screenWidth - MainScreen.vertArrowWidth, bottomArrowY, topIndex + drawn < itemCount);
                }
            }

            // In mode 1 a pound press was already consumed above; in other modes it is still set
            // here and toggles sound.
            handleInput(screen);
            // Sleeps out the remainder of a 100 ms frame.
            BDME2.sleep(100L - (System.currentTimeMillis() - frameStart));
        }

        screen.clearInput();
        // Leaving an options menu shows text 152, runs one input step and saves the options.
        if (1 == mode) {
            drawTitleBar(152);
            handleInput(screen);
            BDME2.saveOptions();
        }

        screen.clearSoftKeys();
        if (selected >= 0) {
            return itemIds[selected];
        } else {
            return -1;
        }
    }

    /**
     * A pending pound press toggles sound instead of running the current screen's update that
     * frame.
     */
    private static void handleInput(MainScreen screen) {
        if (screen.poundPressed) {
            screen.poundPressed = false;
            BDME2.toggleSound(true, true);
        } else {
            BDME2.currentScreen.update();
        }

    }
}
