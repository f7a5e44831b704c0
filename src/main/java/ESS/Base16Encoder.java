/*
 * Converts bytes to lowercase hexadecimal text, two characters per byte with the high nibble
 * first, and parses such text back into bytes.
 */
package ESS;

public class Base16Encoder {

	private static final char[] gachi = {'0', '1', '2', '3', '4', '5', '6', '7' , '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	
	public static String encode (byte[] bin) {
		StringBuffer sb = new StringBuffer(bin.length*2);
	    for(int x = 0; x < bin.length; x++) {
	      for (int y = 1; y >= 0; y--) {
	        // The shift binds before the mask, so y=1 picks the high nibble and y=0 the low one;
	        // byte -1 becomes "ff".
	        sb.append(gachi[bin[x] >> (y*4) & 0xf]);
	      }
	    }
	    return sb.toString();
	}

	public static byte[] decode (String str) {
		byte[] ret;
		int sl = str.length()/2;
		ret = new byte[sl];
		
		for (int i=0; i<sl; i++) {
			int a=str.charAt(i*2);
			int b=str.charAt((i*2)+1);
			
			if (a>='0' && a<='9') {
				a-='0';
			} else if (a>='A' && a<='F') {
				a-=65;
				a+=10;
			} else if (a>='a' && a<='f') {
				a-=97;
				a+=10;
			}

			if (b>='0' && b<='9') {
				b-='0';
			} else if (b>='A' && b<='F') {
				b-=65;
				b+=10;
			} else if (b>='a' && b<='f') {
				b-=97;
				b+=10;
			}

			// Example: "7F" gives (7<<4)+15 = 127.
			ret[i] = (byte)((a << 4) + b);
		}
		
		return ret;
	}
}
