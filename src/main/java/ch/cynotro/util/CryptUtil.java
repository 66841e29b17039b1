/*
 * Encrypts and decrypts bytes with AES in CBC mode with PKCS5 padding, using a key and IV supplied
 * by the caller. encryptAes and decryptAes throw the JCE exceptions. The Base64 variants wrap
 * them: they turn ciphertext into Base64 text, or decode Base64 and read the plaintext as UTF-8.
 * On any listed failure they log and return null. Decryption needs the same key and IV that
 * encryption used.
 */
package ch.cynotro.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtil {

	public static byte[] encryptAes(byte[] clear, byte[] key, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

		// The IV must be 16 bytes, the AES block size, or init throws
		// InvalidAlgorithmParameterException; the key must be 16, 24 or 32 bytes, or init throws
		// InvalidKeyException.
		IvParameterSpec paramSpec = new IvParameterSpec(iv);
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		cipher.init(Cipher.ENCRYPT_MODE, keySpec, paramSpec);

		// Padding adds 1 to 16 bytes, so the output is the next multiple of 16 above the input
		// length: 20 bytes give 32, and 16 bytes also give 32.
		byte[] encrypted = cipher.doFinal(clear);

		return encrypted;
	}

	public static byte[] decryptAes(byte[] bytes, byte[] key, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

		IvParameterSpec paramSpec = new IvParameterSpec(iv);
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		cipher.init(Cipher.DECRYPT_MODE, keySpec, paramSpec);

		// doFinal strips the padding; a wrong key or altered ciphertext usually surfaces here as
		// BadPaddingException.
		byte[] decrypted = cipher.doFinal(bytes);

		return decrypted;

	}

	public static String encryptAesBase64(byte[] clear, byte[] key, byte[] iv) {
		String sig = null;
		byte[] bytes;
		try {
			bytes = CryptUtil.encryptAes(clear, key, iv);
		} catch (InvalidKeyException e) {
			Log.e("CYNOTRO", "CryptUtil.encryptAesBase64: InvalidKeyException", e);
			return sig;
		} catch (NoSuchAlgorithmException e) {
			Log.e("CYNOTRO", "CryptUtil.encryptAesBase64: NoSuchAlgorithmException", e);
			return sig;
		} catch (NoSuchPaddingException e) {
			Log.e("CYNOTRO", "CryptUtil.encryptAesBase64: NoSuchPaddingException", e);
			return sig;
		} catch (InvalidAlgorithmParameterException e) {
			Log.e("CYNOTRO", "CryptUtil.encryptAesBase64: InvalidAlgorithmParameterException", e);
			return sig;
		} catch (IllegalBlockSizeException e) {
			Log.e("CYNOTRO", "CryptUtil.encryptAesBase64: IllegalBlockSizeException", e);
			return sig;
		} catch (BadPaddingException e) {
			Log.e("CYNOTRO", "CryptUtil.encryptAesBase64: BadPaddingException", e);
			return sig;
		}
		// Reached only when encryption succeeded, since each failure path above returns null.
		sig = Base64.encode(bytes);
		return sig;
	}

	public static String decryptAesBase64(String base64, byte[] key, byte[] iv) {
		String clear;
		try {
			byte[] bytes = CryptUtil.decryptAes(Base64.decode(base64), key, iv);
			// The plaintext is taken to be UTF-8 text; byte sequences that are not valid UTF-8 are
			// replaced rather than rejected.
			clear = new String(bytes, "UTF-8");
		} catch (InvalidKeyException e) {
			Log.e("CYNOTRO", "CryptUtil.decryptAesBase64: InvalidKeyException", e);
			clear = null;
		} catch (NoSuchAlgorithmException e) {
			Log.e("CYNOTRO", "CryptUtil.decryptAesBase64: NoSuchAlgorithmException", e);
			clear = null;
		} catch (NoSuchPaddingException e) {
			Log.e("CYNOTRO", "CryptUtil.decryptAesBase64: NoSuchPaddingException", e);
			clear = null;
		} catch (InvalidAlgorithmParameterException e) {
			Log.e("CYNOTRO", "CryptUtil.decryptAesBase64: InvalidAlgorithmParameterException", e);
			clear = null;
		} catch (IllegalBlockSizeException e) {
			Log.e("CYNOTRO", "CryptUtil.decryptAesBase64: IllegalBlockSizeException", e);
			clear = null;
		} catch (BadPaddingException e) {
			Log.e("CYNOTRO", "CryptUtil.decryptAesBase64: BadPaddingException", e);
			clear = null;
		} catch (UnsupportedEncodingException e) {
			Log.e("CYNOTRO", "CryptUtil.decryptAesBase64: UnsupportedEncodingException", e);
			clear = null;
		}
		return clear;
	}

}
