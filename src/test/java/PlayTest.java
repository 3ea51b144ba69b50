/*
 * The first test plays cave 1 on the easiest setting with real key presses. It follows score,
 * lives and flags through GameLoop's fields until cave 2's intro. The second test builds a
 * BaseCanvas of its own to check how consumeInput reports held and tapped keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Cave 1: digging, diamonds, the extra life, the exit, the bonus count and the next cave; key taps. */
public class PlayTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void collectTheGoalAndLeaveThroughTheExit() {
        Game.newGame(0);
        Game.enter();
        assertEquals(1, BDME2.level);
        int lives = Game.caveInt("lives");
        // Tile 8 under the start is dirt; one step down digs it to 0, then the player steps back.
        assertEquals(8, Game.tile(2, 4));
        Game.walk(Game.DOWN, 1);
        assertEquals(0, Game.tile(2, 3));
        Game.walk(Game.UP, 1);
        // Each cell right holds a diamond worth 250; after the fourth, the score is 1000 and four
        // are taken.
        for (int i = 1; i <= 4; i++) {
            Game.walk(Game.RIGHT, 1);
            assertEquals(250 * i, Game.caveInt("score"));
            assertEquals(i, Game.caveInt("coinsTaken"));
        }
        assertEquals("every 1000 points give a life", lives + 1, Game.caveInt("lives"));
        assertFalse(Game.caveFlag("allCoins"));
        Game.walk(Game.RIGHT, 1);
        assertTrue("the goal opens the exit", Game.caveFlag("allCoins"));
        int score = Game.caveInt("score");
        // Held rather than walked, since the exit ends the cave instead of moving the player to a
        // known cell.
        BDME2.currentScreen.keyPressed(Game.RIGHT);
        Game.waitFor("the cave's end", () -> Game.caveFlag("caveWon"), 5000);
        BDME2.currentScreen.keyReleased(Game.RIGHT);
        int left = Game.caveInt("timeLimit") - Game.caveInt("timeUsed");
        assertTrue(left > 0);
        // Each unit of time left adds one point to the score.
        Game.waitFor("the time bonus", () -> Game.caveInt("score") == score + left, 20000);
        // Left soft, pressed again and again, gets past the bonus count into cave 2.
        Game.pressUntil(Game.LEFT_SOFT, "cave 2", () -> 2 == BDME2.level && Game.inside("GameLoop.showCaveIntro"), 20000);
    }

    @Test
    public void aTapBetweenTwoPollsIsSeenOnce() {
        BaseCanvas canvas = new BaseCanvas();
        canvas.keyPressed(Game.RIGHT);
        assertEquals(8, canvas.consumeInput());
        canvas.keyPressed('1');
        canvas.keyReleased('1');
        assertEquals("the push tool's key, tapped while right is held", 32, canvas.consumeInput());
        // Right is still held, yet the third poll gives 0: a key is reported once, on the poll
        // after its press.
        assertEquals(0, canvas.consumeInput());
    }
}
