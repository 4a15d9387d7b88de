package com.mivorio.dev396765.app377067;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the 7.html page of the server it streams from. On failure the
 * callback hears of the error first and then gets the empty result, so the screen still shows
 * the item's own info.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, StreamInfo> {

    /** The server answered with a page that holds no status line. */
    public static final int ERROR_NO_STATUS = -1;
    /** The server could not be reached or read. */
    public static final int ERROR_CONNECTION = -2;
    /** The status line is not the seven comma-separated fields it should be. */
    public static final int ERROR_BAD_STATUS = -3;

    public interface Callback {
        void onStreamInfo(StreamInfo info);

        /**
         * url is the stream whose status could not be read; errorCode one of the ERROR_ codes.
         */
        void onError(String url, int errorCode);
    }

    private final Callback callback;
    private String url;
    private int errorCode;

    public RemoteTrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * The status page of a stream: 7.html at the root of the stream's server.
     */
    static String statusPageFor(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        String html;
        try {
            HttpURLConnection connection = HttpHelper.openConnection(statusPageFor(url), null, null, 10000, 10000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    out.write(buffer, 0, n);
                }
                html = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        }
        try {
            StreamInfo info = StreamInfo.parse(html);
            if (info == null) {
                errorCode = ERROR_NO_STATUS;
            }
            return info;
        } catch (IllegalArgumentException e) {
            errorCode = ERROR_BAD_STATUS;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            callback.onError(url, errorCode);
            info = StreamInfo.empty();
        }
        callback.onStreamInfo(info);
    }
}
