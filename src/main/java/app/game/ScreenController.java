/*
 * Runs the menu and front-end screens of a 128 by 128 pixel MIDP game as a table-driven state
 * machine, and also handles the online alias, score and ranking exchanges. currentState indexes
 * parallel tables: stateOptions lists the states each selectable entry leads to, stateNext gives
 * the back target, and stateTextOffsets picks each label string. enterState first frees and then
 * lazily loads the sprites and images listed for the new state in stateInputMask. updateState
 * advances the current state once per tick, and drawState paints it. The network helpers each run
 * a NetworkClient on its own thread behind a modal ScrollMenu and share aliasName, aliasRecords
 * and a StringBuffer that carries the alias between calls.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.neenya.NeenyaMIDlet;

public final class ScreenController
{
    /**
     * Index into the current state's stateOptions row; enterState resets it to 0, so every new
     * state opens on its first entry.
     */
    public static int selectedIndex = 0;
    public static boolean aliasRegistered = false;
    /**
     * Per state or option, an offset added to 28 to choose the label in Engine.strings: state 5
     * has offset 4 and reads strings[32], and a value of -8 reads strings[20].
     */
    public static int[] stateTextOffsets = {-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, -1, -1, -1, -8, -7, -1, 16, 17, 15, 16, 17, 18, 19, -1};
    public static String[] messageTable;
    /**
     * The sprite and image fields below are filled lazily by loadResources and cleared by
     * unloadUnusedResources, and several of them alias sheets held by Level or Player2.
     */
    public static Animation menuSprite;
    public static Animation arrowSprite;
    public static Animation listSprite;
    public static Animation bannerSprite;
    public static Animation logoSprite;
    public static Animation titleSprite;
    public static Animation backgroundSprite;
    public static Image splashImage;
    public static Image finalImage;
    public static Image startImage;
    /**
     * Height above the scrolling text panel: drawTextPanel starts the text at panelHeight + 20.
     */
    public static int panelHeight = 70;
    /**
     * One row per state listing the states its entries lead to; a null row means select just
     * returns to state 0.
     */
    public static byte[][] stateOptions;
    /**
     * Back target per state: a value of 0 or more is entered on cancel, while a negative value
     * makes cancel take the highlighted option; -1 also hides the right-hand arrow.
     */
    public static byte[] stateNext;
    public static int currentState;
    public static int levelIndex;
    public static int levelCount;
    /**
     * Recomputed by each drawOptionsMenu call from the arrow sprite width, and used there as the
     * clip width for the label marquee.
     */
    public static int dialogWidth;
    /**
     * Gap in pixels between the two copies of a scrolling label, and part of the wrap period in
     * updateTextScroll.
     */
    public static int charSpacing;
    public static boolean upArrowVisible;
    public static boolean downArrowVisible;
    /**
     * Counts up by 50 per tick in state 17 and is cleared when that state hands over to the game.
     */
    public static int fadeCounter;
    /**
     * Maps a row of the language menu to a language slot; the same slot indexes the prompt array
     * and is added to the base offset of the language-name strings.
     */
    public static final int[] languageOrder;
    // For each resource, the states in which it has to stay loaded.
    public static byte[][] stateInputMask;
    /**
     * When lastSubState differs from subState, the step's one-time setup runs; setting
     * lastSubState to -1 forces that setup on the next tick.
     */
    public static int subState;
    public static int lastSubState;
    public static int textWidth;
    /**
     * Vertical text position in 8-bit fixed point (256 units per pixel); scrollText lowers it by
     * scrollSpeed each tick.
     */
    public static int scrollPosition;
    public static int textMarginX;
    public static int scrollSpeed;
    public static short[][] wrappedLines;
    public static char[] messageChars;
    /**
     * Fixed-point progress of the scene steps; the start value -10240 is -40 pixels in 8-bit fixed
     * point.
     */
    public static int animOffset;
    public static int loadStage;
    /**
     * Horizontal marquee position in 8-bit fixed point, advanced by updateTextScroll and read by
     * drawOptionsMenu.
     */
    public static int scrollX;
    public static int textLength;
    /**
     * Accumulated time for the progress-bar slider, kept in the range 0 to 25087.
     */
    public static int wobbleTime;
    /**
     * Zero means no frame has been timed yet, so drawProgressBar treats its first call as having
     * no elapsed time.
     */
    public static long lastFrameTime;
    /**
     * Map points stored as unsigned x, y byte pairs, filled once by loadMapData and read by
     * drawLevelNodes.
     */
    public static byte[] mapData;
    /**
     * Four 32-bit key words for xteaBlock; the encrypt rounds pick one of them through the low two
     * bits of the sum and the decrypt rounds through bits 11 to 12.
     */
    public static int[] xteaKey;
    /**
     * Ranking rows built by readAliasRecords; null after a failed request or after a reply whose
     * count byte is 0.
     */
    public static RecordEntry[] aliasRecords;
    /**
     * Request-type byte sent by writeRequestType.
     */
    public static int requestType;
    /**
     * Alias typed by the player or proposed by the server; handleResponse clears it to "" on
     * several paths.
     */
    public static String aliasName;
    
    static {
        // Rows are indexed by state number and each entry is a target state; row 0 is the main
        // menu and may be replaced by applyStateOptions.
        stateOptions = new byte[][] { { 1, 2, 3, 4, 5, 6, 7 }, { 9, 8 }, { 10, 11 }, null, null, { 12, 13, 14 }, null, null, { 15 }, { 16 },
                { 18, 19 }, { 23, 24, 25, 26, 27 }, { 0 }, { 0 }, { 0 }, { 16 }, { 17 }, null, null, null, null, { 28 },
                { 23, 24, 25, 26, 27 }, null, null, null, null, null, { 0 } };
        // Indexed by state number like stateOptions; the -2 entries behave like -1 for cancel but
        // leave both arrows visible.
        stateNext = new byte[] { -1, 0, 0, 0, 0, 0, -1, 0, 1, 1, 2, 2, -2, -2, -2, 8, 0, 9, 10, 10, -1, 28, -1, 11, 11, 11, 11, 11, -1 };
        // The first state entered is 22; its update step goes straight on to state 21.
        currentState = 22;
        levelIndex = 0;
        levelCount = 15;
        dialogWidth = 70;
        charSpacing = 10;
        upArrowVisible = true;
        downArrowVisible = false;
        fadeCounter = 0;
        languageOrder = new int[] { 1, 3, 4, 2, 0 };
        stateInputMask = new byte[][] { { 14, 15, 16, 20, 21 }, { 21 }, { 15 }, new byte[0], { 15, 20 }, { 15, 20 }, { 15, 20 },
                { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 50 },
                { 17 }, { 16 }, { 15, 20 }, { 15, 20 }, { 14, 15, 17, 20, 50 },
                { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 18, 19, 23, 24, 25, 26, 27, 28 }, new byte[0],
                { 15, 20 }, { 15, 20 }, { 14 } };
        // Puts state 10 in the second slot of the main menu; applyStateOptions does the same after
        // rebuilding that row.
        stateOptions[0][1] = 10;
        stateNext[10] = 0;
        // Forces the setup of subState 0 on the first tick of states 15 and 20.
        lastSubState = -1;
        animOffset = -10240;
        scrollX = 0;
        wobbleTime = 0;
        lastFrameTime = 0L;
        xteaKey = new int[] { 0, 0, 0, 0 };
        requestType = 1;
    }
    
    /**
     * Rebuilds the main-menu row from the two NetworkClient flags: entry 3 is dropped when
     * rankingEnabled is false and entry 4 when moreGamesEnabled is false. When both flags are
     * true, the row built by the static block stays as it is. Each replacement row has 2 in slot
     * 1, which is then overwritten with 10, so {1, 2, 5, 6, 7} becomes {1, 10, 5, 6, 7}.
     */
    public static void applyStateOptions() {
        if (!NetworkClient.moreGamesEnabled && NetworkClient.rankingEnabled) {
            stateOptions[0] = new byte[] { 1, 2, 3, 5, 6, 7 };
        }
        else if (NetworkClient.moreGamesEnabled && !NetworkClient.rankingEnabled) {
            stateOptions[0] = new byte[] { 1, 2, 4, 5, 6, 7 };
        }
        else if (!NetworkClient.moreGamesEnabled && !NetworkClient.rankingEnabled) {
            stateOptions[0] = new byte[] { 1, 2, 5, 6, 7 };
        }
        stateOptions[0][1] = 10;
        stateNext[10] = 0;
    }
    
    /**
     * Switches to a new state in a fixed order. Unloading runs before loading, so sheets the new
     * state does not list are released before new ones are allocated. The arrow flags follow
     * stateNext: -1 shows only the left arrow, and any other value shows both.
     */
    public static void enterState(final int state) {
        Engine.redraw = true;
        ScreenController.currentState = state;
        selectedIndex = 0;
        unloadUnusedResources(state);
        loadResources(state);
        if (stateNext[ScreenController.currentState] == -1) {
            upArrowVisible = true;
            downArrowVisible = false;
            return;
        }
        if (stateNext[ScreenController.currentState] != -1) {
            upArrowVisible = true;
            downArrowVisible = true;
            return;
        }
        // Only reached if neither test above holds, which the two complementary conditions rule
        // out.
        downArrowVisible = false;
        upArrowVisible = true;
    }
    
    /**
     * Advances the current state by one tick. The label marquee moves first, and the redraw flag
     * is cleared so that only a state change or an explicit request sets it again during this
     * tick.
     */
    public static void updateState() {
        updateTextScroll();
        Engine.redraw = false;
        switch (ScreenController.currentState) {
            case 0: {
                handleMenuInput();
                return;
            }
            case 1: {
                handleMenuInput();
                // When Engine.dialogOpen is false after the menu input, the level cursor is reset
                // and the map screen (state 15) starts.
                if (!Engine.dialogOpen) {
                    levelIndex = 0;
                    enterState(15);
                    Engine.redraw = true;
                    return;
                }
                break;
            }
            case 3: {
                final StringBuffer sb = new StringBuffer("");
                // Short-circuit order: the ranking list is requested only after an alias with at
                // least 3 characters was obtained, and the list dialog opens only when
                // requestRecords returns rows.
                if (fetchAlias(sb) && requestRecords(sb)) {
                    ScrollMenu.heightPercent = 95;
                    ScrollMenu.widthPercent = 95;
                    // The ScrollMenu size percentages are static, so they are widened only around
                    // this dialog and then set back to 80.
                    Engine.dialog = new ScrollMenu(5, "".toCharArray());
                    Engine.dialog.runModal();
                    Engine.dialog = null;
                    ScrollMenu.heightPercent = 80;
                    ScrollMenu.widthPercent = 80;
                }
                System.out.println("aqui fuera : ");
                if (Engine.dialog == null) {
                    System.out.println("dialog = null");
                }
                // Whatever the network outcome, control returns to the main menu.
                enterState(0);
                return;
            }
            case 4: {
                openWebRequest();
                return;
            }
            case 6: {
                ScrollMenu.widthPercent = 98;
                // Builds the about text from a fixed title, the MIDlet-Version application
                // property and strings[3].
                Engine.dialog = new ScrollMenu(0, new StringBuffer().append("NEENYA NINJA \n V.").append(NeenyaMIDlet.instance.getAppProperty("MIDlet-Version")).append("\n").append(Engine.strings[3]).toString().toCharArray());
                Engine.dialog.runModal();
                Engine.dialog = null;
                ScrollMenu.widthPercent = 80;
                enterState(0);
                return;
            }
            case 7: {
                // Hands control to the engine's screen 4 through nextScreen and stateChanged
                // instead of a menu state.
                Engine.nextScreen = 4;
                Engine.redraw = true;
                Engine.selectedLevel = 0;
                Engine.stateChanged = true;
                return;
            }
            case 8: {
                Engine.dialog = new ScrollMenu(1, Engine.strings[52].toCharArray());
                // A negative result from the confirmation dialog means the player declined, so
                // control goes back to the main menu; otherwise a new run starts at level 0 on the
                // map screen.
                if (Engine.dialog.runModal() < 0) {
                    Engine.dialog = null;
                    enterState(0);
                    Engine.redraw = true;
                    return;
                }
                Engine.dialog = null;
                levelIndex = 0;
                enterState(15);
                Engine.redraw = true;
                return;
            }
            case 9: {
                // enterState does not touch levelIndex, so setting it after the switch still puts
                // the map cursor on Player2.phase.
                enterState(16);
                levelIndex = Player2.phase;
                return;
            }
            case 10: {
                // Orders the two entries so that the first one is the state matching the current
                // Player2.spawnCount: state 18 sets it to 1 and state 19 sets it to 0.
                if (Player2.spawnCount == 1) {
                    stateOptions[10][0] = 18;
                    stateOptions[10][1] = 19;
                }
                else {
                    stateOptions[10][0] = 19;
                    stateOptions[10][1] = 18;
                }
                handleMenuInput();
                return;
            }
            case 12: {
                ScrollMenu.widthPercent = 98;
                Engine.dialog = new ScrollMenu(0, Engine.strings[0].toCharArray());
                Engine.dialog.runModal();
                Engine.dialog = null;
                ScrollMenu.widthPercent = 80;
                enterState(5);
                return;
            }
            case 13: {
                ScrollMenu.widthPercent = 98;
                Engine.dialog = new ScrollMenu(0, Engine.strings[1].toCharArray());
                Engine.dialog.runModal();
                Engine.dialog = null;
                enterState(5);
                ScrollMenu.widthPercent = 80;
                return;
            }
            case 14: {
                // The icon frames and their positions are parallel arrays handed to ScrollMenu,
                // one pair per icon.
                final int[] icons = { 10, 7, 8, 9, 3, 4, 1 };
                final int[] iconPositions = { 0, 0, 0, 0, 0, 0, 0 };
                ScrollMenu.widthPercent = 98;
                Engine.dialog = new ScrollMenu(0, Engine.strings[2].toCharArray(), ScreenController.listSprite, icons, iconPositions);
                Engine.dialog.runModal();
                Engine.dialog = null;
                enterState(5);
                ScrollMenu.widthPercent = 80;
                return;
            }
            case 15: {
                // Runs the scene steps; pressing select skips straight to the level select.
                updateMenuAnimation();
                if (Engine.selectPressed) {
                    subState = 0;
                    enterState(16);
                    lastSubState = -1;
                    return;
                }
                break;
            }
            case 16: {
                handleLevelNavigation();
                // continues into the default menu handling
            }
            // Cases placed after default are still chosen by their labels; default runs only for
            // states without a label of their own, such as 2, 5 and 11.
            default: {
                handleMenuInput();
                break;
            }
            case 17: {
                // At 50 per tick the counter first exceeds 500 on the 11th tick (550), so the
                // loading screen lasts at most 11 ticks unless select is pressed.
                fadeCounter += 50;
                if (Engine.selectPressed || fadeCounter > 500) {
                    fadeCounter = 0;
                    // The map cursor becomes the level the engine starts when it switches to its
                    // screen 3.
                    Engine.selectedLevel = levelIndex;
                    Engine.nextScreen = 3;
                    Engine.redraw = true;
                    Engine.stateChanged = true;
                    return;
                }
                return;
            }
            case 18: {
                // Sets spawnCount to 1 only if it was 0, so re-entering this state with the value
                // already 1 changes nothing; stateNext then returns to state 10.
                if (Player2.spawnCount == 0) {
                    Engine.timeout = 100000L;
                    Engine.lastSound = -1;
                    Player2.spawnCount = 1;
                }
                if (stateNext[ScreenController.currentState] >= 0) {
                    enterState(stateNext[ScreenController.currentState]);
                    return;
                }
                enterState(stateOptions[ScreenController.currentState][selectedIndex]);
                return;
            }
            case 19: {
                // Mirror of state 18: music stops and spawnCount drops to 0 only if it was 1.
                if (Player2.spawnCount == 1) {
                    Engine.stopMusic();
                    Player2.spawnCount = 0;
                }
                if (stateNext[ScreenController.currentState] >= 0) {
                    enterState(stateNext[ScreenController.currentState]);
                    return;
                }
                enterState(stateOptions[ScreenController.currentState][selectedIndex]);
                return;
            }
            case 20: {
                updateSceneSequence();
                if (Engine.cancelPressed) {
                    enterState(0);
                }
                // Once the scene sequence or cancel has left state 20, the pending score may be
                // offered for upload, and the frame is finished here because this path returns
                // early.
                if (ScreenController.currentState != 20) {
                    promptRegistration();
                    Engine.finishFrame();
                    return;
                }
                break;
            }
            case 21: {
                // Select and cancel both end in handleMenuInput, which for this state leads to
                // state 28, but they store different spawnCount values first; the input is cleared
                // after each so the same press is not handled twice.
                if (Engine.selectPressed) {
                    Player2.spawnCount = 1;
                    handleMenuInput();
                    Engine.clearInput();
                }
                if (Engine.cancelPressed) {
                    Player2.spawnCount = 0;
                    handleMenuInput();
                    Engine.clearInput();
                }
                Engine.done = true;
                return;
            }
            case 22: {
                // Both branches enter state 21, so the value of Engine.done does not change the
                // result here.
                if (Engine.done) {
                    Engine.redraw = true;
                    enterState(21);
                    return;
                }
                Engine.redraw = true;
                enterState(21);
                return;
            }
            case 23:
            case 24:
            case 25:
            case 26:
            case 27: {
                // States 23 to 27 map to slots 0 to 4 of Engine.levelOrder; for example state 25
                // loads Engine.levelOrder[2].
                Player2.scoreTick = ScreenController.currentState - 23;
                Engine.clearInput();
                Engine.loadLevel(Engine.levelOrder[Player2.scoreTick]);
                // After the load, a false Engine.done goes to state 21 and a true one to state 2.
                if (!Engine.done) {
                    enterState(21);
                    return;
                }
                enterState(2);
                return;
            }
            case 28: {
                // Row 28 holds only state 0, and the forced switch afterwards returns to the main
                // menu even when no key was pressed.
                handleMenuInput();
                enterState(0);
                return;
            }
            case 56: {
                return;
            }
        }
    }
    
    /**
     * Puts the menu side back to its start after a game over: the main menu, which the boxes of
     * the game-over flow are drawn over (the loading screen's sheets went when the level began),
     * the map cursor, the scene steps and the loading-screen counter.
     */
    public static void reset() {
        levelIndex = 0;
        subState = 0;
        lastSubState = -1;
        fadeCounter = 0;
        enterState(0);
    }
    
    /**
     * Steps through the text scenes of state 15. Step 0 sets up the text and advances animOffset
     * with advanceScrollA, which moves on to step 2 once the offset passes 128 pixels. Step 2
     * resets the step counters and opens the level select.
     */
    private static void updateMenuAnimation() {
        switch (subState) {
            case 0: {
                if (lastSubState != subState) {
                    // Setup runs once on entering step 0: the pending-score prompt, a timer reset
                    // and a fresh offset come before the text is prepared.
                    promptRegistration();
                    Engine.resetTimer();
                    resetAnimOffset();
                    // The scroll duration is 1638400 divided by the per-tick step. With timeScale
                    // 1024 the step is 250 and the duration is 6553.
                    prepareText(Engine.strings[4], 1638400 / (250 * Player2.timeScale >> 10));
                    lastSubState = subState;
                    Engine.redraw = false;
                }
                advanceScrollA();
                scrollText();
                return;
            }
            case 1: {
                if (lastSubState != subState) {
                    // The step is 400 per tick here, so the duration is 1638400 / 400 = 4096 at
                    // timeScale 1024.
                    prepareText(Engine.strings[5], 1638400 / (400 * Player2.timeScale >> 10));
                    lastSubState = subState;
                }
                advanceScrollB();
                scrollText();
                return;
            }
            case 2: {
                subState = 0;
                lastSubState = -1;
                enterState(16);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Runs the scenes of state 20. Step 0 prepares strings[7] and, once the offset passes 128
     * pixels, jumps to step 2. Step 2 keeps the same text scrolling until the offset passes 64
     * pixels again. Step 3 resets the counters and returns to the main menu.
     */
    private static void updateSceneSequence() {
        switch (subState) {
            case 0: {
                if (lastSubState != subState) {
                    resetSceneOffset();
                    prepareText(Engine.strings[7], 1638400 / (250 * Player2.timeScale >> 10));
                    lastSubState = subState;
                }
                advanceOffsetToCut();
                scrollText();
                return;
            }
            case 1: {
                if (lastSubState != subState) {
                    prepareText(Engine.strings[8], 1638400 / (250 * Player2.timeScale >> 10));
                    lastSubState = subState;
                }
                advanceOffsetToNext();
                scrollText();
                return;
            }
            case 2: {
                advanceOffsetToEnd();
                scrollText();
                return;
            }
            case 3: {
                lastSubState = -1;
                subState = 0;
                enterState(0);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private static void resetAnimOffset() {
        animOffset = -10240;
    }
    
    private static void resetSceneOffset() {
        animOffset = -10240;
    }
    
    /**
     * The step is scaled by Player2.timeScale / 1024. At a scale of 1024, from -10240 the offset
     * needs 174 ticks to reach 33024, the first value whose shift by 8 exceeds 128.
     */
    private static void advanceOffsetToCut() {
        animOffset += 250 * Player2.timeScale >> 10;
        if (animOffset >> 8 > 128) {
            lastSubState = subState;
            subState = 2;
            // The offset is reset so that the following step counts its own distance from -40
            // pixels again.
            animOffset = -10240;
        }
    }
    
    private static void advanceOffsetToNext() {
        animOffset += 250 * Player2.timeScale >> 10;
        if (animOffset >> 8 > 64) {
            animOffset = -10240;
            lastSubState = subState;
            subState = 2;
        }
    }
    
    /**
     * From -10240 at 250 per tick this takes 108 ticks to pass 64 pixels (16640). The offset is
     * not reset, so step 3 runs on the next tick.
     */
    private static void advanceOffsetToEnd() {
        animOffset += 250 * Player2.timeScale >> 10;
        if (animOffset >> 8 > 64) {
            lastSubState = subState;
            subState = 3;
        }
    }
    
    /**
     * Draws only during steps 0 to 2; step 3 lasts a single tick before leaving the state, so
     * nothing is drawn then.
     */
    private static void drawScene(final Graphics graphics) {
        switch (subState) {
            case 2:
            case 1:
            case 0: {
                break;
            }
            default: {
                return;
            }
        }
        // The panel clears the whole screen, so the header image must be drawn after it to stay
        // visible.
        drawTextPanel(graphics, panelHeight);
        drawHeaderImage(graphics, true);
    }
    
    /**
     * Paints steps 0 and 1 of the map screen's scenes with the final image as header; any other
     * step draws nothing.
     */
    private static void drawLevelMap(final Graphics graphics) {
        switch (subState) {
            case 1:
            case 0: {
                break;
            }
            default: {
                return;
            }
        }
        drawTextPanel(graphics, panelHeight);
        drawHeaderImage(graphics, false);
    }
    
    /**
     * Centres the text between the arrow margins of a 128 px screen. scrollSpeed spreads the text
     * height, plus two blank lines, over duration / 50 ticks; a duration below 50 divides by zero.
     */
    private static void prepareText(final String text, final int duration) {
        // The margin leaves room for the arrow frame plus 6 pixels on each side: with a frame 10
        // pixels wide the margin is 16 and the text width is 96.
        textMarginX = ScreenController.arrowSprite.getFrameWidth(1) + 6;
        textWidth = 128 - textMarginX * 2;
        wrappedLines = Engine.bodyFont.wrapText(text.toCharArray(), textWidth);
        // Adds two blank lines so that the text scrolls fully past the panel.
        final int height = (Engine.bodyFont.height + Engine.bodyFont.spacing) * (wrappedLines.length + 2);
        messageChars = text.toCharArray();
        // Example: a line height of 10 and 4 lines give 60 pixels; a duration of 6553 gives 131
        // ticks, so the step is 15360 / 131 = 117 units.
        scrollSpeed = (height << 8) / (duration / 50);
        // Starts two line heights lower, in fixed point, so the text enters from below.
        scrollPosition = (Engine.bodyFont.height + Engine.bodyFont.spacing) * 2 << 8;
    }
    
    private static void scrollText() {
        scrollPosition -= scrollSpeed;
    }
    
    /**
     * Clears the screen and draws the wrapped text inside a clip window below the header. The
     * window holds lineCount lines, shown a page at a time, with the left arrow sprite at the
     * bottom left.
     */
    private static void drawTextPanel(final Graphics graphics, final int panelHeight) {
        int lineCount;
        // With panelHeight 70 there are 38 pixels left; a line height of 10 gives 3 lines, and a
        // line height of 7 gives 5, which is then reduced to 3.
        if ((lineCount = (128 - (panelHeight + 4 + 16)) / (Engine.bodyFont.height + Engine.bodyFont.spacing)) < 2) {
            lineCount = 2;
        }
        if (lineCount >= 5) {
            lineCount -= 2;
        }
        else if (lineCount > 3) {
            --lineCount;
        }
        // The text is shown a page at a time: the scroll position is rounded down to a whole page
        // of lineCount lines.
        final int page = (scrollPosition >> 8) / (Engine.bodyFont.height + Engine.bodyFont.spacing) / lineCount;
        final int firstLine = page * lineCount;
        final int pageOffset = firstLine * (Engine.bodyFont.height + Engine.bodyFont.spacing);
        final int top = panelHeight + 4 + 16;
        final int viewHeight = lineCount * (Engine.bodyFont.height + Engine.bodyFont.spacing);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        // The clip keeps the text inside the window, since drawWrapped is given a height of 1000;
        // the clip is reset before the arrow is drawn.
        graphics.setClip(textMarginX, top, textWidth, viewHeight);
        if (ScreenController.wrappedLines != null) {
            Engine.bodyFont.drawWrapped(graphics, ScreenController.messageChars, ScreenController.textMarginX, top + pageOffset + 4, textWidth, 1000, 17, ScreenController.wrappedLines);
        }
        graphics.setClip(0, 0, 128, 128);
        ScreenController.arrowSprite.draw(graphics, 0, 3, 128 - ScreenController.arrowSprite.getFrameHeight(0) - 3, (byte)0);
    }
    
    /**
     * Blacks out the top 12 pixels and draws the chosen image just below them, anchored at its
     * top-left corner.
     */
    private static void drawHeaderImage(final Graphics graphics, final boolean start) {
        final Image image = start ? ScreenController.startImage : ScreenController.finalImage;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 12);
        graphics.drawImage(image, 0, 12, 20);
    }
    
    /**
     * A fixed step of 250 per tick, not scaled by timeScale; from -10240 it passes 128 pixels
     * after 174 ticks.
     */
    private static void advanceScrollA() {
        animOffset += 250;
        if (animOffset >> 8 > 128) {
            lastSubState = subState;
            subState = 2;
        }
    }
    
    /**
     * At 400 per tick, from -10240 it passes 256 pixels (65792) after 191 ticks, then ends the
     * sequence at step 3 and resets the offset.
     */
    private static void advanceScrollB() {
        animOffset += 400;
        if (animOffset >> 8 > 256) {
            lastSubState = subState;
            subState = 3;
            animOffset = -10240;
        }
    }
    
    /**
     * Applies the shared menu keys to the current state's row. The checks run in order and read
     * currentState afresh, so if select has already switched state, a cancel press in the same
     * call acts on the new state's tables.
     */
    private static void handleMenuInput() {
        if (stateOptions[ScreenController.currentState] == null) {
            if (Engine.selectPressed) {
                enterState(0);
            }
            return;
        }
        if (Engine.rightPressed) {
            // Right moves forward with wrap-around; left wraps from the first entry to the last,
            // so in a row of 3 entries pressing left at 0 gives 2.
            selectedIndex = (selectedIndex + 1) % stateOptions[ScreenController.currentState].length;
        }
        if (Engine.leftPressed) {
            selectedIndex = (((selectedIndex == 0) ? stateOptions[ScreenController.currentState].length : selectedIndex) - 1);
        }
        if (Engine.selectPressed) {
            enterState(stateOptions[ScreenController.currentState][selectedIndex]);
        }
        if (Engine.cancelPressed) {
            byte target;
            // A back target of 0 or more wins; otherwise cancel confirms the highlighted entry
            // just as select does.
            if (stateNext[ScreenController.currentState] >= 0) {
                target = stateNext[ScreenController.currentState];
            }
            else {
                target = stateOptions[ScreenController.currentState][selectedIndex];
            }
            enterState(target);
        }
    }
    
    /**
     * Frees each sheet whose stateInputMask row does not list the new state. The numbers passed to
     * isOptionAllowed are row indices, not field positions. Aliases are cleared together with
     * their owners: listSprite with Level.blockSprites, bannerSprite with Level.coinSprites and
     * logoSprite with Player2.sprite, so no field is left holding a released sheet.
     */
    public static void unloadUnusedResources(final int state) {
        if (Level.blockSprites != null && !isOptionAllowed(0, state)) {
            Level.blockSprites = null;
            ScreenController.listSprite = null;
        }
        if (Level.coinSprites != null && !isOptionAllowed(1, state)) {
            Level.coinSprites = null;
            ScreenController.bannerSprite = Level.coinSprites;
        }
        if (Level.enemySprites != null && !isOptionAllowed(2, state)) {
            Level.enemySprites = null;
        }
        if (ScreenController.menuSprite != null && !isOptionAllowed(3, state)) {
            ScreenController.menuSprite = null;
        }
        if (ScreenController.arrowSprite != null && !isOptionAllowed(7, state)) {
            ScreenController.arrowSprite = null;
        }
        if (ScreenController.titleSprite != null && !isOptionAllowed(8, state)) {
            ScreenController.titleSprite = null;
        }
        if (ScreenController.backgroundSprite != null && !isOptionAllowed(9, state)) {
            ScreenController.backgroundSprite = null;
        }
        if (ScreenController.logoSprite != null && !isOptionAllowed(12, state)) {
            Player2.sprite = null;
            ScreenController.logoSprite = Player2.sprite;
        }
        if (ScreenController.splashImage != null && !isOptionAllowed(13, state)) {
            ScreenController.splashImage = null;
        }
        if (ScreenController.finalImage != null && !isOptionAllowed(15, state)) {
            ScreenController.finalImage = null;
        }
        if (ScreenController.startImage != null && !isOptionAllowed(16, state)) {
            ScreenController.startImage = null;
        }
        if (Level.maskSprites != null && !isOptionAllowed(17, state)) {
            Level.maskSprites = null;
        }
    }
    
    /**
     * Loads each sheet the new state lists that is not already present, reading the bytes through
     * ResourceCache. The inner try only covers the two header images and the mask sheet, so a
     * failure there is printed and loading goes on with the logo and the splash image. A failure
     * anywhere else skips the loads that follow it.
     */
    private static void loadResources(int state) {
        try {
            if (Level.blockSprites == null && isOptionAllowed(0, state)) {
                Level.blockSprites = new Animation(ResourceCache.getInstance().getBytes("obj0.aej"), 0);
            }
            // Re-aliased on every call, so the alias follows Level.blockSprites even when nothing
            // was loaded.
            ScreenController.listSprite = Level.blockSprites;
            if (Level.coinSprites == null && isOptionAllowed(1, state)) {
                Level.coinSprites = new Animation(ResourceCache.getInstance().getBytes("obj2.aej"), 0);
            }
            ScreenController.bannerSprite = Level.coinSprites;
            if (Level.enemySprites == null && isOptionAllowed(2, state)) {
                Level.enemySprites = new Animation(ResourceCache.getInstance().getBytes("en.aej"), 0);
            }
            if (ScreenController.menuSprite == null && isOptionAllowed(3, state)) {
                ScreenController.menuSprite = new Animation(ResourceCache.getInstance().getBytes("obj8.aej"), 0);
            }
            if (ScreenController.arrowSprite == null && isOptionAllowed(7, state)) {
                ScreenController.arrowSprite = new Animation(ResourceCache.getInstance().getBytes("obj7.aej"), 0);
            }
            if (ScreenController.titleSprite == null && isOptionAllowed(8, state)) {
                ScreenController.titleSprite = new Animation(ResourceCache.getInstance().getBytes("ts5.aej"), 0);
            }
            if (ScreenController.backgroundSprite == null && isOptionAllowed(9, state)) {
                ScreenController.backgroundSprite = new Animation(ResourceCache.getInstance().getBytes("obj10.aej"), 0);
            }
            // Listing the state under row 10 restarts loadStage from 0 each time such a state is
            // entered.
            if (isOptionAllowed(10, state)) {
                ScreenController.loadStage = 0;
            }
            // Called unconditionally, because loadMapData returns at once once the map points are
            // in memory.
            loadMapData();
            try {
                if (ScreenController.finalImage == null && isOptionAllowed(15, state)) {
                    ScreenController.finalImage = ResourceCache.getInstance().getImage("Final.png").image;
                }
                if (ScreenController.startImage == null && isOptionAllowed(16, state)) {
                    ScreenController.startImage = ResourceCache.getInstance().getImage("Inicio.png").image;
                }
                if (Level.maskSprites == null && isOptionAllowed(17, state)) {
                    Level.maskSprites = new Animation(ResourceCache.getInstance().getBytes("mask.aej"), 0);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            if (ScreenController.logoSprite == null && isOptionAllowed(12, state)) {
                // The logo sheet comes from Player2, which loads it into its own field; this class
                // only keeps a reference to it.
                Player2.loadSprite();
                ScreenController.logoSprite = Player2.sprite;
            }
            if (ScreenController.splashImage == null && isOptionAllowed(13, state)) {
                ScreenController.splashImage = ResourceCache.getInstance().getImage("splash.png").image;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("loading");
        }
    }
    
    /**
     * Picks the label that is on show (the highlighted option's when the row has several entries,
     * otherwise the state's own), measures it and moves the marquee left by 200 units per tick.
     * When the position reaches 0 or less it jumps forward by one period, (textLength +
     * charSpacing) << 8: a label 90 pixels wide with a spacing of 10 adds 25600.
     */
    private static void updateTextScroll() {
        int option;
        if (stateOptions[ScreenController.currentState] != null && stateOptions[ScreenController.currentState].length != 1) {
            option = stateOptions[ScreenController.currentState][selectedIndex];
        }
        else {
            option = ScreenController.currentState;
        }
        final int textIndex = 28 + ScreenController.stateTextOffsets[option];
        textLength = Engine.titleFont.stringWidth(Engine.strings[textIndex].toCharArray());
        if ((scrollX -= 200) <= 0) {
            scrollX += textLength + ScreenController.charSpacing << 8;
        }
    }
    
    /**
     * Moves the map cursor. Right wraps at levelCount but never passes Player2.levelIndex, so with
     * Player2.levelIndex 4 the cursor stays at 4. Left below 0 wraps to the last level only when
     * Player2.levelIndex is levelCount - 1; otherwise it stays at 0.
     */
    private static void handleLevelNavigation() {
        if (Engine.rightPressed) {
            levelIndex = (levelIndex + 1) % levelCount;
            if (levelIndex > Player2.levelIndex) {
                levelIndex = Player2.levelIndex;
            }
        }
        if (Engine.leftPressed) {
            if (--levelIndex < 0) {
                levelIndex = ((Player2.levelIndex == levelCount - 1) ? Player2.levelIndex : 0);
            }
        }
    }
    
    /**
     * States without their own case get the splash image with the bottom option bar, which also
     * covers the main menu.
     */
    public static void drawState(final Graphics graphics) {
        switch (ScreenController.currentState) {
            case 15: {
                drawLevelMap(graphics);
                return;
            }
            case 16: {
                drawStartScreen(graphics);
                return;
            }
            case 17: {
                drawLoadingScreen(graphics);
                drawProgressBar(graphics);
                return;
            }
            case 20: {
                drawScene(graphics);
                return;
            }
            case 21: {
                drawMainMenu(graphics);
                return;
            }
            case 22: {
                drawLanguageMenu(graphics);
                return;
            }
            case 28: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                // Anchor 3 is the horizontal and vertical centre, so the splash image is centred
                // on the 128-pixel screen.
                graphics.drawImage(ScreenController.splashImage, 64, 64, 3);
                Engine.titleFont.drawString(graphics, Engine.strings[23], 16, 96, 96, 32, 3);
                return;
            }
            case 56: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                return;
            }
            default: {
                drawSplash(graphics);
                drawOptionsMenu(graphics, panelHeight);
                return;
            }
        }
    }
    
    /**
     * Animates a 15-pixel slider sweeping back and forth inside a 64-pixel bar. Elapsed
     * milliseconds are scaled by 10 and capped at 3840, so a long pause moves the slider at most
     * 15 pixels.
     */
    public static void drawProgressBar(final Graphics graphics) {
        if (lastFrameTime == 0L) {
            lastFrameTime = System.currentTimeMillis();
        }
        int offset;
        if ((offset = (int)(System.currentTimeMillis() - lastFrameTime) * 10) > 3840) {
            offset = 3840;
        }
        lastFrameTime = System.currentTimeMillis();
        wobbleTime += offset;
        // 25088 is 98 pixels in fixed point; pixel positions 49 to 97 are mirrored back to 49 down
        // to 1, so the slider's right edge never passes the bar's right edge at x 96.
        wobbleTime %= 25088;
        if ((offset = wobbleTime >> 8) >= 49) {
            offset = 49 - (offset - 49);
        }
        graphics.setColor(-11849646);
        graphics.fillRect(32, 96, 64, 7);
        graphics.setColor(0);
        graphics.drawRect(32, 96, 64, 7);
        graphics.setColor(-256);
        graphics.fillRect(32 + offset, 97, 15, 5);
        graphics.setColor(0);
        graphics.drawRect(32 + offset, 97, 15, 5);
    }
    
    /**
     * Draws the bottom option bar: the frame, the corner arrows the state allows, the label, and
     * selection arrows on both sides of it. A label wider than dialogWidth is drawn twice, one
     * period apart, inside a centred clip so that the scroll wraps without a gap.
     */
    private static void drawOptionsMenu(final Graphics graphics, final int panelHeight) {
        final int barY = 128 - ScreenController.arrowSprite.getFrameHeight(0) - 1 - 1 - ScreenController.arrowSprite.getFrameHeight(2) - 6 - 1;
        final int labelOffsetY = ScreenController.arrowSprite.getFrameHeight(2) - Engine.titleFont.height >> 1;
        ScreenController.dialogWidth = 128 - ScreenController.arrowSprite.getFrameWidth(2) * 2 + 4;
        graphics.setColor(-4641044);
        graphics.fillRect(0, barY, 128, ScreenController.arrowSprite.getFrameHeight(2) + 6);
        graphics.setColor(-16777216);
        graphics.drawRect(-1, barY, 129, ScreenController.arrowSprite.getFrameHeight(2) + 6 - 1);
        graphics.setColor(-1);
        graphics.drawRect(-1, barY - 1, 129, ScreenController.arrowSprite.getFrameHeight(2) + 6 + 1);
        if (ScreenController.upArrowVisible) {
            ScreenController.arrowSprite.draw(graphics, 0, 1, 128 - ScreenController.arrowSprite.getFrameHeight(0) - 1, (byte)0);
        }
        if (ScreenController.downArrowVisible) {
            ScreenController.arrowSprite.draw(graphics, 6, 128 - ScreenController.arrowSprite.getFrameWidth(0) - 1, 128 - ScreenController.arrowSprite.getFrameHeight(0) - 1, (byte)0);
        }
        int option;
        if (stateOptions[ScreenController.currentState] != null && stateOptions[ScreenController.currentState].length != 1) {
            option = stateOptions[ScreenController.currentState][selectedIndex];
        }
        else {
            option = ScreenController.currentState;
        }
        final int labelY = barY + labelOffsetY + 3;
        // The level select shows strings[25] with the 1-based level number instead of a table
        // label.
        final String label = (ScreenController.currentState == 16) ? new StringBuffer().append(Engine.strings[25]).append(" ").append(levelIndex + 1).toString() : Engine.strings[28 + ScreenController.stateTextOffsets[option]];
        int labelWidth;
        if ((labelWidth = Engine.titleFont.stringWidth(label.toCharArray())) > ScreenController.dialogWidth) {
            graphics.setClip(128 - ScreenController.dialogWidth >> 1, 0, ScreenController.dialogWidth, 128);
            Engine.titleFont.drawString(graphics, label, scrollX >> 8, labelY, 16);
            Engine.titleFont.drawString(graphics, label, (scrollX >> 8) - labelWidth - ScreenController.charSpacing, labelY, 16);
            // A scrolling label is treated as dialogWidth wide so that the side arrows sit at the
            // edges of the clip.
            labelWidth = ScreenController.dialogWidth;
        }
        else {
            graphics.setClip(0, 0, 128, 128);
            Engine.titleFont.drawString(graphics, label, 0, labelY, 128, 128 - panelHeight - ScreenController.arrowSprite.getFrameHeight(2), 17);
        }
        graphics.setClip(0, 0, 128, 128);
        // The right arrow is the same frame drawn with the flip flag: with a label 60 pixels wide
        // and a frame 6 wide, the left arrow sits at x 23 and the right one at x 99.
        ScreenController.arrowSprite.draw(graphics, 2, (128 - labelWidth >> 1) - ScreenController.arrowSprite.getFrameWidth(2) - 5, barY + 3, (byte)0);
        ScreenController.arrowSprite.draw(graphics, 2, (128 + labelWidth >> 1) + 5, barY + 3, (byte)1);
    }
    
    private static void drawSplash(final Graphics graphics) {
        graphics.drawImage(ScreenController.splashImage, 64, 64, 3);
    }
    
    /**
     * Draws the loading screen: the title string, the animated player frame near the centre and
     * the title sheet's frame 0 twice, the second copy flipped, so that the pair is centred.
     */
    private static void drawLoadingScreen(final Graphics graphics) {
        graphics.setColor(-4641044);
        graphics.fillRect(0, 0, 128, 128);
        Engine.titleFont.drawString(graphics, Engine.strings[24], 0, 0, 128, 32, 3);
        // Works out to about 64: a player height of 20 gives 54 + 10 = 64, and 21 gives 53 + 10 =
        // 63.
        final int playerX = (128 - Player2.playerHeight >> 1) + (Player2.playerHeight >> 1);
        final int playerY = (128 - ScreenController.titleSprite.getFrameHeight(0) - Player2.bodyHeight >> 1) + Player2.bodyHeight;
        ScreenController.logoSprite.draw(graphics, 4, System.currentTimeMillis(), playerX, playerY, (byte)0);
        final int tileX = 128 - ScreenController.titleSprite.getFrameWidth(0) * 2 >> 1;
        final int tileY = (128 - ScreenController.titleSprite.getFrameHeight(0) - Player2.bodyHeight >> 1) + Player2.bodyHeight;
        ScreenController.titleSprite.draw(graphics, 0, tileX, tileY, (byte)0);
        ScreenController.titleSprite.draw(graphics, 0, tileX + ScreenController.titleSprite.getFrameWidth(0), tileY, (byte)1);
    }
    
    // Reads the map node positions: per entry two coordinate bytes are kept and two bytes skipped.
    private static void loadMapData() {
        // Reads the map only once; a failure partway through leaves the array partly filled, and
        // later calls do not read it again.
        if (ScreenController.mapData != null) {
            return;
        }
        try {
            final byte[] bytes = ResourceCache.getInstance().getBytes("map.gmapper");
            final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            final DataInputStream dataInputStream = new DataInputStream(in);
            final byte count;
            // A negative count byte makes the allocation throw, and the empty catch then leaves
            // mapData null.
            ScreenController.mapData = new byte[(count = dataInputStream.readByte()) * 2];
            for (int i = 0; i < count; ++i) {
                ScreenController.mapData[i * 2 + 0] = dataInputStream.readByte();
                ScreenController.mapData[i * 2 + 1] = dataInputStream.readByte();
                dataInputStream.readByte();
                dataInputStream.readByte();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * The level select screen draws the background sheet, the level nodes and the counters, and
     * ends with the option bar.
     */
    private static void drawStartScreen(final Graphics graphics) {
        graphics.setColor(-12366058);
        graphics.fillRect(0, 0, 128, 128);
        ScreenController.backgroundSprite.draw(graphics, 0, 0L, 64, 64, (byte)0);
        drawLevelNodes(graphics);
        drawLevelSelect(graphics);
    }
    
    /**
     * Draws the lives counter at the top left, Player2.pendingGoal right-aligned, and the current
     * level's item count against Player2.maxHits centred with its icon.
     */
    private static void drawLevelSelect(final Graphics graphics) {
        Level.blockSprites.draw(graphics, 8, 4, 4, (byte)0);
        Engine.titleFont.drawString(graphics, new StringBuffer().append("x").append(Player2.livesLeft).toString(), 4 + Level.blockSprites.getFrameWidth(8) + 4, (Level.blockSprites.getFrameHeight(8) - Engine.titleFont.height >> 1) + 4, 20);
        Engine.bodyFont.drawString(graphics, new StringBuffer().append("").append(Player2.pendingGoal).toString(), 0, 4, 124, 128, 24);
        final int stringWidth = Engine.titleFont.stringWidth(new StringBuffer().append(Player2.countItemsAt(levelIndex)).append("-").append(Player2.maxHits).toString().toCharArray());
        ScreenController.listSprite.draw(graphics, 7, 128 - ScreenController.listSprite.getFrameWidth(7) - stringWidth >> 1, 3, (byte)0);
        Engine.titleFont.drawString(graphics, new StringBuffer().append(Player2.countItemsAt(levelIndex)).append("-").append(Player2.maxHits).toString(), (128 - stringWidth + ScreenController.listSprite.getFrameWidth(7) >> 1) + 4, (Engine.titleFont.height >> 1) + 3, 20);
        // Both arrows are forced on here on every frame, whatever enterState set.
        downArrowVisible = true;
        upArrowVisible = true;
        drawOptionsMenu(graphics, panelHeight);
    }
    
    /**
     * Plots a dot on the map for each level. The map points are spread over the levels so that
     * earlier levels take the earlier points.
     */
    private static void drawLevelNodes(final Graphics graphics) {
        final int mapX = 128 - ScreenController.backgroundSprite.getFrameWidth(0) >> 1;
        final int mapY = 128 - ScreenController.backgroundSprite.getFrameHeight(0) >> 1;
        graphics.setColor(-65536);
        int level = 0;
        // Spreads the level nodes evenly over the available map points.
        for (int i = 0; i < ScreenController.mapData.length >> 1 && level < levelCount; i += ((ScreenController.mapData.length >> 1) - i) / (levelCount - level), ++level) {
            // Three fill colours: one for levels above Player2.levelIndex, one for levels where
            // countItemsAt returns 3, and one for the rest.
            if (level > Player2.levelIndex) {
                graphics.setColor(-65536);
            }
            else if (Player2.countItemsAt(level) == 3) {
                graphics.setColor(-16711936);
            }
            else {
                graphics.setColor(-256);
            }
            // The 5-pixel dot sits with its top 5 pixels above the point, and a circle outline
            // drawn after the fill frames it.
            graphics.fillArc(mapX + (ScreenController.mapData[i * 2 + 0] & 0xFF) + 0 - 2, mapY + (ScreenController.mapData[i * 2 + 1] & 0xFF) + 0 - 5, 5, 5, 0, 360);
            graphics.setColor(-16777216);
            graphics.drawArc(mapX + (ScreenController.mapData[i * 2 + 0] & 0xFF) + 0 - 2, mapY + (ScreenController.mapData[i * 2 + 1] & 0xFF) + 0 - 5, 5, 5, 0, 360);
            if (level == levelIndex) {
                ScreenController.arrowSprite.draw(graphics, 3, mapX + (ScreenController.mapData[i * 2 + 0] & 0xFF & 0xFF) - (ScreenController.arrowSprite.getFrameWidth(3) >> 1) + 0, mapY + (ScreenController.mapData[i * 2 + 1] & 0xFF) + (ScreenController.arrowSprite.getFrameHeight(3) >> 1) + 0 - 5, (byte)0);
            }
        }
    }
    
    private static void drawMainMenu(final Graphics graphics) {
        graphics.setColor(-4641044);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(-10743706);
        graphics.fillRect(0, 0, 128, 32);
        graphics.fillRect(0, 112, 128, 16);
        graphics.setColor(0);
        graphics.fillRect(0, 32, 128, 2);
        graphics.fillRect(0, 112, 128, 2);
        Engine.titleFont.drawString(graphics, Engine.strings[26], 0, 0, 128, 32, 3);
        Engine.titleFont.drawString(graphics, Engine.strings[71], 4, 128 - Engine.titleFont.height - 4, 20);
        Engine.titleFont.drawString(graphics, Engine.strings[72], 124, 128 - Engine.titleFont.height - 4, 24);
        ScreenController.listSprite.draw(graphics, 1, Engine.menuImage, 64 - ScreenController.listSprite.getOffsetX(0), 64 + ScreenController.bannerSprite.getFrameHeight(1), (byte)0);
    }
    
    /**
     * Draws the language list. The prompt appears in the language of the highlighted row, and the
     * row names are strings[43 + languageOrder[row]], since stateTextOffsets[23] is 15. Every row
     * starts at the same x, centred on the width of strings[43], and the selection arrow is drawn
     * flipped to the left of the highlighted row.
     */
    private static void drawLanguageMenu(final Graphics graphics) {
        final String[] prompts = { "SELECCIONE IDIOMA:", "CHOOSE YOUR LANGUAGE:", "SCEGLIERE LA SUA LINGUA:", "CHOISIR VOTRE LANGUE:", "W\u00ef\u00bf\u00bdHLEN SIE IHRE SPRACHE:" };
        final int textX = 128 - Engine.titleFont.stringWidth(Engine.strings[28 + ScreenController.stateTextOffsets[23]].toCharArray()) - ScreenController.arrowSprite.getFrameWidth(2) - 3 >> 1;
        graphics.setColor(-4641044);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(-10743706);
        graphics.fillRect(0, 0, 128, 32);
        graphics.fillRect(0, 112, 128, 16);
        graphics.setColor(0);
        graphics.fillRect(0, 32, 128, 2);
        graphics.fillRect(0, 112, 128, 2);
        Engine.titleFont.drawString(graphics, prompts[ScreenController.languageOrder[selectedIndex]], 0, 0, 128, 32, 3);
        // Each row takes four font spacings plus the font height, and 15 more pixels are added to
        // the list height before it is centred.
        final int listHeight = stateOptions[ScreenController.currentState].length * (Engine.titleFont.spacing * 4 + Engine.titleFont.height) + 15;
        int listY = 32 - ScreenController.arrowSprite.getFrameHeight(1) + (128 - listHeight) >> 1;
        listY += 8;
        for (int i = 0; i < stateOptions[ScreenController.currentState].length; ++i) {
            Engine.titleFont.drawString(graphics, Engine.strings[28 + ScreenController.stateTextOffsets[23] + ScreenController.languageOrder[i]], textX, listY + i * (Engine.titleFont.spacing * 4 + Engine.titleFont.height), 128, 100, 20);
        }
        ScreenController.arrowSprite.draw(graphics, 0, 4, 128 - ScreenController.arrowSprite.getFrameHeight(0) - 4, (byte)0);
        ScreenController.arrowSprite.draw(graphics, 2, textX - ScreenController.arrowSprite.getFrameWidth(2) - 3, listY + selectedIndex * (Engine.titleFont.spacing * 4 + Engine.titleFont.height) + (Engine.bodyFont.height - ScreenController.arrowSprite.getFrameHeight(2) >> 1), (byte)1);
    }
    
    /**
     * Linear membership test: is state listed for resource.
     */
    private static boolean isOptionAllowed(final int resource, final int state) {
        for (int i = 0; i < ScreenController.stateInputMask[resource].length; ++i) {
            if (ScreenController.stateInputMask[resource][i] == state) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Offers to upload the pending score: a confirmation dialog, then an alias with at least 3
     * characters, then the score request, and finally the ranking list. Declining or failing at
     * any step returns quietly.
     */
    public static void promptRegistration() {
        // Prompts only when there is a pending score and the ranking is enabled.
        if (Player2.pendingGoal == 0 || !NetworkClient.rankingEnabled) {
            return;
        }
        Engine.dialog = new ScrollMenu(1, Engine.strings[55].toCharArray());
        if (Engine.dialog.runModal() < 0) {
            Engine.dialog = null;
            return;
        }
        Engine.dialog = null;
        final StringBuffer sb = new StringBuffer("");
        if (!fetchAlias(sb)) {
            return;
        }
        // fetchRecords clears the pending score on success, so the prompt does not come back for
        // the same score.
        if (!fetchRecords(sb)) {
            return;
        }
        ScrollMenu.heightPercent = 95;
        ScrollMenu.widthPercent = 95;
        Engine.dialog = new ScrollMenu(5, "".toCharArray());
        Engine.dialog.runModal();
        Engine.dialog = null;
        ScrollMenu.heightPercent = 80;
        ScrollMenu.widthPercent = 80;
    }
    
    /**
     * Builds a binary payload (a 2-byte id number, the id's hex bytes, the bytes 5 and 1, and the
     * int 1001), encrypts it in 8-byte blocks and passes it as uppercase hex in the dat parameter
     * of the URL built by NetworkClient.buildUrl(1). An id with two hex bytes gives 10 bytes,
     * which pad to 16 and yield 32 hex characters.
     */
    private static void openWebRequest() {
        try {
            // The first three characters of the id are read as a decimal number and the rest as
            // hex bytes; a shorter or non-numeric id throws, and the catch below then returns to
            // the main menu.
            final int idNumber = Integer.parseInt(NetworkClient.zedId.substring(0, 3));
            final byte[] idBytes = hexToBytes(NetworkClient.zedId.substring(3));
            final ByteArrayOutputStream out;
            final DataOutputStream dataOutputStream = new DataOutputStream(out = new ByteArrayOutputStream());
            dataOutputStream.writeShort(idNumber);
            dataOutputStream.write(idBytes);
            dataOutputStream.write(5);
            dataOutputStream.write(1);
            dataOutputStream.writeInt(1001);
            final String hex = bytesToHex(encryptPadded(out.toByteArray()), false);
            NeenyaMIDlet.instance.platformRequest(new StringBuffer().append(NetworkClient.buildUrl(1)).append("?dat=").append(hex).toString());
            // Only reached when the platform request did not throw; on failure the controller
            // goes back to the main menu.
            enterState(7);
        }
        catch (Exception ex) {
            enterState(0);
        }
    }
    
    /**
     * Converts each pair of hex digits into one byte; an odd last character is ignored, and a
     * non-hex pair throws NumberFormatException.
     */
    private static byte[] hexToBytes(final String s) {
        final byte[] array = new byte[s.length() / 2];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (byte)Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return array;
    }
    
    /**
     * Encrypts the zero-padded data block by block with xteaBlock and returns a new array as long
     * as the padded data.
     */
    private static byte[] encryptPadded(final byte[] data) {
        // Rounds the length up to whole 8-byte blocks: 13 bytes give blockCount = 2 and a 16-byte
        // buffer whose last 3 bytes stay zero. An empty input gives blockCount = 0 and an empty
        // result.
        int blockCount = data.length / 8;
        if (data.length % 8 > 0) {
            ++blockCount;
        }
        final byte[] padded = new byte[blockCount * 8];
        final byte[] encrypted = new byte[padded.length];
        System.arraycopy(data, 0, padded, 0, data.length);
        for (int i = 0; i < blockCount; ++i) {
            System.arraycopy(xteaBlock(padded, i * 8, false), 0, encrypted, i * 8, 8);
        }
        return encrypted;
    }
    
    // XTEA over one 8-byte little-endian block; decrypts when the flag is set.
    private static byte[] xteaBlock(final byte[] data, int offset, final boolean decrypt) {
        // Builds two little-endian words; the top byte needs no mask, because shifting it left by
        // 24 discards its sign-extension bits.
        int v0 = (data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8 | (data[offset++] & 0xFF) << 16 | data[offset++] << 24;
        int v1 = (data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8 | (data[offset++] & 0xFF) << 16 | data[offset] << 24;
        if (!decrypt) {
            int rounds = 32;
            int sum = 0;
            while (rounds-- > 0) {
                // Encrypt rounds: the sum starts at 0 and falls by 1640531527 each round, which
                // is the same as adding 0x9E3779B9 mod 2^32; the first half-round uses the low two
                // bits of the sum as key index, the second uses bits 11-12.
                v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + ScreenController.xteaKey[sum & 0x3];
                sum -= 1640531527;
                v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + ScreenController.xteaKey[sum >> 11 & 0x3];
            }
        }
        else {
            int rounds = 32;
            // This is 32 times the round constant modulo 2^32, the sum the encrypt loop finishes
            // with, so the decrypt loop can undo the rounds in reverse order.
            int sum = -957401312;
            while (rounds-- > 0) {
                v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + ScreenController.xteaKey[sum >> 11 & 0x3];
                sum += 1640531527;
                v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + ScreenController.xteaKey[sum & 0x3];
            }
        }
        final byte[] result = new byte[8];
        // The words go back out little-endian, with unsigned shifts so that no sign bits leak into
        // the higher bytes.
        result[0] = (byte)v0;
        result[1] = (byte)(v0 >>> 8);
        result[2] = (byte)(v0 >>> 16);
        result[3] = (byte)(v0 >>> 24);
        result[4] = (byte)v1;
        result[5] = (byte)(v1 >>> 8);
        result[6] = (byte)(v1 >>> 16);
        result[7] = (byte)(v1 >>> 24);
        return result;
    }
    
    /**
     * Writes two digits per byte, padding values below 16 with a leading '0' so that 10 becomes
     * "0A"; with spaced set, a space follows every byte, including the last.
     */
    private static String bytesToHex(final byte[] bytes, final boolean spaced) {
        final StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; ++i) {
            final int value = bytes[i] & 0xFF;
            if (value < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(value));
            if (spaced) {
                sb.append(' ');
            }
        }
        return sb.toString().toUpperCase();
    }
    
    /**
     * Stores the alias as exactly 8 chars (16 bytes) under the record "aliasn": longer aliases are
     * cut and shorter ones padded with zero chars, so "AB" is followed by six of them.
     */
    private static void saveAlias(final String alias) {
        try {
            final char[] chars = new char[8];
            for (int i = 0; i < alias.length() && i < chars.length; ++i) {
                chars[i] = alias.charAt(i);
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream data = new DataOutputStream(out);
            for (int j = 0; j < chars.length; ++j) {
                data.writeChar(chars[j]);
            }
            NetworkClient.saveRecord("aliasn", out);
            data.close();
            out.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private static String loadAlias() {
        final char[] chars = new char[8];
        try {
            final DataInputStream record;
            if ((record = NetworkClient.loadRecord("aliasn")) == null) {
                return null;
            }
            // Reads the fixed 8 chars written by saveAlias; a short record throws and yields null.
            // The padding zero chars are cut off, so an alias saved empty loads as "".
            for (int i = 0; i < chars.length; ++i) {
                chars[i] = record.readChar();
            }
        }
        catch (Exception ex) {
            return null;
        }
        // trim removes the zero chars along with spaces, since both are at or below ' '.
        return new String(chars).trim();
    }
    
    /**
     * Asks for an alias in an input dialog and, if one is given, registers it with
     * sendAliasRequest. The result is aliasRegistered as it stands after the request; a cancelled
     * or empty entry returns false without a request.
     */
    private static boolean registerAlias(final StringBuffer sb) {
        System.out.println("registeralias");
        Engine.dialog = new ScrollMenu(4, new StringBuffer().append(ScreenController.messageTable[5]).append("\n........").toString().toCharArray());
        final int choice = Engine.dialog.runModal();
        // The typed text must be read before the dialog reference is dropped.
        ScreenController.aliasName = Engine.dialog.resultText;
        Engine.dialog = null;
        System.out.println("sali");
        if (choice < 0) {
            return false;
        }
        if (!ScreenController.aliasName.equals("")) {
            System.out.println("crea alias");
            sendAliasRequest(sb);
            if (ScreenController.aliasRegistered) {
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }
    
    /**
     * The score request body: two ints, a long holding frameCounter divided by 1000, and the byte
     * 10, which is 17 bytes in all.
     */
    private static void writeRequestHeader(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(Player2.pendingGoal);
        dataOutputStream.writeInt(Player2.levelIndex);
        dataOutputStream.writeLong(Player2.frameCounter / 1000L);
        dataOutputStream.writeByte(10);
    }
    
    private static void clearAliasState() {
        // A pending goal of 0 makes promptRegistration return at once, so this marks the score as
        // sent.
        Player2.pendingGoal = 0;
        Player2.frameCounter = 0L;
    }
    
    /**
     * Parses a ranking reply. After the count byte and the position, each entry holds a string
     * read by NetworkClient.readString, 3 raw key bytes and two ints. The string is read from the
     * raw response and the rest through the DataInputStream; DataInputStream does not buffer, so
     * both read the same stream in order. A negative count byte makes the array allocation throw,
     * and the exception reaches the caller's catch.
     */
    private static void readAliasRecords(final DataInputStream dataInputStream, final NetworkClient networkClient) throws IOException {
        final byte count;
        // A count byte of 0 clears the record list. Otherwise the int that follows is the player's
        // own 1-based position, kept here as 0-based in position.
        if ((count = dataInputStream.readByte()) == 0) {
            ScreenController.aliasRecords = null;
            return;
        }
        final int position = dataInputStream.readInt() - 1;
        ScreenController.aliasRecords = new RecordEntry[count];
        for (int i = 0; i < ScreenController.aliasRecords.length; ++i) {
            (ScreenController.aliasRecords[i] = new RecordEntry()).resourceId = i + 1;
            ScreenController.aliasRecords[i].data = NetworkClient.readString(networkClient.response);
            final byte[] key = new byte[3];
            dataInputStream.read(key);
            ScreenController.aliasRecords[i].key = new String(key);
            ScreenController.aliasRecords[i].offset = dataInputStream.readInt();
            ScreenController.aliasRecords[i].size = dataInputStream.readInt();
            // Flags the entry whose 1-based number equals the player's own position.
            if (ScreenController.aliasRecords[i].resourceId - 1 == position) {
                ScreenController.aliasRecords[i].loaded = true;
            }
        }
        // When the player's position lies beyond the listed entries, one extra slot is added: the
        // last listed entry takes the player's position and is moved into the new slot, and its
        // old slot gets resourceId -1. For example with 5 entries and position 9, position is 8 and
        // the list grows to 6 entries.
        if (position < count) {
            return;
        }
        final RecordEntry[] aliasRecords = new RecordEntry[count + 1];
        ScreenController.aliasRecords[count - 1].resourceId = position + 1;
        ScreenController.aliasRecords[count - 1].loaded = true;
        for (int i = 0; i < ScreenController.aliasRecords.length; ++i) {
            aliasRecords[i] = ScreenController.aliasRecords[i];
        }
        ScreenController.aliasRecords = aliasRecords;
        aliasRecords[aliasRecords.length - 1] = new RecordEntry();
        aliasRecords[aliasRecords.length - 1].data = aliasRecords[aliasRecords.length - 2].data;
        aliasRecords[aliasRecords.length - 1].offset = aliasRecords[aliasRecords.length - 2].offset;
        aliasRecords[aliasRecords.length - 1].loaded = aliasRecords[aliasRecords.length - 2].loaded;
        aliasRecords[aliasRecords.length - 1].size = aliasRecords[aliasRecords.length - 2].size;
        aliasRecords[aliasRecords.length - 1].key = aliasRecords[aliasRecords.length - 2].key;
        aliasRecords[aliasRecords.length - 1].resourceId = aliasRecords[aliasRecords.length - 2].resourceId;
        aliasRecords[aliasRecords.length - 2].resourceId = -1;
    }
    
    /**
     * Sends the requestType byte followed by 10; values other than 1 or 2 only print a message and
     * are sent anyway.
     */
    private static void writeRequestType(final DataOutputStream dataOutputStream) throws IOException {
        switch (ScreenController.requestType) {
            case 1:
            case 2: {
                break;
            }
            default: {
                System.out.println("NO PUEDES HACER ESTE TIPO DE PETICION EN ESTE JUEGO");
                break;
            }
        }
        dataOutputStream.writeByte(ScreenController.requestType);
        dataOutputStream.writeByte(10);
    }
    
    /**
     * Finds the player's alias and appends it to sb, returning true only if sb ends up holding at
     * least 3 characters. The alias comes from the zedalias application property, which is then
     * saved, or else from the stored record. With neither, the player is asked whether to go
     * online; the request loop then runs until handleResponse returns true, or hands over to
     * registerAlias when the status is 0.
     */
    private static boolean fetchAlias(final StringBuffer sb) {
        String alias;
        if ((alias = NeenyaMIDlet.instance.getAppProperty("zedalias")) == null) {
            alias = loadAlias();
        }
        else {
            saveAlias(alias);
        }
        if (alias != null) {
            sb.append(alias);
        }
        if (sb.toString().equals("")) {
            Engine.dialog = new ScrollMenu(1, ScreenController.messageTable[2].toCharArray());
            final int choice = Engine.dialog.runModal();
            Engine.dialog = null;
            if (choice < 0) {
                return false;
            }
            try {
                boolean done = false;
                while (!done) {
                    final NetworkClient networkClient = new NetworkClient(3, new ByteArrayOutputStream());
                    final Thread thread = new Thread(networkClient);
                    thread.start();
                    // The modal dialog is given the worker thread, and the status is read only
                    // after the dialog returns.
                    Engine.dialog = new ScrollMenu(3, ScreenController.messageTable[8].toCharArray(), thread);
                    Engine.dialog.runModal();
                    Engine.dialog = null;
                    if (networkClient.status == 0) {
                        // The partial alias is dropped so that registerAlias can fill sb from
                        // scratch, and the connection is closed before that second exchange
                        // starts.
                        sb.delete(0, sb.length());
                        if (networkClient.response != null) {
                            networkClient.response.close();
                        }
                        if (networkClient.connection != null) {
                            networkClient.connection.close();
                        }
                        System.gc();
                        return registerAlias(sb);
                    }
                    done = handleResponse(sb, networkClient);
                    if (networkClient.response != null) {
                        networkClient.response.close();
                    }
                    if (networkClient.connection != null) {
                        networkClient.connection.close();
                    }
                    System.gc();
                }
            }
            catch (Exception ex) {
                Engine.dialog = new ScrollMenu(0, new StringBuffer().append("-6: ").append(ScreenController.messageTable[7]).toString().toCharArray());
                Engine.dialog.runModal();
                Engine.dialog = null;
            }
        }
        // A 2-character alias such as "AB" counts as no alias.
        if (sb.length() < 3) {
            return false;
        }
        return true;
    }
    
    /**
     * Sends aliasName to register it, retrying while handleResponse asks to; on status 0 the alias
     * becomes sb, is marked registered and is saved. Any exception shows the error dialog and ends
     * the loop.
     */
    private static void sendAliasRequest(final StringBuffer sb) {
        try {
            boolean done = false;
            while (!done) {
                final NetworkClient networkClient = new NetworkClient(2, new ByteArrayOutputStream());
                final Thread thread = new Thread(networkClient);
                // The request body is written before the thread starts, so the worker sees it
                // complete.
                networkClient.request.write(ScreenController.aliasName.getBytes());
                thread.start();
                Engine.dialog = new ScrollMenu(3, ScreenController.messageTable[6].toCharArray(), thread);
                Engine.dialog.runModal();
                Engine.dialog = null;
                if (networkClient.status == 0) {
                    sb.delete(0, sb.length());
                    sb.insert(0, ScreenController.aliasName);
                    ScreenController.aliasRegistered = true;
                    saveAlias(sb.toString());
                    done = true;
                }
                else {
                    done = handleResponse(sb, networkClient);
                }
                if (networkClient.response != null) {
                    networkClient.response.close();
                }
                if (networkClient.connection != null) {
                    networkClient.connection.close();
                }
                System.gc();
            }
        }
        catch (Exception ex) {
            Engine.dialog = new ScrollMenu(0, new StringBuffer().append("-6: ").append(ScreenController.messageTable[7]).toString().toCharArray());
            Engine.dialog.runModal();
            Engine.dialog = null;
        }
    }
    
    /**
     * Uploads the pending score with the header from writeRequestHeader and reads the returned
     * ranking. Success requires a non-null aliasRecords, so a reply with a count of 0 also returns
     * false, although the pending score is already cleared by then.
     */
    private static boolean fetchRecords(final StringBuffer sb) {
        try {
            ScreenController.aliasRecords = null;
            boolean done = false;
            while (!done) {
                final NetworkClient networkClient = new NetworkClient(0, new ByteArrayOutputStream());
                final Thread thread = new Thread(networkClient);
                final DataOutputStream dataOutputStream = new DataOutputStream(networkClient.request);
                writeRequestHeader(dataOutputStream);
                thread.start();
                Engine.dialog = new ScrollMenu(3, ScreenController.messageTable[6].toCharArray(), thread);
                Engine.dialog.runModal();
                Engine.dialog = null;
                dataOutputStream.close();
                if (networkClient.status == 0) {
                    readAliasRecords(new DataInputStream(networkClient.response), networkClient);
                    // Clearing happens only after the reply has been parsed without an exception.
                    clearAliasState();
                    done = true;
                }
                else {
                    done = handleResponse(sb, networkClient);
                }
                if (networkClient.response != null) {
                    networkClient.response.close();
                }
                if (networkClient.connection != null) {
                    networkClient.connection.close();
                }
                System.gc();
            }
        }
        catch (Exception ex) {
            Engine.dialog = new ScrollMenu(0, new StringBuffer().append("-6: ").append(ScreenController.messageTable[7]).toString().toCharArray());
            Engine.dialog.runModal();
            Engine.dialog = null;
            ScreenController.aliasRecords = null;
        }
        if (ScreenController.aliasRecords == null) {
            return false;
        }
        return true;
    }
    
    /**
     * Requests the ranking with the type header and parses the reply the same way fetchRecords
     * does, without sending or clearing a score. The result is true only when aliasRecords ends up
     * non-null.
     */
    private static boolean requestRecords(final StringBuffer sb) {
        ScreenController.aliasRecords = null;
        boolean done = false;
        try {
            while (!done) {
                final NetworkClient networkClient = new NetworkClient(1, new ByteArrayOutputStream());
                final Thread thread = new Thread(networkClient);
                final DataOutputStream dataOutputStream = new DataOutputStream(networkClient.request);
                writeRequestType(dataOutputStream);
                thread.start();
                Engine.dialog = new ScrollMenu(3, ScreenController.messageTable[6].toCharArray(), thread);
                Engine.dialog.runModal();
                Engine.dialog = null;
                dataOutputStream.close();
                if (networkClient.status == 0) {
                    final DataInputStream dataInputStream = new DataInputStream(networkClient.response);
                    if (networkClient.status == 0) {
                        System.out.println("1.2-");
                        readAliasRecords(dataInputStream, networkClient);
                    }
                    else {
                        System.out.println("1.3-");
                        handleResponse(sb, networkClient);
                    }
                    done = true;
                }
                else {
                    System.out.println("2");
                    done = handleResponse(sb, networkClient);
                }
                if (networkClient.response != null) {
                    networkClient.response.close();
                }
                if (networkClient.connection != null) {
                    networkClient.connection.close();
                }
                System.gc();
            }
        }
        catch (Exception ex) {
            Engine.dialog = new ScrollMenu(0, new StringBuffer().append("-6: ").append(ScreenController.messageTable[7]).toString().toCharArray());
            Engine.dialog.runModal();
            Engine.dialog = null;
            ScreenController.aliasRecords = null;
        }
        if (ScreenController.aliasRecords == null) {
            return false;
        }
        return true;
    }
    
    /**
     * Reacts to a non-zero status with a dialog and tells the request loops whether to stop: true
     * ends the loop and false sends the request again. Statuses 1, 2, 4, 5 and 7 always stop.
     * Status 3 and the error cases ask the player, and a positive answer leads to a retry.
     */
    private static boolean handleResponse(final StringBuffer sb, final NetworkClient networkClient) throws Exception {
        switch (networkClient.status) {
            default: {
                Engine.dialog = new ScrollMenu(1, new StringBuffer().append(ScreenController.messageTable[7]).append(". ").append(ScreenController.messageTable[14]).toString().toCharArray());
                final int choice = Engine.dialog.runModal();
                Engine.dialog = null;
                // Declining a retry clears aliasName and stops the loop; accepting sends the
                // request again.
                if (choice < 0) {
                    ScreenController.aliasName = "";
                    return true;
                }
                return false;
            }
            case 1: {
                Engine.dialog = new ScrollMenu(0, ScreenController.messageTable[9].toCharArray());
                Engine.dialog.runModal();
                Engine.dialog = null;
                return true;
            }
            case 2: {
                Engine.dialog = new ScrollMenu(0, ScreenController.messageTable[10].toCharArray());
                Engine.dialog.runModal();
                Engine.dialog = null;
                registerAlias(sb);
                return true;
            }
            case 5: {
                Engine.dialog = new ScrollMenu(0, ScreenController.messageTable[12].toCharArray());
                Engine.dialog.runModal();
                Engine.dialog = null;
                ScreenController.aliasName = "";
                return true;
            }
            case 4: {
                // The server supplies the alias, which is uppercased, shown, put into sb and
                // saved.
                final String alias = NetworkClient.readString(networkClient.response).toUpperCase();
                Engine.dialog = new ScrollMenu(0, new StringBuffer().append(ScreenController.messageTable[13]).append(" ").append(alias).toString().toCharArray());
                Engine.dialog.runModal();
                Engine.dialog = null;
                sb.delete(0, sb.length());
                sb.insert(0, alias);
                saveAlias(sb.toString());
                return true;
            }
            case 3: {
                final String alias = NetworkClient.readString(networkClient.response).toUpperCase();
                Engine.dialog = new ScrollMenu(1, new StringBuffer().append(ScreenController.messageTable[11]).append(" ").append(alias).toString().toCharArray());
                final int choice = Engine.dialog.runModal();
                Engine.dialog = null;
                // Accepting the proposed alias stores it and returns false, so the loop sends the
                // request again with that name; declining opens registration instead and clears
                // the registered flag.
                if (choice >= 0) {
                    ScreenController.aliasName = alias;
                    ScreenController.aliasRegistered = true;
                    return false;
                }
                registerAlias(sb);
                ScreenController.aliasRegistered = false;
                return true;
            }
            case 6: {
                // The first response byte is shown as a signed error number in front of the
                // message.
                Engine.dialog = new ScrollMenu(1, new StringBuffer().append(String.valueOf((byte)networkClient.response.read())).append(": ").append(ScreenController.messageTable[7]).append(". ").append(ScreenController.messageTable[14]).toString().toCharArray());
                final int choice = Engine.dialog.runModal();
                Engine.dialog = null;
                if (choice < 0) {
                    ScreenController.aliasName = "";
                    return true;
                }
                return false;
            }
            case 7: {
                Engine.dialog = new ScrollMenu(1, ScreenController.messageTable[1].toCharArray());
                // Both answers clear sb and save an empty alias; only accepting goes on to
                // registration, while declining also clears aliasName.
                if (Engine.dialog.runModal() >= 0) {
                    Engine.dialog = null;
                    sb.delete(0, sb.length());
                    saveAlias(sb.toString());
                    registerAlias(sb);
                }
                else {
                    Engine.dialog = null;
                    ScreenController.aliasName = "";
                    sb.delete(0, sb.length());
                    saveAlias(sb.toString());
                }
                return true;
            }
        }
    }
    
}
