package com.mivorio.dev396765.app377067;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP steps of the file downloader: open a connection, check its content type, copy its body to
 * a file with progress reports.
 */
public final class HttpHelper {

    /** Told of the bytes read so far; returning true from onProgress stops the download. */
    public interface ProgressCallback {
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);

        int getProgressInterval();
    }

    private HttpHelper() {
    }

    /**
     * Connects and reads the response status; an HTTP error status is thrown as an IOException.
     * A null accept header or user agent is not sent.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader,
            String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
        return connection;
    }

    /** True when the response's media type, parameters aside, is one of types. */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        type = type.split(";")[0].trim();
        for (String t : types) {
            if (type.toLowerCase(Locale.US).equals(t.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the body to a ".part" file beside file and renames it to file once complete, so
     * file never holds a partial download. The callback hears every getProgressInterval() bytes
     * and at the end; when it asks to stop, the partial file is deleted and nothing is thrown.
     */
    public static void download(HttpURLConnection connection, File file, ProgressCallback callback)
            throws IOException {
        File part = new File(file.getPath() + ".part");
        callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
        boolean complete = false;
        InputStream in = connection.getInputStream();
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long next = callback.getProgressInterval();
                boolean stop = false;
                int n;
                while (!stop && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= next) {
                        stop = callback.onProgress(bytes);
                        next = bytes + callback.getProgressInterval();
                    }
                }
                complete = !stop && !callback.onProgress(bytes);
            } finally {
                out.close();
            }
        } finally {
            in.close();
            connection.disconnect();
            if (!complete) {
                part.delete();
            }
        }
        if (complete && !part.renameTo(file)) {
            part.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
