package com.cynodex.laguostnarutonew;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status page (/7.html) of the server that sends a live stream, given the
 * stream's URL, and reads it into a ShoutcastMetadata; empty() when the server can't be reached
 * or sends no status page.
 */
final class MetadataFetchTask extends TrackInfoTask<String, ShoutcastMetadata> {

    interface Listener {
        void onMetadataLoaded(ShoutcastMetadata metadata);
    }

    private final Listener listener;

    MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... streamUrls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
            try {
                // A Shoutcast server answers /7.html only to a browser's User-Agent.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream page = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                        page.write(buffer, 0, count);
                    }
                    return ShoutcastMetadata.parse(page.toString("UTF-8"));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Unreachable server, or a stream URL that names none.
        }
        return ShoutcastMetadata.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
