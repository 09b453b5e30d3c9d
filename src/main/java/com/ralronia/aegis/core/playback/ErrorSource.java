/*
 * Enumerates where an error originated, each constant carrying a matching uppercase string from
 * getValue().
 */
package com.ralronia.aegis.core.playback;

enum ErrorSource {
    SDK("SDK"),
    SERVER("SERVER"),
    CLIENT("CLIENT"),
    NONE("NONE");

    private final String value;

    ErrorSource(String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }
}
