/*
 * Keeps playback speed, a quality number and a caption string across app runs. The shared instance
 * holds no per-call state, so every method needs a Context to reach the file.
 */
package com.ralronia.aegis.core.session2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton over the "com_ralronia_aegis_session" preferences file. Every getter and setter
 * reopens that file by name, so all of them must use the same file name and keys to see each
 * other's values.
 */
public class SessionStore {
    private static SessionStore instance;

    /**
     * Because the method is synchronized, concurrent first calls still create only one instance.
     */
    public static synchronized SessionStore getInstance()
    {
        if(instance == null)
            instance = new SessionStore();
        return instance;
    }

    public float getSpeed(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("com_ralronia_aegis_session",
                Context.MODE_PRIVATE);
        // With nothing stored, speed reads as 1, quality as 0 and caption as null. A key saved
        // under a different type makes the typed getter throw ClassCastException.
        return prefs.getFloat("speed", 1);
    }

    public int getQuality(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("com_ralronia_aegis_session",
                Context.MODE_PRIVATE);
        return prefs.getInt("quality", 0);
    }

    public String getCaption(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("com_ralronia_aegis_session",
                Context.MODE_PRIVATE);
        return prefs.getString("caption", null);
    }

    public void setSpeed(Context context, float speed)
    {
        SharedPreferences prefs = context.getSharedPreferences("com_ralronia_aegis_session",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("speed", speed);
        // apply updates the in-memory preferences at once, so a following getSpeed sees the new
        // value, and it writes to disk in the background.
        editor.apply();
    }

    public void setQuality(Context context, int quality)
    {
        SharedPreferences prefs = context.getSharedPreferences("com_ralronia_aegis_session",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("quality", quality);
        editor.apply();
    }

    public void setCaption(Context context, String caption)
    {
        SharedPreferences prefs = context.getSharedPreferences("com_ralronia_aegis_session",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Passing null removes the caption key, so getCaption returns null again.
        editor.putString("caption", caption);
        editor.apply();
    }
}
