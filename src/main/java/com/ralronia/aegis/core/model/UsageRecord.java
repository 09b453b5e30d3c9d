/*
 * Holds a key, value and count for a usage entry; the fields are public as well as having setters,
 * and count has a setter but no getter.
 */
package com.ralronia.aegis.core.model;

public class UsageRecord {
    public String key;
    public String value;
    public Integer count;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
