/*
 * Starts from a descriptor that adds a third answer, More games, to the exit question. The test
 * checks that choosing it ends the MIDlet and that a URL request reaches MicroEmulator's message
 * listeners.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class ExitLinkTest {
    @Test
    public void theExitLinkEndsTheGameAndOpensTheUrl() {
        // Copy-on-write, since the listener adds from an emulator thread while waitFor reads the
        // list.
        List<String> messages = new CopyOnWriteArrayList<>();
        // Registered before the start, so no message from the launch can be missed.
        Message.addListener((level, title, text, thrown) -> messages.add(title + " " + text));
        Game.start("src/test/resources/exitlink.jad");
        Game.choose(Game.text(6));
        Game.waitFor("the exit question", () -> Game.menuShows(Game.text(44)), 5000);
        assertArrayEquals(new String[] { Game.text(44), Game.text(45), "More games" }, Game.menu());
        Game.choose("More games");
        Game.waitFor("the MIDlet to end", () -> !BDME2.running && null == BDME2.currentScreen, 5000);
        Game.waitFor("the URL request", () -> messages.toString().contains("http://localhost/more-games"), 2000);
    }
}
