import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Hiding the screen and pausing the MIDlet stops the game where it is; showing it goes on. */
public class PauseTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void hiddenAndPausedMenuWaitsAndGoesOnWhenShown() throws Exception {
        BDME2 midlet = (BDME2) MainScreen.midlet;
        Game.choose(Game.text(11));
        Game.waitFor("the help topics", () -> Game.menuShows(Game.text(120)), 5000);
        String[] help = Game.menu();
        // The host shows something else (a call, say), then pauses the MIDlet.
        BDME2.display.setCurrent(new Form("call"));
        // Once hidden, the screen is paused and its thread waits inside MainScreen.update.
        Game.waitFor("the menu to stop", () -> BDME2.currentScreen.paused && Game.inside("MainScreen.update"), 2000);
        midlet.pauseApp();
        // A key pressed while paused is not acted on, so the help menu stays.
        Game.press(Game.RIGHT_SOFT);
        Game.sleep(500);
        assertTrue(Game.inside("MainScreen.update"));
        assertArrayEquals(help, Game.menu());
        // The game goes on only once it is unpaused and its screen is shown again.
        midlet.startApp();
        Game.waitFor("the game to go on", () -> !BDME2.currentScreen.paused && BDME2.currentScreen.isShown(), 2000);
        // The same key now goes back to the main menu.
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", () -> Game.menuShows(Game.text(7)), 5000);
    }
}
