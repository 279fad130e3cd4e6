package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 *
 * Text drawing with one of the phone's fonts. Anchors are worked out here (lcdui bits:
 * 1 centre, 8 right, else left; 2 centre, 32 bottom, else top), so values lcdui
 * rejects (3, 16) are fine. Text is drawn in its own colour over a 1-px shadow, because callers
 * draw it on backgrounds of any colour, black included.
 *
 */
public final class TextFont {

    /**
     * Text-drawing helper for one font. Only height is read back by drawString, and drawWrapped
     * uses ascent + descent as the line pitch.
     */
    private final Font font;
    /** Glyph height, the gap under a line, and the split of one line pitch around the baseline. */
    public int height;
    public int spacing;
    public int ascent;
    public int descent;
    private static final int COLOR = 0xFFFFFF;
    private static final int SHADOW_COLOR = 0x000000;

    /**
     * One line pitch is height + spacing == ascent + descent; drawWrapped uses it.
     */
    public TextFont(Font font) {
        this.font = font;
        height = font.getHeight();
        spacing = 1;
        ascent = font.getBaselinePosition();
        // Makes ascent + descent equal height + spacing. Example: height 13 and baseline 10 give
        // descent 4 and a pitch of 14.
        descent = height + spacing - ascent;
    }

    public int stringWidth(char[] s) {
        // A null array measures 0 rather than throwing.
        return s == null ? 0 : font.charsWidth(s, 0, s.length);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, 0, 0, anchor);
    }

    /**
     * Anchored inside the box (x, y, w, h); with w = h = 0 the anchor applies at (x, y).
     */
    public void drawString(Graphics g, String s, int x, int y, int w, int h, int anchor) {
        if (s == null) {
            return;
        }
        // Alignment uses the full string width. Text wider than the box gets a negative offset and
        // overhangs on the left.
        int width = font.stringWidth(s);
        if ((anchor & Graphics.HCENTER) != 0) {
            // With w = 0 this centres on x. Example: width 40 moves x left by 20.
            x += (w - width) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += w - width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            // Vertical centring uses the glyph height, not ascent, so the spacing row below is not
            // counted.
            y += (h - height) >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h - height;
        }
        // The anchor is already applied to x and y, so drawChars always draws with TOP | LEFT.
        char[] chars = s.toCharArray();
        drawChars(g, chars, 0, chars.length, x, y);
    }

    private void drawChars(Graphics g, char[] text, int start, int length, int x, int y) {
        // The caller's colour and font are put back afterwards, so drawing text leaves the
        // Graphics state as it was.
        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        g.setFont(font);
        // The shadow goes down first, one pixel right and down, so the text drawn next covers it.
        g.setColor(SHADOW_COLOR);
        g.drawChars(text, start, length, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(COLOR);
        g.drawChars(text, start, length, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(oldColor);
        g.setFont(oldFont);
    }

    /**
     * Rows of {first, last} char index, both inclusive. Together the rows cover every char: a
     * '\n' ends its row, and the spaces where a row breaks stay at the end of that row. A word
     * wider than the width is split.
     */
    public short[][] wrapText(char[] text, int width) {
        // Empty text gives zero rows.
        Vector rows = new Vector();
        int start = 0;
        // Each pass emits one row and moves start past its end, so the loop always ends.
        while (start < text.length) {
            int used = 0;
            int lastSpace = -1;
            // With no break or newline found, the row runs to the last char.
            int end = text.length - 1;
            for (int i = start; i < text.length; i++) {
                char c = text[i];
                if (c == '\n') {
                    end = i;
                    break;
                }
                int cw = font.charWidth(c);
                // A space never breaks a row, so spaces past the width pile up at its end. i >
                // start keeps at least one char per row, even with width 0 or a glyph wider than
                // width.
                if (c != ' ' && used + cw > width && i > start) {
                    // Breaks after the last space, which stays in this row. Example: "ab cd" too
                    // wide at 'd' gives {0,2} then {3,4}. With no space, the row ends just before
                    // the char that overflowed.
                    end = lastSpace >= 0 ? lastSpace : i - 1;
                    break;
                }
                used += cw;
                if (c == ' ') {
                    lastSpace = i;
                }
            }
            // Indices are stored as shorts, so text must stay within 32767 chars.
            rows.addElement(new short[] {(short) start, (short) end});
            start = end + 1;
        }
        short[][] result = new short[rows.size()][];
        rows.copyInto(result);
        return result;
    }

    /**
     * Draws rows made by wrapText, reading the chars from text now. The pitch is ascent +
     * descent; rows below h are dropped. flags: 1 centre / 8 right / else left within w, and 2
     * centres the block in h.
     */
    public void drawWrapped(Graphics g, char[] text, int x, int y, int w, int h, int flags,
            short[][] lines) {
        // Equals height + spacing, as set in the constructor.
        int pitch = ascent + descent;
        int count = lines.length;
        // Only whole rows are drawn. If h is less than one pitch, nothing is drawn.
        if (count * pitch > h) {
            count = h / pitch;
        }
        if ((flags & Graphics.VCENTER) != 0) {
            // Centres the rows that are kept, not all the rows.
            y += (h - count * pitch) >> 1;
        }
        for (int j = 0; j < count; j++) {
            int start = lines[j][0];
            // Clamped because text may have become shorter since wrapText made the rows.
            int end = Math.min(lines[j][1], text.length - 1);
            // The closing '\n' and the trailing spaces are not drawn, nor counted for alignment.
            while (end >= start && (text[end] == '\n' || text[end] == ' ')) {
                end--;
            }
            int length = end - start + 1;
            // A row of only spaces or a newline draws nothing but still uses its pitch, since y is
            // taken from j.
            if (length <= 0) {
                continue;
            }
            int lineX = x;
            if ((flags & Graphics.HCENTER) != 0) {
                lineX += (w - font.charsWidth(text, start, length)) >> 1;
            } else if ((flags & Graphics.RIGHT) != 0) {
                lineX += w - font.charsWidth(text, start, length);
            }
            drawChars(g, text, start, length, lineX, y + j * pitch);
        }
    }
}
