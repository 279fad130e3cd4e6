package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 *
 * A sprite sheet read from a plain-text .aej resource. Every index is one flat frame: a filled
 * rectangle in the frame's colour with a darker 1-px outline, drawn at (x - offsetX, y - offsetY).
 *
 * File layout, one item per line ('#' starts a comment line, blank lines are ignored):
 * <pre>
 * flip anchor|box                      optional, default box
 * index width height offsetX offsetY ticks duration colour
 * </pre>
 * Numbers are decimal, the colour is RGB hex (e.g. 3060c0). Indexes not listed are empty frames.
 * "flip box": a mirrored frame keeps the box it has unmirrored (menu sheets, whose callers lay
 * mirrored pieces out side by side). "flip anchor": a mirrored frame is mirrored about x, so it
 * covers x + offsetX - width .. x + offsetX (in-game sheets, whose callers shift x by the object
 * width when they mirror).
 *
 */
public final class Animation {

    public int[] frameTicks;
    public int[] durations;

    private int[] widths;
    private int[] heights;
    private int[] offsetsX;
    private int[] offsetsY;
    private int[] colours;
    private boolean flipAtAnchor;
    private int sequence;
    private int variant;

    /**
     * @param data the .aej file; null gives an empty sheet
     * @param n passed by the loaders (0, 32, 100, 900, 5000, 20000); its meaning is not known, so
     *          it is accepted and not used
     */
    public Animation(byte[] data, int n) {
        Vector rows = new Vector();
        int count = 0;
        int start = 0;
        int length = data == null ? 0 : data.length;
        // The loop runs one index past the end so that a last line without a trailing newline is
        // still read.
        for (int i = 0; i <= length; i++) {
            if (i < length && data[i] != '\n') {
                continue;
            }
            // Bytes are decoded in the platform's default encoding. A trailing '\r' counts as
            // blank in tokens, so CRLF files read the same as LF files.
            String[] tokens = tokens(new String(data, start, i - start));
            start = i + 1;
            if (tokens.length == 0 || tokens[0].startsWith("#")) {
                continue;
            }
            if (tokens[0].equals("flip")) {
                // Only "flip anchor" selects anchor mode, and any other flip line selects box.
                // When the file has several flip lines, the last one wins.
                flipAtAnchor = tokens.length > 1 && tokens[1].equals("anchor");
                continue;
            }
            // Fields a line leaves out stay 0, and tokens past the eighth are ignored. A token
            // that is not a number throws NumberFormatException out of the constructor.
            int[] row = new int[8];
            for (int k = 0; k < 8 && k < tokens.length; k++) {
                row[k] = Integer.parseInt(tokens[k], k == 7 ? 16 : 10);
            }
            rows.addElement(row);
            // count is the highest index + 1. Indexes between listed rows keep width 0, which draw
            // skips.
            if (row[0] + 1 > count) {
                count = row[0] + 1;
            }
        }

        widths = new int[count];
        heights = new int[count];
        offsetsX = new int[count];
        offsetsY = new int[count];
        frameTicks = new int[count];
        durations = new int[count];
        colours = new int[count];
        // Rows are stored in file order, so when an index is listed twice the later row wins.
        for (int i = 0; i < rows.size(); i++) {
            int[] row = (int[]) rows.elementAt(i);
            int index = row[0];
            widths[index] = row[1];
            heights[index] = row[2];
            offsetsX[index] = row[3];
            offsetsY[index] = row[4];
            frameTicks[index] = row[5];
            durations[index] = row[6];
            colours[index] = row[7];
        }
    }

    /**
     * Splits one line at spaces and tabs. The Engine's level reader splits its lines here too.
     */
    static String[] tokens(String line) {
        Vector parts = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            // Every char up to ' ' counts as blank, which covers tabs, '\r' and control chars. The
            // end of the line also counts as blank, so the last token is closed there.
            boolean blank = i == line.length() || line.charAt(i) <= ' ';
            if (!blank && start < 0) {
                start = i;
            } else if (blank && start >= 0) {
                parts.addElement(line.substring(start, i));
                start = -1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public void draw(Graphics g, int index, int x, int y, byte flip) {
        draw(g, index, 0L, x, y, flip, false);
    }

    public void draw(Graphics g, int index, long time, int x, int y, byte flip) {
        draw(g, index, time, x, y, flip, false);
    }

    public void draw(Graphics g, int index, long time, int x, int y, boolean b) {
        draw(g, index, time, x, y, (byte) 0, b);
    }

    /**
     * Frames are single flat rectangles, so time is not used. The flag b (only the player sheet
     * passes it) has no known meaning and is ignored.
     */
    public void draw(Graphics g, int index, long time, int x, int y, byte flip, boolean b) {
        if (index < 0 || index >= widths.length || widths[index] <= 0 || heights[index] <= 0) {
            return;
        }
        int w = widths[index];
        int h = heights[index];
        // Anchor mode mirrors the box about x, for example x 50, offsetX 10, width 16. Unmirrored
        // it covers 40..56, and mirrored it covers 44..60.
        int left = (flip != 0 && flipAtAnchor) ? x + offsetsX[index] - w : x - offsetsX[index];
        int top = y - offsetsY[index];
        int colour = colourOf(index);
        // The caller's colour is saved and restored after the frame is drawn.
        int old = g.getColor();
        g.setColor(colour);
        g.fillRect(left, top, w, h);
        // Each channel is halved, and the mask drops the bit shifted in from the channel above,
        // e.g. 0x3060c0 gives the outline 0x183060.
        g.setColor((colour >> 1) & 0x7F7F7F);
        g.drawRect(left, top, w - 1, h - 1);
        g.setColor(old);
    }

    /**
     * The variant rotates the colour channels (once per step); sequence 1 lightens the colour
     * and sequence 2 turns it red.
     */
    private int colourOf(int index) {
        int c = colours[index];
        // Java's % keeps the sign, so a negative variant leaves the channels as they are.
        for (int i = variant % 3; i > 0; i--) {
            // One step moves green to red, blue to green and red to blue, e.g. 0x3060c0 becomes
            // 0x60c030.
            c = ((c << 8) | (c >>> 16)) & 0xFFFFFF;
        }
        if (sequence == 1) {
            // Each channel becomes half its value plus 0x80, so it stays at most 0xFF with no
            // carry. For example, 0x3060c0 gives 0x98b0e0.
            c = ((c >> 1) & 0x7F7F7F) + 0x808080;
        } else if (sequence == 2) {
            // Red becomes half plus 0x80 while green and blue are halved, e.g. 0x3060c0 gives
            // 0x983060.
            c = ((c >> 1) & 0x7F7F7F) + 0x800000;
        }
        return c;
    }

    public int getFrameWidth(int index) {
        // Out-of-range indexes read as 0, the same as an empty frame.
        return index < 0 || index >= widths.length ? 0 : widths[index];
    }

    public int getFrameHeight(int index) {
        return index < 0 || index >= heights.length ? 0 : heights[index];
    }

    public int getOffsetX(int index) {
        return index < 0 || index >= offsetsX.length ? 0 : offsetsX[index];
    }

    public void setSequence(int s) {
        sequence = s;
    }

    public void setVariant(int v) {
        variant = v;
    }
}
