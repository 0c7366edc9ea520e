/*
 * Matches EC parameters against three named curves that are resolved once from the JCE when the
 * class loads. A spec matches when its curve, generator and order equal those of a known curve,
 * and the curve's index plus 23 gives the id.
 */
package com.ibm.jsse2;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * Maps EC domain parameters to TLS named-curve ids.
 */
public final class CurveUtil {

    private static final String[] names = { "secp256r1", "secp384r1", "secp521r1" };
    private static final ECParameterSpec[] specs = new ECParameterSpec[names.length];
    static {
        for (int i = 0; i < names.length; i++) {
            try {
                AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
                params.init(new ECGenParameterSpec(names[i]));
                specs[i] = params.getParameterSpec(ECParameterSpec.class);
            } catch (GeneralSecurityException e) {
                // Curve not available in this JDK: never matched.
            }
        }
    }

    /** Returns 23 (P-256), 24 (P-384), 25 (P-521), or -1 for any other curve. */
    public static int getNamedCurveId(ECParameterSpec spec) {
        // A null spec skips the loop and yields -1; a curve that failed to resolve leaves a null
        // entry that never matches.
        for (int i = 0; spec != null && i < specs.length; i++) {
            ECParameterSpec s = specs[i];
            if (s != null && s.getCurve().equals(spec.getCurve()) && s.getGenerator().equals(spec.getGenerator())
                    && s.getOrder().equals(spec.getOrder()))
                return 23 + i;
        }
        return -1;
    }
}
