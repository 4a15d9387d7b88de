package com.mivorio.dev396765.app377067;

/**
 * The status of a live stream as its server reports it in its 7.html page:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * the song playing, separated by commas.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The one shared empty result, shown when there is no status to show; compared by identity.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the status line from a 7.html page. Returns null when the page holds no body; throws
     * IllegalArgumentException when the line has too few fields or a count is not a number. The
     * song title is the rest of the line and may itself hold commas.
     */
    public static StreamInfo parse(String html) {
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        String[] fields = html.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("7.html has " + fields.length + " fields");
        }
        StreamInfo info = new StreamInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
        return info;
    }
}
