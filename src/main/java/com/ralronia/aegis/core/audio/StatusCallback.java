/*
 * Receives keyed status events with a list of details, and a separate reset notice.
 */
package com.ralronia.aegis.core.audio;

import java.util.List;

public interface StatusCallback {
	void onStatus(int key, String event, List<String> detailedEvent);
	void onReset();
}
