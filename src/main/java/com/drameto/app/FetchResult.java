package com.drameto.app;

/**
 * A SHOUTcast server's statistics, as its 7.html page gives them.
 */
public class FetchResult {
    private static final FetchResult NONE = new FetchResult();

    /** 1 when a source is on the air, 0 when the station is offline. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** kbit/s */
    int bitrate;
    private String songTitle = "";

    /** The one "no statistics" result; the screens compare with it by identity. */
    static FetchResult none() {
        return NONE;
    }

    /** The song on the air, "" when none. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page, whose body is
     * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
     * (the title may itself hold commas and HTML entities). Null when the page is not of this form.
     */
    static FetchResult parse(String page) {
        String body = page.replaceAll("<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        FetchResult result = new FetchResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = android.text.Html.fromHtml(fields[6]).toString().trim();
        return result;
    }
}
