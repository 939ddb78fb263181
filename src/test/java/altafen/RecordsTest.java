/*
 * Checks the ranking order and the saved game. submit fakes a finished run by setting the key
 * count and the clock directly, then sends a name through the name form and returns the ranking
 * text. loadGame and saveGame are called directly on the running app.
 */
package altafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.GameEngine;

/** Job 18, the ranking, and the saved game. */
public class RecordsTest {

    private static String submit(Application app, String name, int keys, long time) {
        app.currentRank = keys;
        app.startTime = 0L;
        // With startTime 0 and pausedTime 0, the run's time is just the given milliseconds, e.g.
        // 60000 for Bob's one minute.
        app.currentTime = time;
        app.pausedTime = 0L;
        app.showNameForm();
        Phone.waitFor("the name form", () -> Phone.current() instanceof Form);
        ((TextField) ((Form) Phone.current()).get(0)).setString(name);
        Phone.command("\u63d0\u4ea4");
        Phone.waitFor("the ranking", () -> Phone.page() != null && Phone.page().message.contains(name));
        return Phone.page().message;
    }

    /**
     * Each part must be found at or after the end of the previous one.
     */
    private static void assertInOrder(String text, String... parts) {
        int from = 0;
        for (String part : parts) {
            int at = text.indexOf(part, from);
            assertTrue(part + " in order in " + text, at >= from);
            from = at + part.length();
        }
    }

    @Test
    public void rankingPutsMoreKeysFirstThenTheShorterTimeAndPushesTheRestDown() {
        Application app = Phone.start();
        String text = submit(app, "Ann", 5, 100000L);
        assertInOrder(text, "1. ---\n\u94a5\u5319x6", "2. Ann\n\u94a5\u5319x5", "3. ---\n\u94a5\u5319x4",
                "4. ---\n\u94a5\u5319x2", "5. ---\n\u94a5\u5319x1");
        text = submit(app, "Bob", 2, 60000L);
        // Bob's 2 keys tie the old 2-key entry, but his 1 minute beats its 2 minutes, so he is
        // fourth and it moves to fifth.
        assertInOrder(text, "2. Ann", "3. ---\n\u94a5\u5319x4", "4. Bob\n\u94a5\u5319x2\n\u7528\u65f6:1 ",
                "5. ---\n\u94a5\u5319x2\n\u7528\u65f6:2 ");
    }

    @Test
    public void savedGameRoundTripsAndAMissingStoreLeavesTheGameAlone() {
        Application app = Phone.start();
        GameEngine game = Phone.game();
        game.world = 2;
        game.keyCountA = 3;
        // No game has been saved yet, so loading changes nothing.
        app.loadGame();
        assertEquals(2, game.world);
        assertEquals(3, game.keyCountA);

        game.keyCountB = 4;
        app.currentRank = 5;
        game.ammo = new int[] { 1, 2, 3, 4, 5, 6 };
        app.startTime = System.currentTimeMillis() - 5000L;
        app.saveGame();
        game.world = 0;
        game.keyCountA = 0;
        game.keyCountB = 0;
        app.currentRank = 0;
        game.ammo = new int[6];
        app.loadGame();
        assertEquals(2, game.world);
        assertEquals(3, game.keyCountA);
        assertEquals(4, game.keyCountB);
        assertEquals(5, app.currentRank);
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6 }, game.ammo);
        // pausedTime comes from the 5 s since startTime, with room for a slow run.
        assertTrue(app.pausedTime >= 5000L && app.pausedTime < 60000L);
    }
}
