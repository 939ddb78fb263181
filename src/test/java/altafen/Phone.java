package altafen;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import unnamed.GameEngine;
import unnamed.MenuScreen;
import unnamed.TextDialog;

/**
 * Test harness: starts the MIDlet once per test class (each class runs in its own JVM) in
 * MicroEmulator without a screen, and sends input the way the emulator does, through the
 * display's event queue.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51, KEY_5 = 53;
    /** Colours of the placeholder art: menu.png, o.png and the full health bar v.png. */
    static final int MENU = 0xE6C878, HUD = 0xC8A03C, HEALTH = 0x28C828;

    static Application app;

    private Phone() {
    }

    static synchronized Application start() {
        if (app == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "altafen.Application" });
            app = (Application) MIDletBridge.getCurrentMIDlet();
            waitFor("the loaded title menu", () -> current() instanceof MenuScreen && app.gameCanvas != null
                    && game().stageTable[3][10] > 0 && pixel(110, 17) == MENU);
        }
        return app;
    }

    static GameEngine game() {
        return app.gameCanvas.game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    static Displayable current() {
        return app.display.getCurrent();
    }

    static TextDialog page() {
        return current() instanceof TextDialog ? (TextDialog) current() : null;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key; for screens that act on the press itself. */
    static void tap(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        sleep(100);
    }

    /** Holds a key until the condition holds; the game loop reads keys only once a frame. */
    static void hold(int key, String what, BooleanSupplier condition) {
        display().keyPressed(key);
        try {
            waitFor(what, condition);
        } finally {
            display().keyReleased(key);
        }
        sleep(150);
    }

    /** Holds a key for a while, for what must not happen. */
    static void holdFor(int key, long millis) {
        display().keyPressed(key);
        sleep(millis);
        display().keyReleased(key);
        sleep(150);
    }

    /** True when the player's x does not change over 400 ms. */
    static boolean standsStill(GameEngine game) {
        int x = game.posX;
        sleep(400);
        return game.posX == x;
    }

    /** Runs the current screen's command with the given label, as its soft key does. */
    static void command(String label) {
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                display().commandAction(command, current());
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current());
    }

    /** The colour at (x, y) of the current screen as it paints now. */
    static int pixel(int x, int y) {
        Image image = Image.createImage(176, 220);
        display().paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The selected title-menu entry: it is the one drawn 5 px further left. */
    static int selectedEntry() {
        for (int i = 0; i < 8; i++) {
            if (pixel(105, 17 + 19 * i) == MENU) {
                return i;
            }
        }
        return -1;
    }

    static void toTitleMenu() {
        if (!(current() instanceof MenuScreen)) {
            app.showMenu(true);
            waitFor("the title menu", () -> current() instanceof MenuScreen);
        }
    }

    static void chooseEntry(int entry) {
        toTitleMenu();
        while (selectedEntry() != entry) {
            tap(DOWN);
        }
        tap(SELECT);
    }

    /** Fresh level tables, as after a game over, then New game and the entry wipe played out. */
    static GameEngine newGame() {
        app.loadLevels();
        chooseEntry(0);
        waitFor("world 0 in play", () -> current() == app.gameCanvas && game().state == 0 && !app.gameCanvas.gridVisible5);
        return game();
    }

    /** Puts the player on a stage, x and floor of the current world between two frames. */
    static void place(int stage, int x, int y) {
        GameEngine game = game();
        waitFor("the player standing", () -> game.state == 0);
        if (game.stage != stage) {
            game.stage = stage;
            game.enterStageTiles(game.world, stage);
        }
        game.posX = x;
        game.posY = y;
        sleep(250);
    }

    /** Pauses the game and opens pause-menu entry n. */
    static void pauseEntry(int entry) {
        GameEngine game = game();
        if (!game.paused) {
            hold(RIGHT_SOFT, "the pause menu", () -> game.paused);
        }
        while (game.menuIndex != entry) {
            int next = (game.menuIndex + 1) % game.menuCount;
            hold(DOWN, "pause entry " + next, () -> game.menuIndex == next);
        }
        hold(SELECT, "pause page " + entry, () -> current() != app.gameCanvas);
    }

    /** Collects the current world's keys, placing the player beside each. */
    static void takeKeys() {
        GameEngine game = game();
        int world = game.world;
        int[][][] keys = { { { 0, 800, 0 }, { 0, 1500, 240 }, { 1, 600, 0 } }, { { 0, 600, 0 }, { 0, 1200, 240 } },
                { { 0, 500, 0 }, { 1, 700, 0 } }, { { 0, 500, 0 }, { 0, 1500, 240 } } };
        for (int[] key : keys[world]) {
            int left = game.stageTable[world][6];
            place(key[0], key[1], key[2]);
            waitFor("key taken", () -> game.stageTable[world][6] == left - 1);
        }
    }

    /** Takes the world's keys and its exit; before world 3, closes the next world's notice box. */
    static void finishWorld() {
        GameEngine game = game();
        int world = game.world;
        takeKeys();
        place(game.stageTable[world][3], game.stageTable[world][4], game.stageTable[world][5]);
        hold(UP, "the exit", () -> game.state == 26);
        if (world < 3) {
            waitFor("world " + (world + 1), () -> game.world == world + 1 && game.state == 26);
            hold(KEY_5, "the notice box closed", () -> !app.gameCanvas.showDialog && !app.gameCanvas.showInfo
                    && !app.gameCanvas.showWarning);
            waitFor("world " + (world + 1) + " in play", () -> game.state == 0);
        }
    }

    /** Pause menu, exit page, yes: the title menu once the game loop has ended. */
    static void exitToTitle() {
        pauseEntry(6);
        tap(LEFT_SOFT);
        waitFor("the title menu with the game stopped", () -> current() instanceof MenuScreen && !game().loopThread.isAlive());
    }

    /** Record 1 of a record store, or null when the store is missing. */
    static byte[] record(String store) throws Exception {
        RecordStore records;
        try {
            records = RecordStore.openRecordStore(store, false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        try {
            return records.getRecord(1);
        } finally {
            records.closeRecordStore();
        }
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
