/*
 * Drives a single player through per-tick movement, tile collision, input, shooting and drawing,
 * with all state kept in public static fields that Engine and Level also read and write. Positions
 * are fixed point with 8 fractional bits, and tiles are 16 pixels square. Each tick, update calls
 * its steps in a set order: refreshTile derives pixel and tile coordinates, updateState switches
 * state and mode from tile and object contact, updateInput applies keys and may fire a shot,
 * updatePhysics moves the position, and the animation timer advances. render picks a sprite frame
 * from mode, so loadSprite must have run before it.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class Player2 {
    public static boolean grounded = false;
    /**
     * state is set to 0 on jumps and falls, 1 when settled on a tile, 2 while
     * Level.findCollidingObject reports a cell and 3 while exitCell is non-negative; updateState
     * treats 4 like 1.
     */
    public static int state = 1;
    /**
     * Starts equal to state, so the first updateState call counts a tick instead of resetting
     * stateTicks.
     */
    public static int prevState = state;
    public static int mode = 0;
    public static boolean facingLeft = false;
    public static boolean prevFacingLeft = false;
    public static int velX = 0;
    public static int velY = 0;
    /**
     * Velocities are in 1/256 pixel per tick and are scaled by timeScale/1024 when applied to a
     * position.
     */
    public static int gravity = 400;
    public static int dragShift = 3;
    public static int slideShift = 3;
    public static int accelSlow = 200;
    public static int runAccel = 200;
    public static int maxVel = 1300;
    public static int jumpVel = 3700;
    public static int minLaunchSpeed = 600;
    public static int maxSpeedTurn = 1500;
    public static int turnAccel = 200;
    public static int brakeRate = 200;
    public static int stepLimit = 500;
    public static int stepTimer = 0;
    public static int animFrame;
    public static int prevAnim;
    public static int animTimer;
    public static int slideOffset = 0;
    public static int slideMax = 400;
    public static boolean slideLocked = false;
    /**
     * -1 means no cell; updateState stores the index from Level.findCollidingObject here.
     */
    public static int pendingCell = -1;
    public static int worldY;
    public static int exitCell = -1;
    public static int maxHits = 3;
    public static int spawnCount;
    public static int levelIndex = 0;
    public static int livesLeft = 3;
    public static int pendingGoal;
    public static int shotsLeft;
    /**
     * Fixed point, so the spawn column is 5120 >> 8 = 20 pixels.
     */
    public static int spawnX = 5120;
    public static int scoreTick;
    public static int phase;
    public static int playerHeight = 18;
    /**
     * Computed once at class initialisation, so a later change to playerHeight does not update it.
     */
    public static int playerHalfHeight = playerHeight >> 1;
    public static int bodyHeight = 24;
    public static int bodyHalfHeight = bodyHeight >> 1;
    public static boolean hurt;
    public static boolean boosting;
    public static boolean landPending;
    public static int invulnTimer = 0;
    public static int ledgeX;
    public static int ledgeY;
    public static int stateTicks;
    public static byte tileType = 0;
    public static byte prevTileType = 0;
    public static byte groundType = 0;

    /**
     * Three bytes per index, so indices 0 to 20 fit in 64 bytes; a zero byte marks an empty slot.
     */
    public static byte[] slots = new byte[64];
    public static int xFixed;
    public static int yFixed;
    public static int xPixel;
    public static int yPixel;
    public static int tileX;
    public static int tileY;
    public static int tileId;
    public static int subTileY;
    public static int prevXPixel;
    public static int prevYPixel;
    public static int prevTileX;
    public static Animation sprite;
    /**
     * Grows by 50 per tick while no shot fires and resets to 0 on a shot, so shots are at least 22
     * ticks apart: the timer reaches 1050 on the 21st tick and only a value above 1000 allows
     * firing.
     */
    public static long shootTimer = 0;
    /**
     * Every position step is velocity * timeScale >> 10; for example, velX 1300 moves xFixed by
     * 944 per tick, about 3.7 pixels.
     */
    public static int timeScale = 744;
    public static long frameCounter;

    public static void loadSprite() {
        // Lazily load the player sprite on first use.
        if (sprite == null) {
            // Bracketed by two Engine.sync calls; the sprite is built only once, so later calls do
            // nothing.
            Engine.sync();
            sprite = new Animation(ResourceCache.getInstance()
                    .getBytes("puk.aej"), 5000);
            Engine.sync();
        }
    }

    /**
     * Selects animFrame and animTimer from mode; modes 3 and 5 keep the previous frame. Mode 2
     * reads sprite.frameTicks, so loadSprite must have run first.
     */
    public static void render(Graphics g) {
        // Animation frame selection per movement mode
        switch (mode) {
            case 0:
                animFrame = 21;
                animTimer = 0;
                break;
            case 1:
                animFrame = 1;
                animTimer = 0;
                break;
            case 2:
                // A nonzero Level.hookTime of at most 0x15e overrides the standing sequence with
                // frame 0 held at timer 400.
                if (Level.hookTime != 0 && Level.hookTime <= 0x15e) {
                    animFrame = 0;
                    animTimer = 400;
                } else if (animFrame == 4) {
                    animFrame = 4;
                } else if (animFrame == 3 && animTimer >= 20 * sprite.frameTicks[3] + -50) {
                    animFrame = 4;
                    animTimer = 0;
                } else {
                    animFrame = 3;
                }
                break;
            case 3:
                break;
            case 4:
                // Above 1000 in absolute velocity the faster frame 5 is used, otherwise frame 0;
                // the turn frame 2 is kept until its timer reaches 150, three ticks at 50 each.
                if (Math.abs(velX) > 1000) {
                    if (animFrame != 2 || animTimer >= 150) {
                        animFrame = 5;
                    }
                } else if (animFrame != 2 || animTimer >= 150) {
                    animFrame = 0;
                }
                // prevFacingLeft is only updated after the switch, so a turn is seen on exactly
                // one render call.
                if (prevFacingLeft != facingLeft) {
                    animFrame = 2;
                }
                break;
            case 5:
                break;
            case 6:
                animFrame = 6;
                break;
            case 7:
                animFrame = 17;
                break;
            case 8:
                if (slideLocked) {
                    animFrame = 8;
                    break;
                }
                // The timer acts as a fixed pose chosen by quarter of slideMax: with slideMax 400,
                // offsets under 100 give 120 when Level.draggedType is 1 and 240 otherwise, under
                // 200 give 240, under 300 give 360, and the rest give 480.
                animTimer = (int) ((Math.abs(slideOffset) < slideMax / 4 ? (Level.draggedType == 1 ? 120 : 240) : (Math.abs(slideOffset) < slideMax / 2 ? 240 : (Math.abs(slideOffset) < slideMax - slideMax / 4 ? 360 : 480))));
                if (facingLeft) {
                    // Mirrors the pose for left facing; for example, 360 becomes 240.
                    animTimer = 600 - (int) animTimer;
                }
                animFrame = 7;
                // Setting prevAnim here stops the frame-change check below from resetting the
                // chosen pose to 0.
                prevAnim = 7;
                break;
            case 9:
                animFrame = 22;
                animTimer = 0;
                break;
        }
        // When the animation frame changes, reset the animation-cycle timer
        if (animFrame != prevAnim) {
            prevAnim = animFrame;
            animTimer = 0;
        }
        prevFacingLeft = facingLeft;
        // Draw with invulnerability blink and per-state sequence selection;
        // animTimer is advanced by advanceAnimTimer
        if (invulnTimer <= 0 || boosting || hurt || Engine.timeMillis % 150L > 50L) {
            // Boost takes priority over hurt when choosing the sequence.
            sprite.setSequence(boosting ? 1 : hurt ? 2 : 0);
            // A boost with under 1500 ms of invulnerability left blinks too, skipping both the
            // sprite and the pointer draws in the same window.
            if (boosting && invulnTimer < 1500 && Engine.timeMillis % 150L <= 50L) {
                return;
            }
            if (facingLeft) {
                // Only x is shifted by the camera; y uses the view offset alone.
                sprite.draw(g, animFrame, animTimer, xPixel - Engine.cameraX + 0 + Engine.viewOffsetX, yPixel + Engine.viewOffsetY, (byte) 1, true);
            } else {
                sprite.draw(g, animFrame, animTimer, xPixel - Engine.cameraX + 0 + Engine.viewOffsetX, yPixel + Engine.viewOffsetY, true);
            }
            if (boosting) {
                // Two pointer animations are drawn mirrored on each side of the player, jumpLimit
                // + 10 pixels away.
                Level.pointerAnim.draw(g, 6, Engine.timeMillis, xPixel - Engine.cameraX - 10 - Level.jumpLimit + 0 + Engine.viewOffsetX - 0, yPixel - 4 + Engine.viewOffsetY, (byte) 0);
                Level.pointerAnim.draw(g, 6, Engine.timeMillis, xPixel - Engine.cameraX + Level.jumpLimit + 10 + 0 + Engine.viewOffsetX + 0, yPixel - 4 + Engine.viewOffsetY, (byte) 1);
            }
        }
    }

    public static void update() {
        refreshTile();
        updateState();
        updateInput();
        updatePhysics();
        advanceAnimTimer();
        // invulnTimer drops by 50 per tick, and while it stays positive, boosting and hurt are
        // left unchanged; for example, 1500 lasts 30 ticks. Once it runs out, a pending landing
        // becomes hurt.
        if (invulnTimer > 0) {
            invulnTimer -= 50;
            return;
        }
        boosting = false;
        if (landPending) {
            hurt = true;
            landPending = false;
        }
    }

    public static void advanceAnimTimer() {
        // Advances the animation timer by one tick.
        animTimer += 50;
    }

    private static void updateState() {
        // Track how many ticks the current state has lasted
        if (state != prevState) {
            stateTicks = 0;
            prevState = state;
        } else {
            stateTicks++;
        }
        switch (state) {
            case 0:
                if (mode == 1) {
                    // While falling, with no tile underfoot or already on a tile last tick, a
                    // colliding object moves the player to state 2 and snaps y to
                    // Level.hitOffsetY.
                    if (tileType <= 0 || prevTileType > 0) {
                        // Look for a nearby cell to enter
                        int cell = Level.findCollidingObject();
                        if (cell >= 0) {
                            pendingCell = cell;
                            // worldY is seeded from Level.hitOffsetX in fixed point and advanced
                            // by velX in modes 2 and 4 while state stays 2.
                            worldY = Level.hitOffsetX << 8;
                            state = 2;
                            mode = 2;
                            yFixed = Level.hitOffsetY << 8;
                            yPixel = yFixed >> 8;
                            velY = 0;
                            Level.eventTimer = 0;
                        }
                    } else {
                        // Landed on a tile: only settle when the tile above is not solid
                        byte tileType2 = tileY - 1 >= 0 && tileX + (tileY - 1) * Engine.mapWidth < Engine.tileMap.length ? Engine.tileTypes[Engine.tileMap[tileX + (tileY - 1) * Engine.mapWidth] & 0x7f] : (byte) 0;
                        // Types 3 and up count as blocking, and the bounds check gives 0 above row
                        // 0 or past the map; grounded allows settling anyway.
                        if (tileType2 >= 3 && !grounded) {
                            break;
                        }
                        Level.eventTimer = 0;
                        state = 1;
                        mode = 2;
                        velY = 0;
                        // Snaps to the top of the tile; for example, yPixel 37 has subTileY 5, so
                        // it becomes 32 and tileY 2.
                        yFixed -= subTileY << 8;
                        yPixel = yFixed >> 8;
                        tileY = yPixel / 16;
                        subTileY = 0;
                    }
                }
                break;
            case 1:
            case 4:
                // grounded is cleared every tick in states 1 and 4, and losing the tile underfoot
                // switches to falling.
                grounded = false;
                if (tileType <= 0) {
                    state = 0;
                    mode = 1;
                }
                // Positive velY is downward, since gravity adds to it, so downward speed is
                // cancelled while standing.
                if (velY > 0) {
                    velY = 0;
                    break;
                }
                break;
            case 2:
                // State 2 lasts only while an object still collides, and pendingCell is refreshed
                // each tick.
                int cell = Level.findCollidingObject();
                if (cell < 0) {
                    state = 1;
                    mode = 2;
                    break;
                }
                pendingCell = cell;
                break;
            case 3:
                if (exitCell < 0) {
                    state = 0;
                    mode = 1;
                    break;
                }
                break;
        }
        // Entering a type 3 column sideways while airborne pushes x back inside the previous
        // column and reverses velX. For example, moving right from column 4 gives x 79, and moving
        // left from 4 gives 65.
        if (tileX != prevTileX && tileType == 3 && prevTileType != 3 && mode != 2 && !grounded) {
            xFixed = (tileX > prevTileX ? (prevTileX + 1) * 16 - 1 : prevTileX * 16 + 1) << 8;
            xPixel = xFixed >> 8;
            tileX = xPixel / 16;
            velX = -velX;
            // Clearing tileType makes the rest of this tick treat the spot as empty; refreshTile
            // reads it again next tick.
            tileType = 0;
        }
    }

    public static byte tileAt(int col, int row) {
        // Rows outside 0 to 7 read as type 0; the column is not range-checked. Tile ids are masked
        // to 7 bits before indexing tileTypes.
        if (row >= 0 && row < 8) {
            return Engine.tileTypes[Engine.tileMap[col + row * Engine.mapWidth] & 0x7f];
        }
        return 0;
    }

    private static void refreshTile() {
        // Previous pixel and tile values are kept for change detection in updateState and the wall
        // bounce.
        prevXPixel = xPixel;
        prevYPixel = yPixel;
        xPixel = xFixed >> 8;
        yPixel = yFixed >> 8;
        prevTileX = tileX;
        tileX = xPixel / 16;
        // Java division truncates toward zero, so yPixel from -15 to -1 gives row 0 and a negative
        // subTileY.
        tileY = yPixel / 16;
        subTileY = yPixel % 16;
        if (tileY < 0) {
            tileId = 0;
        } else {
            // Rows below the map are clamped to row 7 for the lookup.
            tileId = Engine.tileMap[tileX + (tileY >= 8 ? 7 : tileY) * Engine.mapWidth] & 0x7f;
        }
        prevTileType = tileType;
        tileType = Engine.tileTypes[tileId];
        groundType = 0;
        // groundType is only computed while rising: it reads the tile bodyHeight pixels above the
        // position and is forced to 3 inside a blocking tile. updatePhysics uses it to stop the
        // rise.
        if (state == 0 && mode == 0) {
            groundType = tileAt(tileX, (yPixel - bodyHeight) / 16);
            if (tileType >= 3) {
                groundType = 3;
            }
        }
    }

    public static void startAction(int type) {
        // Ignored while paused or already in mode 6; every accepted call ends in mode 6, where
        // only gravity applies until a fall past row 11 respawns.
        if (Engine.paused || mode == 6) {
            return;
        }
        if (type == 1) {
            // bodyHeight << 7 is half the body height in fixed point, so effects appear 12 pixels
            // above the position.
            Level.addEffect(3, xFixed, yFixed - (bodyHeight << 7));
        } else if (type == 2) {
            Level.addEffect(5, xFixed, yFixed - (bodyHeight << 7));
        } else if (type == 3) {
            Level.addEffect(0, xFixed, yFixed - (bodyHeight << 7));
        }
        switch (type) {
            case 0:
            case 1:
                // Types 0 and 1 also launch upward with at least 800 of rightward velocity.
                velY = -jumpVel;
                if (velX < 800) {
                    velX = 800;
                }
                state = 0;
                break;
        }
        mode = 6;
    }

    private static void respawn() {
        // Each call costs a life and puts the player back at spawnX, 20 pixels down.
        livesLeft--;
        Engine.dirty = true;
        velY = 0;
        velX = 0;
        tileX = 0;
        tileY = 0;
        state = 1;
        mode = 2;
        xFixed = spawnX;
        yFixed = 5120;
        xPixel = xFixed >> 8;
        Engine.resetCamera();
        Engine.resetScroll();
        if (livesLeft <= 0) {
            // heightPercent is 40 while the game-over menu is constructed and 80 afterwards;
            // runModal blocks until the menu closes.
            ScrollMenu.heightPercent = 40;
            ScrollMenu.iconFont = Engine.iconFont;
            ScrollMenu.textFont = Engine.textFont;
            Engine.menu = new ScrollMenu(0, Engine.strings[51].toCharArray());
            ScrollMenu.heightPercent = 80;
            Engine.menu.runModal();
            Engine.menu = null;
            ScrollMenu.textFont = Engine.iconFont;
            ScrollMenu.iconFont = Engine.textFont;
            ScreenController.reset();
            Engine.clearLevel();
            Engine.gameState = 2;
            Engine.showEnding();
            ScreenController.enterState(0);
            Engine.restartGame();
        }
        // The reset is repeated after the game-over path, and timeMillis is refreshed to the
        // current time. yPixel is left for refreshTile to derive next tick.
        velY = 0;
        velX = 0;
        tileY = 0;
        state = 1;
        mode = 2;
        xFixed = spawnX;
        xPixel = xFixed >> 8;
        yFixed = 5120;
        Engine.timeMillis = System.currentTimeMillis();
    }

    private static void updatePhysics() {
        switch (mode) {
            case 0:
                // A rise ends once velY is no longer negative, or when groundType above 2 blocks
                // it, which also zeroes velY.
                if (velY >= 0) {
                    mode = 1;
                } else if (groundType > 2) {
                    mode = 1;
                    velY = 0;
                }
                // Falling into the last 2 pixels of row 7 starts action 2, moving to mode 6.
                if (tileY >= 7 && subTileY > 13 && velY > 0) {
                    startAction(2);
                }
                velY += gravity;
                break;
            case 1:
                if (tileY >= 7 && subTileY > 13 && velY > 0) {
                    startAction(2);
                }
                velY += gravity;
                break;
            case 2:
                if (tileType <= 3) {
                    // Standing on types up to 3 halves velX each tick, before the general drag
                    // below.
                    velX -= velX >> 1;
                }
                if (state == 2) {
                    // The shifts clear the fraction, so worldY moves in whole pixels; velX 1300
                    // gives 944, then 3 pixels, then 768.
                    worldY += velX * timeScale >> 10 >> 8 << 8;
                }
                break;
            case 4:
                if (facingLeft) {
                    // Walking adds accelSlow toward maxVel, at half rate on types above 3.
                    if (velX > -maxVel) {
                        velX += tileType > 3 ? -(accelSlow >> 1) : -accelSlow;
                    }
                } else if (velX < maxVel) {
                    velX += tileType > 3 ? accelSlow >> 1 : accelSlow;
                }
                if (state == 2) {
                    worldY += velX * timeScale >> 10 >> 8 << 8;
                }
                break;
            case 6:
                velY += gravity;
                if (tileY > 11) {
                    respawn();
                }
                break;
            case 7:
                stepTimer += 16;
                // Stands still until stepTimer reaches stepLimit, then walks at runAccel. With 16
                // per tick and a limit of 500, that takes 32 ticks.
                velX = stepTimer < stepLimit ? 0 : facingLeft ? -runAccel : runAccel;
                break;
        }
        // A horizontal step is undone when the target column's tile one row up is above type 1 and
        // its current-row tile is nonzero; velX is kept.
        xFixed += velX * timeScale >> 10;
        if (tileAt((xFixed >> 8) / 16, tileY - 1) > 1 && tileAt((xFixed >> 8) / 16, tileY) > 0) {
            xFixed -= velX * timeScale >> 10;
        }
        // Types above 3 use a fixed friction of 20 * 744 >> 10 = 14 per tick and stop below 8.
        // Other types lose 1/8 per tick through slideShift; 800 becomes 700.
        if (tileType > 3) {
            if (Math.abs(velX) < 8) {
                velX = 0;
            } else if (velX > 0) {
                velX -= 20 * timeScale >> 10;
            } else {
                velX += 20 * timeScale >> 10;
            }
        } else {
            velX -= velX >> slideShift;
        }
        // A constant pull of 2 towards zero; a velocity of zero stays zero.
        velX = velX > 0 ? velX - 2 : velX < 0 ? velX + 2 : 0;
        yFixed += velY * timeScale >> 10;
        // Vertical drag of 1/8 per tick after gravity makes a fall settle near velY 2800, where
        // 7/8 of (v + 400) equals v.
        velY -= velY >> dragShift;
        // x is clamped to 0 through levelWidth - 10 pixels; velocity is not changed.
        if (xFixed < 0) {
            xFixed = 0;
        }
        if (xFixed >> 8 > Engine.levelWidth - 10) {
            xFixed = Engine.levelWidth - 10 << 8;
        }
    }

    public static void startJump() {
        mode = 0;
        state = 0;
        velY = -jumpVel;
        // Ensures a minimum launch speed in the facing direction; velX 200 facing right becomes
        // 600.
        if (Math.abs(velX) < minLaunchSpeed) {
            velX = facingLeft ? -minLaunchSpeed : minLaunchSpeed;
        }
    }

    private static void updateInput() {
        switch (mode) {
            case 0:
            case 1:
                // In the air, reversing halves velX, and each tick adds turnAccel while below
                // maxSpeedTurn, so speed can pass it by up to 200.
                if (Engine.keyRight) {
                    if (facingLeft) {
                        facingLeft = false;
                        velX /= 2;
                    }
                    if (velX < maxSpeedTurn) {
                        velX += turnAccel;
                    }
                } else if (Engine.keyLeft) {
                    if (!facingLeft) {
                        facingLeft = true;
                        velX /= 2;
                    }
                    if (velX > -maxSpeedTurn) {
                        velX -= turnAccel;
                    }
                }
                // Fire with no direction pushes forward; while rising it also subtracts brakeRate
                // from velY, lengthening the rise.
                if (Engine.keyFire) {
                    if (!Engine.keyRight && !Engine.keyLeft) {
                        velX += facingLeft ? -turnAccel : turnAccel;
                    }
                    if (mode == 0) {
                        velY -= brakeRate;
                    }
                }
                break;
            case 2:
                // From standing, a direction key switches to walking, action jumps and overrides
                // that switch, and down crouches.
                if (Engine.keyRight) {
                    if (facingLeft) {
                        facingLeft = false;
                    }
                    mode = 4;
                } else if (Engine.keyLeft) {
                    if (!facingLeft) {
                        facingLeft = true;
                    }
                    mode = 4;
                }
                if (Engine.keyAction) {
                    startJump();
                    break;
                }
                if (Engine.keyDown) {
                    mode = 9;
                }
                break;
            case 3:
            case 5:
            case 6:
            default:
                break;
            case 4:
            case 7:
                // Walking returns to standing when no direction key is held; mode 7 is kept while
                // a direction key is held.
                if (Engine.keyRight) {
                    if (facingLeft) {
                        facingLeft = false;
                    }
                } else if (Engine.keyLeft) {
                    if (!facingLeft) {
                        facingLeft = true;
                    }
                } else {
                    mode = 2;
                }
                if (Engine.keyAction) {
                    // startJump sets mode and state again, so these lines repeat its effect.
                    mode = 0;
                    state = 0;
                    startJump();
                }
                break;
            case 8:
                // Keys move slideOffset by 50 within 0 to slideMax. Without keys it drifts down by
                // 12 above slideMax/2 - 50 when facing left, or above slideMax/2 + 50 when facing
                // right, and up by 6 otherwise, so it hovers near 150 or 250 when slideMax is 400.
                if (Engine.keyRight) {
                    if (slideOffset < slideMax) {
                        slideOffset += 50;
                    }
                } else if (Engine.keyLeft) {
                    if (slideOffset > 0) {
                        slideOffset -= 50;
                    }
                } else if (facingLeft && slideOffset > (slideMax >> 1) - 50) {
                    slideOffset -= 12;
                } else if (!facingLeft && slideOffset > (slideMax >> 1) + 50) {
                    slideOffset -= 12;
                } else {
                    slideOffset += 6;
                }
                break;
            case 9:
                // Crouching shrinks bodyHeight to 20, and releasing down restores 24 and standing;
                // the half height is recomputed either way.
                bodyHeight = 20;
                if (!Engine.keyDown) {
                    mode = 2;
                    bodyHeight = 24;
                }
                bodyHalfHeight = bodyHeight >> 1;
                break;
        }
        // Fire a shot when the special key is held, shots remain and the cooldown has passed
        if (!Engine.keySpecial || shotsLeft <= 0 || shootTimer <= 1000) {
            shootTimer += 50L;
            return;
        }
        shotsLeft--;
        shootTimer = 0L;
        Engine.dirty = true;
        Level.hookX = xFixed - playerHalfHeight;
        // 0x700 places the shot 7 pixels above the position; in mode 8 it is lowered by bodyHeight
        // pixels.
        Level.hookY = (yFixed - 0x700);
        Level.hookTile = tileType;
        if (mode == 8) {
            Level.hookY += bodyHeight << 8;
        }
        // 0xFFFF_F800 is -2048 as an int, so the shot moves 8 pixels per unit in the facing
        // direction.
        Level.hookVelocity = facingLeft ? 0xFFFF_F800 : 0x0000_0800;
    }

    /**
     * Counts the nonzero bytes in the three-byte group for index.
     */
    public static int countItemsAt(int index) {
        int n = 0;
        for (int i = 0; i < 3; i++) {
            if ((int) slots[index * 3 + i] != 0) {
                n++;
            }
        }
        return n;
    }

    public static void addItem(int item) {
        // Fills the first empty byte of the selected group; if all three are taken, the item is
        // dropped, but dirty is still set.
        for (int i = 0; i < 3; i++) {
            if (slots[Engine.selectedSlot * 3 + i] == 0) {
                slots[Engine.selectedSlot * 3 + i] = (byte) item;
                break;
            }
        }
        Engine.dirty = true;
    }

    public static void updateAutoScroll() {
        yFixed += velY * timeScale >> 10;
        // Gravity is halved here while the fall is integrated.
        velY += gravity >> 1;
        // Horizontal motion follows computeStep toward ledgeX, while vertical motion uses half
        // gravity.
        xFixed += Level.computeStep((xPixel << 8), yPixel, (ledgeX << 8), yPixel, 600)[0] * timeScale >> 10;
        xPixel = xFixed >> 8;
        yPixel = yFixed >> 8;
        // Fires the event once the player is falling, more than 32 pixels below ledgeY and within
        // 2 pixels of ledgeX.
        if (velY > 0 && yPixel > ledgeY + 32 && Math.abs(xPixel - ledgeX) < 3) {
            Engine.triggerEvent();
        }
    }

    public static void climbLedge() {
        // Scans left past type 2 tiles, then aims two columns right of the first other tile. For
        // example, at column 6 with columns 5 and 6 of type 2, tx stops at 4 and ledgeX is 96.
        int tx = tileX;
        while (tileAt(tx, tileY) == 2) {
            tx--;
        }
        ledgeX = (tx + 2) * 16;
        ledgeY = (tileY + 1) * 16;
        // The climb starts with half the jump speed upward, and gameState 5 hands control to the
        // engine's ledge handling.
        velY = -(jumpVel >> 1);
        Engine.gameState = 5;
    }
}
