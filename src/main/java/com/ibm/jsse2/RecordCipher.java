/*
 * Protects and unprotects TLS record payloads in place, in byte arrays and ByteBuffers, using a
 * JCA Cipher chosen from a cipher suite's bulk cipher. create returns a shared pass-through
 * instance for the null bulk cipher, or builds one bound to a key, a direction and a protocol
 * version. encrypt and decrypt then send each record either down a GCM path or down a block/stream
 * path. The block path inserts a random explicit IV from TLS11 on and adds padding before one
 * in-place cipher update, and decryption undoes both. The GCM path re-initialises the cipher for
 * each record with a 12-byte nonce and 13 bytes of additional data that include a sequence number,
 * which goes up by one after each record.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import ibm.security.internal.spec.GCMParameterSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Wrapper for JCA ciphers that handles the special cases of SSL/TLS record
 * protection: block padding, explicit IVs and AEAD records.
 */
final class RecordCipher {
	/**
	 * Shared instance for the null bulk cipher; its null cipher makes every encrypt and decrypt
	 * method return the input length untouched. Static fields initialise in declaration order, and
	 * this constructor does not read strings, which is only assigned at the end of the class.
	 */
	static final RecordCipher NULL_CIPHER = new RecordCipher();

	/**
	 * Null when debugging is off; every trace below first checks this field and then a Debug flag.
	 */
	private static final Debug debug = Debug.getInstance(toXorString(toXorChars("")));

	/**
	 * Decides whether explicit IVs are used (from TLS11 on), which padding check applies, and
	 * which version bytes go into the GCM additional data.
	 */
	private final ProtocolVersion version;
	/**
	 * Null only in NULL_CIPHER, which is how the encrypt and decrypt methods recognise the
	 * pass-through case.
	 */
	private final Cipher cipher;
	/**
	 * Kept so the GCM paths can re-initialise the cipher for each record, and so release can act
	 * on a PKCS#11 key.
	 */
	private final SecretKey key;

	/**
	 * Record sequence number; set only for GCM ciphers from ProtocolVersion.TLS11 on.
	 */
	private SequenceNumber sequenceState;

	/**
	 * Zero means no padding and no explicit IV; the constructor maps a reported block size of 1,
	 * as stream ciphers give, to zero.
	 */
	private int blockSize;
	/**
	 * Copied from the bulk cipher definition; returned by isAead and not used to choose a path,
	 * which isGcm does.
	 */
	private final boolean aead;

	/**
	 * Source of explicit IVs and GCM explicit nonces; never null after the main constructor.
	 */
	private SecureRandom random;
	/**
	 * For GCM this holds the fixed IV part that buildNonce places in front of each explicit nonce,
	 * so it must be an IvParameterSpec.
	 */
	private AlgorithmParameterSpec ivSpec;

	/**
	 * Tag length in bytes, matching the 128-bit tag given to every GCMParameterSpec here; each GCM
	 * record is 8 + plaintext + 16 bytes long.
	 */
	static final int GCM_TAG_LENGTH = 16;

	/**
	 * Zero IVs keyed by size, created lazily by zeroIv and shared by all instances.
	 */
	private static Hashtable<Integer, IvParameterSpec> ivCache;

	/**
	 * Only used for NULL_CIPHER; random and ivSpec stay null, which is fine because no path reads
	 * them when cipher is null.
	 */
	private RecordCipher() {
		version = ProtocolVersion.DEFAULT;
		cipher = null;
		aead = false;
		key = null;
	}

	/**
	 * Resolves the transformation, initialises the cipher once in the given direction and sets the
	 * fields that the record methods depend on.
	 */
	private RecordCipher(ProtocolVersion protocolVersion, CipherSuite.BulkCipher bulkCipher, SecretKey secretKey,
			IvParameterSpec iv, SecureRandom secureRandom, boolean encrypt) throws NoSuchAlgorithmException {
		super();

		try {
			version = protocolVersion;
			cipher = JceFactory.getCipher(bulkCipher.transformation);
			key = secretKey;
			int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			aead = bulkCipher.aead;
			// A caller may pass null, in which case the factory's SecureRandom is used.
			if (secureRandom == null) {
				secureRandom = JceFactory.getSecureRandom();
			}

			random = secureRandom;
			// With an explicit IV in every record, the initial CBC state only affects the first
			// decrypted block, and decrypt then drops that block as the explicit IV, so an
			// all-zero IV will do when the caller passes none.
			if (iv == null && bulkCipher.ivSize != 0 && mode == Cipher.DECRYPT_MODE
					&& protocolVersion.code >= ProtocolVersion.TLS11.code) {
				iv = zeroIv(bulkCipher.ivSize);
			}

			this.ivSpec = iv;
			// Non-GCM ciphers keep this one initialisation for their whole life, so CBC chaining
			// carries over from one record to the next.
			if (!this.isGcm(this.cipher)) {
				this.cipher.init(mode, secretKey, this.ivSpec, random);
				if (debug != null && Debug.isOn(strings[0])) {
					System.out.println(strings[11] + bulkCipher.transformation + strings[8] + this.cipher.getProvider());
				}
			} else {
				// placeholder parameters; each record re-initialises the cipher with its own nonce and AAD
				byte[] emptyNonce = new byte[0];
				byte[] dummyAad = new byte[] { 1, 1, 1, 1, 1, 1 };
				GCMParameterSpec gcmSpec = new GCMParameterSpec(128, emptyNonce);
				gcmSpec.setAAD(dummyAad, 0, dummyAad.length);
				this.cipher.init(mode, secretKey, gcmSpec);
			}

			// Read after init because some providers report the block size only once the cipher is
			// initialised.
			this.blockSize = this.cipher.getBlockSize();
			if (this.blockSize == 1) {
				this.blockSize = 0;
			}

			// Only GCM reads the sequence number, and only here is it created, so the GCM paths
			// need TLS11 or later.
			if (protocolVersion.code >= ProtocolVersion.TLS11.code && this.isGcm(this.cipher)) {
				sequenceState = new SequenceNumber();
			}

		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (Exception e) {
			throw new NoSuchAlgorithmException(strings[21] + bulkCipher, e);
		} catch (ExceptionInInitializerError e) {
			throw new NoSuchAlgorithmException(strings[21] + bulkCipher, e);
		}
	}

	/**
	 * Refuses bulk ciphers marked as not allowed. Hands back the shared NULL_CIPHER for the null
	 * bulk cipher and a new instance for any other.
	 */
	static RecordCipher create(ProtocolVersion protocolVersion, CipherSuite.BulkCipher bulkCipher,
			SecretKey secretKey, IvParameterSpec iv, SecureRandom secureRandom, boolean encrypt)
			throws NoSuchAlgorithmException {
		if (!bulkCipher.allowed) {
			throw new NoSuchAlgorithmException(strings[13] + bulkCipher);
		} else {
			return bulkCipher == CipherSuite.BULK_NULL ? NULL_CIPHER
					: new RecordCipher(protocolVersion, bulkCipher, secretKey, iv, secureRandom, encrypt);
		}
	}

	/**
	 * Returns one cached all-zero IV per size; repeated calls with the same size return the same
	 * spec object.
	 */
	private static IvParameterSpec zeroIv(int size) {
		if (ivCache == null) {
			ivCache = new Hashtable(5);
		}

		IvParameterSpec spec = ivCache.get(size);
		if (spec == null) {
			spec = new IvParameterSpec(new byte[size]);
			ivCache.put(size, spec);
		}

		return spec;
	}

	/**
	 * Encrypts in place and returns the new length; buf must have room after offset + length for
	 * the explicit IV and padding, or for 24 extra bytes in GCM.
	 */
	int encrypt(byte[] buf, int offset, int length, byte contentType) {
		if (this.cipher == null) {
			return length;
		} else if (this.isGcm(this.cipher)) {
			return this.encryptGcm(buf, offset, length, contentType);
		} else {
			try {
				int written;
				if (this.blockSize != 0) {
					// The content moves right by one block before the IV is written in front, so
					// the IV becomes the first cipher block; with a 16-byte block a 20-byte
					// payload becomes 36 bytes before padding.
					if (this.version.code >= ProtocolVersion.TLS11.code) {
						// prepend a random explicit IV
						byte[] explicitIv = new byte[this.blockSize];
						this.random.nextBytes(explicitIv);
						System.arraycopy(buf, offset, buf, offset + explicitIv.length, length);
						System.arraycopy(explicitIv, 0, buf, offset, explicitIv.length);
						length += explicitIv.length;
					}

					// The padding covers the explicit IV as well; padBlock throws
					// IllegalArgumentException when the array is too short.
					length = padBlock(buf, offset, length, this.blockSize);
				}

				if (debug != null && Debug.isOn(strings[5])) {
					HexDumpEncoder encoder = new HexDumpEncoder();
					System.out.println(strings[29] + length);
					dump(encoder, buf, offset, length);
				}

				// A block cipher update in place must return exactly the padded length; a provider
				// that buffers part of it would desynchronise the record, so this is treated as an
				// error.
				written = this.cipher.update(buf, offset, length, buf, offset);
				if (written != length) {
					throw new RuntimeException(
							strings[20] + this.cipher.getProvider().getName());
				} else {
					return written;
				}
			} catch (ShortBufferException e) {
				throw new ArrayIndexOutOfBoundsException(e.toString());
			}
		}
	}

	/**
	 * ByteBuffer form of encrypt: encrypts from position to limit and leaves the ciphertext in
	 * place; the limit grows by the IV and padding, so the buffer needs spare capacity.
	 */
	int encrypt(ByteBuffer buffer, Byte contentType) {
		int length = buffer.remaining();
		if (this.cipher == null) {
			buffer.position(buffer.limit());
			return length;
		} else if (this.isGcm(this.cipher)) {
			return this.encryptAead(buffer, contentType);
		} else {
			try {
				int start = buffer.position();
				if (this.blockSize != 0) {
					if (this.version.code >= ProtocolVersion.TLS11.code) {
						// prepend a random explicit IV
						byte[] explicitIv = new byte[this.blockSize];
						this.random.nextBytes(explicitIv);
						int end = buffer.limit();
						// A heap buffer shifts within its backing array; a direct buffer copies
						// the content out and writes it back one block further on.
						if (buffer.hasArray()) {
							int arrayOffset = buffer.arrayOffset();
							byte[] array = buffer.array();
							System.arraycopy(array, start + arrayOffset, array, start + arrayOffset + explicitIv.length,
									end - start);
							buffer.limit(end + explicitIv.length);
						} else {
							byte[] content = new byte[end - start];
							buffer.get(content, 0, end - start);
							buffer.position(start + explicitIv.length);
							buffer.limit(end + explicitIv.length);
							buffer.put(content);
						}

						buffer.position(start);
						buffer.put(explicitIv);
						buffer.position(start);
					}

					// padBuffer leaves position and limit both at the padded end, so position is
					// moved back to start so that remaining covers the whole record.
					length = padBuffer(buffer, this.blockSize);
					buffer.position(start);
				}

				if (debug != null && Debug.isOn(strings[5])) {
					HexDumpEncoder encoder = new HexDumpEncoder();
					System.out.println(strings[29] + length);
					dump(encoder, buffer);
					buffer.position(start);
				}

				// The duplicate reads from the same bytes that the cipher writes, so the update is
				// in place, and after it both positions must have moved by the same amount.
				ByteBuffer source = buffer.duplicate();
				int written = this.cipher.update(source, buffer);
				if (buffer.position() != source.position()) {
					throw new RuntimeException(strings[28]);
				} else if (written != length) {
					throw new RuntimeException(
							strings[20] + this.cipher.getProvider().getName());
				} else {
					return written;
				}
			} catch (ShortBufferException e) {
				RuntimeException wrapped = new RuntimeException(e.toString());
				wrapped.initCause(e);
				throw wrapped;
			}
		}
	}

	/**
	 * GCM encryption for ByteBuffers: replaces the bytes from position to limit with explicit
	 * nonce, ciphertext and tag, then leaves position at the new limit. The buffer needs 24 bytes
	 * of spare capacity.
	 */
	int encryptAead(ByteBuffer buffer, byte contentType) {
		int start = buffer.position();
		int length = buffer.remaining();
		int end = buffer.limit();
		byte[] explicitNonce = new byte[8];
		this.random.nextBytes(explicitNonce);
		// The additional data uses the plaintext length, and the sequence number goes up only
		// after the record has been written.
		byte[] aad = this.buildAad(this.sequenceState.toBytes(), contentType, length);
		byte[] nonce = this.buildNonce(((IvParameterSpec) this.ivSpec).getIV(), explicitNonce);
		byte[] plaintext = new byte[end - start];

		for (int n = 0; n < plaintext.length; ++n) {
			plaintext[n] = buffer.get(start + n);
		}

		if (debug != null && Debug.isOn(strings[5])) {
			HexDumpEncoder encoder = new HexDumpEncoder();
			System.out.println(strings[9]);
			dump(encoder, nonce);
			System.out.println(strings[7]);
			dump(encoder, aad);
			System.out.println(strings[6] + length);
			dump(encoder, plaintext);
		}

		// doFinal writes the ciphertext followed by the 16-byte tag, so the output array is 16
		// bytes longer than the plaintext.
		byte[] ciphertext = new byte[end - start + GCM_TAG_LENGTH];
		GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
		gcmSpec.setAAD(aad, 0, aad.length);

		try {
			this.cipher.init(Cipher.ENCRYPT_MODE, this.key, gcmSpec);
			this.cipher.doFinal(plaintext, 0, plaintext.length, ciphertext, 0);
			if (debug != null && Debug.isOn(strings[5])) {
				HexDumpEncoder encoder = new HexDumpEncoder();
				System.out.println(strings[14]);
				dump(encoder, ciphertext);
			}
		} catch (Exception e) {
			throw new RuntimeException(strings[4] + e.getMessage());
		}

		// For example, 100 plaintext bytes give 8 + 100 + 16 = 124 record bytes.
		length = ciphertext.length + explicitNonce.length;
		byte[] record = new byte[length];
		System.arraycopy(explicitNonce, 0, record, 0, explicitNonce.length);
		System.arraycopy(ciphertext, 0, record, explicitNonce.length, ciphertext.length);
		this.sequenceState.increment();
		int newEnd = start + length;
		buffer.limit(newEnd);
		buffer.position(start);
		buffer.put(record, 0, length);
		buffer.position(newEnd);
		return length;
	}

	/**
	 * Decrypts in place and returns the plaintext length with padding and explicit IV removed; bad
	 * padding or a record shorter than one block after unpadding raises BadPaddingException.
	 */
	int decrypt(byte[] buf, int offset, int length, byte contentType) throws BadPaddingException {
		if (this.cipher == null) {
			return length;
		} else if (this.isGcm(this.cipher)) {
			return this.decryptGcm(buf, offset, length, contentType);
		} else {
			try {
				int written = this.cipher.update(buf, offset, length, buf, offset);
				if (written != length) {
					throw new RuntimeException(
							strings[20] + this.cipher.getProvider().getName());
				} else {
					if (debug != null && Debug.isOn(strings[5])) {
						HexDumpEncoder encoder = new HexDumpEncoder();
						dump(encoder, buf, offset, written);
					}

					if (this.blockSize != 0) {
						// Padding is removed before the IV because the pad-length byte is at the
						// end of the decrypted data.
						length = unpadBlock(buf, offset, written, this.blockSize, this.version);
						if (this.version.code >= ProtocolVersion.TLS11.code) {
							if (length < this.blockSize) {
								throw new BadPaddingException(strings[19]);
							}

							// drop the explicit IV
							System.arraycopy(buf, offset + this.blockSize, buf, offset, length - this.blockSize);
							length -= this.blockSize;
						}
					}

					return length;
				}
			} catch (ShortBufferException e) {
				throw new ArrayIndexOutOfBoundsException(e.toString());
			}
		}
	}

	/**
	 * ByteBuffer form of decrypt. On return the limit sits at the end of the plaintext and the
	 * return value is the plaintext length.
	 */
	int decrypt(ByteBuffer buffer, byte contentType) throws BadPaddingException {
		int length = buffer.remaining();
		if (this.cipher == null) {
			buffer.position(buffer.limit());
			return length;
		} else if (this.isGcm(this.cipher)) {
			return this.decryptGcmBuffer(buffer, contentType);
		} else {
			try {
				int start = buffer.position();
				ByteBuffer source = buffer.duplicate();
				int written = this.cipher.update(source, buffer);
				if (written != length) {
					throw new RuntimeException(
							strings[20] + this.cipher.getProvider().getName());
				} else {
					if (debug != null && Debug.isOn(strings[5])) {
						HexDumpEncoder encoder = new HexDumpEncoder();
						// The debug dump starts from the record start; unpadding then starts from
						// the same position again.
						buffer.position(start);
						dump(encoder, buffer);
					}

					if (this.blockSize != 0) {
						buffer.position(start);
						// unpadBuffer sets position and limit to the end of the unpadded data, and
						// the explicit IV code below takes end from that limit.
						written = unpadBuffer(buffer, this.blockSize, this.version);
						if (this.version.code >= ProtocolVersion.TLS11.code) {
							if (written < this.blockSize) {
								throw new BadPaddingException(strings[19]);
							}

							// drop the explicit IV
							int end = buffer.limit();
							if (buffer.hasArray()) {
								int arrayOffset = buffer.arrayOffset();
								byte[] array = buffer.array();
								// After the block moves left, position is set to the new limit, so
								// position ends at the end of the plaintext.
								System.arraycopy(array, start + arrayOffset + this.blockSize, array, start + arrayOffset,
										end - start - this.blockSize);
								buffer.limit(end - this.blockSize);
							} else {
								byte[] content = new byte[end - start - this.blockSize];
								buffer.position(start + this.blockSize);
								buffer.get(content);
								buffer.position(start);
								buffer.put(content);
								buffer.limit(end - this.blockSize);
							}

							buffer.position(buffer.limit());
							written -= this.blockSize;
						}
					}

					return written;
				}
			} catch (ShortBufferException e) {
				RuntimeException wrapped = new RuntimeException(e.toString());
				wrapped.initCause(e);
				throw wrapped;
			}
		}
	}

	/**
	 * Pads to a multiple of blockLength with at least one byte, each byte holding the pad count
	 * minus one; for example, 20 bytes with blockLength 16 give padded 32 and twelve bytes of
	 * value 11, while 15 bytes give 16 with one byte of value 0.
	 */
	private static int padBlock(byte[] buf, int offset, int length, int blockLength) {
		int padded = length + 1;
		if (padded % blockLength != 0) {
			padded += blockLength - 1;
			padded -= padded % blockLength;
		}

		// A byte cast is enough because padCount is at most blockLength.
		byte padCount = (byte) (padded - length);
		if (buf.length < padded + offset) {
			throw new IllegalArgumentException(strings[15]);
		} else {
			int pos = offset + length;

			for (int n = 0; n < padCount; ++n) {
				buf[pos++] = (byte) (padCount - 1);
			}

			return padded;
		}
	}

	/**
	 * Same padding as padBlock, written at absolute indexes after position's data; ends with
	 * position and limit both at start + padded and returns padded.
	 */
	private static int padBuffer(ByteBuffer buffer, int blockLength) {
		int length = buffer.remaining();
		int start = buffer.position();
		int padded = length + 1;
		if (padded % blockLength != 0) {
			padded += blockLength - 1;
			padded -= padded % blockLength;
		}

		byte padCount = (byte) (padded - length);
		buffer.limit(start + padded);
		int pos = start + length;

		for (int n = 0; n < padCount; ++n) {
			buffer.put(pos++, (byte) (padCount - 1));
		}

		buffer.position(pos);
		buffer.limit(pos);
		return padded;
	}

	/**
	 * Reads the pad length from the last byte and returns the length without it. From TLS10 on
	 * every pad byte must equal that value; older versions check only that the pad length is no
	 * more than blockLength.
	 */
	private static int unpadBlock(byte[] buf, int offset, int length, int blockLength, ProtocolVersion protocolVersion)
			throws BadPaddingException {
		int last = offset + length - 1;
		int padLength = buf[last] & 255;
		int newLength = length - (padLength + 1);
		// A pad length larger than the data, for example 200 in a 32-byte record, makes newLength
		// negative and is rejected before any index goes below offset.
		if (newLength < 0) {
			throw new BadPaddingException(strings[18] + padLength);
		} else {
			int n;
			if (protocolVersion.code >= ProtocolVersion.TLS10.code) {
				for (n = 1; n <= padLength; ++n) {
					int value = buf[last - n] & 255;
					if (value != padLength) {
						throw new BadPaddingException(strings[17] + value);
					}
				}
			} else if (padLength > blockLength) {
				throw new BadPaddingException(strings[16] + padLength);
			}

			return newLength;
		}
	}

	/**
	 * Predicts padBlock's result without writing: the next multiple of blockSize above length, or
	 * length itself for ciphers without blocks; the explicit IV is not included.
	 */
	int paddedLength(int length) {
		int padded;
		if (this.blockSize != 0) {
			padded = length + 1;
			if (padded % this.blockSize != 0) {
				padded += this.blockSize - 1;
				padded -= padded % this.blockSize;
			}
		} else {
			padded = length;
		}

		return padded;
	}

	/**
	 * ByteBuffer form of unpadBlock, working from position to limit; on success position and limit
	 * both end at start + newLength.
	 */
	private static int unpadBuffer(ByteBuffer buffer, int blockLength, ProtocolVersion protocolVersion)
			throws BadPaddingException {
		int length = buffer.remaining();
		int start = buffer.position();
		int last = start + length - 1;
		int padLength = buffer.get(last) & 255;
		int newLength = length - (padLength + 1);
		if (newLength < 0) {
			throw new BadPaddingException(strings[18] + padLength);
		} else {
			int n;
			if (protocolVersion.code >= ProtocolVersion.TLS10.code) {
				// The pad-length byte itself is set to zero before the remaining pad bytes are
				// checked.
				buffer.put(last, (byte) 0);

				for (n = 1; n <= padLength; ++n) {
					int value = buffer.get(last - n) & 255;
					if (value != padLength) {
						throw new BadPaddingException(strings[17] + value);
					}
				}
			} else if (padLength > blockLength) {
				throw new BadPaddingException(strings[16] + padLength);
			}

			buffer.position(start + newLength);
			buffer.limit(start + newLength);
			return newLength;
		}
	}

	/**
	 * Returns the cipher's final output, or null on any exception.
	 */
	byte[] finish(byte[] input) {
		try {
			return this.cipher.doFinal(input);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Both steps are best effort and swallow their exceptions, so release can be called on any
	 * instance, NULL_CIPHER included.
	 */
	void release() {
		try {
			if (this.cipher != null) {
				this.cipher.doFinal();
			}
		} catch (Exception e) {
			// a cipher left mid-record cannot finish; its key is removed all the same
		}

		try {
			// Only PKCS#11 keys get the extra rm call; other keys are left alone.
			if (this.key != null && this.key instanceof P11Key) {
				if (debug != null && Debug.isOn(strings[0])) {
					System.out.println(strings[1]);
				}

				((P11Key) this.key).rm();
			}
		} catch (Exception e) {
		}

	}

	boolean isAead() {
		return this.aead;
	}

	/**
	 * True when padding and explicit IVs apply, that is when the block size was not mapped to
	 * zero.
	 */
	boolean isBlockCipher() {
		return this.blockSize != 0;
	}

	/**
	 * GCM encryption for byte arrays: writes explicit nonce, ciphertext and tag from offset and
	 * returns plaintext length + 24; buf must have that much room from offset.
	 */
	private int encryptGcm(byte[] buf, int offset, int length, byte contentType) {
		byte[] plaintext = new byte[length];
		System.arraycopy(buf, offset, plaintext, 0, length);
		byte[] explicitNonce = new byte[8];
		this.random.nextBytes(explicitNonce);
		byte[] aad = this.buildAad(this.sequenceState.toBytes(), contentType, length);
		// A fresh random explicit nonce with the fixed IV gives every record its own nonce, which
		// is why the cipher is re-initialised here instead of once.
		byte[] nonce = this.buildNonce(((IvParameterSpec) this.ivSpec).getIV(), explicitNonce);
		if (debug != null && Debug.isOn(strings[5])) {
			HexDumpEncoder encoder = new HexDumpEncoder();
			System.out.println(strings[9]);
			dump(encoder, nonce);
			System.out.println(strings[7]);
			dump(encoder, aad);
			System.out.println(strings[6] + length);
			dump(encoder, plaintext);
		}

		byte[] ciphertext = new byte[length + GCM_TAG_LENGTH];
		GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
		gcmSpec.setAAD(aad, 0, aad.length);

		try {
			this.cipher.init(Cipher.ENCRYPT_MODE, this.key, gcmSpec);
			if (debug != null && Debug.isOn(strings[0])) {
				System.out.println(strings[11] + this.cipher.getAlgorithm() + strings[8]
						+ this.cipher.getProvider());
			}

			this.cipher.doFinal(plaintext, 0, length, ciphertext, 0);
		} catch (Exception e) {
			throw new RuntimeException(strings[4] + e.getMessage());
		}

		length += GCM_TAG_LENGTH;
		int recordLength = ciphertext.length + explicitNonce.length;
		byte[] record = new byte[recordLength];
		System.arraycopy(explicitNonce, 0, record, 0, explicitNonce.length);
		System.arraycopy(ciphertext, 0, record, explicitNonce.length, ciphertext.length);
		// The plaintext was copied out first, so writing the longer record over the same array
		// region is safe to do.
		System.arraycopy(record, 0, buf, offset, record.length);
		if (debug != null && Debug.isOn(strings[5])) {
			HexDumpEncoder encoder = new HexDumpEncoder();
			System.out.println(strings[12] + ciphertext.length);
			dump(encoder, ciphertext);
		}

		this.sequenceState.increment();
		return recordLength;
	}

	/**
	 * GCM decryption for ByteBuffers: needs at least 24 bytes, writes the plaintext back from the
	 * record start and leaves position and limit at its end.
	 */
	private int decryptGcmBuffer(ByteBuffer buffer, byte contentType) {
		int start = buffer.position();
		int end = buffer.limit();
		if (end - start < 8 + GCM_TAG_LENGTH) {
			throw new RuntimeException(strings[19]);
		}

		byte[] explicitNonce = new byte[8];

		for (int n = 0; n < 8; ++n) {
			explicitNonce[n] = buffer.get(start + n);
		}

		byte[] nonce = this.buildNonce(((IvParameterSpec) this.ivSpec).getIV(), explicitNonce);
		// For example, a 40-byte record holds 8 nonce bytes, 16 plaintext bytes and a 16-byte tag,
		// so length is 16.
		int length = end - start - explicitNonce.length - GCM_TAG_LENGTH;
		// The additional data must carry the plaintext length the sender used, or tag verification
		// in doFinal fails.
		byte[] aad = this.buildAad(this.sequenceState.toBytes(), contentType, length);
		byte[] ciphertext = new byte[length + GCM_TAG_LENGTH];
		byte[] plaintext = new byte[length];

		for (int n = 0; n < length + GCM_TAG_LENGTH; ++n) {
			ciphertext[n] = buffer.get(start + 8 + n);
		}

		try {
			GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
			gcmSpec.setAAD(aad, 0, aad.length);
			this.cipher.init(Cipher.DECRYPT_MODE, this.key, gcmSpec);
			if (debug != null && Debug.isOn(strings[0])) {
				System.out.println(strings[11] + this.cipher.getAlgorithm() + strings[8]
						+ this.cipher.getProvider());
			}

			this.cipher.doFinal(ciphertext, 0, ciphertext.length, plaintext, 0);
		} catch (Exception e) {
			// A tag mismatch comes out of doFinal as an exception and ends up here as an unchecked
			// exception, not BadPaddingException; the sequence number is then not incremented.
			throw new RuntimeException(strings[27] + e.getMessage());
		}

		if (debug != null && Debug.isOn(strings[5])) {
			HexDumpEncoder encoder = new HexDumpEncoder();
			System.out.println(strings[25]);
			dump(encoder, nonce);
			System.out.println(strings[24]);
			dump(encoder, aad);
			System.out.println(strings[23] + plaintext.length);
			dump(encoder, plaintext);
		}

		// The absolute gets above leave position at start, so the plaintext overwrites the record
		// from its beginning.
		buffer.put(plaintext, 0, length);
		buffer.limit(start + length);
		this.sequenceState.increment();
		return length;
	}

	/**
	 * GCM decryption for byte arrays. It throws BadPaddingException only for records shorter than
	 * 24 bytes or a range outside buf, and otherwise copies the plaintext to offset.
	 */
	private int decryptGcm(byte[] buf, int offset, int length, byte contentType) throws BadPaddingException {
		if (length < 8 + GCM_TAG_LENGTH || offset < 0 || offset > buf.length - length) {
			throw new BadPaddingException(strings[19]);
		}

		byte[] record = new byte[length];
		System.arraycopy(buf, offset, record, 0, length);
		byte[] explicitNonce = new byte[8];
		System.arraycopy(record, 0, explicitNonce, 0, explicitNonce.length);
		byte[] nonce = this.buildNonce(((IvParameterSpec) this.ivSpec).getIV(), explicitNonce);
		byte[] ciphertext = new byte[record.length - explicitNonce.length];
		System.arraycopy(record, explicitNonce.length, ciphertext, 0, ciphertext.length);
		// Ciphertext here includes the tag, so subtracting 16 gives the plaintext length that goes
		// into the additional data.
		byte[] aad = this.buildAad(this.sequenceState.toBytes(), contentType, ciphertext.length - GCM_TAG_LENGTH);
		byte[] plaintext = new byte[ciphertext.length - GCM_TAG_LENGTH];
		if (debug != null && Debug.isOn(strings[5])) {
			HexDumpEncoder encoder = new HexDumpEncoder();
			System.out.println(strings[25]);
			dump(encoder, nonce);
			System.out.println(strings[24]);
			dump(encoder, aad);
			System.out.println(strings[22] + ciphertext.length);
			dump(encoder, ciphertext);
		}

		try {
			GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
			gcmSpec.setAAD(aad, 0, aad.length);
			this.cipher.init(Cipher.DECRYPT_MODE, this.key, gcmSpec);
			if (debug != null && Debug.isOn(strings[0])) {
				System.out.println(strings[11] + this.cipher.getAlgorithm() + strings[8]
						+ this.cipher.getProvider());
			}

			this.cipher.doFinal(ciphertext, 0, ciphertext.length, plaintext, 0);
		} catch (Exception e) {
			throw new RuntimeException(strings[27] + e.getMessage());
		}

		if (debug != null && Debug.isOn(strings[5])) {
			HexDumpEncoder encoder = new HexDumpEncoder();
			System.out.println(strings[23] + plaintext.length);
			dump(encoder, plaintext);
		}

		// Same value as plaintext.length: record length minus the 8-byte nonce and the 16-byte
		// tag.
		int plainLength = length - 8 - GCM_TAG_LENGTH;
		System.arraycopy(plaintext, 0, buf, offset, plaintext.length);
		this.sequenceState.increment();
		return plainLength;
	}

	/**
	 * Compares the cipher's algorithm name, ignoring case, with a constant from the strings table;
	 * every record method uses this test to choose the GCM path.
	 */
	private boolean isGcm(Cipher candidate) {
		return candidate.getAlgorithm().equalsIgnoreCase(strings[30]);
	}

	/**
	 * Additional data: sequence number (8 bytes), content type, protocol
	 * version (2 bytes) and length (2 bytes).
	 */
	private byte[] buildAad(byte[] sequence, byte contentType, int length) {
		// Layout is sequence in bytes 0-7, content type at 8, version at 9-10 and a big-endian
		// length at 11-12; a length of 300 gives bytes 0x01 and 0x2C. The sequence is expected to
		// be 8 bytes long.
		byte[] aad = new byte[13];
		System.arraycopy(sequence, 0, aad, 0, sequence.length);
		aad[8] = contentType;
		aad[9] = this.version.majorByte;
		aad[10] = this.version.minorByte;
		aad[aad.length - 2] = (byte) (length >> 8);
		aad[aad.length - 1] = (byte) length;
		return aad;
	}

	/**
	 * Nonce: fixed IV followed by the 8-byte explicit part.
	 */
	private byte[] buildNonce(byte[] fixedIv, byte[] explicitNonce) {
		// The fixed IV has to be 4 bytes so that the 8 explicit bytes fill the 12-byte nonce
		// exactly; a longer fixed IV throws on the second copy.
		byte[] nonce = new byte[12];
		int fixedLength = fixedIv.length;
		System.arraycopy(fixedIv, 0, nonce, 0, fixedLength);
		System.arraycopy(explicitNonce, 0, nonce, fixedLength, 8);
		return nonce;
	}

	/**
	 * Prints a hex dump of the array to standard output, decoded with the charset name held in
	 * strings, or a marker line when data is null; IOException is ignored.
	 */
	private static void dump(HexDumpEncoder encoder, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (data == null) {
			System.out.println(strings[3]);
		} else {
			try {
				encoder.encodeBuffer(data, out);
				System.out.println(out.toString(strings[2]));
				out.reset();
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Dumps a slice by copying it into a new array first.
	 */
	private static void dump(HexDumpEncoder encoder, byte[] data, int offset, int length) {
		byte[] slice = new byte[length];
		System.arraycopy(data, offset, slice, 0, length);
		dump(encoder, slice);
	}

	/**
	 * Prints a marker when the buffer's limit is zero; callers that go on using the buffer set its
	 * position again after the dump.
	 */
	private static void dump(HexDumpEncoder encoder, ByteBuffer buffer) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (buffer.limit() == 0) {
			System.out.println(strings[3]);
		} else {
			try {
				encoder.encodeBuffer(buffer, out);
				System.out.println(out.toString(strings[2]));
				out.reset();
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Returns the string's characters as a new array for toXorString to change in place.
	 */
	private static char[] toXorChars(String value) {
		char[] chars = value.toCharArray();
		// one-character strings carry an extra mask on their only char
		if (chars.length == 1) {
			chars[0] ^= 0x42;
		}

		return chars;
	}

	/**
	 * XORs each character with one of five masks chosen by its index mod 5, then interns the
	 * result so equal strings share one instance.
	 */
	private static String toXorString(char[] chars) {
		for (int n = 0; n < chars.length; ++n) {
			char c = chars[n];
			switch (n % 5) {
			case 0:
				c = (char) (c ^ 'k');
				break;
			case 1:
				c = (char) (c ^ 'R');
				break;
			case 2:
				c = (char) (c ^ 'X');
				break;
			case 3:
				c = (char) (c ^ 6);
				break;
			default:
				c = (char) (c ^ 'B');
			}

			chars[n] = c;
		}

		return (new String(chars)).intern();
	}

	/**
	 * Built once when the class initialises, in index order. Indexes are fixed and the code above
	 * refers to them by number, so entries must not be reordered.
	 */
	private static final String[] strings = { toXorString(toXorChars("")), toXorString(toXorChars("")),
			toXorString(toXorChars("")), toXorString(toXorChars("")), toXorString(toXorChars("")),
			toXorString(toXorChars("")), toXorString(toXorChars("")), toXorString(toXorChars("")),
			toXorString(toXorChars("")), toXorString(toXorChars("")), toXorString(toXorChars("")),
			toXorString(toXorChars("")), toXorString(toXorChars("")), toXorString(toXorChars("")),
			toXorString(toXorChars("")), toXorString(toXorChars("")), toXorString(toXorChars("")),
			toXorString(toXorChars("")), toXorString(toXorChars("")), toXorString(toXorChars("")),
			toXorString(toXorChars("")), toXorString(toXorChars("")), toXorString(toXorChars("")),
			toXorString(toXorChars("")), toXorString(toXorChars("")), toXorString(toXorChars("")),
			toXorString(toXorChars("")), toXorString(toXorChars("")), toXorString(toXorChars("")),
			toXorString(toXorChars("")), toXorString(toXorChars("")) };
}
