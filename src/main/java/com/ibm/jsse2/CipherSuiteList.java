/*
 * Holds an unmodifiable, duplicate-free, order-preserving list of suites, built from suite objects
 * or from names. Two shared lists are built lazily together: the supported list holds every suite
 * available in this runtime, and the default list holds those without the NULL cipher.
 * forCompatibility and forRenegotiation return new lists with the signalling suite added at the
 * end or removed.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * An immutable, ordered list of cipher suites.
 */
final class CipherSuiteList {

    private static CipherSuiteList defaultList;
    private static CipherSuiteList supportedList;

    private final List<CipherSuite> suites;

    CipherSuiteList(Collection<CipherSuite> suites) {
        // LinkedHashSet drops repeats but keeps the first occurrence's position, so [A, B, A]
        // becomes [A, B].
        this.suites = Collections.unmodifiableList(new ArrayList<>(new LinkedHashSet<>(suites)));
    }

    CipherSuiteList(String[] names) {
        if (names == null) {
            throw new IllegalArgumentException("Cipher suites may not be null");
        }
        List<CipherSuite> list = new ArrayList<>(names.length);
        for (String name : names) {
            CipherSuite suite = CipherSuite.valueOf(name);
            // Every name must be known and runnable; a single unavailable suite rejects the whole
            // array.
            if (!suite.isAvailable()) {
                throw new IllegalArgumentException("Cannot support " + name + " with this JDK");
            }
            list.add(suite);
        }
        this.suites = Collections.unmodifiableList(new ArrayList<>(new LinkedHashSet<>(list)));
    }

    static synchronized void initialize() {
        // supportedList serves as the initialised flag; both lists are set within the same
        // synchronized call.
        if (supportedList != null) {
            return;
        }
        List<CipherSuite> enabled = new ArrayList<>();
        List<CipherSuite> supported = new ArrayList<>();
        for (CipherSuite suite : CipherSuite.ALL) {
            if (!suite.isAvailable()) {
                continue;
            }
            supported.add(suite);
            // The signalling suite uses BULK_NULL, so it is supported but not enabled by default.
            if (suite.cipher != CipherSuite.BULK_NULL) {
                enabled.add(suite);
            }
        }
        defaultList = new CipherSuiteList(enabled);
        supportedList = new CipherSuiteList(supported);
    }

    static synchronized CipherSuiteList getDefault() {
        initialize();
        return defaultList;
    }

    static synchronized CipherSuiteList getSupported() {
        initialize();
        return supportedList;
    }

    // The list with the signalling suite at its end, for an initial client hello
    CipherSuiteList forCompatibility() {
        if (contains(CipherSuite.RENEGOTIATION_SUITE)) {
            // Already present, so a new list with the same order is returned unchanged.
            return new CipherSuiteList(suites);
        }
        List<CipherSuite> list = new ArrayList<>(suites);
        list.add(CipherSuite.RENEGOTIATION_SUITE);
        return new CipherSuiteList(list);
    }

    CipherSuiteList forRenegotiation() {
        List<CipherSuite> list = new ArrayList<>(suites);
        // remove(Object) drops only one occurrence, which is enough because the list holds no
        // duplicates.
        list.remove(CipherSuite.RENEGOTIATION_SUITE);
        return new CipherSuiteList(list);
    }

    boolean contains(CipherSuite suite) {
        return suites.contains(suite);
    }

    Collection<CipherSuite> collection() {
        return suites;
    }

    String[] toStringArray() {
        String[] names = new String[suites.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = suites.get(i).name;
        }
        return names;
    }
}
