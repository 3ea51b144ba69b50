/*
 * Answers yes to the main menu's exit question and checks that the MIDlet stops. The running flag
 * must go false, and the current screen and the display must both be cleared.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExitTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void yesEndsTheMidlet() {
        Game.choose(Game.text(6));
        Game.waitFor("the exit question", () -> Game.menuShows(Game.text(44)), 5000);
        assertArrayEquals(new String[] { Game.text(44), Game.text(45) }, Game.menu());
        Game.choose(Game.text(44));
        Game.waitFor("the MIDlet to end", () -> !BDME2.running && null == BDME2.currentScreen, 5000);
        assertNull(BDME2.display);
    }
}
