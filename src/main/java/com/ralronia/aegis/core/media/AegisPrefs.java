/*
 * Stores and reads string values in the private "com_ralronia_aegis" preferences file through one
 * lazily created shared instance, though the public constructor also allows separate instances
 * over the same file.
 */
package com.ralronia.aegis.core.media;

import android.content.Context;
import android.content.SharedPreferences;

public class AegisPrefs {
    private static AegisPrefs instance;
    private SharedPreferences prefs;

    /**
     * The first call's context opens "com_ralronia_aegis"; later calls return that same instance
     * and ignore their context.
     */
    public static AegisPrefs getInstance(Context context)
    {
        if(instance == null)
            instance = new AegisPrefs(context);
        return instance;
    }

    public AegisPrefs(Context context)
    {
        prefs = context.getSharedPreferences("com_ralronia_aegis", Context.MODE_PRIVATE);
    }

    public void setValue(String key, String value)
    {
        // apply updates the in-memory values at once and writes to disk in the background; a null
        // value removes the key.
        prefs.edit().putString(key, value).apply();
    }

    public String getValue(String key)
    {
        return prefs.getString(key, null);
    }
}
