/*
 * Plays the image sequence /l/0.png onward on its own thread, started by the caller. Each frame
 * shows for about 0.9 s, and a key press or tap skips ahead. run loads a frame, repaints, then
 * waits on the timer counter shared with hideNotify. The loop ends once frame reaches 5.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlideshowCanvas extends BaseCanvas implements Runnable {

    public int timer;
    public int frame;
    public Image img;
    public Image imgInfo;

    public SlideshowCanvas() {
        this.frame = 0;
        this.timer = 0;
    }

    public static final void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception unused) {
        }
    }

    /**
     * Pushing timer past 8 makes the wait loop in run exit after its current 100 ms sleep;
     * keyPressed and pointerPressed reuse this to skip.
     */
    public final void hideNotify() {
        this.timer = 100;
    }

    public final void keyPressed(int keyCode) {
        hideNotify();
    }

    public final void paint(Graphics graphics) {
        if (this.img != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 1000, 1000);
            graphics.drawImage(this.img, getWidth() / 2, (getHeight() - this.img.getHeight()) / 2, 17);
            // frame is incremented right after each load, so frame == 4 while image 3 is shown;
            // the info image is drawn only then, at the bottom-left (anchor 36).
            if (this.frame == 4 && this.imgInfo != null) {
                graphics.drawImage(this.imgInfo, 5, getHeight() - 5, 36);
            }
        }
    }

    public final void pointerPressed(int x, int y) {
        hideNotify();
    }

    public final void run() {
        while (true) {
            try {
                // The post-increment reads the current number, then advances frame, e.g.
                // "/l/0.png" leaves frame at 1.
                this.img = Image.createImage("/l/" + this.frame++ + ".png");
                if (this.imgInfo == null) {
                    this.imgInfo = Image.createImage("/l/info.png");
                }
            } catch (Exception unused) {
            }
            // If a load failed, img is still null from the previous pass, so nothing is redrawn
            // and timer keeps its old value. A value of 9 from the last wait then ends the next
            // wait after one sleep.
            if (this.img != null) {
                repaint();
                serviceRepaints();
                this.timer = 0;
            }
            // each image stays until the counter passes 8 or a key press ends the wait
            do {
                sleep(100);
            } while (++this.timer <= 8);
            this.img = null;
            if (this.frame >= 5) {
                this.imgInfo = null;
                return;
            }
        }
    }
}
