/*
 * Plays cave 1 on the easiest setting to a known score. It then spends every life through the
 * pause menu's restart until the game ends and the name entry appears. Last, it checks the new row
 * both on screen and in the bd2hiscores store.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Losing every life ends the game; a score above the table's fifth asks for a name and keeps it. */
public class LoseTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void gameOverAsksForANameAndStoresTheTable() throws Exception {
        BDME2.hintsEnabled = false;
        Game.newGame(0);
        Game.enter();
        Game.walk(Game.RIGHT, 5);
        // Five cells right take five diamonds at 250 each, 1250.
        assertEquals(1250, Game.caveInt("score"));
        int lives = Game.caveInt("lives");
        // Counts down from the current lives to 0 inclusive. Each restart costs one life, and the
        // restart made with none left ends the game instead of showing the cave.
        for (int life = lives; life >= 0; life--) {
            Game.press(Game.RIGHT_SOFT);
            Game.choose(Game.text(2));
            if (life > 0) {
                Game.waitFor("the cave again", () -> Game.inside("GameLoop.showCaveIntro"), 10000);
                assertEquals(life - 1, Game.caveInt("lives"));
                Game.enter();
            }
        }
        Game.waitFor("the name entry", () -> Game.inside("HighScores.enterName"), 15000);
        Game.keys(Game.FIRE, Game.RIGHT, Game.FIRE, Game.LEFT, Game.LEFT, Game.FIRE, Game.LEFT_SOFT);
        // 1250 falls between the default table's 1300 and 1200, so it takes fourth place and the
        // old fourth row moves to fifth. The \\n is the two-character line marker the laid-out
        // text carries.
        Game.waitFor("the score table", () -> Game.laidOut().contains("4. 01250 A\\n5. 01200 Stevica"), 5000);
        RecordStore store = RecordStore.openRecordStore("bd2hiscores", false);
        // Rows are kept as name and score pairs: records 7 and 8 are the fourth row, and 10 is the
        // fifth row's score.
        assertEquals("A", new String(store.getRecord(7)));
        assertEquals("1250", new String(store.getRecord(8)));
        assertEquals("1200", new String(store.getRecord(10)));
        store.closeRecordStore();
    }
}
