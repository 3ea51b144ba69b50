/*
 * Plays the game's ending. Cave 29 is entered from the cave list and won with 15000 points to
 * reach bonus cave 31, then cave 30 is finished. The test checks the final score, the removed save
 * and the screens up to name entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;

/** 15000 points at cave 30 lead through the bonus cave; finishing cave 30 completes the game. */
public class WinTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void bonusCaveThenCave30CompletesTheGame() throws Exception {
        BDME2.hintsEnabled = false;
        Game.keys(Game.STAR, '2', '0', '3', '0');
        Game.sleep(1500);
        Game.choose(Game.text(8));
        Game.choose(Game.text(76));
        Game.waitFor("the cave list", () -> Game.menuShows(BDME2.levelName(29), BDME2.levelName(31)), 5000);
        Game.keys(Game.UP, Game.UP, Game.UP, Game.UP, Game.FIRE);
        Game.waitFor("cave 29's intro", () -> 29 == BDME2.level && Game.inside("GameLoop.showCaveIntro"), 10000);
        Game.enter();
        // Winning cave 29 with this score sends play to bonus cave 31 instead of cave 30.
        Game.set(GameLoop.class, Game.cave(), "score", 15000);
        Game.winCave();
        assertEquals(31, BDME2.level);
        assertTrue("the bonus warning", Game.caveFlag("timeWarned"));
        Game.enter();
        Game.winCave();
        assertEquals(30, BDME2.level);
        Game.enter();
        int lives = Game.caveInt("lives");
        Game.keys(Game.STAR, '1', '9', '7', '2');
        Game.waitFor("the cave's end", () -> Game.caveFlag("caveWon"), 5000);
        // The expected score adds the unused time; for example, 800 points with a limit of 150 and
        // 40 used gives 910.
        int score = Game.caveInt("score") + Game.caveInt("timeLimit") - Game.caveInt("timeUsed");
        Game.pressUntil(Game.FIRE, "the completed game", () -> Game.text(144).equals(Game.laidOut()), 60000);
        // A missing menu screen yields -1, so the assertion fails instead of throwing. One life
        // more than was read earlier is counted, so 2 lives add 3000.
        assertEquals("each life left turns into 1000 points", score + 1000 * (lives + 1), BDME2.menuScreen == null ? -1
                : (Integer) Game.get(HighScores.class, BDME2.menuScreen, "score"));
        // Opening without creation must throw, since completing the game removes the save.
        try {
            RecordStore.openRecordStore("bdme2sav", false);
            throw new AssertionError("the save is kept");
        } catch (RecordStoreException expected) {
        }
        Game.press(Game.FIRE);
        Game.waitFor("the completion text", () -> Game.laidOut().startsWith(Game.text(118)), 5000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the name entry", () -> Game.inside("HighScores.enterName"), 5000);
    }
}
