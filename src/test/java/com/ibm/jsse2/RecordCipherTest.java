/*
 * Tests the record layer below the handshake: version and extension lookup, RecordCipher's CBC
 * encryption and padding checks, release of token keys, and whole records passed from OutputRecord
 * to InputRecord with a MAC. A helper builds a fresh AES-128-CBC RecordCipher from one fixed key,
 * so a decrypting cipher built separately reverses an encrypting one. Every record in these tests
 * has content type 23. Tampering is checked by flipping single bits and expecting a padding or MAC
 * failure.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.ibm.pkcs11.P11Key;

class RecordCipherTest {

    /**
     * Shared by all ciphers made here, so the encrypting and decrypting sides agree without
     * exchanging keys.
     */
    private static final SecretKey KEY = new SecretKeySpec(new byte[16], "AES");
    private static final IvParameterSpec IV = new IvParameterSpec(new byte[16]);

    /**
     * Each call makes a new cipher that starts from the same key and IV, so separate encrypt and
     * decrypt instances line up; callers pass a fixed IV for SSL 3.0 and TLS 1.0 and null for TLS
     * 1.2, whose records carry their own IV.
     */
    private static RecordCipher cipher(ProtocolVersion v, IvParameterSpec iv, boolean encrypt) throws Exception {
        CipherSuite.BulkCipher aes = CipherSuite.valueOf("TLS_RSA_WITH_AES_128_CBC_SHA").cipher;
        return RecordCipher.create(v, aes, KEY, iv, new SecureRandom(), encrypt);
    }

    @Test
    void firstCommitClassesLoad() {
        // Class.forName with initialize set to true runs each class's static initializer; the
        // preemptive timeout fails a hanging initializer after 10 seconds instead of blocking the
        // run.
        String[] names = {"AliasKeyManager", "ExtensionType", "PendingQueue", "ProtocolVersion", "RecordCipher",
            "SSLSocketImpl", "SecureChannel", "util.CertPurposeChecker", "util.PathValidationException",
            "util.TrustAnchorPathBuilder"};
        for (String name : names) {
            assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> Class.forName("com.ibm.jsse2." + name, true, getClass().getClassLoader()), name);
        }
    }

    @Test
    void versionsAndExtensions() {
        assertSame(ProtocolVersion.SSL30, ProtocolVersion.fromBytes(3, 0));
        assertSame(ProtocolVersion.TLS12, ProtocolVersion.fromBytes(3, 3));
        // A pair with no named constant still yields a version whose code is major times 256 plus
        // minor: 3 * 256 + 4 = 0x0304.
        assertEquals(0x0304, ProtocolVersion.fromBytes(3, 4).code);
        assertTrue(ProtocolVersion.SSL30.compareTo(ProtocolVersion.TLS10) < 0);
        assertTrue(ProtocolVersion.TLS12.compareTo(ProtocolVersion.TLS11) > 0);
        assertSame(ExtensionType.SIGNATURE_ALGORITHMS, ExtensionType.forValue(13));
        // An unknown extension number yields an object that keeps the number instead of failing.
        assertEquals(999, ExtensionType.forValue(999).value);
    }

    @Test
    void roundTripsAndTampering() throws Exception {
        byte[] data = new byte[20];
        Arrays.fill(data, (byte) 'a');
        for (ProtocolVersion v : new ProtocolVersion[] {ProtocolVersion.TLS10, ProtocolVersion.TLS12}) {
            IvParameterSpec iv = v == ProtocolVersion.TLS10 ? IV : null;
            // Leaves 32 bytes of room past the 20 data bytes for what encryption adds in place;
            // encrypt returns the new length n.
            byte[] buf = Arrays.copyOf(data, data.length + 2 * 16);
            int n = cipher(v, iv, true).encrypt(buf, 0, data.length, (byte) 23);
            // The copies are taken before decrypt, which works in place on buf; one copy is
            // tampered with later and the other feeds the ByteBuffer form.
            byte[] copy = buf.clone();
            ByteBuffer engineSide = ByteBuffer.wrap(buf.clone(), 0, n);
            int m = cipher(v, iv, false).decrypt(buf, 0, n, (byte) 23);
            assertArrayEquals(data, Arrays.copyOf(buf, m));
            // The ByteBuffer form returns the plaintext length and sets the buffer's limit to it,
            // which the next line checks.
            assertEquals(m, cipher(v, iv, false).decrypt(engineSide, (byte) 23), "the ByteBuffer form's length");
            assertArrayEquals(data, Arrays.copyOf(engineSide.array(), engineSide.limit()));
            // In CBC, a bit flipped in the block before the last flips the same bit of the last
            // plaintext block, and n - 17 is the final byte of that earlier block.
            copy[n - 17] ^= 1; // flips the last plaintext byte: the pad length
            assertThrows(BadPaddingException.class, () -> cipher(v, iv, false).decrypt(copy, 0, n, (byte) 23));
        }
    }

    @Test
    void releaseRemovesTokenKeyAfterBrokenRecord() throws Exception {
        // A one-element array lets the anonymous class record the call through a captured final
        // reference.
        boolean[] removed = {false};
        P11Key tokenKey = new P11Key() {
            public String getAlgorithm() { return "AES"; }
            public String getFormat() { return "RAW"; }
            public byte[] getEncoded() { return new byte[16]; }
            public void rm() { removed[0] = true; }
        };
        // A decrypt-only cipher on the token key, for TLS 1.2 with no IV passed.
        RecordCipher c = RecordCipher.create(ProtocolVersion.TLS12,
            CipherSuite.valueOf("TLS_RSA_WITH_AES_128_CBC_SHA").cipher, tokenKey, null, new SecureRandom(), false);
        assertThrows(RuntimeException.class, () -> c.decrypt(new byte[20], 0, 20, (byte) 23)); // not whole blocks
        // release must still remove the token key after decrypt has thrown.
        c.release();
        assertTrue(removed[0]);
    }

    @Test
    void ssl30PaddingRule() throws Exception {
        byte[] plain = new byte[32];
        Arrays.fill(plain, 14, 32, (byte) 17); // 17 pad bytes, then a pad length of 17
        Cipher raw = Cipher.getInstance("AES/CBC/NoPadding");
        raw.init(Cipher.ENCRYPT_MODE, KEY, IV);
        // NoPadding encrypts the block-aligned plaintext as it stands, so the padding inside is
        // exactly what decrypt will check.
        byte[] record = raw.doFinal(plain);
        // SSL 3.0 requires the pad length to be less than the 16-byte block, so 17 is refused.
        assertThrows(BadPaddingException.class,
                () -> cipher(ProtocolVersion.SSL30, IV, false).decrypt(record.clone(), 0, 32, (byte) 23));
        // TLS 1.0 accepts the record because all the pad bytes equal the length: 32 - 17 - 1 = 14
        // content bytes remain.
        assertEquals(14, cipher(ProtocolVersion.TLS10, IV, false).decrypt(record.clone(), 0, 32, (byte) 23));
    }

    @Test
    void recordsRoundTripWithMac() throws Exception {
        CipherSuite suite = CipherSuite.valueOf("TLS_RSA_WITH_AES_128_CBC_SHA");
        // One MAC key for sender and receiver, 20 bytes to match the suite's SHA-1 MAC.
        byte[] macKey = new byte[20];
        for (ProtocolVersion v : new ProtocolVersion[] {ProtocolVersion.SSL30, ProtocolVersion.TLS10, ProtocolVersion.TLS12}) {
            IvParameterSpec iv = v == ProtocolVersion.TLS12 ? null : IV;
            // Decryption comes before the MAC check because the MAC travels encrypted with the
            // data.
            InputRecord in = read(v, macKey, cipher(v, iv, true), false);
            in.decrypt(cipher(v, iv, false));
            assertTrue(in.checkMac(new CipherSpec(v, suite, macKey)), v.code + "");
            // After decryption and the MAC check, available counts only the 5 bytes of hello, not
            // the MAC.
            byte[] data = new byte[in.available()];
            in.read(data, 0, data.length);
            assertEquals("hello", new String(data, "US-ASCII"));
        }
        // With the null cipher the last byte on the wire is the last MAC byte, so flipping it must
        // fail the check.
        InputRecord flipped = read(ProtocolVersion.TLS10, macKey, RecordCipher.NULL_CIPHER, true);
        assertFalse(flipped.checkMac(new CipherSpec(ProtocolVersion.TLS10, suite, macKey)));
    }

    /** "hello" sent by an OutputRecord with MAC and cipher, read back by an InputRecord; the last byte flipped if asked. */
    private static InputRecord read(ProtocolVersion v, byte[] macKey, RecordCipher cipher, boolean flip) throws Exception {
        OutputRecord out = new OutputRecord((byte) 23);
        out.setVersion(v);
        out.write("hello".getBytes("US-ASCII"), 0, 5);
        // The MAC is added before encryption, so it is encrypted along with the data.
        out.addMac(new CipherSpec(v, CipherSuite.valueOf("TLS_RSA_WITH_AES_128_CBC_SHA"), macKey));
        out.encrypt(cipher);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // send writes the header and body to the stream, which gives the bytes as they would cross
        // the wire.
        out.send(wire);
        byte[] bytes = wire.toByteArray();
        if (flip)
            bytes[bytes.length - 1] ^= 1;
        InputRecord in = new InputRecord();
        // Parses one record, header and body, from the bytes; decryption is left to the caller.
        in.readFrom(new ByteArrayInputStream(bytes), null);
        return in;
    }
}
