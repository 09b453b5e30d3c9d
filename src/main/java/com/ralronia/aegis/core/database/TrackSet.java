/*
 * Holds an array of extracted tracks. EMPTY is a shared instance with zero tracks.
 */
package com.ralronia.aegis.core.database;

import com.ralronia.aegis.media.Track;

public final class TrackSet {

    public static final TrackSet EMPTY = new TrackSet(new Track[0]);

    public final Track[] tracks;

    TrackSet(Track[] tracks) {
        this.tracks = tracks;
    }
}
