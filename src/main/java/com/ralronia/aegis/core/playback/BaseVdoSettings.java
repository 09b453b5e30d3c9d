/*
 * Persists player settings in the private shared preferences file VDO_PREFERENCES_FILE_NAME. An
 * instance copies the download location, playback mode and buffer length from a
 * VdoPlayerSetting.Builder, and saveSettings writes them. The static helpers read the requested
 * mode and read or write the playing mode without an instance. Modes are stored as the enum's
 * toString text, and an absent key reads back as DEFAULT's text.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralronia.aegis.player.VdoPlayerSetting;

public abstract class BaseVdoSettings {
	public static final String VDO_PREFERENCES_FILE_NAME = "com_ralronia_aegis_setting";
	public static final String VDO_REQUESTED_PLAYBACK_MODE = "VDO_REQUESTED_PLAYBACK_MODE";
	public static final String VDO_PLAYING_PLAYBACK_MODE = "VDO_PLAYING_PLAYBACK_MODE";

	protected String downloadLocation;
	protected VdoPlayerSetting.VdoPlaybackMode playbackMode;
	protected int maxBufferMs;

	public BaseVdoSettings(VdoPlayerSetting.Builder builder){
		playbackMode = builder.vdoPlaybackMode;
		downloadLocation = builder.downloadLocation;
		maxBufferMs = builder.maxBufferMs;
	}

	/**
	 * Saves settings to shared preferences.
	 */
	protected void saveSettings(Context context) {
		SharedPreferences settings = context.getSharedPreferences(VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// Each put uses its own editor and apply(), which updates the in-memory values at once and
		// writes to disk asynchronously. The key literals here have to match the strings used
		// wherever these values are read.
		settings.edit().putString("VDO_DOWNLOAD_LOCATION", downloadLocation).apply();
		// If the builder left the mode null, calling toString() here throws a NullPointerException
		// before the buffer value is saved.
		settings.edit().putString(VDO_REQUESTED_PLAYBACK_MODE, playbackMode.toString()).apply();
		settings.edit().putInt("BUFFERING_GOAL_MS", maxBufferMs).apply();
	}

	public static String getVdoRequestedPlaybackMode(Context context) {
		SharedPreferences preference = context.getSharedPreferences(VDO_PREFERENCES_FILE_NAME,
				Context.MODE_PRIVATE);
		return preference.getString(VDO_REQUESTED_PLAYBACK_MODE, VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString());
	}

	public static void setVdoPlayingPlaybackMode(Context context, String mode) {
		SharedPreferences settings = context.getSharedPreferences(VDO_PREFERENCES_FILE_NAME,
				Context.MODE_PRIVATE);
		settings.edit().putString(VDO_PLAYING_PLAYBACK_MODE, mode).apply();
	}

	public static String getVdoPlayingPlaybackMode(Context context) {
		SharedPreferences preference = context.getSharedPreferences(VDO_PREFERENCES_FILE_NAME,
				Context.MODE_PRIVATE);
		return preference.getString(VDO_PLAYING_PLAYBACK_MODE, VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString());
	}
}
