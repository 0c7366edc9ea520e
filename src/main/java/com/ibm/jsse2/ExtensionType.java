/*
 * Builds a fixed registry of TLS extension types, each pairing a numeric code with a label decoded
 * from a masked string during static initialisation. Each constant is added through register to
 * the shared list all. forValue searches that list by code. Codes with no registered entry get a
 * fresh instance labelled with a prefix plus the number.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

final class ExtensionType
{
	final int value;
	final String label;

	/**
	 * Static initialisers run in textual order, so this list must be created before the constants
	 * below; moved after them, register would throw NullPointerException.
	 */
	static List<ExtensionType> all = new ArrayList<ExtensionType>(8);

	static final ExtensionType SERVER_NAME = register(0, decodeString(decodeChars("")));
	static final ExtensionType MAX_FRAGMENT_LENGTH = register(1, decodeString(decodeChars("")));
	static final ExtensionType CLIENT_CERTIFICATE_URL = register(2, decodeString(decodeChars("")));
	static final ExtensionType TRUSTED_CA_KEYS = register(3, decodeString(decodeChars("")));
	static final ExtensionType TRUNCATED_HMAC = register(4, decodeString(decodeChars("")));
	static final ExtensionType STATUS_REQUEST = register(5, decodeString(decodeChars("")));
	static final ExtensionType SUPPORTED_GROUPS = register(10, decodeString(decodeChars("")));
	static final ExtensionType EC_POINT_FORMATS = register(11, decodeString(decodeChars("")));
	static final ExtensionType SIGNATURE_ALGORITHMS = register(13, decodeString(decodeChars("")));
	static final ExtensionType RENEGOTIATION_INFO = register(65281, decodeString(decodeChars("")));

	private ExtensionType(int value, String label)
	{
		this.value = value;
		this.label = label;
	}

	@Override
	public String toString()
	{
		return this.label;
	}

	private final static String unknownPrefix =
									decodeString(decodeChars(""));

	static ExtensionType forValue(int value)
	{
		for (ExtensionType type : all)
		{
			if (type.value == value)
			{
				return type;
			}
		}
		// Unregistered codes get a new instance on every call that is never added to all, so
		// compare results by value rather than identity; forValue(99) is labelled unknownPrefix +
		// "99".
		return new ExtensionType(value, unknownPrefix + value);
	}

	private static ExtensionType register(int value, String label)
	{
		ExtensionType t = new ExtensionType(value, label);
		all.add(t);
		return t;
	}

	// Strings are stored XOR-masked; a single character gets an extra mask
	private static char[] decodeChars(String encoded)
	{
		char[] ca = encoded.toCharArray();
		// A one-character input is therefore masked twice: with 0x68 here, then with 61 at index 0
		// in decodeString.
		if (ca.length == 1)
		{
			ca[0] ^= 0x68;
		}
		return ca;
	}

	private static String decodeString(char[] ca)
	{
		int n = ca.length;
		int i = 0;
		while (i < n)
		{
			int key;
			// The key cycles by position modulo 5, so index 7 uses 7 % 5 = 2 and key 3.
			switch (i % 5)
			{
				case 0:
					key = 61;
					break;
				case 1:
					key = 69;
					break;
				case 2:
					key = 3;
					break;
				case 3:
					key = 92;
					break;
				default:
					key = 104;
					break;
			}
			ca[i] ^= key;
			i++;
		}
		return new String(ca).intern();
	}
}
