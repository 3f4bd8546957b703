package com.drameto.app;

/**
 * The kind of player the screens use; it is kept in the preferences by name (PodcastPreferences).
 */
enum PlayerType {
    STREAM
}
