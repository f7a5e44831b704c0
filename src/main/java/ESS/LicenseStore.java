/*
 * Holds two license strings and returns them either unchanged or, when a non-empty salt was given,
 * decoded with a key derived from that salt. The key is the MD5 hex of the salt passed twice
 * through Base64Coder.encodeString. Decoding shifts each Base64 digit of the stored text down by
 * the matching key digit modulo 64 and hands the result to Base64Coder.decodeString. Nothing is
 * cached, so each getter call repeats the work.
 */
package ESS;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Guarda las licencias; si se indica una sal, se descifran con ella al leerlas.
 */
public class LicenseStore {

	private String storedLicenseAPI = null;
	private String storedLicenseMaquina = null;
	private String salt = null;

	public LicenseStore(String storedLicenseAPI, String storedLicenseMaquina, String salt) {
		this.storedLicenseAPI = storedLicenseAPI;
		this.storedLicenseMaquina = storedLicenseMaquina;
		this.salt=salt;
	}

	/**
	 * Leaves salt null, so both getters return the stored strings as given.
	 */
	public LicenseStore(String storedLicenseAPI, String storedLicenseMaquina) {
		this.storedLicenseAPI = storedLicenseAPI;
		this.storedLicenseMaquina = storedLicenseMaquina;
	}

	public String getLicenseAPI() {
		if (this.salt == null || this.salt.isEmpty()) {
			return this.storedLicenseAPI;
		} else {
			return customDecrypt(this.storedLicenseAPI, this.salt);
		}
	}

	public String getLicenseMaquina() {
		if (this.salt == null || this.salt.isEmpty()) {
			return this.storedLicenseMaquina;
		} else {
			return customDecrypt(this.storedLicenseMaquina, this.salt);
		}
	}

	private String customDecrypt(String text, String salt) {
		String passwordhash = Base64Coder.encodeString(Base64Coder.encodeString(this.md5(salt)));
		String data = Base64Coder.decodeString(text);
		
		int passwordhash_length = passwordhash.length();
		// Only characters before the first '=' are used as key digits.
		int passwordhashPaddingPosition = passwordhash.indexOf("=");
		
		if(passwordhashPaddingPosition != -1)
			passwordhash_length = passwordhashPaddingPosition; 
		
		int data_length = data.length();
		int dataPaddingPosition = data.indexOf("=");
		
		if(dataPaddingPosition != -1)
			data_length = dataPaddingPosition; 
		
		int buff;
		int passwordPos;
		int key;
		
		StringBuilder result = new StringBuilder();

		for (int i = 0; i < data_length; i++) {

			
			key = b64ToInt(data.charAt(i));
			// The key repeats cyclically over the data's digits.
			buff = b64ToInt(passwordhash.charAt(i % passwordhash_length));
			passwordPos = key - buff;

			// Wraps the difference into 0..63: data 'D' (3) minus key 'K' (10) is -7, plus 64
			// gives 57, which is emitted as '5'.
			if (passwordPos < 0) {
				key += 64;
				passwordPos = key - buff;
			}

			result.append(intTob64(passwordPos));

		}
		
		// Re-appends one '=' for each character from the first '=' to the end of the data.
		if(dataPaddingPosition != -1)
		{
			int difLenght = data.length() - data_length;
			for(int i = 0; i < difLenght; i++){
				result.append("=");
			}
		}

		return Base64Coder.decodeString(result.toString());
	}

	private String md5(String salt) {
		// getBytes uses the platform default charset, so a non-ASCII salt can give different keys
		// on different systems.
		byte[] str_bytes = salt.getBytes();
		StringBuilder sb = new StringBuilder();
 
		/*Using MessageDigest update() method to provide input*/		
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(str_bytes);
			/*Complete hash computation*/
			byte[] md5_in_bytes = digest.digest();
			
			sb.append(Base16Encoder.encode(md5_in_bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("No md5 algorithm " + e.getMessage(), e);
		}

		return sb.toString();
	}

	private int b64ToInt(char b64Value) {

		// Both '+'/'-' and '/'/'_' are accepted for 62 and 63; '=' and other characters give -1.
		if (b64Value >= 'A' && b64Value <= 'Z') { // 0-25
			return b64Value - 65;
		} else if (b64Value >= 'a' && b64Value <= 'z') { // 26-51
			return b64Value - 71;
		} else if (b64Value >= '0' && b64Value <= '9') { // 52-61
			// '0' is 48, so adding 4 gives 52.
			return b64Value + 4;
		} else if (b64Value == '+' || b64Value == '-') { // 62
			return 62;
		} else if (b64Value == '/' || b64Value == '_') { // 63
			return 63;
		}
		return -1;
	}

	private char intTob64(int encodedBuff) {

		char output;

		if (encodedBuff >= 0 && encodedBuff <= 25) {// 0-25
			output = (char) (encodedBuff + 65);
		} else if (encodedBuff >= 26 && encodedBuff <= 51) {// 26-51
			output = (char) (encodedBuff + 71);
		} else if (encodedBuff >= 52 && encodedBuff <= 61) {// 52-61
			output = (char) (encodedBuff - 4);
		} else if (encodedBuff == 62) {// 62
			output = '+';
		} else if (encodedBuff == 63) {// 63
			output = '/';
		} else {
			// Only the '+' and '/' forms are produced; values outside 0..63 become '='.
			output = '=';
		}

		return output;
	}

}
