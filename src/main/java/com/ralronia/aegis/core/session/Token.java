/*
 * Immutable wrapper around a single token string.
 */
package com.ralronia.aegis.core.session;

public class Token {
    private final String value;

    public Token(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
