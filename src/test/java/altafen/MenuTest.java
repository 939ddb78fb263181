/*
 * Checks the title menu with the Phone harness. UP and DOWN wrap over its eight entries, a pointer
 * tap selects an entry, and each page the menu opens (help, about, ranking, settings, credits)
 * returns to it.
 */
package altafen;

import static altafen.Phone.DOWN;
import static altafen.Phone.LEFT_SOFT;
import static altafen.Phone.SELECT;
import static altafen.Phone.UP;
import static altafen.Phone.page;
import static altafen.Phone.selectedEntry;
import static altafen.Phone.tap;
import static altafen.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

import unnamed.MenuScreen;
import unnamed.TextDialog;

/** Jobs 2 and 16: the title menu and the pages it opens. */
public class MenuTest {

    private Application app;

    @Before
    public void startPhone() {
        app = Phone.start();
        Phone.toTitleMenu();
    }

    private static void toMenu() {
        waitFor("the title menu", () -> Phone.current() instanceof MenuScreen);
    }

    @Test
    public void upAndDownWrapATapMovesAndTheSoftKeyChooses() {
        // Steps up to entry 0 first, since the selection left by setup is not known.
        while (selectedEntry() != 0) {
            tap(UP);
        }
        tap(UP);
        assertEquals(7, selectedEntry());
        tap(DOWN);
        assertEquals(0, selectedEntry());
        // Entries lie 19 px apart; y 10 + 19 * 3 + 5 falls in the fourth row, so the tap selects
        // entry 3.
        Phone.display().pointerPressed(120, 10 + 19 * 3 + 5);
        Phone.display().pointerReleased(120, 10 + 19 * 3 + 5);
        waitFor("the tapped entry", () -> selectedEntry() == 3);
        tap(LEFT_SOFT);
        waitFor("the about page", () -> page() != null && page().game.menuAction == 9);
        tap(SELECT);
        toMenu();
    }

    @Test
    public void pagesScrollAndCloseIntoTheMenu() {
        Phone.chooseEntry(2);
        // Help is taller than 176 px, so it has to scroll.
        waitFor("the help page", () -> page() != null && page().textHeight > 176);
        TextDialog help = page();
        assertEquals(Application.toMultiline(app.texts[5]), help.message);
        tap(DOWN);
        // Each DOWN scrolls the text up by 60 px, and UP brings it back.
        assertEquals(-60, help.lineShift);
        tap(UP);
        assertEquals(0, help.lineShift);
        tap(SELECT);
        toMenu();

        Phone.chooseEntry(3);
        waitFor("the about page", () -> page() != null && page().game.menuAction == 9);
        tap(LEFT_SOFT);
        toMenu();

        Phone.chooseEntry(5);
        waitFor("the ranking", () -> page() != null && page().message.startsWith(app.texts[8]));
        tap(SELECT);
        toMenu();

        Phone.chooseEntry(4);
        waitFor("the settings form", () -> Phone.current() instanceof Form);
        Phone.command("\u8fd4\u56de");
        toMenu();

        Phone.chooseEntry(6);
        waitFor("the credits", () -> page() != null && page().autoScroll);
        TextDialog credits = page();
        waitFor("the credits to scroll", () -> credits.lineShift < 0);
        tap(SELECT);
        // The credits scroll by themselves and ignore keys; the test then waits for them to return
        // to the menu on their own.
        assertTrue("keys leave the credits alone", Phone.current() == credits);
        toMenu();
    }
}
