import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Cave 2: the pick-ups, the tool menu and each tool. */
public class ToolsTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    private static int[] counts() {
        return (int[]) Game.get(GameLoop.class, Game.cave(), "itemCounts");
    }

    @Test
    public void pickUpsRaiseTheCountsAndEachToolActs() {
        BDME2.hintsEnabled = false;
        Game.choose(Game.text(8));
        Game.choose(Game.text(76));
        Game.choose(BDME2.levelName(2));
        Game.waitFor("cave 2's intro", () -> Game.inside("GameLoop.showCaveIntro"), 10000);
        Game.enter();
        // 5: grab the diamond on the right without moving.
        Game.keys('5', Game.RIGHT);
        Game.waitFor("the grab", () -> 0 == Game.tile(7, 3), 2000);
        assertEquals(6, Game.caveInt("playerX"));
        assertEquals(1, Game.caveInt("coinsTaken"));
        Game.walk(Game.LEFT, 3);
        assertArrayEquals(new int[] { 1, 1, 1, 1, 1 }, counts());
        // The tool menu picks the bomb; it falls two cells and blows up the dirt around it.
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the tool menu", () -> Game.inside("GameLoop.showLevelSelect"), 2000);
        Game.press('3');
        Game.waitFor("the bomb picked", () -> 1 == Game.caveInt("selection") && !Game.inside("GameLoop.showLevelSelect"), 2000);
        Game.press(Game.LEFT);
        Game.waitFor("the blast", () -> 0 == Game.tile(3, 6) && 0 == Game.tile(1, 4), 5000);
        assertEquals(0, counts()[1]);
        assertEquals(42, Game.tile(3, 3));
        // 1: push the rock, which slides on until the dirt stops it.
        Game.walk(Game.RIGHT, 5);
        Game.keys('1', Game.RIGHT);
        Game.waitFor("the push", () -> 1 == Game.tile(11, 3) && 0 == Game.tile(9, 3), 3000);
        assertEquals(8, Game.caveInt("playerX"));
        // 7: remove the rock below.
        Game.keys('7', Game.DOWN);
        Game.waitFor("the rock removed", () -> 0 == Game.tile(8, 4), 3000);
        assertEquals(0, counts()[3]);
        // 9: rotate the cave a quarter turn clockwise, with its animation.
        Game.press('9');
        BDME2.currentScreen.keyPressed(Game.RIGHT);
        Game.waitFor("the turn", () -> Game.inside("GameLoop.animateRotation"), 2000);
        BDME2.currentScreen.keyReleased(Game.RIGHT);
        Game.waitFor("the turned cave", () -> 18 == Game.caveInt("mapHeight"), 5000);
        assertEquals(10, Game.caveInt("mapWidth"));
        assertEquals(6, Game.caveInt("playerX"));
        assertEquals(8, Game.caveInt("playerY"));
        assertEquals(0, counts()[4]);
    }
}
