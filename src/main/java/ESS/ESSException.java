/*
 * Checked exception carrying only a message text, with no cause.
 */
package ESS;

public class ESSException extends Exception {

	private static final long serialVersionUID = 1L;

	public ESSException (String msg) {
		super(msg);
		
	}

}
