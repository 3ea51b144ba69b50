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

    static byte[] stored(int record) throws Exception {
        RecordStore store = RecordStore.openRecordStore("bd2options", false);
        try {
            return store.getRecord(record);
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void optionsToggleInPlaceSaveOnLeavingAndComeBackAtTheNextStart() throws Exception {
        Game.choose(Game.text(4));
        Game.waitFor("the options", () -> Game.menuShows(Game.text(19), Game.text(21)), 5000);
        // No vibration item: the host cannot vibrate.
        assertArrayEquals(new String[] { Game.text(19), Game.text(21), Game.text(13), Game.text(142) }, Game.menu());
        boolean sound = BDME2.soundEnabled;
        Game.press(Game.FIRE);
        Game.sleep(300);
        assertEquals(!sound, BDME2.soundEnabled);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.sleep(300);
        assertFalse(BDME2.hintsEnabled);
        assertTrue("still in the options", Game.menuShows(Game.text(19), Game.text(21)));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", () -> Game.menuShows(Game.text(7)), 5000);
        assertEquals(Game.text(152), Game.laidOut());
        assertEquals(0, stored(6)[0]);
        assertEquals(sound ? 0 : 1, stored(1)[0]);
        BDME2.hintsEnabled = true;
        BDME2.soundEnabled = sound;
        BDME2.loadOptions();
        assertFalse(BDME2.hintsEnabled);
        assertEquals(!sound, BDME2.soundEnabled);
    }

    @Test
    public void hashTogglesSoundWithAMessageAndSavesIt() throws Exception {
        Game.waitFor("the main menu", () -> Game.menuShows(Game.text(7)), 5000);
        boolean sound = BDME2.soundEnabled;
        Game.press(Game.HASH);
        Game.waitFor("the sound message", () -> (Game.text(19) + Game.text(sound ? 23 : 22)).equals(Game.laidOut()), 2000);
        assertEquals(!sound, BDME2.soundEnabled);
        assertEquals(sound ? 0 : 1, stored(1)[0]);
    }
}
