/*
 * Starts an easy game with hints off and opens the pause menu with the right soft key, confirmed
 * by its first and last labels. Every item is tried, with restart and quit last. Items that return
 * land in the pause menu again, so the next one can be chosen without reopening it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pause menu of a cave: each item, and quitting back to the main menu. */
public class PauseMenuTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    private static void pauseMenu() {
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the pause menu", () -> Game.menuShows(Game.text(1), Game.text(5)), 3000);
    }

    @Test
    public void everyPauseMenuItem() {
        // Hints off, so enter skips the hint and the hint item is tested on its own.
        BDME2.hintsEnabled = false;
        Game.newGame(0);
        Game.enter();
        pauseMenu();
        assertArrayEquals(new String[] { Game.text(1), Game.text(2), Game.text(3), Game.text(21), Game.text(11),
                Game.text(4), Game.text(5) }, Game.menu());
        Game.choose(Game.text(1));
        // Resume clears the pause flag, and no menu loop may still be running.
        Game.waitFor("play", () -> !Game.caveFlag("paused") && !Game.inside("UiRenderer.runMenu"), 3000);

        pauseMenu();
        Game.choose(Game.text(3));
        // The camera item sets introActive; while it is set, direction keys move the view and fire
        // returns it.
        Game.waitFor("the free camera", () -> Game.caveFlag("introActive"), 3000);
        int cameraX = Game.caveInt("cameraX");
        Game.press(Game.RIGHT);
        Game.waitFor("the camera moved", () -> Game.caveInt("cameraX") > cameraX, 2000);
        Game.press(Game.FIRE);
        Game.waitFor("the camera back", () -> !Game.caveFlag("introActive"), 3000);

        pauseMenu();
        Game.choose(Game.text(21));
        // The hint item shows text 86, the same hint NewGameTest sees at the entry, and fire goes
        // back to the pause menu.
        Game.waitFor("the hint", () -> Game.text(86).equals(Game.laidOut()), 3000);
        Game.press(Game.FIRE);
        Game.waitFor("the pause menu", () -> Game.menuShows(Game.text(1), Game.text(5)), 3000);
        Game.choose(Game.text(11));
        Game.waitFor("the help topics", () -> Game.menuShows(Game.text(120), Game.text(121)), 3000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the pause menu", () -> Game.menuShows(Game.text(1), Game.text(5)), 3000);
        Game.choose(Game.text(4));
        Game.waitFor("the options", () -> Game.menuShows(Game.text(19), Game.text(21)), 3000);
        // Right soft leaves the options and returns to the pause menu.
        Game.press(Game.RIGHT_SOFT);

        // Read before the restart, which must take exactly one life.
        int lives = Game.caveInt("lives");
        Game.waitFor("the pause menu", () -> Game.menuShows(Game.text(1), Game.text(5)), 3000);
        Game.choose(Game.text(2));
        Game.waitFor("the cave again", () -> Game.inside("GameLoop.showCaveIntro"), 10000);
        assertEquals("a restart costs a life", lives - 1, Game.caveInt("lives"));

        Game.enter();
        pauseMenu();
        Game.choose(Game.text(5));
        Game.waitFor("the quit question", () -> Game.menuShows(Game.text(44), Game.text(45)), 3000);
        Game.choose(Game.text(44));
        // Yes to the quit question returns to stage 1, the main menu.
        Game.waitFor("the main menu", () -> 1 == BDME2.stage && Game.menuShows(Game.text(7)), 10000);
    }
}
