/*
 * Models SSL/TLS protocol versions as 16-bit codes with the major version in the high byte and the
 * minor version in the low byte. Display names come from the NAMES table, decoded during class
 * initialisation and shared by the constants and the name arrays. fromBytes packs two bytes into a
 * code, and fromCode returns the matching shared constant or builds a new, generated-name
 * instance. fromName maps accepted names onto the four shared constants, and compareTo orders
 * versions by code.
 */
package com.ibm.jsse2;

public final class ProtocolVersion implements Comparable<ProtocolVersion>
{
	final static int MAX_CODE = 0xFFFF;
	final static int MIN_CODE = 0;

	// Each entry is stored XOR-masked and decoded at class initialisation
	private final static String[] NAMES = new String[] {
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")) };

	/**
	 * With code -1, both bytes become (byte)0xFF; as the smallest code, UNKNOWN sorts before every
	 * other version.
	 */
	final static ProtocolVersion UNKNOWN = new ProtocolVersion(-1, NAMES[8]);
	/**
	 * fromCode never returns this constant, so fromBytes(0, 2) yields a new instance rather than
	 * SSL20.
	 */
	final static ProtocolVersion SSL20 = new ProtocolVersion(2, NAMES[6]);
	final static ProtocolVersion SSL30 = new ProtocolVersion(0x0300, NAMES[5]);
	final static ProtocolVersion TLS10 = new ProtocolVersion(0x0301, NAMES[4]);
	final static ProtocolVersion TLS11 = new ProtocolVersion(0x0302, NAMES[3]);
	final static ProtocolVersion TLS12 = new ProtocolVersion(0x0303, NAMES[7]);

	final static int CODE_SSL30 = 0x0300;
	final static int CODE_TLS10 = 0x0301;
	final static int CODE_TLS11 = 0x0302;
	final static int CODE_TLS12 = 0x0303;

	final static ProtocolVersion MIN_SUPPORTED = SSL30;
	final static ProtocolVersion MAX_SUPPORTED = TLS12;

	final static ProtocolVersion DEFAULT = TLS10;
	final static ProtocolVersion DEFAULT_SERVER = TLS10;

	final static String[] DEFAULT_PROTOCOL_NAMES = new String[] {	NAMES[0], decodeString(decodeChars("")) };
	/**
	 * NAMES[0] is the extra name that fromName also accepts for SSL30.
	 */
	final static String[] SUPPORTED_NAMES =
		new String[]
		{
			NAMES[0],
			NAMES[4],
			NAMES[3],
			NAMES[7] };
	final static String[] SSL30_NAMES = new String[] {	NAMES[5] };
	final static String[] SSL30_ALIASES = new String[] { NAMES[5] };
	final static String[] TLS10_NAMES = new String[] { NAMES[4] };
	final static String[] TLS10_ALIASES = new String[] { NAMES[4] };
	final static String[] TLS11_NAMES = new String[] { NAMES[3] };
	final static String[] TLS12_NAMES = new String[] { NAMES[7] };

	public final int code;
	public final byte majorByte;
	public final byte minorByte;
	final String name;

	private ProtocolVersion(int code, String name)
	{
		this.code = code;
		this.name = name;
		// For 0x0303, majorByte is 3 and minorByte is 3; the unsigned shift keeps the high byte
		// from sign-extending.
		this.majorByte = (byte)(code >>> 8);
		this.minorByte = (byte)(code & 0xFF);
	}

	private static ProtocolVersion fromCode(int code)
	{
		if (code == SSL30.code)
		{
			return SSL30;
		}
		if (code == TLS10.code)
		{
			return TLS10;
		}
		if (code == TLS11.code)
		{
			return TLS11;
		}
		if (code == TLS12.code)
		{
			return TLS12;
		}
		// The major and minor numbers are joined with nothing between them, so code 0x0304 gives
		// NAMES[2] + "34".
		String name = NAMES[2] + ((code >>> 8) & 0xFF) + "" + (code & 0xFF);
		return new ProtocolVersion(code, name);
	}

	public static ProtocolVersion fromBytes(int major, int minor)
	{
		// Each argument is masked to its low 8 bits, so fromBytes(3, 0x103) packs to 0x0303 and
		// returns TLS12.
		return fromCode((((major & 0xFF) << 8) | (minor & 0xFF)));
	}

	/**
	 * A null name throws with NAMES[1] as the message, and any unmatched name throws with the name
	 * itself. The names of SSL20 and UNKNOWN are not matched.
	 */
	static ProtocolVersion fromName(String name)
	{
		if (name == null)
		{
			throw new IllegalArgumentException(NAMES[1]);
		}
		if (name.equals(SSL30.name) || name.equals(NAMES[0]))
		{
			return SSL30;
		}
		if (name.equals(TLS10.name))
		{
			return TLS10;
		}
		if (name.equals(TLS11.name))
		{
			return TLS11;
		}
		if (name.equals(TLS12.name))
		{
			return TLS12;
		}
		throw new IllegalArgumentException(name);
	}

	@Override
	public String toString()
	{
		return this.name;
	}

	@Override
	public int compareTo(ProtocolVersion that)
	{
		// Codes lie between -1 and 0xFFFF, so this subtraction cannot overflow.
		return this.code - that.code;
	}

	// A single character gets an extra mask before the main decoding
	private static char[] decodeChars(String encoded)
	{
		char[] ca = encoded.toCharArray();
		// A one-character input is masked with 0x3A here, then with 61 at index 0 in decodeString.
		if (ca.length == 1)
		{
			ca[0] ^= 0x3A;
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
			// The key cycles by position modulo 5; for example, index 6 uses 6 % 5 = 1 and key 60.
			switch (i % 5)
			{
				case 0:
					key = 61;
					break;
				case 1:
					key = 60;
					break;
				case 2:
					key = 2;
					break;
				case 3:
					key = 73;
					break;
				default:
					key = 58;
					break;
			}
			ca[i] ^= key;
			i++;
		}
		return new String(ca).intern();
	}
}
