package com.ibm.jsse2;

import java.util.Locale;

/**
 * Debug output, switched on by the javax.net.debug system property.
 */
final class Debug {

    private static final String options = System.getProperty("javax.net.debug");

    private Debug() {
    }

    /** Returns a debug instance when debugging is on, else null. */
    static Debug getInstance(String option) {
        return options == null ? null : new Debug();
    }

    static boolean isOn(String option) {
        if (options == null)
            return false;
        String value = options.toLowerCase(Locale.ENGLISH);
        return value.contains("all") || value.contains(option.toLowerCase(Locale.ENGLISH));
    }

    void println(String message) {
        System.out.println(Thread.currentThread().getName() + ", " + message);
    }
}
