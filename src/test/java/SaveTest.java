/*
 * Drives the game through the shared Game helpers and the static BDME2 state to check saving.
 * Starting cave 3 writes the save store, and quitting brings Continue to the top of the main menu.
 * Continue then restores cave, difficulty and lives, and the first main-menu choice asks before
 * starting a new game. The steps run in one test because each relies on the screen and the stored
 * record the one before left.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each cave start saves the game; Continue resumes it; a new game over it asks first. */
public class SaveTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void caveStartSavesContinueResumesAndNewGameAsks() throws Exception {
        BDME2.hintsEnabled = false;
        Game.choose(Game.text(8));
        Game.choose(Game.text(77));
        Game.choose(BDME2.levelName(3));
        Game.waitFor("cave 3's intro", () -> Game.inside("GameLoop.showCaveIntro"), 10000);
        RecordStore store = RecordStore.openRecordStore("bdme2sav", false);
        assertEquals(2, store.getNumRecords());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // Closing before reading is harmless because getRecord hands back a copy of the bytes.
        store.closeRecordStore();
        assertEquals(3, in.readShort());
        assertEquals(1, in.readByte());
        assertEquals(0, in.readInt());
        assertEquals(3, in.readByte());
        // Quit from the intro; the main menu now offers Continue.
        Game.press(Game.RIGHT_SOFT);
        Game.choose(Game.text(44));
        Game.waitFor("the main menu with Continue", () -> Game.menuShows(Game.text(9), Game.text(7)), 10000);
        assertEquals(Game.text(9), Game.menu()[0]);
        // Zeroing the difficulty makes the 1 expected after Continue prove that it was loaded from
        // the save.
        BDME2.difficulty = 0;
        Game.choose(Game.text(9));
        Game.waitFor("cave 3 again", () -> Game.inside("GameLoop.showCaveIntro"), 10000);
        assertEquals(3, BDME2.level);
        assertEquals(1, BDME2.difficulty);
        assertEquals(2, Game.caveInt("lives"));
        Game.press(Game.RIGHT_SOFT);
        Game.choose(Game.text(44));
        Game.waitFor("the main menu", () -> Game.menuShows(Game.text(9), Game.text(7)), 10000);
        Game.choose(Game.text(7));
        Game.waitFor("the overwrite question", () -> Game.menuShows(Game.text(147), Game.text(142)), 3000);
        Game.choose(Game.text(142));
        Game.waitFor("the main menu", () -> Game.menuShows(Game.text(9), Game.text(7)), 5000);
    }
}
