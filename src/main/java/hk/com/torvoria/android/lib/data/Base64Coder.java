package hk.com.torvoria.android.lib.data;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 for the pages' free text ("|"-separated requests and answers) and for binary data.
 * Text is taken as UTF-8; line breaks inside encoded data are ignored when decoding.
 */
public class Base64Coder {

	public static char[] encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data).toCharArray();
	}

	public static byte[] decode(String data) {
		return Base64.getMimeDecoder().decode(data);
	}

	public static String encodeString(String text) {
		return new String(encode(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decodeString(String data) {
		return new String(decode(data), StandardCharsets.UTF_8);
	}
}
