/*
 * Plays a new game of world 0 through the Phone harness, reading the engine's public fields
 * between frames. It covers the entry wipe and HUD, walking and its wrap, the doors, gates, pads,
 * holes, switch, rope and ladder of stage 0, pickups, weapons, and hazards along with what
 * prevents their damage. place jumps the player to a spot, and hold keeps a key down until the
 * engine shows the expected result.
 */
package altafen;

import static altafen.Phone.DOWN;
import static altafen.Phone.KEY_0;
import static altafen.Phone.KEY_1;
import static altafen.Phone.KEY_3;
import static altafen.Phone.KEY_5;
import static altafen.Phone.LEFT;
import static altafen.Phone.RIGHT;
import static altafen.Phone.UP;
import static altafen.Phone.hold;
import static altafen.Phone.place;
import static altafen.Phone.sleep;
import static altafen.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import unnamed.GameEngine;

/** Jobs 3 to 8: a new game of world 0 and what the player meets in it. */
public class PlayTest {

    private Application app;

    @Before
    public void startPhone() {
        app = Phone.start();
    }

    @Test
    public void newGameStartsWorldZeroWithHudAndWipe() {
        Phone.chooseEntry(0);
        waitFor("the game canvas", () -> Phone.current() == app.gameCanvas);
        GameEngine game = Phone.game();
        assertEquals(0, game.world);
        assertEquals(300, game.posX);
        // State 26 is the wipe that opens a world; state 0 is ordinary play.
        assertEquals("the entry wipe", 26, game.state);
        waitFor("the wipe to clear", () -> game.state == 0 && !app.gameCanvas.gridVisible5);
        assertEquals(0, game.stage);
        assertEquals(0, game.posY);
        // health bar, weapon ring and the three key slots, painted as the display paints them
        waitFor("the HUD", () -> Phone.pixel(20, 10) == Phone.HEALTH && Phone.pixel(163, 9) == Phone.HUD
                && Phone.pixel(64, 8) == Phone.HUD && Phone.pixel(82, 8) == Phone.HUD);
    }

    @Test
    public void walkingMovesWrapsAndStopsAtBarriers() {
        GameEngine game = Phone.newGame();
        hold(RIGHT, "a walk right", () -> game.posX >= 400);
        // Steps keep x on multiples of 10, starting from 300.
        assertEquals(0, game.posX % 10);
        place(0, 30, 0);
        // The stage wraps: walking left from x 30 ends up beyond x 5900.
        hold(LEFT, "the wrap past the stage start", () -> game.posX > 5900);
        place(0, 3350, 0);
        // Approached from the left on floor 0, the barrier stops the player at x 3390.
        hold(RIGHT, "the barrier", () -> game.posX == 3390 && Phone.standsStill(game));
    }

    @Test
    public void doorsGatesBlocksPadsHolesSwitchesRopesAndLadders() {
        GameEngine game = Phone.newGame();
        place(0, 1000, 0);
        // Each passage sets both floor and x: the door at 1000 leads to x 1240 on floor 240, and
        // the door down at 1400 leads to x 1160 on floor 0.
        hold(UP, "the door up", () -> game.posY == 240 && game.state == 0);
        assertEquals(1240, game.posX);
        place(0, 1400, 240);
        hold(DOWN, "the door down", () -> game.posY == 0 && game.state == 0);
        assertEquals(1160, game.posX);
        place(0, 1700, 240);
        hold(DOWN, "the block", () -> game.posY == 0 && game.state == 0);
        place(0, 2200, 0);
        hold(UP, "the gate up", () -> game.posY == 240 && game.state == 0);
        assertEquals(1960, game.posX);
        place(0, 2500, 0);
        hold(UP, "the jump pad", () -> game.posY == 240 && game.state == 0);
        assertEquals(2800, game.posX);
        place(0, 2960, 240);
        hold(RIGHT, "the fall through the hole", () -> game.posY == 0);
        waitFor("the landing", () -> game.state == 0);

        place(0, 5500, 0);
        // Before the switch is used the rope does nothing, so the player stays on stage 0.
        Phone.holdFor(DOWN, 1500);
        assertEquals("the rope is not yet enabled", 0, game.stage);
        assertEquals(0, game.state);
        place(0, 3300, 0);
        hold(UP, "the switch", () -> game.switches[0][4] == 1);
        // Throwing the switch also clears barriers[0][6].
        assertEquals(0, game.barriers[0][6]);
        place(0, 5500, 0);
        hold(DOWN, "the rope", () -> game.stage == 1 && game.state == 0);
        assertEquals(300, game.posX);
        place(1, 200, 0);
        hold(UP, "the ladder", () -> game.stage == 0 && game.state == 0);
        assertEquals(5400, game.posX);
    }

    @Test
    public void pickupsAddChargesKeysAndRank() {
        GameEngine game = Phone.newGame();
        hold(RIGHT, "the pickups", () -> game.posX >= 810);
        // These are the charges per weapon slot after walking over the pickups up to x 810.
        assertArrayEquals(new int[] { 2, 2, 2, 4, 1, 1 }, game.ammo);
        assertEquals(1, game.keyCountA);
        assertEquals(1, game.keyCountB);
        assertEquals(2, game.stageTable[0][6]);
        // Taking one key of each kind leaves 2 of world 0's keys and gives a rank of 1.
        assertEquals(1, app.currentRank);
    }

    @Test
    public void weaponsCycleHealHoldTheirEffectAndFire() {
        GameEngine game = Phone.newGame();
        hold(KEY_1, "the next weapon", () -> game.weaponIndex == 1);
        hold(KEY_1, "the heal weapon", () -> game.weaponIndex == 3);
        GameEngine.health = 95;
        // Healing from 95 stops at 100, and the heal weapon's charges read 2 afterwards.
        hold(KEY_3, "the heal", () -> GameEngine.health == 100);
        assertEquals(2, game.ammo[3]);

        place(0, 3200, 0);
        // direction 3 faces the barrier ahead, so the shot must end short of x 3440.
        game.player.direction = 3;
        hold(KEY_5, "a shot", () -> game.shoots[0][2] > 0);
        waitFor("the barrier to stop the shot", () -> game.shoots[0][2] == 0);
        assertTrue(game.shoots[0][0] < 3440);

        game.weaponIndex = 0;
        // Weapon 0 spends its charge, leaving ammo[0] at 0, and lifts the barrier that the walk
        // below then passes.
        hold(KEY_3, "the barrier weapon", () -> game.shotCooldown > 0);
        assertEquals(0, game.ammo[0]);
        place(0, 3350, 0);
        hold(RIGHT, "the walk through the lifted barrier", () -> game.posX > 3420);

        // Holding 0 clears powerFlags.
        hold(KEY_0, "the power flags", () -> game.powerFlags == 0);
    }

    @Test
    public void hazardsCostHealthUnlessPreventedAndKeysReleaseHiddenObjects() {
        GameEngine game = Phone.newGame();
        hold(RIGHT, "the pickups", () -> game.posX >= 760);
        // Hazard spots are given by x; x 1500 serves as a spot away from them between checks.
        int[][] spots = { { 3700, 2 }, { 4000, 1 }, { 4300, 1 }, { 4650, 1 } };
        for (int[] spot : spots) {
            GameEngine.health = 100;
            place(0, spot[0], 0);
            waitFor("damage at " + spot[0], () -> GameEngine.health < 100);
            place(0, 1500, 0);
        }
        // Neither the noDamage flag nor the shield weapon 4 lets the hazard at 3700 lower health
        // over 2.5 s.
        game.noDamage = true;
        GameEngine.health = 100;
        place(0, 3700, 0);
        sleep(2500);
        assertEquals(100, GameEngine.health);
        game.noDamage = false;
        place(0, 1500, 0);
        game.weaponIndex = 4;
        hold(KEY_3, "the shield weapon", () -> game.shotCooldown > 0);
        place(0, 3700, 0);
        sleep(2500);
        assertEquals(100, GameEngine.health);

        place(0, 5100, 0);
        // Direction 2 aims at the hidden object and direction 3 at the illusion. Releasing each
        // leaves the key count of its kind at 0, the one key having been taken earlier.
        game.player.direction = 2;
        fireUntil(game, () -> game.hiddenObjects[0][2] == -1);
        assertEquals(0, game.keyCountA);
        game.player.direction = 3;
        fireUntil(game, () -> game.illusions[0][2] == -1);
        assertEquals(0, game.keyCountB);
    }

    /**
     * Fires until hit holds. Each round holds 5 until any of the three shot slots is active, then
     * waits until all three are clear, and the loop fails after 60 s.
     */
    private static void fireUntil(GameEngine game, java.util.function.BooleanSupplier hit) {
        long end = System.currentTimeMillis() + 60000L;
        while (!hit.getAsBoolean()) {
            assertTrue("no hit", System.currentTimeMillis() < end);
            hold(KEY_5, "a shot", () -> game.shoots[0][2] > 0 || game.shoots[1][2] > 0 || game.shoots[2][2] > 0);
            waitFor("the shot to end", () -> game.shoots[0][2] == 0 && game.shoots[1][2] == 0 && game.shoots[2][2] == 0);
        }
    }
}
