/*
 * Holds one parsed SHOUTcast status line as immutable values: six integers in the line's order,
 * plus the title. A caller either builds one from the split line or takes the single shared empty
 * instance, whose numbers are all zero and whose title is empty, when there is nothing to show.
 */
package belmeria.alishmas.mehdi.jahani;

/**
 * The status line of a SHOUTcast server's /7.html:
 * current,status,peak,max,unique,bitrate,title.
 */
public class StreamMetadata {
    /**
     * Built once, so every call to empty() returns this same object.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Private unlike the counts, so the title is read only through getTitle.
     */
    private final String title;

    public StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /**
     * The shared instance that stands for no metadata.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
