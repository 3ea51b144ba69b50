/*
 * Runs the MIDlet: the constructor copies application properties into static settings, and
 * startApp starts a worker thread whose run loop calls advanceStage once per pass and then waits
 * on runLock until notified. Stage 0 does one-time loading with a progress count, after which
 * stages 1 and 2 alternate between a HighScores menu panel and a GameLoop panel, installed as the
 * screen's current panel. Options and high scores live in two record stores, each deleted and
 * rewritten whole on save, with storeBusy set during every store access so destroyApp can wait for
 * it. Lifecycle callbacks synchronize on appLock, and destroyApp resets the statics so a later
 * start begins again at stage 0.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BDME2 extends MIDlet implements Runnable
{

public static MainScreen currentScreen = null;
public static HighScores menuScreen = null;
private static GameLoop gameLoop = null;
/**
 * 0 only before the first advanceStage; then 1 while the menu panel runs and 2 while the game
 * panel runs, with 2 wrapping back to 1.
 */
public static int stage = 0;
/**
 * True until setLevel is called; while true, the menu is built with a score of -1 instead of
 * reading the game's score.
 */
public static boolean firstRun = true;
public static final Object runLock = new Object();
public static final Object paintLock = new Object();
public static final Object appLock = new Object();
/**
 * Loading progress: advanceFrame raises frameCount by one per step and clamps it at frameTarget,
 * and tickLoading does nothing until it reaches frameTarget.
 */
public static int frameCount;
public static int frameTarget;
public static int level;
public static int difficulty;
public static boolean resumeGame = false;
public static boolean bonusLevel;
public static boolean quitRequested = false;
/**
 * Volatile because exit clears it while the worker thread polls it in run.
 */
public static volatile boolean running = false;
public static Display display;
public static Hashtable cache = null;
public static boolean firstStart = true;
public static Image splashImage;
/**
 * Index of the splash image being shown; the menu case of advanceStage waits until it reaches 3.
 */
private static int loadStep;
/**
 * Time in ms at which tickLoading moves to the next splash image without a key press.
 */
private static long nextTimeout;
public static boolean soundEnabled;
public static boolean vibrationEnabled;
public static String language = "??";
/**
 * One byte per level at index level - 1; setLevel writes 1 when a non-bonus level is entered.
 */
public static byte[] levelFlags;
public static String playerName;
public static boolean hintsEnabled;
public static boolean languageForced;
public static int forceWidth;
public static int forceHeight;
public static String exitUrl;
public static String exitLink;
public static boolean softKeySwap;
private static boolean soundDefault;
public static boolean soundPresent;
public static int fontFace;
public static int fontStyle;
public static int fontSize;
public static boolean utf8Broken;
public static boolean stringWidthBroken;
public static String appName;
public static String vendorName;
public static String appVersion;

public static boolean showFps = false;
public static boolean scrollReady = false;
public static boolean skipRequested = false;

public static Font font;
public static int lineHeight;

public static boolean gameCompleted = false;

public static String pendingMessage = null;
public static String scoreText = null;
public static int selectedItem = -1;
/**
 * True while a record store method runs; destroyApp waits on it before resetting state.
 */
public static volatile boolean storeBusy = false;


public
BDME2()
{
  // Missing or malformed properties fall back to the defaults given here, through getIntProperty
  // and getBooleanProperty.
  BDME2.appName = this.getAppProperty("MIDlet-Name");
  BDME2.vendorName = this.getAppProperty("MIDlet-Vendor");
  BDME2.appVersion = this.getAppProperty("MIDlet-Version");
  BDME2.softKeySwap = this.getBooleanProperty("SOFTKEYSWAP", false);
  BDME2.forceWidth = this.getIntProperty("FORCESCREENWIDTH", 0);
  BDME2.forceHeight = this.getIntProperty("FORCESCREENHEIGHT", 0);
  BDME2.soundDefault = this.getBooleanProperty("SOUNDDEFAULT", false);
  BDME2.soundPresent = this.getBooleanProperty("SOUNDPRESENT", true);
  BDME2.fontFace = this.getIntProperty("FONTFACE", 0);
  BDME2.fontStyle = this.getIntProperty("FONTSTYLE", 1);
  BDME2.fontSize = this.getIntProperty("FONTSIZE", 8);
  BDME2.font = Font.getFont(BDME2.fontFace, BDME2.fontStyle, BDME2.fontSize);
  // lineHeight is fixed here, so a later change of font does not update it.
  BDME2.lineHeight = BDME2.font.getHeight();
  // A forced language is upper-cased and sets languageForced, which stops loadOptions replacing it
  // with the stored one.
  String forcedLanguage = this.getAppProperty("UNITYFORCELANGUAGE");
  if(null != forcedLanguage)
  {
    BDME2.language = forcedLanguage.toUpperCase();
    BDME2.languageForced = true;
  }
  BDME2.exitUrl = this.getAppProperty("EXITURL");
  BDME2.exitLink = this.getAppProperty("EXITLINK");
  BDME2.utf8Broken = this.getBooleanProperty("UTF8BROKEN", false);
  BDME2.stringWidthBroken = this.getBooleanProperty("STRINGWIDTHBROKEN", false);
}

public void
startApp()
  throws MIDletStateChangeException
{
  synchronized(BDME2.appLock)
  {
    // running is already true when the app resumes from pause, so the existing screen is shown
    // again and unpaused instead of starting a second worker thread.
    if(BDME2.running)
    {
      BDME2.display.setCurrent(BDME2.currentScreen);
      BDME2.currentScreen.setPaused(false);
    }
    else
    {
      // First start: with currentPanel null the screen shows the loading view with splash image 0
      // before the worker thread begins stage 0.
      BDME2.display = Display.getDisplay(this);
      BDME2.currentScreen = new MainScreen(this);
      BDME2.splashImage = UiRenderer.loadImage(0);
      BDME2.loadStep = 0;
      BDME2.currentScreen.currentPanel = null;
      BDME2.display.setCurrent(BDME2.currentScreen);
      new Thread(this).start();
    }
  }
}

public void
pauseApp()
{
  synchronized(BDME2.appLock)
  {
    if(null != BDME2.currentScreen)
      BDME2.currentScreen.setPaused(true);
  }
}

public void
destroyApp(boolean unconditional)
  throws MIDletStateChangeException
{
  synchronized(BDME2.appLock)
  {
    // Waits in 50 ms steps for a record store load or save to finish, so the reset below does not
    // run while one is in progress.
    while(BDME2.storeBusy)
      BDME2.sleep(50);
    if(null != BDME2.currentScreen)
    {
      BDME2.currentScreen.refresh();
    }
    // Static fields outlive this call, so they go back to their start values; with running false,
    // the next startApp takes the first-start branch.
    BDME2.menuScreen = null;
    BDME2.gameLoop = null;
    BDME2.stage = 0;
    BDME2.firstRun = true;
    BDME2.frameCount = 0;
    BDME2.frameTarget = 0;
    BDME2.level = 0;
    BDME2.difficulty = 0;
    BDME2.resumeGame = false;
    BDME2.bonusLevel = false;
    BDME2.quitRequested = false;
    BDME2.running = false;
    BDME2.display = null;
    BDME2.cache = null;
    BDME2.firstStart = true;
    BDME2.splashImage = null;
    BDME2.loadStep = 0;
    BDME2.nextTimeout = 0L;
    BDME2.appName = null;
    BDME2.vendorName = null;
    BDME2.appVersion = null;
    BDME2.exitUrl = null;
    BDME2.exitLink = null;
    BDME2.showFps = false;
    BDME2.scrollReady = false;
    UiRenderer.releaseImages();
    UiRenderer.releaseSecondaryImages(true);
    SoundManager.getInstance().releaseAll();
    BDME2.currentScreen = null;
  }
}

public void
exit()
{
  // running is cleared before the notify so the worker, woken from runLock.wait, sees false and
  // leaves its loop.
  BDME2.running = false;
  synchronized(BDME2.runLock)
  {
    BDME2.runLock.notifyAll();
  }
  // An exception from destroyApp is dropped so notifyDestroyed is still reached.
  try
  {
    this.destroyApp(true);
  }
  catch(MIDletStateChangeException e)
  { }
  this.notifyDestroyed();
}

private void
advanceStage()
{
  // Each stage resets frameCount and clears currentPanel, so repaintFrame draws the loading view
  // until the new panel is installed at the end.
  Drawable panel = null;
  BDME2.frameCount = 0;
  BDME2.currentScreen.currentPanel = null;
  // Stage 0 runs once per start, loading high score statics, options, texts, images and soft key
  // labels, with advanceFrame after each step to move and repaint the progress count.
  if(0 == BDME2.stage)
  {
    BDME2.frameTarget = 16;
    BDME2.nextTimeout = System.currentTimeMillis() + 2000L;
    BDME2.currentScreen.repaintFrame();
    GameLoop.noOp();
    advanceFrame();
    HighScores.initStatic();
    advanceFrame();
    this.loadOptions();
    advanceFrame();
    BDME2.currentScreen.loadTexts(false);
    advanceFrame();
    UiRenderer.loadImages();
    advanceFrame();
    BDME2.currentScreen.initSoftLabels();
    advanceFrame();
  }
  BDME2.stage++;
  // After a game (stage 2) the counter reaches 3 and wraps to 1, returning to the menu; the
  // screen's dirty flag is cleared on that wrap.
  if(BDME2.stage > 2)
  {
    BDME2.stage = 1;
    BDME2.currentScreen.dirty = false;
  }
  switch(BDME2.stage)
  {
  case 1:
    // On later menu entries the target is 5, equal to the five advanceFrame calls in this case, so
    // the count ends exactly at its target.
    if(!BDME2.firstStart)
      BDME2.frameTarget = 5;
    UiRenderer.releaseSecondaryImages(true);
    advanceFrame();
    SoundManager.getInstance().releaseAll();
    advanceFrame();
    int score = -1;
    // gameLoop only exists after a game has run, and setLevel clears firstRun, so the first pass
    // hands -1 as the score.
    if(!BDME2.firstRun)
      score = BDME2.gameLoop.getScore();
    BDME2.gameLoop = null;
    advanceFrame();
    BDME2.menuScreen = new HighScores(this, BDME2.currentScreen, score);
    advanceFrame();
    BDME2.menuScreen.loadDefaultScores();
    advanceFrame();
    panel = BDME2.menuScreen;
    BDME2.currentScreen.clearInput();
    // Only the first menu entry waits here: loadStep reaches 3 during the splash sequence and is
    // reset only by startApp and destroyApp, so later passes skip the loop.
    while(BDME2.loadStep < 3)
    {
      BDME2.sleep(250L);
      this.tickLoading();
    }
    BDME2.splashImage = null;
    BDME2.firstStart = false;
    break;
  case 2:
    BDME2.frameTarget = 19;
    // Selections 0 and 1 build the game panel; any other value ends the app through exit,
    // returning before a panel is installed.
    int selection = BDME2.menuScreen.getSelection();
    if(1 == selection || 0 == selection)
    {
      // The menu panel is released before the game images are loaded.
      BDME2.menuScreen = null;
      advanceFrame();
      UiRenderer.loadSecondaryImages();
      advanceFrame();
      BDME2.gameLoop = new GameLoop(BDME2.currentScreen);
      advanceFrame();
      BDME2.gameLoop.initLayout();
      advanceFrame();
      SoundManager.getInstance().loadPlayers();
      panel = BDME2.gameLoop;
    }
    else
    {
      this.exit();
      return;
    }
    break;
  }
  // Installing the panel switches repaintFrame from the loading view to the panel's paint; start
  // is then called on it.
  BDME2.currentScreen.currentPanel = panel;
  panel.start();
}

public void
run()
{
  // Each pass runs one stage and then blocks on runLock, so the next stage runs only after some
  // thread notifies runLock.
  try
  {
    BDME2.running = true;
    while(BDME2.running)
    {
      advanceStage();
      if(BDME2.running)
      {
        synchronized(BDME2.runLock)
        {
          try
          {
            BDME2.runLock.wait();
          }
          catch(InterruptedException e)
          { }
        }
        Thread.yield();
      }
    }
  }
  catch(Throwable e)
  {
    // Any Throwable ends the worker thread silently, leaving the app on its last screen.
    return;
  }
}


public static void
collectGarbage()
{
  Runtime.getRuntime().gc();
}

public static void
sleep(long millis)
{
  // Values below 1 ms return at once and values below 10 ms only yield, e.g. sleep(5) yields once
  // while sleep(250) sleeps; an interrupt ends the sleep early without error.
  if(millis < 1L)
    return;
  if(millis < 10L)
    Thread.yield();
  else
  {
    try
    {
      Thread.sleep(millis);
    }
    catch(InterruptedException e)
    { }
  }
}

public static String
padNumber(int value, int digits)
{
  // Prefixes six zeros and keeps the last digits characters: padNumber(42, 4) builds "00000042"
  // and returns "0042", and padNumber(12345, 3) returns "345".
  String padded = new StringBuffer().append("000000").append(value).toString();
  return padded.substring(padded.length() - digits);
}

public static void
setLevel(int level)
{
  BDME2.level = level;
  // Levels above 30 are bonus levels, which get no flag written here.
  BDME2.bonusLevel = BDME2.level > 30;
  BDME2.firstRun = false;
  // The flag is written and saved only when it is not already 1, so entering a level again does
  // not rewrite the store; setLevel(3) sets levelFlags[2].
  if(!BDME2.bonusLevel && 1 != BDME2.levelFlags[BDME2.level - 1])
  {
    BDME2.levelFlags[BDME2.level - 1] = 1;
    saveOptions();
  }
}

public static void
toggleSound(boolean showMessage, boolean save)
{
  boolean wasEnabled = BDME2.soundEnabled;
  BDME2.soundEnabled = !BDME2.soundEnabled;
  // Masking with soundPresent keeps sound off on devices without it; the toggle then changes
  // nothing and the block below is skipped.
  BDME2.soundEnabled &= BDME2.soundPresent;
  if(wasEnabled != BDME2.soundEnabled)
  {
    if(showMessage)
    {
      // The one-second hold is measured from before the dialog is drawn and the options applied,
      // so slow applying shortens the visible wait.
      long until = System.currentTimeMillis() + 1000L;
      UiRenderer.drawDialog(new StringBuffer().append(BDME2.currentScreen.getText(19)).append(BDME2.soundEnabled ? BDME2.currentScreen.getText(22) : BDME2.currentScreen.getText(23)).toString(), 2 + BDME2.lineHeight / 2, 15976);
      BDME2.currentScreen.repaintFrame();
      applyOptions(save);
      while(System.currentTimeMillis() < until)
        BDME2.sleep(100L);
    }
    else
      applyOptions(save);
  }
}

private static void
applyOptions(boolean save)
{
  // Any playing sound is stopped first; only in the menu stage is the intro then restarted or
  // stopped to match soundEnabled.
  SoundManager.getInstance().stopCurrent();
  if(1 == BDME2.stage)
  {
    if(BDME2.soundEnabled)
      SoundManager.getInstance().playIntro(BDME2.currentScreen);
    else
      SoundManager.getInstance().stopIntro();
  }
  if(save)
    saveOptions();
}

public static String
levelName(int level)
{
  // Levels above 30 share text 41; others map to text 45 + level, so level 1 uses text 46.
  return level > 30 ? BDME2.currentScreen.getText(41) : BDME2.currentScreen.getText(45 + level);
}

private void
tickLoading()
{
  // Nothing happens until the progress count reaches its target, so the splash sequence advances
  // only after loading completes.
  if(BDME2.frameCount < BDME2.frameTarget)
    return;
  int keys = BDME2.currentScreen.consumeInput();
  long now = System.currentTimeMillis();
  // a key press or the timeout moves on to the next splash image
  if(now > BDME2.nextTimeout || 0 != keys)
  {
    BDME2.currentScreen.clearInput();
    // Steps 1 and 2 load splash images 1 and 2; step 3 loads nothing and ends the wait loop in
    // advanceStage. Each step restarts the 2000 ms timeout.
    BDME2.loadStep = BDME2.loadStep + 1;
    BDME2.nextTimeout = now + 2000L;
    if(1 == BDME2.loadStep)
    {
      BDME2.splashImage = null;
      BDME2.splashImage = UiRenderer.loadImage(1);
    }
    else if(2 == BDME2.loadStep)
    {
      BDME2.splashImage = null;
      BDME2.splashImage = UiRenderer.loadImage(2);
    }
  }
  BDME2.currentScreen.repaintFrame();
}

public static void
advanceFrame()
{
  // Clamping keeps extra steps from pushing the count past its target; garbage is collected after
  // every loading step.
  BDME2.frameCount = BDME2.frameCount + 1;
  if(BDME2.frameCount > BDME2.frameTarget)
    BDME2.frameCount = BDME2.frameTarget;
  if(null != BDME2.currentScreen)
    BDME2.currentScreen.repaintFrame();
  collectGarbage();
}

public static void
resetLevelFlags()
{
  // 31 flags for levels 1 to 31; indices 0 to 14 are set to 1, the rest to 1 only when scrollReady
  // is true.
  BDME2.levelFlags = new byte[31];
  for(int i = 0; i < BDME2.levelFlags.length; i++)
    BDME2.levelFlags[i] = (byte)(i <= 14 ? 1 : BDME2.scrollReady ? 1 : 0);
}

public static void
loadOptions()
{
  BDME2.storeBusy = true;
  // Defaults are set first so that a missing record or a failed open leaves them in place.
  BDME2.soundEnabled = BDME2.soundDefault & BDME2.soundPresent;
  BDME2.vibrationEnabled = Settings.vibrationSupported;
  BDME2.hintsEnabled = true;
  resetLevelFlags();
  BDME2.playerName = "";
  boolean failed = false;
  RecordStore store = null;
  try
  {
    // Records 1 to 6 hold sound, vibration, language, level flags, player name and hints, in the
    // order saveOptions adds them; the store is not created here, so a missing store throws and
    // sets failed.
    store = RecordStore.openRecordStore("bd2options", false);
    byte[] record = store.getRecord(1);
    if(null == record)
      BDME2.soundEnabled = false;
    else
    {
      BDME2.soundEnabled = 0 != record[0];
      BDME2.soundEnabled &= BDME2.soundPresent;
    }
    record = store.getRecord(2);
    if(null == record)
      BDME2.vibrationEnabled = false;
    else
      BDME2.vibrationEnabled = 0 != record[0];
    if(!BDME2.languageForced)
      BDME2.language = readString(store, 3, "??");
    record = store.getRecord(4);
    if(null != record)
      BDME2.levelFlags = record;
    else
      resetLevelFlags();
    BDME2.playerName = readString(store, 5, "").trim();
    record = store.getRecord(6);
    if(null == record)
      BDME2.hintsEnabled = true;
    else
      BDME2.hintsEnabled = 0 != record[0];
  }
  catch(RecordStoreException e)
  {
    failed = true;
  }
  // This close catches any Exception, which also covers store still being null after a failed
  // open.
  try
  {
    store.closeRecordStore();
  }
  catch(Exception e)
  { }
  // On failure the current values, defaults included, are written so the store exists for the next
  // load.
  if(failed)
    saveOptions();
  BDME2.storeBusy = false;
}

public static String
readString(RecordStore store, int recordId, String defaultValue)
  throws RecordStoreException
{
  byte[] record = store.getRecord(recordId);
  // A null record gives the default; otherwise the bytes are decoded with the platform default
  // encoding, matching getBytes in saveOptions.
  return null == record ? defaultValue : new String(record);
}

public static void
saveOptions()
{
  BDME2.storeBusy = true;
  // Sound and vibration are forced off when unsupported, so the saved flags never turn either on.
  if(!BDME2.soundPresent)
    BDME2.soundEnabled = false;
  if(!Settings.vibrationSupported)
    BDME2.vibrationEnabled = false;
  try
  {
    // Deleting first makes the new store number its records from 1, giving the ids 1 to 6 that
    // loadOptions reads; a failed delete, as when no store exists, is ignored.
    RecordStore.deleteRecordStore("bd2options");
  }
  catch(Exception e)
  { }
  RecordStore store = null;
  try
  {
    store = RecordStore.openRecordStore("bd2options", true);
    byte[] flag = new byte[1];
    flag[0] = (byte)(BDME2.soundEnabled ? 1 : 0);
    store.addRecord(flag, 0, flag.length);
    flag[0] = (byte)(BDME2.vibrationEnabled ? 1 : 0);
    store.addRecord(flag, 0, flag.length);
    byte[] languageBytes = BDME2.language.getBytes();
    store.addRecord(languageBytes, 0, languageBytes.length);
    store.addRecord(BDME2.levelFlags, 0, BDME2.levelFlags.length);
    byte[] nameBytes = BDME2.playerName.trim().getBytes();
    store.addRecord(nameBytes, 0, nameBytes.length);
    flag[0] = (byte)(BDME2.hintsEnabled ? 1 : 0);
    store.addRecord(flag, 0, flag.length);
  }
  catch(RecordStoreException e)
  { }
  try
  {
    store.closeRecordStore();
  }
  catch(Exception e)
  { }
  BDME2.storeBusy = false;
}

public static void
loadScores(String[] names, int[] scores)
{
  BDME2.storeBusy = true;
  RecordStore store = null;
  try
  {
    store = RecordStore.openRecordStore("bd2hiscores", false);
    // An empty store leaves the arrays as passed in. Entry i reads name record 2i+1 and score
    // record 2i+2, so entry 2 reads records 5 and 6; both arrays need at least five slots.
    if(0 != store.getNumRecords())
    {
      for(int i = 0; i < 5; i++)
      {
        int recordId = i * 2 + 1;
        names[i] = readString(store, recordId, "");
        scores[i] = Integer.parseInt(readString(store, recordId + 1, "0"));
      }
    }
  }
  catch(RecordStoreException e)
  { }
  try
  {
    store.closeRecordStore();
  }
  catch(Exception e)
  { }
  BDME2.storeBusy = false;
}

public static void
storeScores(String[] names, int[] scores)
{
  BDME2.storeBusy = true;
  try
  {
    // Recreating the store restarts record ids at 1, so the ten records below land on ids 1 to 10
    // in the name, score order loadScores expects.
    RecordStore.deleteRecordStore("bd2hiscores");
  }
  catch(Exception e)
  { }
  RecordStore store = null;
  try
  {
    store = RecordStore.openRecordStore("bd2hiscores", true);
    for(int i = 0; i < 5; i++)
    {
      byte[] bytes = names[i].getBytes();
      store.addRecord(bytes, 0, bytes.length);
      bytes = String.valueOf(scores[i]).getBytes();
      store.addRecord(bytes, 0, bytes.length);
    }
  }
  catch(RecordStoreException e)
  { }
  try
  {
    store.closeRecordStore();
  }
  catch(Exception e)
  { }
  BDME2.storeBusy = false;
}

public static String
replace(String text, String target, String replacement)
{
  int index;
  // Searches again from the start of the rebuilt text on each pass until target no longer occurs;
  // replace("a%b%", "%", "1") gives "a1b1". A match at index 0 gives an empty head and one at the
  // end an empty tail.
  while(-1 != (index = text.indexOf(target)))
  {
    String head;
    if(index > 0)
      head = text.substring(0, index);
    else
      head = "";
    String tail;
    if(index + target.length() < text.length())
      tail = text.substring(index + target.length(), text.length());
    else
      tail = "";
    text = new StringBuffer().append(head).append(replacement).append(tail).toString();
  }
  return text;
}

private int
getIntProperty(String name, int defaultValue)
{
  int value = defaultValue;
  String property = this.getAppProperty(name);
  if(null != property)
  {
    try
    {
      // A missing or non-numeric property keeps defaultValue: "12" gives 12, "abc" gives the
      // default.
      value = Integer.parseInt(property);
    }
    catch(NumberFormatException e)
    { }
  }
  return value;
}

private boolean
getBooleanProperty(String name, boolean defaultValue)
{
  boolean value = defaultValue;
  String property = this.getAppProperty(name);
  // Only values starting with N or n are false; any other present value, such as "yes" or "0", is
  // true.
  if(null != property)
    value = !(property.startsWith("N") | property.startsWith("n"));
  return value;
}



}
