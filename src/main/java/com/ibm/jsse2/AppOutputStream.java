package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

/**
 * Application data written to an SSLSocketImpl, at most one record's worth at a time.
 */
final class AppOutputStream extends OutputStream {

    final OutputRecord record = new OutputRecord((byte) 23);

    private final SSLSocketImpl socket;

    AppOutputStream(SSLSocketImpl socket) {
        this.socket = socket;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        Objects.checkFromIndexSize(off, len, b.length);
        socket.checkConnectionState();
        if (len == 0)
            return;
        // the first byte goes alone where the CBC IV of the record is predictable
        boolean split = socket.needsRecordSplit();
        try {
            do {
                int n = split ? 1 : Math.min(len, OutputRecord.MAX_DATA);
                split = false;
                record.write(b, off, n);
                off += n;
                len -= n;
                socket.writeRecord(record);
            } while (len > 0);
        } catch (Exception e) {
            socket.handleException(e);
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
