package com.drameto.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's cache settings, read from the app's default preferences; the defaults are resources.
 */
final class CachePreferences {
    static final String KEY_CACHE_ENABLED = "audio_cache_enabled";
    static final String KEY_AUTO_DOWNLOAD = "audio_cache_auto_download";

    private CachePreferences() {
    }

    /** True when tracks may be kept in the cache. */
    static boolean isCacheEnabled() {
        Context context = DrametoApplication.getAppContext();
        return getPreferences(context).getBoolean(KEY_CACHE_ENABLED,
                context.getResources().getBoolean(R.bool.audio_cache_enabled_default));
    }

    /** True when queued tracks are downloaded without asking. */
    static boolean isAutoDownloadEnabled() {
        Context context = DrametoApplication.getAppContext();
        return getPreferences(context).getBoolean(KEY_AUTO_DOWNLOAD,
                context.getResources().getBoolean(R.bool.audio_cache_auto_download_default));
    }

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
