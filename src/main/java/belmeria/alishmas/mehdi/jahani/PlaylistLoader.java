/*
 * Keyed throughout by a track url: callers ask whether an entry exists or is cached, read its
 * state and file path, report download progress and state back, and register a CacheListener for
 * changes.
 */
package belmeria.alishmas.mehdi.jahani;

/**
 * The cache store: what is known of each track url and where its downloaded file lies.
 */
public interface PlaylistLoader {
    boolean hasItem(String url);

    boolean isCached(String url);

    CacheItem.CacheState getStatus(String url);

    String getPath(String url);

    String getUrl(String url);

    String createPath(String url);

    void setCacheListener(CacheListener listener);

    void setItemPath(String url, String path);

    void setProgress(String url, int percentage);

    void setStatus(String url, CacheItem.CacheState state);

    void setDownloaded(String url, boolean downloaded);

    void updateItem(String url, int percentage, CacheItem.CacheState state);

    String getCacheDirectory();

    CacheItem getItem(String url);
}
