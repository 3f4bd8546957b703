package com.drameto.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches the statistics page 7.html of a live stream's SHOUTcast server (the stream uri's scheme,
 * host and port) and reads it into a FetchResult. Execute it with the stream uri.
 *
 * On the UI thread the callback gets onFetched(result); when there are no statistics it first gets
 * onError(uri, code) and then onFetched(FetchResult.none()). The codes:
 * -1 (ERROR_NO_PAGE): the page cannot be had (the uri is no web address, the connection is refused
 * breaks or times out);
 * -3 (ERROR_NOT_SHOUTCAST): the server answered, but not with a SHOUTcast 7.html.
 * After -1 and -3 the screens remember the uri and do not ask its server again.
 */
public class ItemFetcher extends TrackInfoTask<String, FetchResult> {
    static final int ERROR_NO_PAGE = -1;
    static final int ERROR_NOT_SHOUTCAST = -3;
    static final int TIMEOUT_MILLIS = 10000;
    /** A 7.html is one short line; a longer reply (such as the stream itself) is not one. */
    static final int MAX_PAGE_BYTES = 8192;

    public interface FetchCallback {
        void onFetched(FetchResult result);

        void onError(String uri, int errorCode);
    }

    private final FetchCallback callback;
    private String uri;
    private int errorCode;

    public ItemFetcher(FetchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected FetchResult doInBackground(String... params) {
        uri = params[0];
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            URLConnection opened = page.openConnection();
            // A uri that opens, but not over HTTP, is treated like an unreadable one and reported
            // as ERROR_NO_PAGE.
            if (!(opened instanceof HttpURLConnection)) {
                throw new IOException(uri + " is no web address");
            }
            HttpURLConnection connection = (HttpURLConnection) opened;
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // SHOUTcast serves 7.html to browsers only (others get the stream)
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                FetchResult result = null;
                // Any status other than 200 (a 404, say) leaves result null. So does an oversized
                // reply or a null from parse. All of these report ERROR_NOT_SHOUTCAST.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String text = read(connection.getInputStream());
                    if (text != null) {
                        result = FetchResult.parse(text);
                    }
                }
                if (result == null) {
                    errorCode = ERROR_NOT_SHOUTCAST;
                }
                // The finally block still disconnects after this return.
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also covers malformed uris, refused connections, timeouts and read failures after a
            // 200.
            errorCode = ERROR_NO_PAGE;
        }
        // Reached only through the IOException branch.
        return null;
    }

    /** The reply as text, or null when it is longer than a 7.html can be. */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
                // The size is checked after each 1024-byte chunk, so up to 9216 bytes are buffered
                // before giving up. A reply of exactly 8192 bytes passes.
                if (bytes.size() > MAX_PAGE_BYTES) {
                    return null;
                }
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        // doInBackground sets errorCode on every path that returns null.
        if (result == null) {
            callback.onError(uri, errorCode);
            result = FetchResult.none();
        }
        callback.onFetched(result);
    }
}
