/*
 * A started service that downloads a uri over HTTP to a path, writing first to a temporary file
 * beside the target and then renaming it. Start requests queue their downloads on a single worker
 * thread. CANCEL requests record a cancel time per uri, which the worker checks before, during and
 * after each transfer. The count of waiting downloads is kept on the main thread, and the service
 * stops itself when that count reaches zero. Each state is sent as a local broadcast that carries
 * all of the request's extras.
 */
package com.drameto.app;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a uri over HTTP into a file: first into a temporary file beside it, then under
 * its own name. Downloads run one after another on a worker thread; the CANCEL action stops
 * a running or waiting download of a uri that was asked for before the cancel. Reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each carrying the request's extras
 * (so the cache file name too).
 */
public class FileDownloader extends Service {
    static final String TEMP_SUFFIX = ".part";

    private static final String BROADCAST = "com.drameto.app.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Maps a uri to its latest cancel time. A download counts as cancelled when its request
     * timestamp is at or before this time.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Downloads queued but not yet finished. It is changed only on the main thread, in
     * onStartCommand and in the posted runnables, so it needs no lock.
     */
    private int waiting;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        if ("com.drameto.app.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.drameto.app.extra.FROM_URI");
            if (fromUri != null) {
                // A cancel without a timestamp uses Long.MAX_VALUE, so it covers every request of
                // that uri, including later ones, while the service lives.
                cancelTimes.put(fromUri, intent.getLongExtra("com.drameto.app.extra.TIMESTAMP", Long.MAX_VALUE));
            }
            // When nothing is queued, no worker will stop the service, so the cancel request stops
            // it here.
            if (waiting == 0) {
                stopSelf(startId);
            }
        } else {
            waiting++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Stopping with the latest start id means that a start request
                            // arriving later keeps the service alive.
                            if (--waiting == 0) {
                                stopSelf(lastStartId);
                            }
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // For example, a request stamped 1000 and a cancel stamped 1500 give 1500 >= 1000, so the
        // request is cancelled; a new request stamped 2000 would still run. A request without a
        // timestamp counts as 0, so any cancel of its uri covers it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    void download(Intent request) {
        String fromUri = request.getStringExtra("com.drameto.app.extra.FROM_URI");
        String toPath = request.getStringExtra("com.drameto.app.extra.TO_PATH");
        long timestamp = request.getLongExtra("com.drameto.app.extra.TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            send(request, "CANCELLED");
            return;
        }
        File file = new File(toPath);
        File temp = new File(toPath + TEMP_SUFFIX);
        boolean overwrite = request.getBooleanExtra("com.drameto.app.extra.OVERWRITE", false);
        // Without OVERWRITE, an existing target is an error, and nothing is fetched.
        if (!overwrite && file.exists()) {
            sendError(request, "File exists: " + toPath);
            return;
        }
        // DOWNLOADING is sent before the connection opens, so receivers hear it even when
        // connecting then fails.
        send(request, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.drameto.app.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra("com.drameto.app.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                sendError(request, "Unacceptable content type " + type + ": " + fromUri);
                return;
            }
            // A missing or unparsable Content-Length leaves the total at -1 in PROGRESS
            // broadcasts.
            long total = -1;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    total = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    total = -1;
                }
            }

            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                long received = 0;
                // Starting at 0 makes the first chunk always report progress; after that, reports
                // come at most once per PROGRESS_INTERVAL_MILLIS.
                long lastProgress = 0;
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // The cancel time is checked before each chunk is written, so a cancel stops
                    // the transfer within one buffer.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    received += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = broadcast(request, "PROGRESS");
                        progress.putExtra("com.drameto.app.extra.PROGRESS_BYTES", received);
                        progress.putExtra("com.drameto.app.extra.TOTAL_BYTES", total);
                        localBroadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The cancel time is checked again after the loop, to catch a cancel that came after
            // the last read.
            if (cancelled || isCancelled(fromUri, timestamp)) {
                temp.delete();
                send(request, "CANCELLED");
                return;
            }
            if (overwrite) {
                // An existing target is removed first, so the rename does not land on an existing
                // file.
                file.delete();
            }
            // The target appears under its own name only after a complete transfer; if the rename
            // fails, the partial file is removed.
            if (!temp.renameTo(file)) {
                temp.delete();
                sendError(request, "Unable to write " + toPath);
                return;
            }
            send(request, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure removes the partial file and reports the exception's text
            // as ERROR.
            temp.delete();
            sendError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so receivers can match a broadcast to its request by uri,
        // path or the cache file name.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent request, String name) {
        localBroadcastManager.sendBroadcast(broadcast(request, name));
    }

    private void sendError(Intent request, String message) {
        Intent intent = broadcast(request, "ERROR");
        intent.putExtra("com.drameto.app.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }
}
