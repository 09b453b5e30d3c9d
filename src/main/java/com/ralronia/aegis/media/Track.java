package com.ralronia.aegis.media;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Stores details of a media track (audio/video/captions) available for playback.
 */
public final class Track implements Parcelable {

    /** Pseudo-track used to turn off captions. */
    public static final Track DISABLE_CAPTIONS = new Track(-1, Track.TYPE_CAPTIONS, -1, -1, -1, null, null, null, null);

    /** Pseudo-track used to select adaptive ("Auto") video playback. */
    public static final Track SET_ADAPTIVE = new Track(-2, Track.TYPE_VIDEO, -1, -1, -1, null, null, null, null);

    /** Unknown type */
    public static final int TYPE_UNKNOWN = -1;

    /** Audio type: Audio track */
    public static final int TYPE_AUDIO = 1;

    /** Video type: Video track */
    public static final int TYPE_VIDEO = 2;

    /** Text type: Captions track */
    public static final int TYPE_CAPTIONS = 3;

    /** Id of the track */
    public final int id;

    /** One of {@link #TYPE_UNKNOWN}, {@link #TYPE_AUDIO}, {@link #TYPE_VIDEO},
     * {@link #TYPE_CAPTIONS}.
     */
    public final int type;

    /** Width of the video, -1 if not applicable */
    public final int width;

    /** Height of the video, -1 if not applicable */
    public final int height;

    /** Bit rate of the track, -1 if not applicable */
    public final int bitrate;

    /** Language of the track, null if not applicable */
    @Nullable
    public final String language;

    /** Label of the track */
    @Nullable
    public String label;

    /** Group id of the track, null if not set */
    public final String groupId;

    /** Stream index of the track, -1 if not set */
    public final int streamIndex;

    /** Codec of the track */
    public final String codec;

    /** Mime type of the track */
    public final String mimeType;

    /**
     * Creates a new Track.
     * @param id id of the track
     * @param type one of {@link #TYPE_AUDIO}, {@link #TYPE_VIDEO}, or {@link #TYPE_CAPTIONS}
     * @param height for a video track, height of the video
     * @param width for a video track, width of the video
     * @param bitrate bit rate of the track
     * @param language language of the track
     * @param label label of the track
     * @param codec codec of the track
     * @param mimeType mime type of the track
     */
    public Track(int id, int type, int height, int width, int bitrate, @Nullable String language, @Nullable String label, @Nullable String codec, @Nullable String mimeType) {
        // Parameters arrive as height then width, the reverse of the field order, so callers must
        // pass height first. This form always leaves streamIndex at -1 and groupId null.
        this.id = id;
        this.type = type;
        this.height = height;
        this.width = width;
        this.bitrate = bitrate;
        this.language = language;
        this.label = label;
        this.codec = codec;
        this.mimeType = mimeType;
        this.streamIndex = -1;
        this.groupId = null;
    }

    /**
     * Creates a new Track with a group id and stream index.
     * @param id id of the track
     * @param type one of {@link #TYPE_AUDIO}, {@link #TYPE_VIDEO}, or {@link #TYPE_CAPTIONS}
     * @param height for a video track, height of the video
     * @param width for a video track, width of the video
     * @param averageBitrate bit rate of the track
     * @param language language of the track
     * @param label label of the track
     * @param codec codec of the track
     * @param mimeType mime type of the track
     * @param groupId group id of the track
     * @param streamIndex stream index of the track
     */
    public Track(int id, int type, int height, int width, int averageBitrate, @Nullable String language, @Nullable String label, @Nullable String codec, @Nullable String mimeType, String groupId, int streamIndex) {
        // Same height-then-width parameter order as the shorter constructor. averageBitrate is
        // stored in bitrate.
        this.id = id;
        this.type = type;
        this.height = height;
        this.width = width;
        this.bitrate = averageBitrate;
        this.language = language;
        this.label = label;
        this.groupId = groupId;
        this.codec = codec;
        this.mimeType = mimeType;
        this.streamIndex = streamIndex;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, type, bitrate, width,
     * height, language, streamIndex, groupId, codec, mimeType, label. A change to either method
     * must be mirrored in the other, or every later field is read from the wrong slot.
     */
    protected Track(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        bitrate = in.readInt();
        width = in.readInt();
        height = in.readInt();
        language = in.readString();
        streamIndex = in.readInt();
        groupId = in.readString();
        codec = in.readString();
        mimeType = in.readString();
        label = in.readString();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Equality covers id, type, bitrate, width, height, groupId, streamIndex and language.
        // Label, codec and mimeType are not compared, so two tracks differing only in those are
        // equal.
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Track other = (Track) obj;
        if (id != other.id) return false;
        if (type != other.type) return false;
        if (bitrate != other.bitrate) return false;
        if (width != other.width) return false;
        if (height != other.height) return false;
        if (!Objects.equals(groupId, other.groupId)) return false;
        if (streamIndex != other.streamIndex) return false;
        return language != null ? language.equals(other.language) : other.language == null;
    }

    @Override
    public int hashCode() {
        // Each step multiplies the running value by 31 and adds the next field, with null strings
        // contributing 0. Int overflow wraps around silently.
        int result = id;
        result = 31 * result + type;
        result = 31 * result + bitrate;
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
        result = 31 * result + (streamIndex);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        // These are identity checks, not equals. A Track rebuilt from a parcel of a pseudo-track
        // is a different instance and falls through to the bracketed format.
        if(this == DISABLE_CAPTIONS) {
            return "Turn off captions";
        } else if(this == SET_ADAPTIVE) {
            return "Auto";
        }

        String typeStr;
        switch (type) {
            case TYPE_AUDIO:
                typeStr = "aud";
                break;
            case TYPE_VIDEO:
                typeStr = "vid";
                break;
            case TYPE_CAPTIONS:
                typeStr = "sub";
                break;
            default:
                typeStr = "unknown";
                break;
        }
        // Integer division truncates toward zero, so a bitrate of 1500000 prints as 1464kbps and
        // -1 prints as 0kbps. Null strings print as "null".
        return "["+ id +": " + typeStr + ", " + language + ", " + width + " x " + height +  ", "+ (bitrate / 1024) +"kbps, groupId " + groupId + ", streamIndex " + streamIndex + ", codec "+codec+", mimeType "+mimeType+"]";
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must stay identical to the read order in the Parcel constructor, because
        // parcels carry no field names.
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeInt(bitrate);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(language);
        dest.writeInt(streamIndex);
        dest.writeString(groupId);
        dest.writeString(codec);
        dest.writeString(mimeType);
        dest.writeString(label);
    }

    /**
     * Parcelable requires a public static field named CREATOR. It rebuilds instances through the
     * Parcel constructor.
     */
    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };
}
