/*
 * A mutable record for one url, used by AudioCacheMap and written field by field into its parcel.
 */
package belmeria.alishmas.mehdi.jahani;

/**
 * What the cache knows of one url: where its file goes, how far it came and what it does now.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * The strings start empty rather than null, so AudioCacheMap can call length on path and write
     * them straight to a parcel.
     */
    String url = "";
    String path = "";
    int progress;
    CacheState state = CacheState.NONE;
    boolean isDownloaded;
    int position;

    /**
     * A new item that belongs to no url.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
