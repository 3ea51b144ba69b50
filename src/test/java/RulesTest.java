/*
 * Tests the cave rules without input or drawing. Each map builds a fresh GameLoop for the started
 * screen, writes cells through its private setCell and sets its size fields by reflection. One
 * step is one call of updateEnemies(true). Cells are read back from the tiles array at y * 24 + x,
 * since the row stride is 24 whatever the map's width. No key ever reaches the player, so only
 * falls, enemies and growth change the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cave rules, on small maps laid straight into a GameLoop: ' ' space, r rock, W wall, . dirt,
 * S steel, * diamond, a amoeba, m magic wall, b bomb, h and v growing walls, P player, B and F a
 * butterfly and a firefly heading up.
 */
public class RulesTest {
    /**
     * A map letter's index here picks its tile value from TILES; for example '*' at index 5 gives
     * 18.
     */
    private static final String KINDS = " rW.S*amb hvPBF";
    private static final int[] TILES = { 0, 1, 2, 8, 17, 18, 22, 26, 30, 0, 37, 39, 42, 64 | 1, 64 | 32 | 1 };
    private GameLoop cave;

    @BeforeClass
    public static void start() {
        Game.start();
    }

    /**
     * Invokes the first declared method found with this name, whatever its parameters.
     */
    private Object call(String name, Object... args) {
        try {
            for (Method method : GameLoop.class.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method.invoke(cave, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // A name that matches no method fails the test.
        throw new AssertionError(name);
    }

    private void set(String name, Object value) {
        Game.set(GameLoop.class, cave, name, value);
    }

    private int get(String name) {
        return (Integer) Game.get(GameLoop.class, cave, name);
    }

    /**
     * Lays only the cells the strings give, and the sizes follow the strings. For example, six
     * rows give mapEnd 24 * 5 - 1 = 119, and a 12 by 5 map gives spawnLimit 22 * 60 / 100 = 13.
     */
    private void map(String... rows) {
        cave = new GameLoop(BDME2.currentScreen);
        cave.initLayout();
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                call("setCell", TILES[KINDS.indexOf(rows[y].charAt(x))], y * 24 + x, false);
            }
        }
        set("mapWidth", rows[0].length());
        set("mapHeight", rows.length);
        set("mapEnd", 24 * (rows.length - 1) - 1);
        set("spawnLimit", 22 * rows[0].length() * rows.length / 100);
        set("timeLimit", 100);
        set("running", true);
        // Fills tileBits with -1 before findSpawnTiles runs over the laid cells.
        java.util.Arrays.fill((short[]) Game.get(GameLoop.class, cave, "tileBits"), (short) -1);
        call("findSpawnTiles");
    }

    private void steps(int count) {
        for (int i = 0; i < count; i++) {
            call("updateEnemies", true);
        }
    }

    private int at(int x, int y) {
        return ((byte[]) Game.get(GameLoop.class, cave, "tiles"))[y * 24 + x];
    }

    @Test
    public void rocksAndDiamondsFallAndRollOffRoundThings() {
        map("SSSSSSSSSSSSS",
            "S r    r  * S",
            "S      r  W S",
            "S   r   .   S",
            "S.....   ...S",
            "SSSSSSSSSSSSS");
        steps(1);
        assertEquals("a rock falls one cell a step", 1, at(2, 2));
        assertEquals(0, at(2, 1));
        // In ten more steps, the rock at (7, 2) drops to (7, 4), and the rock above lands on it
        // and rolls to (6, 4). The diamond rolls off the wall at (10, 2) down to (9, 3), and the
        // rock at (4, 3) keeps its place on dirt.
        steps(10);
        assertEquals(1, at(2, 3));
        assertEquals("a rock rolls off a rock", 1, at(6, 4));
        assertEquals(0, at(7, 1));
        assertEquals("a diamond rolls off a wall", 18, at(9, 3));
        assertEquals("a rock stays on dirt", 1, at(4, 3));
    }

    @Test
    public void aFallingRockKillsThePlayerAndARestingOneDoesNot() {
        map("SSSSSSS",
            "S r   S",
            "S   r S",
            "S P P S",
            "S.....S",
            "SSSSSSS");
        // Two steps bring the rock at (2, 1) down through (2, 2) onto the player, while the rock
        // at (4, 2) already rests on the other player.
        steps(2);
        assertTrue("the player under the falling rock explodes", at(2, 3) >= 9 && at(2, 3) <= 12);
        steps(5);
        assertEquals(0, at(2, 3));
        assertEquals(42, at(4, 3));
        assertEquals(1, at(4, 2));
    }

    @Test
    public void enemiesTurnTheirOwnWayAndExplodeAtThePlayer() {
        map("SSSSSSSSSSSS",
            "S          S",
            "S   B  F   S",
            "S          S",
            "SSSSSSSSSSSS");
        // Both start heading up. One step sends the butterfly to (5, 2) and the firefly to (6, 2),
        // and three more put each back on its start cell.
        steps(1);
        assertEquals("a butterfly turns right", 4, at(5, 2));
        assertEquals("a firefly turns left", 13, at(6, 2));
        steps(3);
        assertEquals(4, at(4, 2));
        assertEquals(13, at(7, 2));

        map("SSSSSSSSSSSS",
            "S....SS....S",
            "S.B..SS..F.S",
            "S.P..SS..P.S",
            "S....SS....S",
            "SSSSSSSSSSSS");
        // Each enemy starts beside a player. The butterfly's blast leaves diamonds on its cell and
        // at (3, 3), while the firefly's blast turns the dirt at (8, 1) into space.
        steps(8);
        assertEquals("a butterfly explodes into diamonds", 18, at(2, 2));
        assertEquals(18, at(3, 3));
        assertEquals("a firefly explodes into space", 0, at(9, 2));
        assertEquals(0, at(8, 1));
    }

    @Test
    public void amoebaGrowsThenTurnsIntoDiamondsShutInOrRocksTooBig() {
        map("SSSSSSSSSSSS",
            "SWWWW......S",
            "SWa W......S",
            "SWWWW......S",
            "S..........S",
            "SSSSSSSSSSSS");
        // Walled in with one free cell, the amoeba stops being amoeba within 50 steps. Both cells
        // become diamonds, and the dirt outside at (5, 2) is untouched.
        for (int i = 0; i < 50 && 22 == at(2, 2); i++) {
            steps(1);
        }
        assertEquals(18, at(2, 2));
        assertEquals(18, at(3, 2));
        assertEquals(8, at(5, 2));

        map("SSSSSSSSSSSS",
            "S...a......S",
            "S..........S",
            "S..........S",
            "SSSSSSSSSSSS");
        int grown = 0;
        // Up to 300 steps, stopping as soon as any rock shows in row 1.
        for (int i = 0; i < 300 && 0 == grown; i++) {
            steps(1);
            for (int x = 1; x < 11; x++) {
                grown += 1 == at(x, 1) ? 1 : 0;
            }
        }
        int rocks = 0;
        for (int y = 1; y < 4; y++) {
            for (int x = 1; x < 11; x++) {
                rocks += 1 == at(x, y) ? 1 : 0;
                assertFalse(22 == at(x, y));
            }
        }
        // Here spawnLimit is 22 * 12 * 5 / 100 = 13, so exactly 13 rocks and no amoeba must
        // remain.
        assertEquals("at the limit the amoeba turns into rocks", get("spawnLimit"), rocks);
    }

    @Test
    public void magicWallConvertsWhileItRuns() {
        map("SSSSSSS",
            "S r r S",
            "S   . S",
            "SWmWmWS",
            "S     S",
            "S.....S",
            "SSSSSSS");
        set("shieldTimer", 2);
        // With shieldTimer at 2, four steps drop the rock at (2, 1) through the magic wall at (2,
        // 3), and it comes out at (2, 4).
        steps(4);
        assertEquals("a rock through the running wall comes out a diamond", 18, at(2, 4));
        assertEquals(0, at(2, 1));
        steps(20);
        assertFalse((Boolean) Game.get(GameLoop.class, cave, "shielded"));
        // Collecting the dirt at 2 * 24 + 4, cell (4, 2), lets the rock at (4, 1) fall onto the
        // wall at (4, 3).
        call("tryCollect", 2 * 24 + 4);
        steps(4);
        assertEquals("a stopped wall swallows the rock", 0, at(4, 4));
        assertEquals(0, at(4, 1));
        assertEquals(0, at(4, 2));
    }

    @Test
    public void growingWallsFillTheFreeSpaceBesideThem() {
        map("SSSSSSSSS",
            "S   h  .S",
            "SWWWWWWWS",
            "S   .   S",
            "S       S",
            "S   v   S",
            "S       S",
            "SSSSSSSSS");
        // The h wall spreads sideways through row 1 up to the dirt at (7, 1). The v wall grows up
        // and down column 4 until the dirt at (4, 3) stops it, while the space beside it at (3, 5)
        // stays empty.
        steps(12);
        for (int x = 1; x < 7; x++) {
            assertEquals(37, at(x, 1));
        }
        assertEquals(8, at(7, 1));
        for (int y = 4; y < 7; y++) {
            assertEquals(39, at(4, y));
        }
        assertEquals(8, at(4, 3));
        assertEquals(0, at(3, 5));
    }

    @Test
    public void bombsBlowUpWhenTheyLandOrAreHit() {
        map("SSSSSSSSSS",
            "S b  r   S",
            "S        S",
            "S    b   S",
            "S.......bS",
            "S........S",
            "SSSSSSSSSS");
        // The bomb at (2, 1) falls onto the dirt row, and its blast clears (2, 4) and (1, 4) but
        // leaves the dirt at (2, 5). The rock at (5, 1) falls on the bomb at (5, 3). The bomb at
        // (8, 4) never falls and stays.
        steps(12);
        assertEquals("a falling bomb blows up where it lands", 0, at(2, 4));
        assertEquals(0, at(1, 4));
        assertEquals(8, at(2, 5));
        assertEquals("a rock falling on a bomb sets it off", 0, at(5, 3));
        assertEquals(0, at(6, 4));
        assertEquals("a resting bomb stays", 30, at(8, 4));
    }

    @Test
    public void timeRunsInStepsAndLivesEndTheGame() {
        map("SSSSS",
            "S P S",
            "S...S",
            "SSSSS");
        // Sixteen steps count 2 units of time; once the limit drops to 3, forty more steps stop
        // the count at 3.
        steps(16);
        assertEquals(2, get("timeUsed"));
        set("timeLimit", 3);
        steps(40);
        assertEquals("time stops at the limit", 3, get("timeUsed"));

        set("lives", 9);
        set("score", 990);
        set("coinPoints", 10);
        set("coinGoal", 5);
        call("checkTimer");
        // Cell 24 + 2 is (2, 1). With score 990 and 10 points a diamond, this collect reaches
        // 1000, which would give a tenth life; at 9 lives the score gains 1000 instead and ends at
        // 2000.
        call("collectCoin", 24 + 2);
        assertEquals("no tenth life: 1000 points instead", 2000, get("score"));
        assertEquals(9, get("lives"));

        set("playerX", 2);
        set("playerY", 1);
        // Emptying (2, 1), the player's cell, makes the player count as dead. With one life left
        // that is not yet game over; with none it is.
        call("setTileType", 24 + 2, 0);
        set("lives", 1);
        assertFalse((Boolean) call("checkPlayerAlive"));
        assertFalse((Boolean) Game.get(GameLoop.class, cave, "gameOver"));
        set("lives", 0);
        call("checkPlayerAlive");
        assertTrue("no life left ends the game", (Boolean) Game.get(GameLoop.class, cave, "gameOver"));
    }
}
