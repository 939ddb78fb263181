/*
 * Runs one full session and then a second start of the app. It fixes a rank of 7, submits a name
 * through the name form, switches sound off, picks difficulty 3 in the settings form and leaves
 * through title entry 7; a new Application must then bring back the difficulty, the sound flag and
 * the stored top name and key count.
 */
package altafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameEngine;

/** Job 17: Exit stores the ranking, sound flag and difficulty, and the next start reads them. */
public class ExitTest {

    @Test
    public void exitStoresTheSettingsThatTheNextStartReads() throws Exception {
        Application app = Phone.start();
        app.currentRank = 7;
        app.showNameForm();
        Phone.waitFor("the name form", () -> Phone.current() instanceof Form);
        ((TextField) ((Form) Phone.current()).get(0)).setString("Saved");
        Phone.command("\u63d0\u4ea4");
        Phone.waitFor("the ranking", () -> Phone.page() != null);
        Phone.tap(Phone.SELECT);
        app.soundOn = false;
        Phone.chooseEntry(4);
        Phone.waitFor("the settings form", () -> Phone.current() instanceof Form);
        ((ChoiceGroup) ((Form) Phone.current()).get(0)).setSelectedIndex(3, true);
        Phone.command("\u8fd4\u56de");
        Phone.chooseEntry(7);
        Phone.waitFor("the application to end", () -> MIDletBridge.getCurrentMIDlet() != app);

        // Zeroed first, so the check below passes only if constructing the next Application reads
        // the stored difficulty.
        GameEngine.difficulty = 0;
        Application next = new Application();
        assertNotSame(app, next);
        assertEquals(3, GameEngine.difficulty);
        assertFalse(next.soundOn);
        assertEquals("Saved", ((String[]) Phone.field(next, "names"))[0]);
        assertEquals(7, ((int[]) Phone.field(next, "levels"))[0]);
    }
}
