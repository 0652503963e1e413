/*
 * Fetches a stream server's status page in the background and hands the raw page and a start
 * offset to a callback on the main thread, leaving all parsing to the caller. doInBackground
 * stores both values in fields and returns null, and onPostExecute passes them on whether or not
 * the fetch worked.
 */
package com.torvevio.simo.issaoui.app.ma;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's SHOUTcast status page, scheme://host:port/7.html of the stream's uri,
 * whose body is one line "current,status,peak,max,unique,bitrate,title". The callbacks get the
 * page and the position where that line starts (just after the body tag, or 0 without one), or a
 * null page when it cannot be fetched. Parsing is left to TrackInfo.parse.
 */
public class HtmlTrackInfoTask extends TrackInfoTask<String> {

    public interface Callbacks {
        void getTrackInfo(String html, int position);
    }

    private final Callbacks htmlCallbacks;

    // Set in doInBackground and read in onPostExecute, which AsyncTask orders after it.
    private String html;
    private int position;

    public HtmlTrackInfoTask(Callbacks callbacks) {
        // TrackInfoTask's constructor is given null; this task reports only through htmlCallbacks.
        super(null);
        this.htmlCallbacks = callbacks;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            // Keeps the scheme, host and port and replaces the path: a stream on port 8000 with
            // path /live gives /7.html on port 8000. A uri without a port yields -1, which URL
            // treats as the protocol's default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(StreamTrackInfoTask.TIMEOUT_MILLIS);
            connection.setReadTimeout(StreamTrackInfoTask.TIMEOUT_MILLIS);
            // SHOUTcast serves the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            String page = out.toString("UTF-8");
            // The tag is searched in a lowercased copy, and its index is then used on the original
            // page. Example: "<html><body>12,1,..." finds "<body" at 6 and ">" at 11, so position
            // is 12; a "<body" that is never closed gives the page length.
            int body = page.toLowerCase(Locale.US).indexOf("<body");
            int start = 0;
            if (body != -1) {
                int close = page.indexOf('>', body);
                start = close != -1 ? close + 1 : page.length();
            }
            this.position = start;
            this.html = page;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            this.html = null;
            this.position = 0;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (this.htmlCallbacks != null) {
            this.htmlCallbacks.getTrackInfo(this.html, this.position);
        }
    }
}
