/*
 * Runs on the AsyncTask worker through TrackInfoTask: load fetches the status page, and the base
 * class turns its result or exception into a listener call.
 */
package com.mivorio.dev775341.app914411;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's listener figures on its Shoutcast server's /7.html page.
 */
class StreamInfoTask extends TrackInfoTask<String> {

    StreamInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    AudioData load(String streamUri) throws IOException {
        // Resolving an absolute path against the stream's URL keeps its scheme, host and port and
        // replaces the path, so a stream on port 8000 is asked for /7.html on port 8000.
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
        // Shoutcast serves the status page to browsers only, and the stream to players.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any status other than 200 becomes an IOException, which TrackInfoTask reports as
            // ERROR_CONNECTION.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // A cancelled task stops reading early; what was read is still parsed, but AsyncTask
            // then skips onPostExecute.
            for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return AudioData.parseStatusLine(bytes.toString("ISO-8859-1"));
        } finally {
            connection.disconnect();
        }
    }
}
