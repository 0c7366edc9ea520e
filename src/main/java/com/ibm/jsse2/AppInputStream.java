/*
 * Feeds an SSLSocketImpl's decrypted application data to readers. Bytes are served from one
 * buffered record, and a new record is pulled from the socket only when that record is empty. End
 * of stream is reported once the socket is at its end, and failures go to the socket's handler.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Application data read from an SSLSocketImpl.
 */
final class AppInputStream extends InputStream {

    final InputRecord record = new InputRecord();

    private final SSLSocketImpl socket;

    private final byte[] oneByte = new byte[1];

    AppInputStream(SSLSocketImpl socket) {
        this.socket = socket;
    }

    @Override
    public int available() throws IOException {
        return socket.isAtEnd() ? 0 : record.available();
    }

    @Override
    public synchronized int read() throws IOException {
        // A result of zero or fewer bytes counts as end of stream; the byte is masked to 0..255.
        return read(oneByte, 0, 1) <= 0 ? -1 : oneByte[0] & 0xFF;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (socket.isAtEnd())
            return -1;
        try {
            // The loop skips empty records, so a read waits until data arrives or the socket ends.
            while (record.available() == 0) {
                socket.readDataRecord(record);
                if (record.available() == 0 && socket.isAtEnd())
                    return -1;
            }
            return record.read(b, off, len);
        } catch (Exception e) {
            socket.handleException(e);
            return -1;
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
