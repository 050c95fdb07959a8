/*
 * Carries track info between a lookup task and the screens. parseStatusLine builds one from a
 * stream server's reply, while file tags are set straight into the public fields.
 */
package com.mivorio.dev775341.app914411;

/**
 * What a track-info lookup found: for a live stream, its Shoutcast server's status line; for a
 * file or an asset, its artist, album and year tags.
 */
public class AudioData {
    /**
     * A shared instance with every number at zero and every string empty, returned by empty().
     */
    private static final AudioData EMPTY = new AudioData();

    public int currentListeners;
    /** Stream status: nonzero while the server has a source. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String artist = "";
    public String album = "";
    public String year = "";
    private String streamTitle = "";

    public static AudioData empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads the body of a Shoutcast server's /7.html: "current listeners, stream status, peak
     * listeners, max listeners, unique listeners, bitrate, song title". The song title may itself
     * hold commas. Throws IllegalArgumentException for anything else.
     */
    static AudioData parseStatusLine(String html) {
        // Removes every tag before splitting. For example, "<body>3,1,9,50,7,128,A, B</body>"
        // becomes "3,1,9,50,7,128,A, B".
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        // With the limit set to 7, everything after the sixth comma stays one field, so the
        // example gives the title "A, B".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a status line: " + body);
        }
        AudioData data = new AudioData();
        // A field that is not a number throws NumberFormatException, which is also an
        // IllegalArgumentException.
        data.currentListeners = Integer.parseInt(fields[0].trim());
        data.status = Integer.parseInt(fields[1].trim());
        data.peakListeners = Integer.parseInt(fields[2].trim());
        data.maxListeners = Integer.parseInt(fields[3].trim());
        data.uniqueListeners = Integer.parseInt(fields[4].trim());
        data.bitrate = Integer.parseInt(fields[5].trim());
        data.streamTitle = fields[6].trim();
        return data;
    }
}
