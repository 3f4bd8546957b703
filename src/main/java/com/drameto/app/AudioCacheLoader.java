/*
 * Reads a cache index file from the app's private files with AudioCacheMap.readFrom, at the cache
 * service's default capacity, and hands the map to AudioCacheService.registerCache. The outcome
 * becomes the suffix of a local broadcast action. The request's file name and merge flag are
 * copied into that broadcast so the receiver knows which index it concerns.
 */
package com.drameto.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads a cache index file in the background, registers it with AudioCacheService
 * and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.drameto.app.extra.FILENAME");
        String result;
        File file = getFileStreamPath(filename);
        // A missing file is reported as FILE_NOT_FOUND without any reading. A read or parse
        // failure ends as ERROR, and nothing is registered.
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCapacity());
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.drameto.app.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.drameto.app.extra.FILENAME", filename);
        // The merge flag defaults to false when the request does not carry it.
        broadcastIntent.putExtra("com.drameto.app.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.drameto.app.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
