/*
 * Declares only the callback a track listener implements: one call with the new track's name and
 * one with the new playing state.
 */
package com.velravia.library;

/**
 * Media player holder; the line-up screen implements its track listener.
 */
public class DSMediaPlayer {

	public interface TrackChangedListener {
		void trackChanged(String track);
		void playStateChanged(boolean playing);
	}
}
