/*
 * All tests share one started MIDlet, so each ends by going back to the main menu, which keeps
 * them independent of the order JUnit runs them in. Screens are checked through UiRenderer's last
 * laid-out text, its page count and page label, and the menu labels it holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's jobs that come back to it: high scores, help, about and the exit question. */
public class MenuTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    private static void backToMainMenu() {
        Game.waitFor("the main menu", () -> Game.menuShows(Game.text(7)), 10000);
    }

    @Test
    public void highScoresShowTheDefaultTableAndGoBack() {
        Game.choose(Game.text(10));
        // The default table is five names with scores from 1500 down in steps of 100.
        String[] names = { "Disco", "Sasa", "Davorin", "Stevica", "Zoran" };
        Game.waitFor("the score table", () -> Game.laidOut().contains(names[4]), 5000);
        String table = Game.laidOut();
        for (int i = 0; i < 5; i++) {
            // Builds each row from template text 15: %1 is the rank, %2 is the score padded to
            // five digits, and %3 is the name padded with spaces or cut to eight characters. The
            // first row therefore has rank 1 and score 01500.
            String row = BDME2.replace(BDME2.replace(BDME2.replace(Game.text(15), "%1", "" + (i + 1)), "%2",
                    BDME2.padNumber(1500 - 100 * i, 5)), "%3", (names[i] + "        ").substring(0, 8));
            // Each row must end with the literal backslash-n marker, not just appear somewhere in
            // the table.
            assertTrue(row + " in " + table, table.contains(row + "\\n"));
        }
        Game.press(Game.RIGHT_SOFT);
        backToMainMenu();
    }

    @Test
    public void helpTopicsTurnPagesAndGoBack() {
        Game.choose(Game.text(11));
        Game.waitFor("the help topics", () -> Game.menuShows(Game.text(120), Game.text(121)), 5000);
        for (int topic = 0; topic < 2; topic++) {
            Game.choose(Game.text(120 + topic));
            String body = Game.text(122 + topic);
            Game.waitFor("help text", () -> body.equals(Game.laidOut()), 5000);
            // Both help bodies need more than one page, so the page turns below can be seen.
            int pages = (Integer) Game.get(UiRenderer.class, null, "pageCount");
            assertTrue(pages > 1);
            // The label reads page/pages, for example 1/3 on the first of three pages.
            Game.waitFor("page 1", () -> ("1/" + pages).equals(Game.get(UiRenderer.class, null, "lastLabel")), 2000);
            Game.press(Game.RIGHT);
            Game.waitFor("page 2", () -> ("2/" + pages).equals(Game.get(UiRenderer.class, null, "lastLabel")), 2000);
            Game.press(Game.LEFT);
            Game.waitFor("page 1 again", () -> ("1/" + pages).equals(Game.get(UiRenderer.class, null, "lastLabel")), 2000);
            Game.press(Game.RIGHT_SOFT);
            Game.waitFor("the help topics", () -> Game.menuShows(Game.text(120), Game.text(121)), 5000);
        }
        Game.press(Game.RIGHT_SOFT);
        backToMainMenu();
    }

    @Test
    public void aboutFillsInTheDescriptor() {
        Game.choose(Game.text(12));
        // Accepts either the placeholder or the version. A text left unfilled then fails the
        // assertion below with the text in the message, instead of timing out.
        Game.waitFor("the about text", () -> Game.laidOut().contains("%midlet") || Game.laidOut().contains("1.0.0"), 5000);
        String about = Game.laidOut();
        assertTrue(about, about.contains("BDME2") && about.contains("1.0.0") && !about.contains("%midlet"));
        Game.press(Game.RIGHT_SOFT);
        backToMainMenu();
    }

    @Test
    public void exitQuestionNoGoesBack() {
        Game.choose(Game.text(6));
        Game.waitFor("the exit question", () -> Game.menuShows(Game.text(44), Game.text(45)), 5000);
        Game.choose(Game.text(45));
        backToMainMenu();
        // Answering no must leave the MIDlet running.
        assertTrue(BDME2.running);
    }
}
