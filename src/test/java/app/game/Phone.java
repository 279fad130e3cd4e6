package app.game;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import z.playw.neenya.NeenyaMIDlet;

/**
 * Test harness: runs the game MIDlet once per JVM in MicroEmulator without a display. It is loaded
 * by the system class loader, so tests see the same static state (Engine, ScreenController ...) as
 * the running game. Record stores are kept in memory. App properties come from a copy of game.jad
 * whose pg_url points at RANKING_PORT.
 */
public final class Phone {

    /** A free port for the tests' own ranking stand-in, so a stand-in on game.jad's port is no matter. */
    public static final int RANKING_PORT = freePort();

    /**
     * Guarded by the synchronized start, so the emulator is only launched once even if tests call
     * start at the same time.
     */
    private static boolean started;

    private Phone() { }

    /** Starts the game (once) on a 128x128 screen and waits for its Engine and canvas. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        // Set before MicroEmulator loads any AWT class.
        System.setProperty("java.awt.headless", "true");
        File jad;
        try {
            // A temporary copy, so game.jad itself stays unchanged.
            jad = File.createTempFile("game", ".jad");
            jad.deleteOnExit();
            // .* does not cross a line end, so only the rest of the pg_url line is replaced.
            Files.writeString(jad.toPath(), Files.readString(Path.of("game.jad"))
                    .replaceFirst("pg_url: .*", "pg_url: 127.0.0.1:" + RANKING_PORT));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // With the system class loader, the game's statics are the ones the tests read and set.
        Headless.main(new String[] {"--resizableDevice", "128", "128", "--usesystemclassloader",
                "z.playw.neenya.NeenyaMIDlet", "--propertiesjad", jad.getAbsolutePath()});
        if (!waitFor(() -> NeenyaMIDlet.game != null && canvas().isShown(), 10000)) {
            throw new IllegalStateException("the game did not start");
        }
    }

    /** Starts the game, answers the sound question with the given soft key and waits for the main menu. */
    public static void toMainMenu(int soundKey) {
        start();
        // Throws unless the game is showing state 21 now. toMainMenuOnce avoids this call once the
        // game has started.
        if (!waitFor(() -> ScreenController.currentState == 21, 5000)) {
            throw new IllegalStateException("no sound question");
        }
        key(soundKey);
        if (!waitFor(() -> ScreenController.currentState == 0, 5000)) {
            throw new IllegalStateException("no main menu");
        }
    }

    /** The same, for test classes whose tests all start from the main menu. */
    public static void toMainMenuOnce(int soundKey) {
        if (!started) {
            toMainMenu(soundKey);
        }
        if (!waitFor(() -> ScreenController.currentState == 0 && Engine.dialog == null, 3000)) {
            throw new IllegalStateException("not in the main menu");
        }
    }

    /** Moves the main menu to the option that enters the given state and selects it. */
    public static void choose(int state) {
        sleep(120); // a screen may order its options on its first tick
        byte[] options = ScreenController.stateOptions[ScreenController.currentState];
        int at = 0;
        // There is no bound, so the state must be one of the current screen's options.
        while (options[at] != state) {
            at++;
        }
        // RIGHT wraps round, so any index is reached. The 80 ms lets the game take each key before
        // the next one.
        while (ScreenController.selectedIndex != at) {
            key(RIGHT);
            sleep(80);
        }
        key(FIRE);
    }

    /** From the main menu or the map, starts level n (0-based) and waits until the player stands. */
    public static void playLevel(int n) {
        if (ScreenController.currentState == 20) {
            key(BACK);
            waitFor(() -> ScreenController.currentState == 0, 1000);
            // Leaving state 20 may open a dialog, which is closed with BACK.
            if (waitFor(() -> Engine.dialog != null, 300)) {
                key(BACK);
            }
            waitFor(() -> Engine.dialog == null, 1000);
        }
        if (ScreenController.currentState == 0) {
            choose(1);
            // A new game shows the story, state 15, unless a dialog opens on state 1.
            waitFor(() -> ScreenController.currentState == 15 || ScreenController.currentState == 1 && Engine.dialogOpen, 1000);
        }
        if (ScreenController.currentState == 1) {
            choose(9);
        } else if (ScreenController.currentState == 15) {
            key(FIRE);
        }
        if (!waitFor(() -> ScreenController.currentState == 16, 2000)) {
            throw new IllegalStateException("no map");
        }
        sleep(120); // the continue choice sets the map cursor just after it enters the map
        // Raised so level n is open. Math.max keeps progress already made past it.
        Player2.levelIndex = Math.max(Player2.levelIndex, n);
        ScreenController.levelIndex = n;
        key(FIRE);
        if (!waitFor(() -> Engine.gameState == 1 && Player2.mode == 2 && Player2.tileType > 0, 5000)) {
            throw new IllegalStateException("level " + n + " did not start");
        }
    }

    /** Walks the player onto the goal ledge of the level being played and waits for the map. */
    public static void finishLevel() {
        // Three columns from the right edge of the map.
        place(Engine.mapWidth - 3, 96);
        Player2.state = 1;
        Player2.mode = 2;
        if (!waitFor(() -> Engine.gameState == 2 && ScreenController.currentState != 17, 5000)) {
            throw new IllegalStateException("the level did not end");
        }
    }

    /** The column of the first object of the given type in the level being played, or -1. */
    public static int column(int type) {
        for (int i = 0; i < Level.objectCount; i++) {
            // Entries whose column byte is -1 are skipped. Other columns are read as 0 to 255.
            if ((Level.objectTable[i * 4 + 2] & 0xFF) == type && Level.objectTable[i * 4] != -1) {
                return Level.objectTable[i * 4] & 0xFF;
            }
        }
        return -1;
    }

    /** Puts the player's feet at the centre of a column, at height y (pixels). */
    public static void place(int column, int y) {
        Player2.velX = 0;
        Player2.velY = 0;
        // Positions are fixed point with 8 fraction bits. Example: column 3 and y 96 give xFixed
        // (56 << 8) = 14336 and yFixed 24576.
        Player2.yFixed = y << 8;
        Player2.xFixed = (column * 16 + 8) << 8;
    }

    /**
     * Negative codes, kept apart from the positive char codes that type sends.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7, CLEAR = -8;

    /** Presses and releases a key on the game's canvas. */
    public static void key(int code) {
        hold(code, 0);
    }

    /** Presses a key, holds it for ms, then releases it. */
    public static void hold(int code, long ms) {
        // Called on the test thread, not the emulator's event thread.
        canvas().keyPressed(code);
        sleep(ms);
        canvas().keyReleased(code);
    }

    /** Types text on the keypad, one key per character. */
    public static void type(String text) {
        for (int i = 0; i < text.length(); i++) {
            // The char widens to its code. For example, 'n' is sent as 110.
            key(text.charAt(i));
        }
    }

    public static GameCanvas canvas() {
        return (GameCanvas) Layer.canvas;
    }

    /** Polls cond every 10 ms until it holds (true) or ms have passed (false). */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked at least once, even when ms is 0.
        while (!cond.getAsBoolean()) {
            // May overrun ms by one poll.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
        }
        return true;
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
