package ai.timefold.solver.enterprise.service.storage.core.impl.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Storages keep their content gzip-compressed. Content written uncompressed by older versions or by
 * hand is recognised by the missing gzip header and read as it is.
 */
public final class CompressionUtils {

    /**
     * The two leading bytes of every gzip stream.
     */
    private static final byte GZIP_MAGIC_FIRST = (byte) 0x1f;
    private static final byte GZIP_MAGIC_SECOND = (byte) 0x8b;

    private CompressionUtils() {
    }

    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Closing gzip writes the trailer. Reading output inside this block would miss it.
        try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
            gzip.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return output.toByteArray();
    }

    /**
     * Content without the gzip header is returned unchanged.
     */
    public static byte[] uncompress(byte[] data) throws IOException {
        if (!isCompressed(data)) {
            return data;
        }
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return gzip.readAllBytes();
        }
    }

    public static boolean isCompressed(byte[] data) {
        // Null or fewer than two bytes count as uncompressed, so uncompress returns them
        // unchanged.
        return data != null && data.length >= 2 && data[0] == GZIP_MAGIC_FIRST && data[1] == GZIP_MAGIC_SECOND;
    }

    /**
     * Copies the input to the output as gzip: compressed input passes through, anything else is
     * compressed on the way. Neither stream is closed.
     */
    public static void transferDataCompressIfNeeded(InputStream input, OutputStream output) throws IOException {
        BufferedInputStream buffered = new BufferedInputStream(input);
        // The mark lets the two peeked bytes be read again after reset.
        buffered.mark(2);
        // Shorter input yields fewer bytes and counts as uncompressed. Empty input becomes a gzip
        // stream of nothing.
        byte[] header = buffered.readNBytes(2);
        buffered.reset();
        if (isCompressed(header)) {
            buffered.transferTo(output);
        } else {
            GZIPOutputStream gzip = new GZIPOutputStream(output);
            buffered.transferTo(gzip);
            // finish, not close, writes the trailer and leaves output open for the caller.
            gzip.finish();
        }
        output.flush();
    }
}
