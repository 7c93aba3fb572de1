package net.mivorio.dev260045.app472738;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: an asset file under the playlist's folder, a downloadable file
 * or a live stream. Strings that are null are absent.
 */
public class AudioItem implements Parcelable
{
    /** Kind of track, from the word in a station's track_types array. */
    public static enum Type
    {
        STREAM, ASSET, DOWNLOAD;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    /** Asset file name relative to the playlist's folder, or an http URL */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    // Tags that one station each reads (104136, 104144: composer; 104193: genre; 104152: track)
    public String composer, genre, track;
    public Type type;

    AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** Returns the item that stands for "no track"; it is the same as no other item. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    /** True for every remote track, live streams included. */
    public boolean isDownloadable()
    {
        return type == Type.STREAM || type == Type.DOWNLOAD;
    }

    /** True when uri is a URL worth sharing. */
    public boolean hasUrl()
    {
        return isDownloadable();
    }

    /** Same track: same uri, type and title. An empty item is the same as none. */
    public boolean isSameAs(AudioItem other)
    {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri)
                && type == other.type && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean areSame(AudioItem first, AudioItem second)
    {
        return first != null && first.isSameAs(second);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(composer);
        out.writeString(genre);
        out.writeString(track);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.composer = in.readString();
            item.genre = in.readString();
            item.track = in.readString();
            String type = in.readString();
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
