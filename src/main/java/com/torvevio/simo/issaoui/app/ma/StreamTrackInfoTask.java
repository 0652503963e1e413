/*
 * doInBackground makes one HTTP request on the AsyncTask worker thread and turns the response
 * headers into a TrackInfo. TrackInfoTask then delivers that result on the main thread.
 * TrackInfo.leadingInt turns the bitrate header into a number, and the listener counts are passed
 * as 0.
 */
package com.torvevio.simo.issaoui.app.ma;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a stream for its ICY headers and reads the genre (icy-genre) and bitrate (icy-br, kbit/s)
 * from the response. Only the headers are read, never the audio. The stream counts as online when
 * it answers 200 OK. A stream that cannot be reached gives null.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

    static final int TIMEOUT_MILLIS = 10000;

    public StreamTrackInfoTask(Callbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // This header asks an ICY server to reply with its icy- headers.
            connection.setRequestProperty("Icy-MetaData", "1");
            // getResponseCode sends the request; any status other than 200 still returns a
            // TrackInfo, with online 0 and whatever headers came back.
            int online = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? 1 : 0;
            String genre = connection.getHeaderField("icy-genre");
            // "128,64" gives 128, and a missing header gives 0; a missing genre header is stored
            // as "" by the TrackInfo constructor.
            int bitrate = TrackInfo.leadingInt(connection.getHeaderField("icy-br"));
            return new TrackInfo(genre, online, 0, 0, 0, 0, bitrate);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Timeouts, bad URLs and a missing params[0] all end here as null, which the callbacks
            // receive.
            return null;
        } finally {
            // disconnect runs on every path, so the socket is released without reading the audio
            // body.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
