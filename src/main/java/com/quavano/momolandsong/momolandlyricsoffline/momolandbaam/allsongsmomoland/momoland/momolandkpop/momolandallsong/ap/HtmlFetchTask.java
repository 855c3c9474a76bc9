package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's SHOUTcast v1 status page (/7.html on the stream's server). Its body reads
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song
 * title"; the title may itself hold commas.
 */
public class HtmlFetchTask extends MetadataTask<String, StreamInfo> {

    /** The sibling screens' listener. */
    public interface Listener {
        void onStreamInfo(StreamInfo streamInfo);

        /** code -1: the page is no status page, -2: it could not be fetched, -3: its numbers do not read. */
        void onError(String url, int code);
    }

    private final Listener streamListener;
    private String url;
    private int error;

    HtmlFetchTask(MetadataTask.OnMetadataTaskListener listener) {
        super(listener, null);
        this.streamListener = null;
    }

    HtmlFetchTask(Listener listener) {
        super(null, null);
        this.streamListener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        this.url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(this.url), "/7.html").openConnection();
            // The server sends the status page, rather than the stream, only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder page = new StringBuilder();
            // Lines are joined with nothing between them, so the page is parsed as a single line.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    page.append(line);
                }
            }
            return parse(page.toString());
        } catch (IOException e) {
            this.error = -2;
            return null;
        }
    }

    /**
     * Reads a status page (its body, or the whole text when it has no body tag); on failure sets
     * the error code (-1 or -3) and returns null.
     */
    StreamInfo parse(String page) {
        String lower = page.toLowerCase(Locale.ROOT);
        // The tags are searched for in a lower-cased copy so that "<BODY>" is found as well; the
        // fields are then cut from the page as it was sent.
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // The 6 skips "<body>". The limit of 7 leaves any further commas in the title:
        // "3,1,10,100,7,128,A, B" gives the title "A, B".
        String[] fields = (start >= 0 && end > start ? page.substring(start + 6, end) : page).split(",", 7);
        // Fewer than seven fields means the text is not a status page at all (-1), as opposed to a
        // status page with a bad number (-3).
        if (fields.length < 7) {
            this.error = -1;
            return null;
        }
        try {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.totalListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.name = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            this.error = -3;
            return null;
        }
    }

    /** Every outcome ends in stream info, StreamInfo.empty() when the page could not be had. */
    @Override
    protected void onPostExecute(StreamInfo info) {
        StreamInfo result = info != null ? info : StreamInfo.empty();
        // This is the constructor that takes an OnMetadataTaskListener, and that listener only
        // ever gets onDone.
        if (this.streamListener == null) {
            this.listener.onDone(result);
            return;
        }
        // On failure the screen gets onError first and then onStreamInfo with empty info, so both
        // calls always come in that order.
        if (info == null) {
            this.streamListener.onError(this.url, this.error);
        }
        this.streamListener.onStreamInfo(result);
    }
}
