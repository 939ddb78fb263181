/*
 * Draws the running game and the overlays on top of it, and turns key input into the keyState
 * bitmask. paint lets game.player render first. It then layers, in this order: a low-memory
 * notice, a 6-px grid, a black cover, a banner, the pause menu and one centred dialog sprite.
 * While a dialog flag is set, keys are swallowed until 5 dismisses it. showNotify and hideNotify
 * mirror visibility into game.active.
 */
package unnamed;

import altafen.Application;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OverlayCanvas extends BaseCanvas {

    /**
     * Bits: 1 DOWN/8, 2 FIRE/5, 4 key 1, 8 key 3, 16 # or *, 32 key -7, 64 LEFT/4, 128 RIGHT/6,
     * 256 UP/2, 512 key 0. Bits are OR-ed in on press and masked out on release.
     */
    public int keyState;
    public Graphics graphics;
    public Application application;
    public boolean gridVisible0;
    public boolean gridVisible1;
    public boolean gridVisible2;
    public boolean gridVisible3;
    public boolean gridVisible4;
    public boolean gridVisible5;
    public boolean showDialog;
    public boolean showInfo;
    public boolean showWarning;
    public boolean darkened;
    public GameEngine game;

    public OverlayCanvas(Application application, GameEngine game) {
        this.graphics = null;
        this.keyState = 0;
        this.gridVisible0 = false;
        this.gridVisible1 = false;
        this.gridVisible2 = false;
        this.gridVisible3 = false;
        this.gridVisible4 = false;
        this.gridVisible5 = false;
        this.showDialog = false;
        this.showInfo = false;
        this.showWarning = false;
        this.darkened = false;
        // The MenuScreen itself is not kept; building it loads the static MenuScreen.menuImage,
        // which the pause menu in paint draws from.
        new MenuScreen(application);
        this.application = application;
        this.game = game;
        try {
            Image.createImage("/res/g.png");
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public final void paint(Graphics vg) {
        vg.setColor(0);
        // Clears the 12 px strip below the 208 px play area, which the later clips never reach.
        vg.fillRect(0, 208, 176, 12);
        this.graphics = vg;
        game.player.render(vg);
        // The clip confines every later overlay to the 176×208 play area.
        graphics.setClip(0, 0, 176, 208);

        // Drawn whenever Application.initialized is set, centred horizontally at y 104 (anchor 17
        // is TOP|HCENTER).
        if (Application.initialized) {
            graphics.setColor(0);
            graphics.setColor(0xffffff);
            graphics.drawString("LOW MEMORY", 88, 104, 17);
        }
        // Flag N draws lines at offset N inside every 6-px cell. For example, gridVisible2 alone
        // draws columns x = 2, 8, 14 … 170 and rows y = 2, 8 … 206. With all six flags set, every
        // pixel is covered.
        if (gridVisible0 || gridVisible1 || gridVisible2 || gridVisible3 || gridVisible4 || gridVisible5) {
            graphics.setColor(0);
            for (int i2 = 0; i2 < 176; i2 += 6) {
                if (gridVisible0) {
                    graphics.drawLine(i2, 0, i2, 208);
                }
                if (gridVisible1) {
                    graphics.drawLine(i2 + 1, 0, i2 + 1, 208);
                }
                if (gridVisible2) {
                    graphics.drawLine(i2 + 2, 0, i2 + 2, 208);
                }
                if (gridVisible3) {
                    graphics.drawLine(i2 + 3, 0, i2 + 3, 208);
                }
                if (gridVisible4) {
                    graphics.drawLine(i2 + 4, 0, i2 + 4, 208);
                }
                if (gridVisible5) {
                    graphics.drawLine(i2 + 5, 0, i2 + 5, 208);
                }
            }
            for (int i3 = 0; i3 < 208; i3 += 6) {
                if (gridVisible0) {
                    graphics.drawLine(0, i3, 176, i3);
                }
                if (gridVisible1) {
                    graphics.drawLine(0, i3 + 1, 176, i3 + 1);
                }
                if (gridVisible2) {
                    graphics.drawLine(0, i3 + 2, 176, i3 + 2);
                }
                if (gridVisible3) {
                    graphics.drawLine(0, i3 + 3, 176, i3 + 3);
                }
                if (gridVisible4) {
                    graphics.drawLine(0, i3 + 4, 176, i3 + 4);
                }
                if (gridVisible5) {
                    graphics.drawLine(0, i3 + 5, 176, i3 + 5);
                }
            }
        }
        // Painted after the game and grid, so it hides both; the banner, pause menu and dialogs
        // below still show on top.
        if (darkened) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
        }
        if (game.showBanner) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0x4444ff);
            // A 40 px band at y 84..124. Anchor 65 (BASELINE|HCENTER) puts the text's baseline at
            // y 104, the middle of the band.
            graphics.fillRect(0, 84, 176, 40);
            graphics.setColor(0xcccccc);
            graphics.drawString(application.texts[38], 88, 104, 65);
        }
        if (game.paused) {
            // Uses the same strip as MenuScreen, with 19 px slots starting at y 35. The image is
            // drawn from y 16, so slot i shows strip rows 19*(i+1)..19*(i+1)+18. The slot matching
            // game.menuIndex is moved 5 px left.
            for (int i4 = 0; i4 < 8; i4++) {
                vg.setClip(79, 35 + (19 * i4), 29, 19);
                if (i4 == game.menuIndex) {
                    vg.setClip(74, 35 + (19 * i4), 29, 19);
                    vg.drawImage(MenuScreen.menuImage, 74, 16, 20);
                } else {
                    vg.drawImage(MenuScreen.menuImage, 79, 16, 20);
                }
            }
        }
        if (showDialog || showInfo || showWarning) {
            // Only one sprite is drawn: showInfo picks 43 and wins over showWarning (44); with
            // only showDialog set, 15 is used.
            int spriteIdx = 15;
            if (showInfo) {
                spriteIdx = 43;
            } else if (showWarning) {
                spriteIdx = 44;
            }
            // Each spriteRectTable row is x0, y0, x1, y1 in hudSprite. The sheet is drawn shifted
            // by -x0, -y0, so the rectangle lands exactly in the centred clip. For example, w =
            // 100 gives x = (176-100)/2 = 38.
            int w = game.player.spriteRectTable[spriteIdx][2] - game.player.spriteRectTable[spriteIdx][0];
            int h = game.player.spriteRectTable[spriteIdx][3] - game.player.spriteRectTable[spriteIdx][1];
            graphics.setClip((176 - w) / 2, (208 - h) / 2, w, h);
            graphics.drawImage(SceneRenderer.hudSprite, (176 - w) / 2 - game.player.spriteRectTable[spriteIdx][0], (208 - h) / 2 - game.player.spriteRectTable[spriteIdx][1], 20);
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0xffffff);
            // The caption sits 10 px below the sprite's bottom edge, (208+h)/2.
            graphics.drawString(application.texts[36], 88, (208 + h) / 2 + 10, 17);
        }
    }

    public final void keyPressed(int keyCode) {
        // While a dialog is up, only 5 gets through. It clears all three flags and then falls
        // through, so it also sets the FIRE bit below.
        if (showDialog || showInfo || showWarning) {
            if (keyCode == KEY_NUM5) {
                showWarning = false;
                showInfo = false;
                showDialog = false;
            } else {
                return;
            }
        }
        // -9999 matches no case, so -6 and -7 never go through getGameAction.
        int gameAction = -9999;
        if (keyCode != -6 && keyCode != -7) {
            gameAction = getGameAction(keyCode);
        }
        if (keyCode == -7) {
            keyState |= 32;
        }

        // -6 acts as FIRE only while the game is paused.
        if (keyCode == -6 && game.paused) {
            keyState |= 2;
        }
        switch (gameAction) {
            case UP:
                keyState |= 256;
                break;
            case LEFT:
                keyState |= 64;
                break;
            case RIGHT:
                keyState |= 128;
                break;
            case DOWN:
                keyState |= 1;
                break;
            case FIRE:
                keyState |= 2;
                break;
        }
        switch (keyCode) {
            case KEY_POUND:
                keyState |= 16;
                break;
            case KEY_STAR:
                keyState |= 16;
                break;
            case KEY_NUM1:
                keyState |= 4;
                break;
            case KEY_NUM3:
                keyState |= 8;
                break;
        }
        if (keyCode == KEY_NUM0) {
            keyState |= 512;
        }
        // The number keys repeat the direction bits, so 2, 4, 6 and 8 act as UP, LEFT, RIGHT and
        // DOWN. The difference between return and break has no effect, as each is the method's
        // last action.
        switch (keyCode) {
            case KEY_NUM2:
                keyState |= 256;
                return;
            case KEY_NUM4:
                keyState |= 64;
                return;
            case KEY_NUM5:
                keyState |= 2;
                break;
            case KEY_NUM6:
                keyState |= 128;
                return;
            case KEY_NUM8:
                keyState |= 1;
                return;
        }
    }

    /**
     * OR-ing a bit that is already set changes nothing, so repeats only keep a held key's bit on.
     */
    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        if (keyCode == -7) {
            // Each negative constant is the complement of one bit (-33 = ~32, -257 = ~256 …), so
            // it clears exactly the bit its press set.
            keyState &= -33;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                keyState &= -257;
                break;
            case LEFT:
                keyState &= -65;
                break;
            case RIGHT:
                keyState &= -129;
                break;
            case DOWN:
                keyState &= -2;
                break;
            case FIRE:
                keyState &= -3;
                break;
        }
        switch (keyCode) {
            case KEY_POUND:
                keyState &= -17;
                break;
            case KEY_STAR:
                keyState &= -17;
                break;
            case KEY_NUM1:
                keyState &= -5;
                break;
            case KEY_NUM3:
                keyState &= -9;
                break;
        }
        if (keyCode == KEY_NUM0) {
            keyState &= -513;
        }
        switch (keyCode) {
            case KEY_NUM2:
                keyState &= -257;
                return;
            case KEY_NUM4:
                keyState &= -65;
                return;
            case KEY_NUM5:
                keyState &= -3;
                break;
            case KEY_NUM6:
                keyState &= -129;
                return;
            case KEY_NUM8:
                keyState &= -2;
                return;
        }
    }

    public final void showNotify() {
        game.active = true;
    }

    public final void hideNotify() {
        game.active = false;
        // Losing visibility mid-game sets the same bit as key -7. It stays set until a -7 release
        // clears it.
        if (!game.paused) {
            keyState |= 32;
        }
    }

    public static final void setFullScreen(Canvas canvas) {
        canvas.setFullScreenMode(true);
    }

    /**
     * Always false; TextDialog uses it to decide whether to blank the yes/no labels of its exit
     * prompt.
     */
    public final boolean isBusy() {
        return false;
    }
}
