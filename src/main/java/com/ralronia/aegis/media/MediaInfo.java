package com.ralronia.aegis.media;

/**
 * Basic media / video info
 */
public final class MediaInfo {

    /**
     * Type of media being played: streaming.
     */
    public static final int TYPE_STREAMING = 1;

    /**
     * Type of media being played: offline.
     */
    public static final int TYPE_OFFLINE = 2;

    /**
     * Type of media being played: media info.
     */
    public static final int TYPE_INFO = 3;

    /**
     * The type of media being played
     */
    public final int type;

    /**
     * The identifier for the media being played
     */
    public final String mediaId;

    /**
     * The title of the media being played
     */
    public final String title;

    /**
     * The description of the media being played
     */
    public final String description;

    /**
     * The duration of the media in milliseconds
     */
    public final long duration;

    /**
     * Immutable value. type is expected to be one of the TYPE_ constants, but it is not checked.
     */
    public MediaInfo(int type, String mediaId, String title, String description, long duration) {
        this.type = type;
        this.mediaId = mediaId;
        this.title = title;
        this.description = description;
        this.duration = duration;
    }

    /**
     * Objects are equal only when all five fields match. A null string is equal only to another
     * null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MediaInfo mediaInfo = (MediaInfo) obj;
        if (type != mediaInfo.type) {
            return false;
        }
        if (duration != mediaInfo.duration) {
            return false;
        }
        if (mediaId != null ? !mediaId.equals(mediaInfo.mediaId) : mediaInfo.mediaId != null) {
            return false;
        }
        if (title != null ? !title.equals(mediaInfo.title) : mediaInfo.title != null) {
            return false;
        }
        if (description != null ? !description.equals(mediaInfo.description) : mediaInfo.description != null) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same five fields as equals, so equal objects hash alike. The long duration is
     * folded by xoring its two 32-bit halves, e.g. 5000 ms has a zero high half and contributes
     * 5000.
     */
    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + (mediaId != null ? mediaId.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        return result;
    }

}
