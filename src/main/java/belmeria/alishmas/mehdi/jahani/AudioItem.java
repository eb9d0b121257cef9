/*
 * Holds one track's identity and display text and classifies its uri. An http or https url is a
 * web link and cacheable, while a value without a scheme is an asset name resolved under a folder.
 * Equality covers uri, title and track type, while the hash uses the uri alone; this stays
 * consistent because equal items share a uri. Items travel as Parcelables, with the track type
 * written first.
 */
package belmeria.alishmas.mehdi.jahani;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file name, or the url of a remote file or live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * A single shared instance, returned by none() on every call.
     */
    private static final AudioItem NONE = new AudioItem("", "", "", TrackType.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public String album;
    public String artist;
    public String year;
    public final TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The shared item that stands for no track.
     */
    public static AudioItem none() {
        return NONE;
    }

    public boolean hasWebLink() {
        // A null uri is neither a web link nor an asset.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only files on the web can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return hasWebLink();
    }

    /**
     * A uri without a scheme names a file in the playlist's asset folder.
     */
    public boolean isAsset() {
        return uri != null && !uri.contains("://");
    }

    /**
     * The asset's path: under folder when one is set, so "tracks" and "a.mp3" give "tracks/a.mp3".
     */
    public String assetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /**
     * The uri trimmed and without a trailing slash, so "http://h/a/ " and "http://h/a" match.
     */
    public static String normalizeUri(String uri) {
        String normalized = uri.trim();
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    /**
     * True when both are null or equal.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return ObjectUtils.areEqual(a, b);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.areEqual(uri, item.uri) && ObjectUtils.areEqual(title, item.title) && trackType == item.trackType;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The track type is written first and read first because the constructor needs it. The
        // remaining strings follow in a fixed order that createFromParcel mirrors.
        out.writeString(trackType.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            TrackType trackType = TrackType.valueOf(in.readString());
            // Java evaluates arguments from left to right, so these three reads take uri, title
            // and description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), trackType);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
