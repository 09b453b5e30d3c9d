/*
 * Requests and releases media audio focus for one listener. On Android O and later it uses a
 * single AudioFocusRequest built once in the constructor; below O it uses the older
 * listener-and-stream calls. requestFocus and abandonFocus reuse that same request or listener, so
 * both must be called on the same instance for the system to match them. Both calls do nothing
 * when the AudioManager reference is empty, and requestFocus then returns false.
 */
package com.ralronia.aegis.core.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import java.lang.ref.WeakReference;

public class AudioFocusHelper {

	private final WeakReference<AudioManager> audioManagerRef;
	private final AudioManager.OnAudioFocusChangeListener focusListener;
	/**
	 * Stays null below Android O, and only the O-and-later branches read it.
	 */
	private AudioFocusRequest focusRequest;

	public AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
		this.audioManagerRef = new WeakReference<>(
				(AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
		this.focusListener = listener;
		buildFocusRequest();
	}

	private void buildFocusRequest() {
		AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
				.build();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(audioAttributes)
					.setAcceptsDelayedFocusGain(true)
					.setOnAudioFocusChangeListener(focusListener)
					.build();
		}
	}

	public boolean requestFocus() {
		if (audioManagerRef == null || audioManagerRef.get() == null) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManagerRef.get().requestAudioFocus(focusRequest);
		} else {
			return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManagerRef.get().requestAudioFocus(
					focusListener,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN
			);
		}
	}

	public void abandonFocus() {
		if (audioManagerRef == null || audioManagerRef.get() == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			audioManagerRef.get().abandonAudioFocusRequest(focusRequest);
		} else {
			audioManagerRef.get().abandonAudioFocus(focusListener);
		}
	}
}
