package obbemex.junitrunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * OutputStream that can be read and that also forwards its data to the
 * original print stream.
 */
public class RecordingOutputStream extends OutputStream {

    /**
     * Grows with every write until resetLog is called.
     */
    private ByteArrayOutputStream log = new ByteArrayOutputStream();

    private PrintStream original;

    public RecordingOutputStream(PrintStream original) {
        this.original = original;
    }

    /**
     * Reads the data which has been written to the output stream since the
     * last reset.
     *
     * @return the data in byte form which has so far been written to the
     * OutputStream by the application
     */
    public byte[] readLog() {
        return log.toByteArray();
    }

    /**
     * Resets the log's internal buffer, so the portion of the log that has
     * already been read with readLog can be discarded
     */
    public void resetLog() {
        log.reset();
    }

    @Override
    public void write(int b) throws IOException {
        // Each write goes to the original stream first and then into the log, so readers see the
        // same bytes the console got.
        original.write(b);
        log.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        original.write(b, off, len);
        log.write(b, off, len);
    }

    public String toString(String charset) {
        try {
            return new String(readLog(), charset);
        } catch (UnsupportedEncodingException e) {
            // Rethrown unchecked so callers need not handle an unknown charset name.
            throw new RuntimeException(e);
        }
    }
}
