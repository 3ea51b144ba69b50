/*
 * Runs the main game canvas. It loads localized text lines and length-prefixed resource entries
 * from the application jar, draws the loading screen with its progress bar, turns the base
 * canvas's input bits into per-key flags and drives the per-frame update. loadTexts must run
 * before getText, since getText reads the static texts and textBytes tables that loadTexts fills.
 * showNotify and hideNotify set the pause state while holding BDME2.appLock, and update blocks
 * while the canvas is paused or hidden. Each update also compares the last five pushed keys with
 * fixed sequences that toggle the FPS counter, unlock caves or win the current cave.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainScreen extends BaseCanvas {
   /**
    * Parallel per-id tables filled by readTextFile: a line of at most 64 bytes is stored decoded
    * in texts, with a null slot in textBytes; a longer line leaves texts null and keeps its raw
    * bytes in textBytes, which getText decodes on every request.
    */
   public static final String[] texts = new String[153];
   public static final byte[][] textBytes = new byte[153][];
   /**
    * getText reads ids of 500 and above from here at index id - 500, so id 503 reads index 3.
    */
   private String[] overrideTexts;
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX;
   public static int centerY;
   public static int tileWidth;
   public static int tileHeight;
   public static int stepX;
   public static int stepY;
   public static int playerWidth;
   public static int playerHeight;
   public static int sideArrowWidth;
   public static int sideArrowHeight;
   public static int vertArrowWidth;
   public static int vertArrowHeight;
   public static int itemWidth;
   public static int itemHeight;
   public static int hudMargin;
   public static int digitHeight;
   public static int hudBarHeight;
   public static int softKeyHeight;
   public static int popupDigitWidth;
   public static int popupDigitHeight;
   public static int digitWidth;
   public static int softKeyWidth;
   /**
    * Indexed by the pack argument of readPackEntry, so pack 0 opens the first name.
    */
   public static String[] packFiles = new String[]{"gfx.pack", "sfx.pack", "music.pack", "caves.pack"};
   public static String[][] packStrings = null;
   /**
    * Progress value seen by the previous drawLoading call; starting at -1 lets a bar that is
    * already full still be drawn once.
    */
   private long lastProgress;
   /**
    * Y of the splash progress bar: 11 px above the bottom on screens up to 128 px high, otherwise
    * 16, so a 208 px screen gives 192.
    */
   private int bottomY;
   public boolean upPressed;
   public boolean downPressed;
   public boolean leftPressed;
   public boolean rightPressed;
   public boolean firePressed;
   public boolean leftSoftPressed;
   public boolean rightSoftPressed;
   public boolean key0Pressed;
   public boolean key1Pressed;
   public boolean key2Pressed;
   public boolean key3Pressed;
   public boolean key4Pressed;
   public boolean key5Pressed;
   public boolean key6Pressed;
   public boolean key7Pressed;
   public boolean key8Pressed;
   public boolean key9Pressed;
   public boolean starPressed;
   public boolean poundPressed;
   public boolean clearPressed;
   /**
    * The last five non-zero keys given to pushKey, oldest at index 0; each cheat sequence is
    * compared against it as a whole.
    */
   private static int[] keyHistory = new int[5];
   public boolean paused = false;
   public static MIDlet midlet;
   public final Vector languages = new Vector();
   public boolean dirty = false;
   private int fpsDisplay = 0;
   private int frameCount = 0;
   private long lastFpsTime = 0L;
   /**
    * Each sequence needs exactly five entries, because matchKeys rejects any length other than
    * that of keyHistory.
    */
   private static final int[] cheatFps = new int[]{16384, 64, 32768, 32768, 512};
   private static final int[] cheatUnlockCaves = new int[]{16384, 64, 32768, 128, 32768};
   private static final int[] cheatWinCave = new int[]{16384, 32, 8192, 2048, 64};

   /**
    * The screen size keeps its earlier static value unless BDME2 forces a non-zero width or
    * height, and the centre is computed only after that override.
    */
   public MainScreen(MIDlet midlet) {
      super.screen = this;
      MainScreen.midlet = midlet;
      if (0 != BDME2.forceWidth) {
         screenWidth = BDME2.forceWidth;
      }

      if (0 != BDME2.forceHeight) {
         screenHeight = BDME2.forceHeight;
      }

      centerX = screenWidth / 2;
      centerY = screenHeight / 2;
      UiRenderer.getInstance();
      this.lastProgress = -1L;
      this.bottomY = screenHeight - (screenHeight <= 128 ? 11 : 16);
   }

   /**
    * Clears the pause state first, then stops the current panel if there is one.
    */
   public void refresh() {
      this.setPaused(false);
      if (null != super.currentPanel) {
         super.currentPanel.stop();
      }

   }

   public void showNotify() {
      if (BDME2.running) {
         // Pause changes are made under appLock so they do not interleave with the state updates
         // that also hold it.
         synchronized(BDME2.appLock) {
            this.setPaused(false);
         }
      }
   }

   public void hideNotify() {
      if (BDME2.running) {
         synchronized(BDME2.appLock) {
            this.setPaused(true);
         }
      }
   }

   /**
    * Pausing also marks the screen dirty; either change calls clearInput and passes the new state
    * on to the current panel, if one exists.
    */
   public void setPaused(boolean paused) {
      this.paused = paused;
      if (paused) {
         this.dirty = true;
      }

      super.clearInput();
      if (null != super.currentPanel) {
         super.currentPanel.setPaused(paused);
      }

   }

   /**
    * The name gets ".txt" appended; the stream is opened only to test that it exists and is closed
    * at once.
    */
   private final boolean resourceExists(String name) {
      InputStream stream = this.getClass().getResourceAsStream(name + ".txt");
      if (null == stream) {
         return false;
      } else {
         try {
            stream.close();
         } catch (Exception e) {
         }

         return true;
      }
   }

   private String textFileName() {
      return BDME2.language + ".txt";
   }

   /**
    * The order of the codes matters: loadTexts falls back to the first language found.
    */
   private void detectLanguages() {
      String[] codes = new String[]{"EN", "FR", "DE", "IT", "ES"};

      for(int i = 0; i < codes.length; ++i) {
         String code = codes[i];
         if (this.resourceExists(code)) {
            this.languages.addElement(code);
         }
      }

   }

   public boolean hasLanguage(String code) {
      return this.languages.contains(code);
   }

   /**
    * A language of "??" or one with no text file is replaced by the first detected language before
    * its file is read.
    */
   public void loadTexts(boolean showProgress) {
      this.detectLanguages();
      if ("??".equals(BDME2.language)) {
         BDME2.language = (String)this.languages.firstElement();
      } else if (!this.hasLanguage(BDME2.language)) {
         BDME2.language = (String)this.languages.firstElement();
      }

      if (showProgress) {
         // readTextFile advances the progress frame once every eight lines, counted against this
         // target.
         BDME2.frameCount = 0;
         BDME2.frameTarget = 19;
      }

      this.readTextFile(this.textFileName(), texts, textBytes, showProgress);
   }

   /**
    * Fills one array slot per line, splitting at LF and dropping CR, with each line limited to the
    * 2048-byte buffer. Once the stream ends, later slots get empty lines, because read keeps
    * returning -1. Any exception stops the reading and leaves the slots that were not reached
    * unchanged. Without rawLines, each line becomes a String in the platform default encoding.
    */
   private void readTextFile(String fileName, String[] lines, byte[][] rawLines, boolean showProgress) {
      InputStream stream = null;

      try {
         stream = this.getClass().getResourceAsStream(fileName);
         // skip the three-byte header
         stream.read();
         stream.read();
         stream.read();
         byte[] buffer = new byte[2048];

         for(int i = 0; i < lines.length; ++i) {
            int length = 0;

            int b;
            while(-1 != (b = stream.read()) && 10 != b) {
               if (13 != b) {
                  buffer[length++] = (byte)b;
               }
            }

            byte[] line = new byte[length];
            System.arraycopy(buffer, 0, line, 0, length);
            String text = null;
            if (null != rawLines) {
               // short lines are decoded now, longer ones are kept raw and decoded on demand
               if (length <= 64) {
                  text = decodeUtf8(line);
                  if (null != text && text.startsWith("NULL")) {
                     text = null;
                  }

                  line = null;
               }
            } else {
               text = new String(line);
            }

            lines[i] = text;
            if (null != rawLines) {
               rawLines[i] = line;
            }

            if (showProgress && 0 == (i & 7)) {
               BDME2.advanceFrame();
            }
         }
      } catch (Exception e) {
      }

      try {
         stream.close();
      } catch (Exception e) {
      }

   }

   /**
    * A lead byte below 128 is taken as ASCII, one below 224 as the start of a two-byte sequence,
    * and any other as the start of a three-byte sequence. For example, C3 A9 gives (3 << 6) | 41 =
    * 233, which is 'é'. Results that start with "NULL" become null, and a result of 65279 (a byte
    * order mark) is dropped. When BDME2.utf8Broken is set, ©, ® and ™ are replaced with ASCII
    * forms.
    */
   public static String decodeUtf8(byte[] bytes) {
      char[] chars = new char[2048];
      int pos = 0;
      int count = 0;
      int length = bytes.length;

      while(pos < length) {
         int ch = bytes[pos++] & 255;
         if (ch >= 128) {
            if (ch < 224) {
               ch = (ch & 31) << 6 | bytes[pos++] & 63;
            } else {
               ch = (ch & 15) << 12 | (bytes[pos++] & 63) << 6 | bytes[pos++] & 63;
               // skip byte order marks
               if (ch == 65279) {
                  continue;
               }
            }
         }

         chars[count++] = (char)ch;
      }

      String text = new String(chars, 0, count);
      if (text.startsWith("NULL")) {
         text = null;
      } else if (BDME2.utf8Broken) {
         text = BDME2.replace(BDME2.replace(BDME2.replace(text, "©", "(C)"), "®", "(R)"), "™", "(TM)");
      }

      return text;
   }

   /**
    * Texts of 64 bytes or fewer come straight from the table, while longer ones are decoded anew
    * on each call. The %LSK and %RSK placeholders are filled in by calling getText again for ids
    * 149 and 150, in swapped order when BDME2.softKeySwap is set.
    */
   public String getText(int id) {
      String text;
      if (id >= 500) {
         text = this.overrideTexts[id - 500];
      } else {
         text = texts[id];
         if (null == text) {
            byte[] raw = textBytes[id];
            if (null != raw) {
               text = decodeUtf8(raw);
            }
         }
      }

      // 149 and 150 are the soft key labels themselves
      if (null != text && 149 != id && 150 != id) {
         boolean swapped = BDME2.softKeySwap;
         if (text.indexOf("%LSK") >= 0) {
            text = BDME2.replace(text, "%LSK", this.getText(swapped ? 150 : 149));
         }

         if (text.indexOf("%RSK") >= 0) {
            text = BDME2.replace(text, "%RSK", this.getText(swapped ? 149 : 150));
         }
      }

      return text;
   }

   /**
    * Skips a two-byte file header, then walks the records, each stored as a big-endian 16-bit
    * length followed by its bytes. Asking for entry 2 skips records 0 and 1 and reads the third
    * one. Any failure, including a missing file, leaves the result null.
    */
   public byte[] readPackEntry(int pack, int entry) {
      byte[] data = null;
      String fileName = packFiles[pack];
      DataInputStream stream = null;

      try {
         stream = new DataInputStream(this.getClass().getResourceAsStream(fileName));
         stream.readShort();

         // entries are stored as a 16-bit length followed by the data
         for(int i = 0; i < entry; ++i) {
            // skipBytes may skip fewer bytes than asked for, so the loop repeats until the whole
            // record is passed.
            for(int remaining = stream.readUnsignedByte() << 8 | stream.readUnsignedByte() & 255; remaining > 0; remaining -= stream.skipBytes(remaining)) {
            }
         }

         data = new byte[stream.readUnsignedByte() << 8 | stream.readUnsignedByte() & 255];
         stream.readFully(data);
      } catch (Throwable e) {
      }

      try {
         stream.close();
      } catch (Exception e) {
      }

      return data;
   }

   public void paint(Graphics g) {
      // Holding paintLock keeps a paint from overlapping other work that synchronizes on the same
      // lock.
      synchronized(BDME2.paintLock) {
         super.paint(g);
      }
   }

   /**
    * Once a panel exists, its normal painting is used. Before that, the first start shows a white
    * screen with the splash image and a bar; later starts use UiRenderer with a title bar. The bar
    * fill is progress * barWidth / total: on a 176 px screen with a 88 px bar and 10 of 19 steps
    * done, that gives 46 px.
    */
   public void drawLoading(Graphics g) {
      if (null != super.currentPanel) {
         super.paint(g);
      } else {
         int progress = BDME2.frameCount;
         int total = BDME2.frameTarget;
         g.setFont(BDME2.font);
         g.setClip(0, 0, screenWidth, screenHeight);
         if (BDME2.firstStart) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (this.paused) {
               g.setColor(15976);
               String text = this.getText(0);
               if (null != text) {
                  // Anchor 17 is HCENTER | TOP, so the paused text hangs centred from the middle
                  // of the screen.
                  g.drawString(text, screenWidth / 2, screenHeight / 2, 17);
               }
            } else {
               if (null != BDME2.splashImage) {
                  g.drawImage(BDME2.splashImage, screenWidth / 2, this.bottomY / 2, 3);
               }

               // After the bar reaches total, it is drawn once more and then left out while
               // progress stays at total; a total of 0 hides it, which also avoids dividing by
               // zero.
               if ((total != progress || this.lastProgress != progress) && 0 != total) {
                  int barWidth = screenWidth / 2;
                  g.setColor(0);
                  g.drawRect(screenWidth / 2 - barWidth / 2 - 2, this.bottomY, barWidth + 3, 10);
                  g.setColor(16711680);
                  g.fillRect(screenWidth / 2 - barWidth / 2, this.bottomY + 2, progress * barWidth / total, 7);
               }
            }
         } else {
            UiRenderer.setGraphics(g);
            UiRenderer.setInkColor(19326);
            UiRenderer.fillArea(0, 0, screenWidth, screenHeight);
            if (this.paused) {
               UiRenderer.drawTitleBar(0);
            } else if (0 != total) {
               int top = BDME2.lineHeight + UiRenderer.drawTitleBar(16);
               // The bar spans three quarters of the width, so a 176 px screen gives 132 px.
               int barWidth = screenWidth - screenWidth / 4;
               UiRenderer.setInkColor(16777215);
               UiRenderer.drawFrame(screenWidth / 2 - barWidth / 2 - 2, 4 + top, barWidth + 4, 14);
               UiRenderer.setInkColor(3377864);
               UiRenderer.fillArea(screenWidth / 2 - barWidth / 2, 6 + top, progress * barWidth / total, 11);
            }

            UiRenderer.nextFrame();
         }

         this.lastProgress = progress;
      }
   }

   /**
    * ORs the input taken from consumeInput with the extra bits, sets one flag per bit (for example
    * 16 is fire and 131072 is the left soft key) and returns the combined mask.
    */
   public int updateFlags(int bits) {
      int keys = super.consumeInput() | bits;
      this.leftSoftPressed = 0 != (keys & 131072);
      this.rightSoftPressed = 0 != (keys & 262144);
      this.upPressed = 0 != (keys & 1);
      this.downPressed = 0 != (keys & 2);
      this.leftPressed = 0 != (keys & 4);
      this.rightPressed = 0 != (keys & 8);
      this.firePressed = 0 != (keys & 16);
      this.key1Pressed = 0 != (keys & 32);
      this.key2Pressed = 0 != (keys & 64);
      this.key3Pressed = 0 != (keys & 128);
      this.key4Pressed = 0 != (keys & 256);
      this.key5Pressed = 0 != (keys & 512);
      this.key6Pressed = 0 != (keys & 1024);
      this.key7Pressed = 0 != (keys & 2048);
      this.key8Pressed = 0 != (keys & 4096);
      this.key9Pressed = 0 != (keys & 8192);
      this.starPressed = 0 != (keys & 16384);
      this.key0Pressed = 0 != (keys & 32768);
      this.poundPressed = 0 != (keys & 65536);
      this.clearPressed = 0 != (keys & 1048576);
      return keys;
   }

   /**
    * Passing no extra bits leaves the flags set only by the input from consumeInput.
    */
   public void resetFlags() {
      this.updateFlags(0);
   }

   /**
    * clearPressed is not included, so that bit alone does not count as input.
    */
   public boolean hasFlags() {
      return this.key0Pressed | this.key1Pressed | this.key2Pressed | this.key3Pressed | this.key4Pressed | this.key5Pressed | this.key6Pressed | this.key7Pressed | this.key8Pressed | this.key9Pressed | this.leftSoftPressed | this.firePressed | this.rightSoftPressed | this.leftPressed | this.upPressed | this.rightPressed | this.downPressed | this.starPressed | this.poundPressed;
   }

   /**
    * Zero is ignored; any other key shifts the history one place towards index 0 and goes in at
    * the end.
    */
   public static void pushKey(int key) {
      if (0 != key) {
         for(int i = 0; i < keyHistory.length - 1; ++i) {
            keyHistory[i] = keyHistory[i + 1];
         }

         keyHistory[keyHistory.length - 1] = key;
      }
   }

   private static void clearKeys() {
      for(int i = 0; i < keyHistory.length; ++i) {
         keyHistory[i] = 0;
      }

   }

   /**
    * Only the first matching sequence takes effect. Winning the cave also needs BDME2.stage to be
    * 2. The unlock path saves options, resets level flags and then waits until one second after
    * the start of the save before returning.
    */
   private boolean checkCheats() {
      boolean matched = false;
      long deadline;
      if (matchKeys(cheatFps, keyHistory)) {
         matched = true;
         BDME2.showFps = !BDME2.showFps;
         this.frameCount = 0;
         this.lastFpsTime = System.currentTimeMillis();
         this.showMessage("FPS" + (BDME2.showFps ? " on" : " off"), 1000);
      } else if (matchKeys(cheatUnlockCaves, keyHistory)) {
         matched = true;
         BDME2.scrollReady = true;
         BDME2.saveOptions();
         deadline = System.currentTimeMillis() + 1000L;
         this.showMessage("All caves unlocked", 0);
         BDME2.resetLevelFlags();

         while(System.currentTimeMillis() < deadline) {
            BDME2.sleep(100L);
         }
      } else if (2 == BDME2.stage && matchKeys(cheatWinCave, keyHistory)) {
         matched = true;
         BDME2.skipRequested = true;
         this.showMessage("Cave won", 1000);
      }

      return matched;
   }

   /**
    * Draws the dialog and repaints at once; a positive duration then blocks in 100 ms sleeps,
    * while 0 returns without waiting.
    */
   private void showMessage(String message, int duration) {
      UiRenderer.drawDialog(message, 2 + BDME2.lineHeight / 2, 15976);
      super.repaintFrame();
      if (0 < duration) {
         long deadline = System.currentTimeMillis() + duration;

         while(System.currentTimeMillis() < deadline) {
            BDME2.sleep(100L);
         }
      }

   }

   /**
    * A match also clears the history, so the same sequence has to be typed again in full to fire a
    * second time.
    */
   private static boolean matchKeys(int[] sequence, int[] history) {
      if (sequence.length != history.length) {
         return false;
      } else {
         for(int i = 0; i < sequence.length; ++i) {
            if (sequence[i] != history[i]) {
               return false;
            }
         }

         clearKeys();
         return true;
      }
   }

   /**
    * When paused, it stops the intro at stage 1 and sleeps until the canvas is unpaused and shown,
    * then returns early if the application has stopped running.
    */
   public void update() {
      if (this.paused) {
         if (1 == BDME2.stage) {
            SoundManager.getInstance().stopIntro();
         }

         while(this.paused || !this.isShown()) {
            BDME2.sleep(100L);
         }

         if (!BDME2.running) {
            return;
         }
      }

      if (BDME2.showFps) {
         ++this.frameCount;
         long now = System.currentTimeMillis();
         long elapsed = now - this.lastFpsTime;
         if (elapsed > 1000L) {
            // Frames per second over the elapsed interval: 45 frames in 1500 ms gives 45000 / 1500
            // = 30.
            this.fpsDisplay = (int)(1000 * this.frameCount / elapsed);
            this.lastFpsTime = now;
            this.frameCount = 0;
         }

         UiRenderer.drawNumber(this.fpsDisplay, (screenWidth - UiRenderer.digitSpan(3)) / 2, screenHeight - softKeyHeight - digitHeight, 3);
      }

      // A matched cheat skips this repaint; the message it shows has already repainted the frame.
      if (!this.checkCheats()) {
         super.repaintFrame();
      }

   }
}
