/*
 * Thread-safe table of per-track frame offsets, sorted by track id so toString lists tracks in
 * ascending order; every access locks the map.
 */
package com.dratetro.streaming.media.content.engine;

import java.util.SortedMap;
import java.util.TreeMap;

public final class AudioSyncInfo {
	
	private final SortedMap<Integer,Integer> map = new TreeMap<Integer,Integer>();
	
	public void update( int trackId, int delta ) {
		synchronized (map) {
			map.put(trackId, delta);
		}
	}
	
	public int getDelta( int trackId ) {
		synchronized (map) {
			Integer delta = map.get(trackId);
			// Integer.MIN_VALUE marks a track with no recorded delta.
			return ((delta != null)? delta.intValue() : Integer.MIN_VALUE);
		}
	}
	
	public String toString() {
		StringBuilder b = new StringBuilder();
		synchronized (map) {
			for(Integer track: map.keySet()) {
				b.append("Track: ");
				b.append(track);
				if (track.equals(0)) {
					b.append(" -> pre-cached frames: ");
				} else {
					b.append(" -> A/V sync (frames): ");
				}
				b.append(map.get(track));
				b.append("\n");
			}
		}
		// Drops the trailing newline; an empty map yields an empty string.
		if (b.length() > 0) {b.deleteCharAt(b.length()-1);}
		return b.toString();
	}
}
