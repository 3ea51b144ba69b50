/*
 * Checks the options both in BDME2's live fields and in the bd2options record store, whose records
 * it reads directly. The first test toggles sound and hints with fire and leaves the menu so they
 * are saved. It then sets the fields wrong and reloads them, proving the values come from storage.
 * The second test uses the '#' key from the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Options, the '#' sound key and what "bd2options" keeps of them. */
public class OptionsTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    /** The first byte of a record of "bd2options", or -1 while it cannot be read. */
    static int stored(int record) {
        // Opens without creating, so a store not yet written throws and the method returns -1.
        try {
            RecordStore store = RecordStore.openRecordStore("bd2options", false);
            try {
                return store.getRecord(record)[0];
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void optionsToggleInPlaceSaveOnLeavingAndComeBackAtTheNextStart() throws Exception {
        Game.choose(Game.text(4));
        Game.waitFor("the options", () -> Game.menuShows(Game.text(19), Game.text(21)), 5000);
        // No vibration item: the host cannot vibrate.
        assertArrayEquals(new String[] { Game.text(19), Game.text(21), Game.text(13), Game.text(142) }, Game.menu());
        boolean sound = BDME2.soundEnabled;
        // The first item toggles sound in place; the menu stays open.
        Game.press(Game.FIRE);
        Game.waitFor("sound toggled", () -> sound != BDME2.soundEnabled, 2000);
        // The second item is hints.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("hints off", () -> !BDME2.hintsEnabled, 2000);
        assertTrue("still in the options", Game.menuShows(Game.text(19), Game.text(21)));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", () -> Game.menuShows(Game.text(7)), 5000);
        // Leaving shows message text 152, and only after that are the records checked.
        assertEquals(Game.text(152), Game.laidOut());
        // Record 6 holds hints, 0 for off; record 1 holds sound, 1 when it is now on.
        assertEquals(0, stored(6));
        assertEquals(sound ? 0 : 1, stored(1));
        // Set to the opposite of what was saved, so loadOptions must overwrite both.
        BDME2.hintsEnabled = true;
        BDME2.soundEnabled = sound;
        BDME2.loadOptions();
        assertFalse(BDME2.hintsEnabled);
        assertEquals(!sound, BDME2.soundEnabled);
    }

    @Test
    public void hashTogglesSoundWithAMessageAndSavesIt() throws Exception {
        Game.waitFor("the main menu", () -> Game.menuShows(Game.text(7)), 5000);
        // Relative to whatever sound state the other test left, so it holds in either run order.
        boolean sound = BDME2.soundEnabled;
        Game.press(Game.HASH);
        // The message is text 19 followed by text 23 when sound was on and is now off, and by text
        // 22 otherwise.
        Game.waitFor("the sound message", () -> (Game.text(19) + Game.text(sound ? 23 : 22)).equals(Game.laidOut()), 2000);
        assertEquals(!sound, BDME2.soundEnabled);
        // Polled, since stored gives -1 until the store can be read.
        Game.waitFor("the sound saved", () -> (sound ? 0 : 1) == stored(1), 2000);
    }
}
