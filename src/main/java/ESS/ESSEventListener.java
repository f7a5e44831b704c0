/*
 * Callbacks for ESSAPI clients; pdfEvent receives the status ESSAPI forwards.
 */
package ESS;

public interface ESSEventListener {

	public void randomEvent (long i, long j);

	public void pdfEvent (int type);

}
