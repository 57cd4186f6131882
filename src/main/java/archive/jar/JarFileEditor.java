/*
 * Opens a jar file for direct byte access, finds a named entry's local header and lets callers
 * read or overwrite that entry's stored bytes in place. findEntry walks the entries that JarFile
 * returns, starting at offset 0. For each entry it builds a LocalEntry, which seeks the shared
 * RandomAccessFile and parses the 30-byte little-endian header found there, then adds the header
 * and data lengths to reach the next offset. writeData puts the new bytes over the old ones and
 * patches the CRC field. close releases the file and restores its original modification time.
 */
package archive.jar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.CRC32;

/**
 * JarFileEditor is a tool to read and modify jar file parts.
 */
public class JarFileEditor {
    private String path;
    private File file;
    /**
     * Every LocalEntry seeks this one handle before each read or write, so the position left by
     * one call means nothing to the next.
     */
    private RandomAccessFile raf;
    /**
     * Recorded before the file is opened, so that close can put the timestamp back after writeData
     * has changed the file.
     */
    private long originalModified;

    /**
     * Open a jar file in read-only or read-write mode.
     *
     * @param path to open.
     * @param mode RandomAccessFile access mode.
     */
    public JarFileEditor(String path, String mode) throws FileNotFoundException {
        this.path = path;
        file = new File(path);
        if (!file.exists())
            throw new FileNotFoundException(path + ": File not found");
        originalModified = file.lastModified();
        // Write permission is required even when mode is "r", so a read-only file is rejected
        // either way.
        if (!file.canWrite())
            throw new FileNotFoundException(path + ": Access denied");
        raf = new RandomAccessFile(file, mode);
    }

    /**
     * Decodes two bytes low byte first, as ZIP headers store them; for example, bytes 0x14 0x00
     * give 20.
     */
    private short readShort() throws IOException {
        byte buf[] = new byte[2];
        raf.read(buf);
        return (short) ((buf[1] & 0xFF) << 8 |
                (buf[0] & 0xFF));
    }

    /**
     * Decodes four bytes low byte first; for example, bytes 50 4B 03 04 give 0x04034b50.
     */
    private int readInt() throws IOException {
        byte buf[] = new byte[4];
        raf.read(buf);
        return (int) ((buf[3] & 0xFF) << 24 | (buf[2] & 0xFF) << 16 |
                (buf[1] & 0xFF) << 8 | (buf[0] & 0xFF));
    }

    /**
     * Inverse of readInt: writes the low byte first, so writeInt(0x04034b50) emits 50 4B 03 04.
     */
    private void writeInt(int i) throws IOException {
        byte buf[] = new byte[4];
        buf[0] = (byte) i;
        buf[1] = (byte) (i >> 8);
        buf[2] = (byte) (i >> 16);
        buf[3] = (byte) (i >> 24);
        raf.write(buf);
    }

    private String readString(int length) throws IOException {
        byte buf[] = new byte[length];
        raf.read(buf);
        // Decoded with the platform default charset.
        return new String(buf);
    }

    /**
     * Returns null when no entry has exactly this name; the JarFile is used only for names, sizes
     * and CRCs, and the header bytes come from raf.
     */
    public LocalEntry findEntry(String name) throws IOException {
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(path);
            Enumeration entries = jarFile.entries();
            long entryOffset = 0;
            while (entries.hasMoreElements()) {
                JarEntry entry = (JarEntry) entries.nextElement();
                LocalEntry le = new LocalEntry(entryOffset);
                // Sizes are taken from the JarEntry rather than the local header, because when
                // flag bit 3 is set the local header may hold zeros there.
                le.compressedSize = (int) entry.getCompressedSize();
                le.size = (int) entry.getSize();
                if (name.equals(entry.getName())) {
                    if (le.crc == 0)
                        le.crc = (int) entry.getCrc();
                    return le;
                }
                // For example, a 20-byte name, no extra field and 100 compressed bytes place the
                // next header at 30 + 20 + 0 + 100 = 150.
                entryOffset += 30 + le.nameLength + le.extraLength + le.compressedSize;
                if ((le.flags & 8) != 0) // data descriptor follows the entry data
                    entryOffset += 16;
            }
            return null;
        } finally {
            // Runs on every path, including when LocalEntry throws for a bad signature.
            if (jarFile != null)
                jarFile.close();
        }
    }

    public void close() {
        try {
            raf.close();
            // Done after raf is closed, so it overrides the time set by any writes; IOExceptions
            // from closing are swallowed.
            file.setLastModified(originalModified);
        } catch (IOException ignore) {}
    }

    /**
     * Fields hold the local file header in on-disk order, plus the offset at which that header
     * starts.
     */
    public class LocalEntry {
        private long offset;
        private int signature;
        private int versionNeeded;
        private int flags;
        private int method;
        private int modTime;
        private int modDate;
        private int crc;
        private int compressedSize;
        private int size;
        private int nameLength;
        private int extraLength;
        private String name;

        /**
         * Reads exactly 30 header bytes: a 4-byte signature, five 2-byte fields, three 4-byte
         * fields and two 2-byte lengths, followed by the name.
         */
        private LocalEntry(long offset) throws IOException {
            this.offset = offset;
            raf.seek(offset);
            signature = readInt();
            // 0x04034b50 is the standard ZIP local file header signature; any other value means
            // the computed offset is not at a header.
            if (signature != 0x4034b50)
                throw new IOException("Invalid signature: " + Integer.toHexString(signature));
            versionNeeded = readShort();
            flags = readShort();
            method = readShort();
            modTime = readShort();
            modDate = readShort();
            crc = readInt();
            compressedSize = readInt();
            size = readInt();
            nameLength = readShort();
            extraLength = readShort();
            name = readString(nameLength);
        }

        private int crc32(byte data[]) {
            CRC32 crc = new CRC32();
            crc.reset();
            crc.update(data);
            // Truncated to int so that it compares directly with the int read from the header.
            return (int) crc.getValue();
        }

        /**
         * Reads compressedSize bytes that start just after the name and extra field, and checks
         * their CRC-32 against the stored crc before returning them.
         */
        public byte[] readData() throws IOException {
            byte[] data = new byte[compressedSize];
            raf.seek(offset + 30 + nameLength + extraLength);
            raf.read(data);
            if (crc32(data) != crc)
                throw new IOException("bad crc");
            return data;
        }

        /**
         * Only the CRC field is rewritten; the size fields keep their values, and when data is
         * shorter than compressedSize the old trailing bytes stay in place.
         */
        public void writeData(byte data[]) throws IOException {
            if (data.length > compressedSize)
                throw new IOException("data too long");
            raf.seek(offset + 30 + nameLength + extraLength);
            raf.write(data);
            int crc = crc32(data);
            // Offset 14 is past the 4-byte signature and five 2-byte fields: 4 + 5 × 2 = 14.
            raf.seek(offset + 14);
            writeInt(crc);
        }
    }

}
