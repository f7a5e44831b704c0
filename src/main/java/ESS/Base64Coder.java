package ESS;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 over strings whose characters are taken as single bytes (ISO-8859-1), so any byte
 * sequence survives a decode/encode round trip.
 */
public class Base64Coder {

	public static String encodeString(String s) {
		// Characters above U+00FF have no ISO-8859-1 byte and are written as '?'.
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * The data ends at the first '='; line breaks inside the text are skipped.
	 */
	public static String decodeString(String s) {
		// Padding and anything after the first '=' are dropped before decoding.
		int end = s.indexOf('=');
		if (end != -1)
			s = s.substring(0, end);
		return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.ISO_8859_1);
	}
}
