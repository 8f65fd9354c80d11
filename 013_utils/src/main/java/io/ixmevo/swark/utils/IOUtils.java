package io.ixmevo.swark.utils;

import java.io.IOException;
import java.io.InputStream;

public final class IOUtils {

    private IOUtils() {
        // Prevent instantiation
    }

    /**
     * Reads the stream to its end; the stream is left open.
     */
    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        return inputStream.readAllBytes();
    }

}
