/*
 * Tracks download and playback state for each url on behalf of the cache services. The first write
 * for a url creates its entry, while a read of an unknown url gets a detached empty CacheItem.
 * Only setStatus notifies the single CacheListener, and updateItem writes progress first so the
 * listener sees the new percentage. The whole map serialises to a Parcel as a count followed by
 * six fields per item, which createFromParcel reads back in the same order; AudioCacheSaver and
 * AudioCacheLoader move these bytes to and from disk.
 */
package belmeria.alishmas.mehdi.jahani;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache store: a map from track url to CacheItem. It travels between the cache services as a
 * Parcelable, and AudioCacheSaver keeps that parcel on disk.
 */
public class AudioCacheMap implements PlaylistLoader, Parcelable {
    /**
     * One map for the whole process; maps read from a parcel are separate instances and carry no
     * listener.
     */
    public static final AudioCacheMap INSTANCE = new AudioCacheMap();

    /**
     * Insertion order is kept, so a saved and reloaded map lists its urls in the same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    @Override
    public boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /**
     * True when the url's file was downloaded to a known path.
     */
    @Override
    public boolean isCached(String url) {
        CacheItem item = items.get(url);
        // An item can exist without being downloaded, for example one that is only queued, so
        // hasItem and isCached can differ.
        return item != null && item.isDownloaded && item.path.length() > 0;
    }

    @Override
    public CacheItem.CacheState getStatus(String url) {
        // For an unknown url this is NONE, and getPath and getUrl below return empty strings, not
        // the url that was asked for.
        return getItem(url).state;
    }

    @Override
    public String getPath(String url) {
        return getItem(url).path;
    }

    @Override
    public String getUrl(String url) {
        return getItem(url).url;
    }

    /**
     * A file in the cache directory for url: the hash of the url, then its last path segment.
     * Example: "http://host/a/song.mp3" gives ".../AudioCache/1a2b3c4d_song.mp3".
     */
    @Override
    public String createPath(String url) {
        // Characters other than letters, digits, dot, underscore and dash become underscores, so
        // "my song?.mp3" gives "my_song_.mp3". A url ending in a slash leaves the name empty.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash keeps apart two urls that share the same last segment; a negative hash
        // prints as eight hex digits.
        return new File(getCacheDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    @Override
    public void setCacheListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemPath(String url, String path) {
        itemFor(url).path = path;
    }

    @Override
    public void setProgress(String url, int percentage) {
        itemFor(url).progress = percentage;
    }

    /**
     * Adds the url when it is new, and tells the listener of the change.
     */
    @Override
    public void setStatus(String url, CacheItem.CacheState state) {
        itemFor(url).state = state;
        if (listener != null) {
            listener.onStatusChange(url, state);
        }
    }

    @Override
    public void setDownloaded(String url, boolean downloaded) {
        itemFor(url).isDownloaded = downloaded;
    }

    @Override
    public void updateItem(String url, int percentage, CacheItem.CacheState state) {
        setProgress(url, percentage);
        setStatus(url, state);
    }

    /**
     * AudioCache on external storage.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * The stored item, or a new empty one for an unknown url.
     */
    @Override
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The only place entries are created. Every setter goes through it, so writing to an unknown
     * url adds that url.
     */
    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.url = url;
            items.put(url, item);
        }
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeString(item.url);
            out.writeString(item.path);
            out.writeInt(item.progress);
            // The state travels as its enum name, so renaming a CacheState constant makes older
            // saved files fail valueOf on reading.
            out.writeString(item.state.name());
            out.writeInt(item.isDownloaded ? 1 : 0);
            out.writeInt(item.position);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                // Reads must follow the write order exactly; a repeated url in the data updates
                // the same entry.
                CacheItem item = map.itemFor(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
                // An unknown name throws IllegalArgumentException, which AudioCacheLoader turns
                // into an ERROR reply.
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.isDownloaded = in.readInt() != 0;
                item.position = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
