/*
 * Draws one frame of a horizontally wrapping side-scrolling stage onto a javax.microedition.lcdui
 * Graphics, reading every position and flag from a GameEngine instance and from static GameEngine
 * tables. render stores the Graphics and calls drawScene, which eases a camera offset, turns world
 * positions into camera bounds and then paints layers back to front: tiles, stage objects, labels,
 * sprites, player, state-specific overlays, monsters, items and finally the HUD. World x uses 60
 * logical units per 24-pixel tile column, and height is measured upward from a ground line at
 * screen y 196. Every sprite is cut from a sheet by clipping a rectangle and drawing the whole
 * image offset so the wanted region lands inside it, with regions taken from spriteRectTable.
 * setDirection feeds the facing and animation counters that drawScene and drawPlayer read, and
 * labelList must be assigned before the first frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds per-frame camera values that drawScene recomputes and that every private draw helper
 * reads, so the helpers give correct positions only when called from drawScene after those values
 * are set.
 */
public final class SceneRenderer {

    // Rendering context: current device graphics object and game engine reference
    public Graphics gfx;
    public GameEngine state;

    // Screen dimensions in pixels
    private int width;
    private int height;
    private int halfWidth;  // Cached width / 2 for center calculations

    // Sprite images
    public static Image playerSprite;   // Player character animation sheet
    /**
     * Like every sheet here, knightSprite is static and assigned outside this class; it and
     * backgroundSprite are the only sheets null-checked before drawing, so the others must be
     * loaded before the first frame.
     */
    public static Image knightSprite;   // Knight animation sheet
    public static Image puttoSprite;
    public static Image fairySprite;
    public static Image tileSprite;     // Background tile sheet
    public static Image hudSprite;
    public static Image frameSprite;    // Frame drawn around the health bar
    public static Image barFullSprite;  // Health bar fill
    public static Image barEmptySprite; // Health bar fill when health is low
    public static Image backgroundSprite; // Background image for top bar

    // Player animation state
    public int direction = 1;        // Facing direction, set by setDirection
    private int frameCounter = 0;    // Frame counter for animation timing
    /**
     * animFrame keeps counting 0 to 7 in setDirection, while lastAnimFrame is the copy that
     * drawPlayer may overwrite or reduce modulo 3 for special poses.
     */
    public int animFrame = 0;        // Current animation frame index
    public int lastAnimFrame = 0;    // Last animation frame shown
    private int playerScreenY = 0;   // Player Y position on screen
    private int playerScreenX = 0;   // Player X position on screen (center)

    // Camera and viewport
    public int logicalViewWidth = 0; // Virtual screen width in logical units (60 units = 24 pixels)
    public int tileWidth = 60;       // Logical width of one tile column

    // Scrolling state
    private int cameraLeft = 0;      // Left edge of camera view
    private int cameraRight = 0;     // Right edge of camera view
    /**
     * cameraLeft and cameraRight are moved inside the stage when the view crosses the seam, while
     * these Wrap copies keep the same edges measured from the other side; every visibility test
     * accepts an object that overlaps either pair.
     */
    private int cameraLeftWrap = 0;  // Left edge for wrapped stage calculations
    private int cameraRightWrap = 0; // Right edge for wrapped stage calculations
    /**
     * Derived in drawScene: startColumn is cameraLeft / 60 and columnShift is the leftover logical
     * units scaled to pixels, so it stays in 0..23.
     */
    private int startColumn = 0;     // Starting tile column
    private int columnShift = 0;     // Sub-tile shift offset

    // Player visibility
    public boolean showPlayer = true; // Controls whether player sprite is drawn

    // Lock-on targeting state
    private int targetX = -1000;     // Target X position on screen (-1000 = no target)
    /**
     * drawEnemies sets targetX back to -1000 every frame before choosing a barrier; drawTarget
     * tests only targetX, so targetY may keep a value from an earlier frame.
     */
    private int targetY = -1000;     // Target Y position on screen

    // Deferred rendering slot (drawn later, on top of other sprites)
    private int pendingX = -1;       // Pending sprite X position
    /**
     * pendingX of -1 means the slot is empty; drawSprites clears and fills it, and drawScene draws
     * the stored swarm member again after the monsters.
     */
    private int pendingY = 0;        // Pending sprite Y position
    private int pendingFrame = 0;    // Pending sprite frame
    private int pendingType = 0;     // Pending sprite type

    public int[][] rectTableW0L0;
    public int[][] rectTableW0L1;
    public int[][] rectTableW0L2;
    public int[][] rectTableW0L3;
    public int[][] rectTableW1L0;
    public int[][] rectTableW1L1;
    public int[][] rectTableW1L2;
    public int[][] rectTableW1L3;
    public int[][] rectTableW2L0;
    public int[][] rectTableW2L1;
    public int[][] rectTableW2L2;
    public int[][] rectTableW2L3;
    public int[][] rectTableW3L0;
    public int[][] rectTableW3L1;
    public int[][] rectTableW3L2;
    public int[][] rectTableW3L3;

    // Labels: { sprite row, left, y, right }
    public int[][] labelList;
    // Sprite regions: { left, top, right, bottom } in the sheet, followed by three placement offsets
    public int[][] spriteRectTable;
    /**
     * Off-screen strip of cacheWidth tile columns, each 24 pixels wide and as tall as the screen;
     * drawTiles fills it through cacheGraphics and blits it in one drawImage call.
     */
    public Image cacheImage;
    public Graphics cacheGraphics;
    /**
     * A value of 0 or less makes drawTiles skip the cache and draw every tile directly.
     */
    public int cacheWidth = 0;
    /**
     * Stage column held in the cache's leftmost slot; -1000 means nothing is cached yet and forces
     * a refill on the next drawTiles.
     */
    public int cacheColumn = -1000;
    /**
     * Offset of the camera from the player in logical units, moved toward -60 or 60 by drawScene
     * with the bound tested before each step; the player is drawn cameraShift*24/60 pixels the
     * opposite way.
     */
    private int cameraShift = 0;
    /**
     * True when this frame's view crosses the stage seam; only the shot drawing in drawSprites
     * reads it.
     */
    public boolean isMirrored = false;

    /**
     * Keeps the engine and Graphics, derives the half width and the logical view width from the
     * screen size and allocates the tile cache; labelList and the static sheets are not assigned
     * here.
     */
    public SceneRenderer(GameEngine game, Graphics graphics, int screenWidth, int screenHeight) {
        // Each row is a sheet region {left, top, right, bottom} plus three values: [4] is added to
        // x (logical units before scaling for tile-sheet items, pixels for HUD-sheet parts), [5]
        // is the x offset for the spike and hazard tiles and the y offset for HUD rows 10 and 54,
        // and [6] is mostly a height above ground scaled by 24/60, though drawCharacter and
        // drawMissile apply it as raw pixels. Rows 0 and 33 hold the same region, as do rows 46
        // and 57.
        spriteRectTable = new int[][]{
                {0, 0, 37, 46, -47, 47, 145},
                {37, 0, 74, 46, -47, 47, 385},
                {74, 0, 111, 46, -47, 47, 107},
                {148, 44, 199, 76, 105, 240, 100},
                {0, 46, 11, 190, -4, 24, 370},
                {11, 138, 45, 158, 24, 0, 150},
                {0, 209, 15, 224, 0, 0, 0},
                {15, 209, 30, 224, 0, 0, 0},
                {11, 114, 48, 138, 20, 0, 210},
                {11, 158, 62, 190, 20, 213, 100},
                {179, 181, 197, 198, -1, -1, 0},
                {111, 0, 148, 46, -47, 47, 145},
                {62, 113, 88, 201, -40, 25, 212},
                {148, 24, 182, 44, -7, 0, 150},
                {148, 0, 185, 24, -23, 0, 210},
                {80, 46, 144, 89, -80, 80, 0},
                {11, 46, 42, 101, -18, 60, 148},
                {144, 76, 169, 119, 3, 0, -13},
                {144, 119, 175, 146, -3, 0, 1},
                {144, 146, 178, 163, -6, 0, 14},
                {144, 163, 178, 191, -6, 0, 15},
                {169, 76, 198, 116, -1, 0, 15},
                {175, 137, 191, 145, -20, 20, 8},
                {11, 101, 27, 114, -20, 20, 13},
                {45, 203, 60, 209, -19, 19, 16},
                {30, 199, 45, 209, -19, 19, 24},
                {15, 195, 30, 209, -19, 19, 32},
                {0, 191, 15, 209, -19, 19, 40},
                {48, 113, 57, 128, -11, 11, 120},
                {48, 128, 57, 143, -11, 11, 120},
                {183, 221, 199, 236, -20, 20, 15},
                {162, 191, 179, 210, -42, 0, 18},
                {45, 209, 60, 224, -19, 19, 10},
                {0, 0, 37, 46, -47, 47, 145},
                {42, 46, 80, 113, -4, 0, -12},
                {60, 201, 81, 220, -3, 0, -18},
                {175, 116, 197, 136, -3, 23, 43},
                {30, 209, 45, 224, -19, 19, 10},
                {45, 144, 58, 158, -16, 16, 5},
                {178, 145, 192, 153, 0, 0, -3},
                {182, 26, 194, 44, -6, 0, 1},
                {178, 159, 189, 181, -8, 0, 16},
                {185, 0, 197, 26, -1, 0, 26},
                {88, 89, 144, 153, -70, 70, 178},
                {88, 153, 144, 215, -70, 70, 178},
                {183, 236, 199, 252, -9, 9, 16},
                {143, 208, 159, 224, 0, 0, 0},
                {159, 210, 173, 224, 0, 0, 0},
                {0, 72, 24, 96, -25, 35, 270},
                {24, 72, 48, 96, -25, 35, 270},
                {0, 96, 72, 132, -115, 65, 300},
                {0, 132, 72, 162, -115, 65, 284},
                {0, 162, 72, 198, -245, -140, 300},
                {0, 198, 72, 227, -245, -140, 284},
                {179, 198, 197, 215, -1, -1, 0},
                {144, 191, 153, 208, 0, 0, 0},
                {153, 191, 162, 208, 0, 0, 0},
                {143, 208, 159, 224, 0, 0, 0},
                {159, 210, 173, 224, 0, 0, 0}};
        this.state = game;
        this.gfx = graphics;
        width = screenWidth;
        height = screenHeight;
        // Player's screen x when cameraShift is 0.
        halfWidth = width / 2;
        // Screen width in logical units: a 176-pixel screen gives 176 * 60 / 24 = 440.
        logicalViewWidth = width * 60 / 24;
        int[] order = {0, 1, 2, 3, 4, 5, 6, 7};
        int[] levels = {12, 12, 3, 13, 13, 13, 13, 13, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14,
                14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14};
        (new int[1])[0] = 11;
        int[] lowFrames = {8, 9, 10};
        int[] highFrames = {16, 17, 18};
        (new int[1])[0] = 15;
        (new int[1])[0] = 14;
        int[] pairs = {15, 15, 19, 19, 15, 15};
        (new int[1])[0] = 12;
        (new int[1])[0] = 12;
        (new int[1])[0] = 9;
        (new int[1])[0] = 17;
        cacheWidth = 5;
        cacheWidth = 4;
        cacheWidth = 3;
        // cacheWidth holds 3 at this point, so the cache image is 72 pixels wide and as tall as
        // the screen.
        resizeCache(cacheWidth);
    }

    /**
     * Releases the old image references before requesting collection and creating the new image;
     * columns of 0 or less leaves no cache, so drawTiles draws every tile directly. Resetting
     * cacheColumn to -1000 forces drawTiles to fill the new image on its next call.
     */
    public final void resizeCache(int columns) {
        this.cacheImage = null;
        this.cacheGraphics = null;
        System.gc();
        if (columns > 0) {
            this.cacheImage = Image.createImage(columns * 24, this.height);
            this.cacheGraphics = this.cacheImage.getGraphics();
        }

        this.cacheColumn = -1000;
        this.cacheWidth = columns;
    }

    /**
     * Maps held keys to a direction code with the diagonals tested first: left with up or down
     * gives 2, right with up 5, right with down 7, and left beats right when both are held. Each
     * call with any key held advances animFrame; with no key held nothing changes, so the facing
     * and frame from the last input stay in place.
     */
    public final void setDirection(boolean left, boolean right, boolean up, boolean down) {
        if (left || right || up || down) {
            if (left && up) {
                this.direction = 2;
            } else if (left && down) {
                this.direction = 2;
            } else if (right && up) {
                this.direction = 5;
            } else if (right && down) {
                this.direction = 7;
            } else if (left) {
                this.direction = 2;
            } else if (right) {
                this.direction = 3;
            } else if (up) {
                this.direction = 0;
            } else if (down) {
                this.direction = 1;
            }

            ++this.animFrame;
            // Wraps after 7, so the walk cycle spans eight 24-pixel sheet columns, x 0 to 168.
            if (this.animFrame > 7) {
                this.animFrame = 0;
            }

            this.lastAnimFrame = this.animFrame;
        }
    }

    /**
     * drawScene and all helpers draw through gfx, so the Graphics passed here is the one used for
     * the whole frame.
     */
    public final void render(Graphics g) {
        this.gfx = g;
        this.drawScene();
    }

    /**
     * Recomputes the camera values and then draws layers in a fixed order in which later calls
     * paint over earlier ones. drawEnemies must come before drawTarget and drawSprites before the
     * pending redraw, because they fill targetX and pendingX for this frame.
     */
    public final void drawScene() {
        // Ease the camera offset towards the walking direction
        if (this.direction == 2 && this.cameraShift > -60) {
            // Steps 6 units per frame, or 2 when slowLeft is set; from 0 the shift reaches -60
            // after ten 6-unit steps and then stops, since the bound is tested before each step.
            this.cameraShift -= 6;
            if (this.state.slowLeft) {
                this.cameraShift += 4;
            }
        } else if (this.direction == 3 && this.cameraShift < 60) {
            this.cameraShift += 6;
            if (this.state.slowRight) {
                this.cameraShift -= 4;
            }
        } else if (this.direction == 0 || this.direction == 1) {
            // Facing up or down pulls the shift back toward 0 by 6 per frame, clamped so it cannot
            // pass 0; directions 5 and 7 leave it unchanged.
            if (this.cameraShift < 0) {
                this.cameraShift += 6;
                if (this.cameraShift > 0) {
                    this.cameraShift = 0;
                }
            } else if (this.cameraShift > 0) {
                this.cameraShift -= 6;
                if (this.cameraShift < 0) {
                    this.cameraShift = 0;
                }
            }
        }

        ++this.frameCounter;
        // Height in logical units becomes pixels above the ground line at 196: posY 100 gives 196
        // - 40 = 156.
        this.playerScreenY = 196 - this.state.posY * 24 / 60;
        // A negative shift moves the player right of centre: shift -60 on a 176-pixel screen gives
        // 88 + 24 = 112.
        this.playerScreenX = this.halfWidth - this.cameraShift * 24 / 60;
        // Left edge of the view in logical units: half the view width left of the player, then
        // moved by the shift.
        this.cameraLeft = this.state.posX - this.logicalViewWidth / 2;
        this.cameraLeft += this.cameraShift;
        this.cameraLeftWrap = this.cameraLeft;
        this.isMirrored = false;
        // Left of the stage start, cameraLeft moves to the matching spot before the seam. With a
        // 40-column stage (2400 units) and cameraLeft -120, cameraLeft becomes 2280 while
        // cameraLeftWrap keeps -120.
        if (this.cameraLeft < 0) {
            this.cameraLeft = GameEngine.stageWidths[this.state.stage] * 60 + this.cameraLeft;
            this.isMirrored = true;
        }

        // Continuing the example, cameraRight is 2280 + 440 = 2720, so the test below sets
        // cameraRightWrap to 320.
        this.cameraRight = this.cameraLeft + this.logicalViewWidth;
        this.cameraRightWrap = this.cameraRight;
        // Past the stage end, the Wrap copies are measured from the stage start. cameraLeftWrap is
        // shifted back only when it is positive: posX 2350 gives cameraLeft 2130, cameraRight
        // 2570, cameraRightWrap 170 and cameraLeftWrap -270, while a view already wrapped on the
        // left keeps its negative edge.
        if (this.cameraRight > GameEngine.stageWidths[this.state.stage] * 60) {
            this.cameraRightWrap -= GameEngine.stageWidths[this.state.stage] * 60;
            if (this.cameraLeftWrap > 0) {
                this.cameraLeftWrap -= GameEngine.stageWidths[this.state.stage] * 60;
            }

            this.isMirrored = true;
        }

        // cameraLeft 2130 gives column 35 and a 30-unit remainder, which becomes a 12-pixel shift.
        this.startColumn = this.cameraLeft / 60;
        this.columnShift = this.cameraLeft % 60 * 24 / 60;

        // The whole screen is cleared to one fill colour before any layer, so anything no layer
        // covers shows that colour.
        this.gfx.setClip(0, 0, this.width, this.height);
        this.gfx.setColor(3971404);
        this.gfx.fillRect(0, 0, this.width, this.height);
        this.drawTiles();
        this.drawEnemies();
        this.drawLabels();
        this.drawSprites();
        // The passage is drawn only on the stage whose index is stored in column 3 of the current
        // world's stageTable row.
        if (this.state.stage == this.state.stageTable[this.state.world][3]) {
            this.drawPassage();
        }

        if (this.showPlayer) {
            this.drawPlayer();
        }

        // Coins are drawn only in state 1, spikes in state 2 or state 25 with returnState 2, and
        // hazards in state 3 or state 25 with returnState 3.
        if (this.state.state == 1) {
            this.drawCoins();
        }

        if (this.state.state == 2 || this.state.state == 25 && this.state.returnState == 2) {
            this.drawSpikes();
        }

        if (this.state.state == 3 || this.state.state == 25 && this.state.returnState == 3) {
            this.drawHazards();
        }

        this.drawMonsters();
        // Redraws the swarm member picked by drawSprites above the monsters, this time without its
        // base part.
        if (this.pendingX >= 0) {
            this.drawCharacter(this.pendingX, this.pendingY, this.pendingFrame, this.pendingType, false);
        }

        // Carried items, pickups and the lock-on marker come after every stage sprite, so they are
        // painted over it; only the HUD goes above them.
        this.drawCannons();
        this.drawTreasures();
        this.drawPickups();
        this.drawTarget();
        this.drawHud();
    }

    private final void drawHud() {
        // Cancels any vertical translation left on the Graphics, so the bar uses absolute screen
        // rows; horizontal translation is left as it is.
        this.gfx.translate(0, 0 - this.gfx.getTranslateY());
        this.gfx.setClip(0, 0, this.width, this.height);
        // Without the background image, a 176 by 28 rectangle starting 8 pixels above the top is
        // filled instead.
        if (backgroundSprite != null) {
            this.gfx.drawImage(backgroundSprite, 0, -8, 20);
        } else {
            this.gfx.setColor(7490072);
            this.gfx.fillRect(0, -8, 176, 28);
        }

        // Current weapon ammo as a filled arc
        this.gfx.setColor(65280);
        // The arc covers 45 degrees per ammo unit, so 8 units fill the whole 16-pixel circle
        // before HUD row 57 is drawn over it.
        this.gfx.fillArc(155, 1, 16, 16, 0, 45 * this.state.ammo[this.state.weaponIndex]);
        this.gfx.setClip(155, 1, spriteRectTable[57][2] - spriteRectTable[57][0], spriteRectTable[57][3] - spriteRectTable[57][1]);
        this.gfx.drawImage(hudSprite, 155 - spriteRectTable[57][0], 1 - spriteRectTable[57][1], 20);
        // Current weapon icon
        this.gfx.setClip(159, 5, 8, 8);
        // The icon strip sits at sheet y 216 with 8-pixel icons starting at x 84; drawing the
        // sheet at 75 - 8*weaponIndex puts sheet x 84 + 8*weaponIndex at clip x 159, so weapon 2
        // shows sheet x 100.
        this.gfx.drawImage(hudSprite, 75 - 8 * this.state.weaponIndex, -211, 20);
        int barWidth = 0;
        this.gfx.setColor(16777215);
        // Restores the full clip, then paints the border: 48-pixel top and bottom edges at y 3 and
        // 16 and 4-pixel-wide sides at x 2 and 52, each 12 pixels tall.
        this.gfx.setClip(0, 0, this.width, this.height);
        // Health bar border
        this.gfx.fillRect(0 + 5, 0 + 3, 48, 2);
        this.gfx.fillRect(0 + 5 + 47, 0 + 3 + 1, 4, 12);
        this.gfx.fillRect(0 + 5, 0 + 3 + 13, 48, 2);
        this.gfx.fillRect(0 + 2, 0 + 3 + 1, 4, 12);
        this.gfx.fillRect(0 + 5, 0 + 3, -96, 2);

        if (this.state.shotCooldown > 0) {
            this.gfx.setColor(16711680);
            this.gfx.setClip(0, 0, this.width, this.height);
            // Cooldown runs around the border: top edge right, right edge down, bottom edge left, left edge up
            barWidth = (this.state.timers[this.state.lastWeapon] - this.state.shotCooldown) * 60 * 2 / this.state.timers[this.state.lastWeapon];
            // barWidth maps progress through the cooldown to 0..120, the length of the traced path
            // (24 + 12 + 48 + 12 + 24): a timer of 40 with 10 ticks left gives 30 * 120 / 40 = 90.
            // The trace starts at the top middle, x 29, and grows right along the top edge first.
            if (barWidth < 24) {
                this.gfx.fillRect(5 + 24, 3, barWidth, 2);
            } else if (barWidth < 24 + 12) {
                // 24..35: the top-right half is full and the right side grows downward by barWidth
                // - 24 pixels.
                this.gfx.fillRect(5 + 24, 3, 24, 2);
                this.gfx.fillRect(5 + 24 + 23, 3 + 1, 4, barWidth - 24);
            } else if (barWidth < 84) {
                // 36..83: the bottom edge grows leftward from x 53, so barWidth 60 fills x 29 to
                // 52.
                this.gfx.fillRect(5 + 24, 3, 24, 2);
                this.gfx.fillRect(5 + 24 + 23, 3 + 1, 4, 12);
                this.gfx.fillRect(53 - barWidth + 24 + 12, 3 + 13, barWidth - 24 - 12, 2);
            } else if (barWidth < 96) {
                // 84..95: the left side grows upward from y 16, so barWidth 90 fills y 10 to 15.
                this.gfx.fillRect(5 + 24, 3, 24, 2);
                this.gfx.fillRect(5 + 24 + 23, 3 + 1, 4, 12);
                this.gfx.fillRect(5, 3 + 13, 48, 2);
                this.gfx.fillRect(0 + 2, 16 - barWidth + 72 + 12, 4, barWidth - 72 - 12);
            } else {
                // 96..120: the top-left half fills rightward from x 5, closing the loop at 120.
                this.gfx.fillRect(5 + 24, 3, 24, 2);
                this.gfx.fillRect(5 + 24 + 23, 3 + 1, 4, 12);
                this.gfx.fillRect(5, 3 + 13, 48, 2);
                this.gfx.fillRect(2, 3 + 1, 4, 12);
                this.gfx.fillRect(5, 3, barWidth - 72 - 24, 2);
            }
        }
        this.gfx.setClip(0, 0, this.width, this.height);
        // The frame image is painted over the border and cooldown trace and under the health fill.
        this.gfx.drawImage(frameSprite, 1, 2, 20);

        // Render player health bar
        barWidth = GameEngine.health * 50 / GameEngine.healthLimits[GameEngine.difficulty];
        // barWidth is health scaled to 50 pixels of the difficulty's limit, so 30 of 100 gives 15;
        // integer division rounds down, so a very small positive health can give 0 and no fill is
        // drawn.
        if (barWidth > 0) {
            // The clip width exposes only the filled part of the bar image.
            this.gfx.setClip(0 + 4, 0 + 5, barWidth, 10);
            // Below 12 pixels the low-health image is used: 20 of 100 health gives 10 and shows
            // barEmptySprite.
            if (barWidth < 12) {
                this.gfx.drawImage(barEmptySprite, 4, 5, 20);
            } else {
                this.gfx.drawImage(barFullSprite, 4, 5, 20);
            }
        }

        // Draws one 9-pixel slot per count in stageTable column 10, starting at x 60. The first
        // (column 10 - column 6) slots use row 56 and the rest row 55, so with 5 and 2, slots 0 to
        // 2 show row 56 and slots 3 and 4 show row 55.
        for (int i = 0; i < this.state.stageTable[this.state.world][10]; ++i) {
            this.gfx.setClip(60 + 9 * i, 2, 9, 16);
            if (i < this.state.stageTable[this.state.world][10] - this.state.stageTable[this.state.world][6]) {
                this.gfx.drawImage(hudSprite, 60 + 9 * i - spriteRectTable[56][0], 2 - spriteRectTable[56][1], 20);
            } else {
                this.gfx.drawImage(hudSprite, 60 + 9 * i - spriteRectTable[55][0], 2 - spriteRectTable[55][1], 20);
            }
        }

        // Fixed icons at x 105 and 125, shifted by each row's [4] and [5]; when keyCountB or
        // keyCountA is positive, the blocks below draw a key icon over them.
        this.gfx.setClip(105 + spriteRectTable[10][4], 2 + spriteRectTable[10][5], spriteRectTable[10][2] - spriteRectTable[10][0], spriteRectTable[10][3] - spriteRectTable[10][1]);
        this.gfx.drawImage(hudSprite, 105 + spriteRectTable[10][4] - spriteRectTable[10][0], 2 + spriteRectTable[10][5] - spriteRectTable[10][1], 20);

        this.gfx.setClip(125 + spriteRectTable[54][4], 2 + spriteRectTable[54][5], spriteRectTable[54][2] - spriteRectTable[54][0], spriteRectTable[54][3] - spriteRectTable[54][1]);
        this.gfx.drawImage(hudSprite, 125 + spriteRectTable[54][4] - spriteRectTable[54][0], 2 + spriteRectTable[54][5] - spriteRectTable[54][1], 20);

        // keyCountB uses slot 105 and bit 1 of powerFlags, and keyCountA uses slot 125 and bit 2;
        // a set bit switches to rows 37 and 32, which are placed with no offsets.
        if (this.state.keyCountB > 0) {
            if ((this.state.powerFlags & 1) == 0) {
                this.gfx.setClip(105 + spriteRectTable[6][4], 2 + spriteRectTable[6][5], spriteRectTable[6][2] - spriteRectTable[6][0], spriteRectTable[6][3] - spriteRectTable[6][1]);
                this.gfx.drawImage(hudSprite, 105 + spriteRectTable[6][4] - spriteRectTable[6][0], 2 + spriteRectTable[6][5] - spriteRectTable[6][1], 20);
            } else {
                this.gfx.setClip(105, 2, spriteRectTable[37][2] - spriteRectTable[37][0], spriteRectTable[37][3] - spriteRectTable[37][1]);
                this.gfx.drawImage(hudSprite, 105 - spriteRectTable[37][0], 2 - spriteRectTable[37][1], 20);
            }

        }
        if (this.state.keyCountA > 0) {
            if ((this.state.powerFlags & 2) == 0) {
                this.gfx.setClip(125 + spriteRectTable[7][4], 2 + spriteRectTable[7][5], spriteRectTable[7][2] - spriteRectTable[7][0], spriteRectTable[7][3] - spriteRectTable[7][1]);
                this.gfx.drawImage(hudSprite, 125 + spriteRectTable[7][4] - spriteRectTable[7][0], 2 + spriteRectTable[7][5] - spriteRectTable[7][1], 20);
                return;
            }
            this.gfx.setClip(125, 2, spriteRectTable[32][2] - spriteRectTable[32][0], spriteRectTable[32][3] - spriteRectTable[32][1]);
            this.gfx.drawImage(hudSprite, 125 - spriteRectTable[32][0], 2 - spriteRectTable[32][1], 20);
        }
    }

    /**
     * Draws HUD row 33 at the passage's left x and height from columns 7 and 9 of the world's
     * stageTable row, when the span from column 7 to column 8 overlaps the view on either side of
     * the seam.
     */
    private final void drawPassage() {

        int passageLeft = this.state.stageTable[this.state.world][7];
        int passageRight = this.state.stageTable[this.state.world][8];
        int passageY = this.state.stageTable[this.state.world][9];
        if ((passageLeft < this.cameraRight || passageLeft < this.cameraRightWrap) && (passageRight > this.cameraLeft || passageRight > this.cameraLeftWrap)) {
            int logicalX = 0;
            logicalX = (passageLeft - this.cameraLeft) * 24 / 60;
            // A position far to the left was measured across the seam, so the stage width in
            // pixels (columns * 24) is added. With a 2400-unit stage, an object at 0 and
            // cameraLeft 2280 gives -912, which is below -352 on a 176-pixel screen, so it becomes
            // -912 + 960 = 48. The same correction recurs in every helper below.
            if (logicalX < -this.width * 2) {
                logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
            }
            int screenY = 196 - passageY * 24 / 60;
            this.gfx.setClip(logicalX, screenY, spriteRectTable[33][2] - spriteRectTable[33][0], spriteRectTable[33][3] - spriteRectTable[33][1]);
            this.gfx.drawImage(hudSprite, logicalX - spriteRectTable[33][0], screenY - spriteRectTable[33][1], 20);
        }

    }

    /**
     * Paints 9 tile columns (216 pixels) across 8 rows starting at y 16. A run of cacheWidth
     * columns is taken from the cache image where it lines up, and every other column is drawn
     * tile by tile.
     */
    private final void drawTiles() {
        // Set clip to full screen
        this.gfx.setClip(0, 0, this.width, this.height);

        // Refill the cached block of columns when the view has moved past it
        if (this.cacheWidth > 0 && this.cacheImage != null) {
            boolean needLeftRedraw = false;
            boolean needRightRedraw = false;
            // Refills for the right end of the view when nothing is cached, or when the cache
            // starts left of startColumn, provided startColumn + 9 - cacheWidth is unchanged by %
            // stage width; for non-negative values that holds only while it is below the stage
            // width.
            if (this.cacheColumn == -1000 || (this.cacheColumn < this.startColumn && this.cacheColumn + this.cacheWidth > this.startColumn || this.cacheColumn < this.startColumn && this.cacheColumn + this.cacheWidth < this.startColumn) && (this.startColumn - this.cacheWidth + 9) % GameEngine.stageWidths[this.state.stage] == this.startColumn - this.cacheWidth + 9) {
                needLeftRedraw = true;
            }

            // Refills from startColumn when the cache ends past column startColumn + 9.
            if (this.cacheColumn < this.startColumn + 9 && this.cacheColumn + this.cacheWidth > this.startColumn + 9 || this.cacheColumn + this.cacheWidth > this.startColumn && this.cacheColumn + this.cacheWidth > this.startColumn + 9) {
                needRightRedraw = true;
            }

            if (needRightRedraw || needLeftRedraw) {
                for (int col = 0; col < this.cacheWidth; ++col) {
                    // Trace with cacheWidth 3, startColumn 10, a 40-column stage and nothing
                    // cached: the left case holds, so the slots take columns 16, 17 and 18 and
                    // cacheColumn becomes 16.
                    int cacheX = col + this.startColumn;
                    // A refill from the left puts the cached block at the right end of the view
                    if (needLeftRedraw) {
                        cacheX += 9 - this.cacheWidth;
                    }

                    // Wrap tile column index around stage boundary
                    if (cacheX >= GameEngine.stageWidths[this.state.stage]) {
                        cacheX %= GameEngine.stageWidths[this.state.stage];
                    }

                    for (int row = 0; row < 8; ++row) {
                        // Tile id: % 10 = column, / 10 = row in the tile sheet
                        int spriteX = GameEngine.currentBuffer[row][cacheX] % 10 * 24;
                        int spriteY = GameEngine.currentBuffer[row][cacheX] / 10 * 24;
                        // Rows sit 16 pixels down, matching the direct drawing below; tile id 23
                        // is cut from sheet x 72, y 48.
                        this.cacheGraphics.setClip(24 * col, 24 * row + 16, 24, 24);
                        this.cacheGraphics.drawImage(tileSprite, 24 * col - spriteX, 24 * row - spriteY + 16, 20);
                    }
                }

                // Record which stage column the cache now starts from
                this.cacheColumn = this.startColumn;
                if (needLeftRedraw) {
                    this.cacheColumn = this.startColumn + (9 - this.cacheWidth);
                }

                if (this.cacheColumn >= GameEngine.stageWidths[this.state.stage]) {
                    this.cacheColumn %= GameEngine.stageWidths[this.state.stage];
                }
            }
        }

        // When column i equals cacheColumn, the whole strip is blitted and i skips the cacheWidth
        // - 1 columns it covered. In the trace, i = 6 blits columns 16 to 18 at 144 - columnShift
        // and the loop ends; at startColumn 11 no refill happens, the blit lands at i = 5 and
        // column 19 is then drawn directly.
        for (int i = 0; i < 9; ++i) {
            int tableCol = i + this.startColumn;
            if (tableCol >= GameEngine.stageWidths[this.state.stage]) {
                tableCol %= GameEngine.stageWidths[this.state.stage];
            }

            if (this.cacheColumn != tableCol || this.cacheWidth <= 0 || this.cacheImage == null) {
                for (int row = 0; row < 8; ++row) {
                    int spriteX = GameEngine.currentBuffer[row][tableCol] % 10 * 24;
                    int spriteY = GameEngine.currentBuffer[row][tableCol] / 10 * 24;
                    // columnShift moves every column left by the sub-tile remainder, so the view
                    // scrolls one pixel at a time rather than a whole tile.
                    this.gfx.setClip(24 * i - this.columnShift, 24 * row + 16, 24, 24);
                    this.gfx.drawImage(tileSprite, 24 * i - spriteX - this.columnShift, 24 * row - spriteY + 16, 20);
                }
            } else {
                // Draw the cached block and skip the columns it covers
                this.gfx.setClip(0, 0, this.width, this.height);
                this.gfx.drawImage(this.cacheImage, 24 * i - this.columnShift, 0, 20);
                i += this.cacheWidth - 1;
            }
        }

    }

    /**
     * Draws a 24 by 32 cell of playerSprite with its bottom centre at (playerScreenX,
     * playerScreenY); the sheet column is lastAnimFrame * 24 and the row offset is 0, 32, 64 or
     * 96. Engine states 20, 1, 13, 14, 19, 8, 23, 24 and 25 set their own row and frame; otherwise
     * facing 2 uses row 32, 0 uses 64, 1 uses 96, and 3, 5 and 7 keep row 0.
     */
    private final void drawPlayer() {
        this.gfx.setClip(this.playerScreenX - 3 * 8 / 2, this.playerScreenY - 4 * 8, 3 * 8, 4 * 8);
        int playerSpriteRow = 0;
        // State 20 uses row 96 only when switchTimer is exactly 2.
        if (this.state.state == 20) {
            this.lastAnimFrame = 7;
            if (this.state.switchTimer == 2) {
                playerSpriteRow = 96;
            } else {
                playerSpriteRow = 64;
            }
        } else if (this.state.state == 1) {
            playerSpriteRow = 64;
            this.lastAnimFrame = 7;
        } else if (this.state.state == 13) {
            // lastAnimFrame is reduced in place, so it stays reduced until setDirection copies
            // animFrame again.
            playerSpriteRow = 64;
            this.lastAnimFrame %= 3;
        } else if (this.state.state == 14) {
            playerSpriteRow = 96;
            this.lastAnimFrame %= 3;
        } else if (this.state.state == 19) {
            if (this.direction == 2 || this.direction == 4 || this.direction == 0) {
                playerSpriteRow = 96;
            } else {
                playerSpriteRow = 64;
            }

            // stepIndex picks the frame: 0 to 1 gives frame 4, 2 gives frame 3 one row pair higher
            // (96 becomes 32, 64 becomes 0), 3 to 7 gives frame 5, and 8 and up gives frame 6.
            if (this.state.stepIndex < 2) {
                this.lastAnimFrame = 4;
            } else if (this.state.stepIndex < 3) {
                this.lastAnimFrame = 3;
                playerSpriteRow -= 64;
            } else if (this.state.stepIndex < 8) {
                this.lastAnimFrame = 5;
            } else {
                this.lastAnimFrame = 6;
            }
        } else if (this.state.state == 8) {
            if (this.direction == 2) {
                playerSpriteRow = 96;
            } else {
                playerSpriteRow = 64;
            }

            this.lastAnimFrame = 6;
        } else if (this.state.state == 23 || this.state.state == 24) {
            if (this.direction == 2 || this.direction == 4 || this.direction == 0) {
                playerSpriteRow = 96;
            } else {
                playerSpriteRow = 64;
            }

            this.lastAnimFrame = 4;
        } else if (this.state.state == 25) {
            if (this.direction == 2 || this.direction == 4 || this.direction == 0) {
                playerSpriteRow = 96;
            } else {
                playerSpriteRow = 64;
            }

            this.lastAnimFrame = 3;
        } else if (this.direction == 2) {
            playerSpriteRow = 32;
        } else if (this.direction == 0) {
            playerSpriteRow = 64;
            this.lastAnimFrame %= 3;
        } else if (this.direction == 1) {
            playerSpriteRow = 96;
            this.lastAnimFrame %= 3;
        }

        // Example: lastAnimFrame 2, row 32 and the player at (88, 156) put the image at x 88 - 12
        // - 48 = 28 and y 156 - 32 - 32 = 92, so the clip at (76, 124) shows sheet cell x 48, y
        // 32.
        this.gfx.drawImage(playerSprite, this.playerScreenX - 3 * 8 / 2 - 3 * 8 * this.lastAnimFrame, this.playerScreenY - 4 * 8 - playerSpriteRow, 20);
    }

    /**
     * In state 1, draws tile row 49 again for blocks with [5] below 1 whose span [3]..[4] overlaps
     * the view; drawEnemies draws the same row for blocks, and this copy is painted after the
     * player.
     */
    private final void drawCoins() {
        for (int i = 0; i < this.state.blocks.length; ++i) {
            if (this.state.blocks[i][5] < 1 && (this.state.blocks[i][3] < this.cameraRight || this.state.blocks[i][3] < this.cameraRightWrap) && (this.state.blocks[i][4] > this.cameraLeft || this.state.blocks[i][4] > this.cameraLeftWrap)) {
                int logicalX = 0;
                int logicalY = 0;
                logicalX = (this.state.blocks[i][3] - this.cameraLeft + spriteRectTable[49][4]) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                // The height comes from the row's [6] alone, so every copy sits at screen y 196 -
                // 270*24/60 = 88.
                logicalY = 196 - spriteRectTable[49][6] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[49][2] - spriteRectTable[49][0], spriteRectTable[49][3] - spriteRectTable[49][1]);
                this.gfx.drawImage(tileSprite, logicalX - spriteRectTable[49][0], logicalY - spriteRectTable[49][1], 20);
            }
        }
    }

    /**
     * For doors with [6] below 1 and [3] equal to 0, draws tile row 51 shifted by its [5] of 65
     * logical units, at y 196 - 284*24/60 = 83.
     */
    private final void drawSpikes() {
        for (int i = 0; i < this.state.doors.length; ++i) {
            if (this.state.doors[i][6] < 1 && this.state.doors[i][3] == 0 && (this.state.doors[i][4] < this.cameraRight || this.state.doors[i][4] < this.cameraRightWrap) && (this.state.doors[i][5] > this.cameraLeft || this.state.doors[i][5] > this.cameraLeftWrap)) {
                int logicalX = 0;
                int logicalY = 0;
                logicalX = (this.state.doors[i][4] - this.cameraLeft + spriteRectTable[51][5]) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                logicalY = 196 - spriteRectTable[51][6] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[51][2] - spriteRectTable[51][0], spriteRectTable[51][3] - spriteRectTable[51][1]);
                this.gfx.drawImage(tileSprite, logicalX - spriteRectTable[51][0], logicalY - spriteRectTable[51][1], 20);
            }
        }
    }

    /**
     * For gates with [6] below 1 and [3] equal to 240, draws tile row 53 shifted by its [5] of
     * -140 logical units, at y 196 - 284*24/60 = 83.
     */
    private final void drawHazards() {
        for (int i = 0; i < this.state.gates.length; ++i) {
            if (this.state.gates[i][6] < 1 && this.state.gates[i][3] == 240 && (this.state.gates[i][4] < this.cameraRight || this.state.gates[i][4] < this.cameraRightWrap) && (this.state.gates[i][5] > this.cameraLeft || this.state.gates[i][5] > this.cameraLeftWrap)) {
                int logicalX = 0;
                int logicalY = 0;
                logicalX = (this.state.gates[i][4] - this.cameraLeft + spriteRectTable[53][5]) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                logicalY = 196 - spriteRectTable[53][6] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[53][2] - spriteRectTable[53][0], spriteRectTable[53][3] - spriteRectTable[53][1]);
                this.gfx.drawImage(tileSprite, logicalX - spriteRectTable[53][0], logicalY - spriteRectTable[53][1], 20);
            }
        }
    }

    /**
     * Draws the stage objects from engine arrays in passes: blocks, doors, gates, jump pads,
     * ladders and barriers. Each is tested against both camera edge pairs and skipped unless its
     * flag fields pass, for example blocks need [5] below 1. It also chooses the lock-on barrier,
     * so it must run before drawTarget in the same frame.
     */
    private final void drawEnemies() {
        for (int i = 0; i < this.state.blocks.length; ++i) {
            // Compared with drawCoins, the visibility test is widened by 60 units on the left of
            // [3] and 30 on the right of [4].
            if (this.state.blocks[i][5] < 1 && (this.state.blocks[i][3] - 60 < this.cameraRight || this.state.blocks[i][3] - 60 < this.cameraRightWrap) && (this.state.blocks[i][4] + 30 > this.cameraLeft || this.state.blocks[i][4] + 30 > this.cameraLeftWrap)) {
                int logicalX = 0;
                int logicalY = 0;
                // Draws three parts per block: tile row 48 shifted by its [4] of -25 units, HUD
                // row 4 at the block's own x, and tile row 49 also shifted by -25; each part takes
                // its height from its own [6].
                logicalX = (this.state.blocks[i][3] - this.cameraLeft + spriteRectTable[48][4]) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                logicalY = 196 - spriteRectTable[48][6] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[48][2] - spriteRectTable[48][0], spriteRectTable[48][3] - spriteRectTable[48][1]);
                this.gfx.drawImage(tileSprite, logicalX - spriteRectTable[48][0], logicalY - spriteRectTable[48][1], 20);
                logicalX = (this.state.blocks[i][3] - this.cameraLeft) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                logicalY = 196 - spriteRectTable[4][6] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[4][2] - spriteRectTable[4][0], spriteRectTable[4][3] - spriteRectTable[4][1]);
                this.gfx.drawImage(hudSprite, logicalX - spriteRectTable[4][0], logicalY - spriteRectTable[4][1], 20);
                logicalX = (this.state.blocks[i][3] - this.cameraLeft + spriteRectTable[49][4]) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                logicalY = 196 - spriteRectTable[49][6] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[49][2] - spriteRectTable[49][0], spriteRectTable[49][3] - spriteRectTable[49][1]);
                this.gfx.drawImage(tileSprite, logicalX - spriteRectTable[49][0], logicalY - spriteRectTable[49][1], 20);
            }
        }

        // Doors
        for (int i = 0; i < this.state.doors.length; ++i) {
            if (this.state.doors[i][6] < 1 && this.state.doors[i][3] == 0 && (this.state.doors[i][4] < this.cameraRight || this.state.doors[i][4] < this.cameraRightWrap) && (this.state.doors[i][5] + 70 > this.cameraLeft || this.state.doors[i][5] + 70 > this.cameraLeftWrap)) {
                int logicalX = 0;
                int logicalY = 0;
                logicalX = (this.state.doors[i][4] - this.cameraLeft) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                logicalY = 196 - spriteRectTable[9][6] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[9][2] - spriteRectTable[9][0], spriteRectTable[9][3] - spriteRectTable[9][1]);
                this.gfx.drawImage(hudSprite, logicalX - spriteRectTable[9][0], logicalY - spriteRectTable[9][1], 20);
                // The door's HUD parts are chained: row 9 at the door's x, row 5 24 pixels further
                // right (its [4]), row 8 another 20 pixels right. Their heights, 156, 136 and 112,
                // come from 196 - [6]*24/60 for [6] of 100, 150 and 210.
                logicalX += spriteRectTable[5][4];
                logicalY = 196 - spriteRectTable[5][6] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[5][2] - spriteRectTable[5][0], spriteRectTable[5][3] - spriteRectTable[5][1]);
                this.gfx.drawImage(hudSprite, logicalX - spriteRectTable[5][0], logicalY - spriteRectTable[5][1], 20);
                logicalX += spriteRectTable[8][4];
                logicalY = 196 - spriteRectTable[8][6] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[8][2] - spriteRectTable[8][0], spriteRectTable[8][3] - spriteRectTable[8][1]);
                this.gfx.drawImage(hudSprite, logicalX - spriteRectTable[8][0], logicalY - spriteRectTable[8][1], 20);
                // Tile row 50 is shifted by its [5] of 65 units, where the block parts used [4].
                logicalX = (this.state.doors[i][4] - this.cameraLeft + spriteRectTable[50][5]) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                logicalY = 196 - spriteRectTable[50][6] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[50][2] - spriteRectTable[50][0], spriteRectTable[50][3] - spriteRectTable[50][1]);
                this.gfx.drawImage(tileSprite, logicalX - spriteRectTable[50][0], logicalY - spriteRectTable[50][1], 20);
            }
        }

        // Gates follow the door pattern with 120 units of extra margin on the left: HUD row 3,
        // then row 13 shifted -7 pixels and row 14 a further -23, then tile row 52 shifted -140
        // logical units.
        for (int i = 0; i < this.state.gates.length; ++i) {
            if (this.state.gates[i][6] < 1 && this.state.gates[i][3] == 240 && (this.state.gates[i][4] - 120 < this.cameraRight || this.state.gates[i][4] - 120 < this.cameraRightWrap) && (this.state.gates[i][5] > this.cameraLeft || this.state.gates[i][5] > this.cameraLeftWrap)) {
                int logicalX = 0;
                int logicalY = 0;

                logicalX = (this.state.gates[i][4] - this.cameraLeft) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                logicalY = 196 - spriteRectTable[3][6] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[3][2] - spriteRectTable[3][0], spriteRectTable[3][3] - spriteRectTable[3][1]);
                this.gfx.drawImage(hudSprite, logicalX - spriteRectTable[3][0], logicalY - spriteRectTable[3][1], 20);

                logicalX += spriteRectTable[13][4];
                logicalY = 196 - spriteRectTable[13][6] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[13][2] - spriteRectTable[13][0], spriteRectTable[13][3] - spriteRectTable[13][1]);
                this.gfx.drawImage(hudSprite, logicalX - spriteRectTable[13][0], logicalY - spriteRectTable[13][1], 20);

                logicalX += spriteRectTable[14][4];
                logicalY = 196 - spriteRectTable[14][6] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[14][2] - spriteRectTable[14][0], spriteRectTable[14][3] - spriteRectTable[14][1]);
                this.gfx.drawImage(hudSprite, logicalX - spriteRectTable[14][0], logicalY - spriteRectTable[14][1], 20);
                logicalX = (this.state.gates[i][4] - this.cameraLeft + spriteRectTable[52][5]) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                logicalY = 196 - spriteRectTable[52][6] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[52][2] - spriteRectTable[52][0], spriteRectTable[52][3] - spriteRectTable[52][1]);
                this.gfx.drawImage(tileSprite, logicalX - spriteRectTable[52][0], logicalY - spriteRectTable[52][1], 20);
            }
        }

        // Jump platforms
        for (int i = 0; i < this.state.jumpPads.length; ++i) {
            // Draws two HUD parts per pad: row 0 at x [6] and row 1 at x [8], at fixed heights
            // from their [6] values of 145 and 385 (y 138 and 42); visibility uses the span [6] to
            // [9].
            if (this.state.jumpPads[i][10] < 1 && (this.state.jumpPads[i][6] < this.cameraRight || this.state.jumpPads[i][6] < this.cameraRightWrap) && (this.state.jumpPads[i][9] > this.cameraLeft || this.state.jumpPads[i][9] > this.cameraLeftWrap)) {
                int logicalX = 0;
                int logicalY = 0;
                logicalX = (this.state.jumpPads[i][6] - this.cameraLeft) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                logicalY = 196 - spriteRectTable[0][6] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[0][2] - spriteRectTable[0][0], spriteRectTable[0][3] - spriteRectTable[0][1]);
                this.gfx.drawImage(hudSprite, logicalX - spriteRectTable[0][0], logicalY - spriteRectTable[0][1], 20);
                logicalX = (this.state.jumpPads[i][8] - this.cameraLeft) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }
                logicalY = 196 - spriteRectTable[1][6] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[1][2] - spriteRectTable[1][0], spriteRectTable[1][3] - spriteRectTable[1][1]);
                this.gfx.drawImage(hudSprite, logicalX - spriteRectTable[1][0], logicalY - spriteRectTable[1][1], 20);
            }
        }

        // Ladders
        for (int i = 0; i < this.state.ladders.length; ++i) {
            if (this.state.ladders[i][11] > 0 && this.state.ladders[i][9] < 1 && (this.state.ladders[i][6] < this.cameraRight || this.state.ladders[i][6] < this.cameraRightWrap) && (this.state.ladders[i][7] > this.cameraLeft || this.state.ladders[i][7] > this.cameraLeftWrap)) {
                int logicalX = 0;
                int logicalY = 0;
                logicalX = (this.state.ladders[i][6] - this.cameraLeft) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                // Ladders take their height from their own [8] rather than from the row's [6].
                logicalY = 196 - this.state.ladders[i][8] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[11][2] - spriteRectTable[11][0], spriteRectTable[11][3] - spriteRectTable[11][1]);
                this.gfx.drawImage(hudSprite, logicalX - spriteRectTable[11][0], logicalY - spriteRectTable[11][1], 20);
            }
        }

        // Target reset
        this.targetX = -1000;

        // Barriers with [7] above 0 and [5] below 1 get HUD row 12 at x [2] and height [4].
        for (int i = 0; i < this.state.barriers.length; ++i) {
            if (this.state.barriers[i][7] > 0 && this.state.barriers[i][5] < 1 && (this.state.barriers[i][2] < this.cameraRight || this.state.barriers[i][2] < this.cameraRightWrap) && (this.state.barriers[i][3] > this.cameraLeft || this.state.barriers[i][3] > this.cameraLeftWrap)) {
                int logicalX = 0;
                int logicalY = 0;
                logicalX = (this.state.barriers[i][2] - this.cameraLeft) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                logicalY = 196 - this.state.barriers[i][4] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[12][2] - spriteRectTable[12][0], spriteRectTable[12][3] - spriteRectTable[12][1]);
                this.gfx.drawImage(hudSprite, logicalX - spriteRectTable[12][0], logicalY - spriteRectTable[12][1], 20);
                // A barrier is chosen when its [0] lies 1 to 59 units right of posX and posY is 0
                // to 120 units above its [1]; with several matches, the last one in the array
                // wins.
                int dx = this.state.barriers[i][0] - this.state.posX;
                int dy;
                // Remember the one the player stands close to, so it is drawn again on top
                if ((dy = this.state.posY - this.state.barriers[i][1]) >= 0 && dy <= 120 && dx > 0 && dx < 60) {
                    this.targetX = logicalX;
                    this.targetY = logicalY;
                }
            }
        }

    }

    /**
     * For pickups with [2] above 0, the type in [3] picks a HUD row: below 6 gives row 31, 6 row
     * 38, 7 row 32, 8 row 37, and any other value falls back to row 0. The height adds the
     * pickup's [6] to the row's [6] before scaling.
     */
    private final void drawTreasures() {
        for (int i = 0; i < this.state.pickups.length; ++i) {
            if (this.state.pickups[i][2] > 0 && (this.state.pickups[i][4] - 30 < this.cameraRight || this.state.pickups[i][4] - 30 < this.cameraRightWrap) && (this.state.pickups[i][5] + 30 > this.cameraLeft || this.state.pickups[i][5] + 30 > this.cameraLeftWrap)) {
                int logicalX = 0;
                int logicalY = 0;
                int spriteRow = 0;
                if (this.state.pickups[i][3] < 6) {
                    spriteRow = 31;
                } else if (this.state.pickups[i][3] == 6) {
                    spriteRow = 38;
                } else if (this.state.pickups[i][3] == 7) {
                    spriteRow = 32;
                } else if (this.state.pickups[i][3] == 8) {
                    spriteRow = 37;
                }

                logicalX = (this.state.pickups[i][4] - this.cameraLeft + spriteRectTable[spriteRow][4]) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                logicalY = 196 - (this.state.pickups[i][6] + spriteRectTable[spriteRow][6]) * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[spriteRow][2] - spriteRectTable[spriteRow][0], spriteRectTable[spriteRow][3] - spriteRectTable[spriteRow][1]);
                this.gfx.drawImage(hudSprite, logicalX - spriteRectTable[spriteRow][0], logicalY - spriteRectTable[spriteRow][1], 20);
                // Small type icon inside the box
                if (spriteRow == 31) {
                    this.gfx.setClip(logicalX + 4, logicalY + 4, 8, 8);
                    // The 8 by 8 clip at (x + 4, y + 4) shows sheet x 84 + 8*type, y 216, the same
                    // icon strip as the HUD weapon icon; type 3 shows sheet x 108.
                    this.gfx.drawImage(hudSprite, logicalX - 84 - 8 * this.state.pickups[i][3] + 4, logicalY - 216 + 4, 20);
                }
            }
        }

    }

    /**
     * Draws HUD row 2 for each rope with [11] above 0 and [9] below 1, placed at x [6] and at its
     * own height [8].
     */
    private final void drawPickups() {
        for (int i = 0; i < this.state.ropes.length; ++i) {
            if (this.state.ropes[i][11] > 0 && this.state.ropes[i][9] < 1 && (this.state.ropes[i][6] < this.cameraRight || this.state.ropes[i][6] < this.cameraRightWrap) && (this.state.ropes[i][7] > this.cameraLeft || this.state.ropes[i][7] > this.cameraLeftWrap)) {
                int logicalX = 0;
                int logicalY = 0;
                logicalX = (this.state.ropes[i][6] - this.cameraLeft) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                logicalY = 196 - this.state.ropes[i][8] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[2][2] - spriteRectTable[2][0], spriteRectTable[2][3] - spriteRectTable[2][1]);
                this.gfx.drawImage(hudSprite, logicalX - spriteRectTable[2][0], logicalY - spriteRectTable[2][1], 20);
            }
        }

    }

    /**
     * labelList must be non-null here because its length is read every frame, and each entry's
     * first value must be a valid spriteRectTable row, since it is used directly as the index.
     */
    private final void drawLabels() {
        for (int i = 0; i < this.labelList.length; ++i) {
            if ((this.labelList[i][1] < this.cameraRight || this.labelList[i][1] < this.cameraRightWrap) && (this.labelList[i][3] > this.cameraLeft || this.labelList[i][3] > this.cameraLeftWrap)) {
                int textIndex = this.labelList[i][0];
                int logicalX = 0;
                int logicalY = 0;
                logicalX = (this.labelList[i][1] - this.cameraLeft) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                logicalY = 196 - this.labelList[i][2] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, spriteRectTable[textIndex][2] - spriteRectTable[textIndex][0], spriteRectTable[textIndex][3] - spriteRectTable[textIndex][1]);
                this.gfx.drawImage(hudSprite, logicalX - spriteRectTable[textIndex][0], logicalY - spriteRectTable[textIndex][1], 20);
            }
        }

    }

    /**
     * Wasps go through drawMissile, spikes through drawMarker with frame [4] - [5], and knights
     * are cut straight from knightSprite; all are painted after the player.
     */
    private final void drawMonsters() {
        int index;
        for (index = 0; index < this.state.wasps.length; ++index) {
            if ((this.state.wasps[index][6] < this.cameraRight || this.state.wasps[index][6] < this.cameraRightWrap) && (this.state.wasps[index][7] > this.cameraLeft || this.state.wasps[index][7] > this.cameraLeftWrap)) {
                int logicalX = 0;
                logicalX = (this.state.wasps[index][6] - this.cameraLeft) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                this.drawMissile(logicalX, 196 - this.state.wasps[index][8] * 24 / 60, this.state.wasps[index][10], this.state.wasps[index][9]);
            }
        }

        for (index = 0; index < this.state.spikes.length; ++index) {
            // The frame is computed even for spikes outside the view; a negative value makes
            // drawMarker draw only its weapon overlay.
            int frame = this.state.spikes[index][4] - this.state.spikes[index][5];
            if ((this.state.spikes[index][6] < this.cameraRight || this.state.spikes[index][6] < this.cameraRightWrap) && (this.state.spikes[index][7] > this.cameraLeft || this.state.spikes[index][7] > this.cameraLeftWrap)) {
                int logicalX = 0;
                logicalX = (this.state.spikes[index][6] - this.cameraLeft) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                this.drawMarker(logicalX, 196 - this.state.spikes[index][3] * 24 / 60, frame);
            }
        }

        // Render knights
        for (index = 0; index < this.state.knights.length; ++index) {
            if (this.state.knights[index][3] > 0 && (this.state.knights[index][7] < this.cameraRight || this.state.knights[index][7] < this.cameraRightWrap) && (this.state.knights[index][8] > this.cameraLeft || this.state.knights[index][8] > this.cameraLeftWrap)) {
                int frameX = 0;
                int frameY = 0;
                // Knight cells are 24 by 35. Mode [5] of 0 alternates columns 2 and 3 every two
                // ticks of [6], with the row taken from [9]; 1 and -1 alternate columns 0 and 1 on
                // rows 0 and 1; 2 alternates columns 0 and 4 and turns to row 1 when posX is left
                // of [4]. Any other mode shows cell 0, 0.
                if (this.state.knights[index][5] == 0) {
                    frameX = this.state.knights[index][6] % 4 / 2 + 2;
                    if (this.state.knights[index][9] == 1) {
                        frameY = 0;
                    } else {
                        frameY = 1;
                    }
                } else if (this.state.knights[index][5] == 1) {
                    frameX = this.state.knights[index][6] % 2;
                } else if (this.state.knights[index][5] == -1) {
                    frameX = this.state.knights[index][6] % 2;
                    frameY = 1;
                } else if (this.state.knights[index][5] == 2) {
                    frameX = this.state.knights[index][6] % 2 * 4;
                    frameY = 0;
                    if (this.state.posX < this.state.knights[index][4]) {
                        frameY = 1;
                    }
                }

                int logicalX = 0;
                int logicalY = 0;
                logicalX = (this.state.knights[index][7] - this.cameraLeft) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                // 161 is 196 minus the 35-pixel cell height, so the cell's bottom edge lands at
                // 196 - height*24/60, like the other sprites.
                logicalY = 161 - this.state.knights[index][2] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, 24, 35);

                if (knightSprite != null) {
                    this.gfx.drawImage(knightSprite, logicalX - 24 * frameX, logicalY - 35 * frameY, 20);
                }

            }
        }

    }

    /**
     * Draws moving objects: swarms (which may fill the pending slot), switches via drawEffect,
     * shots, and two kinds of animated figures from puttoSprite and fairySprite. pendingX is
     * cleared first, so a slot from the previous frame never carries over.
     */
    private final void drawSprites() {
        int index;
        this.pendingX = -1;
        for (index = 0; index < this.state.swarms.length; ++index) {
            if ((this.state.swarms[index][5] < this.cameraRight || this.state.swarms[index][5] < this.cameraRightWrap) && (this.state.swarms[index][6] > this.cameraLeft || this.state.swarms[index][6] > this.cameraLeftWrap)) {
                int logicalX = 0;
                int logicalY = 0;
                logicalX = (this.state.swarms[index][5] - this.cameraLeft) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                logicalY = 196 - this.state.swarms[index][7] * 24 / 60;
                this.drawCharacter(logicalX, logicalY, this.state.swarms[index][2], this.state.swarms[index][8], true);
                // Just ahead of the player: drawn again later, above the other sprites
                if (this.state.swarms[index][0] - this.state.posX > 10 && this.state.swarms[index][0] - this.state.posX <= 50) {
                    // A swarm member qualifies when its [0] is 11 to 50 units right of posX; the
                    // last such member in the array is kept.
                    this.pendingX = logicalX;
                    this.pendingY = logicalY;
                    this.pendingFrame = this.state.swarms[index][2];
                    this.pendingType = this.state.swarms[index][8];
                }
            }
        }

        for (index = 0; index < this.state.switches.length; ++index) {
            if (this.state.switches[index][11] > 0 && (this.state.switches[index][5] < this.cameraRight || this.state.switches[index][5] < this.cameraRightWrap) && (this.state.switches[index][6] > this.cameraLeft || this.state.switches[index][6] > this.cameraLeftWrap)) {
                int frame = this.state.switches[index][4];
                int logicalX = 0;
                logicalX = (this.state.switches[index][5] - this.cameraLeft) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                this.drawEffect(logicalX, 196 - this.state.switches[index][7] * 24 / 60, frame, this.state.switches[index][8]);
            }
        }

        for (index = 0; index < this.state.shoots.length; ++index) {
            if (this.state.shoots[index][2] > 0 && (this.state.shoots[index][5] < this.cameraRight || this.state.shoots[index][5] < this.cameraRightWrap) && (this.state.shoots[index][6] > this.cameraLeft || this.state.shoots[index][6] > this.cameraLeftWrap)) {
                int logicalX = 0;
                int logicalY = 0;
                int frameX = 0;
                int hit = 0;
                int phase = 0;
                // Shots handle the seam on their own: when the view crosses the seam and
                // cameraLeft is at or right of posX, the stage width is added before scaling
                // instead of correcting afterwards.
                if (this.isMirrored) {
                    if (this.cameraLeft < this.state.posX) {
                        logicalX = (this.state.shoots[index][5] - this.cameraLeft) * 24 / 60;
                    } else {
                        logicalX = (this.state.shoots[index][5] - this.cameraLeft + GameEngine.stageWidths[this.state.stage] * 60) * 24 / 60;
                    }
                } else {
                    logicalX = (this.state.shoots[index][5] - this.cameraLeft) * 24 / 60;
                }

                logicalY = 196 - this.state.shoots[index][7] * 24 / 60;
                // The animation phase comes from the shot timer [2]: 0 to 1 gives frame 0, 2 to 3
                // frame 1, 4 to 5 frame 0, 6 to 7 frame 2, repeating every 8 ticks.
                phase = this.state.shoots[index][2] / 2 % 4;
                if (phase == 1) {
                    frameX = 1;
                }

                if (phase == 3) {
                    frameX = 2;
                }

                hit = 0;
                if (this.state.shoots[index][3] > 0) {
                    hit = 1;
                }

                // powerLevel picks a 45-pixel block of the sheet. With powerFlags 3, both key
                // counts give 3 and only keyCountA or only keyCountB gives 2 or 1; flags 2 with
                // keyCountA give 2 and flags 1 with keyCountB give 1. powerFlags is compared as a
                // whole value, so any other value gives 0.
                int powerLevel = 0;
                if (this.state.powerFlags == 3) {
                    if (this.state.keyCountA > 0 && this.state.keyCountB > 0) {
                        powerLevel = 3;
                    } else if (this.state.keyCountA > 0) {
                        powerLevel = 2;
                    } else if (this.state.keyCountB > 0) {
                        powerLevel = 1;
                    }
                } else if (this.state.powerFlags == 2) {
                    if (this.state.keyCountA > 0) {
                        powerLevel = 2;
                    }
                } else if (this.state.powerFlags == 1 && this.state.keyCountB > 0) {
                    powerLevel = 1;
                }

                this.gfx.setClip(logicalX, logicalY, 15, 15);
                // The 15 by 15 clip shows sheet x 15*frame + 45*powerLevel + hit and y 224 +
                // 15*hit, so frame 1, level 2 and no hit show sheet (105, 224).
                this.gfx.drawImage(hudSprite, logicalX - 0 - 15 * frameX - 45 * powerLevel - hit, logicalY - 28 * 8 - 15 * hit, 20);
            }
        }

        for (index = 0; index < this.state.hiddenObjects.length; ++index) {
            if (this.state.hiddenObjects[index][4] < 1 && (this.state.hiddenObjects[index][8] < this.cameraRight || this.state.hiddenObjects[index][8] < this.cameraRightWrap) && (this.state.hiddenObjects[index][9] > this.cameraLeft || this.state.hiddenObjects[index][9] > this.cameraLeftWrap)) {
                int frameX = 1;
                int frameY = 0;
                // Animation value [21] of 0 gives column 0, 1 or 3 column 1, and 2 column 2, all
                // on row 0; from 4 up it uses row 1 and column ([21] - 4) / 2, so 9 gives column
                // 2.
                if (this.state.hiddenObjects[index][21] < 4) {
                    if (this.state.hiddenObjects[index][21] == 0) {
                        frameX = 0;
                    }

                    if (this.state.hiddenObjects[index][21] == 2) {
                        frameX = 2;
                    }
                } else {
                    frameY = 1;
                    frameX = (this.state.hiddenObjects[index][21] - 4) / 2;
                }

                int logicalX = 0;
                int logicalY = 0;
                logicalX = (this.state.hiddenObjects[index][8] - this.cameraLeft) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                // These figures use 24 by 32 cells and a baseline of 180 rather than 196.
                logicalY = 180 - this.state.hiddenObjects[index][10] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, 24, 32);
                this.gfx.drawImage(puttoSprite, logicalX - frameX * 24, logicalY - frameY * 32, 20);
            }
        }

        for (index = 0; index < this.state.illusions.length; ++index) {
            if (this.state.illusions[index][4] < 1 && (this.state.illusions[index][8] < this.cameraRight || this.state.illusions[index][8] < this.cameraRightWrap) && (this.state.illusions[index][9] > this.cameraLeft || this.state.illusions[index][9] > this.cameraLeftWrap)) {
                int frameX = 1;
                int frameY = 0;
                // Same cell selection as for puttoSprite, driven by [26].
                if (this.state.illusions[index][26] < 4) {
                    if (this.state.illusions[index][26] == 0) {
                        frameX = 0;
                    }

                    if (this.state.illusions[index][26] == 2) {
                        frameX = 2;
                    }
                } else {
                    frameY = 1;
                    frameX = (this.state.illusions[index][26] - 4) / 2;
                }

                int logicalX = 0;
                int logicalY = 0;
                logicalX = (this.state.illusions[index][8] - this.cameraLeft) * 24 / 60;
                if (logicalX < -this.width * 2) {
                    logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                }

                logicalY = 180 - this.state.illusions[index][10] * 24 / 60;
                this.gfx.setClip(logicalX, logicalY, 24, 32);
                this.gfx.drawImage(fairySprite, logicalX - frameX * 24, logicalY - frameY * 32, 20);
            }
        }

    }

    /**
     * Cases 0, 1 and 2 fall through into 6, 5 and 4, so each pair shares a body row (18, 19, 20),
     * but only frames 0 to 3 get an overlay (rows 39 to 42, with frame 3 on body row 21). Any
     * other frame uses body row 17 with no overlay, and removed of 1 or more draws nothing.
     */
    private final void drawCharacter(int x, int y, int frame, int removed, boolean withBase) {
        if (removed < 1) {
            int bodyRow = 17;
            int overlayRow = -1;
            switch (frame) {
                case 0:
                    overlayRow = 39;
                case 6:
                    bodyRow = 18;
                    break;
                case 1:
                    overlayRow = 40;
                case 5:
                    bodyRow = 19;
                    break;
                case 2:
                    overlayRow = 41;
                case 4:
                    bodyRow = 20;
                    break;
                case 3:
                    overlayRow = 42;
                    bodyRow = 21;
                    break;
                default:
                    break;
            }

            // The base part, row 16, plus row 34 during a weapon-2 cooldown, is drawn only on the
            // call from drawSprites; the pending redraw passes false.
            if (withBase) {
                this.gfx.setClip(x, y, spriteRectTable[16][2] - spriteRectTable[16][0], spriteRectTable[16][3] - spriteRectTable[16][1]);
                this.gfx.drawImage(hudSprite, x - spriteRectTable[16][0], y - spriteRectTable[16][1], 20);
                if (this.state.shotCooldown > 0 && this.state.lastWeapon == 2) {
                    this.gfx.setClip(x + spriteRectTable[34][4], y + spriteRectTable[34][6], spriteRectTable[34][2] - spriteRectTable[34][0], spriteRectTable[34][3] - spriteRectTable[34][1]);
                    this.gfx.drawImage(hudSprite, x - spriteRectTable[34][0] + spriteRectTable[34][4], y - spriteRectTable[34][1] + spriteRectTable[34][6], 20);
                }
            }

            // The body and overlay are shifted by their rows' [4] and [6] as plain pixels, unlike
            // the scaled heights used elsewhere.
            this.gfx.setClip(x + spriteRectTable[bodyRow][4], y + spriteRectTable[bodyRow][6], spriteRectTable[bodyRow][2] - spriteRectTable[bodyRow][0], spriteRectTable[bodyRow][3] - spriteRectTable[bodyRow][1]);
            this.gfx.drawImage(hudSprite, x + spriteRectTable[bodyRow][4] - spriteRectTable[bodyRow][0], y + spriteRectTable[bodyRow][6] - spriteRectTable[bodyRow][1], 20);
            // overlayRow stays -1 when the frame has no overlay.
            if (overlayRow > 0) {
                this.gfx.setClip(x + spriteRectTable[overlayRow][4], y + spriteRectTable[overlayRow][6], spriteRectTable[overlayRow][2] - spriteRectTable[overlayRow][0], spriteRectTable[overlayRow][3] - spriteRectTable[overlayRow][1]);
                this.gfx.drawImage(hudSprite, x + spriteRectTable[overlayRow][4] - spriteRectTable[overlayRow][0], y + spriteRectTable[overlayRow][6] - spriteRectTable[overlayRow][1], 20);
            }

        }
    }

    /**
     * Draws the row-35 overlay during a weapon-2 cooldown even when removed is 1 or more. The body
     * row comes from the frame: 1 or 5 gives row 23, 2 or 4 row 30, 3 row 45, anything else row
     * 22, lifted by the row's [6] in raw pixels.
     */
    private final void drawMissile(int x, int y, int frame, int removed) {
        if (this.state.shotCooldown > 0 && this.state.lastWeapon == 2) {
            this.gfx.setClip(x + spriteRectTable[35][4], y + spriteRectTable[35][6], spriteRectTable[35][2] - spriteRectTable[35][0], spriteRectTable[35][3] - spriteRectTable[35][1]);
            this.gfx.drawImage(hudSprite, x - spriteRectTable[35][0] + spriteRectTable[35][4], y - spriteRectTable[35][1] + spriteRectTable[35][6], 20);
        }
        if (removed < 1) {
            int spriteRow = 22;
            if (frame == 1 || frame == 5) {
                spriteRow = 23;
            }
            if (frame == 2 || frame == 4) {
                spriteRow = 30;
            }
            if (frame == 3) {
                spriteRow = 45;
            }
            int top = y - spriteRectTable[spriteRow][6];
            this.gfx.setClip(x, top, spriteRectTable[spriteRow][2] - spriteRectTable[spriteRow][0], spriteRectTable[spriteRow][3] - spriteRectTable[spriteRow][1]);
            this.gfx.drawImage(hudSprite, x - spriteRectTable[spriteRow][0], top - spriteRectTable[spriteRow][1], 20);
        }
    }

    /**
     * During a weapon-2 cooldown, row 36 is drawn 17 pixels higher. The frame picks row 24 +
     * frame, lifted by its [6] scaled by 24/60: frame 0 (row 24, [6] 16) rises 6 pixels and frame
     * 3 (row 27, [6] 40) rises 16.
     */
    private final void drawMarker(int x, int y, int frame) {
        if (this.state.shotCooldown > 0 && this.state.lastWeapon == 2) {
            this.gfx.setClip(x + spriteRectTable[36][4], y - 17, spriteRectTable[36][2] - spriteRectTable[36][0], spriteRectTable[36][3] - spriteRectTable[36][1]);
            this.gfx.drawImage(hudSprite, x - spriteRectTable[36][0] + spriteRectTable[36][4], y - spriteRectTable[36][1] - 17, 20);
        }

        // Frames use rows 24 and up
        if (frame >= 0) {
            int offsetY = -spriteRectTable[24 + frame][6] * 24 / 60;
            this.gfx.setClip(x, y + offsetY, spriteRectTable[24 + frame][2] - spriteRectTable[24 + frame][0], spriteRectTable[24 + frame][3] - spriteRectTable[24 + frame][1]);
            this.gfx.drawImage(hudSprite, x - spriteRectTable[24 + frame][0], y - spriteRectTable[24 + frame][1] + offsetY, 20);
        }

    }

    /**
     * Draws row 28 + frame unless removed is 1 or more; the caller passes a switch's [4] as the
     * frame, so that value must keep the row inside spriteRectTable.
     */
    private final void drawEffect(int x, int y, int frame, int removed) {
        if (removed < 1) {
            this.gfx.setClip(x, y, spriteRectTable[28 + frame][2] - spriteRectTable[28 + frame][0], spriteRectTable[28 + frame][3] - spriteRectTable[28 + frame][1]);
            this.gfx.drawImage(hudSprite, x - spriteRectTable[28 + frame][0], y - spriteRectTable[28 + frame][1], 20);
        }
    }

    /**
     * For each illusion whose [2] is 0 or more, draws up to five carried items stored as (type, x,
     * y) triples at indices 11, 14, 17, 20 and 23. A triple is shown when its type is 0 or more
     * and its x is within 30 units of the view, and the sheet row follows the type as in
     * drawTreasures.
     */
    private final void drawCannons() {
        for (int i = 0; i < this.state.illusions.length; ++i) {
            if (this.state.illusions[i][2] >= 0) {
                // Carried items: (type, x, y) triples from index 11
                for (int j = 11; j < 24; j += 3) {
                    if (this.state.illusions[i][j] >= 0 && (this.state.illusions[i][j + 1] - 30 < this.cameraRight || this.state.illusions[i][j + 1] - 30 < this.cameraRightWrap) && (this.state.illusions[i][j + 1] + 30 > this.cameraLeft || this.state.illusions[i][j + 1] + 30 > this.cameraLeftWrap)) {
                        int spriteRow = 0;
                        if (this.state.illusions[i][j] < 6) {
                            spriteRow = 31;
                        } else if (this.state.illusions[i][j] == 6) {
                            spriteRow = 38;
                        } else if (this.state.illusions[i][j] == 7) {
                            spriteRow = 32;
                        } else if (this.state.illusions[i][j] == 8) {
                            spriteRow = 37;
                        }

                        int logicalX = 0;
                        int logicalY = 0;
                        logicalX = (this.state.illusions[i][j + 1] - this.cameraLeft) * 24 / 60;
                        if (logicalX < -this.width * 2) {
                            logicalX += GameEngine.stageWidths[this.state.stage] * 60 * 24 / 60;
                        }

                        logicalY = 196 - (this.state.illusions[i][j + 2] + spriteRectTable[spriteRow][6]) * 24 / 60;
                        this.gfx.setClip(logicalX, logicalY, spriteRectTable[spriteRow][2] - spriteRectTable[spriteRow][0], spriteRectTable[spriteRow][3] - spriteRectTable[spriteRow][1]);
                        this.gfx.drawImage(hudSprite, logicalX - spriteRectTable[spriteRow][0], logicalY - spriteRectTable[spriteRow][1], 20);
                        if (spriteRow == 31) {
                            int treasureType = 0;
                            // The icon inside a box depends on stage and world, not on the item:
                            // stage 0 gives (1 + world) % 5, stage 1 (4 + world) % 5, stage 2
                            // world % 5, stage 4 (2 + world) % 5, any other stage 0. World 3 on
                            // stage 1 gives 2, shown from sheet x 100.
                            switch (this.state.stage) {
                                case 0:
                                    treasureType = (1 + this.state.world) % 5;
                                    break;
                                case 1:
                                    treasureType = (4 + this.state.world) % 5;
                                    break;
                                case 2:
                                    treasureType = (5 + this.state.world) % 5;
                                    break;
                                case 4:
                                    treasureType = (2 + this.state.world) % 5;
                                    break;
                                default:
                                    break;
                            }

                            // Small type icon inside the box
                            this.gfx.setClip(logicalX + 4, logicalY + 4, 8, 8);
                            this.gfx.drawImage(hudSprite, logicalX - 84 - 8 * treasureType + 4, logicalY - 216 + 4, 20);
                        }
                    }
                }
            }
        }

    }

    /**
     * Redraws HUD row 12 over the barrier that drawEnemies chose, so it appears above everything
     * except the HUD.
     */
    private final void drawTarget() {
        if (this.targetX != -1000) {
            this.gfx.setClip(this.targetX, this.targetY, spriteRectTable[12][2] - spriteRectTable[12][0], spriteRectTable[12][3] - spriteRectTable[12][1]);
            this.gfx.drawImage(hudSprite, this.targetX - spriteRectTable[12][0], this.targetY - spriteRectTable[12][1], 20);
        }
    }
}
