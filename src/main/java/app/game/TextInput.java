package app.game;

/**
 * Text typed on the keypad for the entry dialog. While active, the Engine appends each typed
 * letter or digit to buffer; the dialog reads and trims it.
 */
public final class TextInput {
    /**
     * Owned by this object. setActive(true) empties it in place instead of replacing it.
     */
    public StringBuffer buffer = new StringBuffer();
    public boolean active;

    /**
     * Switching on starts an empty entry. Switching off keeps the text and may happen twice.
     */
    public void setActive(boolean on) {
        // Only the switch from off to on clears the text, so calling setActive(true) twice keeps
        // what was typed.
        if (on && !active) {
            buffer.setLength(0);
        }
        active = on;
    }
}
