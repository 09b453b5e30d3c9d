/*
 * Holds optional title, description and poster image Uri for a media item, and carries them across
 * process or component boundaries as a Parcelable. The Parcel constructor reads fields back in the
 * same order writeToParcel writes them, and equals and hashCode both cover all three fields.
 * Instances are mutable through their setters.
 */
package com.ralronia.aegis.player;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Metadata Class to pass data related to the media to the player.
 */
public class VdoMediaMetadata implements Parcelable {

    /**
     * equals compares title and description null-safely. The no-arg constructor starts them as
     * empty strings.
     */
    private String title;

    private String description;

    private Uri poster;

    public VdoMediaMetadata() {
        this.title = "";
        this.description = "";
        // The poster has no default image; callers must handle a null Uri from getPoster.
        this.poster = null;
    }

    public static final Creator<VdoMediaMetadata> CREATOR =
            new Creator<VdoMediaMetadata>() {
                @Override
                public VdoMediaMetadata createFromParcel(Parcel in) {
                    return new VdoMediaMetadata(in);
                }

                @Override
                public VdoMediaMetadata[] newArray(int size) {
                    return new VdoMediaMetadata[size];
                }
            };

    /**
     * Reads title, description and poster in the exact order writeToParcel writes them, so
     * reordering either side breaks unparcelling. A null string written on one side comes back as
     * null here, unlike the empty-string defaults of the no-arg constructor.
     */
    protected VdoMediaMetadata(Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        this.poster = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeParcelable(poster, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Uri getPoster() {
        return poster;
    }

    /**
     * Setters change the fields that equals and hashCode use, so changing an instance already
     * stored in a hash-based collection makes it unfindable there.
     */
    public void setPoster(Uri poster) {
        this.poster = poster;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        final VdoMediaMetadata vdoMediaMetadata = (VdoMediaMetadata) obj;
        // title, description and poster are all compared null-safely.
        return Objects.equals(this.title, vdoMediaMetadata.title)
                && Objects.equals(this.description, vdoMediaMetadata.description)
                && Objects.equals(this.poster, vdoMediaMetadata.poster);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal instances give equal hash codes.
        return Objects.hash(title, description, poster);
    }

}
