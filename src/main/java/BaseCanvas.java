/*
 * Provides the full-screen GameCanvas the game draws on: it stores the screen size in MainScreen's
 * static fields, turns key events into bit masks that consumeInput reports with repeat filtering,
 * and draws two rounded soft-key labels. repaintFrame hands its graphics to UiRenderer, paints
 * currentPanel or, while that is null, the loading view, and flushes the off-screen buffer.
 * initSoftLabels must run after the screen's texts are loaded and before addSoftKey or
 * paintSoftKeys use the label tables.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class
BaseCanvas
        extends GameCanvas
{

/**
 * pressedKeys has the bits of keys pressed since the last consumeInput call, kept even if released
 * meanwhile; heldKeys has the bits of keys currently down.
 */
private int pressedKeys = 0;
private int heldKeys = 0;
/**
 * Bits in this mask are reported by consumeInput on every call while held, not just on the first.
 */
private int lastAction = 0;
/**
 * Keys both pressed and still held at the last consumeInput call; they are not reported again
 * unless in lastAction.
 */
private int prevKeys = 0;
private int changedKeys = 0;
public Drawable currentPanel = null;
public MainScreen screen = null;

/**
 * Both tables are indexed by label id 1 to 14, with 0 meaning no label; softEnabled puts a label
 * in the left slot when true and the right slot when false.
 */
private String[] softLabels = null;
private boolean[] softEnabled = null;
private final boolean keyDown[] = new boolean[15];
/**
 * Label ids now shown in the left and right slots; 0 shows nothing.
 */
private int leftKey = 0;
private int rightKey = 0;


public
BaseCanvas()
{
    // Passing false keeps key events flowing to keyPressed and keyReleased.
    super(false);

    this.setFullScreenMode(true);
    MainScreen.screenWidth = this.getWidth();
    MainScreen.screenHeight = this.getHeight();
    MainScreen.centerX = MainScreen.screenWidth / 2;
    MainScreen.centerY = MainScreen.screenHeight / 2;

    // A 240-pixel-wide screen gives 120 - 7 = 113 pixels per soft key; the height is one font line
    // plus 3.
    MainScreen.softKeyWidth = MainScreen.centerX - MainScreen.screenWidth / 32;
    MainScreen.softKeyHeight = 3 + BDME2.font.getHeight();
}

public void
sizeChanged(int width, int height)
{
    // Nonzero forced sizes from the application properties override the reported size; the soft
    // key sizes keep their constructor values.
    MainScreen.screenWidth = 0 != BDME2.forceWidth ? BDME2.forceWidth : width;
    MainScreen.screenHeight = 0 != BDME2.forceHeight ? BDME2.forceHeight : height;
    MainScreen.centerX = MainScreen.screenWidth / 2;
    MainScreen.centerY = MainScreen.screenHeight / 2;
}

public void
initSoftLabels()
{
    // Entry 0 is null so an empty slot paints no label.
    this.softLabels = new String[]{null, BDME2.currentScreen.getText(14), BDME2.currentScreen.getText(142), BDME2.currentScreen.getText(81), BDME2.currentScreen.getText(45), BDME2.currentScreen.getText(44), BDME2.currentScreen.getText(80), BDME2.currentScreen.getText(80), BDME2.currentScreen.getText(82), BDME2.currentScreen.getText(138), BDME2.currentScreen.getText(6), BDME2.currentScreen.getText(140), BDME2.currentScreen.getText(21), BDME2.currentScreen.getText(141), BDME2.currentScreen.getText(83).trim()};
    this.softEnabled = new boolean[]{false, true, false, true, true, false, true, false, false, true, false, true, false, false, true};
    // A zero-length vibrate call probes the device: Display.vibrate returns false when vibration
    // can't be controlled, which turns vibration support off for the rest of the run.
    if(Settings.vibrationSupported)
      Settings.vibrationSupported = this.vibrate(0, 0);
}

public void
hideHook()
{ }

public void
repaintFrame()
{
    Graphics graphics = this.getGraphics();
    // UiRenderer draws through this shared field, so it is set before each paint.
    UiRenderer.graphics = graphics;
    if(null != this.currentPanel)
      this.currentPanel.paint(graphics);
    else
      BDME2.currentScreen.drawLoading(graphics);
    this.flushGraphics();
}

public void
clearInput()
{
    // With every mask cleared, a key still down now is not reported until it is pressed again.
    this.heldKeys = 0;
    this.pressedKeys = 0;
    this.prevKeys = 0;
    this.changedKeys = 0;
}

public void
setKeyMask(int action)
{
    this.lastAction = action;
}

public int
getKeyMask()
{
    return this.lastAction;
}

public void
keyPressed(int keyCode)
{
    int keyBits = mapKeyCode(keyCode);
    // Each press is also passed to MainScreen.pushKey.
    MainScreen.pushKey(keyBits);
    this.pressedKeys |= keyBits;
    this.heldKeys |= keyBits;
}

public void
keyReleased(int keyCode)
{
    int keyBits = mapKeyCode(keyCode);
    // Only heldKeys is cleared, so a press and release between two consumeInput calls is still
    // reported once.
    this.heldKeys &= ~keyBits;
}

public int
consumeInput()
{
    // Keys held at the last call and released since are dropped; keys pressed since are kept.
    if(0 != this.changedKeys)
      this.pressedKeys = this.heldKeys | this.pressedKeys & ~this.prevKeys;
    // Holding one key with bit 1 returns 1 on the first call, which sets prevKeys to 1, so later
    // calls return 0 until release unless lastAction contains bit 1.
    int keys = (~this.prevKeys | this.lastAction) & (this.pressedKeys | this.heldKeys);
    this.prevKeys = this.pressedKeys & this.heldKeys;
    this.pressedKeys = this.heldKeys;
    this.changedKeys = keys;
    return keys;
}

// Maps a device key code to the game's key bit mask.
private int
mapKeyCode(int keyCode)
{
    // Codes with no mapping give 0.
    int keyBits = 0;
    switch(keyCode)
    {
        case -1:
            keyBits = 1;
            break;
        case -2:
            keyBits = 2;
            break;
        case -3:
            keyBits = 4;
            break;
        case -4:
            keyBits = 8;
            break;
        case -5:
            keyBits = 16;
            break;
        case -6:
            // Under softKeySwap, codes -6 and -7 trade their bits.
            keyBits = BDME2.softKeySwap ? 262144 : 131072;
            break;
        case -7:
            keyBits = BDME2.softKeySwap ? 131072 : 262144;
            break;
        case -8:
            keyBits = 1048576;
            break;
        case KEY_POUND:
            keyBits = 65536;
            break;
        case KEY_STAR:
            keyBits = 16384;
            break;
        case KEY_NUM0:
            keyBits = 32768;
            break;
        case KEY_NUM1:
            keyBits = 32;
            break;
        case KEY_NUM2:
            keyBits = 64;
            break;
        case KEY_NUM3:
            keyBits = 128;
            break;
        case KEY_NUM4:
            keyBits = 256;
            break;
        case KEY_NUM5:
            keyBits = 512;
            break;
        case KEY_NUM6:
            keyBits = 1024;
            break;
        case KEY_NUM7:
            keyBits = 2048;
            break;
        case KEY_NUM8:
            keyBits = 4096;
            break;
        case KEY_NUM9:
            keyBits = 8192;
            break;
        default:
            try
            {
                // Other codes fall back to the Canvas game action: UP, LEFT, RIGHT and DOWN give
                // the same bits as codes -1, -3, -4 and -2, and an exception for an invalid code
                // leaves 0.
                switch(this.getGameAction(keyCode))
                {
                    case 1:
                        keyBits = 1;
                        break;
                    case 2:
                        keyBits = 4;
                        break;
                    case 5:
                        keyBits = 8;
                        break;
                    case 6:
                        keyBits = 2;
                        break;
                }
            }
            catch(Exception e)
            { }
            break;
    }
    return keyBits;
}

public boolean
vibrate(int mode, long duration)
{
    boolean result = false;
    try
    {
        // The duration is tripled into milliseconds, so 100 vibrates for 300 ms; a negative
        // value's IllegalArgumentException gives false.
        result = Display.getDisplay(MainScreen.midlet).vibrate(3 * (int)duration);
    }
    catch(IllegalArgumentException e)
    {
        result = false;
    }
    return result;
}

public void
onShow()
{ }


public void
addSoftKey(int label)
{
    // Each slot holds one label, so a later label for the same side replaces the earlier one.
    if(0 == label)
      return;
    if(this.softEnabled[label])
      this.leftKey = label;
    else
      this.rightKey = label;
    this.keyDown[label] = true;
}

public void
releaseSoftKey(int label)
{
    if(0 == label)
      return;
    // The slot is cleared whichever label it shows, so releasing a replaced label also clears its
    // replacement.
    if(this.softEnabled[label])
      this.leftKey = 0;
    else
      this.rightKey = 0;
    this.keyDown[label] = false;
}

public void
clearSoftKeys()
{
    // Releasing ids 1 to 14 leaves both slots at 0 and every keyDown entry false.
    for(int i = 1; i < 15; ++i)
    {
        this.releaseSoftKey(i);
    }
}

public void
paintSoftKeys(Graphics graphics, int state)
{
    // The clip is reset so clipping left by a panel can't hide the labels.
    graphics.setClip(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
    int leftX = MainScreen.softKeyWidth / 2;
    int rightX = MainScreen.screenWidth - MainScreen.softKeyWidth / 2;
    int textY = MainScreen.screenHeight - BDME2.lineHeight - 1;
    String leftLabel = this.softLabels[this.leftKey];
    String rightLabel = this.softLabels[this.rightKey];
    // The labels trade sides under softKeySwap, matching the swapped key bits in mapKeyCode.
    if(BDME2.softKeySwap)
    {
        String swap = leftLabel;
        leftLabel = rightLabel;
        rightLabel = swap;
    }
    int offset = 0;
    // Each box is twice the soft key size and starts half off screen, so only its corner quarter
    // shows, with the rounded corner facing the screen centre; anchor 17 is Graphics.HCENTER |
    // Graphics.TOP, centring the text over the visible part.
    if(null != leftLabel)
    {
        graphics.setColor(3377864);
        graphics.fillRoundRect(-MainScreen.softKeyWidth, MainScreen.screenHeight - MainScreen.softKeyHeight, 2 * MainScreen.softKeyWidth, 2 * MainScreen.softKeyHeight, 14, 14);
        graphics.setColor(15976);
        graphics.drawRoundRect(-MainScreen.softKeyWidth, MainScreen.screenHeight - MainScreen.softKeyHeight, 2 * MainScreen.softKeyWidth, 2 * MainScreen.softKeyHeight, 14, 14);
        graphics.setColor(16777215);
        graphics.drawString(leftLabel, leftX, textY, 17);
    }
    if(null != rightLabel)
    {
        graphics.setColor(3377864);
        graphics.fillRoundRect(MainScreen.screenWidth - MainScreen.softKeyWidth, MainScreen.screenHeight - MainScreen.softKeyHeight, 2 * MainScreen.softKeyWidth, 2 * MainScreen.softKeyHeight, 14, 14);
        graphics.setColor(15976);
        graphics.drawRoundRect(MainScreen.screenWidth - MainScreen.softKeyWidth, MainScreen.screenHeight - MainScreen.softKeyHeight, 2 * MainScreen.softKeyWidth, 2 * MainScreen.softKeyHeight, 14, 14);
        graphics.setColor(16777215);
        graphics.drawString(rightLabel, rightX, textY, 17);
    }
}

public void
openUrl(BDME2 midlet, String url)
{
    try
    {
        // Any exception from platformRequest is swallowed and the call returns normally.
        midlet.platformRequest(url);
    }
    catch(Exception e)
    {
        return;
    }
}

}
