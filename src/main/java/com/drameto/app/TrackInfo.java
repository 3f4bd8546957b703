package com.drameto.app;

/**
 * Tags read from a track: each null when the track does not give it.
 */
public class TrackInfo {
    String artist;
    String album;
    String year;
}
