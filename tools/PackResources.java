/*
 * main deletes earlier resource.N files, sorts the inputs and fills packs greedily in that order,
 * handing the current pack to write whenever the next file would push its size past LIMIT. size
 * tracks exactly the bytes that write later emits: header entries, data and the closing marker.
 * That way the size check and the written file agree.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Build tool: packs every file of a folder (sorted by name) into resource.1, resource.2, ... in the
 * layout ResourceCache reads: per file writeUTF(name), writeChar(offset), writeChar(length), then
 * writeUTF("*EOF*"), then the data. Offsets count from the start of that pack, so each pack stays
 * under 64 KiB. Usage: java tools/PackResources.java SRC_DIR OUT_DIR
 */
public class PackResources {

    static final int LIMIT = 65535;

    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        out.mkdirs();
        for (File old : out.listFiles()) {
            if (old.getName().matches("resource\\.\\d+")) {
                old.delete();
            }
        }
        File[] files = new File(args[0]).listFiles(File::isFile);
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        if (files.length > 199) {
            throw new IOException("ResourceCache holds at most 199 entries, found " + files.length);
        }
        List<File> pack = new ArrayList<>();
        int size = 7, packs = 0; // 7 = the *EOF* entry
        for (File f : files) {
            // For a 1000-byte file named a.png, the header entry takes 2 + 5 + 4 = 11 bytes, and
            // adding the 1000 data bytes makes add 1011.
            int add = entrySize(f) + (int) f.length();
            // Offsets and lengths are written as 16-bit chars, so a file too big even for an empty
            // pack is refused rather than split.
            if (add + 7 > LIMIT) {
                throw new IOException(f + " is too big for one pack");
            }
            if (size + add > LIMIT) {
                write(pack, new File(out, "resource." + ++packs));
                pack.clear();
                size = 7;
            }
            pack.add(f);
            size += add;
        }
        if (!pack.isEmpty()) {
            write(pack, new File(out, "resource." + ++packs));
        }
        System.out.println("PackResources: " + files.length + " files in " + packs + " packs");
    }

    static int entrySize(File f) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeUTF(f.getName());
        // The 4 counts the two writeChar fields; writeUTF adds a 2-byte length before the name
        // bytes.
        return b.size() + 4;
    }

    static void write(List<File> pack, File target) throws IOException {
        // File data starts after the whole header, so for a pack holding only a.png the stored
        // offset is 7 + 11 = 18.
        int offset = 7;
        for (File f : pack) {
            offset += entrySize(f);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        for (File f : pack) {
            out.writeUTF(f.getName());
            out.writeChar(offset);
            out.writeChar((int) f.length());
            offset += (int) f.length();
        }
        out.writeUTF("*EOF*");
        for (File f : pack) {
            out.write(Files.readAllBytes(f.toPath()));
        }
        Files.write(target.toPath(), b.toByteArray());
    }
}
