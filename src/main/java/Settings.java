/**
 * What the device can do, as asked once at start.
 */
public final class Settings
{

// Starts true; BaseCanvas.initSoftLabels asks the device and keeps the answer.
public static boolean vibrationSupported = true;

}
