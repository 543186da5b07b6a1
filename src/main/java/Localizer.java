/*
 * Loads a token table and a list of display strings from archived resources and expands tokens
 * inside those strings. reset allocates the 212-slot translated array and load fills table pairs
 * from "/tk_en-GB", then sets four fixed pairs in rows 21 to 24. reload first expands tokens
 * inside the first 21 replacement values, then reads "/td_en-GB" into translated with every token
 * expanded. reset and load must both run before reload, since reload writes into translated and
 * reads table. Read errors are swallowed, leaving whatever was filled so far.
 */
import java.io.DataInputStream;

public final class Localizer {

    /**
     * Each row holds a token and its replacement text.
     */
    public static String[][] table;
    public static String[] translated;
    private static int count;

    static {
        table = null;
    }

    public static final void reset() {
        System.gc();
        translated = new String[212];
        count = 0;
    }

    /**
     * Replaces every occurrence of each row's token except row stopAt, going from the last row to
     * the first. After an insertion the search resumes past the inserted text, so a replacement is
     * not rescanned for the same token, though rows with lower index still see it. For example,
     * row 24 maps "$E" to "-", so "a$Eb" becomes "a-b". Returns the same text object when nothing
     * matched.
     */
    private static final String substitute(String text, int stopAt) {
        // Empty input yields a single space rather than an empty string.
        if (text.length() == 0) {
            return " ";
        }

        int pos = 0;
        boolean changed = false;
        StringBuffer buffer = new StringBuffer(text);

        for (int i = table.length - 1; i >= 0; i--) {
            if (i != stopAt) {
                pos = 0;
                while ((pos = buffer.toString().indexOf(table[i][0], pos)) >= 0) {
                    changed = true;
                    buffer.delete(pos, pos + table[i][0].length());
                    buffer.insert(pos, table[i][1]);
                    pos += table[i][1].length();
                }
            }
        }

        if (changed) {
            return buffer.toString();
        }

        return text;
    }

    public static final void load() {
        System.gc();
        
        DataInputStream stream = null;
        
        if (table == null) {
            table = new String[25][2];
        }

        // Clears every row so a shorter resource leaves no pairs from an earlier load.
        for (int i = table.length - 1; i >= 0; i--) {
            table[i][0] = null;
            table[i][1] = null;
        }

        try {
            stream = ResourceArchive.open("/tk_en-GB");
            short tableLength = stream.readShort();
            for (int i = 0; i < tableLength; i++) {
                table[i][0] = stream.readUTF();
                table[i][1] = stream.readUTF();
            }
        } catch (Exception e) {
        } finally {
            ResourceArchive.close();
        }

        table[21][0] = "$V";
        table[21][1] = "v106 r117";
        table[22][0] = "$P";
        table[22][1] = "Placeholder Games Ltd.";
        table[23][0] = "$C";
        table[23][1] = "\u00a9";
        table[24][0] = "$E";
        table[24][1] = "-";
        System.gc();
    }

    public static final void reload() {
        System.gc();

        // Passing i keeps a value from substituting its own token; rows run in order, so later
        // rows see earlier values already expanded.
        for (int i = 0; i < 21; i++) {
            table[i][1] = substitute(table[i][1], i);
        }

        DataInputStream dis = null;

        if (count > 0) {
            for (int i = count - 1; i >= 0; i--) {
                translated[i] = null;
            }
            count = 0;
        }

        try {
            dis = ResourceArchive.open("/td_en-GB");
            count = dis.readShort();

            // Caps the count at the 212 slots that reset allocates.
            if (count > 212) {
                count = 212;
            }
            
            for (int i = 0; i < count; i++) {
                translated[i] = substitute(dis.readUTF(), -1);
            }
        } catch (Exception e) {
        } finally {
            ResourceArchive.close();
        }

        System.gc();
    }
}
