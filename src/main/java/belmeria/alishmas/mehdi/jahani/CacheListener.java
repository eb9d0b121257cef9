/*
 * Receives each state change that AudioCacheMap.setStatus makes for a url.
 */
package belmeria.alishmas.mehdi.jahani;

public interface CacheListener {
    void onStatusChange(String uri, CacheItem.CacheState state);
}
