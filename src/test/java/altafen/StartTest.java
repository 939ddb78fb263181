/*
 * Starts the application through the Phone harness and checks that startup leaves the title
 * MenuScreen showing, with texts, the stage table, pickups, player rectangles and tile buffers
 * already loaded before any input.
 */
package altafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.MenuScreen;

public class StartTest {

    @Test
    public void startShowsTheTitleMenuWithTextsLevelsAndTilesLoaded() {
        Application app = Phone.start();
        assertTrue(Phone.current() instanceof MenuScreen);
        assertEquals("\u6392\u884c\u699c", app.texts[8]);
        GameEngine game = Phone.game();
        assertEquals(3, game.stageTable[0][6]);
        assertEquals(1000, game.stageTable[0][4]);
        assertEquals(10, game.pickupsW0L0.length);
        assertEquals(1, game.player.rectTableW0L0.length);
        assertEquals(9, app.totalScore);
        // The tile buffers are static fields, so they are read through the GameEngine class rather
        // than the game instance.
        assertEquals(1, GameEngine.bufferW0L0[7][99]);
        assertEquals(1, GameEngine.bufferW3L3[7][21]);
        assertEquals(0, GameEngine.bufferW3L3[6][21]);
    }
}
