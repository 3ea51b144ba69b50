/*
 * Walks from the main menu into cave 1 on the third difficulty, waiting at each stage for the text
 * or the GameLoop method that marks it. It ends with one step of real play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game: difficulty, question, cave 1's intro, its hint, the entry and play. */
public class NewGameTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void newGameOnHardShowsTheIntroTheHintAndEnters() {
        Game.choose(Game.text(7));
        Game.waitFor("the difficulties", () -> Game.menuShows(Game.text(76), Game.text(77), Game.text(78)), 5000);
        // Difficulty index 2, the third entry, which BDME2.difficulty must show below.
        Game.choose(Game.text(78));
        Game.waitFor("the new game question", () -> Game.text(124).equals(Game.laidOut()), 5000);
        Game.press(Game.FIRE);
        Game.waitFor("the cave intro", () -> Game.inside("GameLoop.showCaveIntro"), 10000);
        assertEquals(1, BDME2.level);
        assertEquals(2, BDME2.difficulty);
        String status = Game.text(84) + 5 + Game.text(85) + 45 + Game.text(139) + Game.text(78);
        Game.waitFor("the intro's goals", () -> status.equals(Game.laidOut()), 2000);
        Game.press(Game.FIRE);
        Game.waitFor("the hint", () -> Game.text(86).equals(Game.laidOut()), 5000);
        Game.press(Game.FIRE);
        Game.waitFor("the entry", () -> Game.caveFlag("playing"), 5000);
        // Read while the entry runs: the start cell alternates between tile values 3 and 17.
        int start = Game.tile(2, 3);
        assertTrue("the entry flashes the start, " + start, 3 == start || 17 == start);
        Game.waitFor("play", () -> Game.caveFlag("playerAlive") && !Game.caveFlag("playing"), 20000);
        // Once play begins, the start cell holds the player, tile 42 in RulesTest's table.
        assertEquals(42, Game.tile(2, 3));
        Game.walk(Game.RIGHT, 1);
        // The cell right of the start gives points, so the score leaves 0.
        assertTrue(Game.caveInt("score") > 0);
    }
}
