package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game itself: loads texts, fonts, sounds, progress and levels, runs the menus and the level
 * play in fixed 50 ms ticks, turns key events into input flags and paints the current screen.
 */
public final class Engine extends Layer {
    public static Engine defaultEngine;
    public static boolean skipNextStart;
    public static boolean paused;

    // Clocks in milliseconds. frameTime and Player2.frameCounter run only while a level is played.
    public static long lastTime;
    public static long timeMillis;
    public static long frameTime;
    public static long menuImage;

    // Menu flow. gameState is 2 in the menus, 1 while a level is played and 5 during the ledge
    // climb that ends a level.
    public static int nextScreen;
    public static int selectedLevel;
    public static boolean stateChanged;
    public static boolean redraw;
    public static int gameState = 2;
    public static boolean dirty;
    public static boolean done;
    // A saved game exists, so the new-game menu offers to continue it.
    public static boolean dialogOpen;

    // Input: held keys, and the ...Pressed flags and keyAction, which are true for one tick per
    // key press.
    public static boolean keyLeft, keyRight, keyUp, keyDown, keyFire, keyAction, keySpecial;
    public static boolean selectPressed, cancelPressed, leftPressed, rightPressed;
    public static boolean stateFlagA, stateFlagB;
    public static boolean inputBlocked;
    public static boolean released;
    public static TextInput textInput = new TextInput();
    private static final Object keyLock = new Object();
    // One bit per KeyCodes.mapKey action: the keys held now, and those pressed since the last poll.
    private static int heldKeys;
    private static int pressedKeys;

    public static String[] strings;
    public static String[] messages;
    public static TextFont titleFont, bodyFont, font, textFont, iconFont, defaultFont, defaultIconFont;
    // The language of each choice of states 23-27, as loadLevel takes it.
    public static int[] levelOrder = { 0, 1, 2, 3, 4 };

    public static ScrollMenu dialog;
    public static ScrollMenu menu;
    public static ScrollMenu activeMenu;

    // The level being played.
    public static byte[] tileMap;
    public static byte[] tileTypes;
    public static int mapWidth;
    public static int levelWidth;
    public static int levelHeight;
    public static int stageType;
    public static int selectedSlot;
    // Rope colours, picked per stage type.
    public static int[][] palettes = { { 0x8b5a2b }, { 0xd8d8d8 } };
    public static byte[] paletteIndex = { 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 };

    // The view: world x of its left edge, and where the world is drawn on the screen.
    public static int cameraX, cameraY, viewOffsetX, viewOffsetY, viewTop;
    public static int viewWidth = 128;
    public static int viewHeight = 128;
    public static int tileScrollX;

    // Music plays in the menus for timeout more milliseconds; lastSound is the music playing, -1
    // for none, so that it is started again.
    public static int lastSound = -1;
    public static long timeout = 100000L;
    private static int musicSound, jumpSound, shotSound, itemSound, hurtSound, winSound;
    // While true, a repaint shows only the progress bar: the screen's sheets may be half loaded.
    private static boolean loading;

    public Engine() {
        defaultEngine = this;
        defaultFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        defaultIconFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // Crossed over on purpose: Player2.respawn swaps them back after the game-over box.
        iconFont = defaultFont;
        textFont = defaultIconFont;
        titleFont = defaultIconFont;
        bodyFont = defaultFont;
        font = defaultIconFont;
        loadLevel(levelOrder[0]);
        SoundManager.getInstance();
        musicSound = SoundManager.load("music.ott");
        jumpSound = SoundManager.load("jump.ott");
        shotSound = SoundManager.load("shot.ott");
        itemSound = SoundManager.load("item.ott");
        hurtSound = SoundManager.load("hurt.ott");
        winSound = SoundManager.load("win.ott");
        loadProgress();
        NetworkClient.start();
        // The first tick leaves the start state 22 and loads what the first screen draws.
        ScreenController.updateState();
    }

    /**
     * Runs the game until the menus ask to leave (nextScreen 4). Each pass runs the 50 ms ticks
     * that are due, then paints one frame.
     */
    public void start() {
        lastTime = System.currentTimeMillis();
        while (nextScreen != 4) {
            long now = System.currentTimeMillis();
            // A phone that paused the MIDlet resumes it through startApp, which clears
            // skipNextStart; the canvas may not be told it is shown again.
            if (paused && !skipNextStart && canvas.isShown()) {
                resume();
            }
            // While paused, lastTime follows the clock, so resuming runs no backlog of ticks.
            if (paused) {
                lastTime = now;
            }
            // Every tick that is due runs before the next paint. For example, lastTime 1000 and
            // now 1120 runs ticks at 1000, 1050 and 1100 and leaves lastTime at 1150.
            while (lastTime <= now && nextScreen != 4 && !paused) {
                pollInput();
                update();
                lastTime += 50;
            }
            render();
            canvas.serviceRepaints();
            try {
                // Until the next tick is due.
                Thread.sleep(Math.max(5, lastTime - System.currentTimeMillis()));
            } catch (InterruptedException e) { }
        }
        // Leaving the loop saves progress once more.
        saveProgress();
        SoundManager.getInstance().stopAll();
    }

    /**
     * One 50 ms tick. While a dialog runs (it calls update from its own loop), only the clock
     * moves: the menu or level code that opened the dialog is still waiting for it.
     */
    public void update() {
        timeMillis = System.currentTimeMillis();
        if (dialog != null || menu != null || activeMenu != null) {
            return;
        }
        if (gameState == 2) {
            updateMenus();
        } else {
            updateLevel();
        }
        // A save requested during a tick is written at the end of that tick.
        if (dirty) {
            saveProgress();
        }
    }

    public void render() {
        canvas.repaint();
    }

    public void paint(Graphics g) {
        // The game uses the top-left 128x128 pixels of the screen; the rest stays black.
        g.setColor(0);
        g.fillRect(128, 0, canvas.getWidth() - 128, canvas.getHeight());
        g.fillRect(0, 128, 128, canvas.getHeight() - 128);
        // The clip is set after the black strips are filled, so that everything drawn later stays
        // inside 128x128.
        g.setClip(0, 0, 128, 128);
        try {
            if (gameState != 2) {
                paintLevel(g);
            } else if (loading) {
                ScreenController.drawProgressBar(g);
            } else {
                ScreenController.drawState(g);
            }
            // The boxes are painted in this order, so activeMenu lies on top of menu, and menu on
            // top of dialog.
            ScrollMenu[] boxes = { dialog, menu, activeMenu };
            for (int i = 0; i < boxes.length; i++) {
                if (boxes[i] != null) {
                    boxes[i].paint(g);
                }
            }
        } catch (RuntimeException e) {
            // Frames are painted on the phone's event thread, which may run while the game thread
            // is between two screens: enterState drops the old screen's sheets before it loads
            // the new one's. A frame that meets a sheet not loaded yet is dropped; the next one
            // finds the screen set up.
        }
    }

    private static void updateMenus() {
        int state = ScreenController.currentState;
        // Snapshots taken before the tick: a change in spawnCount or done marks progress for
        // saving.
        int sound = Player2.spawnCount;
        boolean wasDone = done;
        menuImage += 50;
        ScreenController.updateState();
        if (redraw) {
            // A new screen starts its animation from the first frame.
            menuImage = 0;
        }
        // State 15, the story intro, is entered only by a new game.
        if (ScreenController.currentState == 15 && state != 15) {
            restartGame();
        }
        if (sound != Player2.spawnCount || wasDone != done) {
            dirty = true;
        }
        if (stateChanged) {
            stateChanged = false;
            // nextScreen 3 asks for a level start. It is reset first so the level starts only
            // once, and returning skips the music step for this tick.
            if (nextScreen == 3) {
                nextScreen = 0;
                startLevel(selectedLevel);
                return;
            }
        }
        if (Player2.spawnCount == 1) {
            // After stopMusic, lastSound is -1, so the music starts again with a full timeout.
            // Once the timeout has run out, the music stays off, because lastSound still equals
            // musicSound.
            if (lastSound != musicSound) {
                lastSound = musicSound;
                // 100000 ms is 2000 ticks of 50 ms.
                timeout = 100000L;
                SoundManager.getInstance().play(musicSound, true, false);
            } else if (timeout > 0 && (timeout -= 50) <= 0) {
                SoundManager.getInstance().stopAll();
            }
        }
    }

    private static void updateLevel() {
        frameTime += 50;
        Player2.frameCounter += 50;
        if (gameState == 5) {
            Player2.updateAutoScroll();
        } else {
            // Values before the player's tick, compared afterwards to pick a sound effect.
            int lives = Player2.livesLeft;
            int shots = Player2.shotsLeft;
            int score = Player2.pendingGoal;
            int mode = Player2.mode;
            Player2.update();
            // If Player2.update left play state 1, the world update, the effect sounds and the
            // camera update are all skipped for this tick.
            if (gameState != 1) {
                return;
            }
            if (Player2.tileType == 2 && (Player2.state == 1 || Player2.state == 4)) {
                Player2.climbLedge();
            }
            Level.updateWorld();
            // A sign's box has closed by the time updateWorld returns.
            activeMenu = null;
            // At most one effect plays per tick, chosen in the order hurt, shot, item, then
            // Player2.mode changing to 0. A rise in shotsLeft plays the item sound.
            if (Player2.livesLeft < lives) {
                playEffect(hurtSound);
            } else if (Player2.shotsLeft < shots) {
                playEffect(shotSound);
            } else if (Player2.pendingGoal > score || Player2.shotsLeft > shots) {
                playEffect(itemSound);
            } else if (Player2.mode == 0 && mode != 0) {
                playEffect(jumpSound);
            }
        }
        resetCamera();
        resetScroll();
    }

    private static void playEffect(int sound) {
        if (Player2.spawnCount == 1) {
            SoundManager.getInstance().play(sound, false, true);
        }
    }

    private static void paintLevel(Graphics g) {
        g.setColor(stageType % 2 == 0 ? 0x7090c0 : 0x304868);
        g.fillRect(0, 0, 128, 128);
        // Tiles are 16 px and the map is 8 rows, 128 px, tall. Columns run from the one at the
        // camera's left edge through the one at its right edge, stopping at the map width; e.g.
        // cameraX 40 draws columns 2..10.
        for (int col = cameraX >> 4; col <= (cameraX + viewWidth) >> 4 && col < mapWidth; col++) {
            for (int row = 0; row < 8; row++) {
                // The top bit of a map byte is not part of the tile id, and id 0 is an empty cell.
                int id = tileMap[col + row * mapWidth] & 0x7f;
                if (id != 0) {
                    Level.activeTileset.draw(g, Level.tileBase + id, col * 16 - cameraX + viewOffsetX, row * 16 + cameraY, (byte) 0);
                }
            }
        }
        Level.paintVisibleObjects(g);
        // The clip is shortened by viewTop - cameraY.
        g.setClip(viewOffsetX, viewTop, viewWidth, viewHeight - (viewTop - cameraY));
        Level.paintWorld(g);
        Player2.render(g);
        Level.paintEffects(g);
        g.setClip(0, 0, 128, 128);
        // The status line: lives, shots and score.
        Level.blockSprites.draw(g, 8, 2, 2, (byte) 0);
        // Anchor 20 is TOP|LEFT. The 24 below is TOP|RIGHT, so the score ends at x 126.
        bodyFont.drawString(g, "x" + Player2.livesLeft, 4 + Level.blockSprites.getFrameWidth(8), 1, 20);
        Level.blockSprites.draw(g, 9, 36, 2, (byte) 0);
        bodyFont.drawString(g, "x" + Player2.shotsLeft, 38 + Level.blockSprites.getFrameWidth(9), 1, 20);
        bodyFont.drawString(g, String.valueOf(Player2.pendingGoal), 126, 1, 24);
    }

    /**
     * Loads level n (0-based) from its file and places the player at its start, showing the
     * progress bar of the loading screen meanwhile.
     */
    private static void startLevel(int n) {
        selectedSlot = n;
        Player2.phase = n;
        // Starting a level marks a saved game as present.
        dialogOpen = true;
        // Drops the previous level's objects before readLevel builds the new table.
        clearLevel();
        readLevel(n);
        Level.loadSprites(stageType);
        Level.pointerAnim = ScreenController.arrowSprite;
        Level.hookTime = 0;
        Level.draggingSlot = -1;
        Level.lastSlot = -1;
        Level.firstVisible = 0;
        Level.lastVisible = 0;
        Level.timerCounter = 0;
        Player2.velX = 0;
        Player2.velY = 0;
        Player2.tileX = 0;
        Player2.tileY = 0;
        Player2.state = 1;
        Player2.mode = 2;
        Player2.facingLeft = false;
        Player2.invulnTimer = 0;
        Player2.boosting = false;
        Player2.hurt = false;
        Player2.landPending = false;
        Player2.bodyHeight = 24;
        Player2.bodyHalfHeight = 12;
        // A level starts at its left end, whatever checkpoint the last one reached.
        Player2.spawnX = 5120;
        Player2.xFixed = Player2.spawnX;
        Player2.yFixed = 5120;
        Player2.xPixel = Player2.xFixed >> 8;
        Player2.yPixel = Player2.yFixed >> 8;
        resetCamera();
        resetScroll();
        saveProgress();
        gameState = 1;
        // Loading time is not caught up as ticks.
        lastTime = System.currentTimeMillis();
    }

    /**
     * Reads a level file: "stage n", "types t0 t1 ...", "map" followed by 8 rows of tile ids
     * ('.' or a base-36 digit each), and "obj type col row data..." lines; '#' starts a comment.
     */
    private static void readLevel(int n) {
        // File names count from 1, so level 0 reads level1.txt.
        String[] lines = readLines("level" + (n + 1) + ".txt");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        Vector objects = new Vector();
        tileTypes = new byte[128];
        int mapRow = -1;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // The 8 lines after "map" are taken raw, with no '#' stripping and no trim. The first
            // row sets mapWidth, and every later row must be at least that long.
            if (mapRow >= 0 && mapRow < 8) {
                if (mapRow == 0) {
                    mapWidth = line.length();
                    tileMap = new byte[mapWidth * 8];
                }
                for (int col = 0; col < mapWidth; col++) {
                    // '.' and any other char that is not a base-36 digit give -1, which is clamped
                    // to 0, an empty cell. 'z' gives id 35.
                    tileMap[col + mapRow * mapWidth] = (byte) Math.max(0, Character.digit(line.charAt(col), 36));
                }
                mapRow++;
                continue;
            }
            if (line.indexOf('#') >= 0) {
                line = line.substring(0, line.indexOf('#'));
            }
            line = line.trim();
            int[] values = numbers(line);
            // Keywords match by prefix, and all numbers after them are decimal.
            if (line.startsWith("stage")) {
                stageType = values[0];
            } else if (line.startsWith("types")) {
                for (int t = 0; t < values.length; t++) {
                    tileTypes[t] = (byte) values[t];
                }
            } else if (line.equals("map")) {
                mapRow = 0;
            } else if (line.startsWith("obj")) {
                // Each entry holds column, row, type and the offset of the object's data bytes.
                // Only the low 8 bits of each data value are written.
                objects.addElement(new int[] { values[1], values[2], values[0], data.size() });
                for (int b = 3; b < values.length; b++) {
                    data.write(values[b]);
                }
            }
        }
        // Level keeps its objects sorted by column; the order of equal columns is kept.
        Level.objectCount = objects.size();
        Level.objectTable = new byte[Level.objectCount * 4];
        for (int i = 0; i < Level.objectCount; i++) {
            int[] o = (int[]) objects.elementAt(i);
            int j = i;
            // The comparison is strict, which keeps the insertion sort stable. Columns are
            // compared unsigned, from 0 to 255.
            while (j > 0 && (Level.objectTable[(j - 1) * 4] & 0xFF) > o[0]) {
                System.arraycopy(Level.objectTable, (j - 1) * 4, Level.objectTable, j * 4, 4);
                j--;
            }
            Level.objectTable[j * 4] = (byte) o[0];
            // Byte 1 holds the row in bits 5-7 and bits 8-12 of the data offset; byte 3 holds the
            // offset's low 8 bits. For example, row 3 with offset 300 (0x12C) gives byte 1 0x61
            // and byte 3 0x2C.
            Level.objectTable[j * 4 + 1] = (byte) (o[1] << 5 | o[3] >> 8);
            Level.objectTable[j * 4 + 2] = (byte) o[2];
            Level.objectTable[j * 4 + 3] = (byte) o[3];
        }
        Level.objectData = data.toByteArray();
        levelWidth = mapWidth * 16;
        // 8 rows of 16 px.
        levelHeight = 128;
    }

    // The numbers of a line, after its keyword.
    private static int[] numbers(String line) {
        String[] tokens = Animation.tokens(line);
        // A line with only its keyword gives an empty array.
        int[] values = new int[Math.max(0, tokens.length - 1)];
        for (int k = 0; k < values.length; k++) {
            values[k] = Integer.parseInt(tokens[k + 1]);
        }
        return values;
    }

    private static String[] readLines(String name) {
        String text;
        try {
            text = new String(ResourceCache.getInstance().getBytes(name), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Without UTF-8 support the platform's default encoding is used.
            text = new String(ResourceCache.getInstance().getBytes(name));
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // A trailing '\r' is cut so CRLF files read like LF files. A final newline adds no
            // empty line.
            lines.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // A text table: one entry a line, with "\n" written for a line break.
    private static String[] readTable(String name) {
        String[] lines = readLines(name);
        for (int i = 0; i < lines.length; i++) {
            StringBuffer sb = new StringBuffer(lines[i]);
            // The scan runs backwards, so deleting a char never shifts chars that are still to be
            // scanned.
            for (int k = sb.length() - 2; k >= 0; k--) {
                if (sb.charAt(k) == '\\' && sb.charAt(k + 1) == 'n') {
                    sb.deleteCharAt(k + 1);
                    sb.setCharAt(k, '\n');
                }
            }
            lines[i] = sb.toString();
        }
        return lines;
    }

    /**
     * Loads the text tables of the language choice. One language ships, so every choice loads it.
     */
    public static void loadLevel(int language) {
        strings = readTable("strings.txt");
        messages = readTable("messages.txt");
        ScreenController.messageTable = readTable("network.txt");
    }

    private static void loadProgress() {
        DataInputStream in = NetworkClient.loadRecord("progress");
        // Without a record, the defaults stay.
        if (in == null) {
            return;
        }
        try {
            // The read order must match saveProgress exactly. If the record is short, the fields
            // read so far keep their new values and the rest keep their old ones.
            Player2.levelIndex = in.readInt();
            Player2.phase = in.readInt();
            Player2.livesLeft = in.readInt();
            Player2.pendingGoal = in.readInt();
            Player2.spawnCount = in.readInt();
            done = in.readBoolean();
            dialogOpen = in.readBoolean();
            in.readFully(Player2.slots);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void saveProgress() {
        // dirty is cleared even when the save fails, so a failed save is not retried every tick.
        dirty = false;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(Player2.levelIndex);
            out.writeInt(Player2.phase);
            out.writeInt(Player2.livesLeft);
            out.writeInt(Player2.pendingGoal);
            out.writeInt(Player2.spawnCount);
            out.writeBoolean(done);
            out.writeBoolean(dialogOpen);
            out.write(Player2.slots);
            NetworkClient.saveRecord("progress", bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- Input -------------------------------------------------------------------------------

    public void keyPressed(int keyCode) {
        // While text is being entered, printable ASCII 33..126 goes to the buffer in upper case.
        // Space and every other key fall through to the key mapping.
        if (textInput.active && keyCode > ' ' && keyCode < 127) {
            textInput.buffer.append(Character.toUpperCase((char) keyCode));
            return;
        }
        synchronized (keyLock) {
            // A press sets both bits, and a release clears only the held bit. So a tap shorter
            // than a tick still shows as pressed at the next poll.
            heldKeys |= 1 << KeyCodes.mapKey(keyCode);
            pressedKeys |= 1 << KeyCodes.mapKey(keyCode);
        }
    }

    public void keyReleased(int keyCode) {
        synchronized (keyLock) {
            heldKeys &= ~(1 << KeyCodes.mapKey(keyCode));
        }
    }

    /**
     * Takes the key events since the last poll into the input flags. After a dialog has closed
     * (released), the presses still pending are dropped; while input is blocked there is none.
     */
    public static void pollInput() {
        int held;
        int pressed;
        synchronized (keyLock) {
            held = heldKeys;
            pressed = pressedKeys;
            // The pending presses are cleared under the same lock they are read under, so a press
            // arriving in between is not lost.
            pressedKeys = 0;
        }
        if (released) {
            released = false;
            pressed = 0;
        }
        if (inputBlocked) {
            held = 0;
            pressed = 0;
        }
        // mapKey actions: 0 left soft, 1 right soft, 2 fire, 3 left, 4 right, 5 up, 6 down,
        // 8 any other key, 9 clear.
        keyLeft = (held & 1 << 3) != 0;
        keyRight = (held & 1 << 4) != 0;
        keyUp = (held & 1 << 5) != 0;
        keyDown = (held & 1 << 6) != 0;
        keyFire = (held & 1 << 2) != 0;
        keySpecial = (held & 1 << 8) != 0;
        // keyAction is fire or up, select is the left soft key or fire, and cancel is the right
        // soft key or clear.
        keyAction = (pressed & (1 << 2 | 1 << 5)) != 0;
        selectPressed = (pressed & (1 << 0 | 1 << 2)) != 0;
        cancelPressed = (pressed & (1 << 1 | 1 << 9)) != 0;
        leftPressed = (pressed & 1 << 3) != 0;
        rightPressed = (pressed & 1 << 4) != 0;
    }

    /**
     * Held keys are kept, so keyLeft and the other held flags stay as they were.
     */
    public static void clearInput() {
        synchronized (keyLock) {
            pressedKeys = 0;
        }
        keyAction = false;
        selectPressed = false;
        cancelPressed = false;
        leftPressed = false;
        rightPressed = false;
    }

    // ---- Lifecycle ---------------------------------------------------------------------------

    public static void onPause() {
        paused = true;
        stopMusic();
    }

    /**
     * Setting the shown canvas current again also sends it a hide, so only a canvas that is no
     * longer shown pauses the game.
     */
    public void onHide() {
        if (!canvas.isShown()) {
            onPause();
        }
    }

    /**
     * Play goes on from where it stopped: the clock restarts now, so the pause is not played.
     */
    public void onShow() {
        resume();
    }

    private static void resume() {
        lastTime = System.currentTimeMillis();
        paused = false;
    }

    public static void stopMusic() {
        SoundManager.getInstance().stopAll();
        // -1 makes the menus start the music again on their next tick.
        lastSound = -1;
    }

    /**
     * Repaints the screen during a long load; only the loading screen's progress bar is drawn.
     */
    public static void sync() {
        // loading is true only during the synchronous serviceRepaints below, and paint uses it
        // only in the menus.
        loading = true;
        canvas.repaint();
        canvas.serviceRepaints();
        loading = false;
    }

    public static void resetTimer() {
        lastTime = System.currentTimeMillis();
    }

    // ---- Level events ------------------------------------------------------------------------

    /**
     * Centres the view on the player, kept inside the level.
     */
    public static void resetCamera() {
        // The clamp to the right end comes first, so a level narrower than the view pins at 0. For
        // example, xPixel 20 gives 20 - 64 = -44, which becomes 0.
        cameraX = Math.max(0, Math.min(Player2.xPixel - (viewWidth >> 1), levelWidth - viewWidth));
    }

    /**
     * Aligns the tile-scroll objects with the tiles: the first visible column and the pixel offset
     * of the columns on the screen.
     */
    public static void resetScroll() {
        // For example, cameraX 40 gives tileScrollX 2 and a pixel offset of 8, so spriteOffset is
        // viewOffsetX - 8.
        tileScrollX = cameraX >> 4;
        Level.spriteOffset = viewOffsetX - (cameraX & 15);
    }

    /**
     * Repaints the screen cells of column col from row rowFrom to rowTo, after an object there
     * was removed.
     */
    public static void refreshTiles(int col, int rowFrom, int rowTo) {
        // Rows above 0 are clamped to 0.
        int top = Math.max(rowFrom, 0);
        canvas.repaint(col * 16 - cameraX + viewOffsetX, top * 16 + cameraY, 16, (rowTo - top + 1) * 16);
    }

    /**
     * The ledge climb has come down past the level's end: the level is finished. The next level
     * opens, progress is saved, and the map follows, or the ending scene after the last level.
     */
    public static void triggerEvent() {
        // Only the ledge climb (state 5) ends a level, so a second call does nothing.
        if (gameState != 5) {
            return;
        }
        gameState = 2;
        stopMusic();
        playEffect(winSound);
        // next never passes the last level, and levelIndex is only ever raised.
        int next = Math.min(selectedLevel + 1, ScreenController.levelCount - 1);
        if (Player2.levelIndex < next) {
            Player2.levelIndex = next;
        }
        Player2.phase = next;
        saveProgress();
        if (selectedLevel == ScreenController.levelCount - 1) {
            ScreenController.subState = 0;
            ScreenController.lastSubState = -1;
            ScreenController.enterState(20);
        } else {
            ScreenController.levelIndex = next;
            ScreenController.enterState(16);
        }
    }

    /**
     * Game over: the level's objects, hook and effects are dropped. The tile map stays, since the
     * player's tick that ran into the game over still finishes.
     */
    public static void clearLevel() {
        stopMusic();
        Level.objectTable = new byte[0];
        Level.objectCount = 0;
        Level.hookX = -1;
        for (int i = 0; i < Level.effectTable.length; i++) {
            // -1 marks an empty entry.
            Level.effectTable[i] = -1;
        }
        for (int i = 0; i < Level.slotX.length; i++) {
            Level.slotX[i] = -1;
        }
    }

    /**
     * The end of a run: the score it gained may be sent to the ranking.
     */
    public static void showEnding() {
        ScreenController.promptRegistration();
    }

    /**
     * A fresh game: the first level, three lives, no items. The pending score stays until it is
     * sent.
     */
    public static void restartGame() {
        Player2.levelIndex = 0;
        Player2.phase = 0;
        Player2.livesLeft = 3;
        Player2.shotsLeft = 0;
        for (int i = 0; i < Player2.slots.length; i++) {
            Player2.slots[i] = 0;
        }
        dialogOpen = false;
        // Saved at the end of the current tick.
        dirty = true;
    }

    /**
     * After the ending scene and its score prompt: progress is saved and the clock restarts, so
     * the time spent in the prompt is not caught up.
     */
    public static void finishFrame() {
        saveProgress();
        resetTimer();
    }
}
