package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import z.playw.neenya.NeenyaMIDlet;

public final class ScreenController
{
    public static int selectedIndex = 0;
    public static boolean aliasRegistered = false;
    public static int[] stateTextOffsets = {-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, -1, -1, -1, -8, -7, -1, 16, 17, 15, 16, 17, 18, 19, -1};
    public static String[] messageTable;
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
    public static int panelHeight = 70;
    public static byte[][] stateOptions;
    public static byte[] stateNext;
    public static int currentState;
    public static int levelIndex;
    public static int levelCount;
    public static int dialogWidth;
    public static int charSpacing;
    public static boolean upArrowVisible;
    public static boolean downArrowVisible;
    public static int fadeCounter;
    public static final int[] languageOrder;
    // For each resource, the states in which it has to stay loaded.
    public static byte[][] stateInputMask;
    public static int subState;
    public static int lastSubState;
    public static int textWidth;
    public static int scrollPosition;
    public static int textMarginX;
    public static int scrollSpeed;
    public static short[][] wrappedLines;
    public static char[] messageChars;
    public static int animOffset;
    public static int loadStage;
    public static int scrollX;
    public static int textLength;
    public static int wobbleTime;
    public static long lastFrameTime;
    public static byte[] mapData;
    public static int[] xteaKey;
    public static RecordEntry[] aliasRecords;
    public static int requestType;
    public static String aliasName;
    
    static {
        final byte[] emptyRow = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        final byte[] emptyColumn = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        stateOptions = new byte[][] { { 1, 2, 3, 4, 5, 6, 7 }, { 9, 8 }, { 10, 11 }, null, null, { 12, 13, 14 }, null, null, { 15 }, { 16 },
                { 18, 19 }, { 23, 24, 25, 26, 27 }, { 0 }, { 0 }, { 0 }, { 16 }, { 17 }, null, null, null, null, { 28 },
                { 23, 24, 25, 26, 27 }, null, null, null, null, null, { 0 } };
        stateNext = new byte[] { -1, 0, 0, 0, 0, 0, -1, 0, 1, 1, 2, 2, -2, -2, -2, 8, 0, 9, 10, 10, -1, 28, -1, 11, 11, 11, 11, 11, -1 };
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
        stateOptions[0][1] = 10;
        stateNext[10] = 0;
        lastSubState = -1;
        animOffset = -10240;
        final int[] softkeyLayout = { 21, -9, 11, 1, 25, 1, 39, 1, 18, 1 };
        final int[] titleLayout = { 53, 1, 67, 22, 82, 22, 98, 22 };
        final int[] boxLayout = { 14, 12, 25 };
        scrollX = 0;
        wobbleTime = 0;
        lastFrameTime = 0L;
        xteaKey = new int[] { 0, 0, 0, 0 };
        requestType = 1;
        new StringBuffer("");
    }
    
    /**
     * Rebuilds the main menu options from the two network flags and leaves them unchanged when
     * both flags are set. Option slot 1 is then forced to state 10, so every variant must keep at
     * least two entries.
     */
    public static void applyStateOptions() {
        if (!NetworkClient.secondFlag && NetworkClient.firstFlag) {
            stateOptions[0] = new byte[] { 1, 2, 3, 5, 6, 7 };
        }
        else if (NetworkClient.secondFlag && !NetworkClient.firstFlag) {
            stateOptions[0] = new byte[] { 1, 2, 4, 5, 6, 7 };
        }
        else if (!NetworkClient.secondFlag && !NetworkClient.firstFlag) {
            stateOptions[0] = new byte[] { 1, 2, 5, 6, 7 };
        }
        stateOptions[0][1] = 10;
        stateNext[10] = 0;
    }
    
    /**
     * Resources are unloaded before the new ones are loaded, so memory is freed before new sprites
     * are allocated. Arrow visibility follows stateNext: a state without a back target (-1) shows
     * only the up arrow.
     */
    public static void enterState(final int currentState) {
        Engine.redraw = true;
        ScreenController.currentState = currentState;
        selectedIndex = 0;
        unloadUnusedResources(currentState);
        loadResources(currentState);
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
        downArrowVisible = false;
        upArrowVisible = true;
    }
    
    /**
     * State machine tick. The state 16 case deliberately falls through into the default menu
     * handling after level navigation.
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
                if (fetchAlias(sb) && requestRecords(sb)) {
                    ScrollMenu.heightPercent = 95;
                    ScrollMenu.widthPercent = 95;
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
                enterState(0);
                return;
            }
            case 4: {
                openWebRequest();
                return;
            }
            case 6: {
                ScrollMenu.widthPercent = 98;
                Engine.dialog = new ScrollMenu(0, new StringBuffer().append("NEENYA NINJA \n V.").append(((MIDlet)NeenyaMIDlet.instance).getAppProperty("MIDlet-Version")).append("\n").append(Engine.strings[3]).toString().toCharArray());
                Engine.dialog.runModal();
                Engine.dialog = null;
                ScrollMenu.widthPercent = 80;
                enterState(0);
                return;
            }
            case 7: {
                Engine.nextScreen = 4;
                Engine.redraw = true;
                Engine.selectedLevel = 0;
                Engine.stateChanged = true;
                return;
            }
            case 8: {
                Engine.dialog = new ScrollMenu(1, Engine.strings[52].toCharArray());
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
                // Enters the map screen first and then starts from the player's current phase,
                // because enterState itself does not touch levelIndex.
                enterState(16);
                levelIndex = Player2.phase;
                return;
            }
            case 10: {
                // Puts the option for the current sound setting first, so the highlighted entry
                // matches the current setting.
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
                final int[] array = { 10, 7, 8, 9, 3, 4, 1 };
                final int[] array2 = { 0, 0, 0, 0, 0, 0, 0 };
                ScrollMenu.widthPercent = 98;
                Engine.dialog = new ScrollMenu(0, Engine.strings[2].toCharArray(), ScreenController.listSprite, array, array2);
                Engine.dialog.runModal();
                Engine.dialog = null;
                enterState(5);
                ScrollMenu.widthPercent = 80;
                return;
            }
            case 15: {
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
            default: {
                handleMenuInput();
                break;
            }
            case 17: {
                fadeCounter += 50;
                if (Engine.selectPressed || fadeCounter > 500) {
                    fadeCounter = 0;
                    Engine.selectedLevel = levelIndex;
                    Engine.nextScreen = 3;
                    Engine.redraw = true;
                    Engine.stateChanged = true;
                    return;
                }
                return;
            }
            case 18: {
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
                // Only after leaving the scene does it prompt for registration and end the frame.
                if (ScreenController.currentState != 20) {
                    promptRegistration();
                    Engine.finishFrame();
                    return;
                }
                break;
            }
            case 21: {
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
                // States 23-27 map to indices 0-4 in Engine.levelOrder, for example state 25
                // selects index 2.
                Player2.scoreTick = ScreenController.currentState - 23;
                Engine.clearInput();
                Engine.loadLevel(Engine.levelOrder[Player2.scoreTick]);
                if (!Engine.done) {
                    enterState(21);
                    return;
                }
                enterState(2);
                return;
            }
            case 28: {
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
    
    private static void updateMenuAnimation() {
        switch (subState) {
            case 0: {
                if (lastSubState != subState) {
                    promptRegistration();
                    Engine.resetTimer();
                    resetAnimOffset();
                    // The scroll duration is 1638400 divided by the per-tick step. With timeScale
                    // 1024 the step is 250 and n is 6553.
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
    
    private static void advanceOffsetToCut() {
        // The offset is 8.8 fixed point and starts at -40.0 (-10240); it passes 128 after about
        // 42,000 / 250 = 168 ticks at full time scale.
        animOffset += 250 * Player2.timeScale >> 10;
        if (animOffset >> 8 > 128) {
            lastSubState = subState;
            subState = 2;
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
    
    private static void advanceOffsetToEnd() {
        animOffset += 250 * Player2.timeScale >> 10;
        if (animOffset >> 8 > 64) {
            lastSubState = subState;
            subState = 3;
        }
    }
    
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
        drawTextPanel(graphics, panelHeight);
        drawHeaderImage(graphics, true);
    }
    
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
     * height, plus two blank lines, over n / 50 ticks; an n below 50 divides by zero.
     */
    private static void prepareText(final String s, final int n) {
        textMarginX = ScreenController.arrowSprite.getFrameWidth(1) + 6;
        textWidth = 128 - textMarginX * 2;
        wrappedLines = Engine.bodyFont.wrapText(s.toCharArray(), textWidth);
        final int height = (Engine.bodyFont.height + Engine.bodyFont.spacing) * (wrappedLines.length + 2);
        messageChars = s.toCharArray();
        scrollSpeed = (height << 8) / (n / 50);
        scrollPosition = (Engine.bodyFont.height + Engine.bodyFont.spacing) * 2 << 8;
    }
    
    private static void scrollText() {
        scrollPosition -= scrollSpeed;
    }
    
    private static void drawTextPanel(final Graphics graphics, final int n) {
        int n2;
        // Visible line count for the panel, at least 2. Large counts are trimmed by 2 and mid
        // counts by 1 to leave room at the edges.
        if ((n2 = (128 - (n + 4 + 16)) / (Engine.bodyFont.height + Engine.bodyFont.spacing)) < 2) {
            n2 = 2;
        }
        if (n2 >= 5) {
            n2 -= 2;
        }
        else if (n2 > 3) {
            --n2;
        }
        // The text is shown a page at a time: the scroll position is rounded down to a whole page
        // of n2 lines.
        final int n3 = (scrollPosition >> 8) / (Engine.bodyFont.height + Engine.bodyFont.spacing) / n2;
        final int n4 = n3 * n2;
        final int n5 = n4 * (Engine.bodyFont.height + Engine.bodyFont.spacing);
        final int textMarginX = ScreenController.textMarginX;
        final int n6 = n + 4 + 16;
        final int textWidth = ScreenController.textWidth;
        final int n7 = n2 * (Engine.bodyFont.height + Engine.bodyFont.spacing);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setClip(textMarginX, n6, textWidth, n7);
        if (ScreenController.wrappedLines != null) {
            Engine.bodyFont.drawWrapped(graphics, ScreenController.messageChars, ScreenController.textMarginX, n6 + n5 + 4, textWidth, 1000, 17, ScreenController.wrappedLines);
        }
        graphics.setClip(0, 0, 128, 128);
        ScreenController.arrowSprite.draw(graphics, 0, 3, 128 - ScreenController.arrowSprite.getFrameHeight(0) - 3, (byte)0);
    }
    
    private static void drawHeaderImage(final Graphics graphics, final boolean b) {
        final Image image = b ? ScreenController.startImage : ScreenController.finalImage;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 12);
        graphics.drawImage(image, 0, 12, 20);
    }
    
    private static void advanceScrollA() {
        animOffset += 250;
        if (animOffset >> 8 > 128) {
            lastSubState = subState;
            subState = 2;
        }
    }
    
    private static void advanceScrollB() {
        animOffset += 400;
        if (animOffset >> 8 > 256) {
            lastSubState = subState;
            subState = 3;
            animOffset = -10240;
        }
    }
    
    private static void handleMenuInput() {
        if (stateOptions[ScreenController.currentState] == null) {
            if (Engine.selectPressed) {
                enterState(0);
            }
            return;
        }
        if (Engine.rightPressed) {
            // Options wrap around both ways: right from the last entry goes to 0, and left from 0
            // goes to the last entry.
            selectedIndex = (selectedIndex + 1) % stateOptions[ScreenController.currentState].length;
        }
        if (Engine.leftPressed) {
            selectedIndex = (((selectedIndex == 0) ? stateOptions[ScreenController.currentState].length : selectedIndex) - 1);
        }
        if (Engine.selectPressed) {
            if (stateNext[ScreenController.currentState] >= 0) {}
            enterState(stateOptions[ScreenController.currentState][selectedIndex]);
        }
        // Cancel goes to the state's back target, or to the selected option when it has none.
        if (Engine.cancelPressed) {
            byte b;
            if (stateNext[ScreenController.currentState] >= 0) {
                b = stateNext[ScreenController.currentState];
            }
            else {
                b = stateOptions[ScreenController.currentState][selectedIndex];
            }
            enterState(b);
        }
    }
    
    /**
     * Each resource index is checked against stateInputMask. Some lines also clear a shared alias
     * (listSprite, bannerSprite), so both names drop together.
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
    
    private static void loadResources(int state) {
        if (state == 15) {
            state = 15;
        }
        try {
            if (Level.blockSprites == null && isOptionAllowed(0, state)) {
                Level.blockSprites = new Animation(ResourceCache.getInstance().getBytes("obj0.aej"), 0);
            }
            // The aliases are reassigned every time, so they follow the Level fields even when
            // nothing was loaded.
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
            if (isOptionAllowed(10, state)) {
                ScreenController.loadStage = 0;
            }
            // Map data is loaded in every state but only once, because loadMapData returns early
            // when it already has data.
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
    
    private static void updateTextScroll() {
        int n;
        if (stateOptions[ScreenController.currentState] != null && stateOptions[ScreenController.currentState].length != 1) {
            n = stateOptions[ScreenController.currentState][selectedIndex];
        }
        else {
            n = ScreenController.currentState;
        }
        // Text index 28 plus a per-state offset. A state whose entry is -1 uses text 27.
        final int n2 = 28 + ScreenController.stateTextOffsets[n];
        textLength = Engine.titleFont.stringWidth(Engine.strings[n2].toCharArray());
        // Marquee position in 8.8 fixed point: it moves 200/256 px per tick and wraps by the text
        // width plus spacing.
        if ((scrollX -= 200) <= 0) {
            scrollX += textLength + ScreenController.charSpacing << 8;
        }
    }
    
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
    
    public static void drawProgressBar(final Graphics graphics) {
        if (lastFrameTime == 0L) {
            lastFrameTime = System.currentTimeMillis();
        }
        int n;
        // Elapsed milliseconds times 10, capped at 3840 (15 px), so a long pause does not make the
        // block jump.
        if ((n = (int)(System.currentTimeMillis() - lastFrameTime) * 10) > 3840) {
            n = 3840;
        }
        lastFrameTime = System.currentTimeMillis();
        wobbleTime += n;
        wobbleTime %= 25088;
        // A triangle wave over 0-97: the block moves 0→49 px and back, staying inside the 64 px
        // bar with a 15 px block.
        if ((n = wobbleTime >> 8) >= 49) {
            n = 49 - (n - 49);
        }
        graphics.setColor(-11849646);
        graphics.fillRect(32, 96, 64, 7);
        graphics.setColor(0);
        graphics.drawRect(32, 96, 64, 7);
        graphics.setColor(-256);
        graphics.fillRect(32 + n, 97, 15, 5);
        graphics.setColor(0);
        graphics.drawRect(32 + n, 97, 15, 5);
    }
    
    private static void drawOptionsMenu(final Graphics graphics, final int n) {
        final int n2 = 128 - ScreenController.arrowSprite.getFrameHeight(0) - 1 - 1 - ScreenController.arrowSprite.getFrameHeight(2) - 6 - 1;
        final int n3 = ScreenController.arrowSprite.getFrameHeight(2) - Engine.titleFont.height >> 1;
        ScreenController.dialogWidth = 128 - ScreenController.arrowSprite.getFrameWidth(2) * 2 + 4;
        graphics.setColor(-4641044);
        graphics.fillRect(0, n2, 128, ScreenController.arrowSprite.getFrameHeight(2) + 6);
        graphics.setColor(-16777216);
        graphics.drawRect(-1, n2, 129, ScreenController.arrowSprite.getFrameHeight(2) + 6 - 1);
        graphics.setColor(-1);
        graphics.drawRect(-1, n2 - 1, 129, ScreenController.arrowSprite.getFrameHeight(2) + 6 + 1);
        if (ScreenController.upArrowVisible) {
            ScreenController.arrowSprite.draw(graphics, 0, 1, 128 - ScreenController.arrowSprite.getFrameHeight(0) - 1, (byte)0);
        }
        if (ScreenController.downArrowVisible) {
            ScreenController.arrowSprite.draw(graphics, 6, 128 - ScreenController.arrowSprite.getFrameWidth(0) - 1, 128 - ScreenController.arrowSprite.getFrameHeight(0) - 1, (byte)0);
        }
        int n4;
        if (stateOptions[ScreenController.currentState] != null && stateOptions[ScreenController.currentState].length != 1) {
            n4 = stateOptions[ScreenController.currentState][selectedIndex];
        }
        else {
            n4 = ScreenController.currentState;
        }
        final int n5 = n2 + n3 + 3;
        final String s = (ScreenController.currentState == 16) ? new StringBuffer().append(Engine.strings[25]).append(" ").append(levelIndex + 1).toString() : Engine.strings[28 + ScreenController.stateTextOffsets[n4]];
        int dialogWidth;
        if ((dialogWidth = Engine.titleFont.stringWidth(s.toCharArray())) > ScreenController.dialogWidth) {
            graphics.setClip(128 - ScreenController.dialogWidth >> 1, 0, ScreenController.dialogWidth, 128);
            Engine.titleFont.drawString(graphics, s, scrollX >> 8, n5, 16);
            Engine.titleFont.drawString(graphics, s, (scrollX >> 8) - dialogWidth - ScreenController.charSpacing, n5, 16);
            dialogWidth = ScreenController.dialogWidth;
        }
        else {
            graphics.setClip(0, 0, 128, 128);
            Engine.titleFont.drawString(graphics, s, 0, n5, 128, 128 - n - ScreenController.arrowSprite.getFrameHeight(2), 17);
        }
        graphics.setClip(0, 0, 128, 128);
        ScreenController.arrowSprite.draw(graphics, 2, (128 - dialogWidth >> 1) - ScreenController.arrowSprite.getFrameWidth(2) - 5, n2 + 3, (byte)0);
        ScreenController.arrowSprite.draw(graphics, 2, (128 + dialogWidth >> 1) + 5, n2 + 3, (byte)1);
    }
    
    private static void drawSplash(final Graphics graphics) {
        graphics.drawImage(ScreenController.splashImage, 64, 64, 3);
    }
    
    private static void drawLoadingScreen(final Graphics graphics) {
        graphics.setColor(-4641044);
        graphics.fillRect(0, 0, 128, 128);
        Engine.titleFont.drawString(graphics, Engine.strings[24], 0, 0, 128, 32, 3);
        final int n = (128 - Player2.playerHeight >> 1) + (Player2.playerHeight >> 1);
        final int n2 = (128 - ScreenController.titleSprite.getFrameHeight(0) - Player2.bodyHeight >> 1) + Player2.bodyHeight;
        ScreenController.logoSprite.draw(graphics, 4, System.currentTimeMillis(), n, n2, (byte)0);
        final int n3 = 128 - ScreenController.titleSprite.getFrameWidth(0) * 2 >> 1;
        final int n4 = (128 - ScreenController.titleSprite.getFrameHeight(0) - Player2.bodyHeight >> 1) + Player2.bodyHeight;
        ScreenController.titleSprite.draw(graphics, 0, n3, n4, (byte)0);
        ScreenController.titleSprite.draw(graphics, 0, n3 + ScreenController.titleSprite.getFrameWidth(0), n4, (byte)1);
    }
    
    // Reads the map node positions: per entry two coordinate bytes are kept and two bytes skipped.
    private static void loadMapData() {
        if (ScreenController.mapData != null) {
            return;
        }
        try {
            final byte[] bytes = ResourceCache.getInstance().getBytes("map.gmapper");
            final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            final DataInputStream dataInputStream = new DataInputStream(in);
            final byte byte1;
            // The first byte is the entry count, read as a signed byte, so a file with more than
            // 127 entries gives a negative size. Read errors are swallowed, and mapData may then
            // stay null.
            ScreenController.mapData = new byte[(byte1 = dataInputStream.readByte()) * 2];
            for (int i = 0; i < byte1; ++i) {
                ScreenController.mapData[i * 2 + 0] = dataInputStream.readByte();
                ScreenController.mapData[i * 2 + 1] = dataInputStream.readByte();
                dataInputStream.readByte();
                dataInputStream.readByte();
            }
        }
        catch (Exception ex) {}
    }
    
    private static void drawStartScreen(final Graphics graphics) {
        graphics.setColor(-12366058);
        graphics.fillRect(0, 0, 128, 128);
        ScreenController.backgroundSprite.draw(graphics, 0, 0L, 64, 64, (byte)0);
        drawLevelNodes(graphics);
        drawLevelSelect(graphics);
    }
    
    private static void drawLevelSelect(final Graphics graphics) {
        Level.blockSprites.draw(graphics, 8, 4, 4, (byte)0);
        Engine.titleFont.drawString(graphics, new StringBuffer().append("x").append(Player2.livesLeft).toString(), 4 + Level.blockSprites.getFrameWidth(8) + 4, (Level.blockSprites.getFrameHeight(8) - Engine.titleFont.height >> 1) + 4, 20);
        Engine.bodyFont.drawString(graphics, new StringBuffer().append("").append(Player2.pendingGoal).toString(), 0, 4, 124, 128, 24);
        final int stringWidth = Engine.titleFont.stringWidth(new StringBuffer().append(Player2.countItemsAt(levelIndex)).append("-").append(Player2.maxHits).toString().toCharArray());
        ScreenController.listSprite.draw(graphics, 7, 128 - ScreenController.listSprite.getFrameWidth(7) - stringWidth >> 1, 3, (byte)0);
        Engine.titleFont.drawString(graphics, new StringBuffer().append(Player2.countItemsAt(levelIndex)).append("-").append(Player2.maxHits).toString(), (128 - stringWidth + ScreenController.listSprite.getFrameWidth(7) >> 1) + 4, (Engine.titleFont.height >> 1) + 3, 20);
        downArrowVisible = true;
        upArrowVisible = true;
        drawOptionsMenu(graphics, panelHeight);
    }
    
    private static void drawLevelNodes(final Graphics graphics) {
        final int n = 128 - ScreenController.backgroundSprite.getFrameWidth(0) >> 1;
        final int n2 = 128 - ScreenController.backgroundSprite.getFrameHeight(0) >> 1;
        graphics.setColor(-65536);
        int n3 = 0;
        // Spreads the level nodes evenly over the available map points.
        for (int i = 0; i < ScreenController.mapData.length >> 1 && n3 < levelCount; i += ((ScreenController.mapData.length >> 1) - i) / (levelCount - n3), ++n3) {
            if (n3 > Player2.levelIndex) {
                graphics.setColor(-65536);
            }
            else if (Player2.countItemsAt(n3) == 3) {
                graphics.setColor(-16711936);
            }
            else {
                graphics.setColor(-256);
            }
            // Coordinates are unsigned bytes offset from the centred background.
            graphics.fillArc(n + (ScreenController.mapData[i * 2 + 0] & 0xFF) + 0 - 2, n2 + (ScreenController.mapData[i * 2 + 1] & 0xFF) + 0 - 5, 5, 5, 0, 360);
            graphics.setColor(-16777216);
            graphics.drawArc(n + (ScreenController.mapData[i * 2 + 0] & 0xFF) + 0 - 2, n2 + (ScreenController.mapData[i * 2 + 1] & 0xFF) + 0 - 5, 5, 5, 0, 360);
            if (n3 == levelIndex) {
                ScreenController.arrowSprite.draw(graphics, 3, n + (ScreenController.mapData[i * 2 + 0] & 0xFF & 0xFF) - (ScreenController.arrowSprite.getFrameWidth(3) >> 1) + 0, n2 + (ScreenController.mapData[i * 2 + 1] & 0xFF) + (ScreenController.arrowSprite.getFrameHeight(3) >> 1) + 0 - 5, (byte)0);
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
    
    private static void drawLanguageMenu(final Graphics graphics) {
        final int n = 0;
        final String[] array = { "SELECCIONE IDIOMA:", "CHOOSE YOUR LANGUAGE:", "SCEGLIERE LA SUA LINGUA:", "CHOISIR VOTRE LANGUE:", "W\u00ef\u00bf\u00bdHLEN SIE IHRE SPRACHE:" };
        final int n2 = 128 - Engine.titleFont.stringWidth(Engine.strings[28 + ScreenController.stateTextOffsets[23]].toCharArray()) - ScreenController.arrowSprite.getFrameWidth(2) - 3 >> 1;
        graphics.setColor(-4641044);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(-10743706);
        graphics.fillRect(0, 0, 128, 32);
        graphics.fillRect(0, 112, 128, 16);
        graphics.setColor(0);
        graphics.fillRect(0, 32, 128, 2);
        graphics.fillRect(0, 112, 128, 2);
        Engine.titleFont.drawString(graphics, array[ScreenController.languageOrder[selectedIndex]], 0, 0, 128, 32, 3);
        // The list is centred vertically in the space below the 32 px header.
        final int n3 = stateOptions[ScreenController.currentState].length * (Engine.titleFont.spacing * 4 + Engine.titleFont.height) + 15;
        int n4 = 32 - ScreenController.arrowSprite.getFrameHeight(1) + (128 - n3) >> 1;
        n4 += 8;
        for (int i = 0; i < stateOptions[ScreenController.currentState].length; ++i) {
            Engine.titleFont.drawString(graphics, Engine.strings[28 + ScreenController.stateTextOffsets[23] + ScreenController.languageOrder[i]], n2, n4 + i * (Engine.titleFont.spacing * 4 + Engine.titleFont.height), 128, 100, 20);
        }
        ScreenController.arrowSprite.draw(graphics, 0, 4, 128 - ScreenController.arrowSprite.getFrameHeight(0) - 4, (byte)0);
        ScreenController.arrowSprite.draw(graphics, 2, n2 - ScreenController.arrowSprite.getFrameWidth(2) - 3, n4 + selectedIndex * (Engine.titleFont.spacing * 4 + Engine.titleFont.height) + (Engine.bodyFont.height - ScreenController.arrowSprite.getFrameHeight(2) >> 1), (byte)1);
    }
    
    /**
     * Linear membership test: is state n2 listed for resource n.
     */
    private static boolean isOptionAllowed(final int n, final int n2) {
        for (int i = 0; i < ScreenController.stateInputMask[n].length; ++i) {
            if (ScreenController.stateInputMask[n][i] == n2) {
                return true;
            }
        }
        return false;
    }
    
    public static void promptRegistration() {
        // Prompts only when there is a pending score and the network flag is set.
        if (Player2.pendingGoal == 0 || !NetworkClient.firstFlag) {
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
    
    private static void openWebRequest() {
        try {
            // The first three characters of the id are read as a decimal number and the rest as
            // hex bytes; a shorter or non-numeric id throws, and the catch below then returns to
            // the main menu.
            final int int1 = Integer.parseInt(NetworkClient.zedId.substring(0, 3));
            final byte[] hexToBytes = hexToBytes(NetworkClient.zedId.substring(3));
            final ByteArrayOutputStream out;
            final DataOutputStream dataOutputStream = new DataOutputStream(out = new ByteArrayOutputStream());
            dataOutputStream.writeShort(int1);
            dataOutputStream.write(hexToBytes);
            dataOutputStream.write(5);
            dataOutputStream.write(1);
            // The packet is short id, id bytes, two marker bytes and an int, encrypted and then
            // sent hex-encoded as the dat query parameter.
            dataOutputStream.writeInt(1001);
            final String bytesToHex = bytesToHex(encryptPadded(out.toByteArray()), false);
            ((MIDlet)NeenyaMIDlet.instance).platformRequest(new StringBuffer().append(NetworkClient.buildUrl(1)).append("?dat=").append(bytesToHex).toString());
            // Only reached when the platform request did not throw; on failure the controller
            // goes back to the main menu.
            enterState(7);
        }
        catch (Exception ex) {
            enterState(0);
        }
    }
    
    private static byte[] hexToBytes(final String s) {
        // An odd-length string drops its last character; a non-hex pair throws
        // NumberFormatException.
        final byte[] array = new byte[s.length() / 2];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (byte)Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return array;
    }
    
    private static byte[] encryptPadded(final byte[] array) {
        // Rounds the length up to whole 8-byte blocks: 13 bytes give n = 2 and a 16-byte buffer
        // whose last 3 bytes stay zero. An empty input gives n = 0 and an empty result.
        int n = array.length / 8;
        if (array.length % 8 > 0) {
            ++n;
        }
        final byte[] destination = new byte[n * 8];
        final byte[] array2 = new byte[destination.length];
        System.arraycopy(array, 0, destination, 0, array.length);
        // Each block is encrypted on its own with no chaining, so equal 8-byte blocks produce
        // equal output.
        for (int i = 0; i < n; ++i) {
            System.arraycopy(xteaBlock(destination, i * 8, false), 0, array2, i * 8, 8);
        }
        return array2;
    }
    
    // XTEA over one 8-byte little-endian block; decrypts when the flag is set.
    private static byte[] xteaBlock(final byte[] array, int n, final boolean b) {
        // Bytes 0-3 form the first word with byte 0 lowest; only the top byte is left signed,
        // because shifting it by 24 drops its sign-extended bits anyway.
        int n2 = (array[n++] & 0xFF) | (array[n++] & 0xFF) << 8 | (array[n++] & 0xFF) << 16 | array[n++] << 24;
        int n3 = (array[n++] & 0xFF) | (array[n++] & 0xFF) << 8 | (array[n++] & 0xFF) << 16 | array[n] << 24;
        if (!b) {
            int i = 32;
            int j = 0;
            while (i-- > 0) {
                // Encrypt rounds: the sum j starts at 0 and falls by 1640531527 each round, which
                // is the same as adding 0x9E3779B9 mod 2^32; the first half-round uses the low two
                // bits of the sum as key index, the second uses bits 11-12.
                n2 += (n3 << 4 ^ n3 >> 5) + n3 ^ j + ScreenController.xteaKey[j & 0x3];
                // The sum is updated between the two half-rounds, so the second half-round sees
                // the new sum; reordering these lines changes the cipher output.
                j -= 1640531527;
                n3 += (n2 << 4 ^ n2 >> 5) + n2 ^ j + ScreenController.xteaKey[j >> 11 & 0x3];
            }
        }
        else {
            int k = 32;
            // Decrypt starts from the sum after 32 encrypt rounds, 32 * 0x9E3779B9 mod 2^32, and
            // walks it back, mirroring the encrypt rounds in reverse order.
            int n4 = -957401312;
            while (k-- > 0) {
                n3 -= (n2 << 4 ^ n2 >> 5) + n2 ^ n4 + ScreenController.xteaKey[n4 >> 11 & 0x3];
                n4 += 1640531527;
                n2 -= (n3 << 4 ^ n3 >> 5) + n3 ^ n4 + ScreenController.xteaKey[n4 & 0x3];
            }
        }
        final byte[] array2 = new byte[8];
        // Output keeps the same little-endian layout as the input, so a block that goes through
        // encrypt and then decrypt comes back byte for byte.
        array2[0] = (byte)n2;
        array2[1] = (byte)(n2 >>> 8);
        array2[2] = (byte)(n2 >>> 16);
        array2[3] = (byte)(n2 >>> 24);
        array2[4] = (byte)n3;
        array2[5] = (byte)(n3 >>> 8);
        array2[6] = (byte)(n3 >>> 16);
        array2[7] = (byte)(n3 >>> 24);
        return array2;
    }
    
    private static String bytesToHex(final byte[] array, final boolean b) {
        final StringBuffer sb = new StringBuffer(array.length * 2);
        for (int i = 0; i < array.length; ++i) {
            final int n = array[i] & 0xFF;
            // Pads to two digits so every byte gives exactly two characters, for example 5 becomes
            // "05" and not "5".
            if (n < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(n));
            if (b) {
                sb.append(' ');
            }
        }
        // Upper-casing makes the output read like "0AFF"; when the flag is set every byte is
        // followed by a space, including the last one.
        return sb.toString().toUpperCase();
    }
    
    private static void saveAlias(final String s) {
        try {
            // The alias is always stored as exactly 8 chars: longer names are cut and shorter ones
            // are padded with zero chars, so loadAlias can read a fixed 8 chars back.
            final char[] array = new char[8];
            for (int i = 0; i < s.length() && i < array.length; ++i) {
                array[i] = s.charAt(i);
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream out2 = new DataOutputStream(out);
            for (int j = 0; j < array.length; ++j) {
                out2.writeChar((int)array[j]);
            }
            // The record is saved before the streams are closed; writeChar has already put every
            // byte into the byte array stream.
            NetworkClient.saveRecord("aliasn", out);
            out2.close();
            out.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private static String loadAlias() {
        final char[] array = new char[8];
        try {
            final DataInputStream loadRecord;
            if ((loadRecord = NetworkClient.loadRecord("aliasn")) == null) {
                return null;
            }
            // Reads the fixed 8 chars written by saveAlias; a short record throws and yields null.
            // The padding zero chars are cut off, so an alias saved empty loads as "".
            for (int i = 0; i < array.length; ++i) {
                array[i] = loadRecord.readChar();
            }
        }
        catch (Exception ex) {
            return null;
        }
        return new String(array).trim();
    }
    
    private static boolean registerAlias(final StringBuffer sb) {
        System.out.println("registeralias");
        Engine.dialog = new ScrollMenu(4, new StringBuffer().append(ScreenController.messageTable[5]).append("\n........").toString().toCharArray());
        final int runModal = Engine.dialog.runModal();
        ScreenController.aliasName = Engine.dialog.resultText;
        Engine.dialog = null;
        System.out.println("sali");
        if (runModal < 0) {
            return false;
        }
        // An empty name counts as a cancel and sends no request.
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
    
    private static void writeRequestHeader(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(Player2.pendingGoal);
        dataOutputStream.writeInt(Player2.levelIndex);
        dataOutputStream.writeLong(Player2.frameCounter / 1000L);
        dataOutputStream.writeByte(10);
    }
    
    private static void clearAliasState() {
        Player2.pendingGoal = 0;
        Player2.frameCounter = 0L;
    }
    
    private static void readAliasRecords(final DataInputStream dataInputStream, final NetworkClient networkClient) throws IOException {
        final byte byte1;
        // A count byte of 0 clears the record list. Otherwise the int that follows is the player's
        // own 1-based position, kept here as 0-based in n.
        if ((byte1 = dataInputStream.readByte()) == 0) {
            ScreenController.aliasRecords = null;
            return;
        }
        final int n = dataInputStream.readInt() - 1;
        ScreenController.aliasRecords = new RecordEntry[byte1];
        for (int i = 0; i < ScreenController.aliasRecords.length; ++i) {
            (ScreenController.aliasRecords[i] = new RecordEntry()).resourceId = i + 1;
            // The record text comes from the client's response stream, while the 3-byte key and
            // the two ints come from the DataInputStream passed in; callers wrap that same
            // response, so everything is read in one stream order.
            ScreenController.aliasRecords[i].data = NetworkClient.readString(networkClient.response);
            final byte[] array = new byte[3];
            dataInputStream.read(array);
            ScreenController.aliasRecords[i].key = new String(array);
            ScreenController.aliasRecords[i].offset = dataInputStream.readInt();
            ScreenController.aliasRecords[i].size = dataInputStream.readInt();
            // Marks the entry whose 1-based id matches the player's position.
            if (ScreenController.aliasRecords[i].resourceId - 1 == n) {
                ScreenController.aliasRecords[i].loaded = true;
            }
        }
        // When the player's position lies beyond the listed entries, one extra slot is added: the
        // last listed entry takes the player's position and is moved into the new slot, and its
        // old slot gets resourceId -1. For example with 5 entries and position 9, n is 8 and the
        // list grows to 6 entries.
        if (n < byte1) {
            return;
        }
        final RecordEntry[] aliasRecords = new RecordEntry[byte1 + 1];
        ScreenController.aliasRecords[byte1 - 1].resourceId = n + 1;
        ScreenController.aliasRecords[byte1 - 1].loaded = true;
        for (int n2 = 0; n2 < ScreenController.aliasRecords.length; ++n2) {
            aliasRecords[n2] = ScreenController.aliasRecords[n2];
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
        // The type byte is written even for a type not in the switch; the switch only prints a
        // notice.
        dataOutputStream.writeByte(ScreenController.requestType);
        dataOutputStream.writeByte(10);
    }
    
    private static boolean fetchAlias(final StringBuffer sb) {
        String loadAlias;
        // An alias given as an application property wins and is copied into storage; otherwise the
        // stored alias is used.
        if ((loadAlias = ((MIDlet)NeenyaMIDlet.instance).getAppProperty("zedalias")) == null) {
            loadAlias = loadAlias();
        }
        else {
            saveAlias(loadAlias);
        }
        if (loadAlias != null) {
            sb.append(loadAlias);
        }
        // With no alias the user is asked first; a cancel returns false without any network
        // traffic.
        if (sb.toString().equals("")) {
            Engine.dialog = new ScrollMenu(1, ScreenController.messageTable[2].toCharArray());
            final int runModal = Engine.dialog.runModal();
            Engine.dialog = null;
            if (runModal < 0) {
                return false;
            }
            try {
                boolean b = false;
                while (!b) {
                    final NetworkClient networkClient = new NetworkClient(3, new ByteArrayOutputStream());
                    final Thread thread = new Thread(networkClient);
                    thread.start();
                    Engine.dialog = new ScrollMenu(3, ScreenController.messageTable[8].toCharArray(), thread);
                    Engine.dialog.runModal();
                    Engine.dialog = null;
                    // Status 0 on this request means a new alias has to be registered, so the
                    // buffer is cleared and the alias dialog runs.
                    if (networkClient.status == 0) {
                        sb.delete(0, sb.length());
                        if (networkClient.response != null) {
                            networkClient.response.close();
                        }
                        if (networkClient.connection != null) {
                            ((Connection)networkClient.connection).close();
                        }
                        System.gc();
                        return registerAlias(sb);
                    }
                    // handleResponse returns true to stop retrying and false to send the request
                    // again.
                    b = handleResponse(sb, networkClient);
                    if (networkClient.response != null) {
                        networkClient.response.close();
                    }
                    if (networkClient.connection != null) {
                        ((Connection)networkClient.connection).close();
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
        // An alias shorter than 3 characters counts as missing, whatever path produced it.
        if (sb.length() < 3) {
            return false;
        }
        return true;
    }
    
    private static void sendAliasRequest(final StringBuffer sb) {
        try {
            boolean b = false;
            while (!b) {
                final NetworkClient networkClient = new NetworkClient(2, new ByteArrayOutputStream());
                final Thread thread = new Thread(networkClient);
                // The alias bytes are written into the request before the thread starts, so the
                // client has the full body when it sends.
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
                    b = true;
                }
                else {
                    b = handleResponse(sb, networkClient);
                }
                if (networkClient.response != null) {
                    networkClient.response.close();
                }
                if (networkClient.connection != null) {
                    ((Connection)networkClient.connection).close();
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
    
    private static boolean fetchRecords(final StringBuffer sb) {
        try {
            ScreenController.aliasRecords = null;
            boolean b = false;
            while (!b) {
                final NetworkClient networkClient = new NetworkClient(0, new ByteArrayOutputStream());
                final Thread thread = new Thread(networkClient);
                final DataOutputStream dataOutputStream = new DataOutputStream(networkClient.request);
                writeRequestHeader(dataOutputStream);
                thread.start();
                Engine.dialog = new ScrollMenu(3, ScreenController.messageTable[6].toCharArray(), thread);
                Engine.dialog.runModal();
                Engine.dialog = null;
                // The stream is closed only after the modal dialog returns, and the modal dialog
                // only returns after the request thread is done, so the header has already been
                // sent.
                dataOutputStream.close();
                // On success the pending score is cleared, so the same result is not sent again.
                if (networkClient.status == 0) {
                    readAliasRecords(new DataInputStream(networkClient.response), networkClient);
                    clearAliasState();
                    b = true;
                }
                else {
                    b = handleResponse(sb, networkClient);
                }
                if (networkClient.response != null) {
                    networkClient.response.close();
                }
                if (networkClient.connection != null) {
                    ((Connection)networkClient.connection).close();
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
    
    private static boolean requestRecords(final StringBuffer sb) {
        ScreenController.aliasRecords = null;
        boolean b = false;
        try {
            while (!b) {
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
                    // This check is always true inside the outer status check, so the else branch
                    // never runs.
                    if (networkClient.status == 0) {
                        System.out.println("1.2-");
                        readAliasRecords(dataInputStream, networkClient);
                    }
                    else {
                        System.out.println("1.3-");
                        handleResponse(sb, networkClient);
                    }
                    b = true;
                }
                else {
                    System.out.println("2");
                    b = handleResponse(sb, networkClient);
                }
                if (networkClient.response != null) {
                    networkClient.response.close();
                }
                if (networkClient.connection != null) {
                    ((Connection)networkClient.connection).close();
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
    
    private static boolean handleResponse(final StringBuffer sb, final NetworkClient networkClient) throws Exception {
        switch (networkClient.status) {
            // Unlisted status codes offer a retry: a cancel clears the alias and stops the loop,
            // and an accept sends the request again.
            default: {
                Engine.dialog = new ScrollMenu(1, new StringBuffer().append(ScreenController.messageTable[7]).append(". ").append(ScreenController.messageTable[14]).toString().toCharArray());
                final int runModal = Engine.dialog.runModal();
                Engine.dialog = null;
                if (runModal < 0) {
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
                final String upperCase = NetworkClient.readString(networkClient.response).toUpperCase();
                Engine.dialog = new ScrollMenu(0, new StringBuffer().append(ScreenController.messageTable[13]).append(" ").append(upperCase).toString().toCharArray());
                Engine.dialog.runModal();
                Engine.dialog = null;
                sb.delete(0, sb.length());
                sb.insert(0, upperCase);
                saveAlias(sb.toString());
                return true;
            }
            case 3: {
                final String upperCase2 = NetworkClient.readString(networkClient.response).toUpperCase();
                Engine.dialog = new ScrollMenu(1, new StringBuffer().append(ScreenController.messageTable[11]).append(" ").append(upperCase2).toString().toCharArray());
                final int runModal2 = Engine.dialog.runModal();
                Engine.dialog = null;
                if (runModal2 >= 0) {
                    ScreenController.aliasName = upperCase2;
                    ScreenController.aliasRegistered = true;
                    // Returning false here makes the caller's loop send the request again with the
                    // name that was accepted.
                    return false;
                }
                registerAlias(sb);
                ScreenController.aliasRegistered = false;
                return true;
            }
            case 6: {
                // For status 6 the first byte of the response is shown as a signed error code
                // before the message.
                Engine.dialog = new ScrollMenu(1, new StringBuffer().append(String.valueOf((byte)networkClient.response.read())).append(": ").append(ScreenController.messageTable[7]).append(". ").append(ScreenController.messageTable[14]).toString().toCharArray());
                final int runModal3 = Engine.dialog.runModal();
                Engine.dialog = null;
                if (runModal3 < 0) {
                    ScreenController.aliasName = "";
                    return true;
                }
                return false;
            }
            case 7: {
                // For status 7 the stored alias is cleared in both branches; only an accept goes
                // on to register a new alias.
                Engine.dialog = new ScrollMenu(1, ScreenController.messageTable[1].toCharArray());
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
