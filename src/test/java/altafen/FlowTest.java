/*
 * Drives the game through its transitions with the Phone harness: leaving world 0 for world 1,
 * each pause-menu page and the way back, the settings form's effect on health, the exit page, game
 * over through the name form and ranking, and Continue from a saved world. Tests share one running
 * MIDlet, so each begins with Phone.newGame.
 */
package altafen;

import static altafen.Phone.KEY_5;
import static altafen.Phone.RIGHT;
import static altafen.Phone.RIGHT_SOFT;
import static altafen.Phone.SELECT;
import static altafen.Phone.UP;
import static altafen.Phone.hold;
import static altafen.Phone.page;
import static altafen.Phone.place;
import static altafen.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import unnamed.GameEngine;
import unnamed.MenuScreen;

/** Jobs 9 to 13 and 15: leaving a world, the pause menu and its pages, game over, Continue. */
public class FlowTest {

    private Application app;

    @Before
    public void startPhone() {
        app = Phone.start();
    }

    @Test
    public void finishingAWorldStartsTheNextWithItsNoticeAndSaves() throws Exception {
        GameEngine game = Phone.newGame();
        Phone.takeKeys();
        // Once takeKeys has collected every key, stage 1 at x 990 is within reach of world 0's
        // exit; state 26 marks the transition.
        place(1, 990, 0);
        hold(UP, "the exit", () -> game.state == 26);
        waitFor("world 1 with its notice box", () -> game.world == 1 && app.gameCanvas.showDialog);
        hold(KEY_5, "the box closed", () -> !app.gameCanvas.showDialog);
        waitFor("world 1 in play", () -> game.state == 0);
        // Byte 0 of the saved record holds the world, so 1 shows that the move to world 1 was
        // saved.
        assertEquals(1, Phone.record("gamedata")[0]);
        assertEquals(0, game.stage);
        assertEquals(300, game.posX);
    }

    @Test
    public void pauseMenuOpensEachPageAndReturnsToTheGame() {
        GameEngine game = Phone.newGame();
        // These are the expected menuAction values of the pages that pause entries 1 to 6 open; -1
        // marks entry 4, which opens a Form instead.
        int[] pages = { 8, 7, 10, -1, 9, 6 };
        for (int entry = 1; entry <= 6; entry++) {
            Phone.pauseEntry(entry);
            if (pages[entry - 1] < 0) {
                assertTrue(Phone.current() instanceof Form);
                Phone.sleep(600);
                Phone.command("\u8fd4\u56de");
            } else {
                assertEquals(pages[entry - 1], page().game.menuAction);
                // The exit page, entry 6, is left with the right soft key, its "no" answer; the
                // other pages close with select.
                Phone.tap(entry == 6 ? RIGHT_SOFT : SELECT);
            }
            waitFor("the game after entry " + entry, () -> Phone.current() == app.gameCanvas);
            assertTrue(game.paused);
        }
        // menuIndex advances modulo menuCount, so one more step down from entry 6 wraps to entry
        // 0, which resumes play.
        hold(Phone.DOWN, "entry 0", () -> game.menuIndex == 0);
        hold(SELECT, "the game resumed", () -> !game.paused);
    }

    @Test
    public void settingsBackRescalesHealthToTheNewDifficulty() {
        Phone.newGame();
        GameEngine.health = 50;
        Phone.pauseEntry(4);
        ((ChoiceGroup) ((Form) Phone.current()).get(0)).setSelectedIndex(2, true);
        Phone.sleep(600);
        Phone.command("\u8fd4\u56de");
        waitFor("the game", () -> Phone.current() == app.gameCanvas);
        assertEquals(2, GameEngine.difficulty);
        assertEquals(30, GameEngine.health);
        // difficulty is static and the class's tests share one JVM, so it is set back to 0.
        GameEngine.difficulty = 0;
    }

    @Test
    public void exitPageNoReturnsYesEndsTheRunWithFreshLevels() throws Exception {
        GameEngine game = Phone.newGame();
        place(0, 800, 0);
        // stageTable[0][6] counts world 0's keys still to take: 3 at the start, and 2 once the key
        // at x 800 is taken.
        waitFor("a key", () -> game.stageTable[0][6] == 2);
        byte[] saved = Phone.record("gamedata");
        Phone.pauseEntry(6);
        Phone.tap(RIGHT_SOFT);
        waitFor("the game", () -> Phone.current() == app.gameCanvas);
        assertTrue(game.running);
        Phone.exitToTitle();
        assertFalse(game.running);
        // The count is back to 3 and the saved record is unchanged, so leaving through the exit
        // page reloads fresh levels without saving.
        assertEquals(3, game.stageTable[0][6]);
        assertArrayEquals(saved, Phone.record("gamedata"));
        Phone.chooseEntry(0);
        waitFor("world 0 in play", () -> Phone.current() == app.gameCanvas && game.state == 0);
        place(0, 800, 0);
        waitFor("the key taken again", () -> app.currentRank == 1);
    }

    @Test
    public void gameOverLeadsToNameFormRankingAndTitleMenu() {
        GameEngine game = Phone.newGame();
        place(0, 800, 0);
        waitFor("a key", () -> app.currentRank == 1);
        GameEngine.health = 0;
        waitFor("the name form", () -> Phone.current() instanceof Form);
        Phone.command("\u63d0\u4ea4");
        Phone.sleep(200);
        assertTrue("submit within 500 ms is ignored", Phone.current() instanceof Form);
        ((TextField) ((Form) Phone.current()).get(0)).setString("Tester");
        Phone.sleep(600);
        Phone.command("\u63d0\u4ea4");
        waitFor("the ranking", () -> page() != null && page().message.contains("4. Tester"));
        Phone.tap(SELECT);
        waitFor("the title menu", () -> Phone.current() instanceof MenuScreen);

        Phone.newGame();
        // Moving startTime back two minutes makes this one-key run slower, and the test expects
        // game over to go straight to the ranking without the name form.
        app.startTime -= 120000L;
        GameEngine.health = 0;
        waitFor("the ranking at once", () -> page() != null && page().message.startsWith(app.texts[8]));
        assertTrue(game.gameOver);
    }

    @Test
    public void continueRestoresTheSavedWorldAndProgress() throws Exception {
        GameEngine game = Phone.newGame();
        hold(RIGHT, "the charges and both key kinds", () -> game.posX >= 760);
        app.startTime -= 600000L;
        Phone.finishWorld();
        int[] ammo = game.ammo.clone();
        place(0, 600, 0);
        waitFor("a key of world 1", () -> app.currentRank == 4);
        Phone.exitToTitle();
        Phone.chooseEntry(1);
        waitFor("world 1 in play", () -> Phone.current() == app.gameCanvas && game.world == 1 && game.state == 0);
        assertFalse(app.gameCanvas.showDialog);
        assertEquals(1, game.keyCountA);
        assertEquals(1, game.keyCountB);
        // currentRank 4 was three world 0 keys plus one of world 1. Continue restores the 3 saved
        // when world 0 was finished, and world 1 again has both its keys to take.
        assertEquals(3, app.currentRank);
        assertEquals(2, game.stageTable[1][6]);
        assertArrayEquals(ammo, game.ammo);
        assertTrue(app.pausedTime >= 600000L);
        long earlier = app.pausedTime;
        Phone.finishWorld();
        // Bytes 10 to 17 of the record hold the session time as a long, and the new save must
        // carry at least the restored pausedTime.
        assertTrue("the next save keeps the earlier session", ByteBuffer.wrap(Phone.record("gamedata"), 10, 8).getLong() >= earlier);
        Phone.newGame();
        assertEquals(0, app.pausedTime);
    }
}
