/*
 * HTTP data source factory for SHOUTcast/Icecast streams: asks for ICY metadata, takes the
 * metadata blocks out of the audio and hands stream titles and icy-* headers to listeners.
 */
package com.calteto.xgoose.metadata;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IcyHttpDataSourceFactory implements HttpDataSource.Factory {
    /**
     * open() reads this header to get the number of audio bytes between metadata blocks, and
     * getResponseHeaders() removes it from what callers see.
     */
    private static final String METAINT = "icy-metaint";
    /** One `Key='value';` field of a metadata block; a value may itself hold quotes. */
    private static final Pattern FIELD = Pattern.compile("(\\w+)='(.*?)';?(?=\\s*\\w+='|\\s*$)", Pattern.DOTALL);

    /**
     * open() calls this once per connection, and only when the response carried at least one icy-*
     * header.
     */
    public interface IcyHeadersListener {
        void onIcyHeaders(IcyHeaders headers);
    }

    /**
     * read() calls this only for metadata blocks that hold a StreamTitle field, and an empty title
     * still counts.
     */
    public interface IcyMetadataChangeListener {
        void onIcyMetadata(IcyMetadata metadata);
    }

    /** The icy-* response headers of one connection, names in lower case. */
    public static final class IcyHeaders {
        /**
         * A read-only view over the map that open() built. It keeps the first value of the first
         * header with each lower-cased name.
         */
        private final Map<String, String> values;

        IcyHeaders(Map<String, String> values) {
            this.values = Collections.unmodifiableMap(values);
        }
    }

    /** The fields of one metadata block that carried a StreamTitle. */
    public static final class IcyMetadata {
        /**
         * The StreamTitle value exactly as the pattern matched it, without unescaping. It can be
         * empty.
         */
        private final String streamTitle;

        IcyMetadata(String streamTitle) {
            this.streamTitle = streamTitle;
        }

        public String getStreamTitle() {
            return streamTitle;
        }
    }

    public static final class Builder {
        /**
         * build() passes this same factory instance to the new IcyHttpDataSourceFactory, so the
         * user agent, redirect and timeout settings all end up on it.
         */
        private final DefaultHttpDataSource.Factory upstream = new DefaultHttpDataSource.Factory();
        private IcyHeadersListener headersListener;
        private IcyMetadataChangeListener metadataListener;

        public Builder(String userAgent) {
            upstream.setUserAgent(userAgent);
        }

        public Builder setAllowCrossProtocolRedirects(boolean allow) {
            upstream.setAllowCrossProtocolRedirects(allow);
            return this;
        }

        public Builder setConnectTimeoutMillis(int millis) {
            upstream.setConnectTimeoutMs(millis);
            return this;
        }

        public Builder setIcyHeadersListener(IcyHeadersListener listener) {
            headersListener = listener;
            return this;
        }

        public Builder setIcyMetadataChangeListener(IcyMetadataChangeListener listener) {
            metadataListener = listener;
            return this;
        }

        /**
         * Either listener may be left null. Each call site checks for null and skips the call.
         */
        public IcyHttpDataSourceFactory build() {
            return new IcyHttpDataSourceFactory(upstream, headersListener, metadataListener);
        }
    }

    private final DefaultHttpDataSource.Factory upstream;
    private final IcyHeadersListener headersListener;
    private final IcyMetadataChangeListener metadataListener;

    private IcyHttpDataSourceFactory(DefaultHttpDataSource.Factory upstream,
                                     IcyHeadersListener headersListener,
                                     IcyMetadataChangeListener metadataListener) {
        this.upstream = upstream;
        this.headersListener = headersListener;
        this.metadataListener = metadataListener;
    }

    @Override
    public HttpDataSource createDataSource() {
        // Each call wraps a fresh upstream source, so metaInt and untilMetadata belong to one
        // source, while both listeners are shared by every source from this factory.
        return new IcyDataSource(upstream.createDataSource());
    }

    @Override
    public HttpDataSource.RequestProperties getDefaultRequestProperties() {
        return upstream.getDefaultRequestProperties();
    }

    @Override
    public HttpDataSource.Factory setDefaultRequestProperties(Map<String, String> properties) {
        // Returns this rather than upstream, so a caller can keep chaining on the ICY factory.
        upstream.setDefaultRequestProperties(properties);
        return this;
    }

    /**
     * Wraps one DefaultHttpDataSource. With icy-metaint in the response, every metaint audio bytes
     * are followed by a length byte N and N*16 bytes of metadata, which read() skips and parses.
     * icy-metaint is hidden from getResponseHeaders() so ExoPlayer's own ICY handling stays off.
     */
    private final class IcyDataSource implements HttpDataSource {
        private final HttpDataSource source;
        /**
         * Zero means pass-through: there is no icy-metaint, or its value was unreadable or
         * negative. untilMetadata counts the audio bytes left before the next block.
         */
        private int metaInt;
        private int untilMetadata;

        IcyDataSource(HttpDataSource source) {
            this.source = source;
        }

        @Override
        public long open(DataSpec dataSpec) throws HttpDataSourceException {
            // Reset before opening, so a value from an earlier connection cannot apply if parsing
            // fails below.
            metaInt = 0;
            // Asks the server to put metadata into the stream. A server that ignores this sends no
            // icy-metaint, and the audio passes through.
            source.setRequestProperty("Icy-MetaData", "1");
            long length = source.open(dataSpec);
            Map<String, String> icy = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> header : source.getResponseHeaders().entrySet()) {
                // The status line's key may be null, so it becomes "" and fails the prefix test.
                // Lower-casing lets "Icy-MetaInt" match METAINT.
                String name = header.getKey() == null ? "" : header.getKey().toLowerCase(Locale.ROOT);
                // A header repeated with different case keeps only its first occurrence, and only
                // the first value of that occurrence.
                if (name.startsWith("icy-") && !header.getValue().isEmpty() && !icy.containsKey(name)) {
                    icy.put(name, header.getValue().get(0).trim());
                }
            }
            try {
                // For example, "16000" gives 16000 and "-5" is clamped to 0. "abc" throws, and
                // metaInt keeps the 0 set in open().
                metaInt = icy.containsKey(METAINT) ? Math.max(0, Integer.parseInt(icy.get(METAINT))) : 0;
            } catch (NumberFormatException ignored) {
                // an unreadable interval: the bytes pass through unchanged
            }
            // The counter starts full, so the first block comes after metaInt audio bytes.
            untilMetadata = metaInt;
            if (headersListener != null && !icy.isEmpty()) {
                headersListener.onIcyHeaders(new IcyHeaders(icy));
            }
            // Once blocks are removed, the upstream length no longer equals the audio length, so
            // the length is reported as unknown.
            return metaInt > 0 ? C.LENGTH_UNSET : length;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
            // A zero-length request returns without touching the block state, even in the middle
            // of a stream.
            if (metaInt <= 0 || length == 0) {
                return source.read(buffer, offset, length);
            }
            if (untilMetadata == 0) {
                byte[] size = new byte[1];
                if (!readFully(size, 1)) {
                    // End of input inside a block ends the stream, and the partly read block is
                    // dropped.
                    return C.RESULT_END_OF_INPUT;
                }
                // The length byte is masked to unsigned. For example, 0x02 gives 32 bytes and 0xFF
                // gives 4080. A length of 0 makes an empty block, which onMetadataBlock ignores.
                byte[] block = new byte[(size[0] & 0xFF) * 16];
                if (!readFully(block, block.length)) {
                    return C.RESULT_END_OF_INPUT;
                }
                onMetadataBlock(block);
                untilMetadata = metaInt;
            }
            // The request is capped so that no read crosses a block. With 100 bytes left and a
            // request for 4096, at most 100 are read.
            int read = source.read(buffer, offset, Math.min(length, untilMetadata));
            // RESULT_END_OF_INPUT is negative, so the counter stays as it was and the result
            // passes straight to the caller.
            if (read > 0) {
                untilMetadata -= read;
            }
            return read;
        }

        private boolean readFully(byte[] target, int length) throws HttpDataSourceException {
            for (int done = 0; done < length; ) {
                // One upstream read may return fewer bytes than asked for, so the loop keeps
                // reading until the target is full or the input ends.
                int read = source.read(target, done, length - done);
                if (read == C.RESULT_END_OF_INPUT) {
                    return false;
                }
                done += read;
            }
            return true;
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            Map<String, List<String>> headers = source.getResponseHeaders();
            // Null-safe and case-insensitive like Android's own header map; the status line has no name.
            Map<String, List<String>> visible = new TreeMap<>((a, b) -> a == null
                    ? (b == null ? 0 : -1) : b == null ? 1 : a.compareToIgnoreCase(b));
            // The map is rebuilt on each call, so a later upstream header change shows on the next
            // call. The value lists are the upstream list objects.
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (!METAINT.equalsIgnoreCase(header.getKey())) {
                    visible.put(header.getKey(), header.getValue());
                }
            }
            return Collections.unmodifiableMap(visible);
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            source.addTransferListener(transferListener);
        }

        @Override
        public Uri getUri() {
            return source.getUri();
        }

        @Override
        public int getResponseCode() {
            return source.getResponseCode();
        }

        @Override
        public void setRequestProperty(String name, String value) {
            source.setRequestProperty(name, value);
        }

        @Override
        public void clearRequestProperty(String name) {
            source.clearRequestProperty(name);
        }

        @Override
        public void clearAllRequestProperties() {
            source.clearAllRequestProperties();
        }

        @Override
        public void close() throws HttpDataSourceException {
            // Resetting here means a read after close passes through until open() parses the
            // headers again.
            metaInt = 0;
            source.close();
        }
    }

    /** Calls the metadata listener when the zero-padded block holds a StreamTitle field. */
    private void onMetadataBlock(byte[] block) {
        int end = block.length;
        // Blocks are padded with zeros to a multiple of 16. Trailing zeros are stripped, so an
        // all-zero block leaves end at 0.
        while (end > 0 && block[end - 1] == 0) {
            end--;
        }
        if (end == 0 || metadataListener == null) {
            return;
        }
        String text;
        try {
            // A fresh CharsetDecoder reports malformed input by throwing. ISO-8859-1 maps every
            // byte, so the fallback cannot fail.
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(block, 0, end)).toString();
        } catch (CharacterCodingException notUtf8) {
            text = new String(block, 0, end, StandardCharsets.ISO_8859_1);
        }
        // Key lookup ignores case, so "streamtitle" also counts.
        Map<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // The lookahead lets a value hold quotes. For "StreamTitle='It's Me';StreamUrl='';" the
        // title is "It's Me", because the first quote is followed by "s Me", not by a new Key='.
        Matcher matcher = FIELD.matcher(text.trim());
        while (matcher.find()) {
            // When a key appears twice, the first value is kept.
            if (!fields.containsKey(matcher.group(1))) {
                fields.put(matcher.group(1), matcher.group(2));
            }
        }
        if (fields.containsKey("StreamTitle")) {
            metadataListener.onIcyMetadata(new IcyMetadata(fields.get("StreamTitle")));
        }
    }
}
