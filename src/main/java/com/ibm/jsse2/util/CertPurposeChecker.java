/*
 * Checks whether an X.509 certificate may be used for a given role, chosen by the variant string
 * given to `create`. `validate` sends each variant to one check. Each check tests a key-usage bit
 * and the extended key usage, and most also test a `CertificateMatcher` rule. Then each check
 * strips the critical extension OIDs it handles, and `removeSupported` rejects the certificate if
 * any critical OID is left. Failures raise PathValidationException, or CertificateException for
 * unknown variants, unknown purposes and leftover critical extensions.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class CertPurposeChecker
{
	private final String purpose;
	private final String variant;
	private static final String CA_EXTENSION;
	private static final String COMMON_EXTENSION;
	private static final String PURPOSE_EKU_PRIMARY;
	private static final String PURPOSE_EXTENSION;
	private static final String PURPOSE_EKU_TERTIARY;
	private static final String PURPOSE_EKU_SECONDARY;
	private static final String SERVER_EXTENSION;
	private static final String EKU_ANY;
	private static final String CA_EKU;
	private static final String SERVER_EKU;
	private static final String CODE_SIGNING_EKU;
	private static final Collection<String> digitalSignaturePurposes;
	private static final Collection<String> keyEnciphermentPurposes;
	private static final Collection<String> keyAgreementPurposes;
	/**
	 * Indexes into the boolean array from getKeyUsage, matching the X.509 KeyUsage bit order:
	 * digitalSignature 0, keyEncipherment 2, keyAgreement 4.
	 */
	private static final int KEY_USAGE_DIGITAL_SIGNATURE = 0;
	private static final int KEY_USAGE_KEY_ENCIPHERMENT = 2;
	private static final int KEY_USAGE_KEY_AGREEMENT = 4;
	private static final String[] strings = new String[23];
	/**
	 * The named constants are decoded before createStrings fills the message table, and the
	 * purpose lists are built after it.
	 */
	static
	{
		CODE_SIGNING_EKU = decodeString(decodeChars(""));
		EKU_ANY = decodeString(decodeChars(""));
		SERVER_EXTENSION = decodeString(decodeChars(""));
		SERVER_EKU = decodeString(decodeChars(""));
		PURPOSE_EXTENSION = decodeString(decodeChars(""));
		PURPOSE_EKU_PRIMARY = decodeString(decodeChars(""));
		COMMON_EXTENSION = decodeString(decodeChars(""));
		CA_EXTENSION = decodeString(decodeChars(""));
		PURPOSE_EKU_TERTIARY = decodeString(decodeChars(""));
		PURPOSE_EKU_SECONDARY = decodeString(decodeChars(""));
		CA_EKU = decodeString(decodeChars(""));
		createStrings();
		digitalSignaturePurposes = Arrays.asList( new String[] {
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars(""))
		});
		keyEnciphermentPurposes = Arrays.asList( new String[] {
			decodeString(decodeChars(""))
		});
		keyAgreementPurposes = Arrays.asList( new String[] {
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars(""))
		});
	}
	
	private CertPurposeChecker( String purpose, String variant)
	{
		this.purpose = purpose;
		this.variant = variant;
	}

	static CertPurposeChecker create( String purpose, String variant){
		return new CertPurposeChecker( purpose, variant);
	}

	/**
	 * Variant strings[22] accepts any certificate without checks. Variants 16, 5 and 21 all run
	 * checkServer, though variant 5 skips part of it. opts is used only by the purpose check and
	 * must then be a String, or the cast throws ClassCastException.
	 */
	void validate( X509Certificate cert, Object opts) throws CertificateException
	{
		if( variant.equals( strings[22] ) )
			;
		else if( variant.equals( strings[20] ) )
			checkByPurpose( cert, (String)opts);
		else if( variant.equals( strings[18] ) )
			checkCa( cert);
		else if( variant.equals( strings[16] ) )
			checkServer( cert);
		else if( variant.equals( strings[5] ) )
			checkServer( cert); // (same)
		else if( variant.equals( strings[21] ) )
			checkServer( cert);
		else if( variant.equals( strings[19] ) )
			checkCodeSigning( cert);
		else
			throw new CertificateException( strings[17]
			 + variant );
	}

	/**
	 * A certificate with no critical extensions yields an empty set, so the later removals and
	 * emptiness test still work.
	 */
	private Set<String> criticalExtensions( X509Certificate cert){
		final Set<String> oids = cert.getCriticalExtensionOIDs();
		return oids != null ? oids : Collections.<String>emptySet();
	}

	/**
	 * Changes the caller's set. After dropping one more handled OID, any critical extension still
	 * left fails the whole certificate.
	 */
	private void removeSupported( Set<String> ids) throws CertificateException{
		ids.remove( strings[15] );
		if( !ids.isEmpty() )
			throw new CertificateException( "Unsupported critical extensions: " + ids );
	}

	// A cert with no EKU is taken to be for any purpose.
	private boolean hasExtendedKeyUsage( X509Certificate cert, Set<String> criticalOids, String usage)
		throws CertificateException
	{
		// A null list means the certificate has no extended key usage extension, so no usage is
		// restricted.
		final List<String> usages = cert.getExtendedKeyUsage();
		if( usages == null )
			return true;
		return usages.contains( usage ) || usages.contains( EKU_ANY );
	}

	/**
	 * A missing KeyUsage extension allows every usage. A bit beyond the array counts as unset: a
	 * 3-element array asked for bit 4 (keyAgreement) returns false.
	 */
	private boolean hasKeyUsage( X509Certificate cert, int usage) throws CertificateException{
		final boolean[] usages = cert.getKeyUsage();
		if( usages == null )
			return true;
		else
			return usages.length > usage && usages[usage];
	}

	private void checkCa( X509Certificate cert)
		throws CertificateException
	{
		final Set<String> oids = criticalExtensions( cert);
		if( !hasKeyUsage( cert, KEY_USAGE_DIGITAL_SIGNATURE) )
			throw new PathValidationException( strings[2]
				 , PathValidationException.ERROR_TYPE_1, cert);
		if( !hasExtendedKeyUsage( cert, oids, CA_EKU) )
			throw new PathValidationException( strings[6]
				 , PathValidationException.ERROR_TYPE_1, cert);
		if( !CertificateMatcher.matches( cert, CA_EXTENSION) )
			throw new PathValidationException( strings[7]
				 , PathValidationException.ERROR_TYPE_1, cert);
		// Only after every test passes are the critical extensions this check handled removed, so
		// that removeSupported judges only the rest.
		oids.remove( strings[0] );
		oids.remove( COMMON_EXTENSION );
		oids.remove( strings[3] );
		removeSupported( oids );
	}

	private void checkByPurpose( X509Certificate cert, String purpose)
		throws CertificateException
	{
		final Set<String> oids = criticalExtensions( cert);
		// The lists are tested in this order, so a purpose found in more than one list is held to
		// the bit of the first list that matches.
		if( keyEnciphermentPurposes.contains( purpose) )
		{
			if( !hasKeyUsage( cert, KEY_USAGE_KEY_ENCIPHERMENT) )
				throw new PathValidationException( strings[14]
					 , PathValidationException.ERROR_TYPE_1, cert);
		}
		else if( digitalSignaturePurposes.contains( purpose) )
		{
			if( !hasKeyUsage( cert, KEY_USAGE_DIGITAL_SIGNATURE) )
				throw new PathValidationException( strings[2]
					 , PathValidationException.ERROR_TYPE_1, cert);
		}
		else if( keyAgreementPurposes.contains( purpose) )
		{
			if( !hasKeyUsage( cert, KEY_USAGE_KEY_AGREEMENT) )
				throw new PathValidationException( strings[13]
					 , PathValidationException.ERROR_TYPE_1, cert);
		}
		else
			throw new CertificateException( strings[12]
				 + purpose );
		// Passes if any one of the three allowed extended key usages (or any-usage) is present.
		if( !hasExtendedKeyUsage( cert, oids, PURPOSE_EKU_PRIMARY)
			&& !hasExtendedKeyUsage( cert, oids, PURPOSE_EKU_SECONDARY)
			&& !hasExtendedKeyUsage( cert, oids, PURPOSE_EKU_TERTIARY))
		{
			throw new PathValidationException( strings[11]
				 , PathValidationException.ERROR_TYPE_1, cert);
		}
		if( !CertificateMatcher.matches( cert, PURPOSE_EXTENSION) )
			throw new PathValidationException( strings[10]
				 , PathValidationException.ERROR_TYPE_1, cert);
		oids.remove( strings[0] );
		oids.remove( COMMON_EXTENSION );
		oids.remove( strings[3] );
		removeSupported( oids );
	}

	private void checkServer( X509Certificate cert)
		throws CertificateException
	{
		final Set<String> oids = criticalExtensions( cert);
		if( !hasKeyUsage( cert, KEY_USAGE_DIGITAL_SIGNATURE) )
			throw new PathValidationException( strings[2]
				, PathValidationException.ERROR_TYPE_1, cert);
		if( !hasExtendedKeyUsage( cert, oids, SERVER_EKU) )
			throw new PathValidationException( strings[1]
				 , PathValidationException.ERROR_TYPE_1, cert);
		// Variant strings[5] skips the matcher test and leaves strings[3] in the set. A
		// certificate that marks that extension critical is then rejected by removeSupported.
		if( !variant.equals( strings[5] ) )
		{
			if( !CertificateMatcher.matches( cert, SERVER_EXTENSION) )
			throw new PathValidationException( strings[4]
				 , PathValidationException.ERROR_TYPE_1, cert);
			oids.remove( strings[3] );
		}
		oids.remove( strings[0] );
		oids.remove( COMMON_EXTENSION );
		removeSupported( oids );
	}

	private void checkCodeSigning( X509Certificate cert)
		throws CertificateException
	{
		final Set<String> oids = criticalExtensions( cert);
		if( !hasKeyUsage( cert, KEY_USAGE_DIGITAL_SIGNATURE) )
			throw new PathValidationException( strings[2]
				, PathValidationException.ERROR_TYPE_1, cert);
		// Unlike the other checks, code signing requires the extended key usage extension to be
		// present; an absent one is not read as any purpose.
		if( cert.getExtendedKeyUsage() == null )
			throw new PathValidationException( strings[9]
				, PathValidationException.ERROR_TYPE_1, cert);
		if( !hasExtendedKeyUsage( cert, oids, CODE_SIGNING_EKU) )
			throw new PathValidationException( strings[8]
				, PathValidationException.ERROR_TYPE_1, cert);
		oids.remove( strings[0] );
		oids.remove( COMMON_EXTENSION );
		removeSupported( oids );
	}

	// Decoding helpers for the obfuscated string table.
	private static char[] decodeChars(String s)
	{
	    char c[] = s.toCharArray();
	    int length;
	    do
	    {
	        length = c.length;
	        if(length != 1)
	            return c;
	    }
	    while(length == 0);
	    c[0] ^= 'm';
	    return c;
	}

	/**
	 * XORs each char with a five-position repeating key and interns the result.
	 */
	private static String decodeString(char ac[])
	{
	    int i = 0;
	    while(i < ac.length)
	    {
	        char c;
	        switch(i % 5)
	        {
	        case 0:
	            c = '-';
	            break;

	        case 1:
	            c = ']';
	            break;

	        case 2:
	            c = ')';
	            break;

	        case 3:
	            c = '\016';
	            break;

	        default:
	            c = 'm';
	            break;
	        }
	        ac[i] ^= c;
	        i++;
	    }

	    return (new String(ac)).intern();
	}

	/**
	 * Fills all 23 slots of strings in order, from index 0 to 22; validate and the checks look
	 * messages and OIDs up by these indexes.
	 */
	private static void createStrings()
	{
		String s;
		int j = 0;
		String as[] = strings;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
	}

}
