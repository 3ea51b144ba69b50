import javax.microedition.lcdui.Graphics;

/**
 * A panel that the canvas shows: it paints the frame, runs its own thread and follows the pause
 * state of the screen.
 */
public interface Drawable
{

public void paint(Graphics graphics);

public void start();

public void stop();

/**
 * Mirrors the screen's pause state onto the panel.
 */
public void setPaused(boolean paused);

}
