package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * One record to send: the body is written after room for the header, then MAC, encryption and header are added.
 */
class OutputRecord {

    static final int HEADER = 5;

    static final int MAX_DATA = 16384;

    private static final Debug debug = Debug.getInstance("record");

    protected final byte[] buf = new byte[HEADER + MAX_DATA + 2048];

    protected int count = HEADER;

    private final byte contentType;

    private ProtocolVersion version = ProtocolVersion.DEFAULT;

    OutputRecord(byte contentType) {
        this.contentType = contentType;
    }

    void write(int b) {
        buf[count++] = (byte) b;
    }

    void write(byte[] b, int off, int len) {
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    int size() {
        return count - HEADER;
    }

    byte contentType() {
        return contentType;
    }

    boolean isEmpty() {
        return count == HEADER;
    }

    boolean isAlert(byte description) {
        return contentType == 21 && count > HEADER + 1 && buf[HEADER + 1] == description;
    }

    void setVersion(ProtocolVersion version) {
        this.version = version;
    }

    ProtocolVersion getVersion() {
        return version;
    }

    void addMac(CipherSpec spec) {
        if (spec.size() != 0) {
            byte[] mac = spec.compute(contentType, buf, HEADER, count - HEADER);
            write(mac, 0, mac.length);
        }
    }

    void encrypt(RecordCipher cipher) {
        count = HEADER + cipher.encrypt(buf, HEADER, count - HEADER, contentType);
    }

    /** Fills in the header. */
    void setHeader() {
        int length = count - HEADER;
        buf[0] = contentType;
        buf[1] = version.majorByte;
        buf[2] = version.minorByte;
        buf[3] = (byte) (length >> 8);
        buf[4] = (byte) length;
    }

    /** Sends header and body, then is empty again. */
    void send(OutputStream out) throws IOException {
        setHeader();
        if (debug != null && Debug.isOn("packet")) {
            System.out.println("[Raw write]: length = " + count);
            new HexDumpEncoder().encodeBuffer(Arrays.copyOf(buf, count), System.out);
        }
        out.write(buf, 0, count);
        out.flush();
        count = HEADER;
    }

    /** Sends what was written where a record goes; plain records are sent by their owner. */
    void flush() throws IOException {
    }
}
