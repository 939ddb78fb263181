package altafen;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import unnamed.GameEngine;
import unnamed.MenuScreen;

/**
 * Test harness: starts the MIDlet once per JVM in MicroEmulator without a screen and sends it
 * input the way the emulator does, through the display's event queue.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static Application app;

    private Phone() {
    }

    static synchronized Application start() {
        if (app == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "altafen.Application" });
            app = (Application) MIDletBridge.getCurrentMIDlet();
            waitFor("the loaded title menu", () -> app.display.getCurrent() instanceof MenuScreen
                    && app.gameCanvas != null && app.gameCanvas.game.stageTable[3][10] > 0);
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

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000L;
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

    /** Presses and releases a key on the current screen. */
    static void tap(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        display().serviceRepaints();
    }

    static void press(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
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
}
