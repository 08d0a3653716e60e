package com.EldeFen.tiktokakimilaku;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * Reads a track's info on a worker thread: from its cached file when the cache holds it, else
 * from its URL.
 */
public class TrackInfoRequest extends Thread {

    public interface Callback {
        void onTrackInfo(TrackInfo trackInfo);

        /**
         * -1: the track could not be read; -3: the server refused it.
         */
        void onStatus(String message, int status);
    }

    private final CacheStore cache;
    private final AudioItem item;
    private final Callback callback;

    public TrackInfoRequest(CacheStore cache, AudioItem item, Callback callback) {
        this.cache = cache;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            final File cached = cache != null && cache.isCached(item.url) ? new File(cache.getPath(item.url)) : null;
            byte[] tail;
            if (cached != null && cached.exists()) {
                try (RandomAccessFile file = new RandomAccessFile(cached, "r")) {
                    tail = new byte[(int) Math.min(128, file.length())];
                    file.seek(file.length() - tail.length);
                    file.readFully(tail);
                }
            } else {
                final HttpURLConnection connection = FileDownloader.connect(item.url, "audio/*");
                // Only the tag is needed; a server that ignores the range sends the whole file.
                connection.setRequestProperty("Range", "bytes=-128");
                final String refusal = FileDownloader.refusal(connection, Collections.singletonList("text/html"));
                if (refusal != null) {
                    callback.onStatus(refusal, -3);
                    callback.onTrackInfo(null);
                    return;
                }
                try (InputStream in = connection.getInputStream()) {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    FileDownloader.copy(in, out);
                    tail = out.toByteArray();
                }
            }
            callback.onTrackInfo(new TrackInfo(tail));
        } catch (IOException e) {
            callback.onStatus(String.valueOf(e.getMessage()), -1);
            callback.onTrackInfo(null);
        }
    }
}
