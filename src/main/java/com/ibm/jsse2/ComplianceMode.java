package com.ibm.jsse2;

/**
 * Compliance modes switched on by system properties, read at each call.
 */
final class ComplianceMode {

    /** 1 when SP 800-131 strict mode is on, else 0. */
    static int getSp800131Mode() {
        return "strict".equals(System.getProperty("aliastls.sp800131")) ? 1 : 0;
    }

    /** 1 for Suite B 128, 2 for Suite B 192, else 0. */
    static int getSuiteBMode() {
        String mode = System.getProperty("aliastls.suiteB");
        if ("128".equals(mode))
            return 1;
        if ("192".equals(mode))
            return 2;
        return 0;
    }
}
