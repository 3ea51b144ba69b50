/*
 * Starts from settings.jad and reads the results straight off BDME2's static font and language
 * fields and its texts. It then walks the main menu with the soft keys swapped to reach the
 * options and come back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The JAD's own settings: swapped soft keys, broken UTF-8, the font and a forced language. */
public class JadSettingsTest {
    @BeforeClass
    public static void start() {
        Game.start("src/test/resources/settings.jad");
    }

    @Test
    public void settingsFromTheDescriptor() {
        assertEquals(Font.FACE_PROPORTIONAL, BDME2.font.getFace());
        assertEquals(Font.STYLE_ITALIC, BDME2.font.getStyle());
        assertEquals(Font.SIZE_LARGE, BDME2.font.getSize());
        assertEquals("DE", BDME2.language);
        assertEquals("Neues Spiel", Game.text(7));
        String about = Game.text(119);
        assertTrue(about, about.contains("(TM)") && about.contains("(C)") && about.contains("(R)") && about.indexOf('©') < 0);
        assertTrue("%LSK names the right soft key", Game.text(117).contains(Game.text(150)));
        // The right soft key now selects: it opens the options, which hide the forced language.
        Game.waitFor("the main menu", () -> Game.menuShows(Game.text(4)), 5000);
        // Four presses down from the top item move the selection onto the options entry.
        for (int i = 0; i < 4; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the options", () -> Game.menuShows(Game.text(19), Game.text(21)), 5000);
        // Three items only: against a normal start, the language item, text 13, is missing.
        assertArrayEquals(new String[] { Game.text(19), Game.text(21), Game.text(142) }, Game.menu());
        // With the keys swapped, the left soft key is the one that goes back.
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the main menu", () -> Game.menuShows(Game.text(7)), 5000);
    }
}
