/*
 * Starting the game must leave it at stage 1 in the high-score loop, clear the first-start flag,
 * and show the seven main-menu entries in this exact order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheMainMenu() {
        Game.start();
        assertEquals(1, BDME2.stage);
        assertTrue(Game.inside("HighScores.run"));
        assertFalse(BDME2.firstStart);
        assertArrayEquals(new String[] { Game.text(7), Game.text(8), Game.text(10), Game.text(11), Game.text(4),
                Game.text(12), Game.text(6) }, Game.menu());
    }
}
