/*
 * Simulates and draws the objects of one level. Each object is a four-byte entry in a packed table
 * that points into a shared byte area holding its per-type state; falling wreck slots, a hook shot
 * and short-lived effects sit beside them. Each frame updateWorld first re-sorts and narrows the
 * visible window around the player's tile column, then steps the visible objects, the slots, the
 * hook and the effects, and the paint methods draw the same window. Positions are 8.8 fixed point,
 * sine and cosine come from 65536-scaled degree tables, and motion is scaled by Player2.timeScale
 * / 1024. loadSprites must run before painting.
 */
package app.game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so only one level exists at a time and all methods share these tables,
 * the window bounds and the Player2 and Engine fields they read and write.
 */
public final class Level {
    /*
     * Four bytes per object: tile column, row (upper 3 bits) with data page (lower 5 bits),
     * object type and data offset.
     */
    public static byte[] objectTable;
    /**
     * Per-object state, reached through an entry's page bits and offset byte. For most types bytes
     * 0 to 3 hold the x and y remainders inside the entry's tile cell as two big-endian 16-bit 8.8
     * values, and later bytes differ by type. Entries move around objectTable when sorted, but
     * their data never moves.
     */
    public static byte[] objectData;
    /**
     * Inclusive bounds of the entries that are updated and drawn; an empty table sets lastVisible
     * to -1 so every window loop runs zero times.
     */
    public static int firstVisible = 0;
    public static int lastVisible = 0;
    /**
     * Number of four-byte entries; the sorting passes and the window search stop at it.
     */
    public static int objectCount;
    public static Animation blockSprites;
    public static Animation playerSprites;
    public static Animation coinSprites;
    public static Animation enemySprites;
    public static Animation activeTileset;
    public static Animation tilesetA;
    public static Animation tilesetB;
    public static Animation effectSprites;
    public static Animation maskSprites;
    public static int hitOffsetY;
    public static int hitOffsetX;
    public static int tileBase = 0;
    /**
     * Ten falling wreck slots kept as parallel arrays in 8.8. A negative slotX marks a free slot,
     * which is why only slotX starts filled with -1.
     */
    public static int[] slotX = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static int[] slotY = new int[10];
    public static int[] slotVelocity = new int[10];
    public static int[] slotType = new int[10];
    /**
     * Shared by every type 23 object: it times how long a displaced one stays down and also drives
     * its animation, so two displaced at once share one clock.
     */
    public static int timerCounter = 0;
    public static int playerHeight;
    public static int playerWidth;
    public static int type1Width;
    public static int type1Height;
    public static int bodyHeightPixels;
    public static int pickupHeight;
    public static int pickupWidth;
    public static int type13Width;
    public static int type13Height;
    public static int type14Width;
    public static int type14Height;
    public static int type15Width;
    public static int type15Height;
    public static int type16Width;
    public static int type16Height;
    public static int type17Width;
    public static int type17Height;
    public static int type18Width;
    public static int type18Height;
    public static int type19Width;
    public static int type19Height;
    public static int hitboxWidth;
    public static int hitboxHeight;
    public static int jumpLimit;
    /**
     * stompPending and pendingEnemy pass type 19 results across handlePlayerHit: updateObject sets
     * pendingEnemy to the data index just before the call, and a harmless top contact sets
     * stompPending for updateObject to read right after.
     */
    public static boolean stompPending = false;
    public static int pendingEnemy;
    /**
     * Hook shot position in 8.8; hookX below 0 means no hook is in flight, and every path that
     * ends the shot does so by writing -1 here.
     */
    public static int hookX = -1;
    public static int hookY;
    public static int hookTileRow;
    public static int hookTileCol;
    public static int hookTimer;
    public static int hookVelocity;
    public static int hookTile;
    public static Random random = new Random();
    public static int hookTime = 0;
    /**
     * Reset to 0 each time the player lands or boards a platform.
     */
    public static int eventTimer;
    /**
     * The sheet whose frame 6 is drawn as the two arrows beside a boosting player.
     */
    public static Animation pointerAnim;
    /**
     * Room for 20 effects of four ints each: x and y in 8.8, remaining time, and type. Live
     * entries stay packed from the start and the first x of -1 ends the list.
     */
    public static int[] effectTable = new int[80];
    /**
     * Reused position array for objects whose hit position is built from the cell rather than
     * read, so those cases allocate nothing per update.
     */
    public static int[] scratchPoint;
    public static long lastShotTime;
    /**
     * Kill streak: shotCount grows while kills come less than 3000 frameTime units after
     * lastShotTime, and it selects the points awarded.
     */
    public static int shotCount;
    /**
     * Added to the screen x of the tile-scrolled pickups, which are drawn from column and row
     * alone.
     */
    public static int spriteOffset;
    /**
     * Data index of the rope last let go; checkDragStart refuses that rope until the player is in
     * mode 1 or leaves modes 0 and 1.
     */
    public static int lastSlot;
    /**
     * Distance from the held rope's anchor to the player along the rope, in pixels with 16
     * fraction bits.
     */
    public static int dragProgress;
    public static int dragAngle;
    /**
     * Data index of the rope being held, or -1; only one rope can be held at a time.
     */
    public static int draggingSlot;
    public static int draggedType;
    /**
     * Quarter-wave tables for 0 to 90 whole degrees, scaled so 65536 is 1: sinTable entry 30 is
     * 32768, a half. sinFixed and cosFixed fold the other quadrants onto them.
     */
    public static final int[] sinTable;
    public static final int[] cosTable;

    static {
        // Marking every x as -1 leaves the effect list empty, so addEffect starts at entry 0 and
        // the effect loops stop at the first entry.
        for (int i = 0; i < effectTable.length; i++) {
            effectTable[i] = -1;
        }
        scratchPoint = new int[2];
        // -1 means no rope was released yet and none is held.
        lastSlot = -1;
        draggingSlot = -1;
        draggedType = 0;
        sinTable = new int[]{0x0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626, 14742,
                15855, 16962, 18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753,
                30767, 31772, 32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995,
                43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332,
                54963, 55578, 56175, 56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584, 61966,
                62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332, 64540, 64729, 64898, 65048, 65177, 65287, 65376,
                65446, 65496, 65526, 0x10000};
        cosTable = new int[]{65536, 65526, 65496, 65446, 65376, 65287, 65177, 65048, 64898, 64729, 64540, 64332, 64104,
                63856, 63589, 63303, 62997, 62672, 62328, 61966, 61584, 61183, 60764, 60326, 59870, 59396, 58903, 58393,
                57865, 57319, 56756, 56175, 55578, 54963, 54332, 53684, 53020, 52339, 51643, 50931, 50203, 49461, 48703,
                47930, 47143, 46341, 45525, 44695, 43852, 42995, 42126, 41243, 40348, 39441, 38521, 37590, 36647, 35693,
                34729, 33754, 32768, 31772, 30767, 29753, 28729, 27697, 26656, 25607, 24550, 23486, 22415, 21336, 20252,
                19161, 18064, 16962, 15855, 14742, 13626, 12505, 11380, 10252, 9121, 7987, 6850, 5712, 4572, 3430, 2287,
                1144, 0};
    }

    /**
     * Returns the data index of the first visible platform (type 0, 10, 11 or 21) whose top the
     * player's feet are at, or -1 when none. On a hit it leaves the platform's top pixel in
     * hitOffsetY and the player's x offset from the platform's left edge in hitOffsetX.
     */
    public static int findCollidingObject() {
        for (int i = firstVisible; i <= lastVisible; i++) {
            int type = objectTable[i * 4 + 2] & 0xFF;
            if ((type != 0) && (type != 10) && (type != 11) && (type != 21)) {
                continue;
            }
            int x = objectTable[(i * 4 + 0)] & 0xFF;
            int misc = objectTable[(i * 4 + 1)] & 0xFF;
            int mod = misc << 27 >>> 27;
            int y = misc >>> 5;
            // The five page bits extend the offset byte to a 13-bit data index: page 2 with offset
            // byte 16 gives index 528.
            int index = (objectTable[i * 4 + 3] & 0xFF) | (mod << 8);

            int x1 = ((objectData[(index + 0)] & 0xFF) << 8) | (objectData[(index + 1)] & 0xFF);
            // Absolute x in 8.8: the column times 16 pixels, shifted left by 8, plus the stored
            // remainder.
            int x2 = x1 + (x << 4 << 8);
            int y1 = ((objectData[(index + 2)] & 0xFF) << 8) | (objectData[(index + 3)] & 0xFF);
            int y2 = y1 + (y << 4 << 8);

            int xp = x2 >> 8;
            int yp = y2 >> 8;
            int divisor;
            if (type == 21) {
                // Type 21 on row 0 is where a fallen crumbling platform is parked until it
                // returns, so nobody can stand on it there; otherwise it counts as one 16-pixel
                // unit wide.
                if (y == 0) {
                    continue;
                }
                divisor = 1;
            }
            else {
                // Byte 9 is the width in units; the test below spans width * 2 = divisor * 16
                // pixels.
                divisor = objectData[index + 9] & 0xFF;
            }

            int distX = divisor;
            int width = distX * 8;
            int height = 16;

            yp += height;

            // With bodyHeightPixels 16, yp - 16 is the platform's top, so yPixel must lie from 5
            // above it to 18 * timeScale / 1024 below it, and xPixel within the span. Example: top
            // 80 at timeScale 1024 accepts yPixel 75 to 98.
            if ((Player2.xPixel > (xp + width * 2))
                    || (Player2.xPixel < xp)
                    || (Player2.yPixel < yp - bodyHeightPixels - 5)
                    || (Player2.yPixel > yp - bodyHeightPixels + (18 * Player2.timeScale
                    >> 10))) {
                continue;
            }
            hitOffsetY = (yp - bodyHeightPixels);
            hitOffsetX = (Player2.xPixel - xp);

            return index;
        }
        return -1;
    }

    public static void loadSprites(int stageType) {
        // Unused resources are released first; each sheet below is then built only while its field
        // is still null, so later calls reuse sheets already held.
        ScreenController.unloadUnusedResources(14);

        if (blockSprites == null) {
            blockSprites = new Animation(ResourceCache.getInstance().getBytes("obj0.aej"), 900);
        }

        Engine.sync();

        if (enemySprites == null) {
            enemySprites = new Animation(ResourceCache.getInstance().getBytes("en.aej"), 20000);
        }

        Engine.sync();

        if (playerSprites == null) {
            playerSprites = new Animation(ResourceCache.getInstance().getBytes("obj4.aej"), 0);
        }

        Engine.sync();

        if (coinSprites == null) {
            coinSprites = new Animation(ResourceCache.getInstance().getBytes("obj2.aej"), 0);
        }

        Engine.sync();

        if (effectSprites == null) {
            effectSprites = new Animation(ResourceCache.getInstance().getBytes("fx.aej"), 100);
        }

        // The effect sheet variant comes from the argument, stage types 4 and up taking variant 1,
        // while the tileset below is chosen from Engine.stageType.
        effectSprites.setVariant(stageType >= 4 ? 1 : 0);
        if (maskSprites == null) {
            maskSprites = new Animation(ResourceCache.getInstance().getBytes("mask.aej"), 0);
        }

        Engine.sync();

        // Stage types 5, 7, 9, 11 and 13 use the second tileset with variant 1; every other value
        // uses the first with variant 0. Both keep tileBase at 0, so platforms draw from frames 0
        // and 1.
        switch (Engine.stageType) {
            case 5:
            case 7:
            case 9:
            case 11:
            case 13:
                if (tilesetB == null) {
                    tilesetB = new Animation(ResourceCache.getInstance().getBytes("ts12.aej"), 32);
                }

                activeTileset = tilesetB;
                tileBase = 0;
                activeTileset.setVariant(1);
                break;
            default:
                if (tilesetA == null) {
                    tilesetA = new Animation(ResourceCache.getInstance().getBytes("ts5.aej"), 32);
                }

                activeTileset = tilesetA;
                tileBase = 0;
                activeTileset.setVariant(0);
                break;
        }

        Engine.sync();
        // Must come last: it reads frame sizes from playerSprites and blockSprites, which only
        // exist once the loads above have run.
        initPlayerConstants();
    }

    private static void initPlayerConstants() {
        jumpLimit = 15;
        // playerSprites frame 4 gives the type 7 block's box and the playerWidth used by
        // overlapsBlockEdge; frame 1 gives the type 20 hit box.
        playerHeight = playerSprites.getFrameHeight(4);
        playerWidth = playerSprites.getFrameWidth(4);
        bodyHeightPixels = 16;
        hitboxWidth = playerSprites.getFrameWidth(1);
        hitboxHeight = playerSprites.getFrameHeight(1);

        // blockSprites frame 4 is the hook's sprite, so its size is the hook's hit box in
        // handlePlayerHit; type 17 also uses pickupWidth in its shot's start distance.
        pickupWidth = blockSprites.getFrameWidth(4);
        pickupHeight = blockSprites.getFrameHeight(4);

        // Fixed hit box sizes in pixels for the enemy types; types 1 and 2 share type1Width and
        // type1Height, and addEffectCentered uses the same values.
        type1Width = 26;
        type1Height = 26;
        type13Width = 16;
        type13Height = 18;
        type14Width = 12;
        type14Height = 8;
        type15Width = 35;
        type15Height = 18;
        type16Width = 14;
        type16Height = 32;
        type17Width = 32;
        type17Height = 28;
        type18Width = 16;
        type18Height = 16;
        type19Width = 32;
        type19Height = 18;
    }

    /**
     * Keeps the visible objects sorted by tile column and moves the visible range
     * to the objects within 8 tiles of the player.
     */
    public static void updateVisibleWindow() {
        // With no entries the window is emptied and nothing else is read.
        if (objectTable.length == 0) {
            lastVisible = -1;
            return;
        }

        // First pass, leftward: each visible entry sinks toward the front while its column is
        // smaller than the one before it. Objects change column in writePosition, and the bound
        // search below depends on columns being in order.
        for (int i = firstVisible; i <= lastVisible; i++) {
            for (int j = i; (j > 0) && (toUnsigned(objectTable[(j * 4 + 0)]) < toUnsigned(objectTable[((j - 1) * 4)])); j--) {
                swapObjects(j, j - 1);
            }
        }

        // Second pass, from the back: each visible entry moves right past larger columns. A
        // removed entry has column byte -1, read as 255, so it drifts toward the end and out of
        // any window whose Player2.tileX + 8 is below 255.
        for (int i = lastVisible; i >= firstVisible; i--) {
            for (int j = i; (j < objectCount - 1) && (toUnsigned(objectTable[(j * 4 + 0)]) > toUnsigned(objectTable[((j + 1) * 4)])); j++) {
                swapObjects(j, j + 1);
            }
        }

        // The first bound moves back while the entry before it is still at or right of
        // Player2.tileX - 8, and forward while its own entry is left of that. Example: columns 3,
        // 6, 9 with tileX 15 stop it at index 2, column 9.
        boolean left;
        boolean right;
        do {
            left = (firstVisible <= 0) || toUnsigned(objectTable[((firstVisible - 1) * 4 + 0)]) < Player2.tileX - 8;
            right = toUnsigned(objectTable[(firstVisible * 4 + 0)]) >= Player2.tileX - 8;
            if ((right) && (!left)) {
                firstVisible--;
            } else if ((right) || (!left) || (firstVisible >= objectCount)) {
                break;
            } else {
                firstVisible++;
            }
        }
        while (true);

        // The last bound moves forward while the next entry is at or left of Player2.tileX + 8,
        // and back while its own entry is right of that; it never goes below index 0.
        do {
            left = (lastVisible + 1 >= objectCount) || toUnsigned(objectTable[((lastVisible + 1) * 4 + 0)]) > Player2.tileX + 8;
            right = toUnsigned(objectTable[(lastVisible * 4 + 0)]) <= Player2.tileX + 8;
            if ((right) && (!left)) {
                lastVisible++;
            } else if ((right) || (!left) || (lastVisible <= 0)) {
                break;
            } else {
                lastVisible--;
            }
        }
        while (true);
    }

    private static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * Swaps only the four table bytes; the data area stays where it is, since each entry carries
     * its own page and offset to it.
     */
    public static void swapObjects(int a, int b) {
        byte xTemp = objectTable[(a * 4 + 0)];
        byte miscTemp = objectTable[(a * 4 + 1)];
        byte typeTemp = objectTable[(a * 4 + 2)];
        byte offsetTemp = objectTable[(a * 4 + 3)];
        objectTable[(a * 4 + 0)] = objectTable[(b * 4 + 0)];
        objectTable[(a * 4 + 1)] = objectTable[(b * 4 + 1)];
        objectTable[(a * 4 + 2)] = objectTable[(b * 4 + 2)];
        objectTable[(a * 4 + 3)] = objectTable[(b * 4 + 3)];
        objectTable[(b * 4 + 0)] = xTemp;
        objectTable[(b * 4 + 1)] = miscTemp;
        objectTable[(b * 4 + 2)] = typeTemp;
        objectTable[(b * 4 + 3)] = offsetTemp;
    }

    public static void updateWorld() {
        // The window is refreshed before anything moves, so the update loops and the painting that
        // follows use this frame's bounds.
        updateVisibleWindow();
        // In mode 6 only the window moves: objects, slots, hook and effects all hold still.
        if (Player2.mode == 6) {
            return;
        }

        for (int i = firstVisible; i <= lastVisible; i++) {
            updateObject(i);
        }

        for (int i = 0; i < slotX.length; i++) {
            if (slotX[i] < 0) {
                continue;
            }
            updateSlot(i);
        }

        // hookTime counts only while a hook is in flight and returns to 0 when none is.
        if (hookX >= 0) {
            updateHook();
        } else {
            hookTime = 0;
        }

        updateEffects();
    }

    public static void paintWorld(Graphics graphics) {
        for (int i = firstVisible; i <= lastVisible; i++) {
            boolean shouldSkip = false;
            // Types 3, 4, 5, 6, 8 and 25 are left out here; paintVisibleObjects draws them in its
            // own pass with tile-scroll coordinates.
            switch (objectTable[(i * 4 + 2)] & 0xFF) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                case 25:
                    shouldSkip = true;
                    break;
                default:
                    break;
            }
            if (shouldSkip) {
                continue;
            }
            Level.paintObject(graphics, i);
        }
        for (int i = 0; i < slotX.length; i++) {
            if (slotX[i] < 0) {
                continue;
            }
            paintSlot(graphics, i);
        }
        if (hookX >= 0) {
            paintHook(graphics);
        }
    }

    /**
     * Draws only the six types that paintWorld skips.
     */
    public static void paintVisibleObjects(Graphics graphics) {
        for (int i = firstVisible; i <= lastVisible; i++) {
            boolean shouldPaint = false;
            switch (objectTable[(i * 4 + 2)] & 0xFF) {
                case 25:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                    shouldPaint = true;
                    break;
                default:
                    break;
            }
            if (!shouldPaint) {
                continue;
            }
            int x = objectTable[(i * 4 + 0)] & 0xFF;
            // Culls by column: an entry whose pixel x is more than one pixel right of the view's
            // right edge, or more than 16 pixels left of cameraX, is not drawn.
            if (x * 16 > Engine.cameraX + Engine.viewWidth + 1
                    || x * 16 < Engine.cameraX - 16) {
                continue;
            }
            Level.paintObject(graphics, i);
        }
    }

    private static void paintSlot(Graphics graphics, int i) {
        // Slots blink: each is drawn only while frameTime % 150 is above 50, about two thirds of
        // every 150 units. Types without a case here, such as 20, draw nothing.
        if (Engine.frameTime % 150 > 50) {
            switch (slotType[i]) {
                case 1:
                case 2:
                    enemySprites.draw(graphics, 0, Engine.frameTime,
                            (slotX[i] >> 8) - Engine.cameraX + Engine.viewOffsetX,
                            (slotY[i] >> 8) + Engine.cameraY, (byte) 0);
                    break;
                case 13:
                    enemySprites.draw(graphics, 3, Engine.frameTime,
                            (slotX[i] >> 8) - Engine.cameraX + Engine.viewOffsetX,
                            (slotY[i] >> 8) + Engine.cameraY, (byte) 0);
                    break;
                case 14:
                    enemySprites.draw(graphics, 18, Engine.frameTime,
                            (slotX[i] >> 8) - Engine.cameraX + Engine.viewOffsetX,
                            (slotY[i] >> 8) + Engine.cameraY, (byte) 0);
                    break;
                case 15:
                    enemySprites.draw(graphics, 12, Engine.frameTime,
                            (slotX[i] >> 8) - Engine.cameraX + Engine.viewOffsetX,
                            (slotY[i] >> 8) + Engine.cameraY, (byte) 0);
                    break;
                case 16:
                    // Type 16 is drawn twice at the same point, unmirrored and then mirrored, as
                    // paintObject does for the live object.
                    enemySprites.draw(graphics, 17, Engine.frameTime,
                            (slotX[i] >> 8) - Engine.cameraX + type16Width / 2 + Engine.viewOffsetX,
                            (slotY[i] >> 8) + Engine.cameraY, (byte) 0);
                    enemySprites.draw(graphics, 17, Engine.frameTime,
                            (slotX[i] >> 8) - Engine.cameraX + type16Width / 2 + Engine.viewOffsetX,
                            (slotY[i] >> 8) + Engine.cameraY, (byte) 1);
                    break;
                case 17:
                    enemySprites.draw(graphics, 8, Engine.frameTime,
                            (slotX[i] >> 8) - Engine.cameraX + Engine.viewOffsetX,
                            (slotY[i] >> 8) + Engine.cameraY, (byte) 0);
                    break;
                case 18:
                    enemySprites.draw(graphics, 14, Engine.frameTime, (slotX[i] >> 8) - Engine.cameraX + Engine.viewOffsetX,
                            (slotY[i] >> 8) + Engine.cameraY, (byte) 0);
                    break;
                case 19:
                    enemySprites.draw(graphics, 11, Engine.frameTime,
                            (slotX[i] >> 8) - Engine.cameraX + Engine.viewOffsetX,
                            (slotY[i] >> 8) + Engine.cameraY, (byte) 0);
                    break;
            }
        }
    }

    private static void updateSlot(int i) {
        // Gravity adds to the slot's velocity on every update, without timeScale; once the slot's
        // pixel y passes Engine.levelHeight the slot is freed.
        slotVelocity[i] += Player2.gravity;
        slotY[i] += slotVelocity[i];

        if ((slotY[i] >> 8) > Engine.levelHeight) {
            slotX[i] = -1;
        }
    }

    /**
     * Makes an object's wreck fall from the given 8.8 position.
     */
    private static void spawnSlot(int x, int y, int type, int index) {
        // Writing -1 to the column removes the object: updateObject skips column 255 and the
        // sorting passes push it toward the end.
        objectTable[(index * 4 + 0)] = -1;
        // Takes the first free slot; with all ten busy the object still disappears, only without a
        // falling copy.
        for (int i = 0; i < slotX.length; i++) {
            if (slotX[i] >= 0) {
                continue;
            }
            slotX[i] = x;
            slotY[i] = y;
            // Starts upward at half of Player2.maxVel, so the wreck pops up before gravity pulls
            // it down.
            slotVelocity[i] = -(Player2.maxVel >> 1);
            slotType[i] = type;
            return;
        }
    }

    /**
     * Returns a new array holding the absolute 8.8 position: the cell origin from column x and row
     * y plus the two stored remainders. Example: column 3, row 2 and bytes 01 00 00 80 give x 49 *
     * 256 and y 32 * 256 + 128.
     */
    private static int[] readPosition(int index, int x, int y) {
        int[] result = new int[2];
        result[0] = ((objectData[index + 0] & 0xFF) << 8) | (objectData[index + 1] & 0xFF);
        result[0] += (x << 4) << 8;
        result[1] = ((objectData[index + 2] & 0xFF) << 8) | (objectData[index + 3] & 0xFF);
        result[1] += (y << 4) << 8;

        return result;
    }

    /**
     * Inverse of readPosition: puts the position's tile column and row back into entry i, keeping
     * z as the page bits, and stores what is left as remainders. Example: x 100 px (25600) gives
     * column 6 and remainder 1024; y 40 px gives row 2 and remainder 2048. The row keeps three
     * bits, so only rows 0 to 7 fit.
     */
    private static void writePosition(int i, int index, int[] result, int z) {
        objectTable[(i * 4 + 0)] = (byte) ((result[0] >> 8) / 16);
        objectTable[(i * 4 + 1)] = (byte) (((result[1] / 16) >>> 8 << 5) | z);

        result[0] -= (objectTable[(i * 4 + 0)] & 0xFF) * 16 << 8;
        result[1] -= (result[1] / 16 >>> 8) * 16 << 8;

        objectData[(index + 0)] = (byte) ((result[0] & 0xFF00) >> 8);
        objectData[(index + 1)] = (byte) (result[0] & 0xFF);
        objectData[(index + 2)] = (byte) ((result[1] & 0xFF00) >> 8);
        objectData[(index + 3)] = (byte) (result[1] & 0xFF);
    }

    /**
     * Reads entry i and branches on its type. Branches that move the object write it back at their
     * end, so an early return leaves the stored position as it was before this update.
     */
    private static void updateObject(int i) {
        int x = objectTable[(i * 4 + 0)] & 0xFF;
        int misc = objectTable[(i * 4 + 1)] & 0xFF;
        int tileLayer = misc << 27 >>> 27;
        int tileY = misc >>> 5;
        int type = objectTable[i * 4 + 2] & 0xFF;
        int index = (objectTable[(i * 4 + 3)] & 0xFF) | (tileLayer << 8);

        // Column 255 is a removed object; it stays in the table but is never updated again.
        if (x == 255) {
            return;
        }

        int[] result = null;

        switch (type) {
            // Shuttles between two tile waypoints: byte 8 picks the target, 0 meaning bytes 6 and
            // 7 and anything else bytes 4 and 5, and byte 10 times 100 is the step per update in
            // 8.8 before timeScale.
            case 0: {
                int xLimit;
                int yLimit;
                if (objectData[(index + 8)] == 0) {
                    xLimit = (objectData[(index + 6)] & 0xFF) * 16 << 8;
                    yLimit = (objectData[(index + 7)] & 0xFF) * 16 << 8;
                } else {
                    xLimit = (objectData[(index + 4)] & 0xFF) * 16 << 8;
                    yLimit = (objectData[(index + 5)] & 0xFF) * 16 << 8;
                }

                int speed = (objectData[(index + 10)] & 0xFF) * 100;
                result = readPosition(index, x, tileY);
                // computeStep gets every value shifted left by 8 for precision and the step is
                // shifted back; a byte 10 of 15 moves about 5.9 pixels per update at timeScale
                // 1024.
                int[] step = computeStep(result[0] << 8, result[1] << 8, xLimit << 8, yLimit << 8, speed << 8);
                step[0] = step[0] >> 8;
                step[1] = step[1] >> 8;

                result[0] += (step[0] * Player2.timeScale >> 10);
                result[1] += (step[1] * Player2.timeScale >> 10);

                // Within one step of the target on both axes the waypoint flips, so the platform
                // heads back on the next update.
                if ((Math.abs(xLimit - result[0]) <= speed) && (Math.abs(yLimit - result[1]) <= speed)) {
                    objectData[(index + 8)] = (byte) ((objectData[(index + 8)] + 1) % 2);
                }

                // A player standing on this platform (state 2 with pendingCell equal to this data
                // index) is carried along. y is set to the platform's y and x keeps Player2.worldY
                // from it.
                if ((Player2.state == 2) && index == Player2.pendingCell) {
                    int yPos = result[1] - (bodyHeightPixels << 8);

                    Player2.yFixed = yPos + (bodyHeightPixels << 8);
                    Player2.xFixed = (result[0] + Player2.worldY);
                    Player2.xPixel = (Player2.xFixed >> 8);
                }

                writePosition(i, index, result, tileLayer);
                break;
            }
            case 1: {
                // Stands still; its hit box bottom is the bottom edge of its cell, one row below
                // the entry's row origin.
                scratchPoint[0] = x * 16 << 8;
                scratchPoint[1] = (tileY + 1) * 16 << 8;
                if (handlePlayerHit(scratchPoint, type, i, type1Width, type1Height)) {
                    return;
                }
                break;
            }
            case 2: {
                // Walks along one row between the columns in bytes 2 and 3: byte 4 picks which is
                // the goal and byte 8 times 100 is the speed.
                int tempData = objectData[index + 4] != 0 ? objectData[index + 3] & 0xFF : objectData[index + 2] & 0xFF;

                int xLimit = tempData * 16 << 8;

                int xFixed = ((objectData[index + 0] & 0xFF) << 8) | (objectData[index + 1] & 0xFF);

                int xPixel = xFixed + ((x * 16) << 8);
                // The velocity's sign points at the goal, and the goal flips once a step reaches
                // or passes it.
                int velX = xLimit - xPixel >= 0 ? objectData[index + 8] & 0xFF : -(objectData[index + 8] & 0xFF);

                velX *= 100;
                int xNew = xPixel + (velX * Player2.timeScale >> 10);
                if (((velX > 0) && (xLimit - xNew <= 0)) || ((velX < 0) && (xLimit - xNew >= 0))) {
                    objectData[index + 4] = (byte) ((objectData[index + 4] + 1) % 2);
                }

                scratchPoint[0] = xNew;
                scratchPoint[1] = (tileY + 1) * 16 << 8;
                // A true result means the walker is gone or the player was hit; returning skips
                // the write-back, which would otherwise overwrite the -1 column that spawnSlot may
                // have set.
                if (handlePlayerHit(scratchPoint, type, i, type1Width, type1Height)) {
                    return;
                }

                objectTable[(i * 4 + 0)] = (byte) ((xNew >> 8) / 16);
                xNew -= (objectTable[(i * 4 + 0)] & 0xFF) * 16 << 8;
                objectData[index + 0] = (byte) ((xNew & 0xFF00) >> 8);
                objectData[index + 1] = (byte) (xNew & 0xFF);
                break;
            }
            case 3: {
                // Pickup contact is the player's box against the 16-by-16 cell, bottom at the
                // cell's bottom edge.
                if (!overlaps(Player2.xPixel - Player2.playerHalfHeight, Player2.yPixel,
                        Player2.playerHeight, Player2.bodyHeight, x * 16, (tileY + 1) * 16, 16, 16)) {
                    return;
                }

                objectTable[(i * 4 + 0)] = -1;
                Player2.livesLeft++;
                Engine.dirty = true;
                addEffect(1, 2048 + (x * 16 << 8), (tileY + 1) * 16 << 8);
                Engine.refreshTiles(x, tileY - 1, tileY + 1);
                // Lives are capped at 99 after the increment.
                if (Player2.livesLeft > 99) {
                    Player2.livesLeft = 99;
                }
                break;
            }
            case 4: {
                if (!overlaps(Player2.xPixel - Player2.playerHalfHeight, Player2.yPixel,
                        Player2.playerHeight, Player2.bodyHeight, x * 16, (tileY + 1) * 16, 16, 16)) {
                    return;
                }

                objectTable[(i * 4 + 0)] = -1;
                // Five shots per pickup, capped at 15: 12 shots becomes 15, not 17.
                Player2.shotsLeft += 5;
                if (Player2.shotsLeft > 15) {
                    Player2.shotsLeft = 15;
                }

                Engine.dirty = true;
                addEffect(1, 2048 + (x * 16 << 8), (tileY + 1) * 16 << 8);
                Engine.refreshTiles(x, tileY - 1, tileY + 1);

                break;
            }
            case 5: {
                if (!overlaps(Player2.xPixel - Player2.playerHalfHeight, Player2.yPixel,
                        Player2.playerHeight, Player2.bodyHeight, x * 16, (tileY + 1) * 16, 16, 16)) {
                    return;
                }

                objectTable[(i * 4 + 0)] = -1;
                // awardCoins adds 5 to pendingGoal and shows the 5 popup.
                awardCoins(5, 2048 + (x * 16 << 8), (tileY + 1) * 16 << 8);
                addEffect(1, 2048 + (x * 16 << 8), (tileY + 1) * 16 << 8);
                Engine.refreshTiles(x, tileY - 1, tileY + 1);

                break;
            }
            case 6: {
                if (!overlaps(Player2.xPixel - Player2.playerHalfHeight, Player2.yPixel,
                        Player2.playerHeight, Player2.bodyHeight, x * 16, (tileY + 1) * 16, 16, 16)) {
                    return;
                }

                objectTable[(i * 4 + 0)] = -1;
                // The item is keyed by the pickup's column; the pickup also awards 200 with its
                // popup.
                Player2.addItem(x);
                awardCoins(200, 2048 + (x * 16 << 8), (tileY + 1) * 16 << 8);
                addEffect(1, 2048 + (x * 16 << 8), (tileY + 1) * 16 << 8);
                Engine.refreshTiles(x, tileY - 1, tileY + 1);

                break;
            }
            case 7: {
                // Block the player can stand on or move sideways: ladderY is the bottom of its
                // cell in pixels and ladderX its absolute x in 8.8.
                int ladderY = (tileY * 16) + 16;
                int ladderX = (((objectData[index + 0] & 0xFF) << 8) | (objectData[index + 1] & 0xFF)) + ((x * 16) << 8);

                int ladderScreenX = ladderX >> 8;
                // Horizontal contact compares the player's x with the block's centre, allowing
                // half its width plus playerHalfHeight; vertical contact allows playerHeight
                // either way.
                boolean overlapping = Math.abs(Player2.xPixel -
                        (ladderScreenX + (playerWidth >> 1))) <= (playerWidth >> 1) + Player2.playerHalfHeight;
                // Out of contact the block clears exitCell and the step timer.
                if ((!overlapping) || (Math.abs(Player2.yPixel - ladderY) > playerHeight)) {
                    Player2.exitCell = -1;
                    if (Player2.state == 4) {
                        Player2.state = 4;
                    }

                    Player2.stepTimer = 0;
                } else {
                    // Level with the block: a player left of its centre who faces right sets mode
                    // 7 and the block's target x follows the player's right side; one right of it
                    // who faces left drags it to the player's left side. Facing away gives state
                    // 1, mode 4.
                    if (Math.abs(Player2.yPixel - ladderY) < playerHeight >> 1) {
                        int targetX = ladderX;
                        if (Player2.xPixel - (ladderScreenX + (playerWidth >> 1) + Player2.playerHalfHeight) <= 0) {
                            if (Player2.facingLeft) {
                                Player2.state = 1;
                                Player2.mode = 4;
                            } else {
                                // Only in the first 50 of every 1000 frameTime units does holding
                                // the key toward the block spawn effect 2 at the player.
                                if (Engine.keyRight && (Engine.frameTime % 1000 < 50)) {
                                    addEffect(2, Player2.xPixel << 8, Player2.yPixel << 8);
                                }

                                // xFixed is reseeded only on the first update in mode 7, so later
                                // updates move from the player's own x.
                                if (Player2.mode != 7) {
                                    Player2.mode = 7;
                                    Player2.xFixed = Player2.prevXPixel;
                                }

                                targetX = Player2.xFixed + (Player2.playerHalfHeight << 8);
                                if (Player2.state != 4) {
                                    Player2.stepTimer = 0;
                                    Player2.velX = 0;
                                }
                            }
                        } else if (!Player2.facingLeft) {
                            Player2.state = 1;
                            Player2.mode = 4;
                        } else {
                            if (Player2.mode != 7) {
                                Player2.mode = 7;
                                Player2.xFixed = Player2.xPixel << 8;
                            }

                            targetX = Player2.xFixed - ((playerWidth - 1) << 8) - (Player2.playerHalfHeight << 8);

                            if (Engine.keyLeft && (Engine.frameTime % 1000 < 50)) {
                                addEffect(2, Player2.xPixel << 8, Player2.yPixel << 8);
                            }

                            if (Player2.state != 4) {
                                Player2.stepTimer = 0;
                                Player2.velX = 0;
                            }
                        }

                        // If the target stays inside the range that overlapsBlockEdge checks, the
                        // block moves there; otherwise the block stays and the player is put just
                        // outside its left or right side.
                        if (!Level.overlapsBlockEdge(index, targetX)) {
                            ladderX = targetX;
                        } else {
                            int x2 = Player2.facingLeft ? ladderX + (playerWidth << 8) + (Player2.playerHalfHeight << 8) : ladderX - (Player2.playerHalfHeight << 8);
                            Player2.xFixed = x2;
                        }

                        Player2.exitCell = -1;
                        Player2.state = 4;
                    } else {
                        // Farther than half playerHeight above or below: a player in mode 1 is
                        // placed one pixel under the block's top with vertical speed cleared, and
                        // exitCell marks this block in either case.
                        if (Player2.mode == 1) {
                            Player2.yFixed = ladderY - playerHeight + 1 << 8;
                            Player2.state = 3;
                            Player2.mode = 2;
                            Player2.velY = 0;
                        }

                        Player2.exitCell = index;
                    }
                }

                // Only the column byte and the x remainder are written back; the block's row never
                // changes.
                objectTable[(i * 4 + 0)] = (byte) ((ladderX >> 8) / 16);
                ladderX -= (objectTable[(i * 4 + 0)] & 0xFF) * 16 << 8;
                objectData[(index + 0)] = (byte) ((ladderX & 0xFF00) >> 8);
                objectData[(index + 1)] = (byte) (ladderX & 0xFF);
                break;
            }
            case 8: {
                // Contact here is not a box test: within 13 pixels of the cell's centre and with
                // the player's tile row one or two below the object's row.
                if ((Math.abs(Player2.xPixel - (x * 16 + 8)) > 13)
                        || ((Player2.tileY != tileY + 1) && (Player2.tileY != tileY + 2))) {
                    return;
                }

                objectTable[(i * 4 + 0)] = -1;

                // With boosting set, the object is used up without hurting.
                if (!Player2.boosting) {
                    Player2.hurt = true;
                    Player2.invulnTimer = 1500;
                }

                addEffect(1, (x * 16 << 8) + 2048, (tileY + 1) * 16 << 8);
                Engine.refreshTiles(x, tileY, tileY + 1);

                break;
            }
            case 9: {
                // A rope is checked for grabbing only while none is held, but every visible rope
                // swings each update; only the held one runs updateDrag.
                if (draggingSlot == -1) {
                    checkDragStart(index);
                }

                updatePhysics(index);
                if (draggingSlot != index) {
                    return;
                }

                updateDrag(index);

                break;
            }
            case 10: {
                // Like type 0 but speeding up: byte 10 grows by byte 11 each update, capped at
                // 254, and the step is 10000 + 5120 per count on the shifted scale. Example: byte
                // 11 = 2 after ten updates gives 112400, about 439 units in 8.8 or 1.7 pixels per
                // update.
                int startY = objectData[(index + 10)] & 0xFF;
                int xLimit;
                int yLimit;

                if (objectData[(index + 8)] == 0) {
                    xLimit = (objectData[(index + 6)] & 0xFF) * 16 << 8;
                    yLimit = (objectData[(index + 7)] & 0xFF) * 16 << 8;
                } else {
                    xLimit = (objectData[(index + 4)] & 0xFF) * 16 << 8;
                    yLimit = (objectData[(index + 5)] & 0xFF) * 16 << 8;
                }

                result = readPosition(index, x, tileY);
                startY += objectData[(index + 11)] & 0xFF;

                if (startY > 254) {
                    startY = 254;
                }

                objectData[(index + 10)] = (byte) startY;
                int speed = startY * 5120;
                int[] step = computeStep(result[0] << 8, result[1] << 8, xLimit << 8, yLimit << 8, 10000 + speed);
                step[0] = step[0] >> 8;
                step[1] = step[1] >> 8;

                result[0] += (step[0] * Player2.timeScale >> 10);
                result[1] += (step[1] * Player2.timeScale >> 10);

                if ((Math.abs(xLimit - result[0]) <= ((10000 + speed) >> 8))
                        && (Math.abs(yLimit - result[1]) <= ((10000 + speed) >> 8))) {
                    // Reaching a waypoint flips it and resets the count, so each leg starts slow
                    // again.
                    objectData[(index + 8)] = (byte) ((objectData[(index + 8)] + 1) % 2);
                    objectData[(index + 10)] = 0;
                }

                if ((Player2.state == 2) && index == Player2.pendingCell) {
                    int yPos = result[1] - (bodyHeightPixels << 8);

                    Player2.yFixed = yPos + (bodyHeightPixels << 8);
                    Player2.xFixed = (result[0] + Player2.worldY);
                    Player2.xPixel = (Player2.xFixed >> 8);
                }

                writePosition(i, index, result, tileLayer);
                break;
            }
            case 11: {
                result = new int[2];

                // Circles: byte 7 is half the angle, 0 to 179, and byte 8 its increase per update.
                // The centre is the cell in bytes 4 and 5 and the radius 30 pixels, since sinFixed
                // >> 8 gives 256, which is 1 in 8.8.
                int angle = objectData[(index + 7)] & 0xFF;
                angle += ((objectData[(index + 8)] & 0xFF) * Player2.timeScale >> 10);

                // An angle reaching 180 (360 degrees) restarts at 0 rather than carrying the
                // overshoot.
                if (angle >= 180) {
                    angle = 0;
                }

                objectData[(index + 7)] = (byte) angle;
                result[0] = ((objectData[(index + 4)] & 0xFF) * 16 << 8) + ((sinFixed(angle * 2) >> 8) * 30);
                result[1] = ((objectData[(index + 5)] & 0xFF) * 16 << 8) + ((cosFixed(angle * 2) >> 8) * 30);

                if ((Player2.state == 2) && index == Player2.pendingCell) {
                    int z = bodyHeightPixels;
                    readPosition(index, x, tileY);
                    int yPos = result[1] - (z << 8);

                    Player2.yFixed = yPos + (z << 8);
                    Player2.xFixed = (result[0] + Player2.worldY);
                    Player2.xPixel = (Player2.xFixed >> 8);
                }

                writePosition(i, index, result, tileLayer);
                break;
            }
            case 12: {
                // Wind zone: signed byte 0 is added to the player's x velocity while its size is
                // under 1000, and byte 1 is taken from the y velocity in state 0 once its size
                // exceeds 300.
                byte accel = objectData[(index + 0)];
                byte rise = objectData[(index + 1)];

                if (Math.abs(Player2.velX) < 1000) {
                    Player2.velX += accel;
                }

                if ((Player2.state == 0) && (Math.abs(Player2.velY) > 300)) {
                    Player2.velY -= rise;
                }

                // Only during the first 50 of every 800 frameTime units does it spawn a streak
                // just outside the view on the side the wind comes from; updateEffects moves
                // effect 8 right and effect 20 left.
                if (Engine.frameTime % 800 >= 50) {
                    return;
                }

                addEffect(accel > 0 ? 8 : 20, (accel > 0 ? Player2.xPixel - (Engine.viewWidth + 10 >> 1)
                        : Player2.xPixel + (Engine.viewWidth + 10 >> 1)) << 8, tileY * 16 << 8);

                break;
            }
            case 13: {
                // Hopper: signed byte 4 holds the vertical speed divided by 32, and a y of 32512
                // is its resting state, where byte 5 counts updates up to byte 7 before a launch
                // at -(byte 6 * 16).
                int startX = objectData[(index + 4)] << 5;

                result = readPosition(index, x, tileY);

                if (result[1] == 32512) {
                    int landedTimer = objectData[(index + 5)] & 0xFF;
                    int riseTimer = objectData[(index + 6)] & 0xFF;
                    int cooldown = objectData[(index + 7)] & 0xFF;

                    if (landedTimer >= cooldown) {
                        // Launch speed is capped at -4000 here and fall speed at 4000 below, so
                        // the speed >> 5 stays within ±125 and fits the signed byte.
                        startX = -(riseTimer << 4);
                        if (startX < -4000) {
                            startX = -4000;
                        }
                        landedTimer = 0;
                        result[1] += (startX * Player2.timeScale >> 10);
                        int z = type13Width;
                        addEffect(0, result[0] + (z << 7), 30720);
                    } else {
                        landedTimer++;
                    }

                    objectData[(index + 5)] = (byte) landedTimer;
                } else {
                    // In the air, gravity minus 150 is added each update; reaching 32512 lands it
                    // and spawns effect 0 at its centre x.
                    startX += (Player2.gravity - 150);
                    result[1] += (startX * Player2.timeScale >> 10);
                    if (result[1] >= 32512) {
                        result[1] = 32512;
                        int z = type13Width;
                        addEffect(0, result[0] + (z << 7), 30720);
                    }
                }

                if (startX > 4000) {
                    startX = 4000;
                }

                objectData[(index + 4)] = (byte) (startX >> 5);

                // The test uses the new position before write-back; handlePlayerHit rules out
                // player contact at y 32512, so a resting hopper cannot touch the player.
                if (handlePlayerHit(result, type, i, type13Width, type13Height)) {
                    return;
                }

                writePosition(i, index, result, tileLayer);
                break;
            }
            case 14: {
                // Homing flyer: moves toward the target cell in bytes 6 and 7 at byte 9 times 100
                // per update, bobbing by a cosine of frameTime.
                int accel = (objectData[(index + 9)] & 0xFF) * 100 << 8;
                int xLimit;
                int yLimit;
                if (objectData[(index + 8)] == 0) {
                    xLimit = (objectData[(index + 6)] & 0xFF) * 16 << 8;
                    yLimit = (objectData[(index + 7)] & 0xFF) * 16 << 8;
                } else {
                    xLimit = (objectData[(index + 4)] & 0xFF) * 16 << 8;
                    yLimit = (objectData[(index + 5)] & 0xFF) * 16 << 8;
                }

                result = readPosition(index, x, tileY);

                int[] step = computeStep(result[0] << 8, result[1] << 8, xLimit << 8,
                        yLimit << 8, accel);

                step[0] = step[0] >> 8;
                step[1] = step[1] >> 8;

                result[0] += (step[0] * Player2.timeScale >> 10);
                result[1] += (step[1] * Player2.timeScale >> 10);
                result[1] += ((cosFixed((int) (Engine.frameTime / 1 % 360L)) >>
                        7) * Player2.timeScale >> 10);

                // Position is clamped at 0 on both axes and at 32512 on y; reaching that bottom
                // re-aims it at the player's current cell.
                if (result[1] < 0) {
                    result[1] = 0;
                }

                if (result[0] < 0) {
                    result[0] = 0;
                }

                if (result[1] > 32512) {
                    result[1] = 32512;
                    objectData[(index + 6)] = (byte) Player2.tileX;
                    objectData[(index + 7)] = (byte) (Player2.tileY - Player2.bodyHeight / 16);
                }

                // It also re-aims at the player, with byte 8 back to 0, when more than 120 pixels
                // away on either axis or when both step parts are under half the full step.
                if ((Math.abs((result[0] >> 8) - Player2.xPixel) > 120)
                        || (Math.abs((result[1] >> 8) - Player2.yPixel) > 120)
                        || ((Math.abs(step[0]) < accel >> 9) && (Math.abs(step[1]) < accel >> 9))) {
                    objectData[(index + 8)] = 0;
                    objectData[(index + 6)] = (byte) Player2.tileX;
                    objectData[(index + 7)] = (byte) (Player2.tileY - Player2.bodyHeight / 16);
                }

                if (handlePlayerHit(result, type, i, type14Width, type14Height)) {
                    return;
                }

                writePosition(i, index, result, tileLayer);
                break;
            }
            case 15: {
                // Same waypoint shuttle as type 0 with a bob half as fast and twice as tall
                // (cosine >> 6 of frameTime / 2), and a hit box.
                int accel = (objectData[(index + 9)] & 0xFF) * 100 << 8;
                int xLimit;
                int yLimit;
                if (objectData[(index + 8)] == 0) {
                    xLimit = (objectData[(index + 6)] & 0xFF) * 16 << 8;
                    yLimit = (objectData[(index + 7)] & 0xFF) * 16 << 8;
                } else {
                    xLimit = (objectData[(index + 4)] & 0xFF) * 16 << 8;
                    yLimit = (objectData[(index + 5)] & 0xFF) * 16 << 8;
                }

                result = readPosition(index, x, tileY);

                int[] step = computeStep(result[0] << 8, result[1] << 8, xLimit << 8,
                        yLimit << 8, accel);

                step[0] = step[0] >> 8;
                step[1] = step[1] >> 8;

                result[0] += (step[0] * Player2.timeScale >> 10);
                result[1] += (step[1] * Player2.timeScale >> 10);
                result[1] += ((cosFixed((int) (Engine.frameTime / 2 % 360L)) >>
                        6) * Player2.timeScale >> 10);

                if ((Math.abs(result[0] - xLimit) <= ((accel) >> 8))
                        && (Math.abs(result[1] - yLimit) <= ((accel) >> 8))) {
                    objectData[(index + 8)] = (byte) ((objectData[(index + 8)] + 1) % 2);
                }

                if (handlePlayerHit(result, type, i, type15Width, type15Height)) {
                    return;
                }

                writePosition(i, index, result, tileLayer);
                break;
            }
            case 16: {
                // Shuttles between waypoints and waits at each before turning: on arrival byte 10
                // counts up to a limit from byte 11.
                int accel = (objectData[(index + 9)] & 0xFF) * 100 << 8;
                int xLimit;
                int yLimit;
                if (objectData[(index + 8)] == 0) {
                    xLimit = (objectData[(index + 6)] & 0xFF) * 16 << 8;
                    yLimit = (objectData[(index + 7)] & 0xFF) * 16 << 8;
                } else {
                    xLimit = (objectData[(index + 4)] & 0xFF) * 16 << 8;
                    yLimit = (objectData[(index + 5)] & 0xFF) * 16 << 8;
                }
                result = readPosition(index, x, tileY);
                int[] step = computeStep(result[0] << 8, result[1] << 8, xLimit << 8,
                        yLimit << 8, accel);

                step[0] = step[0] >> 8;
                step[1] = step[1] >> 8;

                result[0] += (step[0] * Player2.timeScale >> 10);
                result[1] += (step[1] * Player2.timeScale >> 10);

                if ((Math.abs(result[0] - xLimit) <= accel >> 8)
                        && (Math.abs(result[1] - yLimit) <= accel >> 8)) {
                    // The limit is halved while byte 8 is 0. Example: byte 11 = 40 waits about 20
                    // updates at the bytes 6 and 7 waypoint and about 40 at the bytes 4 and 5 one.
                    int limit = (objectData[(index + 8)] == 0 ? (objectData[(index + 11)] & 0xFF) >> 1 : objectData[(index + 11)] & 0xFF);
                    if ((objectData[(index + 10)] & 0xFF) < limit) {
                        objectData[(index + 10)] = (byte) ((objectData[(index + 10)] & 0xFF) + 1);
                    } else {
                        objectData[(index + 10)] = 0;
                        objectData[(index + 8)] = (byte) ((objectData[(index + 8)] + 1) % 2);
                    }
                }

                if (handlePlayerHit(result, type, i, type16Width, type16Height)) {
                    return;
                }

                writePosition(i, index, result, tileLayer);
                break;
            }
            case 17: {
                // Shooter: byte 0 is the shot's distance travelled (0 when none), byte 2 its
                // range, byte 3 the direction, byte 4 a counter that fires once it passes byte 5,
                // and byte 6 the shot's speed.
                int platformX = 0;

                result = new int[2];
                result[0] = x * 16 << 8;
                result[1] = (tileY + 1) * 16 << 8;

                int extX = objectData[(index + 0)] & 0xFF;
                int extY = objectData[(index + 1)] & 0xFF;
                int maxExt = (objectData[(index + 2)] & 0xFF) * Player2.timeScale >> 10;
                int direction = objectData[(index + 3)] & 0xFF;
                int delay = objectData[(index + 4)] & 0xFF;
                int counter = objectData[(index + 5)] & 0xFF;
                int drift = objectData[(index + 6)] & 0xFF;

                // A shot in flight advances by byte 6 scaled by timeScale and is dropped once it
                // reaches the range, which is scaled the same way.
                if (extX > 0) {
                    extX += (drift * Player2.timeScale >> 10);
                    if (extX >= maxExt) {
                        extX = 0;
                    }
                } else if (delay > counter) {
                    delay = 0;
                    extX = 1;
                    if (direction > 3) {
                        int n = type17Width;
                        platformX = (n << 8) + (n << 7);
                        extX = n + pickupWidth;
                    }

                    switch (direction) {
                        case 0:
                        case 3: {
                            extY = 22;
                            break;
                        }
                        case 1:
                        case 4: {
                            extY = 14;
                            break;
                        }
                        case 2:
                        case 5: {
                            // Directions 2 and 5 pick either height; nextInt() is positive for
                            // about half of its values.
                            extY = random.nextInt() > 0 ? 14 : 22;
                            break;
                        }
                        default:
                            break;
                    }
                    objectData[(index + 1)] = (byte) extY;
                    addEffect(4, result[0] - 1792 + platformX, result[1] - ((extY - 3) << 8));
                } else {
                    delay++;
                }

                if (handlePlayerHit(result, type, i, type17Width, type17Height)) {
                    return;
                }

                objectData[(index + 0)] = (byte) extX;
                objectData[(index + 4)] = (byte) delay;

                // Directions 0 to 2 shoot left, the rest right, from the body's centre; a 3-by-3
                // box at the shot's point is tested against the player.
                int coinOffset = direction < 3 ? -extX : extX;
                int coinTileX = coinOffset + x * 16 + (type17Width >> 1);
                int coinY = (result[1] >> 8) - extY;
                if ((coinTileX != 0)
                        && (overlaps(Player2.xPixel - Player2.playerHalfHeight, Player2.yPixel,
                        Player2.playerHeight, Player2.bodyHeight, coinTileX, coinY, 3,
                        3))) {
                    // An unguarded player gets startAction(1); with hurt set, hurt is spent for a
                    // 1500 timer and a jump half again as strong. While only the timer runs, the
                    // shot passes through.
                    if ((!Player2.hurt) && (Player2.invulnTimer <= 0)) {
                        Player2.startAction(1);
                        return;
                    }
                    if (Player2.hurt) {
                        Player2.invulnTimer = 1500;
                        Player2.hurt = false;
                        Player2.startJump();
                        Player2.velY += (Player2.velY >> 1);
                        return;
                    }
                }

                break;
            }
            case 18: {
                // Hops along arcs: the stored position is the hop's anchor and signed byte 9 runs
                // from 0 to ±127 across one hop, x moving linearly to ±byte 4 * 16 pixels while y
                // rises by a half sine of that radius.
                result = readPosition(index, x, tileY);

                int dir = objectData[(index + 9)];
                int speed = objectData[(index + 4)] & 0xFF;

                int newX = result[0] + ((((dir * speed) * 16) / 127) << 8);
                // dir * 179 / 127 maps the hop phase onto 0 to 179 degrees, so the rise is 0 at
                // both ends and peaks mid-hop.
                int newY = result[1] - ((sinFixed(Math.abs(((dir * 179) / 127))) * speed * 16) >> 8);

                int phase = objectData[(index + 6)];
                phase *= Player2.timeScale;
                phase >>= 10;

                // Byte 6 scaled by timeScale is the phase advance; while it fits before ±127 the
                // hop continues.
                if (127 - Math.abs(dir) > phase) {
                    phase = dir > 0 ? (dir + phase) : (dir - phase);

                } else if (overlaps(Player2.xPixel, Player2.yPixel, Player2.playerHeight,
                        Player2.bodyHeight,
                        (objectData[(index + 7)] & 0xFF) * 16, 128,
                        ((objectData[(index + 8)] & 0xFF) - (objectData[(index + 7)] & 0xFF)) * 16, 128)) {
                    // At a hop's end with the player inside columns byte 7 to byte 8 over the top
                    // 128 pixels, the anchor moves to the landing point and the next hop heads
                    // toward the player.
                    int snap = speed * 16;

                    result[0] = dir > 0 ? result[0] + (snap << 8) : result[0] - (snap << 8);

                    phase = (Player2.xPixel > (result[0] >> 8) ? 1 : -1);

                } else if (newX >> 8 <= (objectData[(index + 7)] & 0xFF) * 16 + 2) {
                    // Near either column bound it lands the same way and heads back inward; with
                    // no reason to move, the phase is held at ±127 and it waits at the landing
                    // point without moving the anchor.
                    int snap = speed * 16;

                    result[0] = dir > 0 ? result[0] + (snap << 8) : result[0] - (snap << 8);

                    phase = 1;

                } else if (newX >> 8 >= (objectData[(index + 8)] & 0xFF) * 16 - 2 - type18Width) {
                    int snap = speed * 16;

                    result[0] = dir > 0 ? result[0] + (snap << 8) : result[0] - (snap << 8);

                    phase = -1;

                } else {
                    phase = dir > 0 ? 127 : -127;
                }

                // The anchor is stored; only the tested point is newX, newY, moved 16 pixels
                // (4096) down to match paintObject.
                writePosition(i, index, result, tileLayer);
                result[0] = newX;
                result[1] = newY + 4096;

                if (handlePlayerHit(result, type, i, type18Width, type18Height)) {
                    return;
                }

                objectData[(index + 9)] = (byte) phase;
                break;
            }
            case 19: {
                // Patroller with an alert count in byte 10: while it is non-zero the step is
                // 128000 larger on the shifted scale and, when level with the player, it picks the
                // waypoint column on the player's side.
                int accel = (objectData[(index + 9)] & 0xFF) * 100 << 8;
                if (objectData[(index + 10)] != 0) {
                    accel += 128000;
                }

                result = readPosition(index, x, tileY);

                if (objectData[(index + 10)] != 0
                        && (Math.abs((Player2.yPixel - Player2.bodyHalfHeight) - ((result[1] >> 8) - (type19Height >> 1) + 16)) < Player2.bodyHalfHeight + (type19Height >> 1))) {
                    if (Player2.xPixel + Player2.playerHalfHeight < (result[0] >> 8) + (type19Width >> 1)) {
                        // Player left of its centre: byte 8 becomes 0 when column byte 6 is the
                        // left one, so the target is always whichever of columns byte 4 and byte 6
                        // lies left; the other branch picks the right one.
                        objectData[(index + 8)] = (byte) ((objectData[(index + 6)] & 0xFF) <= (objectData[(index + 4)] & 0xFF) ? 0 : 1);
                    } else {
                        objectData[(index + 8)] = (byte) ((objectData[(index + 6)] & 0xFF) > (objectData[(index + 4)] & 0xFF) ? 0 : 1);
                    }
                }

                int xLimit;
                int yLimit;
                if (objectData[(index + 8)] == 0) {
                    xLimit = (objectData[(index + 6)] & 0xFF) * 16 << 8;
                    yLimit = (objectData[(index + 7)] & 0xFF) * 16 << 8;

                    // When the target is the right-hand column, its x is pulled back by
                    // type19Width so the body's right edge stops at that column.
                    if ((objectData[(index + 6)] & 0xFF) > (objectData[(index + 4)] & 0xFF)) {
                        xLimit -= type19Width << 8;
                    }

                } else {
                    xLimit = (objectData[(index + 4)] & 0xFF) * 16 << 8;
                    yLimit = (objectData[(index + 5)] & 0xFF) * 16 << 8;

                    if ((objectData[(index + 4)] & 0xFF) > (objectData[(index + 6)] & 0xFF)) {
                        xLimit -= type19Width << 8;
                    }
                }

                int[] step = computeStep(result[0] << 8, result[1] << 8, xLimit << 8, yLimit << 8, accel);

                step[0] = step[0] >> 8;
                step[1] = step[1] >> 8;

                result[0] += (step[0] * Player2.timeScale >> 10);
                result[1] += (step[1] * Player2.timeScale >> 10);

                if ((Math.abs(result[0] - xLimit) <= accel >> 8)
                        && (Math.abs(result[1] - yLimit) <= accel >> 8)) {
                    objectData[(index + 8)] = (byte) ((objectData[(index + 8)] + 1) % 2);
                    if (objectData[(index + 10)] != 0) {
                        objectData[(index + 10)] = 0;
                    }
                }
                result[1] += 4096;

                // Lets handlePlayerHit read this object's alert byte.
                pendingEnemy = index;

                if (handlePlayerHit(result, type, i, type19Width, type19Height)) {
                    stompPending = false;
                    return;
                }
                // A harmless stomp sets the byte to -6, read as 250, and the decrement leaves 249;
                // it then falls by one per update to 0. At 0 the decrement gives 255, which the
                // check above 250 turns back to 0.
                if (stompPending) {
                    objectData[(index + 10)] = -6;
                }
                stompPending = false;
                objectData[(index + 10)] = (byte) ((objectData[(index + 10)] & 0xFF) - 1);
                if ((objectData[(index + 10)] & 0xFF) > 250) {
                    objectData[(index + 10)] = 0;
                }
                result[1] -= 4096;

                writePosition(i, index, result, tileLayer);
                break;
            }
            case 20: {
                // Dropper cycle: falls at column byte 4 with speed growing through the byte 8
                // count (capped at 150), then from row byte 7 slides toward column byte 6, and on
                // arrival restarts at y 0 with the count at 10.
                result = new int[2];

                int accel = (objectData[(index + 9)] & 0xFF) * 100 << 8;

                int[] pos = readPosition(index, x, tileY);

                int xLimit = (objectData[(index + 6)] & 0xFF) * 16 << 8;
                int yLimit = (objectData[(index + 7)] & 0xFF) * 16 << 8;

                if (pos[1] >= yLimit) {
                    pos[1] = yLimit;
                    result = computeStep(pos[0] << 8, pos[1] << 8, xLimit << 8, yLimit << 8, accel);

                    result[0] = result[0] >> 8;
                    result[1] = result[1] >> 8;
                } else {
                    if ((objectData[(index + 8)] & 0xFF) < 150) {
                        objectData[(index + 8)] = (byte) ((objectData[(index + 8)] & 0xFF) + 1);
                    }
                    // Example: gravity 100 with count 10 moves it 550 units, about 2.1 pixels,
                    // before timeScale.
                    result[1] = (Player2.gravity >> 1) * (objectData[(index + 8)] & 0xFF) + (Player2.gravity >> 1);
                    pos[0] = (objectData[(index + 4)] & 0xFF) * 16 << 8;
                }

                pos[0] += (result[0] * Player2.timeScale >> 10);
                pos[1] += (result[1] * Player2.timeScale >> 10);

                if ((Math.abs(pos[0] - xLimit) <= accel >> 8)
                        && (Math.abs(pos[1] - yLimit) <= accel >> 8)) {
                    pos[1] = 0;
                    objectData[(index + 8)] = 10;
                    pos[0] = (objectData[(index + 4)] & 0xFF) * 16 << 8;
                }

                // The 16-pixel offset (4096) is added only for the hit test and removed before
                // storing, as for type 19.
                pos[1] += 4096;

                if (handlePlayerHit(pos, type, i, hitboxWidth, hitboxHeight)) {
                    return;
                }

                pos[1] -= 4096;

                writePosition(i, index, pos, tileLayer);
                break;
            }
            case 21: {
                // Crumbling platform: byte 6 counts up to twice byte 7 while the player stands on
                // it, and keeps counting once started even after the player leaves.
                int flapFramesTotal = (objectData[(index + 7)] & 0xFF) * 2;

                result = readPosition(index, x, tileY);
                if (((Player2.pendingCell == index) && (Player2.state == 2))
                        || ((objectData[(index + 6)] & 0xFF) > 0)) {
                    if ((objectData[(index + 6)] & 0xFF) < flapFramesTotal) {
                        int n = objectData[(index + 6)] & 0xFF;
                        objectData[(index + 6)] = (byte) (n + 1);
                    }
                }

                int k = objectData[(index + 6)] & 0xFF;

                // After the count it falls 1900 scaled per update and byte 8 counts those updates;
                // near the level bottom or at y 0 its y becomes 0, the row that
                // findCollidingObject and paintObject skip.
                if (k >= flapFramesTotal) {
                    result[1] = (result[1] < ((Engine.levelHeight - 10) << 8)
                            && result[1] != 0 ? result[1] + (1900 * Player2.timeScale >> 10)
                            : 0);

                    objectData[(index + 8)] = (byte) ((objectData[(index + 8)] & 0xFF) + 1);
                }

                // After 100 such updates both counts reset and it returns to row byte 5, ready to
                // be stood on again.
                if ((objectData[(index + 8)] & 0xFF) >= 100) {
                    objectData[(index + 6)] = 0;
                    objectData[(index + 8)] = 0;
                    result[1] = (objectData[(index + 5)] & 0xFF) * 16 << 8;
                }

                if (result[1] > (Engine.levelHeight << 8)) {
                    result[1] = Engine.levelHeight << 8;
                }

                writePosition(i, index, result, tileLayer);
                break;
            }
            case 22: {
                if ((Math.abs(Player2.xPixel - (x * 16 + 8)) > 13)
                        || ((Player2.tileY != tileY + 1) && (Player2.tileY != tileY + 2))) {
                    return;
                }
                objectTable[(i * 4 + 0)] = -1;
                // The sign is used up, then shows message 9 + byte 0 in a modal ScrollMenu 75
                // percent wide and 50 high; the sizes go back to 80 and 80 afterwards.
                ScrollMenu.heightPercent = 50;
                ScrollMenu.widthPercent = 75;
                Engine.activeMenu = new ScrollMenu(0, Engine.messages[(9 + objectData[index + 0])].toCharArray());
                Engine.activeMenu.runModal();
                ScrollMenu.heightPercent = 80;
                ScrollMenu.widthPercent = 80;
                Engine.stateFlagA = false;
                Engine.stateFlagB = false;
                Engine.dirty = true;

                break;
            }
            case 23: {
                result = readPosition(index, x, tileY);
                // Checkpoint: while the player is at it, its y is nudged down one 8.8 unit each
                // update and spawnX takes its x.
                if ((Math.abs(Player2.xPixel - (x * 16 + 8)) <= 13)
                        && ((Player2.tileY == (tileY + 1)) || (Player2.tileY == (tileY + 2)))) {
                    result[1]++;
                    Player2.spawnX = x * 16 << 8;
                }

                // Once displaced, timerCounter rises 50 per update and after passing 2000, 41
                // updates from 0, y snaps back to the row's base.
                if (result[1] != ((tileY * 16) << 8)) {
                    timerCounter += 50;
                    if (timerCounter > 2000) {
                        result[1] = (tileY * 16) << 8;
                        timerCounter = 0;
                    }

                    writePosition(i, index, result, tileLayer);
                }

                break;
            }
            case 24:
            case 25: {
                // Same contact test as type 8; the pickup is used up and grants boosting.
                if ((Math.abs(Player2.xPixel - (x * 16 + 8)) > 13)
                        || ((Player2.tileY != tileY + 1) && (Player2.tileY != tileY + 2))) {
                    return;
                }

                objectTable[(i * 4 + 0)] = -1;
                // boosting makes every later contact in handlePlayerHit a kill. An existing hurt
                // state is traded for landPending, and invulnTimer is set to 10000.
                Player2.boosting = true;
                if (Player2.hurt) {
                    Player2.landPending = true;
                    Player2.hurt = false;
                }

                Player2.invulnTimer = 10000;

                addEffect(6, (x * 16 << 8) + 2048, (tileY + 1) * 16 << 8);
                Engine.refreshTiles(x, tileY, tileY + 1);

                break;
            }
            default:
                break;
        }
    }

    /*
     * Outcome codes: 1 hurts the player, 2 the hook kills the object, 3 the player stomps it,
     * 4 the player bounces off, 5 a hit is absorbed, 6 the object dies on contact.
     */
    private static boolean handlePlayerHit(int[] position, int type, int i, int collisionWidth, int collisionHeight) {
        // Works out one outcome from the player's box, then from the hook's box, then applies it;
        // true tells the caller to stop and skip its write-back.
        int outcome = 0;
        // Both boxes are bottom-anchored as in overlaps: the player's starts at xPixel -
        // playerHalfHeight, playerHeight wide and bodyHeight tall above yPixel. Mode 6 and y 32512
        // rule out player contact.
        if (overlaps(Player2.xPixel - Player2.playerHalfHeight, Player2.yPixel, Player2.playerHeight, Player2.bodyHeight,
                position[0] >> 8, position[1] >> 8, collisionWidth, collisionHeight)
                && (Player2.mode != 6) && position[1] != 32512) {
            // In mode 1 a hit counts as from above when the lowest 15 pixels of the player meet
            // the top 15 of the object.
            if (Player2.mode == 1 && overlaps(Player2.xPixel - Player2.playerHalfHeight, Player2.yPixel, Player2.playerHeight, 15,
                    position[0] >> 8, (position[1] >> 8) - (collisionHeight - 15), collisionWidth, 15)) {
                switch (type) {
                    case 13: {
                        int misc = objectTable[(i * 4 + 1)] & 0xFF;
                        int layer = misc << 27 >>> 27;
                        int index = (objectTable[(i * 4 + 3)] & 0xFF) | (layer << 8);

                        // A type 13 can be stomped only while its speed byte is positive; while
                        // zero or negative it hurts.
                        if (objectData[(index + 4)] > 0) {
                            outcome = 3;
                        } else {
                            outcome = 1;
                        }

                        break;
                    }
                    case 19: {
                        // An alerted type 19 hurts, or with hurt set spends it for a 1500 timer
                        // and bounces the player; an unalerted one only bounces the player and
                        // flags stompPending.
                        if (objectData[(pendingEnemy + 10)] != 0) {
                            if ((!Player2.hurt) && (Player2.invulnTimer <= 0)) {
                                outcome = 1;
                            } else if (Player2.hurt) {
                                Player2.invulnTimer = 1500;
                                Player2.hurt = false;
                                outcome = 4;
                            }
                        } else {
                            stompPending = true;
                            outcome = 4;
                        }

                        break;
                    }
                    case 20: {
                        outcome = 1;
                        break;
                    }
                    default: {
                        outcome = 3;
                        break;
                    }
                }
            } else {
                outcome = 1;
            }

            // boosting turns every contact into a kill, including ones that would hurt.
            if (Player2.boosting) {
                outcome = 6;
            }
        }

        // The hook's box, pickupWidth by pickupHeight, overrides the player's result for every
        // type except 19 and 20; those just end the hook with effect 1.
        if (hookX >= 0 && overlaps(hookX >> 8, hookY >> 8, pickupWidth, pickupHeight, position[0] >> 8, position[1] >> 8, collisionWidth,
                collisionHeight)) {
            if (type != 19 && type != 20) {
                outcome = 2;
            } else {
                addEffect(1, hookX, hookY);
                hookX = -1;
            }
        }

        // Outcome 1 while hurt is set or the timer runs becomes 5, which changes nothing more;
        // hurt is spent here for a 1500 timer.
        if ((outcome == 1) && ((Player2.hurt) || (Player2.invulnTimer > 0))) {
            if (Player2.hurt) {
                Player2.invulnTimer = 1500;
                Player2.hurt = false;
            }

            outcome = 5;
        }

        // Kills score by streak: one less than 3000 after the last raises shotCount, otherwise it
        // resets. Example: kills at T, T + 1000, T + 2000 and T + 4500, after a quiet spell, score
        // 5, 10, 25 and 50.
        if ((outcome == 2) || (outcome == 3) || (outcome == 6)) {
            Player2.grounded = true;
            shotCount = Engine.frameTime - lastShotTime < 3000 ? shotCount + 1 : 0;
            lastShotTime = Engine.frameTime;

            int points = 5;
            if (shotCount > 2) {
                points = 50;
            } else if (shotCount > 1) {
                points = 25;
            } else if (shotCount > 0) {
                points = 10;
            }

            // The popup appears 16 pixels above the position passed in.
            awardCoins(points, position[0], position[1] - 4096);
        }

        switch (outcome) {
            case 1: {
                Player2.startAction(0);
                return true;
            }
            case 2: {
                // The hook kill shows effect 5 at the object's centre, drops the wreck and ends
                // the hook.
                addEffectCentered(type, 5, position[0], position[1]);
                spawnSlot(position[0], position[1], type, i);

                hookX = -1;

                return true;
            }
            case 3: {
                spawnSlot(position[0], position[1], type, i);

                // Puts the player one pixel above prevYPixel, with yFixed kept equal in 8.8, before
                // the rebound jump.
                Player2.yPixel = Player2.prevYPixel - 1;
                Player2.yFixed = Player2.yPixel << 8;

                Player2.startJump();
                return true;
            }
            case 4: {
                Player2.startJump();
                // The bounce adds a sixteenth to the jump speed and sets the player's feet one
                // pixel above the object's top; it returns false so the object keeps moving this
                // update.
                Player2.velY += (Player2.velY >> 4);
                Player2.yFixed = (position[1] >> 8) - collisionHeight - 1 << 8;

                break;
            }
            case 6: {
                spawnSlot(position[0], position[1], type, i);

                return true;
            }
            default:
                break;
        }

        return false;
    }

    /**
     * Offsets the effect by half the type's hit box, right and up; unlisted types such as 20 get
     * no offset.
     */
    private static void addEffectCentered(int type, int i, int x, int y) {
        int width = 0;
        int height = 0;
        switch (type) {
            case 1:
            case 2: {
                width = type1Width;
                height = type1Height;
                break;
            }
            case 13: {
                width = type13Width;
                height = type13Height;
                break;
            }
            case 14: {
                width = type14Width;
                height = type14Height;
                break;
            }
            case 15: {
                width = type15Width;
                height = type15Height;
                break;
            }
            case 16: {
                width = type16Width;
                height = type16Height;
                break;
            }
            case 17: {
                width = type17Width;
                height = type17Height;
                break;
            }
            case 18: {
                width = type18Width;
                height = type18Height;
                break;
            }
            case 19: {
                width = type19Width;
                height = type19Height;
            }
        }

        addEffect(i, x + ((width / 2) << 8), y - ((height / 2) << 8));
    }

    /**
     * Boxes use a left x and a bottom y: A spans ax to ax + aw and ay - ah to ay, B likewise, and
     * touching edges count. Example: A at x 10 width 5 meets B at x 15 but not at 16.
     */
    private static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if ((ax + aw >= bx) && (bx + bw >= ax) && (ay >= by - bh) && (by >= ay - ah)) {
            return true;
        }
        return false;
    }

    /**
     * The larger of columns byte 2 and byte 3 is the right bound, the smaller the left; returns
     * true when 8.8 x would take the block past either. Example: columns 4 and 10 with playerWidth
     * 16 allow pixel x 64 to 160.
     */
    private static boolean overlapsBlockEdge(int index, int x) {
        if ((objectData[(index + 2)] & 0xFF) > (objectData[(index + 3)] & 0xFF)) {
            if (x >> 8 > (objectData[(index + 2)] & 0xFF) * 16 - playerWidth + 16) {
                return true;
            }
            if (x / 16 >> 8 < (objectData[(index + 3)] & 0xFF)) {
                return true;
            }
        } else {
            if (x >> 8 > (objectData[(index + 3)] & 0xFF) * 16 - playerWidth + 16) {
                return true;
            }
            if (x / 16 >> 8 < (objectData[(index + 2)] & 0xFF)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Draws entry i by type; most types use screen x = world x - cameraX + viewOffsetX and screen
     * y = world y + cameraY.
     */
    private static void paintObject(Graphics graphics, int i) {
        int x = objectTable[(i * 4 + 0)] & 0xFF;
        int misc = objectTable[(i * 4 + 1)] & 0xFF;
        int mod = misc << 27 >>> 27;
        int y = misc >>> 5;
        int type = objectTable[i * 4 + 2] & 0xFF;
        int index = (objectTable[i * 4 + 3] & 0xFF) | (mod << 8);
        switch (type) {
            case 0:
            case 10:
            case 11: {
                // Platforms draw from frames tileBase and tileBase + 1: byte 9 = 2 draws frame 0
                // and its mirror 16 pixels apart, and any other width draws frame 0, frame 1 at +8
                // and the mirror at +48.
                int x1 = ((objectData[(index + 0)] & 0xFF) << 8) | (objectData[(index + 1)] & 0xFF);
                int y1 = ((objectData[(index + 2)] & 0xFF) << 8) | (objectData[(index + 3)] & 0xFF);

                int x2 = x1 + ((x * 16) << 8);
                int y2 = y1 + ((y * 16) << 8);
                int tileSize = objectData[(index + 9)] & 0xFF;
                switch (tileSize) {
                    case 2: {

                        activeTileset.draw(graphics, tileBase + 0,
                                (x2 >> 8) - Engine.cameraX + Engine.viewOffsetX,
                                (y2 >> 8) + Engine.cameraY, (byte) 0);


                        activeTileset.draw(graphics, tileBase + 0,
                                (x2 >> 8) - Engine.cameraX + 16 + Engine.viewOffsetX,
                                (y2 >> 8) + Engine.cameraY, (byte) 1);

                        break;
                    }
                    default: {
                        activeTileset.draw(graphics, tileBase + 0,
                                (x2 >> 8) - Engine.cameraX + Engine.viewOffsetX,
                                (y2 >> 8) + Engine.cameraY, (byte) 0);


                        activeTileset.draw(graphics, tileBase + 1,
                                (x2 >> 8) - Engine.cameraX + 8 + Engine.viewOffsetX,
                                (y2 >> 8) + Engine.cameraY, (byte) 0);


                        activeTileset.draw(graphics, tileBase + 0,
                                (x2 >> 8) - Engine.cameraX + 16 + 32 + Engine.viewOffsetX,
                                (y2 >> 8) + Engine.cameraY, (byte) 1);

                    }
                }

                break;
            }
            case 1: {
                enemySprites.draw(graphics, 0, Engine.frameTime,
                        x * 16 - Engine.cameraX + Engine.viewOffsetX,
                        (y + 1) * 16 + Engine.cameraY, (byte) 0);

                break;
            }
            case 2: {
                int xLimit;

                int offset = 0;
                int x2 = ((objectData[(index + 0)] & 0xFF) << 8) | (objectData[(index + 1)] & 0xFF);
                int xNew = x2 + ((x * 16) << 8);
                int yNew = (y + 1) * 16;
                xLimit = objectData[(index + 4)] == 0 ? (objectData[(index + 2)] & 0xFF) * 16 << 8
                        : (objectData[(index + 3)] & 0xFF) * 16 << 8;
                boolean right = false;

                // The walker faces right while its goal lies ahead; the mirrored sprite is moved
                // right by type1Width.
                if (xLimit > xNew) {
                    right = true;
                    offset = -type1Width;
                }

                enemySprites.draw(graphics, 0, Engine.frameTime,
                        (xNew >> 8) - Engine.cameraX - offset + Engine.viewOffsetX, yNew + Engine.cameraY,
                        (byte) (right ? 1 : 0));

                break;
            }
            case 3: {
                // These pickups use tile-scroll coordinates: column minus tileScrollX, times 16,
                // plus spriteOffset, with no camera y.
                blockSprites.draw(graphics, 8, (x - Engine.tileScrollX) * 16 + spriteOffset,
                        y * 16, (byte) 0);

                break;
            }
            case 4: {
                blockSprites.draw(graphics, 9, (x - Engine.tileScrollX) * 16 + spriteOffset,
                        y * 16, (byte) 0);

                break;
            }
            case 5: {
                blockSprites.draw(graphics, 10, (x - Engine.tileScrollX) * 16 + spriteOffset,
                        y * 16, (byte) 0);

                break;
            }
            case 6: {
                blockSprites.draw(graphics, 7, (x - Engine.tileScrollX) * 16 + spriteOffset,
                        y * 16, (byte) 0);

                break;
            }
            case 7: {
                int x2 = ((objectData[(index + 0)] & 0xFF) << 8) | (objectData[(index + 1)] & 0xFF);
                int xNew = x2 + ((x * 16) << 8);
                playerSprites.draw(graphics, 4,
                        (xNew >> 8) - Engine.cameraX + Engine.viewOffsetX,
                        (y + 1) * 16 - playerSprites.getFrameHeight(4) + Engine.cameraY,
                        (byte) 0);

                break;
            }
            case 8: {
                maskSprites.draw(graphics, 0, (x - Engine.tileScrollX) * 16 + spriteOffset,
                        y * 16, (byte) 0);

                break;
            }
            case 9: {
                // paintTether sets its own colour first, so the black set here is overwritten.
                graphics.setColor(0);
                paintTether(index, graphics);

                break;
            }
            case 12:
                break;
            case 13: {
                int[] pos = readPosition(index, x, y);
                // Frame: below 25 in speed size, 2, or 5 within 32 pixels of the player, at a
                // fixed animation time from the speed; falling, 3; rising, 1, or 4 near the
                // player.
                int flip = 1;
                int speed = objectData[(index + 4)];

                long rate = Engine.frameTime;
                if (Math.abs((pos[0] >> 8) - Player2.xPixel) < 32) {
                    flip = 3;
                }

                if (Math.abs(speed) < 25) {
                    rate = 500 - (speed > 0 ? (-speed + 25) * 10
                            : -speed * 10 + 250);
                    flip = flip == 3 ? flip + 2 : flip + 1;
                } else if (speed > 0) {
                    flip = flip != 3 ? flip + 2 : flip + 0;
                } else {
                    flip = flip == 3 ? flip + 1 : flip + 0;
                }

                // The clip is shortened by 16 pixels at the bottom while the hopper draws, then
                // restored.
                graphics.setClip(Engine.viewOffsetX, Engine.viewTop, Engine.viewWidth,
                        Engine.viewHeight - (-Engine.cameraY + Engine.viewTop) - 16);
                if (pos[1] != 32512) {
                    enemySprites.draw(graphics, flip, rate, (pos[0] >> 8) - Engine.cameraX + Engine.viewOffsetX,
                            (pos[1] >> 8) + Engine.cameraY, (byte) 0);
                }
                graphics.setClip(Engine.viewOffsetX, Engine.viewTop, Engine.viewWidth,
                        Engine.viewHeight - (-Engine.cameraY + Engine.viewTop));

                break;
            }
            case 14: {
                int[] result = readPosition(index, x, y);
                int width = 0;
                boolean flipped = false;
                // Unmirrored while the target column lies to its left, otherwise mirrored and
                // shifted right by its width.
                if (((objectData[(index + 6)] & 0xFF) * 16 + Player2.playerHalfHeight + type14Width) < (result[0] >> 8)) {
                    width = 0;

                } else {

                    width = type14Width;
                    flipped = true;
                }
                enemySprites.draw(graphics, 18, Engine.frameTime,
                        (result[0] >> 8) - Engine.cameraX + width + Engine.viewOffsetX,
                        (result[1] >> 8) + Engine.cameraY, (byte) (flipped ? 1 : 0));

                break;
            }
            case 15: {
                int width = 0;
                int[] result = readPosition(index, x, y);
                int xLimit = objectData[(index + 8)] == 0 ? (objectData[(index + 6)] & 0xFF) * 16 << 8
                        : (objectData[(index + 4)] & 0xFF) * 16 << 8;
                boolean flipped = false;
                if (xLimit >= result[0]) {
                    width = type15Width;
                    flipped = true;
                }

                enemySprites.draw(graphics, 12, Engine.frameTime,
                        (result[0] >> 8) - Engine.cameraX + width + Engine.viewOffsetX,
                        (result[1] >> 8) + Engine.cameraY, (byte) (flipped ? 1 : 0));

                break;
            }
            case 16: {
                int[] result = readPosition(index, x, y);
                result[1] += 16;
                // A two-pixel grey line runs from the row in byte 5 (held to one row above byte 7)
                // down to the body, which is then drawn twice, once mirrored.
                int ct = (objectData[(index + 5)] & 0xFF) * 16;

                if (ct > (objectData[(index + 7)] & 0xFF) * 16) {
                    ct = (objectData[(index + 7)] & 0xFF) * 16 - 16;
                }
                graphics.setColor(0xFFCCCCCC);

                int xCenter = (result[0] >> 8) + (type16Width >> 1);
                graphics.fillRect(xCenter - Engine.cameraX + Engine.viewOffsetX, ct - 16 + (type16Height >> 1) + Engine.cameraY, 2,
                        (result[1] >> 8) - ct);

                enemySprites.draw(graphics, 17, Engine.frameTime,
                        (result[0] >> 8) - Engine.cameraX + type16Width / 2 + Engine.viewOffsetX,
                        (result[1] >> 8) + Engine.cameraY, (byte) 0);

                enemySprites.draw(graphics, 17, Engine.frameTime,
                        (result[0] >> 8) - Engine.cameraX + type16Width / 2 + Engine.viewOffsetX,
                        (result[1] >> 8) + Engine.cameraY, (byte) 1);

                break;
            }
            case 17: {
                boolean flipY = false;

                int extX = objectData[(index + 0)] & 0xFF;
                int extY = objectData[(index + 1)] & 0xFF;
                int velY = objectData[(index + 3)] & 0xFF;

                // Byte 1 equal to 22 selects frame 8 instead of 7; byte 3 under 3 draws the shot
                // left of centre, else the sprite is mirrored and the shot drawn right.
                if (extY != 0) {
                    flipY = extY == 22;
                }

                if (velY < 3) {
                    if (extX != 0) {
                        blockSprites.draw(graphics, 5, Engine.frameTime,
                                x * 16 + (type17Width >> 1) - extX - Engine.cameraX + Engine.viewOffsetX,
                                (y + 1) * 16 - extY + Engine.cameraY + blockSprites.getFrameHeight(13) / 2,
                                (byte) 0);
                    }

                    enemySprites.draw(graphics, 7 + (flipY ? 1 : 0), Engine.frameTime,
                            x * 16 - Engine.cameraX + Engine.viewOffsetX,
                            (y + 1) * 16 + Engine.cameraY, (byte) 0);
                } else {
                    if (extX != 0) {
                        blockSprites.draw(graphics, 5, Engine.frameTime,
                                x * 16 + (type17Width >> 1) + extX - Engine.cameraX + Engine.viewOffsetX,
                                (y + 1) * 16 - extY + Engine.cameraY + blockSprites.getFrameHeight(13) / 2,
                                (byte) 0);
                    }

                    enemySprites.draw(graphics, 7 + (flipY ? 1 : 0), Engine.frameTime,
                            x * 16 - Engine.cameraX + type17Width + Engine.viewOffsetX,
                            (y + 1) * 16 + Engine.cameraY, (byte) 1);
                }

                break;
            }
            case 18: {
                int extraY = 0;
                int frame = 0;

                int[] result = readPosition(index, x, y);

                byte direction = objectData[(index + 9)];
                int radius = objectData[(index + 4)] & 0xFF;

                // Frame from the phase size: 2 for 11 to 49; 0 for 10, 50 to 119 and 127; 1 below
                // 10 and from 120 to 126, which also draws 3 pixels lower.
                if (Math.abs(direction) <= 119 && Math.abs(direction) >= 10) {
                    if (Math.abs(direction) > 10 && Math.abs(direction) < 50) {
                        frame = 2;
                    } else {
                        frame = 0;
                    }
                } else {
                    frame = 1;
                }
                if (Math.abs(direction) > 126) {
                    frame = 0;
                }

                result[0] += direction * radius * 16 / 127 << 8;
                result[1] -= (sinFixed(Math.abs(direction * 179 / 127)) * radius
                        * 16) >> 8;

                extraY = frame == 1 ? 3 : 0;

                enemySprites.draw(graphics, 13 + frame, 0L,
                        (result[0] >> 8) - Engine.cameraX + Engine.viewOffsetX,
                        (result[1] >> 8) + 16 + extraY + Engine.cameraY, (byte) 0);

                break;
            }
            case 19: {
                int xOffset = 0;
                boolean right = false;

                int[] pos = readPosition(index, x, y);
                // Frame 11 when calm, 10 while alerted; it faces its current target column.
                int frame = objectData[(index + 10)] == 0 ? 11 : 10;

                int xLimit = objectData[(index + 8)] == 0 ? (objectData[(index + 6)] & 0xFF) * 16 << 8
                        : (objectData[(index + 4)] & 0xFF) * 16 << 8;
                if (xLimit >= pos[0]) {
                    xOffset = type19Width;
                    right = true;
                }

                pos[1] += 4096;
                enemySprites.draw(graphics, frame, Engine.frameTime,
                        (pos[0] >> 8) - Engine.cameraX + xOffset + Engine.viewOffsetX,
                        (pos[1] >> 8) + Engine.cameraY, (byte) (right ? 1 : 0));

                break;
            }
            case 20: {
                int[] result = readPosition(index, x, y);
                result[1] += 4096;
                playerSprites.draw(graphics, 0, Engine.frameTime,
                        (result[0] >> 8) - Engine.cameraX + 0 + Engine.viewOffsetX + (hitboxWidth >> 1),
                        (result[1] >> 8) + Engine.cameraY, (byte) 0);

                break;
            }
            case 21: {
                int[] result = readPosition(index, x, y);
                int frame = 0;

                if (y == 0) {
                    break;
                }

                // Frame is column % 3, so neighbouring platforms show different frames.
                frame = x % 3;
                coinSprites.draw(graphics, frame, (result[0] >> 8) - Engine.cameraX + Engine.viewOffsetX,
                        (result[1] >> 8) + Engine.cameraY, (byte) 0);

                break;
            }
            case 22: {
                blockSprites.draw(graphics, 6, x * 16 - Engine.cameraX + Engine.viewOffsetX,
                        y * 16 + Engine.cameraY, (byte) 0);

                break;
            }
            case 23: {
                int[] result = readPosition(index, x, y);

                long n;
                // While displaced it animates with the shared timerCounter and is still drawn at
                // its row's base; at rest the animation time is 0.
                if (result[1] != ((y * 16) << 8)) {
                    n = timerCounter;
                } else {
                    n = 0;
                }

                result[1] = (y * 16) << 8;

                blockSprites.draw(graphics, 1, n, (result[0] >> 8) - Engine.cameraX + Engine.viewOffsetX,
                        (result[1] >> 8) + 16 + Engine.cameraY, (byte) 0);

                break;
            }
            case 24:
                break;
            case 25: {
                maskSprites.draw(graphics, 1, (x - Engine.tileScrollX) * 16 + spriteOffset,
                        y * 16, (byte) 0);

            }
        }
    }

    /**
     * Moves the hook by hookVelocity scaled, ends it past the level's bottom or right edge, then
     * checks the tile it is in.
     */
    private static void updateHook() {
        int hookEase = 50;

        hookTime += hookEase;
        hookX += hookVelocity * Player2.timeScale >> 10;

        if (((hookY >> 8) > Engine.levelHeight) || ((hookX >> 8) > Engine.levelWidth)) {
            hookX = -1;
        }

        // tileX1 holds the hook's row minus one and tileY1 its column; tileAt is asked for column
        // and row only while tileX1 is 1 to 7.
        int tileX1 = (hookY >> 8) / 16 - 1;
        int tileY1 = (hookX >> 8) / 16;
        if ((tileX1 < 8) && (tileX1 > 0)) {
            int tileId = Player2.tileAt(tileY1, tileX1);
            if (tileId > 0) {
                // On a tile above 0 the hook ends with effect 1 when its column changed and the
                // tile differs from the last one seen, unless the row changed while hookTimer is
                // positive.
                boolean rowChangedWhileTimed = (tileX1 != hookTileRow) && (hookTimer > 0);

                if (!rowChangedWhileTimed && (tileY1 != hookTileCol) && (tileId != hookTile)) {
                    addEffect(1, hookX, hookY);
                    hookX = -1;
                }
            }
            // The last tile, column and row are kept for the next update's comparison; the tile
            // only while the row is in range.
            hookTile = tileId;
        }

        hookTileCol = tileY1;
        hookTileRow = tileX1;
    }

    private static void paintHook(Graphics graphics) {
        blockSprites.draw(graphics, 4, Engine.frameTime,
                (hookX >> 8) - Engine.cameraX + Engine.viewOffsetX,
                (hookY >> 8) + Engine.cameraY, (byte) 0);
    }

    /**
     * Unpacks a rope: [0] swing speed, big-endian 32-bit from bytes 0 to 3; [1] swing state; [2]
     * and [3] anchor column and row; [4] angle in degrees with 16 fraction bits from bytes 7 to
     * 10; [5] end row, so the length is (data[5] - data[3]) * 16 pixels.
     */
    private static int[] readObjectData(int index) {
        int[] result;
        result = new int[6];

        result[0] = ((objectData[(index + 0)] & 0xFF) << 24) | ((objectData[(index + 1)] & 0xFF) << 16) | ((objectData[(index + 2)] & 0xFF) << 8) | (objectData[(index + 3)] & 0xFF);

        result[1] = (objectData[(index + 4)] & 0xFF);
        result[2] = (objectData[(index + 5)] & 0xFF);
        result[3] = (objectData[(index + 6)] & 0xFF);
        result[4] = ((objectData[(index + 7)] & 0xFF) << 24) | ((objectData[(index + 8)] & 0xFF) << 16) | ((objectData[(index + 9)] & 0xFF) << 8) | (objectData[(index + 10)] & 0xFF);

        result[5] = (objectData[(index + 11)] & 0xFF);
        return result;
    }

    /**
     * Packs the readObjectData layout back; [1], [2], [3] and [5] keep only their low byte.
     */
    private static void writeObjectData(int[] data, int index) {
        objectData[(index + 0)] = (byte) ((data[0] & 0xFF000000) >> 24);
        objectData[(index + 1)] = (byte) ((data[0] & 0x00FF0000) >> 16);
        objectData[(index + 2)] = (byte) ((data[0] & 0x0000FF00) >> 8);
        objectData[(index + 3)] = (byte) (data[0] & 0x000000FF);

        objectData[(index + 4)] = (byte) data[1];
        objectData[(index + 5)] = (byte) data[2];
        objectData[(index + 6)] = (byte) data[3];
        objectData[(index + 7)] = (byte) ((data[4] & 0xFF000000) >> 24);
        objectData[(index + 8)] = (byte) ((data[4] & 0x00FF0000) >> 16);
        objectData[(index + 9)] = (byte) ((data[4] & 0x0000FF00) >> 8);
        objectData[(index + 10)] = (byte) (data[4] & 0x000000FF);
        objectData[(index + 11)] = (byte) data[5];
    }

    /**
     * Grabs only in modes 0 and 1; otherwise clearing lastSlot here lets this rope be grabbed
     * again later.
     */
    private static void checkDragStart(int index) {
        if (((Player2.mode != 1) && (Player2.mode != 0))) {
            if (lastSlot == index) {
                lastSlot = -1;
            }
            return;
        }

        int[] data = readObjectData(index);

        // height is the rope's x offset at the player: yPixel times sine over cosine, with 90
        // degrees handled apart because cosFixed(90) is 0; states 1 and 2 mirror it left.
        int height = (data[4] >> 16) == 90 ? Player2.xPixel
                * sinFixed(data[4] >> 16) >> 16
                : Player2.yPixel * sinFixed(data[4] >> 16)
                / cosFixed(data[4] >> 16);
        if ((data[1] == 1) || (data[1] == 2)) {
            height = -height;
        }

        int z = height + (data[2] * 16);
        // A grab needs the player's body between the anchor row and end row, x within 16 pixels of
        // the rope, and this rope not the last released unless the player is in mode 1.
        if (Player2.yPixel - Player2.bodyHeight < data[5] * 16 && Player2.yPixel > data[3] * 16
                && Math.abs(Player2.xPixel - z) < 16 && ((lastSlot != index) || (Player2.mode == 1))) {

            // At 90 degrees the rope lies level with its anchor: the distance is along x.
            dragProgress = (data[4] >> 16) == 90 ? Math.abs((Player2.xFixed << 8) - (data[2] << 16) * 16)
                    : ((Player2.yFixed << 8) - (data[3] << 16) * 16) / cosFixed(data[4] >> 16) << 16;


            // Past the rope's length there is no grab. Example: anchor row 4, player at 96 pixels
            // and angle 0 give 32 pixels, within a rope ending at row 8, 64 pixels long.
            if (dragProgress >> 16 > (data[5] - data[3]) * 16) {
                return;
            }

            startDrag(index);
        }
    }

    /**
     * Takes hold of the rope at index; checkDragStart calls it only after its tests pass.
     */
    private static void startDrag(int index) {
        int[] data = readObjectData(index);

        // The player's x velocity is taken off the rope's speed as it is grabbed.
        data[0] -= Player2.velX;

        if (data[1] == 0) {
            // A still rope starts in state 1 when the player faces left, else 3; states 1 and 2
            // are the mirrored side.
            data[1] = Player2.facingLeft ? 1 : 3;
        }

        // dragProgress was set by checkDragStart, from the same anchor, angle and position.
        draggingSlot = index;

        Player2.state = 5;
        Player2.mode = 8;
        writeObjectData(data, index);
    }

    /**
     * Runs each update for the held rope: keeps the player on it and reads the keys.
     */
    private static void updateDrag(int index) {
        int offsetX = 0;
        int offsetY = 0;
        int[] data = readObjectData(index);

        // Leaving mode 8 by any other route releases the rope and records it in lastSlot.
        if (Player2.mode != 8) {
            lastSlot = draggingSlot;
            draggingSlot = -1;

            return;
        }

        draggedType = data[1];

        // Sine and cosine in 16.16 times the pixel distance give 16.16 offsets; added to the
        // anchor in 16.16 and shifted right by 8, they land in the player's 8.8 fields.
        offsetX = sinFixed(data[4] >> 16) * (dragProgress >> 16);
        offsetY = cosFixed(data[4] >> 16) * (dragProgress >> 16);

        if (data[1] == 1 || data[1] == 2) {
            offsetX = -offsetX;
        }

        int x = offsetX + (data[2] << 16) * 16;
        int y = offsetY + (data[3] << 16) * 16;

        Player2.xFixed = x >> 8;
        Player2.yFixed = y >> 8;

        // keyLeft pumps states 1 and 4 by 3000 up to 750000, plus another 24000 while speed ≤
        // 80000 and the angle is under 35 degrees (2293760). It brakes the other states by 3000.
        // keyRight does the opposite.
        if (Engine.keyLeft) {
            if ((data[1] == 1) || (data[1] == 4)) {
                data[0] += 3000;
                if ((data[0] <= 80000) && (data[4] < 2293760)) {
                    data[0] += 24000;
                }

                if (data[0] > 750000) {
                    data[0] = 750000;
                }

            } else if (data[1] != 0) {
                data[0] -= 3000;
                if (data[0] < 0) {
                    data[0] = 0;
                }
            }

        } else if (Engine.keyRight) {
            if ((data[1] == 1) || (data[1] == 4)) {
                data[0] -= 3000;
                if (data[0] < 0) {
                    data[0] = 0;
                }

            } else if (data[1] != 0) {
                data[0] += 3000;
                if (data[0] > 750000) {
                    data[0] = 750000;
                }

            }

        }

        // keyAction makes the player jump off and releases the rope.
        if (Engine.keyAction) {
            Player2.startJump();

            lastSlot = draggingSlot;
            draggingSlot = -1;
        } else {
            boolean dragging = false;

            if (Engine.keyDown) {
                // keyDown slides one pixel per update at timeScale 1024; past the rope's end the
                // player drops off in mode 1 with a small downward speed.
                dragProgress += (65536 * Player2.timeScale >> 10);

                if ((dragProgress >> 16) > ((data[5] - data[3]) * 16)) {
                    lastSlot = draggingSlot;
                    draggingSlot = -1;
                    Player2.mode = 1;
                    Player2.state = 0;

                    Player2.velY = 256;
                }

                dragging = true;

            }
            // slideLocked is true only while keyDown is held during this update.
            Player2.slideLocked = dragging;
        }

        writeObjectData(data, index);
    }

    /**
     * Pendulum cycling through states 3, 4, 1 and 2: in 1 and 3 the angle grows by the speed while
     * the speed falls by 18000 plus drag, and at 0 the state advances; in 2 and 4 the angle
     * shrinks while the speed grows, and crossing 0 advances it.
     */
    private static void updatePhysics(int index) {
        int[] data = readObjectData(index);
        switch (data[1]) {
            case 1: {
                data[4] += data[0];

                data[0] -= 18000;
                // Drag is speed / 64 + 100. Example: speed 60000 in state 1 adds 60000 to the
                // angle, then 42000 less 656 + 100 leaves 41244.
                data[0] -= ((data[0] >> 6) + 100);

                if (data[0] <= 0) {
                    data[0] = 0;
                    data[1] = 2;
                    if (data[4] < 0) {
                        data[4] = -data[4];
                    }

                }
                break;
            }
            case 2: {
                data[4] -= data[0];

                data[0] += 18000;
                data[0] -= ((data[0] >> 6) + 100);

                if (data[0] <= 0) {
                    data[0] = 0;
                }

                if (data[4] <= 0) {
                    data[4] = -data[4];
                    data[1] = 3;
                }
                break;
            }
            case 3: {
                data[4] += data[0];

                data[0] -= 18000;
                data[0] -= ((data[0] >> 6) + 100);

                if (data[0] <= 0) {
                    data[0] = 0;
                    data[1] = 4;
                    if (data[4] < 0) {
                        data[4] = -data[4];
                    }

                }
                break;
            }
            case 4: {
                data[4] -= data[0];

                data[0] += 18000;
                data[0] -= ((data[0] >> 6) + 100);

                if (data[0] <= 0) {
                    data[0] = 0;
                }

                if (data[4] <= 0) {
                    data[4] = -data[4];
                    data[1] = 1;
                }
                break;
            }
            case 0: {
                // A rope at rest starts swinging only while it is held, at speed 60000 and 5
                // degrees (327680). It enters state 3 with keyRight or state 1 with keyLeft.
                if (draggingSlot == index) {
                    if (Engine.keyRight) {
                        data[1] = 3;
                        data[0] = 60000;
                        data[4] = 327680;
                    } else if (Engine.keyLeft) {
                        data[1] = 1;
                        data[0] = 60000;
                        data[4] = 327680;

                    }
                }
                break;
            }
        }

        // A slow swing near the bottom, speed under 5000 and angle under 5 degrees, settles to
        // rest with every value at 0.
        if ((data[1] != 0) && (data[0] < 5000) && Math.abs(data[4]) < 327680) {
            data[1] = 0;
            data[0] = 0;
            data[4] = 0;
        }

        // With neither key held, the speed also loses a sixty-fourth plus 400 per update, and
        // outward states drop below 90000 straight to 0, turning the swing back at once.
        if (!Engine.keyLeft && !Engine.keyRight) {
            if (data[0] > 0) {
                data[0] -= (data[0] >> 6);

                data[0] -= 400;
                if (data[0] < 90000 && (data[1] == 3 || data[1] == 1)) {
                    data[0] = 0;
                }
            }
        }

        // Beyond 70 degrees (0x460000) the speed loses an eighth per update.
        if (data[4] > 0x460000) {
            data[0] -= (data[0] >> 3);
        }

        writeObjectData(data, index);
    }

    /**
     * All three colours are entry 0 of the stage's palette, so three parallel lines one pixel
     * apart draw a rope three pixels wide.
     */
    private static void paintTether(int index, Graphics graphics) {
        int offsetX = 0;
        int offsetY = 0;
        int color1 = Engine.palettes[Engine.paletteIndex[Engine.stageType]][0];
        int color2 = Engine.palettes[Engine.paletteIndex[Engine.stageType]][0];
        int color3 = Engine.palettes[Engine.paletteIndex[Engine.stageType]][0];
        graphics.setColor(color1);
        int[] data = readObjectData(index);
        if (draggingSlot == index) {
            // Held: the rope runs from the anchor to the player, then past the player for the
            // remaining length at an angle from the swing speed, data[0] << 3, negated in states 1
            // and 3 and wrapped by 23592960, 360 degrees in 16.16.
            int distance = (data[5] - data[3]) * 16 - (dragProgress >> 16);
            dragAngle = ((data[1] != 1) && (data[1] != 3) ? data[0] << 3
                    : -(data[0] << 3));
            if (dragAngle < 0) {
                dragAngle = 23592960 + dragAngle;
            }

            offsetX = sinFixed(dragAngle >> 16) * distance >> 16;
            offsetY = cosFixed(dragAngle >> 16) * distance >> 16;
            if ((data[1] == 1) || (data[1] == 2)) {
                offsetX = -offsetX;
            }

            int playerX = Player2.xPixel;
            int playerY = Player2.yPixel;

            int endX = offsetX + playerX;
            int endY = offsetY + playerY;

            graphics.setColor(color1);
            graphics.drawLine(data[2] * 16 - 1 - Engine.cameraX + Engine.viewOffsetX, data[3] * 16 + Engine.cameraY,
                    playerX - 1 - Engine.cameraX + Engine.viewOffsetX, playerY + Engine.cameraY);

            graphics.setColor(color2);
            graphics.drawLine(data[2] * 16 - Engine.cameraX + Engine.viewOffsetX, data[3] * 16 + Engine.cameraY,
                    playerX - Engine.cameraX + Engine.viewOffsetX, playerY + Engine.cameraY);

            graphics.setColor(color3);
            graphics.drawLine(data[2] * 16 + 1 - Engine.cameraX + Engine.viewOffsetX, data[3] * 16 + Engine.cameraY,
                    playerX + 1 - Engine.cameraX + Engine.viewOffsetX, playerY + Engine.cameraY);
            graphics.setColor(color1);
            graphics.drawLine(playerX - Engine.cameraX - 1 + Engine.viewOffsetX, playerY + Engine.cameraY,
                    endX - Engine.cameraX - 1 + Engine.viewOffsetX, endY + Engine.cameraY);

            graphics.setColor(color2);
            graphics.drawLine(playerX - Engine.cameraX + Engine.viewOffsetX, playerY + Engine.cameraY,
                    endX - Engine.cameraX + Engine.viewOffsetX, endY + Engine.cameraY);

            graphics.setColor(color3);
            graphics.drawLine(playerX - Engine.cameraX + 1 + Engine.viewOffsetX, playerY + Engine.cameraY,
                    endX - Engine.cameraX + 1 + Engine.viewOffsetX, endY + Engine.cameraY);
        } else {
            // Not held: one straight rope of full length from the anchor at the stored angle,
            // mirrored left in states 1 and 2.
            offsetX = sinFixed(data[4] >> 16) * (data[5] - data[3]) * 16 >> 16;
            offsetY = cosFixed(data[4] >> 16) * (data[5] - data[3]) * 16 >> 16;
            if ((data[1] == 1) || (data[1] == 2)) {
                offsetX = -offsetX;
            }

            graphics.setColor(color1);
            graphics.drawLine(data[2] * 16 - 1 - Engine.cameraX + Engine.viewOffsetX, data[3] * 16 + Engine.cameraY,
                    data[2] * 16 + offsetX - 1 - Engine.cameraX + Engine.viewOffsetX,
                    data[3] * 16 + offsetY + Engine.cameraY);


            graphics.setColor(color2);
            graphics.drawLine(data[2] * 16 - Engine.cameraX + Engine.viewOffsetX, data[3] * 16 + Engine.cameraY,
                    data[2] * 16 + offsetX - Engine.cameraX + Engine.viewOffsetX,
                    data[3] * 16 + offsetY + Engine.cameraY);


            graphics.setColor(color3);
            graphics.drawLine(data[2] * 16 + 1 - Engine.cameraX + Engine.viewOffsetX, data[3] * 16 + Engine.cameraY,
                    data[2] * 16 + offsetX + 1 - Engine.cameraX + Engine.viewOffsetX,
                    data[3] * 16 + offsetY + Engine.cameraY);
        }
    }

    /**
     * Each live entry loses 50 time per update; one at 0 or below is replaced by the last live
     * entry, which then gets this update's motion below but skips its time loss.
     */
    private static void updateEffects() {
        for (int i = 0; i < effectTable.length; i += 4) {
            if (effectTable[(i + 0)] == -1) {
                return;
            }

            effectTable[i + 2] -= 50;
            if (effectTable[i + 2] <= 0) {
                removeEffect(i);
            }

            switch (effectTable[(i + 3)]) {
                case 10:
                case 11:
                case 12:
                case 13:
                case 14: {
                    // Score popups rise 600 per update and sway sideways with a sine of frameTime.
                    effectTable[i + 1] -= 600;
                    effectTable[i + 0] += sinFixed(Math.abs((int) Math.abs(Engine.frameTime) / 5) % 360) - 8192 >> 7;
                    break;
                }
                // Wind streaks cross at 600 per update, 8 rightward and 20 leftward, waving with a
                // phase offset per entry.
                case 8: {
                    effectTable[i + 0] += 600;
                    effectTable[i + 1] += sinFixed(Math.abs((int) Engine.frameTime / 10 + i * 20) % 360) - 8192 >> 6;
                    break;
                }
                case 20: {
                    effectTable[i + 0] -= 600;
                    effectTable[i + 1] += sinFixed(Math.abs((int) Engine.frameTime / 10 + i * 20) % 360) - 8192 >> 6;
                }
            }
        }
    }

    /**
     * Stops at the end marker or at an entry whose time is negative. Anchor 17 is Graphics.HCENTER
     * | Graphics.TOP, centring the score text on x.
     */
    public static void paintEffects(Graphics graphics) {
        for (int i = 0; i < effectTable.length; i += 4) {
            if (effectTable[(i + 0)] == -1) {
                return;
            }

            if (effectTable[(i + 2)] < 0) {
                return;
            }

            switch (effectTable[(i + 3)]) {
                case 10: {
                    Engine.font.drawString(graphics, "5", (effectTable[(i + 0)] >> 8) - Engine.cameraX + Engine.viewOffsetX,
                            (effectTable[(i + 1)] >> 8) + Engine.cameraY, 17);
                    break;
                }
                case 11: {
                    Engine.font.drawString(graphics, "10", (effectTable[(i + 0)] >> 8) - Engine.cameraX + Engine.viewOffsetX,
                            (effectTable[(i + 1)] >> 8) + Engine.cameraY, 17);
                    break;
                }
                case 12: {
                    Engine.font.drawString(graphics, "25", (effectTable[(i + 0)] >> 8) - Engine.cameraX + Engine.viewOffsetX,
                            (effectTable[(i + 1)] >> 8) + Engine.cameraY, 17);
                    break;
                }
                case 13: {
                    Engine.font.drawString(graphics, "50", (effectTable[(i + 0)] >> 8) - Engine.cameraX + Engine.viewOffsetX,
                            (effectTable[(i + 1)] >> 8) + Engine.cameraY, 17);
                    break;
                }
                case 14: {
                    Engine.font.drawString(graphics, "200", (effectTable[(i + 0)] >> 8) - Engine.cameraX + Engine.viewOffsetX,
                            (effectTable[(i + 1)] >> 8) + Engine.cameraY, 17);
                    break;
                }
                case 20: {
                    // The remaining time is passed as the animation time of sprite effects.
                    effectSprites.draw(graphics, 8,
                            effectTable[i + 2], (effectTable[(i + 0)] >> 8) - Engine.cameraX + Engine.viewOffsetX,
                            (effectTable[(i + 1)] >> 8) + Engine.cameraY, (byte) 0);
                    break;
                }
                case 0:
                case 1:
                case 6: {
                    // Drawn mirrored, then again unmirrored below.
                    effectSprites.draw(graphics, effectFrame(effectTable[(i + 3)]),
                            effectTable[i + 2], (effectTable[(i + 0)] >> 8) - Engine.cameraX + Engine.viewOffsetX,
                            (effectTable[(i + 1)] >> 8) + Engine.cameraY, (byte) 1);
                }
                default: {
                    effectSprites.draw(graphics, effectFrame(effectTable[(i + 3)]),
                            effectTable[i + 2], (effectTable[(i + 0)] >> 8) - Engine.cameraX + Engine.viewOffsetX,
                            (effectTable[(i + 1)] >> 8) + Engine.cameraY, (byte) 0);
                }
            }
        }
    }

    /**
     * Effect types serve directly as sprite frame numbers.
     */
    private static int effectFrame(int effect) {
        return effect;
    }


    /**
     * Finds the last live entry, the one before the first -1 or the final entry when full, copies
     * it over index and clears it, keeping the list packed. Removing the last entry copies it onto
     * itself and clears it.
     */
    private static void removeEffect(int index) {
        int last = effectTable.length - 4;

        for (int i = 0; i < effectTable.length; i += 4) {
            if (effectTable[(i + 0)] == -1) {
                last = i - 4;

                break;
            }
        }

        effectTable[(index + 0)] = effectTable[(last + 0)];
        effectTable[(index + 1)] = effectTable[(last + 1)];
        effectTable[(index + 2)] = effectTable[(last + 2)];
        effectTable[(index + 3)] = effectTable[(last + 3)];
        effectTable[(last + 3)] = -1;
        effectTable[(last + 2)] = -1;
        effectTable[(last + 1)] = -1;
        effectTable[(last + 0)] = -1;
    }

    /**
     * Appends at the first free entry; with all 20 in use, empty stays 0 and entry 0 is
     * overwritten.
     */
    public static void addEffect(int type, int x, int y) {
        int empty = 0;

        for (int i = 0; i < effectTable.length; i += 4) {
            if (effectTable[(i + 0)] == -1) {
                empty = i;
                break;
            }
        }
        // Lifetime by type: 800 for 4, 2000 for score popups, 8000 for wind streaks, otherwise ten
        // times the sheet's duration for that frame.
        switch (type) {
            case 4: {
                int z = empty + 2;
                int rise = 800;
                effectTable[z] = rise;
                break;
            }
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                int z = empty + 2;
                int rise = 2000;
                effectTable[z] = rise;
                break;
            }
            case 20:
            case 8: {
                int z = empty + 2;
                int rise = 8000;
                effectTable[z] = rise;
                break;
            }
            default: {
                int z = empty + 2;
                int rise = effectSprites.durations[effectFrame(type)] * 10;
                effectTable[z] = rise;
            }
        }
        effectTable[(empty + 0)] = x;
        effectTable[(empty + 1)] = y;
        effectTable[(empty + 3)] = type;
    }

    /**
     * Halves both parts until the squared length is at most 6500000, then scales to length 1024.
     * Example: (3000, 4000) halves once to (1500, 2000), length 2500, giving (614, 819). A zero
     * vector stays zero; the length after halving is returned.
     */
    private static int normalizeVector(int[] v) {
        long distance;
        while ((distance = (long) v[0] * v[0] + (long) v[1] * v[1]) > 6500000L) {
            v[0] >>= 1;
            v[1] >>= 1;
        }
        if ((distance = sqrtFixed(distance)) == 0L) {
            v[0] = 0;
            v[1] = 0;
        } else {
            v[0] = (v[0] << 10) / (int) distance;
            v[1] = (v[1] << 10) / (int) distance;
        }
        return (int) distance;
    }

    /**
     * Adds val to Player2.pendingGoal for any value; only 5, 10, 25, 50 and 200 also get a popup,
     * effect types 10 to 14.
     */
    private static void awardCoins(int val, int x, int y) {
        switch (val) {
            case 5: {
                byte id = 10;
                addEffect(id, x, y);
                break;
            }
            case 10: {
                byte id = 11;
                addEffect(id, x, y);
                break;
            }
            case 25: {
                byte id = 12;
                addEffect(id, x, y);
                break;
            }
            case 50: {
                byte id = 13;
                addEffect(id, x, y);
                break;
            }
            case 200: {
                byte id = 14;
                addEffect(id, x, y);
            }
        }
        Player2.pendingGoal += val;
    }

    /**
     * Returns the step from (x0, y0) toward (x1, y1) with length speed, built from the 1024-scale
     * unit vector.
     */
    public static int[] computeStep(int x0, int y0, int x1, int y1, int speed) {
        int[] result;
        result = new int[2];
        result[0] = x1 - x0;
        result[1] = y1 - y0;

        normalizeVector(result);
        result[0] *= speed;
        result[1] *= speed;
        if (result[0] != 0) {
            result[0] = (result[0] >> 10);
        }
        if (result[1] != 0) {
            result[1] = (result[1] >> 10);
        }

        // On each axis the step becomes the exact remaining distance when it would not bring the
        // point closer: a zero step, one pointing away, or one at least twice the distance.
        // Example: distance 1000 with step 2500 becomes 1000; step 1500 is kept and overshoots by
        // 500.
        if (Math.abs(x1 - x0) <= Math.abs(x1 - (x0 + result[0]))) {
            result[0] = (x1 - x0);
        }

        if (Math.abs(y1 - y0) <= Math.abs(y1 - (y0 + result[1]))) {
            result[1] = (y1 - y0);
        }

        return result;
    }

    /**
     * Bit-by-bit integer square root: tries each result bit from 2^15 down and keeps it when (2 *
     * result + bit) * bit still fits in what is left, giving floor(sqrt) for values below 2^32.
     */
    private static long sqrtFixed(long value) {
        long result = 0L;

        long bit = 32768L;
        long shift = 15L;
        do {
            long shifted;
            if (value >= (shifted = (result << 1) + bit << (int) shift--)) {
                result += bit;
                value -= shifted;
            }

            bit >>= 1;
        } while (bit > 0L);

        return result;
    }

    /**
     * Folds 0 to 360 degrees onto the table: 91 to 180 mirror, 181 to 360 also negate. Example:
     * 210 gives -sinTable[30], -32768.
     */
    private static int sinFixed(int a) {
        int result = 0;
        try {
            int index;
            boolean negative;
            if (a > 270) {
                negative = true;
                index = 360 - a;
            } else if (a > 180) {
                negative = true;
                index = a - 180;
            } else if (a > 90) {
                negative = false;
                index = 180 - a;
            } else {
                negative = false;
                index = a;
            }

            result = sinTable[index];

            if (negative) {
                result = -result;
            }
        } catch (Exception e) {
            // Angles outside the table yield 0.
        }

        return result;
    }

    /**
     * Folds like sinFixed but negates from 91 to 270; with no catch, an angle outside 0 to 360
     * throws ArrayIndexOutOfBoundsException. Example: 120 gives -cosTable[60], -32768.
     */
    private static int cosFixed(int a) {
        int result;
        int index;
        boolean negative;
        if (a > 270) {
            negative = false;
            index = 360 - a;
        } else if (a > 180) {
            negative = true;
            index = -(180 - a);
        } else if (a > 90) {
            negative = true;
            index = 180 - a;
        } else {
            negative = false;
            index = a;
        }

        result = cosTable[index];

        if (negative) {
            result = -result;
        }

        return result;
    }
}
