/*
 * A full-screen text viewer. The constructor shows a waiting screen and loads an optional
 * background. start launches run, which wraps the message into lines via splitLines and nextBreak,
 * then repaints every 150 ms and scrolls when autoScroll is on. drawText lays the lines out each
 * paint, putting sprites in place of lines that carry tokens. It totals their height in
 * textHeight, which run and keyPressed compare against 176 to decide scrolling. keyPressed
 * scrolls, or closes and goes where returnMode and game state direct. The message "exit game"
 * turns the view into an exit prompt.
 */
package unnamed;

import altafen.Application;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextDialog extends BaseCanvas implements Runnable {

    private static final int MARGIN = 10;

    public Font font = null;

    public int wrapWidth;

    public String wrapText;

    public int wrapPos;

    public int linePos;

    public int textHeight;

    public boolean running;

    public int lineShift;

    public Application application;

    public GameEngine game;

    /**
     * 0 resumes the game, 1 shows the game canvas, 2 shows the menu canvas; anything else goes to
     * credits or the menu.
     */
    public int returnMode = 0;

    /**
     * While true, paint shows only the waiting text; splitLines clears it once lines is filled.
     */
    public boolean loading = false;

    public String message;

    public char[][] lines = null;

    public Image background;

    private String text = "";

    public boolean showBackground = true;

    public boolean autoScroll;

    /**
     * Each token field holds the line index where splitLines found that token. Line indices start
     * at 0, so -1 means no line carries it.
     */
    public int puttoLine = -1;

    public int fairyLine = -1;

    public int knightLine = -1;

    public int wallLine = -1;

    public int leviLine = -1;

    public int trapLine = -1;

    public int healLine = -1;

    public int invuLine = -1;

    public int inviLine = -1;

    public TextDialog(Application application, GameEngine game, String text, boolean showBackground, boolean autoScroll, int returnMode) {
        this.application = application;
        this.game = game;
        this.text = text;
        this.returnMode = returnMode;
        this.showBackground = showBackground;
        this.autoScroll = autoScroll;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Set and repainted before the background is loaded, so the waiting screen shows during
        // the load.
        this.loading = true;
        this.message = text;
        OverlayCanvas.setFullScreen(this);
        repaint();
        serviceRepaints();
        if (this.showBackground) {
            try {
                this.background = Image.createImage("/res/wi.png");
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        this.running = true;
        this.textHeight = 0;
        this.lineShift = 0;
        this.linePos = 0;
    }

    public final void stop() {
        this.running = false;
    }

    public final void run() {
        // The wait after splitting gives the waiting screen a moment before the text appears.
        if (this.loading) {
            splitLines(this.message);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        while (this.running) {
            // drawText draws line y positions onward from linePos, so it must restart at 0 before
            // each repaint.
            this.linePos = 0;
            // While the text still extends past y 176, autoScroll moves it up 8 px per 150 ms
            // tick. For example, textHeight 300 with lineShift -120 gives 180 - 176 > 0, so it
            // keeps scrolling.
            if (this.lineShift + this.textHeight - 176 > 0) {
                if (this.autoScroll) {
                    this.lineShift -= 8;
                }
            } else if (this.lineShift != 0 && this.textHeight != 0 && this.game.menuAction == 4) {
                stop();
                this.background = null;
                this.application.showMenu(true);
                return;
            }
            repaint();
            serviceRepaints();
            try {
                synchronized (this) {
                    wait(150L);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    public final void start() {
        this.lineShift = 0;
        new Thread(this).start();
    }

    public final void paint(Graphics graphics) {
        if (this.message.equals("exit game")) {
            String yes = "\u662f";
            String no = "\u5426";
            // When the game canvas reports busy, the yes/no labels are blanked but the question is
            // still shown; anchors 36 and 40 pin them to the bottom corners.
            if (this.application.gameCanvas.isBusy()) {
                no = "";
                yes = "";
            }
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setColor(15490052);
            graphics.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", 88, 110, 17);
            graphics.drawString(yes, 2, 218, 36);
            graphics.drawString(no, 174, 218, 40);
        } else if (this.loading) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setColor(16711680);
            graphics.drawString("\u8bf7 \u7a0d \u5019 . . .", 88, 110, 17);
        } else {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            if (this.showBackground && this.background != null) {
                graphics.drawImage(this.background, 0, 0, 20);
            }
            drawText(graphics, this.text);
        }
    }

    public final void keyPressed(int keyCode) {
        // With menuAction 4, all keys are ignored, so only the automatic end in run can close the
        // view.
        if (this.game.menuAction == 4) {
            return;
        }
        if (this.message.equals("exit game")) {
            if (keyCode == -6) {
                stop();
                this.game.stopLoop();
                this.application.exitGame();
                this.application.showMenu(true);
                return;
            }
            // In the exit prompt, -6 quits to the menu and -7 returns to the game canvas; every
            // other key is ignored.
            if (keyCode == -7) {
                this.application.display.setCurrent(this.game.canvas);
            }
            return;
        }
        int gameAction = (keyCode == -6 || keyCode == -7) ? 0 : getGameAction(keyCode);
        if (gameAction == UP && this.lineShift < 0) {
            // Manual scrolling moves 60 px a step. UP stops once lineShift is back at 0 or above;
            // DOWN stops once the text bottom reaches 176, and is disabled for menuAction 9 and
            // 11.
            this.lineShift += 60;
        }
        if (gameAction == DOWN && (this.lineShift + this.textHeight) - 176 > 0 && this.game.menuAction != 9 && this.game.menuAction != 11) {
            this.lineShift -= 60;
        }
        if (gameAction == FIRE || keyCode == -6) {
            // Closing drops the application's reference and stops the run loop before switching
            // screens.
            this.application.messageCanvas = null;
            System.gc();
            this.running = false;
            if (this.returnMode == 0) {
                this.application.resumeGame();
                return;
            }
            if (this.returnMode == 1) {
                this.application.display.setCurrent(this.game.canvas);
                return;
            }
            // In mode 2, the menu canvas is shown only after loading has finished; otherwise the
            // branches below run.
            if (this.returnMode == 2 && !this.loading) {
                this.application.display.setCurrent(this.application.menuCanvas);
                return;
            }
            if (this.game.menuTarget == 11) {
                this.application.showCredits();
                return;
            }
            this.application.showMenu(true);
        }
    }

    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * textHeight is rebuilt from zero on every paint, so run always sees the height of the latest
     * layout.
     */
    private void drawText(Graphics graphics, String str) {
        graphics.setFont(this.font);
        graphics.setColor(16777215);
        graphics.setClip(MARGIN, MARGIN, 176 - (MARGIN * 2), 208 - (MARGIN * 2));
        this.textHeight = 0;
        // Token lines are replaced by a sprite, and their text is never drawn. Puttos and fairies
        // take 32 px, knights 35 px, spell frames their sprite height; ordinary lines take the
        // font height.
        for (int i = 0; i < this.lines.length; i++) {
            if (i == this.puttoLine) {
                graphics.setClip(MARGIN, this.linePos + this.lineShift, 24, 32);
                graphics.drawImage(SceneRenderer.puttoSprite, MARGIN, this.linePos + this.lineShift, 20);
                graphics.setClip(MARGIN, MARGIN, 176 - (MARGIN * 2), 208 - (MARGIN * 2));
                this.linePos += 32;
                this.textHeight += 32;
            } else if (i == this.fairyLine) {
                graphics.setClip(MARGIN, this.linePos + this.lineShift, 24, 32);
                graphics.drawImage(SceneRenderer.fairySprite, MARGIN, this.linePos + this.lineShift, 20);
                graphics.setClip(MARGIN, MARGIN, 176 - (MARGIN * 2), 208 - (MARGIN * 2));
                this.linePos += 32;
                this.textHeight += 32;
            } else if (i == this.knightLine) {
                graphics.setClip(MARGIN, this.linePos + this.lineShift, 24, 35);
                graphics.drawImage(SceneRenderer.knightSprite, MARGIN, this.linePos + this.lineShift, 20);
                graphics.setClip(MARGIN, MARGIN, 176 - (MARGIN * 2), 208 - (MARGIN * 2));
                this.linePos += 35;
                this.textHeight += 35;
            } else if (i != this.wallLine && i != this.leviLine && i != this.trapLine && i != this.healLine && i != this.invuLine && i != this.inviLine) {
                // Text is drawn in one colour with a background image and in white without one.
                // The clip is widened to the full screen first, and text starts at x 5 (MARGIN -
                // 5).
                graphics.setColor(this.background != null ? 5187840 : 16777215);
                graphics.setClip(0, 0, 176, 220);
                graphics.drawChars(this.lines[i], 0, this.lines[i].length, MARGIN - 5, this.linePos + this.lineShift + 0, 20);
                this.linePos += this.font.getHeight();
                this.textHeight += this.font.getHeight();
            } else {
                // The six spell tokens share a frame from hudSprite. spriteRectTable[58] holds its
                // x0, y0, x1, y1 in the sheet, so width is [2]-[0] and height is [3]-[1].
                int icon = i == this.wallLine ? 0 : i == this.leviLine ? 1 : i == this.trapLine ? 2 : i == this.healLine ? 3 : i == this.invuLine ? 4 : i == this.inviLine ? 5 : 0;
                graphics.setClip(MARGIN, this.linePos + this.lineShift, this.game.player.spriteRectTable[58][2] - this.game.player.spriteRectTable[58][0], this.game.player.spriteRectTable[58][3] - this.game.player.spriteRectTable[58][1]);
                graphics.drawImage(SceneRenderer.hudSprite, MARGIN - this.game.player.spriteRectTable[58][0], (this.linePos + this.lineShift) - this.game.player.spriteRectTable[58][1], 20);
                // spell icon inside the frame
                graphics.setClip(MARGIN + 3, this.linePos + this.lineShift + 3, 8, 8);
                // Icons are 8×8 cells in hudSprite starting at (84, 216). Icon k is at x 84 + 8k,
                // e.g. trap (2) at x 100, and sits 3 px inside the frame.
                graphics.drawImage(SceneRenderer.hudSprite, (MARGIN + 3) - 84 - icon * 8, ((this.linePos + this.lineShift) + 3) - 216, 20);
                graphics.setClip(MARGIN, MARGIN, 176 - (MARGIN * 2), 208 - (MARGIN * 2));
                this.linePos += this.game.player.spriteRectTable[58][3] - this.game.player.spriteRectTable[58][1];
                this.textHeight += this.game.player.spriteRectTable[58][3] - this.game.player.spriteRectTable[58][1];
            }
        }
    }

    // Moves wrapPos past the next line of wrapText that fits wrapWidth and returns it; -1 at the end of the text
    public final int nextBreak() {
        // Characters up to and including space (spaces, newlines, tabs) separate words; end is
        // pushed over each run of other characters before the text so far is measured.
        int end = this.wrapPos;
        int length = this.wrapText.length();
        if (this.wrapPos >= length) {
            return -1;
        }
        int start = this.wrapPos;
        while (true) {
            if (end < length && this.wrapText.charAt(end) > ' ') {
                end++;
                continue;
            }
            int stringWidth = this.font.stringWidth(this.wrapText.substring(start, end));
            // If even the first word is too wide, it is cut back one character at a time until it
            // fits. wrapPos stops at the cut, with no separator skipped.
            if (this.wrapPos == start && stringWidth > this.wrapWidth) {
                do {
                    end--;
                } while (this.font.stringWidth(this.wrapText.substring(start, end)) > this.wrapWidth);
                this.wrapPos = end;
                return end;
            }
            if (stringWidth <= this.wrapWidth) {
                this.wrapPos = end;
            }
            // The scan stops at the first word that overflows, at the end of the text, or at a
            // line break. wrapPos still marks the end of the last word that fit.
            if (stringWidth > this.wrapWidth || end >= length || this.wrapText.charAt(end) == '\n' || this.wrapText.charAt(end) == '\r') {
                break;
            }
            end++;
        }
        if (this.wrapPos >= length) {
            return this.wrapPos;
        }
        // The separator after the line is skipped, so it stays at the end of that line. For
        // example, "ab cd" with room only for "ab" returns 3, giving the line "ab ", and the next
        // call returns 5.
        return ++this.wrapPos;
    }

    public final void splitLines(String text) {
        this.loading = true;
        this.wrapWidth = 176 - (MARGIN * 2);
        this.wrapText = text;
        int count = 0;
        this.wrapPos = 0;
        // The text is wrapped twice, first to count lines for sizing the array and then to fill
        // it; wrapPos must be reset to 0 before each pass. If text is empty, lines has length 0.
        while (nextBreak() > 0) {
            count++;
        }
        this.lines = new char[count][];
        this.wrapPos = 0;
        int line = 0;
        int start = 0;
        int end;
        while ((end = nextBreak()) > 0) {
            // Newlines are turned into spaces so they draw as blanks. Only the first token found
            // counts for a line, and a later line with the same token overwrites the stored index.
            String replace = text.substring(start, end).replace('\n', ' ');
            if (replace.indexOf("token_putto") >= 0) {
                this.puttoLine = line;
            } else if (replace.indexOf("token_fairy") >= 0) {
                this.fairyLine = line;
            } else if (replace.indexOf("token_knight") >= 0) {
                this.knightLine = line;
            } else if (replace.indexOf("token_s_wall") >= 0) {
                this.wallLine = line;
            } else if (replace.indexOf("token_s_levi") >= 0) {
                this.leviLine = line;
            } else if (replace.indexOf("token_s_trap") >= 0) {
                this.trapLine = line;
            } else if (replace.indexOf("token_s_heal") >= 0) {
                this.healLine = line;
            } else if (replace.indexOf("token_s_invu") >= 0) {
                this.invuLine = line;
            } else if (replace.indexOf("token_s_invi") >= 0) {
                this.inviLine = line;
            }
            this.lines[line] = replace.toCharArray();
            start = end;
            line++;
        }
        this.loading = false;
    }
}
