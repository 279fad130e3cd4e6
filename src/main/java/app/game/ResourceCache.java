/*
 * Builds a name index over the numbered resource files /resource.1, /resource.2 and so on, then
 * serves entry bytes or images by name. getInstance creates the single instance and loads the
 * index once. Each file starts with entries made of a UTF name, a 16-bit offset and a 16-bit
 * length, and the name *EOF* closes the list. A lookup finds the entry's file number, offset and
 * length in parallel arrays and reads the bytes from a fresh stream of that file.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *
 * Index of the named entries packed into the /resource.N files.
 *
 */
public final class ResourceCache {

    private static ResourceCache instance;

    /**
     * Parallel to ids, offsets and lengths by entry number: name, file number, byte offset from
     * the start of that file, and length.
     */
    public String[] names;
    /**
     * Number of entries indexed; lookups search only below it.
     */
    private int count;
    private short[] ids;
    private char[] offsets;
    private char[] lengths;

    /**
     * Per-entry arrays that readBytes returns when present; clearCache empties them.
     */
    private byte[][] cache;

    /**
     * Get instance.
     */
    public static ResourceCache getInstance() {
        // The index is built once, on the first call.
        if (instance == null) {
            instance = new ResourceCache();
            instance.loadIndex();
        }
        return instance;
    }

    /**
     * Load the index of every resource file
     */
    private void loadIndex() {
        count = 0;
        // Room for 200 entries across all files combined.
        names = new String[200];
        ids = new short[200];
        offsets = new char[200];
        lengths = new char[200];
        cache = new byte[200][];

        // Files are probed from 1 upward and the first missing number ends the scan, so a gap
        // hides every later file.
        short resourceId = 1;
        InputStream in = getClass().getResourceAsStream("/resource." + resourceId);
        while (in != null) {
            DataInputStream dis = new DataInputStream(in);
            while (readEntry(resourceId, dis)) {
                ;
            }
            try {
                dis.close();
            } catch (IOException ignore) { }

            // Next resource
            resourceId++;
            in = getClass().getResourceAsStream("/resource." + resourceId);
        }

        int size = 0;
        // After at least one file this counts count plus 1, because the last *EOF* name stays in
        // names[count].
        for (; size < names.length && names[size] != null; size++);

        // Only ids, offsets and lengths are trimmed; names and cache keep their 200 slots.
        short[] shrunkIds = new short[size];
        char[] shrunkOffsets = new char[size];
        char[] shrunkLengths = new char[size];

        for (int j = 0; j < shrunkIds.length; j++) {
            shrunkIds[j] = ids[j];
            shrunkOffsets[j] = offsets[j];
            shrunkLengths[j] = lengths[j];
        }
        ids = shrunkIds;
        offsets = shrunkOffsets;
        lengths = shrunkLengths;
    }

    /**
     * Read a index entry
     */
    private boolean readEntry(short resourceId, DataInputStream dis) {
        try {
            // The file number and name are stored before the *EOF* check, so the terminator sits
            // in slot count until the next file's first entry overwrites it.
            ids[count] = resourceId;
            names[count] = dis.readUTF();

            if (names[count].equals("*EOF*")) {
                return false;
            }

            // char values are unsigned, so offsets and lengths range from 0 to 65535.
            offsets[count] = dis.readChar();
            lengths[count] = dis.readChar();
            count++;

            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Load entry content
     */
    private byte[] readResource(String name) {
        int index;
        if ((index = indexOf(name)) == -1) {
            return null;
        }
        return readBytes(index);
    }

    /**
     * Return name index
     */
    private int indexOf(String name) {
        // Linear scan: when names repeat, the first indexed entry wins, which is the one from the
        // lowest-numbered file.
        for (int i = 0; i < count; i++) {
            if (names[i] == null) {
                return -1;
            }
            if (!name.equals(names[i])) {
                continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * Read resource bytes.
     */
    private byte[] readBytes(int index) {
        if (cache[index] != null) {
            return cache[index];
        }

        DataInputStream dis;
        // Offsets count from byte 0 of the file, index included, because each read opens a new
        // stream and skips from the beginning.
        dis = new DataInputStream(getClass().getResourceAsStream("/resource." + ids[index]));
        byte[] data = new byte[lengths[index]];

        try {
            dis.skip(offsets[index]);

            int total = dis.read(data);
            // read may return fewer bytes than requested, so the loop repeats until the full
            // length has been read.
            while (total < lengths[index]) {
                total += dis.read(data, total, lengths[index] - total);
            }
            return data;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Clear cache
     */
    public final void clearCache() {
        for (int i = 0; i < count; i++) {
            if (names[i] == null) {
                return;
            }
            cache[i] = null;
        }
    }

    /**
     * Get image resource
     *
     * @param name image to get from resources
     * @return image
     */
    public final ImageHolder getImage(String name) {
        // name must be indexed, because readResource returns null otherwise and data.length then
        // throws.
        byte[] data = readResource(name);
        return ImageHolder.fromBytes(data, 0, data.length);
    }

    /**
     * Get bytes resource
     *
     * @param resourceName file to get from resources
     * @return contents of resource
     */
    public final byte[] getBytes(String resourceName) {
        return readResource(resourceName);
    }
}
