/*
 * Shows a modal dialog box on a 128x128 screen. The box holds wrapped text, or in mode 5 a table
 * of ScreenController.aliasRecords, inside a bordered frame, with an optional title, item icons
 * placed inside the text, a scroll bar and bottom-bar icons. Each constructor computes the layout
 * once, in a fixed order. layoutTitle sets the header height first. initLayout then splits the
 * frame into header, scrolling view, scroll-bar column and bottom bar. setItems narrows the view
 * so icons fit at the '^' markers. runModal then runs a 50 ms input loop in which handleInput
 * scrolls, moves the selection or edits an 8-character entry field, and ends the loop; the answer
 * comes back through the static result, plus resultText for text entry.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Mode drives behaviour: 2 lets left/right pick one item icon to show, 3 renders once and then
 * waits for workerThread, 4 is text entry, 5 lists alias records, and any other value shows plain
 * text with select/cancel.
 */
public final class ScrollMenu {
    /**
     * runModal calls update on this engine once per 50 ms tick and render once per loop pass.
     */
    public Engine display = Engine.defaultEngine;
    /**
     * Shared by every menu; textFont sets body text, row heights and scroll steps, and iconFont
     * draws the title and the resource numbers in alias rows.
     */
    public static TextFont textFont;
    public static TextFont iconFont;
    /**
     * Both are replaced with ScreenController.arrowSprite in initLayout; symbols supplies the
     * scroll-bar arrows and the bar sizes, and indicators supplies the bottom-bar icons.
     */
    public Animation symbols;
    public Animation indicators;
    /**
     * Frame numbers into the arrow sprite: [0] is the left bar icon and sets the bar height, [1]
     * the right bar icon, [2] the upper scroll arrow and the scroll column width, and [3] the
     * lower scroll arrow and the track inset.
     */
    public byte[] iconIndexes;
    /**
     * Colours are ARGB ints handed straight to Graphics.setColor.
     */
    public int borderColor, backgroundColor, accentColor, scrollbarColor;
    public Animation itemSource;
    public int[] itemIds;
    /**
     * Holds one [x, y] pair per item, filled by setItems and read by drawItems.
     */
    public int[] itemLayout;
    /**
     * Set in runModal; handleInput clears it on select or cancel, and runModal clears it itself in
     * mode 3.
     */
    private boolean running;
    /**
     * Percentages of the 128-pixel screen, shared by all menus; the width result is raised to at
     * least 112 pixels.
     */
    public static int widthPercent;
    public static int heightPercent;
    public int contentX, contentY, contentWidth, contentHeight;
    public int textX, textY, textWidth, headerHeight, textGap, lineGap;
    public int itemX, itemY, itemWidth, viewHeight;
    public int innerInset, topInset, bottomInset;
    public int scrollAreaX, scrollAreaY, scrollBarWidth, scrollTrackHeight;
    public int scrollIconPadX, scrollIconPadTop, scrollIconPadBottom;
    public int iconBaseX, iconBaseY, barWidth, bottomBarHeight, barInset, barPadTop, barPadBottom;
    public int rowSpacing;
    /**
     * Widest frame among items with x >= 0; the text column is pushed right by this amount.
     */
    public int maxItemWidth;
    public int mode;
    /**
     * Static and reset to 0 by initLayout; in mode 2 it is both the item shown and the value
     * returned on select.
     */
    public static int selectedIndex;
    /**
     * Static, so the last answer stays readable after the menu closes; -1 means cancel.
     */
    public static int result;
    public String resultText;
    public static int textFlags;
    public char[] text;
    /**
     * Each entry is treated as an inclusive [first, last] character range of one wrapped line,
     * both here and in setItems.
     */
    public short[][] textLines;
    public int visibleLines;
    public boolean scrollable;
    // scrollPos is kept in 1/256 pixel units
    public int maxScroll, scrollPos;
    public char[] title;
    public short[][] titleLines;
    /**
     * Joined in mode 3; only the first constructor stores it.
     */
    public Thread workerThread;

    /**
     * Only constructor that keeps a worker thread; with no title, headerHeight stays 0 and the
     * scroll view starts at the top of the frame.
     */
    public ScrollMenu(int mode, char[] text, Thread workerThread) {
        this.symbols = null;
        this.indicators = null;
        this.iconIndexes = new byte[5];
        this.borderColor = 0;
        this.backgroundColor = -4641044;
        this.accentColor = -12842698;
        this.scrollbarColor = -5632274;
        this.textGap = 5;
        this.lineGap = 4;
        this.innerInset = 2;
        this.topInset = 2;
        this.bottomInset = 2;
        this.scrollIconPadX = 3;
        this.scrollIconPadTop = 2;
        this.scrollIconPadBottom = 2;
        this.barInset = 2;
        this.barPadTop = 2;
        this.barPadBottom = 2;
        this.rowSpacing = 4;
        this.resultText = "";
        this.symbols = ScreenController.arrowSprite;
        this.indicators = ScreenController.arrowSprite;
        // The frame order is 0, 1, 3, 4, 2, so slot [2] (upper arrow) gets frame 3 and slot [3]
        // (lower arrow) gets frame 4.
        this.iconIndexes[0] = 0;
        this.iconIndexes[1] = 1;
        this.iconIndexes[2] = 3;
        this.iconIndexes[3] = 4;
        this.iconIndexes[4] = 2;
        this.workerThread = workerThread;
        initLayout(mode, text);
    }

    /**
     * Titled menu with item icons; the three layout calls must keep this order.
     */
    public ScrollMenu(int mode, char[] text, char[] title, Animation itemSource, int[] itemIds, int[] itemPositions) {
        this.symbols = null;
        this.indicators = null;
        this.iconIndexes = new byte[5];
        this.borderColor = 0;
        this.backgroundColor = -4641044;
        this.accentColor = -12842698;
        this.scrollbarColor = -5632274;
        this.textGap = 5;
        this.lineGap = 4;
        this.innerInset = 2;
        this.topInset = 2;
        this.bottomInset = 2;
        this.scrollIconPadX = 3;
        this.scrollIconPadTop = 2;
        this.scrollIconPadBottom = 2;
        this.barInset = 2;
        this.barPadTop = 2;
        this.barPadBottom = 2;
        this.rowSpacing = 4;
        this.resultText = "";
        this.iconIndexes[0] = 0;
        this.iconIndexes[1] = 1;
        this.iconIndexes[2] = 3;
        this.iconIndexes[3] = 4;
        this.iconIndexes[4] = 2;
        // Must come before initLayout, which reads headerHeight to place the scroll area below the
        // title.
        layoutTitle(title);
        initLayout(mode, text);
        // Runs last because it moves itemX and shrinks itemWidth as set by initLayout, then
        // re-wraps the text for the narrower column.
        setItems(itemSource, itemIds, itemPositions);
    }

    /**
     * Item icons without a title, so headerHeight is 0.
     */
    public ScrollMenu(int mode, char[] text, Animation itemSource, int[] itemIds, int[] itemPositions) {
        this.symbols = null;
        this.indicators = null;
        this.iconIndexes = new byte[5];
        this.borderColor = 0;
        this.backgroundColor = -4641044;
        this.accentColor = -12842698;
        this.scrollbarColor = -5632274;
        this.textGap = 5;
        this.lineGap = 4;
        this.innerInset = 2;
        this.topInset = 2;
        this.bottomInset = 2;
        this.scrollIconPadX = 3;
        this.scrollIconPadTop = 2;
        this.scrollIconPadBottom = 2;
        this.barInset = 2;
        this.barPadTop = 2;
        this.barPadBottom = 2;
        this.rowSpacing = 4;
        this.resultText = "";
        this.iconIndexes[0] = 0;
        this.iconIndexes[1] = 1;
        this.iconIndexes[2] = 3;
        this.iconIndexes[3] = 4;
        this.iconIndexes[4] = 2;
        initLayout(mode, text);
        setItems(itemSource, itemIds, itemPositions);
    }

    public ScrollMenu(int mode, char[] text) {
        this.symbols = null;
        this.indicators = null;
        this.iconIndexes = new byte[5];
        this.borderColor = 0;
        this.backgroundColor = -4641044;
        this.accentColor = -12842698;
        this.scrollbarColor = -5632274;
        this.textGap = 5;
        this.lineGap = 4;
        this.innerInset = 2;
        this.topInset = 2;
        this.bottomInset = 2;
        this.scrollIconPadX = 3;
        this.scrollIconPadTop = 2;
        this.scrollIconPadBottom = 2;
        this.barInset = 2;
        this.barPadTop = 2;
        this.barPadBottom = 2;
        this.rowSpacing = 4;
        this.resultText = "";
        this.iconIndexes[0] = 0;
        this.iconIndexes[1] = 1;
        this.iconIndexes[2] = 3;
        this.iconIndexes[3] = 4;
        this.iconIndexes[4] = 2;
        initLayout(mode, text);
    }

    /**
     * Also resets the static result to 0; no other constructor path does.
     */
    private void layoutTitle(char[] title) {
        result = 0;
        this.contentWidth = (128 * widthPercent) / 100;
        this.contentHeight = (128 * heightPercent) / 100;
        // With the default 80%, 128*80/100 = 102 is raised to 112, so contentX = ((128-112)>>1)+2
        // = 10, while height stays 102 and contentY = 13.
        if (this.contentWidth < 112) {
            this.contentWidth = 112;
        }
        if (this.contentHeight < 0) {
            this.contentHeight = 0;
        }
        this.contentX = ((128 - this.contentWidth) >> 1) + 2;
        this.contentY = (128 - this.contentHeight) >> 1;
        this.title = title;
        this.textWidth = this.contentWidth;
        // Reserves room for one iconFont ascent plus both gaps, however many lines titleLines
        // wraps into.
        this.headerHeight = iconFont.ascent + this.textGap + this.lineGap;
        this.textX = this.contentX;
        this.textY = this.contentY;
        this.titleLines = iconFont.wrapText(this.title, this.textWidth);
    }

    /**
     * Precondition: headerHeight is already final, and the static fonts and
     * ScreenController.arrowSprite are set. Mode 5 sizes the scroll range from aliasRecords; every
     * other mode wraps text.
     */
    private void initLayout(int mode, char[] text) {
        // Sizes are read from arrowSprite frames, so the sprite must be loaded before any menu is
        // built.
        this.symbols = ScreenController.arrowSprite;
        this.indicators = ScreenController.arrowSprite;
        selectedIndex = 0;
        this.contentWidth = (128 * widthPercent) / 100;
        this.contentHeight = (128 * heightPercent) / 100;
        if (this.contentWidth < 112) {
            this.contentWidth = 112;
        }
        if (this.contentHeight < 0) {
            this.contentHeight = 0;
        }
        this.contentX = ((128 - this.contentWidth) >> 1) + 2;
        this.contentY = (128 - this.contentHeight) >> 1;
        // The bottom bar is the left icon's height plus 2 px above and 2 px below, placed at the
        // bottom of the frame.
        this.bottomBarHeight = this.symbols.getFrameHeight(this.iconIndexes[0]) + this.barPadTop + this.barPadBottom;
        this.barWidth = this.contentWidth;
        this.iconBaseX = this.contentX;
        this.iconBaseY = this.contentY + this.contentHeight - this.bottomBarHeight;
        // The scroll column is the upper arrow's width plus 3 px on each side, at the right edge
        // of the frame.
        this.scrollBarWidth = this.symbols.getFrameWidth(this.iconIndexes[2]) + (2 * this.scrollIconPadX);
        // The view takes what header and bottom bar leave; e.g. contentHeight 102, headerHeight 15
        // and a 12 px bar give 75.
        this.scrollTrackHeight = this.contentHeight - this.headerHeight - this.bottomBarHeight;
        this.scrollAreaX = (this.contentX + this.contentWidth) - this.scrollBarWidth;
        this.scrollAreaY = this.contentY + this.headerHeight;
        this.itemX = this.contentX;
        this.itemY = this.scrollAreaY;
        this.viewHeight = this.scrollTrackHeight;
        // Text first gets the width left of the scroll column; layoutText or layoutItems widens it
        // again when nothing scrolls.
        this.itemWidth = this.contentWidth - this.scrollBarWidth;
        if (mode == 5) {
            layoutItems();
        } else {
            layoutText(text);
        }
        // mode is stored only after layout, so the layout helpers cannot branch on it.
        this.mode = mode;
        if (this.mode == 4) {
            // Turned off again on select in handleInput and at the end of runModal.
            Engine.textInput.setActive(true);
        }
    }

    /**
     * Wraps at itemWidth less both insets and decides whether the text needs scrolling.
     */
    private void layoutText(char[] text) {
        this.text = text;
        this.textLines = textFont.wrapText(this.text, this.itemWidth - (this.innerInset * 2));
        // Lines that fit: e.g. viewHeight 75 and a 10 px line give (75-4)/10 = 7.
        this.visibleLines = (this.viewHeight - this.topInset - this.bottomInset) / (textFont.descent + textFont.ascent);
        if (this.visibleLines < this.textLines.length) {
            this.scrollable = true;
        } else {
            this.scrollable = false;
            // The column widens to full width, but the lines keep the narrower wrap computed
            // above.
            this.itemWidth = this.contentWidth;
        }
        // In whole pixels, while scrollPos is in 1/256 px; e.g. 20 lines, 7 visible, 10 px each
        // gives (20-6)*10 = 140.
        this.maxScroll = (this.textLines.length - (this.visibleLines - 1)) * (textFont.ascent + textFont.descent);
        this.scrollPos = 0;
    }

    private void layoutItems() {
        // Each alias row stacks a text line and an iconFont line with rowSpacing above and below.
        int rowHeight = ((textFont.ascent + textFont.descent) + (iconFont.ascent + iconFont.descent)) + (2 * this.rowSpacing);
        int rowCount = ScreenController.aliasRecords.length;
        int visibleRows;
        if ((visibleRows = (this.viewHeight - this.topInset - this.bottomInset) / rowHeight) < rowCount) {
            this.scrollable = true;
        } else {
            this.scrollable = false;
            this.itemWidth = this.contentWidth;
        }
        // Pixels needed to bring the last rows into view; e.g. 10 rows, 3 visible, 30 px rows
        // gives 210.
        this.maxScroll = (rowCount - visibleRows) * rowHeight;
        this.scrollPos = 0;
    }

    /**
     * itemLayout holds an [x, y] pair per item. x comes from itemPositions, and -1 means
     * "centre horizontally". y is the line of the i-th '^' in the text, in pixels. Only items with
     * x >= 0 widen the icon column.
     */
    private void setItems(Animation itemSource, int[] itemIds, int[] itemPositions) {
        // Expects this.text to be set by initLayout already; there must be no more '^' than
        // itemIds entries, since markers is sized by itemIds.
        int markerCount = 0;
        int[] markers = new int[itemIds.length];
        this.itemIds = itemIds;
        this.itemLayout = new int[itemIds.length * 2];
        this.itemSource = itemSource;
        this.maxItemWidth = 0;
        for (int i = 0; i < itemIds.length; i++) {
            // Centred items (x = -1) never widen the icon column.
            if (itemSource.getFrameWidth(itemIds[i]) > this.maxItemWidth && itemPositions[i] >= 0) {
                this.maxItemWidth = itemSource.getFrameWidth(itemIds[i]);
            }
        }
        // The icon column sits between contentX and the new itemX, so positioned icons are drawn
        // relative to it.
        this.itemX += this.maxItemWidth;
        this.itemWidth = this.contentWidth - this.scrollBarWidth - this.maxItemWidth;
        // Re-wrapped while the '^' characters are still present; they become spaces of the same
        // length, so the character ranges in textLines stay valid.
        layoutText(this.text);
        for (int i = 0; i < itemPositions.length; i++) {
            this.itemLayout[(i * 2) + 0] = itemPositions[i];
        }
        // '^' marks where an item icon is placed inside the text
        for (int i = 0; i < this.text.length; i++) {
            if (this.text[i] == '^') {
                markers[markerCount++] = i;
                this.text[i] = ' ';
            }
        }
        int iconShift = 0;
        this.visibleLines = (this.viewHeight - this.topInset - this.bottomInset) / (textFont.descent + textFont.ascent);
        // Icons move down by half the unused height; e.g. 7 visible, 3 wrapped lines of 10 px
        // gives 40 px spare and a 20 px shift.
        if (this.textLines.length < this.visibleLines) {
            int emptyHeight = (this.visibleLines - this.textLines.length) * (textFont.descent + textFont.ascent);
            iconShift = emptyHeight >> 1;
        }
        for (int i = 0; i < markers.length; i++) {
            for (int j = 0; j < this.textLines.length; j++) {
                // If a marker falls in more than one range, the last matching line wins.
                if (markers[i] >= this.textLines[j][0] && markers[i] <= this.textLines[j][1]) {
                    this.itemLayout[(i * 2) + 1] = (j * (textFont.ascent + textFont.descent)) + iconShift;
                }
            }
        }
    }

    /**
     * Called once per 50 ms tick; it changes state and may clear running, but draws nothing.
     */
    private void handleInput() {
        switch (this.mode) {
        case 2:
            if (this.mode == 2) {
                if (Engine.keyLeft) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                }
                if (Engine.keyRight) {
                    selectedIndex++;
                    // The selection is kept between 0 and textLines.length - 2.
                    if (selectedIndex >= this.textLines.length - 1) {
                        selectedIndex = this.textLines.length - 2;
                    }
                }
            }
            break;
        case 4:
            // The field holds 8 characters; a 9th one replaces the 8th, so "ABCDEFGHI" becomes
            // "ABCDEFGI".
            if (Engine.textInput.buffer.length() > 8) {
                char c = Engine.textInput.buffer.charAt(Engine.textInput.buffer.length() - 1);
                Engine.textInput.buffer.deleteCharAt(Engine.textInput.buffer.length() - 1);
                Engine.textInput.buffer.deleteCharAt(Engine.textInput.buffer.length() - 1);
                Engine.textInput.buffer.append(c);
            }
            // The last 8 characters of text act as the entry field, so text must be at least 8
            // long.
            for (int i = 0; i < 8 && i < Engine.textInput.buffer.length(); i++) {
                this.text[(this.text.length - 1) - (7 - i)] = Engine.textInput.buffer.charAt(i);
            }
            if (Engine.cancelPressed) {
                if (Engine.textInput.buffer.length() > 0) {
                    // Index text.length - 9 + len is the slot of the character being deleted; it
                    // reverts to '.'.
                    this.text[(this.text.length - 1) - ((9 - Engine.textInput.buffer.length()) - 1)] = '.';
                    Engine.textInput.buffer.deleteCharAt(Engine.textInput.buffer.length() - 1);
                } else {
                    // Cancel on an empty field closes the menu with -1.
                    result = -1;
                    this.running = false;
                }
            }
            // Returns selectedIndex, not the typed text; the text goes out through resultText.
            if (Engine.selectPressed) {
                result = selectedIndex;
                this.resultText = new String(Engine.textInput.buffer);
                this.running = false;
                Engine.textInput.setActive(false);
                return;
            }
            // Mode 4 skips the shared select, cancel and scroll handling below.
            return;
        }
        // Cancel is checked after select, so if both are pressed in one tick the result is -1.
        if (Engine.selectPressed) {
            result = selectedIndex;
            this.running = false;
        }
        if (Engine.cancelPressed) {
            result = -1;
            this.running = false;
        }
        if (this.scrollable) {
            if (Engine.keyUp) {
                // A step of 500/256, about 1.95 px, per tick while the key is held.
                this.scrollPos -= 500;
                if (this.scrollPos < 0) {
                    this.scrollPos = 0;
                }
            }
            if (Engine.keyDown) {
                this.scrollPos += 500;
                // Capped at maxScroll converted to 1/256 units, so drawScrollBar's thumb stops at
                // the bottom.
                if ((this.scrollPos >> 8) > this.maxScroll) {
                    this.scrollPos = this.maxScroll << 8;
                }
            }
        }
    }

    /**
     * Background first, then a border at the frame edge and another 6 px outside it.
     */
    private void drawFrame(Graphics graphics) {
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
        graphics.setColor(this.borderColor);
        graphics.drawRect((this.contentX - 6) - 1, this.contentY - 6, (this.contentWidth + 12) - 2, this.contentHeight + 12);
        graphics.drawRect(this.contentX - 1, this.contentY, this.contentWidth - 2, this.contentHeight);
        graphics.setColor(this.accentColor);
        // Five accent outlines at offsets 1 to 5 fill the gap between the two borders.
        for (int i = 0; i <= 4; i++) {
            graphics.drawRect((this.contentX - 1 - i) - 1, (this.contentY - 1) - i, (this.contentWidth + ((1 + i) * 2)) - 2, this.contentHeight + ((1 + i) * 2));
        }
    }

    private void drawTitle(Graphics graphics) {
        if (this.title == null) {
            return;
        }
        // Uses the lines wrapped in layoutTitle, so a title change needs layoutTitle again.
        iconFont.drawWrapped(graphics, this.title, this.textX, this.textY + this.textGap, this.textWidth - (this.innerInset * 2), 100, 17, this.titleLines);
    }

    private void drawItems(Graphics graphics) {
        if (this.itemSource == null)
            return;
        // The clip covers the view area plus 4 px, so icons scroll with the text and stay inside
        // the box.
        graphics.setClip(0, this.itemY + this.topInset, 128, this.viewHeight - this.topInset - this.bottomInset + 4);
        for (int i = 0; i < this.itemIds.length; i++) {
            Animation sprites;
            int frame;
            int x;
            int y;
            byte flip;
            // Mode 2 draws only the selected item, with flip 1, centred on its text line.
            if (this.mode == 2) {
                if (i != selectedIndex) {
                    continue;
                }
                if (this.itemLayout[(i * 2) + 0] == -1) {
                    sprites = this.itemSource;
                    frame = this.itemIds[i];
                    x = this.itemX + (this.itemWidth >> 1) - (this.itemSource.getFrameWidth(this.itemIds[i]) >> 1);
                    // Sprite centre meets the text middle: line top minus half the sprite height
                    // plus half the ascent plus the descent.
                    y = this.itemY + this.topInset - (this.scrollPos >> 8) + this.itemLayout[(i * 2) + 1] - (this.itemSource.getFrameHeight(this.itemIds[i]) >> 1) + (textFont.ascent >> 1) + textFont.descent;
                    flip = 1;
                } else {
                    sprites = this.itemSource;
                    frame = this.itemIds[i];
                    // maxItemWidth is subtracted because itemX was moved right by that much, so x
                    // counts from the icon column's left edge.
                    x = ((this.itemX + this.innerInset + this.itemLayout[(i * 2) + 0]) - this.maxItemWidth);
                    y = this.itemY + this.topInset - (this.scrollPos >> 8) + this.itemLayout[(i * 2) + 1] - (this.itemSource.getFrameHeight(this.itemIds[i]) >> 1) + (textFont.ascent >> 1) + textFont.descent;
                    flip = 1;
                }
            } else {
                // In state 14, items 4 and 5 draw frames 0 and 1 of Level.maskSprites instead of
                // their own ids. Their x still comes from itemLayout.
                if (ScreenController.currentState == 14 && i == 4) {
                    sprites = Level.maskSprites;
                    frame = 0;
                    x = ((this.itemX + this.innerInset + this.itemLayout[(i * 2) + 0]) - this.maxItemWidth);
                    flip = 0;
                } else if (ScreenController.currentState == 14 && i == 5) {
                    sprites = Level.maskSprites;
                    frame = 1;
                    x = ((this.itemX + this.innerInset + this.itemLayout[(i * 2) + 0]) - this.maxItemWidth);
                    flip = 0;
                } else if (this.itemLayout[(i * 2) + 0] == -1) {
                    sprites = this.itemSource;
                    frame = this.itemIds[i];
                    x = (this.itemX + (this.itemWidth >> 1)) - (this.itemSource.getFrameWidth(this.itemIds[i]) >> 1);
                    flip = 0;
                } else {
                    sprites = this.itemSource;
                    frame = this.itemIds[i];
                    x = ((this.itemX + this.innerInset + this.itemLayout[(i * 2) + 0]) - this.maxItemWidth);
                    flip = 0;
                }
                // Outside mode 2 the icon's top aligns with its line top, shifted by scroll.
                y = this.itemY + this.topInset - (this.scrollPos >> 8) + this.itemLayout[(i * 2) + 1];
            }
            sprites.draw(graphics, frame, x, y, flip);
        }
        // Restores the full-screen clip for the drawing that follows.
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Mode 5 body; when scrolling, rows are clipped to the view and moved up by whole pixels of
     * scrollPos.
     */
    private void drawBody(Graphics graphics) {
        if (!this.scrollable) {
            drawRows(graphics, this.itemX + this.innerInset, this.itemY + this.topInset, this.itemWidth - (this.innerInset * 2));
        } else {
            graphics.setClip(this.itemX, this.itemY + this.topInset, this.itemWidth, this.viewHeight - this.topInset - this.bottomInset);
            drawRows(graphics, this.itemX + this.innerInset, (this.itemY + this.topInset) - (this.scrollPos >> 8), this.itemWidth - (this.innerInset * 2));
            graphics.setClip(0, 0, 128, 128);
        }
    }

    /**
     * One row per alias record, each rowHeight tall, with a left column five iconFont ascents
     * wide.
     */
    private void drawRows(Graphics graphics, int x, int y, int width) {
        int rowHeight = ((this.textFont.ascent + this.textFont.descent)
                + (this.iconFont.ascent + this.iconFont.descent)) + (2 * this.rowSpacing);
        int rowCount = ScreenController.aliasRecords.length;
        int columnWidth = this.iconFont.ascent * 5;
        for (int i = 0; i < rowCount; i++) {
            // Loaded records get a filled background before the outline.
            if (ScreenController.aliasRecords[i].loaded) {
                graphics.setColor(-16776961);
                graphics.fillRect(x - 1, y + (i * rowHeight), width, rowHeight);
            }
            graphics.setColor(-65536);
            graphics.drawRect(x - 1, y + (i * rowHeight), width, rowHeight);
            // A record with resourceId -1 shows only "..." across its row.
            if( ScreenController.aliasRecords[i].resourceId == -1)
                    this.textFont.drawString( graphics, "...", x, y + (i * rowHeight), width, rowHeight, 3);
            else
            {
                // Left column: resource number in iconFont, with the key below it.
                this.iconFont.drawString(graphics, Integer.toString(ScreenController.aliasRecords[i].resourceId), x,
                    y + (i * rowHeight) + this.rowSpacing, columnWidth, 1000, 17);
            this.textFont.drawString(graphics, ScreenController.aliasRecords[i].key, x,
                    (y + (i * rowHeight) + this.rowSpacing) + (this.iconFont.ascent + this.iconFont.descent),
                    columnWidth, 1000, 17);
            // Right column: data on top, offset below in textFont.
            this.textFont.drawString(graphics, ScreenController.aliasRecords[i].data, x + columnWidth,
                    y + (i * rowHeight) + this.rowSpacing, width - columnWidth, 1000, 17);
            this.textFont.drawString(graphics, Integer.toString(ScreenController.aliasRecords[i].offset), x + columnWidth,
                    (y + (i * rowHeight) + this.rowSpacing) + (this.textFont.ascent + this.textFont.descent), width - columnWidth, 1000, 17);
            }
        }
    }

    /**
     * Fixed text is drawn into the view height; scrolling text is given its full wrapped height,
     * clipped, and moved up by scrollPos.
     */
    private void drawText(Graphics graphics) {
        if (!this.scrollable) {
            this.textFont.drawWrapped(graphics, this.text, this.itemX + this.innerInset, this.itemY + this.topInset, this.itemWidth - (this.innerInset * 2), this.viewHeight - this.topInset - this.bottomInset, 2 | textFlags, this.textLines);
        } else {
            graphics.setClip(this.itemX, this.itemY + this.topInset, this.itemWidth, this.viewHeight - this.topInset - this.bottomInset);
            this.textFont.drawWrapped(graphics, this.text, this.itemX + this.innerInset, (this.itemY + this.topInset) - (this.scrollPos >> 8), this.itemWidth - (this.innerInset * 2), this.textLines.length * (this.textFont.ascent + this.textFont.descent), 16 | textFlags, this.textLines);
            graphics.setClip(0, 0, 128, 128);
        }
    }

    /**
     * Modes 0 and 5 show one left icon, modes 1, 2 and 4 add a right-aligned icon, and mode 3 and
     * others show none.
     */
    private void drawBottomBar(Graphics graphics) {
        switch (this.mode) {
        case 0:
        case 5:
            this.indicators.draw(graphics, this.iconIndexes[0], this.iconBaseX + this.barInset, this.iconBaseY + this.barPadTop, (byte) 0);
            break;
        case 1:
        case 2:
        case 4:
            this.indicators.draw(graphics, this.iconIndexes[1], (this.iconBaseX + this.barWidth - this.barInset) - this.indicators.getFrameWidth(this.iconIndexes[1]) - 1, this.iconBaseY + this.barPadTop, (byte) 0);
            this.indicators.draw(graphics, this.iconIndexes[0], this.iconBaseX + this.barInset, this.iconBaseY + this.barPadTop, (byte) 0);
            break;
        case 3:
            break;
        }
    }

    /**
     * Drawn only when content overflows, so maxScroll is then positive for the division below.
     */
    private void drawScrollBar(Graphics graphics) {
        if (!this.scrollable)
            return;
        // The track fills the column between the two arrows, minus both paddings and 2 px at each
        // end.
        int trackHeight = (this.scrollTrackHeight - (2 * this.symbols.getFrameHeight(this.iconIndexes[3]))) - this.scrollIconPadTop - this.scrollIconPadBottom - 2 - 2;
        // A thin track, one fifth of the column width, centred in it.
        int trackWidth = this.scrollBarWidth / 5;
        int trackX = this.scrollAreaX + (this.scrollBarWidth >> 1) - (trackWidth >> 1);
        int trackY = this.scrollAreaY + (this.scrollTrackHeight >> 1) - (trackHeight >> 1);
        graphics.setColor(this.scrollbarColor);
        graphics.fillRect(trackX, trackY, trackWidth, trackHeight);
        graphics.setColor(this.borderColor);
        graphics.drawRect(trackX, trackY, trackWidth, trackHeight);
        this.symbols.draw(graphics, this.iconIndexes[2], this.scrollAreaX + this.scrollIconPadX,
                this.scrollAreaY + this.scrollIconPadTop, (byte) 0);
        this.symbols.draw(graphics, this.iconIndexes[3], this.scrollAreaX
                + this.scrollIconPadX, (this.scrollAreaY
                + this.scrollTrackHeight - this.scrollIconPadBottom)
                - this.symbols.getFrameHeight(this.iconIndexes[3]), (byte) 0);
        // The thumb is 4 px high, so it travels trackHeight-4 px. scrollPos 0 puts it at the top,
        // and maxScroll puts it at the bottom.
        int thumbOffset = ((this.scrollPos >> 8) * (trackHeight - 4)) / this.maxScroll;
        int thumbX = this.scrollAreaX + (this.scrollBarWidth >> 1) - 4;
        graphics.setColor(this.accentColor);
        // E.g. trackHeight 50, maxScroll 140 and 70 px scrolled put the thumb 70*46/140 = 23 px
        // down.
        graphics.fillRect(thumbX, trackY + thumbOffset, 8, 4);
        graphics.setColor(this.borderColor);
        graphics.drawRect(thumbX, trackY + thumbOffset, 8, 4);
    }

    /**
     * Drawing order gives the layering: frame, title, text or rows, icons over the text, then bar
     * icons and scroll bar on top.
     */
    public final void paint(Graphics graphics) {
        drawFrame(graphics);
        drawTitle(graphics);
        if (this.mode == 5) {
            drawBody(graphics);
        } else {
            drawText(graphics);
        }
        drawItems(graphics);
        drawBottomBar(graphics);
        drawScrollBar(graphics);
    }

    /**
     * Blocks until the menu closes and returns result; in mode 3 result is not set, so it keeps
     * its previous value.
     */
    public final int runModal() {
        // Input is unblocked for the menu and the caller's setting is restored on exit.
        boolean wasBlocked = Engine.inputBlocked;
        this.running = true;
        long nextTick = System.currentTimeMillis();
        Engine.inputBlocked = false;
        while (this.running) {
            long now = System.currentTimeMillis();
            // Fixed 50 ms steps: after a stall, each missed tick polls, updates and handles input
            // in turn before the next render.
            while (nextTick < now) {
                Engine.pollInput();
                this.display.update();
                nextTick += 50L;
                handleInput();
            }
            this.display.render();
            Layer.canvas.serviceRepaints();
            // Mode 3 renders a single frame and then blocks on workerThread until it ends.
            if (this.mode == 3) {
                Engine.pollInput();
                this.running = false;
                try {
                    this.workerThread.join();
                } catch (Exception exception) {
                }
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException interruptedException) {
            }
        }
        if (this.mode == 4) {
            Engine.textInput.setActive(false);
        }
        Engine.lastTime = System.currentTimeMillis();
        Engine.inputBlocked = wasBlocked;
        release();
        // release has nulled the sprite references, so this menu cannot be shown again.
        return result;
    }

    /**
     * Drops the sprite references and sets Engine.released before one last input poll.
     */
    private void release() {
        this.symbols = null;
        this.indicators = null;
        Engine.released = true;
        Engine.pollInput();
        this.indicators = null;
        this.symbols = null;
        this.itemSource = null;
    }

    static {
        // Defaults for every menu: the engine fonts, an 80% box and text flag 1.
        textFont = Engine.defaultFont;
        iconFont = Engine.defaultIconFont;
        widthPercent = 80;
        heightPercent = 80;
        selectedIndex = 0;
        textFlags = 1;
    }
}
