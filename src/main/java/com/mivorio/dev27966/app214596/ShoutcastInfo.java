package com.mivorio.dev27966.app214596;

/**
 * A SHOUTcast server's status line, from its /7.html page: "current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate, song title".
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** 1 while the stream is on the air, 0 otherwise. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The shared "no status" value, compared by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** Parses a 7.html page: empty() for a page without a line, null for one that is no status line. */
    static ShoutcastInfo parse(String page) {
        // Tags are stripped first, so "<html><body>12,1,...</body></html>" leaves only the status
        // line.
        String line = page.replaceAll("<[^>]*>", "").trim();
        if (line.isEmpty()) {
            return EMPTY;
        }
        // The limit of 7 keeps commas inside the title: "12,1,40,100,9,128,A, B" gives the title
        // "A, B".
        String[] fields = line.split(",", 7);
        // Fewer than seven fields, or a number field that does not parse, means this is not a
        // status line.
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
