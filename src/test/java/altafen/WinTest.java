/*
 * Drives a full run through the Phone harness, finishing every world, then walks the ending pages
 * in order. These are the story, the name form, the ranking and the credits. Each step waits on
 * the current page's state before tapping.
 */
package altafen;

import static altafen.Phone.SELECT;
import static altafen.Phone.page;
import static altafen.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.MenuScreen;
import unnamed.TextDialog;

/** Job 14: after world 3 the ending story, the ranking with the cleared run, then the credits. */
public class WinTest {

    @Test
    public void winningShowsStoryRankingAndCreditsThenTheTitleMenu() {
        Application app = Phone.start();
        GameEngine game = Phone.newGame();
        // Four passes finish worlds 0 to 3, which is enough to reach the ending.
        for (int world = 0; world < 4; world++) {
            Phone.finishWorld();
        }
        // Pages are told apart by the menuAction of their game: 11 marks the story page here and
        // 10 the ranking.
        waitFor("the ending story", () -> page() != null && page().game.menuAction == 11);
        TextDialog story = page();
        assertNotNull(story.background);
        assertEquals(Application.toMultiline(app.texts[26]), story.message);
        // SELECT is tapped only after the story stops loading, so the tap reaches a finished page.
        waitFor("the story laid out", () -> !story.loading);
        Phone.tap(SELECT);
        waitFor("the name form", () -> Phone.current() instanceof Form);
        ((TextField) ((Form) Phone.current()).get(0)).setString("Hero");
        Phone.sleep(600);
        Phone.command("\u63d0\u4ea4");
        waitFor("the ranking", () -> page() != null && page().game.menuAction == 10);
        // The new entry ranks first under the typed name, with an elapsed time starting at 0.
        assertTrue(page().message.contains("1. Hero\n\u901a\u5173\n\u7528\u65f6:0 "));
        assertEquals(11, game.menuTarget);
        Phone.tap(SELECT);
        waitFor("the credits", () -> page() != null && page().autoScroll);
        // No tap is sent here: the credits return to the title menu by themselves.
        waitFor("the title menu after the credits", () -> Phone.current() instanceof MenuScreen);
    }
}
