/*
 * Keeps protocol versions sorted, with duplicates removed, in a TreeSet-built array, so min and
 * max are its first and last entries. The three static lists are built by range from consecutive
 * versions, and callers can also build lists from names or another list. Membership is tested by
 * version code, and names come from each version's toString.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * An immutable set of protocol versions, lowest first.
 */
final class ProtocolList {

    private static final ProtocolList DEFAULT = range(ProtocolVersion.DEFAULT, ProtocolVersion.MAX_SUPPORTED);
    private static final ProtocolList DEFAULT_SERVER =
            range(ProtocolVersion.DEFAULT_SERVER, ProtocolVersion.MAX_SUPPORTED);
    private static final ProtocolList SUPPORTED = range(ProtocolVersion.MIN_SUPPORTED, ProtocolVersion.MAX_SUPPORTED);

    private final ProtocolVersion[] versions;
    final ProtocolVersion min;
    final ProtocolVersion max;

    ProtocolList(ProtocolVersion... versions) {
        // An empty list is rejected so that min and max always exist.
        if (versions.length == 0) {
            throw new IllegalArgumentException("No protocols");
        }
        // TreeSet orders by ProtocolVersion's natural ordering and drops entries that compare
        // equal.
        this.versions = new TreeSet<>(Arrays.asList(versions)).toArray(new ProtocolVersion[0]);
        this.min = this.versions[0];
        this.max = this.versions[this.versions.length - 1];
    }

    ProtocolList(ProtocolList list) {
        this(list.versions);
    }

    ProtocolList(String[] names) {
        this(fromNames(names));
    }

    private static ProtocolVersion[] fromNames(String[] names) {
        if (names == null) {
            throw new IllegalArgumentException("Protocols may not be null");
        }
        ProtocolVersion[] versions = new ProtocolVersion[names.length];
        for (int i = 0; i < names.length; i++) {
            versions[i] = ProtocolVersion.fromName(names[i]);
        }
        return versions;
    }

    private static ProtocolList range(ProtocolVersion min, ProtocolVersion max) {
        // The count comes from the codes; codes two apart give three versions. Each version is
        // formed by adding i to the minor byte under the same major byte.
        ProtocolVersion[] versions = new ProtocolVersion[max.code - min.code + 1];
        for (int i = 0; i < versions.length; i++) {
            versions[i] = ProtocolVersion.fromBytes(min.majorByte, min.minorByte + i);
        }
        return new ProtocolList(versions);
    }

    static ProtocolList getDefault(boolean server) {
        return server ? DEFAULT_SERVER : DEFAULT;
    }

    static boolean isDefault(ProtocolList list) {
        // Compares contents with either default list, not identity.
        return Arrays.equals(list.versions, DEFAULT.versions) || Arrays.equals(list.versions, DEFAULT_SERVER.versions);
    }

    static ProtocolList getSupported() {
        return SUPPORTED;
    }

    boolean contains(ProtocolVersion version) {
        for (ProtocolVersion v : versions) {
            if (v.code == version.code) {
                return true;
            }
        }
        return false;
    }

    String[] toStringArray() {
        String[] names = new String[versions.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = versions[i].toString();
        }
        return names;
    }
}
