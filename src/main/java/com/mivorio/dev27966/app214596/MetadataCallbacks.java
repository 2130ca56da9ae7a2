package com.mivorio.dev27966.app214596;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status: executed with the stream's URL, it fetches the SHOUTcast
 * /7.html page at the stream's host and port and delivers the parsed ShoutcastInfo, or an error
 * code with the stream's URL.
 */
public class MetadataCallbacks extends InfoTask<String, ShoutcastInfo> {

    public interface Listener {
        void onInfoLoaded(ShoutcastInfo info);

        /** ERROR_UNPARSABLE and ERROR_UNREACHABLE mean the URL has no usable status page. */
        void onError(String url, int code);
    }

    /** The page is not a SHOUTcast status line. */
    public static final int ERROR_UNPARSABLE = -1;
    /** The server answered with an HTTP error. */
    public static final int ERROR_HTTP = -2;
    /** No server answers at the stream's host and port. */
    public static final int ERROR_UNREACHABLE = -3;

    private final Listener listener;
    private String url;
    private int errorCode;

    public MetadataCallbacks(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            // Keeps the stream's protocol, host and port and replaces only the path. A URL without
            // a port gives -1, which selects the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // SHOUTcast answers 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds each for connecting and for reading, so a dead host ends in
            // ERROR_UNREACHABLE instead of hanging.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP;
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // Stops early when cancelled. The partial page still reaches the parser, but a
                    // cancelled task delivers nothing.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                        page.write(buffer, 0, n);
                    }
                }
                ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
                // Read only when parse returned null.
                errorCode = ERROR_UNPARSABLE;
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed URL throws an IOException subclass, so it lands here too.
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onInfoLoaded(info);
        } else {
            listener.onError(url, errorCode);
        }
    }
}
