package com.ellenix.cf.util;

import java.nio.ByteBuffer;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SEED 128-bit block cipher (BouncyCastle's SEEDEngine) in ECB mode with PKCS7 padding, the
 * block-by-block use of KISA's reference SEED routines: no IV travels with the data, so the same
 * key turns the same text into the same cipher text. The key is sized to 16 bytes: a longer key
 * is cut, a shorter one is filled with zero bytes.
 */
public class SEED {

	private final KeyParameter key;

	public SEED(byte[] key) {
		// The key is always 16 bytes: a 10-byte key gets six zero bytes, and a 20-byte key loses
		// its last four. A null key throws NullPointerException.
		byte[] sized = new byte[16];
		System.arraycopy(key, 0, sized, 0, Math.min(key.length, sized.length));
		this.key = new KeyParameter(sized);
	}

	public byte[] Encrypt(byte[] data) throws InvalidCipherTextException {
		return process(true, data);
	}

	public byte[] Decrypt(byte[] data) throws InvalidCipherTextException {
		return process(false, data);
	}

	/** Reads the remaining bytes of data and returns the result in a new buffer. */
	public ByteBuffer Encrypt(ByteBuffer data) throws InvalidCipherTextException {
		return ByteBuffer.wrap(process(true, remaining(data)));
	}

	public ByteBuffer Decrypt(ByteBuffer data) throws InvalidCipherTextException {
		return ByteBuffer.wrap(process(false, remaining(data)));
	}

	private byte[] process(boolean encrypt, byte[] data) throws InvalidCipherTextException {
		// A fresh cipher per call, so no cipher state carries from one call to the next.
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SEEDEngine());
		cipher.init(encrypt, key);
		// This is an upper bound. Encrypting 20 bytes gives 32 and 16 bytes gives 32 (a whole pad
		// block). Decrypting yields less once padding is removed, hence the trim below.
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int length = cipher.processBytes(data, 0, data.length, out, 0);
		// Throws InvalidCipherTextException when decrypted padding is bad or the input is not a
		// whole number of 16-byte blocks.
		length += cipher.doFinal(out, length);
		if (length == out.length) {
			return out;
		}
		byte[] result = new byte[length];
		System.arraycopy(out, 0, result, 0, length);
		return result;
	}

	private static byte[] remaining(ByteBuffer data) {
		byte[] bytes = new byte[data.remaining()];
		// Moves the buffer's position to its limit; the caller's buffer is used up.
		data.get(bytes);
		return bytes;
	}
}
