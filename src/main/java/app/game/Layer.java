package app.game;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A screen shown on the game's one canvas. The canvas hands the current layer its painting, its
 * key events and the show and hide notifications; a layer overrides what it needs.
 */
public abstract class Layer {
    /**
     * The one canvas that every layer is shown on, created when Layer is first used.
     */
    public static final GameCanvas canvas = new GameCanvas();
    public static Displayable current = canvas;
    // Shown while the Engine loads.
    public static Layer first = new Backdrop();

    /**
     * Makes the layer the one the canvas shows.
     */
    public static void init(Layer layer) {
        // Replaces the canvas's layer and makes the canvas the Displayable to show.
        canvas.screen = layer;
        current = canvas;
        canvas.repaint();
    }

    public void paint(Graphics g) { }

    public void onHide() { }

    public void onShow() { }

    public void keyPressed(int keyCode) { }

    public void keyReleased(int keyCode) { }
}
