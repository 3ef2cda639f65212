package de.cm.osm2po.primitives;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Writes the stream form to an OutputStream. An IOException is thrown on as an
 * UncheckedIOException.
 */
public class OutStream {

    public OutStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void writeByte(byte b) {
        try {
            outputStream.write(b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private final OutputStream outputStream;
}
