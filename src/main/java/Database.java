/*
 * Reads a read-only string table from a bundled resource and answers substring searches and
 * per-record lookups on it. The constructor reads the header and a record-to-string index table
 * once, then closes the stream. Each later uncached string access reopens the resource through
 * seekField and walks to the wanted field's block. loadField caches a whole field's strings, and
 * search loads the searched field before scanning it. getString either hits that cache or reads
 * one string from the stream.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

/*
 * Database.java
 */

 public final class Database {
    /**
     * Reopened by seekField for every uncached read and closed by the method that used it, so it
     * is only valid between those two steps.
     */
    private DataInputStream in;
    private String resourcePath;
    /**
     * Only used to resolve the resource through its class.
     */
    private Object owner;
    
    public short fieldCount;
    public short recordCount;
    
    /**
     * Entry [f][r] is the position of record r's string inside field f's block, so several records
     * may share one string; it is filled once from the header.
     */
    private short[][] indexes; // fieldNumber, recordNumber
    /**
     * A row stays null until loadField reads that field's whole block; getString and search use
     * this to choose between the cache and the stream.
     */
    private String[][] cache; // fieldNumber, stringNumber

    
    public Database(MIDlet owner, String resourcePath) {
        this.owner = owner;
        this.resourcePath = resourcePath;

        try {
            in = new DataInputStream(owner.getClass().getResourceAsStream(resourcePath));
            
            // Resource layout: two shorts giving the field and record counts, then
            // fieldCount*recordCount index shorts in field-major order, then one block per field.
            fieldCount = in.readShort();
            recordCount = in.readShort();
            
            indexes = new short[fieldCount][recordCount];
            for (int i = 0; i < fieldCount; i++) {
                for (int j = 0; j < recordCount; j++) {
                    indexes[i][j] = in.readShort();
                }
            }
            
            in.close();
        }
        catch (IOException e) {}

        cache = new String[fieldCount][];
        for (int i = 0; i < fieldCount; i++) {
            cache[i] = null;
        }
    }

    // Convert string to upper case
    private String normalize(String s) {
        char[] buf = new char[s.length()];
        s.getChars(0, s.length(), buf, 0);
        for (int i = 0; i < buf.length; i++) {
            // Lowercase Cyrillic 0x430..0x44F moves down 0x20 to its capital, and uppercase
            // 0x410..0x42F is kept; every other char has bit 0x20 cleared, so Latin 'a' (0x61)
            // becomes 'A' (0x41).
            if (buf[i] >= 0x430 && buf[i] <= 0x44F) buf[i] -= 0x20;
            else if (buf[i] < 0x410 || buf[i] > 0x42F) buf[i] &= ~0x20;
        }
        return new String(buf);
    }
    
    /**
     * Returns, in record order, the matches of a case-insensitive substring test over each
     * record's string in field. The result is record numbers as Short[] when resultField is -1,
     * the matched strings when resultField equals field, and otherwise each matching record's
     * string from resultField.
     */
    public Object[] search(int resultField, int field, String pattern) {
        loadField(field);

        int count = 0;
        String[] resultBuf = new String[recordCount];
        short[] indexBuf = new short[recordCount];

        for (int i = 0; i < recordCount; i++) {
            // The string for record i is found through the index table, so a string shared by
            // several records is matched once per record.
            if (normalize(cache[field][indexes[field][i]]).indexOf(normalize(pattern)) != -1) {
                resultBuf[count] = cache[field][indexes[field][i]];
                indexBuf[count] = (short)i;
                count++;
            }
        }
        
        // Return indexes
        if (resultField == -1) {
            Short[] indexResult = new Short[count];
            for (int i = 0; i < count; i++) {
                indexResult[i] = new Short(indexBuf[i]);
            }
            return indexResult;
        }
        
        // Return strings
        if (resultField == field) {
            String[] stringResult = new String[count];
            for (int i = 0; i < count; i++) {
                stringResult[i] = resultBuf[i];
            }
            return stringResult;
        }
        else {
            String[] stringResult = new String[count];
            for (int i = 0; i < count; i++) {
                // resultField may be uncached, so each match here can cost a reopen of the
                // resource and a walk to its block.
                stringResult[i] = getString(resultField, indexBuf[i]);
            }
            return stringResult;
        }
    }

    /**
     * Returns the string of record index in field, or null if reading failed.
     */
    public String getString(int field, int index) {
        if (cache[field] != null) {
            return cache[field][indexes[field][index]];
        }
        
        String result = null;
        
        try {
            seekField(field);
            
            // Strings are stored back to back, each after a one-byte length, so reaching string n
            // means reading and skipping n lengths; for n = 2 with lengths 5 and 7 the stream
            // moves 1+5+1+7 bytes.
            int skip = indexes[field][index];
            // Skip the string count of the block
            in.readShort();
            while (skip > 0) {
                in.skipBytes(in.read());
                skip--;
            }
            result = readString();
            
            in.close();
        }
        catch (IOException e) {}
        
        return result;        
    }
    
    /**
     * Reads every string of the field's block into the cache and does nothing if the field is
     * already loaded; on a read failure the row stays partly filled.
     */
    public void loadField(int field) {

        if (cache[field] != null) {
            return;
        }
        
        try {
            seekField(field);

            int stringCount = in.readShort();
            cache[field] = new String[stringCount];

            // Read strings
            for (int i = 0; i < cache[field].length; i++) {
                cache[field][i] = readString();
            }
            
            in.close();
        }
        catch (IOException e) {}
    }
    
    public short getIndex(int field, int index) {
        return indexes[field][index];
    }
    
    /**
     * Leaves in positioned just after the target block's leading short, ready to read its string
     * count.
     */
    private final void seekField(int field) {
        try {
            in = new DataInputStream(owner.getClass().getResourceAsStream(resourcePath));
            // 4 header bytes plus two bytes per index entry; 8 fields by 100 records gives 4 +
            // 800*2 = 1604 bytes.
            in.skipBytes(4 + (fieldCount * recordCount) * 2);

            // Skip previous blocks
            while (field > 0) {
                // Each block starts with a short giving how many bytes follow it up to the next
                // block.
                in.skipBytes(in.readShort());
                field--;
            }
        
            in.readShort();
        }
        catch (IOException e) {}
    }
    
    // Convert records with Windows-1251 encoding to String (UTF-16)
    private final String readString() {
        String result = null;
        try {
            // The length byte is read unsigned, so a string holds at most 255 bytes.
            byte[] buffer = new byte[in.read()];
            char[] chars = new char[buffer.length];
            
            in.readFully(buffer);
            for (int i = 0; i < buffer.length; i++) {
                chars[i] = (char)(buffer[i] & 0xFF);
                if (chars[i] >= 0xC0) {
                    // Bytes 0xC0..0xFF map to U+0410..U+044F (0xC0 + 0x350 = 0x410), 0xA8 and 0xB8
                    // map to U+0401 and U+0451, and other bytes keep their value.
                    chars[i] += 0x350;
                }
                else if (chars[i] == 0xA8) {
                    chars[i] = 0x401;
                }
                else if (chars[i] == 0xB8) {
                    chars[i] = 0x451;
                }
            }
            result = new String(chars);
        }
        catch (IOException e) {}
        
        return result;
    }
 }
