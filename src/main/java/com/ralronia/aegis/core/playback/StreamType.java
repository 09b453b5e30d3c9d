/*
 * Enumerates stream kinds, each mapped to a lowercase string; PlayerDelegate chooses a player
 * class from the constant.
 */
package com.ralronia.aegis.core.playback;

enum StreamType {
    DASH("dash"),
    HLSE("hlse"),
    H6("h6"),
    LIVE01("live-01"),
    OPEN_URL("url");

    private final String value;

    StreamType(String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }
}
