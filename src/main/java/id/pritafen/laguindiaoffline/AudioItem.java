package id.pritafen.laguindiaoffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a Playlist. Parcelable because it travels in a Bundle and in SetRingtoneService's
 * intent.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** An audio file on a server; it can be downloaded into the cache. */
        REMOTE_FILE,
        /** A stream with no end; it can only be played. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * The fields are public and mutable, and hashCode follows them. An item kept in a hash set or
     * map must not be edited.
     */
    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Type type;

    AudioItem(String uri, String title, String artist, String album, String year,
              String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.description = description;
        this.type = type;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only a remote file can be downloaded; a live stream has no end to download to. */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    /** An asset's uri is a path inside the app, which means nothing to anyone else. */
    public boolean hasShareableUri() {
        return type != Type.ASSET;
    }

    /**
     * Stands for "no track". Its uri and title are empty, so it never matches a real track.
     */
    public static AudioItem empty() {
        // Typed ASSET, so hasShareableUri is false for it.
        return new AudioItem("", "", "", "", "", "", Type.ASSET);
    }

    /**
     * Compares every field, not only the uri, so the same uri with another title is a different
     * item.
     */
    public static boolean sameItem(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /**
     * Strips one trailing slash so "http://host/a/" and "http://host/a" compare alike. It neither
     * trims nor changes case (callers compare with equalsIgnoreCase). Null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null)
            return "";
        // Only one slash goes: "a//" becomes "a/".
        return uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) &&
                ObjectUtils.equal(title, other.title) &&
                ObjectUtils.equal(artist, other.artist) &&
                ObjectUtils.equal(album, other.album) &&
                ObjectUtils.equal(year, other.year) &&
                ObjectUtils.equal(description, other.description) &&
                type == other.type;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items hash alike.
        return Objects.hash(uri, title, artist, album, year, description, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads in this exact order. A field added here must be added there in
        // the same place.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        // The type travels by name, and a null type comes back as null.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String description = in.readString();
            String typeName = in.readString();
            // A name not found in Type makes valueOf throw.
            return new AudioItem(uri, title, artist, album, year, description,
                    typeName != null ? Type.valueOf(typeName) : null);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        public AudioItem build() {
            // artist, album and year stay null.
            return new AudioItem(uri, title, null, null, null, description, type);
        }
    }
}
