package ch.cynotro.util;

/**
 * The Base64 text form used by CryptUtil, handed on to the platform's android.util.Base64.
 */
public class Base64 {

	public static String encode(byte[] bytes) {
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String base64) {
		return android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
	}
}
