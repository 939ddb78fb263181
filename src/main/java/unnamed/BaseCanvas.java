package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Common base of the game's screens: the menu, the game canvas, the slideshow and the text pages.
 */
public abstract class BaseCanvas extends Canvas {
}
