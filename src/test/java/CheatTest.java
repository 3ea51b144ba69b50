/*
 * Enters both cheat sequences as key presses on the running MIDlet and checks their effects on
 * BDME2's static state. The frame-rate cheat is checked through the showFps flag and MainScreen's
 * fpsDisplay counter, and the cave cheat through the levelFlags array. The test then confirms that
 * the cave list grows to match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The key sequences: * 2 0 0 5 frames per second, * 2 0 3 0 every cave (* 1 9 7 2: SelectCaveTest, WinTest). */
public class CheatTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void framesPerSecondAndEveryCave() {
        Game.keys(Game.STAR, '2', '0', '0', '5');
        // The counter must also rise above 0, so frames are really being counted, not just
        // flagged.
        Game.waitFor("the frame rate", () -> BDME2.showFps && (Integer) Game.get(MainScreen.class, BDME2.currentScreen, "fpsDisplay") > 0, 5000);
        // The closing 5 is also the menu's fire key: it opened New game's difficulties.
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", () -> Game.menuShows(Game.text(7)), 5000);
        Game.keys(Game.STAR, '2', '0', '3', '0');
        // The wait watches only the last flag, index 30; the loop below then checks each of the
        // 31.
        Game.waitFor("every cave", () -> 1 == BDME2.levelFlags[30], 3000);
        Game.sleep(1000);
        assertEquals(31, BDME2.levelFlags.length);
        for (int i = 0; i < 31; i++) {
            assertEquals(1, BDME2.levelFlags[i]);
        }
        Game.choose(Game.text(8));
        Game.choose(Game.text(76));
        Game.waitFor("the cave list", () -> Game.menuShows(BDME2.levelName(31)), 5000);
        // There are 31 unlocked cave names, and with one more label the list holds 32.
        assertTrue(Game.menu().length == 32);
    }
}
