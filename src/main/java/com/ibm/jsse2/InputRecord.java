/*
 * Holds one incoming record in a fixed buffer: the first five bytes are the header and the rest is
 * the body. readFrom fills it from a stream, or setData loads a plaintext body. decrypt and
 * checkMac then rework the body in place by moving count. read and available hand out body bytes
 * by advancing pos toward count. close resets both indexes so the record reads as empty.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * One record read from the peer: header, then the body that is decrypted and checked in place.
 */
final class InputRecord {

    static final int HEADER = 5;

    /** Largest body: 2^14 bytes of data, plus room for MAC, padding and explicit IV. */
    static final int MAX_BODY = 16384 + 2048;

    private static final Debug debug = Debug.getInstance("record");

    private final byte[] buf = new byte[HEADER + MAX_BODY];

    private int pos = HEADER;

    private int count = HEADER;

    private byte contentType;

    private boolean appDataValid;

    private boolean checks;

    private ByteArrayOutputStream hash;

    private ProtocolVersion version = ProtocolVersion.DEFAULT;

    /** Reads one record. */
    void readFrom(InputStream in, OutputStream out) throws IOException {
        readFully(in, 0, HEADER);
        contentType = buf[0];
        // The body length is a big-endian 16-bit value from header bytes 3 and 4; for example,
        // 0x01 0x02 gives 258.
        int length = ((buf[3] & 0xFF) << 8) | (buf[4] & 0xFF);
        if (checks) {
            // The flag is cleared before the test, so one enableChecks call checks only the next
            // record. Only content type 22 or 21 with major version byte 3 passes.
            checks = false;
            if ((contentType != 22 && contentType != 21) || buf[1] != 3)
                throw new SSLException("Not a TLS record: is the peer speaking TLS?");
        }
        // Refusing longer bodies keeps readFully inside buf, which holds HEADER + MAX_BODY bytes.
        if (length > MAX_BODY)
            throw new SSLProtocolException("Record of " + length + " bytes is too long");
        readFully(in, HEADER, length);
        pos = HEADER;
        count = HEADER + length;
        if (debug != null && Debug.isOn("packet")) {
            System.out.println("[Raw read]: length = " + count);
            new HexDumpEncoder().encodeBuffer(Arrays.copyOf(buf, count), System.out);
        }
    }

    private void readFully(InputStream in, int off, int len) throws IOException {
        while (len > 0) {
            // A read may return fewer bytes than asked, so the loop repeats until len is zero. A
            // negative result ends the read with EOFException.
            int n = in.read(buf, off, len);
            if (n < 0)
                throw new EOFException("The peer closed the connection unexpectedly");
            off += n;
            len -= n;
        }
    }

    /** Loads a plaintext record body. */
    void setData(byte contentType, byte[] data, int off, int len) {
        this.contentType = contentType;
        System.arraycopy(data, off, buf, HEADER, len);
        pos = HEADER;
        count = HEADER + len;
    }

    void decrypt(RecordCipher cipher) throws BadPaddingException {
        // The cipher works in place on the body between pos and count and returns the plaintext
        // length, so count then marks the end of the decrypted data.
        count = pos + cipher.decrypt(buf, pos, count - pos, contentType);
    }

    /** Checks the MAC at the end of the body and strips it. */
    boolean checkMac(CipherSpec spec) {
        int size = spec.size();
        if (size == 0)
            return true;
        // This is the data length before the MAC. A body shorter than the MAC gives false without
        // computing anything.
        int length = count - pos - size;
        if (length < 0)
            return false;
        byte[] expected = spec.compute(contentType, buf, pos, length);
        // count moves back before the comparison, so the MAC bytes are cut from the body whether
        // or not they match.
        count -= size;
        return MessageDigest.isEqual(expected, Arrays.copyOfRange(buf, count, count + size));
    }

    byte contentType() {
        return contentType;
    }

    int available() {
        return count - pos;
    }

    int read() {
        return pos < count ? buf[pos++] & 0xFF : -1;
    }

    int read(byte[] b, int off, int len) {
        // Returns 0 once the body is used up, whereas read() returns -1.
        int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    void setAppDataValid(boolean valid) {
        appDataValid = valid;
    }

    void close() {
        pos = count = HEADER;
        appDataValid = false;
    }

    void setHash(ByteArrayOutputStream hash) {
        this.hash = hash;
    }

    ByteArrayOutputStream getHash() {
        return hash;
    }

    void setVersion(ProtocolVersion version) {
        this.version = version;
    }

    ProtocolVersion getVersion() {
        return version;
    }

    /** The next record read must look like a TLS handshake or alert record. */
    void enableChecks() {
        checks = true;
    }
}
