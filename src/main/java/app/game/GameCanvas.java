/*
 * Full-screen MIDP canvas that hands painting, visibility changes and key presses and releases to
 * whatever Layer is held in screen, while pointer events and key repeats are ignored. screen has
 * to be assigned before the canvas is shown, because each forwarded callback dereferences it.
 */
package app.game;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 *
 * GameCanvas class.
 *
 */
public final class GameCanvas extends Canvas {

    public Layer screen;

    static {
        // Runs once, when the class loads, and sets Nokia light 0 to level 100.
        DeviceControl.setLights(0, 100);
    }

    /**
     * Game canvas.
     */
    public GameCanvas() {
        super.setFullScreenMode(true);
    }

    /**
     * Paint surface.
     */
    public final void paint(Graphics g) {
        screen.paint(g);
    }

    public final void pointerDragged(int x, int y) { }

    public final void pointerPressed(int x, int y) { }

    public final void pointerReleased(int x, int y) { }

    public final void hideNotify() {
        screen.onHide();
    }

    public final void showNotify() {
        screen.onShow();
    }

    public final void keyPressed(int keyCode) {
        screen.keyPressed(keyCode);
    }

    public final void keyReleased(int code) {
        screen.keyReleased(code);
    }

    public final void keyRepeated(int keyCode) { }


}
