package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. For a FILE item {@code url} is the file name inside the playlist's
 * asset folder; for the other sources it is the http URL.
 */
public class AudioItem implements Parcelable {
    /** Where a track comes from; the names match the resource track types in upper case. */
    public enum Source {
        FILE, URL, STREAM, PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String title, String description, String url, Source source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.FILE);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same item; a null and a non-null item never do.
        return a == b || a != null && a.isSameTrack(b);
    }

    /** The same source, url and title; artist and album may differ once tags are read. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && this.source == other.source && TextUtils.equals(this.url, other.url)
                && TextUtils.equals(this.title, other.title);
    }

    public boolean isLocalFile() {
        return this.source == Source.FILE;
    }

    /**
     * Only URL items are downloaded into the cache; streams and asset files never are.
     */
    public boolean isCacheable() {
        return this.source == Source.URL;
    }

    /** Only remote audio files show their URL in shares. */
    public boolean isDisplayable() {
        return this.source == Source.URL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.title);
        parcel.writeString(this.description);
        parcel.writeString(this.url);
        parcel.writeString(this.artist);
        parcel.writeString(this.album);
        parcel.writeString(this.year);
        // source must be set before parceling, since name() is called on it.
        parcel.writeString(this.source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            // Fields are read in the order writeToParcel writes them; changing one order without
            // the other shifts every field.
            AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(), null);
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            // valueOf throws for a name that is not a Source constant.
            item.source = Source.valueOf(parcel.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
