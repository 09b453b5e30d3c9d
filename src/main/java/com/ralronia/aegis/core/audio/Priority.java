/*
 * Ranks four named levels from DEFAULT at 0 up to SEEK at 3. toString gives the display label, and
 * comparePriority compares the ranks, so SEEK against CLICK gives a positive result.
 */
package com.ralronia.aegis.core.audio;

public enum Priority {
	SEEK("Seek", 3),
	SEARCH("Search", 2),
	CLICK("Click", 1),
	DEFAULT("None", 0);

	private final String label;
	private final int priority;

	Priority(String label, int priority) {
		this.label = label;
		this.priority = priority;
	}

	@Override
	public String toString() {
		return label;
	}

	@SuppressWarnings("WeakerAccess")
	public int comparePriority(Priority other) {
		return Integer.compare(priority, other.priority);
	}
}
