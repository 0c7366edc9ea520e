/*
 * Checks the list types that name cipher suites and protocol versions, and how alert codes map to
 * SSL exceptions. Suite lists reject unknown or null names, gain and lose the renegotiation
 * signalling suite through forCompatibility and forRenegotiation, and differ between the default
 * and supported sets. Protocol lists carry a min and a max version. AlertException picks an
 * exception class and message from an alert code and an optional cause.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

class ListsTest {

    @Test
    void suiteLists() {
        assertThrows(IllegalArgumentException.class, () -> new CipherSuiteList(new String[] {"TLS_NO_SUCH_SUITE"}));
        // A null array is refused with the same exception as an unknown name.
        assertThrows(IllegalArgumentException.class, () -> new CipherSuiteList((String[]) null));
        CipherSuiteList list = new CipherSuiteList(new String[] {"TLS_RSA_WITH_AES_128_CBC_SHA"});
        // forCompatibility appends the renegotiation signalling suite after the listed ones and
        // leaves the original list without it.
        CipherSuiteList compat = list.forCompatibility();
        assertArrayEquals(new String[] {"TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_EMPTY_RENEGOTIATION_INFO_SCSV"},
                compat.toStringArray());
        assertFalse(list.contains(CipherSuite.RENEGOTIATION_SUITE));
        // forRenegotiation removes that suite again, which gives back the original list.
        assertArrayEquals(list.toStringArray(), compat.forRenegotiation().toStringArray());
        CipherSuiteList def = CipherSuiteList.getDefault();
        // The default list leaves out both the signalling suite and a null-cipher suite that the
        // supported list still has.
        assertFalse(def.contains(CipherSuite.RENEGOTIATION_SUITE) || def.contains(CipherSuite.SSL_RSA_WITH_NULL_MD5));
        assertTrue(CipherSuiteList.getSupported().contains(CipherSuite.SSL_RSA_WITH_NULL_MD5));
    }

    @Test
    void protocolLists() {
        // The default spans TLS 1.0 to TLS 1.2.
        ProtocolList def = ProtocolList.getDefault(true);
        assertSame(ProtocolVersion.TLS10, def.min);
        assertSame(ProtocolVersion.TLS12, def.max);
        assertFalse(def.contains(ProtocolVersion.SSL30));
        // isDefault compares versions regardless of their order.
        assertTrue(ProtocolList.isDefault(
                new ProtocolList(ProtocolVersion.TLS12, ProtocolVersion.TLS10, ProtocolVersion.TLS11)));
        assertFalse(ProtocolList.isDefault(ProtocolList.getSupported()));
        ProtocolList named = new ProtocolList(new String[] {""});
        assertSame(ProtocolVersion.SSL30, named.min);
        assertSame(ProtocolVersion.SSL30, named.max);
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] {"TLSv9"}));
    }

    @Test
    void alertExceptionClass() {
        assertInstanceOf(SSLHandshakeException.class, AlertException.fromAlert((byte) 40, "failed"));
        assertFalse(AlertException.fromAlert((byte) 0, "closed") instanceof SSLHandshakeException);
        Exception cause = new Exception("cause");
        // With a cause, the message and the cause come from it and the class is not the handshake
        // one; with no cause, the message falls back to the alert's name, unexpected_message for
        // code 10.
        SSLException e = AlertException.toSSLException((byte) 10, cause, null);
        assertFalse(e instanceof SSLHandshakeException);
        assertEquals("cause", e.getMessage());
        assertSame(cause, e.getCause());
        assertEquals("unexpected_message", AlertException.toSSLException((byte) 10, null, null).getMessage());
    }
}
