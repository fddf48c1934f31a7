/*
 * Resolves /7.html against the stream URI, fetches it with 10-second connect and read timeouts,
 * and reads the whole body. parse() then strips the HTML tags and splits the comma list into
 * TrackInfo2's listener counts, bitrate and title.
 */
package com.mivorio.dev677982.app721848;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast 7.html page (at the stream server's root) into TrackInfo2. The
 * page body is "current,status,peak,max,unique,bitrate,song title".
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    private static final int TIMEOUT = 10000;

    public MetadataFetchTask(FetchCompleted<TrackInfo2> completed) {
        super(completed);
    }

    @Override
    protected TrackInfo2 read(String streamUri) throws Exception {
        URL page = new URL(new URL(streamUri), "/7.html");
        HttpURLConnection connection = (HttpURLConnection)page.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // SHOUTcast servers answer 7.html only to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            // A non-200 answer returns null, the same result parse gives for a page without the
            // fields.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (!isCancelled() && (n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            in.close();
            return parse(out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /** The fields of a 7.html page, or null when the page does not hold them. */
    static TrackInfo2 parse(String html) {
        // (?s) lets a tag span newlines, so only the comma list is left.
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the song title in the last field:
        // "5,1,10,100,4,128,A, B" gives the title "A, B".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) return null;
        try {
            TrackInfo2 info = new TrackInfo2();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.streamTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
