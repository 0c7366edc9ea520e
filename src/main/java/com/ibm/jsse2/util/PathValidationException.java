/*
 * Defines a certificate exception that can carry, besides its message, an error-type tag and the
 * certificate the failure concerns. The seven tag constants are filled once by the static
 * initializer, and callers compare getType() against them. Constructors either use the type itself
 * as the detail message, cast to String, or take a separate message. Variants with a Throwable
 * attach it through initCause after the main constructor has run.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class PathValidationException extends CertificateException {

    /**
     * Fixed so the serialized form of this exception stays compatible across builds.
     */
    private static final long serialVersionUID = -2752173582448460967L;

    /**
     * Declared as Object but assigned an interned String by the static initializer; the type-only
     * constructors depend on that, because they cast the type to String.
     */
    public static final Object ERROR_TYPE_0;

    public static final Object ERROR_TYPE_1;

    public static final Object ERROR_TYPE_2;

    public static final Object ERROR_TYPE_3;

    public static final Object ERROR_TYPE_4;

    public static final Object ERROR_TYPE_5;

    public static final Object ERROR_TYPE_6;
    static {
        // Decodes the obfuscated type constants.
        String[] strs = new String[7];
        String str = "";
        {
            // Holds the slot filled on the previous pass; starting at -1 sends the first pass to
            // the default branch, which fills slot 0.
            int i = -1;
            char[] eChs;
            l1: while (true) {
                eChs = str.toCharArray();
                int cs = 0;
                // Each character is XORed with one of five keys, chosen by its position mod 5; for
                // example, positions 0, 5 and 10 share the first key.
                while (cs < eChs.length) {
                    switch (cs % 5) {
                        case 0:
                            eChs[cs] ^= 118;
                            break;
                        case 1:
                            eChs[cs] ^= 17;
                            break;
                        case 2:
                            eChs[cs] ^= 25;
                            break;
                        case 3:
                            eChs[cs] ^= 116;
                            break;
                        default:
                            eChs[cs] ^= 17;
                            break;
                    }
                    ++cs;
                }
                // Interning makes each constant the canonical String instance for its text.
                str = new String(eChs).intern();
                // Each pass stores the result in the next slot, resets str and loops again; the
                // case after slot 5 stores slot 6 and leaves the outer loop.
                switch (i) {
                    default:
                        strs[0] = str;
                        i = 0;
                        str = "";
                        continue l1;
                    case 0:
                        strs[1] = str;
                        i = 1;
                        str = "";
                        continue l1;
                    case 1:
                        strs[2] = str;
                        i = 2;
                        str = "";
                        continue l1;
                    case 2:
                        strs[3] = str;
                        i = 3;
                        str = "";
                        continue l1;
                    case 3:
                        strs[4] = str;
                        i = 4;
                        str = "";
                        continue l1;
                    case 4:
                        strs[5] = str;
                        i = 5;
                        str = "";
                        continue l1;
                    case 5:
                        strs[6] = str;
                        break l1;
                }
            }
        }
        ERROR_TYPE_0 = strs[0];
        ERROR_TYPE_1 = strs[1];
        ERROR_TYPE_2 = strs[2];
        ERROR_TYPE_3 = strs[3];
        ERROR_TYPE_4 = strs[4];
        ERROR_TYPE_5 = strs[5];
        ERROR_TYPE_6 = strs[6];
    }

    /**
     * Stays null when the exception is built from the message-only constructors.
     */
    private Object type;
    private X509Certificate cert;

    public PathValidationException(final String message) {
        super(message);
    }

    /**
     * Throwable allows a cause to be set only once, so initCause works here because super(message)
     * sets no cause.
     */
    public PathValidationException(final String message, Throwable cause) {
        super(message);
        initCause(cause);
    }

    public PathValidationException(final Object type) {
        this(type, null);
    }

    public PathValidationException(final Object type,
            final X509Certificate cert) {
        // The type doubles as the detail message; a type that is not a String makes this cast
        // throw ClassCastException.
        super((String) type);

        this.type = type;
        this.cert = cert;
    }

    public PathValidationException(final Object type,
            final X509Certificate cert, final Throwable cause) {
        this(type, cert);
        initCause(cause);
    }

    /**
     * Keeps the message separate from the type, so here the type can be any object without being
     * cast.
     */
    public PathValidationException(final String message,
            final Object type, final X509Certificate cert) {
        super(message);

        this.type = type;
        this.cert = cert;
    }

    public PathValidationException(final String message,
            final Object type, final X509Certificate cert,
            final Throwable cause) {
        this(message, type, cert);
        initCause(cause);
    }

    /**
     * Returns null unless a type-taking constructor was used.
     */
    public Object getType() {
        return type;
    }

    /**
     * Returns null when no certificate was supplied.
     */
    public X509Certificate getCert() {
        return cert;
    }
}
