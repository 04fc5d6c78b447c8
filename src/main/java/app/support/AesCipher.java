/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using the static key
 * and iv shared by every instance. Both methods print and swallow any failure and return null
 * instead, so callers must check the result.
 */
package app.support;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

	public static byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0 };
	public static byte[] iv = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0 };

	public byte[] decrypt(byte[] src) {
		byte[] dst = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			// The IV is the first block-size bytes of iv, which is 16 for AES.
			IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, cipher
					.getBlockSize());
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			dst = cipher.doFinal(src);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dst;
	}

	public byte[] encrypt(byte[] src) {
		byte[] dst = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, cipher
					.getBlockSize());
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			dst = cipher.doFinal(src);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dst;
	}

}
