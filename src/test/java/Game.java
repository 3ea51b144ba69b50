import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: starts BDME2 in MicroEmulator's headless host inside this JVM, presses keys on its
 * canvas and reads what the game holds.
 */
final class Game {
    /**
     * Canvas key codes of the emulated device for the arrows, fire and both soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * The character codes of '*' and '#'; digit keys are passed as their characters too.
     */
    static final int STAR = 42, HASH = 35;

    private Game() {
    }

    /** Starts the MIDlet with the given JAD and waits for the main menu. */
    static void start(String jad) {
        // The system class loader makes BDME2's statics the ones these tests read; "--rms memory"
        // keeps the record stores in memory.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad, "BDME2" });
        // Stage 1 with the new-game item shown is the main menu; the first start gets 30 seconds.
        waitFor("the main menu", () -> 1 == BDME2.stage && menuShows(text(7)), 30000);
    }

    static void start() {
        start("BDME2.jad");
    }

    /**
     * Texts come from the current screen, so they follow the active language.
     */
    static String text(int id) {
        return BDME2.currentScreen.getText(id);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Polls every 50 ms. On timeout the error names the menu and the stacks of the game's threads.
     */
    static void waitFor(String what, BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; menu " + Arrays.toString(menu()) + threads());
            }
            sleep(50);
        }
    }

    /** A key held long enough for the game's 100 ms polls to see it, then a pause after it. */
    static void press(int key) {
        MainScreen screen = BDME2.currentScreen;
        screen.keyPressed(key);
        // 150 ms outlasts one 100 ms poll, and the 250 ms afterwards let the game act before the
        // next key.
        sleep(150);
        screen.keyReleased(key);
        sleep(250);
    }

    /** Presses the key, again after each second and a half, until the condition holds. */
    static void pressUntil(int key, String what, BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // A zero wait checks once more and then throws the usual timeout error.
                waitFor(what, condition, 0);
            }
            press(key);
            // Each press gets 1.5 s to take effect before the next one.
            long next = System.currentTimeMillis() + 1500;
            while (!condition.getAsBoolean() && System.currentTimeMillis() < next) {
                sleep(50);
            }
        }
    }

    static void keys(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    static Object get(Class<?> type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Class<?> type, Object target, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The labels of the menu that UiRenderer holds now. */
    static String[] menu() {
        // Only the first itemCount labels belong to the menu now.
        int count = (Integer) get(UiRenderer.class, null, "itemCount");
        return Arrays.copyOf((String[]) get(UiRenderer.class, null, "itemLabels"), count);
    }

    static boolean menuShows(String... labels) {
        // The labels alone could be left over from an earlier menu; a thread inside runMenu shows
        // that a menu is open.
        return Arrays.asList(menu()).containsAll(Arrays.asList(labels)) && inside("UiRenderer.runMenu");
    }

    private static String threads() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            String stack = Arrays.toString(entry.getValue());
            // Only threads running game code go into the timeout message.
            if (stack.contains("BDME2") || stack.contains("HighScores") || stack.contains("GameLoop")) {
                out.append("\n").append(entry.getKey().getName()).append(": ").append(stack);
            }
        }
        return out.toString();
    }

    /** Whether some thread of the game is in the named method now. */
    static boolean inside(String method) {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement element : entry.getValue()) {
                // The classes sit in the default package, so the plain class name matches.
                if (method.equals(element.getClassName() + "." + element.getMethodName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Moves the menu selection down to the item with this label and picks it. */
    static void choose(String label) {
        waitFor("menu item " + label, () -> menuShows(label), 10000);
        // Assumes the selection starts on the first item.
        int index = Arrays.asList(menu()).indexOf(label);
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The text of the page that UiRenderer laid out last. */
    static String laidOut() {
        return (String) get(UiRenderer.class, null, "lastText");
    }

    static GameLoop cave() {
        return (GameLoop) BDME2.currentScreen.currentPanel;
    }

    static int caveInt(String name) {
        return (Integer) get(GameLoop.class, cave(), name);
    }

    static boolean caveFlag(String name) {
        return (Boolean) get(GameLoop.class, cave(), name);
    }

    /** The tile at x, y of the running cave. */
    static int tile(int x, int y) {
        // Rows are 24 tiles wide whatever the cave's size, so cell 2,3 is index 3 × 24 + 2 = 74.
        return ((byte[]) get(GameLoop.class, cave(), "tiles"))[y * 24 + x];
    }

    /** From the main menu: a new game on the given difficulty (76 + index), up to the cave's intro. */
    static void newGame(int difficulty) {
        choose(text(7));
        choose(text(76 + difficulty));
        // Text 124 is the question laid out after a difficulty is picked.
        waitFor("the new game question", () -> text(124).equals(laidOut()), 5000);
        press(FIRE);
        waitFor("the cave intro", () -> inside("GameLoop.showCaveIntro"), 10000);
    }

    /** From the cave's intro: past the hint and the entry, until the player can move. */
    static void enter() {
        press(FIRE);
        if (BDME2.hintsEnabled) {
            waitFor("the hint", () -> inside("GameLoop.showChoice"), 5000);
            press(FIRE);
        }
        // Alive but no longer playing means the entry is over and keys move the player.
        waitFor("play", () -> caveFlag("playerAlive") && !caveFlag("playing"), 20000);
    }

    /** Holds a direction key until the player has moved that many cells. */
    static void walk(int key, int cells) {
        int x = caveInt("playerX"), y = caveInt("playerY");
        // Only the key's own axis changes; any other key expects no move.
        int dx = key == LEFT ? -cells : key == RIGHT ? cells : 0, dy = key == UP ? -cells : key == DOWN ? cells : 0;
        MainScreen screen = BDME2.currentScreen;
        screen.keyPressed(key);
        try {
            // The wait allows one second per cell plus two seconds of slack.
            waitFor("the player at " + (x + dx) + "," + (y + dy),
                    () -> caveInt("playerX") == x + dx && caveInt("playerY") == y + dy, 1000L * cells + 2000);
        } finally {
            // Released in finally, so a timeout never leaves the key held for the next test.
            screen.keyReleased(key);
        }
        sleep(300);
    }

    /** In a cave: the cheat that wins it, then through the bonus count to the next cave's intro. */
    static void winCave() {
        int level = BDME2.level;
        // * 1 9 7 2 is the cheat that wins the running cave.
        keys(STAR, '1', '9', '7', '2');
        waitFor("the cave's end", () -> caveFlag("caveWon"), 5000);
        // Also stops once the panel is no longer a GameLoop.
        pressUntil(FIRE, "the next cave", () -> BDME2.level != level && inside("GameLoop.showCaveIntro")
                || !(BDME2.currentScreen.currentPanel instanceof GameLoop), 60000);
    }
}
