/*
 * Receives a playback event keyed by an object, with an event code and a nullable Integer error
 * id.
 */
package com.ralronia.aegis.core.audio;

public interface PlaybackListener {
	void onEvent(Object key, int what, Integer errorStringId);
}
