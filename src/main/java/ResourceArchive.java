/*
 * Reads named resources that may be packed inside numbered archive files. init parses the "/h"
 * index into names and entries. open looks a path up there and either opens the numbered archive
 * file and skips to the entry's offset, or opens the path as a plain resource. The single static
 * stream, currentIndex and position are shared, so one resource is open at a time and open closes
 * the previous one. loadImage and readChunk check currentIndex to tell an archive entry from a
 * plain resource.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceArchive {

    /**
     * Scratch space of 0x3000 bytes that loadImage fills with packed image data.
     */
    private static byte[] buffer;
    private static GameMath game;

    private static DataInputStream stream;
    /**
     * Bytes consumed since the start of the current entry; readChunk uses it to stop at the
     * entry's length.
     */
    private static int position;
    /**
     * Index of the open archive entry, or -1 when nothing is open or the open stream is a plain
     * resource.
     */
    private static int currentIndex;

    // each entry: archive file number, offset inside that file, length
    private static int[][] entries;
    /**
     * Entry names carry a leading slash so they compare directly with paths given to open.
     */
    private static String[] names;

    public static final void init(GameMath gameRef) {
        game = gameRef;
        System.gc();
        buffer = new byte[0x3000];
        currentIndex = -1;
        position = 0;

        try {
            stream = new DataInputStream(GameMath.instance.getClass().getResourceAsStream("/h"));

            int count;
            // The entry count is one unsigned byte, so the index holds at most 255 entries.
            entries = new int[count = stream.readUnsignedByte()][3];
            names = new String[count];

            for (int i = 0; i < count; i++) {
                names[i] = (new StringBuffer()).append('/').append(stream.readUTF()).toString();
                entries[i][0] = stream.readUnsignedByte();
                entries[i][1] = stream.readShort();
                entries[i][2] = stream.readShort();
            }
        } catch (Exception e) {
        }

        close();
        stream = null;
        System.gc();
    }

    public static final DataInputStream open(String path) {
        if (currentIndex >= 0) {
            close();
        }
        System.gc();

        int index = entries.length;
        // Searches from the last entry back; index ends at -1 when no name matches.
        while (--index >= 0 && !names[index].equals(path)) {
        }

        String resource = null;
        if (index >= 0) {
            // The archive file's resource name is its number in decimal, e.g. file 2 opens
            // resource "2".
            resource = Integer.toString(entries[index][0]);
        } else {
            resource = path;
        }

        try {
            stream = new DataInputStream(GameMath.instance.getClass().getResourceAsStream(resource));
            currentIndex = index;
            position = 0;

            if (currentIndex >= 0) {
                // Moves to the entry start; position stays 0 so it counts from there.
                skipBytes(entries[index][1]);
            }
        } catch (Exception e) {
        }

        return stream;
    }

    public static final int getLength(int index) {
        // A negative index means the entry currently open.
        if (index < 0) {
            index = currentIndex;
        }

        if (index >= 0) {
            return entries[index][2];
        }

        return -1;
    }

    public static final Image loadImage(String path) {
        if (open(path) == null) {
            return null;
        }

        Image image = null;

        if (currentIndex < 0) {
            try {
                image = Image.createImage(path);
            } catch (Exception e) {
            }
            close();
        } else {
            int size = getLength(-1);
            readChunk(buffer, size, 0);
            image = Image.createImage(buffer, 0, size);
            close();
        }

        System.gc();
        return image;
    }

    private static int readChunk(byte[] target, int length, int offset) {
        if (currentIndex < 0) {
            return 0;
        }

        // Clamps the request to what remains in the entry, e.g. asking for 100 bytes with 40 left
        // reads 40.
        if (length > entries[currentIndex][2] - position) {
            length = entries[currentIndex][2] - position;
        }

        int total = 0;

        try {
            int bytesRead;
            // Repeats because read may return fewer bytes than asked; stops at end of stream or
            // once length bytes have arrived.
            while ((bytesRead = stream.read(target, offset + total, length - total)) >= 0 && (total += bytesRead) < length) {
            }
        } catch (Exception e) {
        }

        position += total;
        return total;
    }

    public static final void close() {
        if (stream != null) {
            try {
                stream.close();
                stream = null;
            } catch (Exception e) {
            }
        }

        currentIndex = -1;
        System.gc();
    }

    private static final void skipBytes(int inCount) {
        try {
            int remaining = inCount;
            // skip may skip fewer bytes than requested, so it repeats until the count is used up.
            while ((remaining -= (int) stream.skip(remaining)) > 0) {
            }
        } catch (Exception e) {
        }
    }
}
