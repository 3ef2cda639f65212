package de.cm.osm2po.primitives;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Reads the stream form from an InputStream. An IOException, the end of the stream included, is
 * thrown on as an UncheckedIOException.
 */
public class InStream {

    public InStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public byte readByte() {
        try {
            int b = inputStream.read();
            if (b < 0) {
                throw new EOFException();
            }
            return (byte) b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private final InputStream inputStream;
}
