/*
 * Switches the language from the options and checks it three ways. The texts and cave names BDME2
 * returns must change, the record store must hold the new code, and a reload of the options must
 * bring it back.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Options offers the language when two files ship; Deutsch switches every text and is kept. */
public class LanguageTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void switchingToGermanChangesTheTextsAndIsKept() throws Exception {
        assertEquals("EN", BDME2.language);
        Game.choose(Game.text(4));
        Game.waitFor("the options", () -> Game.menuShows(Game.text(19), Game.text(13)), 5000);
        Game.choose(Game.text(13));
        Game.waitFor("the languages", () -> Game.menuShows("English", "Deutsch"), 5000);
        Game.choose("Deutsch");
        Game.waitFor("the German main menu", () -> Game.menuShows("Neues Spiel", "Höhle wählen", "Bestenliste"), 10000);
        assertEquals("DE", BDME2.language);
        assertEquals(19, BDME2.frameTarget);
        assertEquals("Erste Schritte", BDME2.levelName(1));
        // Record 3 of bd2options holds the language code as its bytes.
        RecordStore store = RecordStore.openRecordStore("bd2options", false);
        assertEquals("DE", new String(store.getRecord(3)));
        store.closeRecordStore();
        // A junk code first, so only the stored record can restore DE.
        BDME2.language = "??";
        BDME2.loadOptions();
        assertEquals("DE", BDME2.language);
    }
}
