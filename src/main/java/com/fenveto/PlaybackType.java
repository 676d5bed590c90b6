/*
 * Playback kinds with two matchers, each treating ALL as a wildcard on one side.
 */
package com.fenveto;

public enum PlaybackType {
	REGULAR,
	CAST,
	ALL;

	public final boolean filter(PlaybackType pt) {
		return this.equals(pt) || pt.equals(ALL);
	}

	public final boolean isEqualOrAll(PlaybackType pt) {
		return this.equals(pt) || this.equals(ALL);
	}
}
