package com.drameto.app;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone (type 1), the notification sound (2) or the alarm sound (4), the
 * RingtoneManager types. The track (an asset of the folder AUDIO_FOLDER, or a remote file) is copied
 * to the shared storage folder for its type and added to the media store. Replies RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String AUDIO_ITEM = "com.drameto.app.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.drameto.app.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.drameto.app.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.drameto.app.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.drameto.app.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            int type = intent.getIntExtra(RINGTONE_TYPE, 0);
            String directory = getDirectory(type);
            if (item != null && item.uri != null && directory != null) {
                try {
                    File file = copyTrack(item, intent.getStringExtra(AUDIO_FOLDER),
                            Environment.getExternalStoragePublicDirectory(directory));
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item, type));
                    set = true;
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent reply = new Intent(set ? RINGTONE_SET : ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The shared storage folder for the sound type, or null for an unknown type. */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /** Copies the track into the folder, under the last part of its uri as file name. */
    private File copyTrack(AudioItem item, String folder, File directory) throws IOException {
        InputStream in;
        if (item.isAsset()) {
            String assetPath = item.uri;
            if ((folder != null) && (!"".equals(folder))) {
                assetPath = folder + "/" + assetPath;
            }
            in = getAssets().open(assetPath);
        } else {
            in = new URL(item.uri).openStream();
        }
        try {
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || name.length() == 0) {
                throw new IOException("No file name in " + item.uri);
            }
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot make " + directory);
            }
            File file = new File(directory, name);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            return file;
        } finally {
            in.close();
        }
    }

    /** Adds the file to the media store as a sound of the type: its uri there, or the file's own uri. */
    @SuppressWarnings("deprecation")
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : file.getName());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = null;
        try {
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        } catch (IllegalArgumentException e) {
            // From Android 11 on the media store takes no file path from apps: the file's own uri is used
        }
        return uri != null ? uri : Uri.fromFile(file);
    }
}
