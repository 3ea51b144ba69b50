/*
 * Checks the cave list: its colours split the first 15 caves from the rest, choosing cave 15
 * starts it, and winning it unlocks cave 16 in memory and in the stored options.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Select cave: locked caves in grey, the chosen cave starts, a reached cave is unlocked and kept. */
public class SelectCaveTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void chosenCaveStartsAndReachingTheNextUnlocksIt() throws Exception {
        Game.choose(Game.text(8));
        Game.choose(Game.text(76));
        Game.waitFor("the cave list", () -> Game.menuShows(BDME2.levelName(1), BDME2.levelName(30)), 5000);
        // Reads the renderer's private colour array by reflection; index i is cave i + 1.
        int[] colors = (int[]) Game.get(UiRenderer.class, null, "itemColors");
        assertEquals(31, Game.menu().length);
        for (int i = 0; i < 30; i++) {
            assertEquals("cave " + (i + 1), i < 15 ? 16777215 : 8421504, colors[i]);
        }
        Game.choose(BDME2.levelName(15));
        Game.waitFor("cave 15's intro", () -> 15 == BDME2.level && Game.inside("GameLoop.showCaveIntro"), 10000);
        BDME2.hintsEnabled = false;
        Game.enter();
        Game.winCave();
        assertEquals(16, BDME2.level);
        // Flags are indexed from zero, so index 15 is cave 16, the cave just reached.
        assertEquals(1, BDME2.levelFlags[15]);
        RecordStore store = RecordStore.openRecordStore("bd2options", false);
        // The same flag sits at byte 15 of record 4 of the options store.
        assertEquals(1, store.getRecord(4)[15]);
        store.closeRecordStore();
    }
}
