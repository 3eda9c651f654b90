/*
 * Resolves a station's .m3u or .pls playlist address to the first stream address it lists.
 */
package com.calteto.xgoose.services.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class URLParser {
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 10000;
    private static final int MAX_REDIRECTS = 5;
    /** A playlist is small; the cap keeps a stream served under a playlist name from being read forever. */
    private static final int MAX_BYTES = 64 * 1024;

    private URLParser() {
    }

    /**
     * Downloads the playlist and returns its first entry: for .pls the first FileN= value, otherwise
     * the first non-blank line that is not a # comment, resolved against the playlist address.
     * Returns null when the playlist lists nothing; throws IOException when it cannot be read.
     */
    public static String getUrl(String playlistUrl) throws IOException {
        URL url = new URL(playlistUrl.trim());
        String body = download(url);
        if (body.startsWith("\uFEFF")) {
            body = body.substring(1);
        }
        String[] lines = body.split("\r\n|\r|\n");
        boolean pls = playlistUrl.toLowerCase(Locale.ROOT).contains(".pls");
        for (String raw : lines) {
            String line = raw.trim();
            if (!pls && line.equalsIgnoreCase("[playlist]")) {
                pls = true;
            }
            if (line.isEmpty()) {
                continue;
            }
            if (pls) {
                int eq = line.indexOf('=');
                if (eq > 4 && line.regionMatches(true, 0, "File", 0, 4)
                        && line.substring(4, eq).trim().matches("\\d+")) {
                    String value = line.substring(eq + 1).trim();
                    if (!value.isEmpty()) {
                        return new URL(url, value).toString();
                    }
                }
            } else if (!line.startsWith("#")) {
                return new URL(url, line).toString();
            }
        }
        return null;
    }

    /** GET with timeouts; redirects are followed by hand so http <-> https hops work too. */
    private static String download(URL url) throws IOException {
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setInstanceFollowRedirects(false);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code >= 300 && code < 400 && location != null) {
                    url = new URL(url, location);
                    continue;
                }
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for playlist " + url);
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; out.size() < MAX_BYTES && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Too many redirects for playlist " + url);
    }
}
