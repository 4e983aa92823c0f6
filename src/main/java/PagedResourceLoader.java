/*
 * Loads numbered resource entries from page files. An id carries the page in its bits from bit 10
 * up and the entry index in its low 10 bits, so a page holds up to 1024 entries. ensurePage
 * switches pages on demand: it drops the current tables and opens the page file. readIndex then
 * parses the entry sizes, one flag byte per entry and, when hasPayload is set, the whole data
 * block. Entries are served from that block by summed offsets or, when the page is not in memory,
 * read from a separate part file for each entry. Page 0 never triggers a load, so ids with no page
 * bits, including already-masked indexes, use whatever page is loaded.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.util.ContextHolder;

public class PagedResourceLoader {

    protected int[] entrySizes;
    protected byte[] entryFlags;
    protected boolean hasPayload;
    protected byte[] payload;
    protected boolean inMemory;
    /**
     * Static, so one loaded page number is shared by every instance while the tables belong to
     * each instance; -1 means nothing is loaded.
     */
    protected static int currentPage = -1;

    /**
     * One static buffer reused by every path build; each result is copied out by toString before
     * the next call.
     */
    private static StringBuffer pathBuffer = new StringBuffer(8);

    void onPageUnload() {
    }

    public void unload() {
        entrySizes = null;
        entryFlags = null;
        payload = null;
        currentPage = -1;
        onPageUnload();
        ResourceLoader.touch();
    }

    public byte[] readEntry(int id) {
        ensurePage(id);
        int idx = id & 0x3FF;
        ResourceLoader.touch();
        // A fresh array on each call, so callers may change it without touching the page data.
        byte[] buffer = new byte[entrySizes[idx]];
        if (inMemory) {
            System.arraycopy(payload, getOffset(idx), buffer, 0, buffer.length);
        } else {
            readEntryInto(idx, buffer);
        }
        return buffer;
    }

    public DataInputStream openEntry(int id) {
        ensurePage(id);
        int idx = id & 0x3FF;
        // For an in-memory page this streams a slice of the shared payload at the summed offset;
        // otherwise it streams a fresh copy from offset 0.
        return ResourceLoader.toStream(getEntryData(idx), getOffset(idx), entrySizes[idx]);
    }

    public byte getFlag(int id) {
        ensurePage(id);
        return entryFlags[id & 0x3FF];
    }

    public int getSize(int id) {
        ensurePage(id);
        return entrySizes[id & 0x3FF];
    }

    public int getOffset(int id) {
        ensurePage(id);
        int i = id & 0x3FF;
        int offset = 0;
        // Offsets apply only to an in-memory payload, where entries lie back to back: sizes 10, 20
        // and 5 give index 2 the offset 30. A part file holds a single entry, so the offset there
        // is 0.
        if (inMemory) {
            while (--i >= 0) {
                offset += entrySizes[i];
            }
        }
        return offset;
    }

    public byte[] getEntryData(int id) {
        ensurePage(id);
        return inMemory ? payload : readEntry(id);
    }

    public void ensurePage(int id) {
        int page = id >> 10;
        if (page != 0 && page != currentPage) {
            // currentPage passes through -1 in unload and 0 in readIndex, and takes the new page
            // number only at the end.
            unload();
            if (page > 0) {
                try {
                    ResourceLoader.touch();
                    DataInputStream dis = openPageStream(page);
                    if (dis != null) {
                        readIndex(dis);
                        dis.close();
                    }
                    ResourceLoader.touch();
                    ResourceLoader.touch();
                } catch (Exception e) {
                    // ignore
                }
                currentPage = page;
            }
        }
    }

    public DataInputStream openPageStream(int page) {
        // Set before opening, so readIndex reads the trailing data block and later lookups use
        // in-memory offsets.
        inMemory = true;
        hasPayload = true;
        return openResource(pathFor(page, -1));
    }

    /**
     * Builds paths of the form /RP<page>.<ext>, with part<index> after the page number when index
     * is not -1; a null ext gives rp.
     */
    protected String buildPath(int page, int index, String ext) {
        pathBuffer.setLength(0);
        pathBuffer.append('/');
        pathBuffer.append("RP");
        GameCanvasBase.appendInt(pathBuffer, page);
        if (index != -1) {
            pathBuffer.append("part");
            GameCanvasBase.appendInt(pathBuffer, index);
        }
        pathBuffer.append('.');
        pathBuffer.append(ext == null ? "rp" : ext);
        return pathBuffer.toString();
    }

    public final boolean loadFrom(DataInputStream dis, int page) {
        if (dis == null) {
            unload();
            return false;
        }
        // Page 0 data is always read with its data block into memory; for other pages the flags
        // keep whatever was set before.
        if (page == 0) {
            inMemory = true;
            hasPayload = true;
        }
        return readIndex(dis);
    }

    public DataInputStream openResource(String resourceName) {
        InputStream is = ContextHolder.getResourceAsStream(getClass(), resourceName);
        return is != null ? new DataInputStream(is) : null;
    }

    public Image getImage(int id, byte[] palette) {
        ensurePage(id);
        int index = id & 0x3FF;
        // For an in-memory page this is the whole page payload, so the offset and the entry size
        // pick the entry out of it.
        byte[] data = getEntryData(index);
        int offset = getOffset(index);
        // The payload array is shared by every entry of the page. The same call runs again after
        // decoding, with the same palette.
        ResourceLoader.swapChunkData(data, offset, palette);
        Image image = ResourceLoader.createImage(data, offset, entrySizes[index]);
        ResourceLoader.swapChunkData(data, offset, palette);
        return image;
    }

    public boolean readIndex(DataInputStream dis) {
        // unload resets everything, including currentPage to -1. It is then set to 0, and callers
        // switching pages overwrite it afterwards.
        unload();
        currentPage = 0;
        try {
            // low bit of the header selects 2- or 4-byte entry sizes
            int sizeBytes = 1 + (dis.read() & 1) << 1;
            // The count is an unsigned 16-bit value, up to 65535, although an id can address only
            // 1024 entries.
            int count = dis.readChar();
            byte[] raw = new byte[sizeBytes * count];
            dis.readFully(raw);
            entrySizes = new int[count];
            int total = 0;
            int pos = 0;
            for (int i = 0; i < count; i++) {
                for (int b = sizeBytes - 1; b >= 0; b--) {
                    // Sizes are big-endian: with 2-byte sizes, the bytes 0x01 0x02 give 258.
                    entrySizes[i] |= (0xFF & raw[pos++]) << (b << 3);
                }
                total += entrySizes[i];
            }
            entryFlags = new byte[count];
            dis.readFully(entryFlags);
            if (hasPayload) {
                // The block carries its own int length, which is read independently of the entry
                // sizes.
                payload = new byte[dis.readInt()];
                dis.readFully(payload);
            }
            return true;
        } catch (Exception e) {
            // Any read failure leaves nothing loaded and currentPage at -1.
            unload();
            return false;
        }
    }

    protected void readEntryInto(int index, byte[] buffer) {
        // Reads from a file named for the current page and this entry. A missing file or a short
        // read surfaces as a RuntimeException carrying the original exception's text.
        DataInputStream dis = openResource(pathFor(currentPage, index));
        try {
            dis.readFully(buffer, 0, buffer.length);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    protected String pathFor(int page, int index) {
        return buildPath(page, index, null);
    }
}
