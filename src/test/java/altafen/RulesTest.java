/*
 * Tests the rules beneath the jobs directly. Private Application parsers are called by reflection
 * on a hand-built byte stream and on bundled tile data. It also checks the Q line breaks, the
 * dialog's width-based wrapping, and the engine's rules for charges, pickups, barriers and the
 * exit.
 */
package altafen;

import static altafen.Phone.KEY_1;
import static altafen.Phone.KEY_3;
import static altafen.Phone.LEFT;
import static altafen.Phone.RIGHT;
import static altafen.Phone.UP;
import static altafen.Phone.hold;
import static altafen.Phone.place;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

import unnamed.GameEngine;
import unnamed.TextDialog;

/** The rules the jobs rest on: parsing, text layout, and the engine's play rules. */
public class RulesTest {

    private Application app;

    @Before
    public void startPhone() {
        app = Phone.start();
    }

    /**
     * Invokes a private Application method on the running app by name and parameter types.
     */
    private Object call(String name, Class<?>[] types, Object... arguments) throws Exception {
        Method method = Application.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(app, arguments);
    }

    /**
     * Writes a part with all 18 counts zero, closed by the given end marker.
     */
    private static void emptyPart(DataOutputStream out, int end) throws IOException {
        out.write(new byte[18]);
        out.write(end);
    }

    /**
     * Writes a world trailer: entry stage, x and floor 240, then exit stage, x and floor 0.
     */
    private static void trailer(DataOutputStream out, int entryStage, int entryX, int exitStage, int exitX) throws IOException {
        out.writeByte(entryStage);
        out.writeShort(entryX);
        out.writeShort(240);
        out.writeByte(exitStage);
        out.writeShort(exitX);
        out.writeShort(0);
    }

    @Test
    public void readStageFillsEachWorldAndPartAndTheTrailer() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Eighteen per-part counts come first; those at 0, 13, 14 and 17 announce the records
        // written below.
        byte[] counts = new byte[18];
        counts[0] = 1;
        counts[13] = 2;
        counts[14] = 1;
        counts[17] = 1;
        out.write(counts);
        out.write(0);
        out.writeShort(100);
        for (int kind : new int[] { 6, 2, 6 }) {
            out.write(13);
            // x is 200 + 100 * kind, so the three records sit at 800, 400 and 800; the kind-2 one
            // becomes pickupsW0L0[1] with x 400.
            out.writeShort(200 + 100 * kind);
            out.writeShort(0);
            out.writeByte(kind);
        }
        // Record tag 253 supplies the 10 later found in the player's rectangle table.
        out.write(253);
        out.writeByte(10);
        out.writeShort(500);
        out.writeShort(100);
        out.writeByte(0);
        // 254 closes a part; after three empty parts, 255 closes world 0 and its trailer follows.
        out.write(254);
        emptyPart(out, 254);
        emptyPart(out, 254);
        emptyPart(out, 255);
        trailer(out, 1, 700, 2, 900);
        // Worlds 1 to 3 size the knights and illusions of each part by its place.
        for (int world = 1; world < 4; world++) {
            for (int part = 0; part < 4; part++) {
                byte[] sized = new byte[18];
                // Counts 12 and 16 are set to 4 * world + part + 1, e.g. 10 for world 2 part 1, so
                // each stage's knight and illusion arrays can be told apart.
                sized[12] = sized[16] = (byte) (4 * world + part + 1);
                out.write(sized);
                out.write(part < 3 ? 254 : 255);
            }
            trailer(out, 0, 300 + world, 0, 1000);
        }
        app.totalScore = 0;
        call("readStage", new Class<?>[] { DataInputStream.class, int.class, int.class },
                new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0, 0);

        GameEngine game = Phone.game();
        assertArrayEquals(new int[] { 79, 121, 100, 96, 124, 0 }, game.blocksW0L0[0]);
        assertEquals(3, game.pickupsW0L0.length);
        assertArrayEquals(new int[] { 400, 0, 1, 2, 415, 415, 20 }, game.pickupsW0L0[1]);
        assertEquals(10, game.player.rectTableW0L0[0][0]);
        assertEquals(0, game.pickupsW0L1.length);
        // These are the first seven values of world 0's row: the trailer's six fields, then 2 keys
        // to take.
        assertArrayEquals(new int[] { 1, 700, 240, 2, 900, 0, 2 }, java.util.Arrays.copyOf(game.stageTable[0], 7));
        assertEquals(2, game.stageTable[0][10]);
        // World 3's trailer wrote entry x 300 + 3.
        assertEquals(303, game.stageTable[3][1]);
        assertEquals(0, game.stageTable[3][6]);
        assertEquals(2, app.totalScore);
        for (int world = 1; world < 4; world++) {
            for (int stage = 0; stage < 4; stage++) {
                game.enterStageTiles(world, stage);
                assertEquals(4 * world + stage + 1, game.knights.length);
                assertEquals(4 * world + stage + 1, game.illusions.length);
            }
        }
    }

    @Test
    public void loadTileDataFillsTheBufferOfEachWorldStageAndRow() throws Exception {
        // A missing file returns false and leaves the buffers as they were, here with 1 at row 7,
        // column 0.
        assertFalse((Boolean) call("loadTileData", new Class<?>[] { String.class }, "/missing.bin"));
        assertEquals(1, GameEngine.bufferW0L0[7][0]);
        assertTrue((Boolean) call("loadTileData", new Class<?>[] { String.class }, "/tiles.bin"));
        assertEquals(0, GameEngine.bufferW0L0[0][99]);
        // The sampled cells of tiles.bin hold world * 32 + row * 4 + stage; world 2, row 5, stage
        // 1 gives 85.
        assertEquals(2 * 32 + 5 * 4 + 1, GameEngine.bufferW2L1[5][73]);
        assertEquals(3 * 32 + 7 * 4 + 3, GameEngine.bufferW3L3[7][21]);
        assertEquals(32 + 2, GameEngine.bufferW1L2[0][47]);
    }

    @Test
    public void textsBreakLinesAtQAndWrapToTheScreen() {
        // Each Q becomes a line break, and empty text stays empty.
        assertEquals("a\nb\n", Application.toMultiline("aQbQ"));
        assertEquals("", Application.toMultiline(""));

        TextDialog dialog = new TextDialog(app, Phone.game(), "", false, false, 2);
        StringBuffer longWord = new StringBuffer();
        // A word wider than 400 px cannot fit on one line and must be split.
        while (dialog.font.stringWidth(longWord.toString()) < 400) {
            longWord.append('w');
        }
        // The line numbers of the token lines go to fairyLine and healLine, and puttoLine stays -1
        // because no such token is given.
        dialog.splitLines("one two\ntoken_fairy\n" + longWord + "\ntoken_s_heal");
        assertEquals("one two ", new String(dialog.lines[0]));
        assertEquals(1, dialog.fairyLine);
        assertEquals(dialog.lines.length - 1, dialog.healLine);
        assertEquals(-1, dialog.puttoLine);
        Font font = Font.getFont(0, 0, 0);
        int pieces = 0;
        for (int i = 2; i < dialog.healLine; i++) {
            // Every piece of the split word fits within 156 px, and there must be at least three
            // pieces.
            assertTrue(font.charsWidth(dialog.lines[i], 0, dialog.lines[i].length) <= 156);
            pieces++;
        }
        assertTrue(pieces >= 3);
        assertFalse(dialog.loading);
    }

    @Test
    public void weaponsStayWithoutChargesAndHealingAtFullHealthCostsNothing() {
        GameEngine game = Phone.newGame();
        game.ammo = new int[6];
        game.weaponIndex = 2;
        // With no charges, KEY_1 leaves weapon 2 selected.
        Phone.holdFor(KEY_1, 600);
        assertEquals(2, game.weaponIndex);

        game.ammo[3] = 1;
        game.weaponIndex = 3;
        // At full health the heal weapon keeps its single charge.
        Phone.holdFor(KEY_3, 600);
        assertEquals(1, game.ammo[3]);
        assertEquals(100, GameEngine.health);
    }

    @Test
    public void pickupsNeedTheirWindowAndFloor() {
        GameEngine game = Phone.newGame();
        // Stepping to 1500 first; x 806 is outside the key's window and 795 inside, and a second
        // visit takes nothing.
        place(0, 1500, 0);
        place(0, 806, 0);
        assertEquals(3, game.stageTable[0][6]);
        place(0, 795, 0);
        assertEquals(2, game.stageTable[0][6]);
        place(0, 795, 0);
        assertEquals(2, game.stageTable[0][6]);
    }

    @Test
    public void walkingWrapsRightAndBarriersHoldOnlyTheirFloorFromBothSides() {
        GameEngine game = Phone.newGame();
        place(0, 5970, 0);
        hold(RIGHT, "the wrap past the stage end", () -> game.posX < 100);
        place(0, 3450, 0);
        // From the right, the barrier stops the player at 3406; on floor 240 it does not block.
        hold(LEFT, "the barrier from the right", () -> game.posX == 3406 && Phone.standsStill(game));
        place(0, 3350, 240);
        hold(RIGHT, "the upper floor past the barrier", () -> game.posX > 3420);
    }

    @Test
    public void theExitNeedsEveryKeyItsStageAndItsPlace() {
        GameEngine game = Phone.newGame();
        // Without the keys, the exit on stage 1 ignores UP; with them, x 1030 is too far and 1020
        // is close enough.
        place(1, 1000, 0);
        Phone.holdFor(UP, 600);
        assertEquals(0, game.state);
        Phone.takeKeys();
        place(1, 1030, 0);
        Phone.holdFor(UP, 600);
        assertEquals(0, game.state);
        place(1, 1020, 0);
        hold(UP, "the exit", () -> game.state == 26);
    }
}
