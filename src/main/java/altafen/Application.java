/*
 * Runs the game's MIDlet shell. A worker thread shows an intro slideshow once, then the menu, then
 * loads images, tile buffers and level tables into a GameEngine, and reveals the menu only when
 * loading is done. Level parsing walks one resource recursively: it fills the engine's working
 * arrays for each part and hands them to per-world, per-part fields through loadStageData. A
 * five-entry high-score table lives in parallel arrays kept sorted by key count and then time; it
 * is read from the "staffdata" record store in the constructor and written back on destroy. Game
 * progress goes to a separate "gamedata" store, and commands from the name, settings and cheat
 * forms all arrive at commandAction.
 */
package altafen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.GameEngine;
import unnamed.MenuScreen;
import unnamed.OverlayCanvas;
import unnamed.SceneRenderer;
import unnamed.SlideshowCanvas;
import unnamed.TextDialog;

public class Application extends MIDlet implements CommandListener, Runnable
{
        /**
         * run shows the intro slideshow only while this is true and clears it after that pass, so
         * a later call to run goes straight to the menu and the loading steps.
         */
        private boolean firstRun = true;

        /**
         * Labelled from texts[0] in the constructor, so loadLanguage must run first. It returns to
         * previousScreen, or to a visible menu when previousScreen is null, and then drops both
         * forms.
         */
        private Command resumeCommand;

        /**
         * Attached only to the name form. It stores the entered name in the high-score table
         * through insertRecord and then shows the ranking with return mode 3.
         */
        private Command submitCommand;

        /**
         * Attached only to the settings form built by showSettings. It applies the chosen
         * difficulty, rescales health to match, and goes back to the screen that was current when
         * the form opened.
         */
        private Command backCommand;

        /**
         * When this command arrives, commandAction applies the cheat choices and fields below to
         * the engine and switches back to the game canvas.
         */
        private Command okCommand = new Command("OK", Command.SCREEN, 1);

        /**
         * Its selected index is used both as the stage argument of enterStageTiles and as the new
         * game.stage, so it must index a valid stage of the current world.
         */
        private ChoiceGroup stageChoice;

        /**
         * Index 0 sets game.posY to 240; any other selection sets it to 0.
         */
        private ChoiceGroup musicChoice;

        private ChoiceGroup lifeChoice;

        private ChoiceGroup cheatFlagChoice;

        /**
         * Item 0 clears every type-6 pickup of the current world. Item 1 restores one cleared
         * type-6 pickup, but only while stageTable[world][10] exceeds stageTable[world][6].
         */
        private ChoiceGroup cheatChoice;

        /**
         * Parsed as an integer and reduced modulo GameEngine.wrapWidths[game.stage] into
         * game.posX. Text that does not parse stops the whole bonus block at that point.
         */
        private TextField stageField;

        /**
         * Parsed as an integer and added to every entry of game.ammo, not to a single value.
         */
        private TextField healthField;

        /**
         * Parsed value is added to game.keyCountA.
         */
        private TextField goldField;

        /**
         * Parsed value is added to game.keyCountB.
         */
        private TextField scoreField;

        /**
         * Compared with game.player.cacheWidth. The player's cache is resized only when the two
         * differ.
         */
        private ChoiceGroup speedChoice;

        /**
         * Built fresh by each showSettings call. clearForms sets it and its choice group to null
         * after resume or back.
         */
        private Form cheatForm;

        private Form nameForm;

        /**
         * insertRecord reads this field, so submitCommand must be handled before clearForms sets
         * it to null.
         */
        private TextField nameField;

        private ChoiceGroup difficultyChoice;

        /**
         * Written by saveRecords directly after the five high-score entries and read back at the
         * same position by loadRecords.
         */
        public boolean soundOn = true;

        public OverlayCanvas gameCanvas;

        /**
         * Non-null while the menu is in use. startGame sets it to null so it can be collected, and
         * startApp treats a null menu together with a null engine as a first launch.
         */
        public MenuScreen menuCanvas;

        /**
         * Every show method replaces this with a new TextDialog, so only the most recent dialog is
         * reachable from here.
         */
        public TextDialog messageCanvas;

        public Display display;

        private GameEngine game;

        /**
         * Captured by showSettings before it switches screens. Resume and back return to it; if it
         * is still null, resume falls back to the menu.
         */
        private Displayable previousScreen = null;

        /**
         * Run times in milliseconds for the five table entries, where index 0 is the best entry.
         * appendRecord prints them as whole minutes.
         */
        private long[] times;

        /**
         * Key counts for the five entries. The table is ordered by these first, higher first, with
         * times breaking ties.
         */
        private int[] levels;

        /**
         * Player names for the five entries. They default to three dashes and are stored with
         * writeUTF.
         */
        private String[] names;

        /**
         * Six-bit cheat markers for each entry, built in insertRecord and printed by appendRecord
         * as plus and minus signs.
         */
        private char[] flags;
       
        /**
         * When true, startGame resets the engine and restores progress through loadGame; otherwise
         * it starts from world 0.
         */
        public boolean hasSave = false;

        /**
         * Set by startGame when play begins. checkNewRecord and insertRecord subtract it from
         * currentTime to get the run length.
         */
        public long startTime;

        public long currentTime;

        /**
         * Time carried over from earlier sessions. loadGame restores it from the save, and
         * insertRecord and saveGame add it to the current session's time.
         */
        public long pausedTime;

        /**
         * submitCommand and backCommand are ignored until more than 500 ms have passed since this
         * moment. checkNewRecord sets it right before the name form appears.
         */
        public long lastCommandTime = 0L;

        /**
         * The 39 strings from the language resource, in file order. Menus, dialogs and form labels
         * index into it directly.
         */
        public String[] texts;

        /**
         * Number of type-13 records counted over the parts of the world being parsed. When part 3
         * is stored, it moves into stageTable[world][6] and totalScore and is then reset.
         */
        private int pendingScore;

        /**
         * The current run's key count, compared against levels. insertRecord uses it as the carry
         * while shifting entries down, so afterwards it holds the key count of the entry that was
         * pushed down.
         */
        public int currentRank = 0;

        /**
         * Sum of every world's key count from the last loadLevels. appendRecord prints the first
         * result line for an entry whose stored key count exceeds this sum.
         */
        public int totalScore = 0;

        /**
         * When true, appendRecord adds the six-sign cheat marker line under each name.
         */
        public boolean cheatEnabled = false;

        public static boolean initialized = false;

        public Application()
        {
            // All four arrays must exist before loadRecords, because setDefaultRecords writes all
            // five slots of each one.
            times = new long[5];
            flags = new char[5];
            levels = new int[5];
            names = new String[5];

            // Records load before the language file; the commands are built only after texts
            // exists, since two of their labels come from it.
            loadRecords();
            loadLanguage();

            // If loadLanguage stopped early, these entries may be null.
            resumeCommand = new Command(this.texts[0], Command.BACK, 1);
            submitCommand = new Command(this.texts[1], Command.SCREEN, 1);
            backCommand = new Command("\u8fd4\u56de", Command.SCREEN, 1);
        }

        public final void startApp()
        {
            // The display is fetched on every start, but the loading thread starts only when
            // neither the menu nor the engine exists. That makes it a first-launch step, and a
            // resume after a pause does not reload.
            display = Display.getDisplay(this);
 		  if (menuCanvas == null && game == null)
	            	startThread();
        }

        public final void startThread()
        {
            // run executes on its own thread, so the slideshow, sleeps and resource loading do not
            // block the caller of startApp.
            Thread thread = new Thread(this);
            thread.start();
        }

        private final void loadImages()
        {
            // Garbage is collected first so the ten images have the most free heap. If any image
            // fails, the catch ends the sequence: that image and every later one in the list stay
            // unassigned, and no error is shown.
            System.gc();

            try {
                SceneRenderer.hudSprite = Image.createImage("/res/o.png");
                SceneRenderer.playerSprite = Image.createImage("/res/w.png");
                SceneRenderer.tileSprite = Image.createImage("/res/t.png");
                SceneRenderer.knightSprite = Image.createImage("/res/k.png");
                SceneRenderer.puttoSprite = Image.createImage("/res/p.png");
                SceneRenderer.fairySprite = Image.createImage("/res/f.png");
                SceneRenderer.frameSprite = Image.createImage("/res/ib.png");
                SceneRenderer.barFullSprite = Image.createImage("/res/v.png");
                SceneRenderer.barEmptySprite = Image.createImage("/res/vv.png");
                SceneRenderer.backgroundSprite = Image.createImage("/res/h.png");
            }
            catch (Throwable ignored)
            {
            }
        }

        public final void run()
        {
            if (this.firstRun)
            {
                // The slideshow is made current and full screen, then its run method is called
                // directly, so this thread waits until the slideshow finishes.
                SlideshowCanvas slideshow = new SlideshowCanvas();
                this.display.setCurrent(slideshow);
                OverlayCanvas.setFullScreen(slideshow);

                slideshow.run();

                System.gc();
                this.firstRun = false;
            }

            // The menu is shown with its items hidden, so nothing can be chosen while the engine
            // and levels are still loading below.
            showMenu(false);

            try {
                // Holds the hidden menu on screen for half a second before the heavy loading
                // starts.
                Thread.sleep(500L);
            } catch (InterruptedException interrupted) {
                interrupted.printStackTrace();
            }

            loadImages();

            // The engine and its canvas reference each other, so setCanvas must follow the canvas
            // constructor before anything draws.
            game = new GameEngine(this);
            gameCanvas = new OverlayCanvas(this, game);
            game.setCanvas(gameCanvas);

            // The player must exist before loadLevels, because parsing writes player.labelList and
            // reads player.spriteRectTable.
            game.createPlayer();

            game.setSelection(game.menuTarget, game.menuTarget);

            // Tile buffers load before the level tables. Its boolean result is not checked, so a
            // missing or short tile resource does not stop startup.
            loadTileData("/res/s.bin");
            loadLevels();

            // startGame sets menuCanvas to null, so the menu is shown again only if it still
            // exists.
            if (menuCanvas != null)
            {
                menuCanvas.setMenuVisible(true);
            }
        }

        public final void startGame()
        {
            game.paused = false;
            // Unpauses and resets the menu index before the stage is entered, so the canvas does
            // not open in a paused state.
            game.menuIndex = 0;

            if (this.hasSave)
            {
                // resetGame runs before loadGame, so the restored world, key counts, ammo,
                // currentRank and pausedTime overwrite fresh values and not leftovers. On a new
                // game only the world is reset here, and pausedTime keeps its previous value.
                game.resetGame();
                loadGame();
            }
            else {
                game.world = 0;
            }

            // The stage starts before startTime is taken, so time spent entering the stage is not
            // counted in the run length.
            game.startStage(game.world);
            OverlayCanvas.setFullScreen(this.gameCanvas);
            this.display.setCurrent(this.gameCanvas);
            game.setSelection(game.menuAction, (byte) 1);

            this.startTime = System.currentTimeMillis();
            // Setting the menu to null makes it collectable and also makes run's final step skip
            // re-showing the menu.
            this.menuCanvas = null;

            System.gc();
        }

        public final void showMenu(boolean visible)
        {
            // The menu is created once and reused; only its visibility flag changes between calls.
            if (this.menuCanvas == null)
            {
                this.menuCanvas = new MenuScreen(this);
            }

            this.menuCanvas.setMenuVisible(visible);
            this.display.setCurrent(this.menuCanvas);
            OverlayCanvas.setFullScreen(this.menuCanvas);
        }

        public final void commandAction(Command command, Displayable displayable)
        {
            if (command == this.resumeCommand)
            {
                // With no screen recorded, resume lands on a visible menu.
                if (this.previousScreen == null) {
                    showMenu(true);
                    this.menuCanvas.setMenuVisible(true);
                }
                else {
                    this.display.setCurrent(this.previousScreen);
                }

                // Both forms are set to null whichever screen was restored.
                clearForms();

                // Returning to the game canvas repaints it and waits for the paint at once, so it
                // does not show a stale frame.
                if (previousScreen == gameCanvas) {
                	gameCanvas.repaint();
                	gameCanvas.serviceRepaints();
                }
            }

            else if ((command == this.submitCommand) && (System.currentTimeMillis() - this.lastCommandTime > 500L))
            {
                // insertRecord must run before any clearForms call, because it reads the name
                // field's text.
                insertRecord();
                showRanking(3);
            }

            else if ((command == this.backCommand) && (System.currentTimeMillis() - this.lastCommandTime > 500L))
            {
                int previousDifficulty = GameEngine.difficulty;
                GameEngine.difficulty = this.difficultyChoice.getSelectedIndex();
                // Health is rescaled by the ratio of the new limit to the old one, multiplying
                // before dividing so that integer division loses as little as possible. With
                // limits 100 and 50, health 80 becomes 80 * 50 / 100 = 40.
                GameEngine.health = GameEngine.health * GameEngine.healthLimits[GameEngine.difficulty] / GameEngine.healthLimits[previousDifficulty];

                String code = "";

                // Cheat codes are recognised by the sum of their characters
                if (code.startsWith("kisember-")) {
                    int value = 0;

                    for (int info = 0; info < code.length(); info++) {
                        value += code.charAt(info);
                    }

                    switch (value) {
                    case 1110:
                        game.increaseStage();

                        break;
                    case 1226:
                        game.dropToFloor();

                        break;
                    case 1239:
                        game.decreaseStage();

                        break;
                    case 1310:
                        game.raiseToTop();

                        break;
                    case 1534:
                        this.cheatEnabled = !this.cheatEnabled;

                        break;
                    case 1538:
                        game.toggleInvulnerable();

                        break;
                    case 1876:
                        game.addAmmo();

                        break;
                    case 2081:
                        game.resetSpecialItems();

                        break;
                    case 2182:
                        game.toggleNoDamage();
                    }
                }

                // previousScreen was captured when showSettings opened this form.
                this.display.setCurrent(this.previousScreen);

                clearForms();
            } else if (command == this.okCommand)
            {
                // enterStageTiles receives the selected index before game.stage is updated, so it
                // sees the world and the new stage index explicitly, not through game.stage.
                game.enterStageTiles(game.world, this.stageChoice.getSelectedIndex());
                game.stage = this.stageChoice.getSelectedIndex();
                this.lifeChoice.getSelectedIndex();

                if (this.musicChoice.getSelectedIndex() == 0)
                    game.posY = 240;
                else {
                	game.posY = 0 ;
                }

                this.cheatFlagChoice.isSelected(0);
                this.cheatFlagChoice.isSelected(1);
                this.cheatFlagChoice.isSelected(2);
                this.cheatFlagChoice.isSelected(3);

                // Clearing sets the world's key counter (stageTable column 6) to zero and sets
                // column 2 to 0 for every pickup of type 6 (column 3) in all four parts of the
                // current world. readTreasures sets column 2 to 1 at parse time.
                if (this.cheatChoice.isSelected(0)) {
                    game.stageTable[game.world][6] = 0;

                    switch (game.world) {
                    case 0:
                        for (int info = 0; info < game.pickupsW0L0.length; info++)
                            if (game.pickupsW0L0[info][3] == 6) {
                                game.pickupsW0L0[info][2] = 0;
                            }
                        for (int info = 0; info < game.pickupsW0L1.length; info++)
                            if (game.pickupsW0L1[info][3] == 6) {
                                game.pickupsW0L1[info][2] = 0;
                            }
                        for (int info = 0; info < game.pickupsW0L2.length; info++)
                            if (game.pickupsW0L2[info][3] == 6) {
                                game.pickupsW0L2[info][2] = 0;
                            }
                        for (int info= 0; info < game.pickupsW0L3.length; info++) {
                            if (game.pickupsW0L3[info][3] == 6) {
                                game.pickupsW0L3[info][2] = 0;
                            }
                        }
                        break;
                    case 1:
                        for (int i = 0; i < game.pickupsW1L0.length; i++)
                            if (game.pickupsW1L0[i][3] == 6) {
                                game.pickupsW1L0[i][2] = 0;
                            }
                        for (int i = 0; i < game.pickupsW1L1.length; i++)
                            if (game.pickupsW1L1[i][3] == 6) {
                                game.pickupsW1L1[i][2] = 0;
                            }
                        for (int i = 0; i < game.pickupsW1L2.length; i++)
                            if (game.pickupsW1L2[i][3] == 6) {
                                game.pickupsW1L2[i][2] = 0;
                            }
                        for (int i = 0; i < game.pickupsW1L3.length; i++) {
                            if (game.pickupsW1L3[i][3] == 6) {
                                game.pickupsW1L3[i][2] = 0;
                            }
                        }
                        break;
                    case 2:
                        for (int info = 0; info < game.pickupsW2L0.length; info++)
                            if (game.pickupsW2L0[info][3] == 6) {
                                game.pickupsW2L0[info][2] = 0;
                            }
                        for (int info = 0; info < game.pickupsW2L1.length; info++)
                            if (game.pickupsW2L1[info][3] == 6) {
                                game.pickupsW2L1[info][2] = 0;
                            }
                        for (int info = 0; info < game.pickupsW2L2.length; info++)
                            if (game.pickupsW2L2[info][3] == 6) {
                                game.pickupsW2L2[info][2] = 0;
                            }
                        for (int info= 0; info < game.pickupsW2L3.length; info++) {
                            if (game.pickupsW2L3[info][3] == 6) {
                                game.pickupsW2L3[info][2] = 0;
                            }
                        }
                        break;
                    case 3:
                        for (int info = 0; info < game.pickupsW3L0.length; info++)
                            if (game.pickupsW3L0[info][3] == 6) {
                                game.pickupsW3L0[info][2] = 0;
                            }
                        for (int info = 0; info < game.pickupsW3L1.length; info++)
                            if (game.pickupsW3L1[info][3] == 6) {
                                game.pickupsW3L1[info][2] = 0;
                            }
                        for (int info = 0; info < game.pickupsW3L2.length; info++)
                            if (game.pickupsW3L2[info][3] == 6) {
                                game.pickupsW3L2[info][2] = 0;
                            }
                        for (int info= 0; info < game.pickupsW3L3.length; info++) {
                            if (game.pickupsW3L3[info][3] == 6) {
                                game.pickupsW3L3[info][2] = 0;
                            }
                        }
                        break;
                    }
                }

                // Runs only while the world's parsed key total (column 10) is positive and above
                // the current counter (column 6). With total 5 and counter 3, one pickup is
                // restored and the counter becomes 4.
                if ((this.cheatChoice.isSelected(1)) && ((game.stageTable[game.world][10] - game.stageTable[game.world][6]) > 0)
                    && (game.stageTable[game.world][10] > 0)) {
                	boolean found = false;

                    switch (game.world) {
                    case 0:
                        // The found flag makes the scan stop after the first type-6 pickup whose
                        // column 2 is 0, searching part 0 through part 3 in order. Later matches
                        // stay cleared.
                        for (int i = 0; (!found) && (i < game.pickupsW0L0.length); i++) {
                            if ((game.pickupsW0L0[i][3] == 6) && (game.pickupsW0L0[i][2] == 0)) {
                                game.pickupsW0L0[i][2] = 1;
                                found = true;
                            }
                        }
                        for (int i = 0; (!found) && (i < game.pickupsW0L1.length); i++) {
                            if ((game.pickupsW0L1[i][3] == 6) && (game.pickupsW0L1[i][2] == 0)) {
                                game.pickupsW0L1[i][2] = 1;
                                found = true;
                            }
                        }
                        for (int i = 0; (!found) && (i < game.pickupsW0L2.length); i++) {
                            if ((game.pickupsW0L2[i][3] == 6) && (game.pickupsW0L2[i][2] == 0)) {
                                game.pickupsW0L2[i][2] = 1;
                                found = true;
                            }
                        }
                        for (int i = 0; (!found) && (i < game.pickupsW0L3.length); i++) {
                            if ((game.pickupsW0L3[i][3] == 6) && (game.pickupsW0L3[i][2] == 0)) {
                                game.pickupsW0L3[i][2] = 1;
                                found = true;
                            }
                        }
                        break;
                    case 1:
                        for (int i = 0; (!found) && (i < game.pickupsW1L0.length); i++) {
                            if ((game.pickupsW1L0[i][3] == 6) && (game.pickupsW1L0[i][2] == 0)) {
                                game.pickupsW1L0[i][2] = 1;
                                found = true;
                            }
                        }
                        for (int i = 0; (!found) && (i < game.pickupsW1L1.length); i++) {
                            if ((game.pickupsW1L1[i][3] == 6) && (game.pickupsW1L1[i][2] == 0)) {
                                game.pickupsW1L1[i][2] = 1;
                                found = true;
                            }
                        }
                        for (int i = 0; (!found) && (i < game.pickupsW1L2.length); i++) {
                            if ((game.pickupsW1L2[i][3] == 6) && (game.pickupsW1L2[i][2] == 0)) {
                                game.pickupsW1L2[i][2] = 1;
                                found = true;
                            }
                        }
                        for (int i = 0; (!found) && (i < game.pickupsW1L3.length); i++) {
                            if ((game.pickupsW1L3[i][3] == 6) && (game.pickupsW1L3[i][2] == 0)) {
                                game.pickupsW1L3[i][2] = 1;
                                found = true;
                            }
                        }
                        break;
                    case 2:
                        for (int i = 0; (!found) && (i < game.pickupsW2L0.length); i++) {
                            if ((game.pickupsW2L0[i][3] == 6) && (game.pickupsW2L0[i][2] == 0)) {
                                game.pickupsW2L0[i][2] = 1;
                                found = true;
                            }
                        }
                        for (int i = 0; (!found) && (i < game.pickupsW2L1.length); i++) {
                            if ((game.pickupsW2L1[i][3] == 6) && (game.pickupsW2L1[i][2] == 0)) {
                                game.pickupsW2L1[i][2] = 1;
                                found = true;
                            }
                        }
                        for (int i = 0; (!found) && (i < game.pickupsW2L2.length); i++) {
                            if ((game.pickupsW2L2[i][3] == 6) && (game.pickupsW2L2[i][2] == 0)) {
                                game.pickupsW2L2[i][2] = 1;
                                found = true;
                            }
                        }
                        for (int i = 0; (!found) && (i < game.pickupsW2L3.length); i++) {
                            if ((game.pickupsW2L3[i][3] == 6) && (game.pickupsW2L3[i][2] == 0)) {
                                game.pickupsW2L3[i][2] = 1;
                                found = true;
                            }
                        }
                        break;
                    case 3:
                        for (int i = 0; (!found) && (i < game.pickupsW3L0.length); i++) {
                            if ((game.pickupsW3L0[i][3] == 6) && (game.pickupsW3L0[i][2] == 0)) {
                                game.pickupsW3L0[i][2] = 1;
                                found = true;
                            }
                        }
                        for (int i = 0; (!found) && (i < game.pickupsW3L1.length); i++) {
                            if ((game.pickupsW3L1[i][3] == 6) && (game.pickupsW3L1[i][2] == 0)) {
                                game.pickupsW3L1[i][2] = 1;
                                found = true;
                            }
                        }
                        for (int i = 0; (!found) && (i < game.pickupsW3L2.length); i++) {
                            if ((game.pickupsW3L2[i][3] == 6) && (game.pickupsW3L2[i][2] == 0)) {
                                game.pickupsW3L2[i][2] = 1;
                                found = true;
                            }
                        }
                        for (int i = 0; (!found) && (i < game.pickupsW3L3.length); i++) {
                            if ((game.pickupsW3L3[i][3] == 6) && (game.pickupsW3L3[i][2] == 0)) {
                                game.pickupsW3L3[i][2] = 1;
                                found = true;
                            }
                        }
                        break;
                    }
                    game.stageTable[game.world][6] += 1;
                }

                try {
                    // game.stage was set just above, so the modulo uses the new stage's wrap
                    // width. A width of 800 turns input 1000 into 200, and a negative input gives
                    // a negative remainder.
                    int position = Integer.parseInt(this.stageField.getString()) % GameEngine.wrapWidths[game.stage];
                    game.posX = position;
                    int healthBonus = Integer.parseInt(this.healthField.getString());

                    for (int i = 0; i < game.ammo.length; i++) {
                        game.ammo[i] += healthBonus;
                    }

                    int goldBonus = Integer.parseInt(this.goldField.getString());
                    game.keyCountA += goldBonus;
                    int scoreBonus = Integer.parseInt(this.scoreField.getString());
                    game.keyCountB += scoreBonus;
                } catch (Throwable error) {
                	error.printStackTrace();
                }

                int selectedSpeed = this.speedChoice.getSelectedIndex();

                // resizeCache is called only when the choice differs from the current speed.
                if (game.player.cacheWidth != selectedSpeed) {
                    game.player.resizeCache(selectedSpeed);
                }

                this.display.setCurrent(this.gameCanvas);
            }
        }

        public final void destroyApp(boolean unconditional)
        {
            // Only the high-score table, sound flag and difficulty are written here. Game progress
            // is stored separately through saveGame.
            saveRecords();
            notifyDestroyed();
        }

        public final void pauseApp()
        {
        }

        private final boolean loadTileData(String path)
        {
            InputStream resourceStream;

            // Returns false without touching any buffer when the resource is absent.
            if ((resourceStream = getClass().getResourceAsStream(path)) == null) {
                return false;
            }

            DataInputStream dataStream = new DataInputStream(resourceStream);
            // The resource must hold at least 32 * totalWidth bytes, or readFully fails and
            // nothing is assigned. Bytes past that are ignored. totalWidth must be at least the
            // sum of the four stageWidths, since each of the 32 slots consumes that many bytes.
            byte[] data = new byte[4 * GameEngine.totalWidth * 8];

            try {
                // readFully throws if the stream ends before the buffer is full. The method then
                // returns false and leaves the buffers unchanged.
                dataStream.readFully(data);
            } catch (Throwable readError) {
            	readError.printStackTrace();

                return false;
            }

            try {
                dataStream.close();
            } catch (Throwable closeError) {
            	closeError.printStackTrace();
            }

            // Slot s of group g starts at byte (g * 8 + s) times the sum of the four stageWidths.
            // With sizes summing to 100, group 1 slot 2 starts at byte 1000.
            int offset = 0;

            // Four groups of eight entries, each entry split into four segments
            for (int group = 0; group < 4; group++) {
                for (int slot = 0; slot < 8; slot++) {
                    // Four fresh arrays are created per slot, so no two buffer entries share
                    // storage and later edits to one leave the others intact.
                    byte[] segment0 = new byte[GameEngine.stageWidths[0]];
                    byte[] segment1 = new byte[GameEngine.stageWidths[1]];
                    byte[] segment2 = new byte[GameEngine.stageWidths[2]];
                    byte[] segment3 = new byte[GameEngine.stageWidths[3]];

                    try {
                        System.arraycopy(data, offset, segment0, 0, GameEngine.stageWidths[0]);
                        offset += GameEngine.stageWidths[0];
                        System.arraycopy(data, offset, segment1, 0, GameEngine.stageWidths[1]);
                        offset += GameEngine.stageWidths[1];
                        System.arraycopy(data, offset, segment2, 0, GameEngine.stageWidths[2]);
                        offset += GameEngine.stageWidths[2];
                        System.arraycopy(data, offset, segment3, 0, GameEngine.stageWidths[3]);
                        offset += GameEngine.stageWidths[3];
                    } catch (Throwable copyError) {
                    	copyError.printStackTrace();

                        return false;
                    }

                    // The group chooses the world's buffer family and the segment number chooses
                    // the part, so segmentN of group g becomes buffer WgLN at this slot.
                    switch (group) {
                    case 0:
                        GameEngine.bufferW0L0[slot] = segment0;
                        GameEngine.bufferW0L1[slot] = segment1;
                        GameEngine.bufferW0L2[slot] = segment2;
                        GameEngine.bufferW0L3[slot] = segment3;

                        break;
                    case 1:
                        GameEngine.bufferW1L0[slot] = segment0;
                        GameEngine.bufferW1L1[slot] = segment1;
                        GameEngine.bufferW1L2[slot] = segment2;
                        GameEngine.bufferW1L3[slot] = segment3;

                        break;
                    case 2:
                        GameEngine.bufferW2L0[slot] = segment0;
                        GameEngine.bufferW2L1[slot] = segment1;
                        GameEngine.bufferW2L2[slot] = segment2;
                        GameEngine.bufferW2L3[slot] = segment3;

                        break;
                    case 3:
                        GameEngine.bufferW3L0[slot] = segment0;
                        GameEngine.bufferW3L1[slot] = segment1;
                        GameEngine.bufferW3L2[slot] = segment2;
                        GameEngine.bufferW3L3[slot] = segment3;
                    }
                }
            }

            // The 32 * totalWidth source buffer is no longer referenced at this point, so
            // collecting here frees it before level parsing begins.
            System.gc();

            return true;
        }

        public final void showAbout(int returnMode){
            // Every dialog screen follows the same order: build the dialog, make it current, tell
            // the engine which screen is active, start the dialog, then collect garbage. The byte
            // passed to setSelection is 9 here.
            this.messageCanvas = new TextDialog(this, this.game, toMultiline(
            		"\u7248\u672c:1.0.0\n\u8bed\u8a00:\u7b80\u4f53\u4e2d\u6587\n\u8be6\u60c5:\nwww.gamestudio.example\n\u5ba2\u670d\u4fe1\u606f\uff1a\n\u53d1\u9001\u90ae\u4ef6\u81f3\ncs@gamestudio.example\n\u6216\u81f4\u7535\n000-00000000"),
                    false, false, returnMode);

            this.display.setCurrent(this.messageCanvas);
            this.game.setSelection(this.game.menuAction, (byte) 9);

            this.messageCanvas.start();

            System.gc();
        }

        public final void showHelp(int returnMode){
            // Help text comes from texts[5], with each Q turned into a line break. The screen code
            // is 8.
            this.messageCanvas = new TextDialog(this, this.game, toMultiline(this.texts[5]), false, false, returnMode);
            this.display.setCurrent(this.messageCanvas);
            this.game.setSelection(this.game.menuAction, (byte) 8);

            this.messageCanvas.start();

            System.gc();
        }

        public final void showNotice(int returnMode){
            // Uses texts[7] and screen code 7.
            this.messageCanvas = new TextDialog(this, this.game, toMultiline(this.texts[7]), false, false, returnMode);
            this.display.setCurrent(this.messageCanvas);
            this.game.setSelection(this.game.menuAction, (byte) 7);

            this.messageCanvas.start();

            System.gc();
        }

        public final void showRanking(int returnMode)
        {
            // The header texts[8] is followed by all five entries in table order. The text is not
            // passed through toMultiline, so a Q typed into a player name stays a literal letter.
            StringBuffer text = new StringBuffer(this.texts[8] + "\n\n");
            appendRecord(0, text);
            appendRecord(1, text);
            appendRecord(2, text);
            appendRecord(3, text);
            appendRecord(4, text);

            this.messageCanvas = new TextDialog(this, this.game, text.toString(), false, false, returnMode);
            this.display.setCurrent(this.messageCanvas);
            this.game.setSelection(this.game.menuAction, (byte) 10);

            this.messageCanvas.start();

            System.gc();
        }

        public final void showCredits(){
        	// The blank lines before and after the list pad the text. This dialog always returns
        	// with mode 3, and its boolean arguments differ from the other dialogs.
        	this.messageCanvas = new TextDialog(this, this.game, toMultiline(
		              "\n\n\n\n\n\n\n\n\n"+
		              "\u5f00\u53d1\u56e2\u961f\nExample \u5de5\u4f5c\u5ba4\n\n\n" +
		              "\u6c49\u5316\u5236\u4f5c\u56e2\u961f\n\n\n" +
		              "\u5236\u4f5c\u4eba\nZhao Yi\n\n\n" +
		              "\u8bbe\u8ba1\nFeng Ba  Sun San\n\n\n" +
		              "\u7a0b\u5e8f\nLi Si\n\n\n" +
		              "\u7f8e\u672f\nWu Liu\n\n\n" +
		              "\u6587\u672c\u7ffb\u8bd1\nFeng Ba\n\n\n" +
		              "\u6d4b\u8bd5\nWei Jiu\n\n\n\n\n\n\n\n\n"
		              ), false, true, 3);

            this.display.setCurrent(this.messageCanvas);
            this.game.setSelection(this.game.menuAction, (byte) 4);

            this.messageCanvas.start();

            System.gc();
        }

        public final void showExitConfirm(int returnMode)
        {
            // Unlike the other dialogs, this one passes fixed text, is never started and is
            // followed by no garbage collection.
            this.messageCanvas = new TextDialog(this, this.game, "exit game", false, false, returnMode);
            this.display.setCurrent(this.messageCanvas);
            this.game.setSelection(this.game.menuAction, (byte) 6);


        }

        private final void appendRecord(int index, StringBuffer buffer)
        {
            // Ranks are shown starting from 1, so index 0 prints as "1. " followed by the name.
            buffer.append(index + 1 + ". " + this.names[index]);

            if (this.cheatEnabled)
            {
                buffer.append("\n  (");

                // Each of the six signs tests one flag bit from high to low: 32, 16, 8, 4, 2, 1.
                // Flags 0x05 print "(---+-+)". The first test divides the whole value by 32, so
                // any value of 64 or more also prints a plus there.
                if (this.flags[index] / ' ' == 0)
                    buffer.append("-");
                else {
                    buffer.append("+");
                }

                if (this.flags[index] % ' ' / '\020' == 0)
                    buffer.append("-");
                else {
                    buffer.append("+");
                }

                if (this.flags[index] % '\020' / '\b' == 0)
                    buffer.append("-");
                else {
                    buffer.append("+");
                }

                if (this.flags[index] % '\b' / '\004' == 0)
                    buffer.append("-");
                else {
                    buffer.append("+");
                }

                if (this.flags[index] % '\004' / '\002' == 0)
                    buffer.append("-");
                else {
                    buffer.append("+");
                }

                if (this.flags[index] % '\002' == 0)
                    buffer.append("-");
                else {
                    buffer.append("+");
                }

                buffer.append(")");
            }

            // An entry whose stored key count exceeds this run's totalScore gets the first line
            // form, which omits the count; otherwise the count is printed. Minutes are truncated,
            // so 179999 ms prints as 2.
            if (this.levels[index] > this.totalScore)
                buffer.append("\n\u901a\u5173\n\u7528\u65f6:" + this.times[index] / 60000L + " " + this.texts[10] + "\n\n");
            else
                buffer.append("\n\u94a5\u5319x" + this.levels[index] + "\n\u7528\u65f6:" + this.times[index] / 60000L + " " + this.texts[10] + "\n\n");
        }

        public final void showSettings()
        {
            // The current screen is recorded before the form replaces it, so back and resume can
            // return to it.
            this.previousScreen = this.display.getCurrent();
            this.cheatForm = new Form(this.texts[11]);
            this.difficultyChoice = new ChoiceGroup(this.texts[27], ChoiceGroup.EXCLUSIVE);
            this.difficultyChoice.append(this.texts[28], null);
            this.difficultyChoice.append(this.texts[29], null);
            this.difficultyChoice.append(this.texts[30], null);
            this.difficultyChoice.append(this.texts[31], null);
            // GameEngine.difficulty must be between 0 and 3 for the four-item group. loadRecords
            // reads it from storage without a range check.
            this.difficultyChoice.setSelectedIndex(GameEngine.difficulty, true);

            this.cheatForm.append(this.difficultyChoice);
            this.cheatForm.setCommandListener(this);
            this.cheatForm.addCommand(this.backCommand);

            this.display.setCurrent(this.cheatForm);
            System.gc();
        }

        public final void showNameForm()
        {
            this.nameForm = new Form("");
            // Names are limited to 20 characters of any kind. insertRecord reads the field's text
            // as it is, including an empty string.
            this.nameField = new TextField(this.texts[16] + ": ", "", 20, TextField.ANY);
            this.nameForm.append(this.nameField);
            this.nameForm.setTicker(new Ticker(this.texts[17]));
            this.nameForm.setCommandListener(this);
            // Only submit is attached, so this form can be left only by storing an entry.
            this.nameForm.addCommand(this.submitCommand);

            this.display.setCurrent(this.nameForm);
            System.gc();
        }

        public final void showStory()
        {
            this.game.paused = false;
            // Levels are reparsed before the dialog opens, so pickups and tables start fresh for
            // the next run. The dialog uses texts[26], screen code 11 and return mode 0.
            this.loadLevels();

            this.messageCanvas = new TextDialog(this, this.game, toMultiline(this.texts[26]), true, false, 0);

            this.game.setSelection(this.game.menuAction, (byte) 11);

            this.display.setCurrent(this.messageCanvas);
            this.messageCanvas.start();

            System.gc();
        }

        /**
         * Called by the exit page once the game loop is stopped: the run ends as game over does,
         * so the levels are reparsed and the next run finds fresh tables and pickup states. No
         * save is made; Continue resumes the world saved when it was entered, from its start.
         */
        public final void exitGame()
        {
            loadLevels();
        }

        /**
         * Called when the ending story is closed: the record check leads to the name form or the
         * ranking, and from there to the credits.
         */
        public final void resumeGame()
        {
            checkNewRecord();
        }

        public final void checkNewRecord()
        {
            // Run length here is currentTime minus startTime, without pausedTime, while
            // insertRecord also adds pausedTime when it stores the time.
            long currentLevel = this.currentTime - this.startTime;

            // The name form appears only if the run beats the fifth entry: more keys, or equal
            // keys with a strictly shorter time. With the defaults (0 keys, 60000 ms), a 0-key run
            // of 45000 ms qualifies, and one of 90000 ms goes straight to the ranking.
            if ((this.currentRank <= this.levels[4]) && ((this.currentRank != this.levels[4]) || (currentLevel >= this.times[4]))) {
                showRanking(3);
            }
            else {
                // Setting the timestamp starts the 500 ms window during which submit is ignored on
                // the new form.
                this.lastCommandTime = System.currentTimeMillis();
                showNameForm();
            }
        }

        private final void insertRecord()
        {
            long currentScore = this.currentTime - this.startTime + this.pausedTime;
            String playerName = this.nameField.getString();
            // Position 6 means the run beats no entry. No case in the switch matches it, so the
            // table stays unchanged.
            int newPosition = 6;

            // More keys beat fewer; with equal keys the shorter time wins
            if ((this.currentRank > this.levels[0]) || ((this.currentRank == this.levels[0]) && (currentScore < this.times[0])))
                newPosition = 1;
            else if ((this.currentRank > this.levels[1]) || ((this.currentRank == this.levels[1]) && (currentScore < this.times[1])))
                newPosition = 2;
            else if ((this.currentRank > this.levels[2]) || ((this.currentRank == this.levels[2]) && (currentScore < this.times[2])))
                newPosition = 3;
            else if ((this.currentRank > this.levels[3]) || ((this.currentRank == this.levels[3]) && (currentScore < this.times[3])))
                newPosition = 4;
            else if ((this.currentRank > this.levels[4]) || ((this.currentRank == this.levels[4]) && (currentScore < this.times[4]))) {
                newPosition = 5;
            }

            String tempName = "";
            long tempTime = 0L;
            int tempRank = 0;
            char tempFlag = 0;
            // Bits from lowest up: 0x1 droppedToFloor or raisedToTop, 0x2 stageIncreased or stageDecreased, 0x4
            // ammoAdded, 0x8 invulnerableToggled, 0x10 noDamageToggled, 0x20 specialItemsReset. appendRecord prints them
            // highest bit first.
            char weaponFlag = 0;

            if ((GameEngine.droppedToFloor) || (GameEngine.raisedToTop)) {
                weaponFlag = (char)(weaponFlag | 0x1);
            }

            if ((GameEngine.stageIncreased) || (GameEngine.stageDecreased)) {
                weaponFlag = (char)(weaponFlag | 0x2);
            }

            if (GameEngine.ammoAdded) {
                weaponFlag = (char)(weaponFlag | 0x4);
            }

            if (GameEngine.invulnerableToggled) {
                weaponFlag = (char)(weaponFlag | 0x8);
            }

            if (GameEngine.noDamageToggled) {
                weaponFlag = (char)(weaponFlag | 0x10);
            }

            if (GameEngine.specialItemsReset) {
                weaponFlag = (char)(weaponFlag | 0x20);
            }

            // Falls through so that every lower entry moves down by one
            switch (newPosition) {
            case 1:
                tempName = this.names[0];
                tempTime = this.times[0];
                tempRank = this.levels[0];
                tempFlag = this.flags[0];

                this.names[0] = playerName;
                this.times[0] = currentScore;
                this.levels[0] = this.currentRank;
                this.flags[0] = weaponFlag;

                playerName = tempName;
                currentScore = tempTime;
                this.currentRank = tempRank;
                weaponFlag = tempFlag;
            case 2:
                tempName = this.names[1];
                tempTime = this.times[1];
                tempRank = this.levels[1];
                tempFlag = this.flags[1];

                this.names[1] = playerName;
                this.times[1] = currentScore;
                this.levels[1] = this.currentRank;
                this.flags[1] = weaponFlag;

                playerName = tempName;
                currentScore = tempTime;
                this.currentRank = tempRank;
                weaponFlag = tempFlag;
            case 3:
                tempName = this.names[2];
                tempTime = this.times[2];
                tempRank = this.levels[2];
                tempFlag = this.flags[2];

                this.names[2] = playerName;
                this.times[2] = currentScore;
                this.levels[2] = this.currentRank;
                this.flags[2] = weaponFlag;

                playerName = tempName;
                currentScore = tempTime;
                this.currentRank = tempRank;
                weaponFlag = tempFlag;
            case 4:
                tempName = this.names[3];
                tempTime = this.times[3];
                tempRank = this.levels[3];
                tempFlag = this.flags[3];

                this.names[3] = playerName;
                this.times[3] = currentScore;
                this.levels[3] = this.currentRank;
                this.flags[3] = weaponFlag;

                playerName = tempName;
                currentScore = tempTime;
                this.currentRank = tempRank;
                weaponFlag = tempFlag;
            case 5:
                this.names[4] = playerName;
                this.times[4] = currentScore;
                this.levels[4] = this.currentRank;
                this.flags[4] = weaponFlag;
            }
        }

        private final void clearForms()
        {
            if (this.nameForm != null)
            {
                // The ticker is detached before the form reference is dropped.
                this.nameForm.setTicker(null);
                this.nameField = null;
                this.nameForm = null;
            }

            if (this.cheatForm != null)
            {
                // Only references are dropped here; what the display shows is set by the callers.
                this.difficultyChoice = null;
                this.cheatForm = null;
            }

            System.gc();
        }

        private final void loadRecords()
        {
            // Defaults are written first, so a missing store or an unreadable record leaves a
            // complete, sorted default table.
            setDefaultRecords();

            RecordStore store = null;
            byte[] data;

            try {
                // Opening with create set to false throws when the store does not exist yet. The
                // method then returns and the defaults stay.
                data = (store = RecordStore.openRecordStore("staffdata", false)).getRecord(1);
            } catch (Exception error) {
                error.printStackTrace();

                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception closeError) {
                    	closeError.printStackTrace();
                    }
                }

                return;
            }

            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeError) {
                	closeError.printStackTrace();
                }
            }

            // Reading stops at the first failure. Entries already read keep their stored values,
            // and later ones keep their defaults.
            if (data == null)
                return;

            ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
            DataInputStream dataInput = new DataInputStream(byteInput);

            try {
                // Each entry is an int key count, a long time, a UTF name and a char of flags.
                // Five entries are followed by the sound flag and the difficulty, exactly in
                // saveRecords' write order.
                this.levels[0] = dataInput.readInt();
                this.times[0] = dataInput.readLong();
                this.names[0] = dataInput.readUTF();
                this.flags[0] = dataInput.readChar();

                this.levels[1] = dataInput.readInt();
                this.times[1] = dataInput.readLong();
                this.names[1] = dataInput.readUTF();
                this.flags[1] = dataInput.readChar();

                this.levels[2] = dataInput.readInt();
                this.times[2] = dataInput.readLong();
                this.names[2] = dataInput.readUTF();
                this.flags[2] = dataInput.readChar();

                this.levels[3] = dataInput.readInt();
                this.times[3] = dataInput.readLong();
                this.names[3] = dataInput.readUTF();
                this.flags[3] = dataInput.readChar();

                this.levels[4] = dataInput.readInt();
                this.times[4] = dataInput.readLong();
                this.names[4] = dataInput.readUTF();
                this.flags[4] = dataInput.readChar();

                this.soundOn = dataInput.readBoolean();
                GameEngine.difficulty = dataInput.readInt();
            } catch (Exception readError) {
            	readError.printStackTrace();

                try {
                    dataInput.close();
                } catch (Exception closeError) {
                	closeError.printStackTrace();
                }

                try {
                    byteInput.close();
                } catch (Exception closeError) {
                	closeError.printStackTrace();
                }
            }
        }

        private final void setDefaultRecords()
        {
        	// The defaults descend by key count (6, 4, 2, 1, 0), so the table starts sorted as
        	// insertRecord expects. 300000 ms appears as 5 minutes.
        	this.levels[0] = 6; this.times[0] = 300000L;
        	this.names[0] = "---"; this.flags[0] = '\000';

            this.levels[1] = 4; this.times[1] = 180000L;
           	this.names[1] = "---"; this.flags[1] = '\000';

            this.levels[2] = 2; this.times[2] = 120000L;
            this.names[2] = "---"; this.flags[2] = '\000';

            this.levels[3] = 1; this.times[3] = 120000L;
            this.names[3] = "---"; this.flags[3] = '\000';

            this.levels[4] = 0; this.times[4] = 60000L;
            this.names[4] = "---"; this.flags[4] = '\000';
        }

        private final void saveRecords()
        {
            RecordStore store = null;

            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteOutput);
            try
            {
                // The write order here defines the record layout that loadRecords reads back field
                // by field.
                dataOutput.writeInt(this.levels[0]);
                dataOutput.writeLong(this.times[0]);
                dataOutput.writeUTF(this.names[0]);
                dataOutput.writeChar(this.flags[0]);

                dataOutput.writeInt(this.levels[1]);
                dataOutput.writeLong(this.times[1]);
                dataOutput.writeUTF(this.names[1]);
                dataOutput.writeChar(this.flags[1]);

                dataOutput.writeInt(this.levels[2]);
                dataOutput.writeLong(this.times[2]);
                dataOutput.writeUTF(this.names[2]);
                dataOutput.writeChar(this.flags[2]);

                dataOutput.writeInt(this.levels[3]);
                dataOutput.writeLong(this.times[3]);
                dataOutput.writeUTF(this.names[3]);
                dataOutput.writeChar(this.flags[3]);

                dataOutput.writeInt(this.levels[4]);
                dataOutput.writeLong(this.times[4]);
                dataOutput.writeUTF(this.names[4]);
                dataOutput.writeChar(this.flags[4]);

                dataOutput.writeBoolean(this.soundOn);
                dataOutput.writeInt(GameEngine.difficulty);
                dataOutput.flush();
            } catch (Exception writeError) {
            	writeError.printStackTrace();

                try {
                    dataOutput.close();
                } catch (Exception closeError) {
                	closeError.printStackTrace();
                }

                try {
                    byteOutput.close();
                } catch (Exception closeError) {
                	closeError.printStackTrace();
                }

                // When serialising fails, the method returns before the store is touched, so the
                // previously saved table remains.
                return;
            }

            byte[] data = byteOutput.toByteArray();

            try {
                // Deleting first makes the reopened store empty, so its next record ID is 1 and
                // the table is added as record 1. setRecord is used only when the delete failed
                // and record 1 already exists.
                RecordStore.deleteRecordStore("staffdata");
            } catch (Exception deleteError) {
            	deleteError.printStackTrace();
            }

            try
            {
                if ((store = RecordStore.openRecordStore("staffdata", true)).getNextRecordID() == 1)
                    store.addRecord(data, 0, data.length);
                else
                    store.setRecord(1, data, 0, data.length);
            } catch (Exception storeError) {
            	storeError.printStackTrace();

                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception closeError) {
                    	closeError.printStackTrace();
                    }
                }

                return;
            }

            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeError) {
                	closeError.printStackTrace();
                }
            }

            System.gc();
        }

        private final void loadLanguage()
        {
            // Exactly 39 strings are read in order. An IOException partway leaves the remaining
            // slots null, and the constructor then builds commands from texts[0] and texts[1].
            this.texts = new String[39];
            InputStream resourceStream = getClass().getResourceAsStream("/res/lang.cn");
            DataInputStream dataInput = new DataInputStream(resourceStream);
            try
            {
                for (int i = 0; i < 39; i++) {
                    this.texts[i] = dataInput.readUTF();
                }
                resourceStream.close();
            } catch (IOException error) {
            	error.printStackTrace();
            }
        }

        public final void loadLevels()
        {
            // Both totals restart at zero because parsing adds each world's key count to
            // totalScore again.
            this.totalScore = 0;
            InputStream resourceStream;

            // Without the level resource the method returns with totalScore at 0 and the engine's
            // tables untouched.
            if ((resourceStream = getClass().getResourceAsStream("/res/o.bin")) == null)
                return;

            DataInputStream dataInput = new DataInputStream(resourceStream);

            try {
                this.pendingScore = 0;
                // One call parses everything: readStage calls itself for each later part and world
                // until the last world's terminator or the end of the stream.
                readStage(dataInput, 0, 0);
                dataInput.close();
            } catch (Throwable error)
            {
            	error.printStackTrace();
            }
        }

        private final void readStage(DataInputStream input, int part, int world)
            throws IOException
        {
            // Eighteen count bytes start every part, one per object kind. They are signed, so a
            // count above 127 gives a negative size and an exception.
            byte[] counts = new byte[18];
            input.readFully(counts);

            // Fresh arrays are allocated into the engine's working fields for each part.
            // loadStageData later hands these same array objects to the part's own fields.
            this.game.blocks = new int[counts[0]][6];
            int blockIndex = 0;
            this.game.doors = new int[counts[1]][7];
            int doorIndex = 0;
            this.game.gates = new int[counts[2]][7];
            int gateIndex = 0;
            this.game.jumpPads = new int[counts[3]][11];
            int jumpPadIndex = 0;
            this.game.ceilings = new int[counts[4]][2];
            int ceilingIndex = 0;
            this.game.ropes = new int[counts[5]][12];
            int ropeIndex = 0;
            this.game.ladders = new int[counts[6]][12];
            int ladderIndex = 0;
            this.game.barriers = new int[counts[7]][8];
            int barrierIndex = 0;
            this.game.swarms = new int[counts[8]][9];
            int swarmIndex = 0;
            this.game.wasps = new int[counts[9]][11];
            int waspIndex = 0;
            this.game.spikes = new int[counts[10]][9];
            int spikeIndex = 0;
            this.game.switches = new int[counts[11]][27];
            int switchIndex = 0;
            this.game.knights = new int[counts[12]][10];
            int knightIndex = 0;
            // Pickups are sized for the type-13 and type-14 counts together, but only the type-13
            // count is added to pendingScore and so becomes the world's key total.
            this.game.pickups = new int[counts[13] + counts[14]][7];
            int pickupIndex = 0;
            this.pendingScore += counts[13];
            this.game.hiddenObjects = new int[counts[15]][22];
            int hiddenIndex = 0;
            this.game.illusions = new int[counts[16]][27];
            int illusionIndex = 0;
            this.game.player.labelList = new int[counts[17]][5];
            int linkIndex = 0;
            int readType;

            // Each record starts with a type byte. Its reader fills the next row of the matching
            // array and returns the next row index; more records than the header counted cause an
            // exception.
            while ((readType = input.read()) != -1)
            {
                switch (readType)
                {
                case 0:
                    blockIndex = readSimpleObjects(input, this.game.blocks, blockIndex);
                    break;
                case 1:
                    doorIndex = readEnemies(input, this.game.doors, doorIndex, true);
                    break;
                case 2:
                    gateIndex = readEnemies(input, this.game.gates, gateIndex, false);
                    break;
                case 3:
                    jumpPadIndex = readDoors(input, this.game.jumpPads, jumpPadIndex);
                    break;
                case 4:
                    ceilingIndex = readPoints(input, this.game.ceilings, ceilingIndex);
                    break;
                case 5:
                    ropeIndex = readPlatforms(input, this.game.ropes, ropeIndex, true);
                    break;
                case 6:
                    ladderIndex = readPlatforms(input, this.game.ladders, ladderIndex, false);
                    break;
                case 7:
                    barrierIndex = readSprings(input, this.game.barriers, barrierIndex);
                    break;
                case 8:
                    swarmIndex = readRopes(input, this.game.swarms, swarmIndex);
                    break;
                case 9:
                    waspIndex = readSwitches(input, this.game.wasps, waspIndex);
                    break;
                case 10:
                    spikeIndex = readSpikes(input, this.game.spikes, spikeIndex);
                    break;
                case 11:
                    switchIndex = readBosses(input, this.game.switches, switchIndex);
                    break;
                case 12:
                    knightIndex = readLadders(input, this.game.knights, knightIndex);
                    break;
                case 13:
                    pickupIndex = readTreasures(input, this.game.pickups, pickupIndex);
                    break;
                case 15:
                    hiddenIndex = readGoals(input, this.game.hiddenObjects, hiddenIndex, false);
                    break;
                case 16:
                    illusionIndex = readGoals(input, this.game.illusions, illusionIndex, true);
                    break;
                case 253:
                    linkIndex = readLinks(input, this.game.player.labelList, linkIndex);
                    break;
                // 254 ends a part of the current world, 255 ends the whole world
                case 254:
                    // After the part's arrays are stored, the next part of the same world is
                    // parsed with fresh arrays.
                    loadStageData(part, world, input);
                    part++;
                    readStage(input, part, world);

                    return;
                case 255:
                    // After the world's last part is stored, the next world starts from part 0.
                    // The terminator of world 3 ends parsing.
                    loadStageData(part, world, input);
                    if (world < 3)
                    {
                        world++;
                        readStage(input, 0, world);
                    }
            	return;
                }
            }
        }

        private final int readSimpleObjects(DataInputStream input, int[][] destination, int index)
            throws IOException
        {
            // Reads one unsigned short x, from 0 to 65535. Columns 0 and 1 are a 21-unit window on
            // each side (x = 100 gives 79 and 121), and columns 3 and 4 offset x by
            // spriteRectTable row 4.
            int value = input.readUnsignedShort();

            destination[index][0] = (value - 21);
            destination[index][1] = (value + 21);
            destination[index][2] = value;
            destination[index][3] = (value + this.game.player.spriteRectTable[4][4]);
            destination[index][4] = (value + this.game.player.spriteRectTable[4][5]);
            destination[index][5] = 0;
            return index + 1;
        }

        private final int readEnemies(DataInputStream input, int[][] destination, int index, boolean variant)
            throws IOException
        {
            // x is unsigned and y is signed. Column 6 starts at zero.
            int value1 = input.readUnsignedShort();
            int value2 = input.readShort();

            destination[index][0] = (value1 - 21);
            destination[index][1] = (value1 + 21);
            destination[index][2] = value1;
            destination[index][3] = value2;

            // Doors use spriteRectTable row 9 and gates use row 3 for the bounds in columns 4 and
            // 5.
            if (variant)
            {
                destination[index][4] = (value1 + this.game.player.spriteRectTable[9][4]);
                destination[index][5] = (value1 + this.game.player.spriteRectTable[9][5]);
            }
            else {
                destination[index][4] = (value1 + this.game.player.spriteRectTable[3][4]);
                destination[index][5] = (value1 + this.game.player.spriteRectTable[3][5]);
            }

            destination[index][6] = 0;

            return index + 1;
        }

        private final int readDoors(DataInputStream input, int[][] destination, int index)
            throws IOException
        {
            // Two x positions, each with its own 21-unit window and raw value. Bounds come from
            // spriteRectTable rows 0 and 1 respectively, and column 10 starts at zero.
            int value1 = input.readUnsignedShort();
            int value2 = input.readUnsignedShort();

            destination[index][0] = (value1 - 21);
            destination[index][1] = (value1 + 21);
            destination[index][2] = value1;
            destination[index][3] = (value2 - 21);
            destination[index][4] = (value2 + 21);
            destination[index][5] = value2;
            destination[index][6] = (value1 + this.game.player.spriteRectTable[0][4]);
            destination[index][7] = (value1 + this.game.player.spriteRectTable[0][5]);
            destination[index][8] = (value2 + this.game.player.spriteRectTable[1][4]);
            destination[index][9] = (value2 + this.game.player.spriteRectTable[1][5]);
            destination[index][10] = 0;

            return index + 1;
        }

        private final int readPlatforms(DataInputStream input, int[][] destination, int index, boolean variant)
            throws IOException
        {
            // Record layout: unsigned x, signed short, unsigned short, signed short, then two
            // signed bytes, 10 bytes in all. The two bytes land in columns 10 and 11.
            int value1 = input.readUnsignedShort();
            int value2 = input.readShort();
            int value3 = input.readUnsignedShort();
            int value4 = input.readShort();
            byte value5 = input.readByte();
            byte value6 = input.readByte();

            destination[index][0] = (value1 - 21);
            destination[index][1] = (value1 + 21);
            destination[index][2] = value1;
            destination[index][3] = value2;
            destination[index][4] = value3;
            destination[index][5] = value4;

            // Ropes take bounds from spriteRectTable row 2 and ladders from row 11. Column 8 adds
            // that row's column 6 to the second value.
            if (variant)
            {
                destination[index][6] = (value1 + this.game.player.spriteRectTable[2][4]);
                destination[index][7] = (value1 + this.game.player.spriteRectTable[2][5]);
                destination[index][8] = (value2 + this.game.player.spriteRectTable[2][6]);
            }
            else {
                destination[index][6] = (value1 + this.game.player.spriteRectTable[11][4]);
                destination[index][7] = (value1 + this.game.player.spriteRectTable[11][5]);
                destination[index][8] = (value2 + this.game.player.spriteRectTable[11][6]);
            }

            destination[index][9] = 0;
            destination[index][10] = value5;
            destination[index][11] = value6;

            return index + 1;
        }

        private final int readPoints(DataInputStream input, int[][] destination, int index)
            throws IOException
        {
            // Both values are stored exactly as read, with no derived columns.
            int value1 = input.readUnsignedShort();
            int value2 = input.readUnsignedShort();

            destination[index][0] = value1;
            destination[index][1] = value2;

            return index + 1;
        }

        private final int readSprings(DataInputStream input, int[][] destination, int index)
            throws IOException
        {
            // Six bytes per record. Bounds come from spriteRectTable row 12, and the two signed
            // bytes go to columns 6 and 7.
            int value1 = input.readUnsignedShort();
            int value2 = input.readShort();
            byte value3 = input.readByte();
            byte value4 = input.readByte();

            destination[index][0] = value1;
            destination[index][1] = value2;
            destination[index][2] = (value1 + this.game.player.spriteRectTable[12][4]);
            destination[index][3] = (value1 + this.game.player.spriteRectTable[12][5]);
            destination[index][4] = (value2 + this.game.player.spriteRectTable[12][6]);
            destination[index][5] = 0;
            destination[index][6] = value3;
            destination[index][7] = value4;

            return index + 1;
        }

        private final int readRopes(DataInputStream input, int[][] destination, int index)
            throws IOException
        {
            int value1 = input.readUnsignedShort();
            int value2 = input.readShort();
            byte value3 = input.readByte();
            byte value4 = input.readByte();

            destination[index][0] = value1;
            destination[index][1] = value2;
            // Column 2 is set to 7 for every record, and bounds come from spriteRectTable row 16.
            destination[index][2] = 7;
            destination[index][3] = value3;
            destination[index][4] = value4;
            destination[index][5] = (value1 + this.game.player.spriteRectTable[16][4]);
            destination[index][6] = (value1 + this.game.player.spriteRectTable[16][5]);
            destination[index][7] = (value2 + this.game.player.spriteRectTable[16][6]);
            destination[index][8] = 0;

            return index + 1;
        }

        private final int readSwitches(DataInputStream input, int[][] destination, int index)
            throws IOException
        {
            // Ten bytes per record. Only the third value is offset by spriteRectTable row 22,
            // while the fourth value is kept both in column 3 and in column 8.
            int value1 = input.readUnsignedShort();
            int value2 = input.readUnsignedShort();
            int value3 = input.readUnsignedShort();
            int value4 = input.readShort();
            byte value5 = input.readByte();
            byte value6 = input.readByte();

            destination[index][0] = value1;
            destination[index][1] = value2;
            destination[index][2] = value3;
            destination[index][3] = value4;
            destination[index][4] = value5;
            destination[index][5] = value6;
            destination[index][6] = (value3 + this.game.player.spriteRectTable[22][4]);
            destination[index][7] = (value3 + this.game.player.spriteRectTable[22][5]);
            destination[index][8] = value4;
            destination[index][9] = 0;
            destination[index][10] = 0;

            return index + 1;
        }

        private final int readSpikes(DataInputStream input, int[][] destination, int index)
            throws IOException
        {
            int value1 = input.readUnsignedShort();
            int value2 = input.readShort();
            byte value3 = input.readByte();
            byte value4 = input.readByte();

            // Spikes use a 10-unit window on each side, not 21, so x = 100 gives 90 and 110.
            // Bounds come from spriteRectTable row 27.
            destination[index][0] = (value1 - 10);
            destination[index][1] = (value1 + 10);
            destination[index][2] = value1;
            destination[index][3] = value2;
            destination[index][4] = 0;
            destination[index][5] = value3;
            destination[index][6] = (value1 + this.game.player.spriteRectTable[27][4]);
            destination[index][7] = (value1 + this.game.player.spriteRectTable[27][5]);
            destination[index][8] = value4;

            return index + 1;
        }

        private final int readBosses(DataInputStream input, int[][] destination, int index)
            throws IOException
        {
            // Each record takes 23 bytes: the 8-byte head here and 15 trailing bytes copied one
            // per column from 12 to 26, filling all 27 columns.
            int value1 = input.readUnsignedShort();
            int value2 = input.readShort();
            byte value3 = input.readByte();
            byte value4 = input.readByte();
            byte value5 = input.readByte();
            byte value6 = input.readByte();

            destination[index][0] = (value1 - 21);
            destination[index][1] = (value1 + 21);
            destination[index][2] = value1;
            destination[index][3] = value2;
            destination[index][4] = value3;
            destination[index][5] = (value1 + this.game.player.spriteRectTable[28][4]);
            destination[index][6] = (value1 + this.game.player.spriteRectTable[28][5]);
            destination[index][7] = (value2 + this.game.player.spriteRectTable[28][6]);
            destination[index][8] = 0;
            destination[index][9] = value4;
            destination[index][10] = value5;
            destination[index][11] = value6;
            destination[index][12] = input.readByte();
            destination[index][13] = input.readByte();
            destination[index][14] = input.readByte();
            destination[index][15] = input.readByte();
            destination[index][16] = input.readByte();
            destination[index][17] = input.readByte();
            destination[index][18] = input.readByte();
            destination[index][19] = input.readByte();
            destination[index][20] = input.readByte();
            destination[index][21] = input.readByte();
            destination[index][22] = input.readByte();
            destination[index][23] = input.readByte();
            destination[index][24] = input.readByte();
            destination[index][25] = input.readByte();
            destination[index][26] = input.readByte();

            return index + 1;
        }

        private final int readLadders(DataInputStream input, int[][] destination, int index)
            throws IOException
        {
            int value1 = input.readUnsignedShort();
            int value2 = input.readUnsignedShort();
            int value3 = input.readShort();
            byte value4 = input.readByte();

            // Column 4 starts as a copy of x. Columns 7 and 8 are a 30-unit window (x = 200 gives
            // 170 and 230), and columns 5 and 9 start at 1.
            destination[index][0] = value1;
            destination[index][1] = value2;
            destination[index][2] = value3;
            destination[index][3] = value4;
            destination[index][4] = value1;
            destination[index][5] = 1;
            destination[index][6] = 0;
            destination[index][7] = (value1 - 30);
            destination[index][8] = (value1 + 30);
            destination[index][9] = 1;

            return index + 1;
        }

        private final int readTreasures(DataInputStream input, int[][] destination, int index)
            throws IOException
        {
            int value1 = input.readUnsignedShort();
            int value2 = input.readShort();
            byte value3 = input.readByte();

            // Column 2 starts at 1 and holds the state the cheat menu sets to 0 and back. Column 3
            // is the type byte that the cheat menu compares with 6.
            destination[index][0] = value1;
            destination[index][1] = value2;
            destination[index][2] = 1;
            destination[index][3] = value3;
            destination[index][4] = (value1 + 15);
            destination[index][5] = (value1 + 15);
            destination[index][6] = (value2 + 20);

            return index + 1;
        }

        private final int readGoals(DataInputStream input, int[][] destination, int index, boolean variant)
            throws IOException
        {
            int value1 = input.readUnsignedShort();
            int value2 = input.readShort();
            int value3 = input.readShort();
            int value4 = input.readShort();

            // Columns 6 and 7 start as copies of the position, columns 8 and 9 are a 30-unit
            // window around x, and column 10 is y plus 120.
            destination[index][0] = value1;
            destination[index][1] = value2;
            destination[index][2] = value3;
            destination[index][3] = value4;
            destination[index][4] = 0;
            destination[index][5] = 0;
            destination[index][6] = value1;
            destination[index][7] = value2;
            destination[index][8] = (value1 - 30);
            destination[index][9] = (value1 + 30);
            destination[index][10] = (value2 + 120);
            destination[index][11] = -1;
            destination[index][12] = -1;
            destination[index][13] = -1;
            destination[index][14] = -1;
            destination[index][15] = -1;
            destination[index][16] = -1;
            destination[index][17] = -1;
            destination[index][18] = -1;
            destination[index][19] = -1;
            destination[index][20] = -1;

            // Illusion rows are 27 wide, so five more columns get -1 and column 26 gets 0.
            // Hidden-object rows are 22 wide and end with column 21 set to 0.
            if (variant)
            {
                destination[index][21] = -1;
                destination[index][22] = -1;
                destination[index][23] = -1;
                destination[index][24] = -1;
                destination[index][25] = -1;
                destination[index][26] = 0;
            }
            else
            {
                destination[index][21] = 0;
            }

            return index + 1;
        }

        private final int readLinks(DataInputStream input, int[][] destination, int index)
            throws IOException
        {
            // The first byte selects a spriteRectTable row for the three bounds, so it must be a
            // valid, non-negative row index.
            byte value1 = input.readByte();
            int value2 = input.readUnsignedShort();
            int value3 = input.readShort();
            byte value4 = input.readByte();

            destination[index][0] = value1;
            destination[index][1] = (value2 + this.game.player.spriteRectTable[value1][4]);
            destination[index][2] = (value3 + this.game.player.spriteRectTable[value1][6]);
            destination[index][3] = (value2 + this.game.player.spriteRectTable[value1][5]);
            destination[index][4] = value4;

            return index + 1;
        }

        private final void loadStageData(int part, int world, DataInputStream input)
            throws IOException
        {
            int entryX = 0;
            int entryY = 0;
            int exitType = 0;
            int exitX = 0;
            int exitY = 0;

            // Array references, not copies, are handed over, so the per-part fields share storage
            // with the working fields until readStage allocates new arrays. A part number above 3
            // or a world above 3 is parsed but not stored.
            switch (world)
            {
            case 0:
                switch (part)
                {
                case 0:
                    this.game.blocksW0L0 = this.game.blocks;
                    this.game.doorsW0L0 = this.game.doors;
                    this.game.gatesW0L0 = this.game.gates;
                    this.game.jumpPadsW0L0 = this.game.jumpPads;
                    this.game.ceilingsW0L0 = this.game.ceilings;
                    this.game.ropesW0L0 = this.game.ropes;
                    this.game.laddersW0L0 = this.game.ladders;
                    this.game.barriersW0L0 = this.game.barriers;
                    this.game.swarmsW0L0 = this.game.swarms;
                    this.game.waspsW0L0 = this.game.wasps;
                    this.game.spikesW0L0 = this.game.spikes;
                    this.game.switchesW0L0 = this.game.switches;
                    this.game.knightsW0L0 = this.game.knights;
                    this.game.pickupsW0L0 = this.game.pickups;
                    this.game.hiddenObjectsW0L0 = this.game.hiddenObjects;
                    this.game.illusionsW0L0 = this.game.illusions;
                    this.game.player.rectTableW0L0 = this.game.player.labelList;
                    break;
                case 1:
                    this.game.blocksW0L1 = this.game.blocks;
                    this.game.doorsW0L1 = this.game.doors;
                    this.game.gatesW0L1 = this.game.gates;
                    this.game.jumpPadsW0L1 = this.game.jumpPads;
                    this.game.ceilingsW0L1 = this.game.ceilings;
                    this.game.ropesW0L1 = this.game.ropes;
                    this.game.laddersW0L1 = this.game.ladders;
                    this.game.barriersW0L1 = this.game.barriers;
                    this.game.swarmsW0L1 = this.game.swarms;
                    this.game.waspsW0L1 = this.game.wasps;
                    this.game.spikesW0L1 = this.game.spikes;
                    this.game.switchesW0L1 = this.game.switches;
                    this.game.knightsW0L1 = this.game.knights;
                    this.game.pickupsW0L1 = this.game.pickups;
                    this.game.hiddenObjectsW0L1 = this.game.hiddenObjects;
                    this.game.illusionsW0L1 = this.game.illusions;
                    this.game.player.rectTableW0L1 = this.game.player.labelList;

                    break;
                case 2:
                    this.game.blocksW0L2 = this.game.blocks;
                    this.game.doorsW0L2 = this.game.doors;
                    this.game.gatesW0L2 = this.game.gates;
                    this.game.jumpPadsW0L2 = this.game.jumpPads;
                    this.game.ceilingsW0L2 = this.game.ceilings;
                    this.game.ropesW0L2 = this.game.ropes;
                    this.game.laddersW0L2 = this.game.ladders;
                    this.game.barriersW0L2 = this.game.barriers;
                    this.game.swarmsW0L2 = this.game.swarms;
                    this.game.waspsW0L2 = this.game.wasps;
                    this.game.spikesW0L2 = this.game.spikes;
                    this.game.switchesW0L2 = this.game.switches;
                    this.game.knightsW0L2 = this.game.knights;
                    this.game.pickupsW0L2 = this.game.pickups;
                    this.game.hiddenObjectsW0L2 = this.game.hiddenObjects;
                    this.game.illusionsW0L2 = this.game.illusions;
                    this.game.player.rectTableW0L2 = this.game.player.labelList;

                    break;
                case 3:
                    this.game.blocksW0L3 = this.game.blocks;
                    this.game.doorsW0L3 = this.game.doors;
                    this.game.gatesW0L3 = this.game.gates;
                    this.game.jumpPadsW0L3 = this.game.jumpPads;
                    this.game.ceilingsW0L3 = this.game.ceilings;
                    this.game.ropesW0L3 = this.game.ropes;
                    this.game.laddersW0L3 = this.game.ladders;
                    this.game.barriersW0L3 = this.game.barriers;
                    this.game.swarmsW0L3 = this.game.swarms;
                    this.game.waspsW0L3 = this.game.wasps;
                    this.game.spikesW0L3 = this.game.spikes;
                    this.game.switchesW0L3 = this.game.switches;
                    this.game.knightsW0L3 = this.game.knights;
                    this.game.pickupsW0L3 = this.game.pickups;
                    this.game.hiddenObjectsW0L3 = this.game.hiddenObjects;
                    this.game.illusionsW0L3 = this.game.illusions;
                    this.game.player.rectTableW0L3 = this.game.player.labelList;

                    // Only part 3 is followed by a 10-byte footer: entry type byte, unsigned x,
                    // signed y, exit type byte, unsigned x, signed y. Parts 0 to 2 read nothing
                    // here.
                    int entryType = input.readByte();
                    entryX = input.readUnsignedShort();
                    entryY = input.readShort();
                    exitType = input.readByte();
                    exitX = input.readUnsignedShort();
                    exitY = input.readShort();

                    this.game.stageTable[0][0] = entryType;
                    this.game.stageTable[0][1] = entryX;
                    this.game.stageTable[0][2] = entryY;
                    this.game.stageTable[0][3] = exitType;
                    this.game.stageTable[0][4] = exitX;
                    this.game.stageTable[0][5] = exitY;
                    // Column 6 is the key count, and column 10 keeps a second copy as the world's
                    // total. With part counts 2, 0, 3 and 1, both become 6 and totalScore grows by
                    // 6.
                    this.game.stageTable[0][6] = this.pendingScore;
                    this.totalScore += this.pendingScore;
                    this.pendingScore = 0;
                    // Columns 7 to 9 are the exit's bounds from spriteRectTable row 33.
                    this.game.stageTable[0][7] = (exitX + this.game.player.spriteRectTable[33][4]);
                    this.game.stageTable[0][8] = (exitX + this.game.player.spriteRectTable[33][5]);
                    this.game.stageTable[0][9] = (exitY + this.game.player.spriteRectTable[33][6]);
                    this.game.stageTable[0][10] = this.game.stageTable[0][6];

                    break;
                }

                break;
            case 1:
                switch (part)
                {
                case 0:
                    this.game.blocksW1L0 = this.game.blocks;
                    this.game.doorsW1L0 = this.game.doors;
                    this.game.gatesW1L0 = this.game.gates;
                    this.game.jumpPadsW1L0 = this.game.jumpPads;
                    this.game.ceilingsW1L0 = this.game.ceilings;
                    this.game.ropesW1L0 = this.game.ropes;
                    this.game.laddersW1L0 = this.game.ladders;
                    this.game.barriersW1L0 = this.game.barriers;
                    this.game.swarmsW1L0 = this.game.swarms;
                    this.game.waspsW1L0 = this.game.wasps;
                    this.game.spikesW1L0 = this.game.spikes;
                    this.game.switchesW1L0 = this.game.switches;
                    this.game.knightsW1L0 = this.game.knights;
                    this.game.pickupsW1L0 = this.game.pickups;
                    this.game.hiddenObjectsW1L0 = this.game.hiddenObjects;
                    this.game.illusionsW1L0 = this.game.illusions;
                    this.game.player.rectTableW1L0 = this.game.player.labelList;

                    break;
                case 1:
                    this.game.blocksW1L1 = this.game.blocks;
                    this.game.doorsW1L1 = this.game.doors;
                    this.game.gatesW1L1 = this.game.gates;
                    this.game.jumpPadsW1L1 = this.game.jumpPads;
                    this.game.ceilingsW1L1 = this.game.ceilings;
                    this.game.ropesW1L1 = this.game.ropes;
                    this.game.laddersW1L1 = this.game.ladders;
                    this.game.barriersW1L1 = this.game.barriers;
                    this.game.swarmsW1L1 = this.game.swarms;
                    this.game.waspsW1L1 = this.game.wasps;
                    this.game.spikesW1L1 = this.game.spikes;
                    this.game.switchesW1L1 = this.game.switches;
                    this.game.knightsW1L1 = this.game.knights;
                    this.game.pickupsW1L1 = this.game.pickups;
                    this.game.hiddenObjectsW1L1 = this.game.hiddenObjects;
                    this.game.illusionsW1L1 = this.game.illusions;
                    this.game.player.rectTableW1L1 = this.game.player.labelList;

                    break;
                case 2:
                    this.game.blocksW1L2 = this.game.blocks;
                    this.game.doorsW1L2 = this.game.doors;
                    this.game.gatesW1L2 = this.game.gates;
                    this.game.jumpPadsW1L2 = this.game.jumpPads;
                    this.game.ceilingsW1L2 = this.game.ceilings;
                    this.game.ropesW1L2 = this.game.ropes;
                    this.game.laddersW1L2 = this.game.ladders;
                    this.game.barriersW1L2 = this.game.barriers;
                    this.game.swarmsW1L2 = this.game.swarms;
                    this.game.waspsW1L2 = this.game.wasps;
                    this.game.spikesW1L2 = this.game.spikes;
                    this.game.switchesW1L2 = this.game.switches;
                    this.game.knightsW1L2 = this.game.knights;
                    this.game.pickupsW1L2 = this.game.pickups;
                    this.game.hiddenObjectsW1L2 = this.game.hiddenObjects;
                    this.game.illusionsW1L2 = this.game.illusions;
                    this.game.player.rectTableW1L2 = this.game.player.labelList;

                    break;
                case 3:
                    this.game.blocksW1L3 = this.game.blocks;
                    this.game.doorsW1L3 = this.game.doors;
                    this.game.gatesW1L3 = this.game.gates;
                    this.game.jumpPadsW1L3 = this.game.jumpPads;
                    this.game.ceilingsW1L3 = this.game.ceilings;
                    this.game.ropesW1L3 = this.game.ropes;
                    this.game.laddersW1L3 = this.game.ladders;
                    this.game.barriersW1L3 = this.game.barriers;
                    this.game.swarmsW1L3 = this.game.swarms;
                    this.game.waspsW1L3 = this.game.wasps;
                    this.game.spikesW1L3 = this.game.spikes;
                    this.game.switchesW1L3 = this.game.switches;
                    this.game.knightsW1L3 = this.game.knights;
                    this.game.pickupsW1L3 = this.game.pickups;
                    this.game.hiddenObjectsW1L3 = this.game.hiddenObjects;
                    this.game.illusionsW1L3 = this.game.illusions;
                    this.game.player.rectTableW1L3 = this.game.player.labelList;
                    int entryType = input.readByte();
                    entryX = input.readUnsignedShort();
                    entryY = input.readShort();
                    exitType = input.readByte();
                    exitX = input.readUnsignedShort();
                    exitY = input.readShort();

                    this.game.stageTable[1][0] = entryType;
                    this.game.stageTable[1][1] = entryX;
                    this.game.stageTable[1][2] = entryY;
                    this.game.stageTable[1][3] = exitType;
                    this.game.stageTable[1][4] = exitX;
                    this.game.stageTable[1][5] = exitY;
                    this.game.stageTable[1][6] = this.pendingScore;
                    this.totalScore += this.pendingScore;
                    this.pendingScore = 0;
                    this.game.stageTable[1][7] = (exitX + this.game.player.spriteRectTable[33][4]);
                    this.game.stageTable[1][8] = (exitX + this.game.player.spriteRectTable[33][5]);
                    this.game.stageTable[1][9] = (exitY + this.game.player.spriteRectTable[33][6]);
                    this.game.stageTable[1][10] = this.game.stageTable[1][6];

                    break;
                }

                break;
            case 2:
                switch (part)
                {
                case 0:
                    this.game.blocksW2L0 = this.game.blocks;
                    this.game.doorsW2L0 = this.game.doors;
                    this.game.gatesW2L0 = this.game.gates;
                    this.game.jumpPadsW2L0 = this.game.jumpPads;
                    this.game.ceilingsW2L0 = this.game.ceilings;
                    this.game.ropesW2L0 = this.game.ropes;
                    this.game.laddersW2L0 = this.game.ladders;
                    this.game.barriersW2L0 = this.game.barriers;
                    this.game.swarmsW2L0 = this.game.swarms;
                    this.game.waspsW2L0 = this.game.wasps;
                    this.game.spikesW2L0 = this.game.spikes;
                    this.game.switchesW2L0 = this.game.switches;
                    this.game.knightsW2L0 = this.game.knights;
                    this.game.pickupsW2L0 = this.game.pickups;
                    this.game.hiddenObjectsW2L0 = this.game.hiddenObjects;
                    this.game.illusionsW2L0 = this.game.illusions;
                    this.game.player.rectTableW2L0 = this.game.player.labelList;

                    break;
                case 1:
                    this.game.blocksW2L1 = this.game.blocks;
                    this.game.doorsW2L1 = this.game.doors;
                    this.game.gatesW2L1 = this.game.gates;
                    this.game.jumpPadsW2L1 = this.game.jumpPads;
                    this.game.ceilingsW2L1 = this.game.ceilings;
                    this.game.ropesW2L1 = this.game.ropes;
                    this.game.laddersW2L1 = this.game.ladders;
                    this.game.barriersW2L1 = this.game.barriers;
                    this.game.swarmsW2L1 = this.game.swarms;
                    this.game.waspsW2L1 = this.game.wasps;
                    this.game.spikesW2L1 = this.game.spikes;
                    this.game.switchesW2L1 = this.game.switches;
                    this.game.knightsW2L1 = this.game.knights;
                    this.game.pickupsW2L1 = this.game.pickups;
                    this.game.hiddenObjectsW2L1 = this.game.hiddenObjects;
                    this.game.illusionsW2L1 = this.game.illusions;
                    this.game.player.rectTableW2L1 = this.game.player.labelList;

                    break;
                case 2:
                    this.game.blocksW2L2 = this.game.blocks;
                    this.game.doorsW2L2 = this.game.doors;
                    this.game.gatesW2L2 = this.game.gates;
                    this.game.jumpPadsW2L2 = this.game.jumpPads;
                    this.game.ceilingsW2L2 = this.game.ceilings;
                    this.game.ropesW2L2 = this.game.ropes;
                    this.game.laddersW2L2 = this.game.ladders;
                    this.game.barriersW2L2 = this.game.barriers;
                    this.game.swarmsW2L2 = this.game.swarms;
                    this.game.waspsW2L2 = this.game.wasps;
                    this.game.spikesW2L2 = this.game.spikes;
                    this.game.switchesW2L2 = this.game.switches;
                    this.game.knightsW2L2 = this.game.knights;
                    this.game.pickupsW2L2 = this.game.pickups;
                    this.game.hiddenObjectsW2L2 = this.game.hiddenObjects;
                    this.game.illusionsW2L2 = this.game.illusions;
                    this.game.player.rectTableW2L2 = this.game.player.labelList;

                    break;
                case 3:
                    this.game.blocksW2L3 = this.game.blocks;
                    this.game.doorsW2L3 = this.game.doors;
                    this.game.gatesW2L3 = this.game.gates;
                    this.game.jumpPadsW2L3 = this.game.jumpPads;
                    this.game.ceilingsW2L3 = this.game.ceilings;
                    this.game.ropesW2L3 = this.game.ropes;
                    this.game.laddersW2L3 = this.game.ladders;
                    this.game.barriersW2L3 = this.game.barriers;
                    this.game.swarmsW2L3 = this.game.swarms;
                    this.game.waspsW2L3 = this.game.wasps;
                    this.game.spikesW2L3 = this.game.spikes;
                    this.game.switchesW2L3 = this.game.switches;
                    this.game.knightsW2L3 = this.game.knights;
                    this.game.pickupsW2L3 = this.game.pickups;
                    this.game.hiddenObjectsW2L3 = this.game.hiddenObjects;
                    this.game.illusionsW2L3 = this.game.illusions;
                    this.game.player.rectTableW2L3 = this.game.player.labelList;
                    int entryType = input.readByte();
                    entryX = input.readUnsignedShort();
                    entryY = input.readShort();
                    exitType = input.readByte();
                    exitX = input.readUnsignedShort();
                    exitY = input.readShort();

                    this.game.stageTable[2][0] = entryType;
                    this.game.stageTable[2][1] = entryX;
                    this.game.stageTable[2][2] = entryY;
                    this.game.stageTable[2][3] = exitType;
                    this.game.stageTable[2][4] = exitX;
                    this.game.stageTable[2][5] = exitY;
                    this.game.stageTable[2][6] = this.pendingScore;
                    this.totalScore += this.pendingScore;
                    this.pendingScore = 0;
                    this.game.stageTable[2][7] = (exitX + this.game.player.spriteRectTable[33][4]);
                    this.game.stageTable[2][8] = (exitX + this.game.player.spriteRectTable[33][5]);
                    this.game.stageTable[2][9] = (exitY + this.game.player.spriteRectTable[33][6]);
                    this.game.stageTable[2][10] = this.game.stageTable[2][6];

                    break;
                }

                break;
            case 3:
                switch (part)
                {
                case 0:
                    this.game.blocksW3L0 = this.game.blocks;
                    this.game.doorsW3L0 = this.game.doors;
                    this.game.gatesW3L0 = this.game.gates;
                    this.game.jumpPadsW3L0 = this.game.jumpPads;
                    this.game.ceilingsW3L0 = this.game.ceilings;
                    this.game.ropesW3L0 = this.game.ropes;
                    this.game.laddersW3L0 = this.game.ladders;
                    this.game.barriersW3L0 = this.game.barriers;
                    this.game.swarmsW3L0 = this.game.swarms;
                    this.game.waspsW3L0 = this.game.wasps;
                    this.game.spikesW3L0 = this.game.spikes;
                    this.game.switchesW3L0 = this.game.switches;
                    this.game.knightsW3L0 = this.game.knights;
                    this.game.pickupsW3L0 = this.game.pickups;
                    this.game.hiddenObjectsW3L0 = this.game.hiddenObjects;
                    this.game.illusionsW3L0 = this.game.illusions;
                    this.game.player.rectTableW3L0 = this.game.player.labelList;

                    break;
                case 1:
                    this.game.blocksW3L1 = this.game.blocks;
                    this.game.doorsW3L1 = this.game.doors;
                    this.game.gatesW3L1 = this.game.gates;
                    this.game.jumpPadsW3L1 = this.game.jumpPads;
                    this.game.ceilingsW3L1 = this.game.ceilings;
                    this.game.ropesW3L1 = this.game.ropes;
                    this.game.laddersW3L1 = this.game.ladders;
                    this.game.barriersW3L1 = this.game.barriers;
                    this.game.swarmsW3L1 = this.game.swarms;
                    this.game.waspsW3L1 = this.game.wasps;
                    this.game.spikesW3L1 = this.game.spikes;
                    this.game.switchesW3L1 = this.game.switches;
                    this.game.knightsW3L1 = this.game.knights;
                    this.game.pickupsW3L1 = this.game.pickups;
                    this.game.hiddenObjectsW3L1 = this.game.hiddenObjects;
                    this.game.illusionsW3L1 = this.game.illusions;
                    this.game.player.rectTableW3L1 = this.game.player.labelList;

                    break;
                case 2:
                    this.game.blocksW3L2 = this.game.blocks;
                    this.game.doorsW3L2 = this.game.doors;
                    this.game.gatesW3L2 = this.game.gates;
                    this.game.jumpPadsW3L2 = this.game.jumpPads;
                    this.game.ceilingsW3L2 = this.game.ceilings;
                    this.game.ropesW3L2 = this.game.ropes;
                    this.game.laddersW3L2 = this.game.ladders;
                    this.game.barriersW3L2 = this.game.barriers;
                    this.game.swarmsW3L2 = this.game.swarms;
                    this.game.waspsW3L2 = this.game.wasps;
                    this.game.spikesW3L2 = this.game.spikes;
                    this.game.switchesW3L2 = this.game.switches;
                    this.game.knightsW3L2 = this.game.knights;
                    this.game.pickupsW3L2 = this.game.pickups;
                    this.game.hiddenObjectsW3L2 = this.game.hiddenObjects;
                    this.game.illusionsW3L2 = this.game.illusions;
                    this.game.player.rectTableW3L2 = this.game.player.labelList;

                    break;
                case 3:
                    this.game.blocksW3L3 = this.game.blocks;
                    this.game.doorsW3L3 = this.game.doors;
                    this.game.gatesW3L3 = this.game.gates;
                    this.game.jumpPadsW3L3 = this.game.jumpPads;
                    this.game.ceilingsW3L3 = this.game.ceilings;
                    this.game.ropesW3L3 = this.game.ropes;
                    this.game.laddersW3L3 = this.game.ladders;
                    this.game.barriersW3L3 = this.game.barriers;
                    this.game.swarmsW3L3 = this.game.swarms;
                    this.game.waspsW3L3 = this.game.wasps;
                    this.game.spikesW3L3 = this.game.spikes;
                    this.game.switchesW3L3 = this.game.switches;
                    this.game.knightsW3L3 = this.game.knights;
                    this.game.pickupsW3L3 = this.game.pickups;
                    this.game.hiddenObjectsW3L3 = this.game.hiddenObjects;
                    this.game.illusionsW3L3 = this.game.illusions;
                    this.game.player.rectTableW3L3 = this.game.player.labelList;
                    int entryType = input.readByte();
                    entryX = input.readUnsignedShort();
                    entryY = input.readShort();
                    exitType = input.readByte();
                    exitX = input.readUnsignedShort();
                    exitY = input.readShort();

                    this.game.stageTable[3][0] = entryType;
                    this.game.stageTable[3][1] = entryX;
                    this.game.stageTable[3][2] = entryY;
                    this.game.stageTable[3][3] = exitType;
                    this.game.stageTable[3][4] = exitX;
                    this.game.stageTable[3][5] = exitY;
                    this.game.stageTable[3][6] = this.pendingScore;
                    this.totalScore += this.pendingScore;
                    this.pendingScore = 0;
                    this.game.stageTable[3][7] = (exitX + this.game.player.spriteRectTable[33][4]);
                    this.game.stageTable[3][8] = (exitX + this.game.player.spriteRectTable[33][5]);
                    this.game.stageTable[3][9] = (exitY + this.game.player.spriteRectTable[33][6]);
                    this.game.stageTable[3][10] = this.game.stageTable[3][6];
                }
            }
        }

        // 'Q' stands for a line break in the texts
        public static final String toMultiline(String source)
        {
            // Works on a copy, so the source string is unchanged. Only an uppercase Q is replaced,
            // and the texts cannot contain a literal Q.
            StringBuffer buffer = new StringBuffer(source);

            for (int i = 0; i < buffer.length(); i++) {
                if (buffer.charAt(i) == 'Q') {
                    buffer.setCharAt(i, '\n');
                }
            }

            return buffer.toString();
        }

        public final void saveGame()
        {
            byte[] data = (byte[])null;

            try {
                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
                DataOutputStream dataOutput = new DataOutputStream(byteOutput);

                // Layout: world, keyCountA, keyCountB and currentRank as one byte each, then one
                // byte per ammo entry, then an 8-byte time. writeByte keeps only the low 8 bits,
                // so ammo 200 reads back as -56.
                dataOutput.writeByte(this.game.world);
                dataOutput.writeByte(this.game.keyCountA);
                dataOutput.writeByte(this.game.keyCountB);
                dataOutput.writeByte(this.currentRank);

                for (int i = 0; i < this.game.ammo.length; i++) {
                    dataOutput.writeByte(this.game.ammo[i]);
                }

                // Elapsed time since startTime plus the earlier sessions' pausedTime; loadGame
                // restores it into pausedTime.
                dataOutput.writeLong(System.currentTimeMillis() - this.startTime + this.pausedTime);

                // The array is taken before the streams are closed. If serialising fails, data
                // stays null and nothing is written to the store.
                data = byteOutput.toByteArray();

                dataOutput.close();
                byteOutput.close();
            }
            catch (Exception ignored) {
            }
            if (data == null) {
                return;
            }
            try
            {
                RecordStore recordStore;

                // An empty store gets the record added; otherwise record 1 is replaced, so only
                // one save exists. Store errors are dropped without a message.
                if ((recordStore = RecordStore.openRecordStore("gamedata", true)).getNumRecords() < 1)
                    recordStore.addRecord(data, 0, data.length);
                else {
                    recordStore.setRecord(1, data, 0, data.length);
                }

                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
        }

        public final void loadGame()
        {
            byte[] data;

            try
            {
                RecordStore recordStore;
                int i;

                // Opening with create set to false throws when nothing was saved. The catch then
                // leaves every field unchanged.
                data = (recordStore = RecordStore.openRecordStore("gamedata", false)).getRecord(1);
                recordStore.closeRecordStore();

                this.game.world = data[0];
                this.game.keyCountA = data[1];
                this.game.keyCountB = data[2];
                this.currentRank = data[3];

                // Bytes are read back signed, so each value is restored into the range -128 to
                // 127. game.ammo must have the same length it had when saving, because the time's
                // offset depends on it.
                for (i = 0; i < this.game.ammo.length; i++) {
                    this.game.ammo[i] = data[(4 + i)];
                }

                // Reading starts after the last ammo byte. The oversized length is limited by
                // ByteArrayInputStream to the array's end, so with three ammo entries the time is
                // read from bytes 7 to 14.
                ByteArrayInputStream byteInput = new ByteArrayInputStream(data, 4 + i, data.length);
                DataInputStream dataInput = new DataInputStream(byteInput);

                this.pausedTime = dataInput.readLong();

                dataInput.close();
                byteInput.close();
            } catch (Exception ignored) {
            }
        }
}
