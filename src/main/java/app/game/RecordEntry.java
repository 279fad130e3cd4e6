/*
 * Field-only holder that pairs a key and text with a loaded flag, a resource id, an offset and a
 * size.
 */
package app.game;

public final class RecordEntry {

    public String key;
    public String data;

    public boolean loaded;
    public int resourceId;
    public int offset;
    public int size;

}
