/*
 * Holds one immutable snapshot of a source's status. parse fills every count from a SHOUTcast
 * status line but leaves the genre empty, and leadingInt reads numbers from header values for
 * other builders. Failed parses return the shared EMPTY instance, which callers can detect by
 * identity through empty().
 */
package com.torvevio.simo.issaoui.app.ma;

import android.view.View;

/**
 * What the track info dialog shows beyond the playlist item: the genre and a status block of
 * online state, listener counts and bitrate (kbit/s). Counts that a source does not report stay 0.
 */
public class TrackInfo {

    /**
     * Genre "" and every number 0.
     */
    private static final TrackInfo EMPTY = new TrackInfo("", 0, 0, 0, 0, 0, 0);

    private final String genre;

    /** 1 when the source reports itself up, else 0. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;

    TrackInfo(String genre, int online, int currentListeners, int uniqueListeners,
              int peakListeners, int maxListeners, int bitrate) {
        // A null genre is stored as "", which is how genre() can promise never to return null.
        this.genre = genre != null ? genre : "";
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * The one shared instance that stands for no info; callers compare against it by identity.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** Never null; "" when there is no genre. */
    public String genre() {
        return this.genre;
    }

    /**
     * Reads a SHOUTcast status line, "current,status,peak,max,unique,bitrate,title", starting at
     * position in html and ending at the next tag or line break. For example "3,1,9,100,5,128,Song"
     * gives 3 current listeners, online, peak 9, max 100, 5 unique and 128 kbit/s. The title may
     * hold commas and is not kept. A line with fewer than six fields or a field that is not a
     * number gives empty(). The view is the caller's content view; the line holds nothing that
     * depends on it.
     */
    public static TrackInfo parse(View view, String html, int position) {
        // A position equal to the length is allowed: it gives an empty line, which yields one
        // field and so EMPTY.
        if (html == null || position < 0 || position > html.length()) {
            return EMPTY;
        }
        // Scans forward to the first '<', CR or LF, or to the end of the text.
        int end = position;
        while (end < html.length()) {
            char c = html.charAt(end);
            if (c == '<' || c == '\n' || c == '\r') {
                break;
            }
            end++;
        }
        // A limit of 7 keeps commas in the title inside the last field; "3,1,9,100,5,128,A, B"
        // splits into 7 fields, with "A, B" last.
        String[] fields = html.substring(position, end).split(",", 7);
        // Exactly six fields, with no title, are accepted.
        if (fields.length < 6) {
            return EMPTY;
        }
        try {
            // The field order differs from the constructor order: field 1 becomes online, 0
            // current, 4 unique, 2 peak, 3 max and 5 bitrate; trim lets " 128" parse.
            return new TrackInfo("",
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()));
        } catch (NumberFormatException e) {
            // Covers any non-numeric field, including an empty one between two commas.
            return EMPTY;
        }
    }

    /**
     * The leading digits of a header or metadata value, for example "128" from "128,64"; 0 when
     * there are none.
     */
    static int leadingInt(String value) {
        if (value == null) {
            return 0;
        }
        String text = value.trim();
        int end = 0;
        // At most 9 digits are read, so parseInt cannot overflow: "1234567890" gives 123456789;
        // "-5" gives 0 because '-' is not a digit.
        while (end < text.length() && end < 9 && Character.isDigit(text.charAt(end))) {
            end++;
        }
        return end > 0 ? Integer.parseInt(text.substring(0, end)) : 0;
    }
}
