package app.game;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import z.playw.neenya.NeenyaMIDlet;

/**
 * Test harness: runs the game MIDlet once per JVM in MicroEmulator without a display. It is loaded
 * by the system class loader, so tests see the same static state (Engine, ScreenController ...) as
 * the running game. Record stores are kept in memory. App properties come from game.jad.
 */
public final class Phone {

    private static boolean started;

    private Phone() { }

    /** Starts the game (once) on a 128x128 screen and waits for its Engine and canvas. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--resizableDevice", "128", "128", "--usesystemclassloader",
                "z.playw.neenya.NeenyaMIDlet", "--propertiesjad", new File("game.jad").getAbsolutePath()});
        if (!waitFor(() -> NeenyaMIDlet.game != null && canvas().isShown(), 10000)) {
            throw new IllegalStateException("the game did not start");
        }
    }

    /** Presses and releases a key on the game's canvas. */
    public static void key(int code) {
        hold(code, 0);
    }

    /** Presses a key, holds it for ms, then releases it. */
    public static void hold(int code, long ms) {
        canvas().keyPressed(code);
        sleep(ms);
        canvas().keyReleased(code);
    }

    public static GameCanvas canvas() {
        return (GameCanvas) Layer.canvas;
    }

    /** Polls cond every 10 ms until it holds (true) or ms have passed (false). */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
        }
        return true;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
