/*
 * Describes one playable track and carries it between components as a Parcelable. A uri counts as
 * remote by its http or https prefix, and as an asset when it has no leading slash and no scheme.
 * That class decides how the track is played and whether it may be shared. isSame compares tracks
 * loosely by normalized uri, while equals compares every field.
 */
package turtle.emo.onlinemusic.in;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A uri with an http or https scheme is remote; a relative uri is an
 * asset under the playlist's folder.
 */
public class AudioItem implements Parcelable {

    public enum StreamType {
        FILE("audio"),
        LIVE_STREAM("stream"),
        PLAYLIST("playlist");

        /**
         * The name used in the track types array.
         */
        final String typeName;

        StreamType(String typeName) {
            this.typeName = typeName;
        }

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * An unknown or missing type name is a plain file.
         */
        static StreamType fromTypeName(String typeName) {
            for (StreamType type : values()) {
                // Matching ignores case, so 'Stream' and 'STREAM' both give LIVE_STREAM; a null
                // name matches nothing and gives FILE.
                if (type.typeName.equalsIgnoreCase(typeName)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /**
     * Shared by every call to empty(), with empty strings rather than nulls so callers can read
     * its fields directly.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.FILE);

    String uri, title, description;
    /**
     * These three default to "" and are set after construction; the parcel code writes and reads
     * them after the constructor's fields.
     */
    String genre = "", subgenre = "", category = "";
    StreamType streamType;

    AudioItem(String uri, String title, String description, StreamType streamType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isRemote() {
        String lower = uri == null ? "" : uri.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    boolean isAsset() {
        // An absolute path such as '/sdcard/a.mp3' or any uri with a scheme isn't an asset, while
        // 'music/a.mp3' is; an empty uri is neither remote nor an asset.
        return uri != null && uri.length() > 0 && !uri.startsWith("/") && !uri.contains("://");
    }

    /**
     * Only a remote uri means something to someone else.
     */
    boolean hasShareableUri() {
        return isRemote();
    }

    /**
     * Trimmed, without a trailing slash; null gives "".
     */
    static String normalizeUri(String uri) {
        String normalized = uri == null ? "" : uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Two items are the same track when both are null, or their uris match after normalizeUri,
     * ignoring case.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // Unlike isSame, every field counts here, and the uri's case and trailing slashes matter.
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(description, item.description) && streamType == item.streamType
                && ObjectUtils.equal(genre, item.genre) && ObjectUtils.equal(subgenre, item.subgenre)
                && ObjectUtils.equal(category, item.category);
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed; equal items have equal uris, so this agrees with equals.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The enum is written by its name; createFromParcel reads the fields back in exactly this
        // order.
        out.writeString(streamType.name());
        out.writeString(genre);
        out.writeString(subgenre);
        out.writeString(category);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor's three strings are read first, matching the write order; valueOf
            // needs a known constant name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    StreamType.valueOf(in.readString()));
            item.genre = in.readString();
            item.subgenre = in.readString();
            item.category = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
