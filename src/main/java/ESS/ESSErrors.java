/*
 * Maps numeric error codes to messages loaded from a properties resource beside the class, and
 * formats them as code-plus-text.
 */
package ESS;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 
 * Clase para codigos de error
 *
 */
public class ESSErrors {

	
	private Map<Integer, String> errors = new HashMap<Integer, String>();
	
	public ESSErrors() {
		initErrors();
	}
	
	/**
	 * An unknown code 7 yields "7 Desconocido"; a known one yields "7 " followed by its message.
	 */
	public String getError(int number) {
		String error =  this.errors.get(number);
		if (error == null) {
			error = number + " Desconocido";
		} else {
			error = number + " " + error;
		}
		return error;
	}
	
	private void initErrors() {
		try {
			Properties p = new Properties();
			// For this class the resource path is ESS/ESSErrors.properties, looked up through the
			// class loader.
			String fileName = this.getClass().getName().replace('.', '/') + ".properties";
			InputStream is = this.getClass().getClassLoader().getResourceAsStream(fileName);
			if (is == null)
				throw new FileNotFoundException(fileName);
			p.load(is);
			for (Object key : p.keySet()) {
				// A non-numeric key throws an uncaught NumberFormatException.
				int keynum = Integer.parseInt(key.toString());
				String value = p.get(key).toString();
				errors.put(keynum, value);
			}
		} catch (IOException e) {
			// A missing or unreadable resource aborts construction with an unchecked exception.
			throw new RuntimeException("Fail to load properties files " + e.getMessage(), e);
		}
	}
}
