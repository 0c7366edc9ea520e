/*
 * Builds and validates X.509 certificate chains with PKIX against a fixed set of trusted
 * certificates. The collection constructor turns each certificate into a trust anchor and disables
 * revocation checking. The parameters constructor takes the caller's PKIXBuilderParameters as they
 * are. Both finish in initialize(), which indexes the trusted certificates by subject, creates the
 * CertificateFactory and derives the strict flag from the inherited validation mode. buildChain is
 * the entry point: it returns early when the chain contains a trusted certificate or its last
 * certificate's issuer is trusted; otherwise strict mode rejects the chain and non-strict mode
 * runs a PKIX path build. Every validation or build works on a clone of the shared parameters.
 */
package com.ibm.jsse2.util;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * A path builder that accepts a set of trust anchors directly and builds or
 * validates certificate chains against them.
 */
public final class TrustAnchorPathBuilder extends PathBuilderBase {
    private static final boolean ENABLED = true;

    /**
     * A Set passed to the collection constructor is used as is, not copied.
     */
    private final Set<X509Certificate> trustedCerts;

    /**
     * Stays -1 until validatePath first runs; after that it holds the length of the last path
     * handed to the validator, whether or not validation passed.
     */
    private int lastPathLength = -1;

    /**
     * Holds one certificate per subject; when two trusted certificates share a subject, the one
     * iterated later wins.
     */
    private Map<X500Principal, X509Certificate> certsBySubject;

    private CertificateFactory certFactory;

    /**
     * Selects two behaviours: real signature checks in isSignedBy, and rejection instead of path
     * building in buildChain.
     */
    private boolean strict = false;

    /**
     * Acts as a template: per-call work clones it, so trust anchors, date and target constraints
     * set during a call never leak into it.
     */
    private final PKIXBuilderParameters params;

    private static final String[] strings;
    static {
        // Decodes the obfuscated string constants.
        String[] strs = new String[13];
        String str = "";
        {
            // Slot index of the previous pass; -1 routes the first result to slot 0 via the
            // default branch.
            int i = -1;
            char[] eChs;
            l1: while (true) {
                eChs = str.toCharArray();
                int cs = 0;
                while (cs < eChs.length) {
                    // XOR key chosen by character position mod 5.
                    switch (cs % 5) {
                        case 0:
                            eChs[cs] ^= 64;
                            break;
                        case 1:
                            eChs[cs] ^= 73;
                            break;
                        case 2:
                            eChs[cs] ^= 62;
                            break;
                        case 3:
                            eChs[cs] ^= 78;
                            break;
                        default:
                            eChs[cs] ^= 18;
                            break;
                    }
                    ++cs;
                }
                str = new String(eChs).intern();
                // The case for index 10 uses a plain break, which leaves only the switch; the
                // enclosing while(true) still runs the pass that fills slot 12.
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
                        i = 6;
                        str = "";
                        continue l1;
                    case 6:
                        strs[7] = str;
                        i = 7;
                        str = "";
                        continue l1;
                    case 7:
                        strs[8] = str;
                        i = 8;
                        str = "";
                        continue l1;
                    case 8:
                        strs[9] = str;
                        i = 9;
                        str = "";
                        continue l1;
                    case 9:
                        strs[10] = str;
                        i = 10;
                        str = "";
                        continue l1;
                    case 10:
                        strs[11] = str;
                        i = 11;
                        str = "";
                        break;
                    case 11:
                        strs[12] = str;
                        break l1;
                }
            }
            strings = strs;
        }
    }

    /**
     * Each certificate becomes an anchor with no name constraints. PKIXBuilderParameters rejects
     * an empty anchor set with InvalidAlgorithmParameterException, which is rethrown unchecked.
     */
    TrustAnchorPathBuilder(final String tokenLabel,
            final Collection<X509Certificate> certs) {
        super(strings[1], tokenLabel);

        if (certs instanceof Set) {
            trustedCerts = (Set<X509Certificate>) certs;
        } else {
            trustedCerts = new HashSet<X509Certificate>(certs);
        }

        Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
        for (final X509Certificate cert : certs) {
            trustAnchors.add(new TrustAnchor(cert, null));
        }
        try {
            params = new PKIXBuilderParameters(trustAnchors, null);
        }
        catch (final InvalidAlgorithmParameterException e) {
            throw new RuntimeException(strings[12] + e.toString(), e);
        }

        // Applied only on this path; the parameters constructor keeps the caller's revocation
        // setting.
        disableRevocation(tokenLabel);

        initialize();
    }

    /**
     * The caller's parameters are stored without copying. Only anchors that hold a certificate
     * reach trustedCerts, so anchors given by name and key alone take part in PKIX runs but not in
     * the shortcuts of buildChain.
     */
    TrustAnchorPathBuilder(final String tokenLabel,
            final PKIXBuilderParameters params) {
        super(strings[1], tokenLabel);

        this.trustedCerts = new HashSet<X509Certificate>();
        for (final TrustAnchor anchor : params.getTrustAnchors()) {
            final X509Certificate trustedCert = anchor.getTrustedCert();
            if (trustedCert != null) {
                trustedCerts.add(trustedCert);
            }
        }

        this.params = params;

        initialize();
    }

    /**
     * Must run after trustedCerts is set, since the subject index is built from it.
     */
    private void initialize() {
        certsBySubject = new HashMap<X500Principal, X509Certificate>();
        for (final X509Certificate cert : trustedCerts) {
            certsBySubject.put(cert.getSubjectX500Principal(), cert);
        }

        try {
            certFactory = CertificateFactory.getInstance(strings[9],
                    strings[8]);
        }
        catch (final CertificateException e) {
            throw new RuntimeException(strings[7], e);
        }
        catch (final NoSuchProviderException e) {
            throw new RuntimeException(strings[6], e);
        }

        // Compares the inherited validation mode once; later mode changes do not update strict.
        strict = validationMode.equals(strings[10]);
    }

    /**
     * Get the trusted certificates associated with this PathBuilder.
     *
     * As supplied at the constructor for
     * {@link #TrustAnchorPathBuilder(String, Collection)} or extracted from the
     * parameters supplied to
     * {@link #TrustAnchorPathBuilder(String, PKIXBuilderParameters)}.
     */
    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        return trustedCerts;
    }

    public int getLastPathLength() {
        return lastPathLength;
    }

    private void disableRevocation(final String tokenLabel) {
        params.setRevocationEnabled(false);
    }

    public PKIXBuilderParameters getParameters() {
        return params;
    }

    @Override
    X509Certificate[] buildChain(final X509Certificate[] chain,
            final Collection certs, final Object param)
            throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException(strings[11]);
        }

        // Scans from the leaf. For [leaf, inter, root] with root trusted at i=2, only [leaf,
        // inter] is validated. A trusted leaf at i=0 is returned alone, with no validation.
        for (int i = 0; i < chain.length; ++i) {
            if (trustedCerts.contains(chain[i])) {
                if (i == 0) {
                    return new X509Certificate[] { chain[0] };
                } else {
                    final X509Certificate[] trustedChain = new X509Certificate[i];
                    System.arraycopy(chain, 0, trustedChain, 0, i);
                    return validateChain(trustedChain);
                }
            }
        }

        // The last certificate is issued by a trusted subject and is not self-issued. The whole
        // chain is then validated, and PKIX adds the anchor from the trusted set.
        final X509Certificate lastCert = chain[chain.length - 1];
        final X500Principal lastIssuer = lastCert.getIssuerX500Principal();
        final X500Principal lastSubject = lastCert.getSubjectX500Principal();
        if (certsBySubject.containsKey(lastIssuer) && !lastIssuer.equals(lastSubject)) {
            final X509Certificate lastCA = certsBySubject.get(lastIssuer);
            if (isSignedBy(lastCA, lastCert)) {
                return validateChain(chain);
            }
        }

        // In strict mode the chain's own last certificate becomes the only anchor. For [leaf,
        // inter, x], [leaf, inter] is validated against x, and a failure propagates from
        // validatePath. Whether that succeeds or the chain has one certificate, ERROR_TYPE_0 is
        // thrown, so this branch never returns.
        if (strict) {
            if (chain.length > 1) {
                final X509Certificate[] initialPath = new X509Certificate[chain.length - 1];
                System.arraycopy(chain, 0, initialPath, 0, initialPath.length);

                final PKIXBuilderParameters params = (PKIXBuilderParameters) this.params
                        .clone();
                try {
                    params.setTrustAnchors(Collections.singleton(new TrustAnchor(chain[chain.length - 1], null)));
                }
                catch (final InvalidAlgorithmParameterException e) {
                    throw new CertificateException(e);
                }

                validatePath(initialPath, params);
            }
            throw new PathValidationException(
                    PathValidationException.ERROR_TYPE_0);
        } else {
            // Non-strict mode searches for a path through the supplied and extra certificates to
            // any trusted anchor.
            return buildPath(chain, certs);
        }
    }

    /**
     * Strict mode verifies the signature with the signer's key and treats any exception as "not
     * signed". Non-strict mode accepts on the issuer-name match alone.
     */
    private boolean isSignedBy(final X509Certificate signer,
            final X509Certificate signee) {
        if (strict) {
            try {
                signee.verify(signer.getPublicKey());
                return true;
            }
            catch (final Exception e) {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * A CertPath excludes its anchor, so one extra slot is reserved: a two-certificate path yields
     * an array of three, with the anchor last.
     */
    private static X509Certificate[] pathToArray(final CertPath path,
            final TrustAnchor anchor) throws CertificateException {
        final List<? extends java.security.cert.Certificate> certs = path
                .getCertificates();
        final X509Certificate[] chain = new X509Certificate[certs.size() + 1];
        // The array is larger than the list, so toArray fills the leading slots and leaves the
        // last one for the anchor.
        certs.toArray(chain);
        final X509Certificate trustedCert = anchor.getTrustedCert();
        if (trustedCert == null) {
            // Anchors defined only by name and key cannot be appended as a certificate, so they
            // are rejected.
            throw new PathValidationException(strings[4]);
        }
        chain[chain.length - 1] = trustedCert;
        return chain;
    }

    /**
     * Without a validation date, PKIX checks validity at the current time.
     */
    private void applyDate(final PKIXBuilderParameters params) {
        if (validationDate != null) {
            params.setDate(validationDate);
        }
    }

    private X509Certificate[] validateChain(final X509Certificate[] path)
            throws CertificateException {
        final PKIXBuilderParameters params = (PKIXBuilderParameters) this.params
                .clone();
        return validatePath(path, params);
    }

    private X509Certificate[] validatePath(final X509Certificate[] path,
            final PKIXBuilderParameters params) throws CertificateException {
        try {
            applyDate(params);
            final CertPathValidator certPathValidator = CertPathValidator
                    .getInstance(strings[1], strings[0]);
            final CertPath certPath = certFactory.generateCertPath(Arrays.asList(path));
            // Set before validate runs, so a failing validation still updates it.
            lastPathLength = path.length;
            final PKIXCertPathValidatorResult validationResult = (PKIXCertPathValidatorResult) certPathValidator.validate(certPath, params);
            return pathToArray(certPath, validationResult.getTrustAnchor());
        }
        catch (final GeneralSecurityException e) {
            throw new PathValidationException(strings[5] + e.toString(), e);
        }
    }

    private X509Certificate[] buildPath(final X509Certificate[] chain,
            final Collection<X509Certificate> certs)
            throws CertificateException {
        try {
            PKIXBuilderParameters params = (PKIXBuilderParameters) this.params
                    .clone();
            applyDate(params);
            X509CertSelector selector = new X509CertSelector();
            // Requires the built path to end at exactly the chain's first certificate.
            selector.setCertificate(chain[0]);
            params.setTargetCertConstraints(selector);
            // The store offers the chain plus any extra certificates, so the builder can find
            // intermediates in any order; a null extra collection is skipped.
            Collection<X509Certificate> allCerts = new ArrayList<X509Certificate>();
            allCerts.addAll(Arrays.asList(chain));
            if (certs != null) {
                allCerts.addAll(certs);
            }
            CertStore certStore = CertStore.getInstance(strings[3],

            new CollectionCertStoreParameters(allCerts), strings[0]);
            params.addCertStore(certStore);

            CertPathBuilder builder = CertPathBuilder.getInstance(
                    strings[1], strings[0]);

            // A failed build throws CertPathBuilderException, which the catch below wraps.
            PKIXCertPathBuilderResult buildResult = (PKIXCertPathBuilderResult) builder.build(params);

            CertPath completeChain = buildResult.getCertPath();

            return pathToArray(completeChain, buildResult.getTrustAnchor());
        }
        catch (GeneralSecurityException e) {
            throw new PathValidationException(strings[2]
                    + e.toString(), e);
        }
    }

}
