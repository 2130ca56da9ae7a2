package com.mivorio.dev27966.app214596;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP, reporting its progress chunk by chunk.
 */
public final class FileFetcher {

    public interface ProgressListener {
        /** How many bytes to read between two progress reports. */
        int getChunkSize();

        /** Reports the bytes read so far; true asks the fetch to stop. */
        boolean onProgress(long currentBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Fetches uri into target with the given Accept header. An HTTP error or a response of one of
     * the unacceptable MIME types throws IOException; a stop request returns early, leaving the
     * part already written.
     */
    public static void fetch(String uri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes,
                             ProgressListener listener) throws IOException {
        // The cast holds only for http and https URLs.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Anything outside 200..299 fails; 304 / 100 = 3, for example.
            if (code / 100 != 2) {
                throw new IOException(code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the unacceptable types must be
            // given in lower case.
            String mimeType = type == null ? null : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            }
            // -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            File folder = target.getParentFile();
            if (folder != null) {
                // If the folder cannot be made, opening the file throws.
                folder.mkdirs();
            }
            // An existing target is truncated.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                // The chunk size is asked again after every report, so the listener may change it.
                long nextReport = listener.getChunkSize();
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // With a chunk of 100000 and 8192-byte reads, the first report comes at 106496
                    // and the next is due at 206496.
                    if (done >= nextReport) {
                        if (listener.onProgress(done)) {
                            // A stop leaves the part already written; finally still disconnects.
                            return;
                        }
                        nextReport = done + listener.getChunkSize();
                    }
                }
                // The final total is always reported, even if it repeats the last count, and its
                // answer is ignored.
                listener.onProgress(done);
            }
        } finally {
            // Runs on every path, exceptions included.
            connection.disconnect();
        }
    }
}
