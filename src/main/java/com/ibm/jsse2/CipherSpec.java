/*
 * Computes the record MAC for one direction of a connection. TLS versions use a JCE HMAC keyed
 * once, while SSL 3.0 builds its MAC by hand from a digest, the secret and fixed pads. Each
 * compute call uses up one sequence number, so records must be MACed in the order they are sent or
 * received.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The MAC of one direction of a connection: HMAC for TLS, the SSL 3.0 MAC for SSL 3.0,
 * with the record sequence number.
 */
final class CipherSpec {

    /**
     * Has no MAC and size 0; isExhausted and needsRenegotiation both return false for it.
     */
    static final CipherSpec NULL_SPEC = new CipherSpec();

    private final ProtocolVersion version;
    private final Mac mac;
    private final MessageDigest digest;
    private final byte[] secret;
    private final int size;
    private final SequenceNumber sequence = new SequenceNumber();

    private CipherSpec() {
        version = ProtocolVersion.DEFAULT;
        mac = null;
        digest = null;
        secret = null;
        size = 0;
    }

    CipherSpec(ProtocolVersion version, CipherSuite suite, byte[] macKey) throws NoSuchAlgorithmException {
        this.version = version;
        this.size = suite.macLength;
        if (version.code >= ProtocolVersion.TLS10.code) {
            mac = JceFactory.getMac(suite.macAlgorithm);
            try {
                mac.init(new SecretKeySpec(macKey, suite.macAlgorithm));
            } catch (GeneralSecurityException e) {
                throw new NoSuchAlgorithmException(suite.macAlgorithm, e);
            }
            digest = null;
            secret = null;
        } else {
            mac = null;
            // For SSL 3.0 the MAC length picks the hash, 16 bytes meaning MD5 and anything else
            // SHA-1; the key is cloned so dispose can zero this copy.
            digest = JceFactory.getMessageDigest(size == 16 ? "MD5" : "SHA-1");
            secret = macKey.clone();
        }
    }

    int size() {
        return size;
    }

    /** The MAC of one record under the next sequence number. */
    byte[] compute(byte contentType, byte[] buf, int off, int len) {
        // The number is taken before incrementing, so each record is MACed with the value current
        // when it arrives here.
        byte[] seq = sequence.toBytes();
        sequence.increment();
        if (mac != null) {
            mac.update(seq);
            // The TLS header covers type, version and a 16-bit length; len 300, for example, gives
            // the bytes 0x01 and 0x2C.
            mac.update(new byte[] { contentType, version.majorByte, version.minorByte, (byte) (len >> 8), (byte) len });
            mac.update(buf, off, len);
            return mac.doFinal();
        }
        // SSL 3.0 pads are 48 bytes for MD5 and 40 for SHA-1. The inner hash covers the secret,
        // the 0x36 pad, the sequence, type and length but no version, and the outer hash wraps it
        // with the 0x5c pad.
        int padLength = size == 16 ? 48 : 40;
        digest.update(secret);
        digest.update(pad(0x36, padLength));
        digest.update(seq);
        digest.update(new byte[] { contentType, (byte) (len >> 8), (byte) len });
        digest.update(buf, off, len);
        byte[] inner = digest.digest();
        digest.update(secret);
        digest.update(pad(0x5c, padLength));
        return digest.digest(inner);
    }

    private static byte[] pad(int value, int length) {
        byte[] pad = new byte[length];
        Arrays.fill(pad, (byte) value);
        return pad;
    }

    /** The sequence number has reached its end. */
    boolean isExhausted() {
        // -1 is the all-ones value, the last number an unsigned 64-bit counter can hold.
        return size != 0 && sequence.number == -1L;
    }

    /** The sequence number is close to its end. */
    boolean needsRenegotiation() {
        // The threshold sits about 2^40 numbers below the end, so renegotiation can be requested
        // well before the counter runs out.
        return size != 0 && Long.compareUnsigned(sequence.number, 0xFFFFFF0000000000L) >= 0;
    }

    void dispose() {
        if (secret != null)
            Arrays.fill(secret, (byte) 0);
    }
}
