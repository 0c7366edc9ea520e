package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * The buffers of one wrap or unwrap call: the net side and the application side.
 */
final class PacketBuffer {

    final ByteBuffer buffer;
    private final ByteBuffer[] app;
    private final int offset;
    private final int length;
    private final int start;

    /** Application bytes taken (wrap) or given (unwrap) by this call. */
    int appBytes;

    PacketBuffer(ByteBuffer buffer, ByteBuffer[] app, int offset, int length) {
        this.buffer = buffer;
        this.app = app;
        this.offset = offset;
        this.length = length;
        this.start = buffer.position();
    }

    /** Bytes of the net buffer written (wrap) or consumed (unwrap) by this call. */
    int packetLength() {
        return buffer.position() - start;
    }

    int available() {
        long n = 0;
        for (int i = offset; i < offset + length; i++)
            n += app[i].remaining();
        return (int) Math.min(n, Integer.MAX_VALUE);
    }

    /** Takes up to max bytes from the application buffers. */
    byte[] take(int max) {
        byte[] data = new byte[Math.min(max, available())];
        for (int i = offset, n = 0; n < data.length; i++) {
            int k = Math.min(app[i].remaining(), data.length - n);
            app[i].get(data, n, k);
            n += k;
        }
        appBytes += data.length;
        return data;
    }

    /** Puts data into the application buffers; the caller has checked the room. */
    void put(byte[] data) {
        for (int i = offset, n = 0; n < data.length; i++) {
            int k = Math.min(app[i].remaining(), data.length - n);
            app[i].put(data, n, k);
            n += k;
        }
        appBytes += data.length;
    }
}
