/*
 * Shows the title menu on a 176×220 screen. The constructor loads a background and the shared menu
 * strip image. paint draws either a waiting string or the eight entries, depending on menuVisible.
 * keyPressed moves the selection and hands the chosen entry to Application, but only after
 * setMenuVisible(true) has been called; that call also resets the game's selection for its current
 * menuAction. The strip lives in the static menuImage, so OverlayCanvas reuses it for the pause
 * menu.
 */
package unnamed;

import altafen.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseCanvas {

    /**
     * Shared by every instance and by OverlayCanvas; loaded once, by the first MenuScreen whose
     * constructor sees it null.
     */
    public static Image menuImage;

    public Image background;

    private int selected;

    private boolean menuVisible;

    public Application application;

    public MenuScreen(Application application) {
        this.selected = 0;
        this.menuVisible = false;
        this.application = application;
        try {
            if (this.background == null) {
                this.background = Image.createImage("/res/s.png");
            }
            if (menuImage == null) {
                menuImage = Image.createImage("/res/menu.png");
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        if (this.background != null) {
            // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen centre (88, 110).
            graphics.drawImage(this.background, 88, 110, 3);
            if (this.menuVisible) {
                drawMenu(graphics);
            } else {
                graphics.setColor(16711680);
                graphics.drawString("\u8f7d \u5165 \u4e2d . . .", 30, 135, 20);
            }
        }
    }

    // menu.png holds all entries stacked; each entry is clipped out of it, the selected one shifted left
    private void drawMenu(Graphics graphics) {
        // Entry i is clipped to a 15 px band at y = 10 + 19*i, and the strip is drawn from y 10,
        // so band i shows strip rows 19*i..19*i+14. For example, i = 2 shows screen rows 48..62.
        // The selected entry gets its own clip and is drawn 5 px further left (x 103 instead of
        // 108).
        for (int i = 0; i < 8; i++) {
            graphics.setClip(108, 10 + 19 * i, 29, 15);
            if (i == this.selected) {
                graphics.setClip(103, 10 + 19 * i, 29, 15);
                graphics.drawImage(menuImage, 103, 10, 20);
            } else {
                graphics.drawImage(menuImage, 108, 10, 20);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // Codes -6 and -7 are mapped to 0 rather than passed to getGameAction; -6 still selects
        // through the explicit keyCode check below.
        int gameAction = (keyCode == -6 || keyCode == -7) ? 0 : getGameAction(keyCode);
        if (this.menuVisible) {
            // The selection wraps both ways over 0..7, e.g. DOWN on 7 gives 0 and UP on 0 gives 7.
            if (gameAction == DOWN) {
                this.selected++;
                if (this.selected >= 8) {
                    this.selected = 0;
                }
            } else if (gameAction == UP) {
                this.selected--;
                if (this.selected < 0) {
                    this.selected = 7;
                }
            } else if (gameAction == FIRE || keyCode == -6) {
                switch (this.selected) {
                    case 0:
                        // Entries 0 and 1 drop the background before starting the game; entry 1
                        // also sets hasSave before startGame runs.
                        releaseBackground();
                        this.application.startGame();
                        break;
                    case 1:
                        releaseBackground();
                        this.application.hasSave = true;
                        this.application.startGame();
                        break;
                    case 2:
                        this.application.showHelp(2);
                        break;
                    case 3:
                        this.application.showAbout(2);
                        break;
                    case 4:
                        this.application.showSettings();
                        break;
                    case 5:
                        // Stamps lastCommandTime just before the ranking screen is shown.
                        this.application.lastCommandTime = System.currentTimeMillis();
                        this.application.showRanking(2);
                        break;
                    case 6:
                        this.application.showCredits();
                        break;
                    case 7:
                        this.application.destroyApp(false);
                        break;
                }
            }
            // Any key pressed while the menu is visible forces a synchronous repaint, even when it
            // changed nothing.
            repaint();
            serviceRepaints();
        }
    }

    private void releaseBackground() {
        this.background = null;
        System.gc();
    }

    public final void setMenuVisible(boolean visible) {
        this.menuVisible = visible;
        if (visible) {
            // Resets the game's selection for its current menuAction to 0 each time the menu is
            // shown.
            this.application.gameCanvas.game.setSelection(this.application.gameCanvas.game.menuAction, (byte) 0);
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Taps only move the selection; they open nothing and work even while the menu is hidden. A
     * hit needs 108 < x < 147 and y strictly inside row r's band (10+19r, 30+19r). The bands
     * overlap by one pixel, and the lower row wins because rows are tested in order. For example,
     * y = 50 fails row 1 (29..49) and hits row 2 (48..68).
     */
    public final void pointerPressed(int x, int y) {
        int row = 0;
        while (true) {
            if (row >= 8) {
                break;
            } else if (x > 108 && x < 147 && y > 10 + (19 * row) && y < 10 + (19 * row) + 20) {
                System.out.println(row);
                this.selected = row;
                break;
            } else {
                row++;
            }
        }
        repaint();
        serviceRepaints();
    }
}
