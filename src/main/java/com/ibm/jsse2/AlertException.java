/*
 * Maps one-byte alert descriptions to names and to exceptions, choosing SSLHandshakeException for
 * the descriptions tied to negotiation and certificates and SSLException for the rest.
 * toSSLException supplies a message when none is given and chains the cause.
 */
package com.ibm.jsse2;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * Alert names and the exceptions that alerts turn into.
 */
final class AlertException {

    /**
     * Private constructor: the class only offers static helpers.
     */
    private AlertException() {
    }

    static String alertDescription(byte description) {
        switch (description) {
        case 0: return "close_notify";
        case 10: return "unexpected_message";
        case 20: return "bad_record_mac";
        case 21: return "decryption_failed";
        case 22: return "record_overflow";
        case 30: return "decompression_failure";
        case 40: return "handshake_failure";
        case 41: return "no_certificate";
        case 42: return "bad_certificate";
        case 43: return "unsupported_certificate";
        case 44: return "certificate_revoked";
        case 45: return "certificate_expired";
        case 46: return "certificate_unknown";
        case 47: return "illegal_parameter";
        case 48: return "unknown_ca";
        case 49: return "access_denied";
        case 50: return "decode_error";
        case 51: return "decrypt_error";
        case 60: return "export_restriction";
        case 70: return "protocol_version";
        case 71: return "insufficient_security";
        case 80: return "internal_error";
        case 90: return "user_canceled";
        case 100: return "no_renegotiation";
        case 110: return "unsupported_extension";
        // Unlisted values are shown unsigned, so a byte of -1 prints as 255 rather than a negative
        // number.
        default: return "<UNKNOWN ALERT: " + (description & 0xFF) + ">";
        }
    }

    /**
     * Only the listed descriptions count; 47 and 50, for example, map to a plain SSLException even
     * when raised during a handshake.
     */
    private static boolean isHandshakeAlert(byte description) {
        switch (description) {
        case 40: case 41: case 42: case 43: case 44: case 45: case 46:
        case 48: case 49: case 51: case 70: case 71: case 100: case 110:
            return true;
        default:
            return false;
        }
    }

    static SSLException fromAlert(byte description, String message) {
        return isHandshakeAlert(description) ? new SSLHandshakeException(message) : new SSLException(message);
    }

    static SSLException toSSLException(byte description, Throwable cause, String message) {
        // an empty message tells nothing (first-commit messages are hidden)
        if (message == null || message.isEmpty()) {
            // Fallback order is the cause's message if it has one, else the alert name, so
            // description 40 with no cause gives "handshake_failure".
            message = cause != null && cause.getMessage() != null ? cause.getMessage() : alertDescription(description);
        }
        SSLException e = fromAlert(description, message);
        if (cause != null) {
            // initCause runs once on a freshly built exception, so no cause has been set before.
            e.initCause(cause);
        }
        return e;
    }
}
