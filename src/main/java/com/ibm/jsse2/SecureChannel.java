/*
 * Instances created as exactly SecureChannel forward their record handling, status, dump, key
 * material and principal queries to a delegate. The delegate is built reflectively from an
 * implementation class that is resolved once when this class is initialized. Either
 * argument-taking constructor passes its arguments on to the matching initialize call, which
 * reaches the delegate. Subclass instances get no delegate, so their initialize calls do nothing
 * and those constructors throw instead.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

public class SecureChannel extends BaseEngine {
    private static final String implName = decodeString("");
    /**
     * The lookup runs inside doPrivileged, so it is checked against this class's permissions
     * rather than the caller's. forName with a null loader searches the bootstrap class loader and
     * initializes the class. If the class is not found, implClass stays null.
     */
    private static final Class<?> implClass = AccessController.doPrivileged(new PrivilegedAction<Class<?>>() {
        private final String name = decodeClassName("");
        @Override
        public Class<?> run() {
            try {
                return Class.forName(name, true, null);
            } catch (ClassNotFoundException notFound) {}
            return null;
        }
    });

    /**
     * Field initializers run before constructor bodies, so delegate is already set when either
     * constructor tests it.
     */
    private final SecureChannel delegate = newDelegate();

    private SecureChannel newDelegate() {
        // The implementation object is itself a SecureChannel of another class, so it gets a null
        // delegate. This keeps its own creation from building a further delegate without end.
        if (getClass() != SecureChannel.class)
            return null;
        try {
            // newInstance runs the public no-argument constructor. Its checked reflective failures
            // are rethrown below as unchecked AssertionErrors.
            return (SecureChannel) implClass.newInstance();
        } catch (InstantiationException e) {
            throw new AssertionError(e);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public SecureChannel() {
    }

    /**
     * With no delegate, which is the case for any subclass instance, this constructor fails with
     * IllegalStateException carrying the message constant.
     */
    public SecureChannel(String peerHostname, boolean doClientAuth, AccessControlContext context, ProtocolVersion tlsVersion,
            SecureRandom rand) throws IOException {
        if (delegate != null)
            initialize(peerHostname, doClientAuth, context, tlsVersion, rand);
        else
            throw new IllegalStateException(message);
    }

    public SecureChannel(ProtocolVersion minVersion, ProtocolVersion maxVersion, SecureRandom random, SecurityParams params,
            SecretKey[] keys) throws IOException {
        if (delegate != null)
            initialize(minVersion, maxVersion, random, params, keys);
        else
            throw new IllegalStateException(message);
    }

    @Override
    int getBlockSize() {
        // This value is fixed here and is not taken from the delegate.
        return 16;
    }

    @Override
    public int getStatus() {
        return delegate.getStatus();
    }

    @Override
    public void handleRecord(OutputRecord2 record) throws IOException {
        delegate.handleRecord(record);
    }

    @Override
    public void handleRecord(InputRecord2 record) throws IOException {
        delegate.handleRecord(record);
    }

    @Override
    public void dump(PrintStream out) throws IOException {
        delegate.dump(out);
    }

    /**
     * For a subclass instance the delegate is null, so this call does nothing.
     */
    public void initialize(String peerHostname, boolean doClientAuth, AccessControlContext context, ProtocolVersion pv,
            SecureRandom random) throws IOException {
        if (delegate != null)
            delegate.initialize(peerHostname, doClientAuth, context, pv, random);
    }

    public void initialize(ProtocolVersion minVersion, ProtocolVersion maxVersion, SecureRandom random, SecurityParams params,
            SecretKey[] keys) throws IOException {
        if (delegate != null)
            delegate.initialize(minVersion, maxVersion, random, params, keys);
    }

    public byte[] getKeyMaterial() {
        return delegate.getKeyMaterial();
    }

    public Principal getLocalPrincipal() {
        return delegate.getLocalPrincipal();
    }

    public Principal getPeerPrincipal() {
        return delegate.getPeerPrincipal();
    }

    private static final String message;
    static {
        message = decodeString("");
    }

    /*
     * Deobfuscates a string constant of this class: XORs each character with a key cycling over five values.
     */
    private static String decodeString(String encString) {
        // toCharArray works on a copy, so the input string is left unchanged. The key comes from
        // the index modulo 5: for example, index 6 gives 6 % 5 = 1 and uses key 29.
        char[] encdstring = encString.toCharArray();
        int keyindex = 0;
        while (keyindex < encdstring.length) {
            int key;
            switch (keyindex % 5) {
            case 0:
                key = 60;
                break;
            case 1:
                key = 29;
                break;
            case 2:
                key = 17;
                break;
            case 3:
                key = 39;
                break;
            default:
                key = 28;
                break;
            }
            encdstring[keyindex] = (char) (encdstring[keyindex] ^ key);
            keyindex++;
        }
        // intern returns the canonical pooled instance of the result.
        return new String(encdstring).intern();
    }

    /*
     * Deobfuscates the name of the implementation class, with its own five XOR keys.
     */
    private static String decodeClassName(String encString) {
        // Same scheme as decodeString, but with its own keys: for example, index 7 gives 7 % 5 = 2
        // and uses key 2.
        char[] encdstring = encString.toCharArray();
        int keyindex = 0;
        while (keyindex < encdstring.length) {
            int key;
            switch (keyindex % 5) {
            case 0:
                key = 32;
                break;
            case 1:
                key = 118;
                break;
            case 2:
                key = 2;
                break;
            case 3:
                key = 32;
                break;
            default:
                key = 95;
                break;
            }
            encdstring[keyindex] = (char) (encdstring[keyindex] ^ key);
            keyindex++;
        }
        return new String(encdstring).intern();
    }
}
