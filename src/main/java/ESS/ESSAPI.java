/*
 * Wraps a native library named ESS: a constructor loads it, and the native methods then call into
 * it. A listener can be registered, and the private synchronized EventoPDF passes a status to that
 * listener's pdfEvent when one is set. The constructor taking a path first tries the library
 * search path on a separate thread, and loads the given file only when that attempt fails.
 */
package ESS;

public class ESSAPI {
	
	/**
	 * Written by the checker thread and read by the constructor after join, which makes the write
	 * visible to it.
	 */
	private boolean isDLLLoaded = false;
    private ESSEventListener listener = null;
    
	private class DLLChecker extends Thread {
		public DLLChecker() {}
		public void run() {
			// The thread tries the library from java.library.path; if that fails the flag stays
			// false and the single-argument constructor falls back to System.load.
			isDLLLoaded = false;
			try {
				System.loadLibrary("ESS");
				isDLLLoaded = true;
			} catch (UnsatisfiedLinkError e) {}
		}
	}
	
	/**
	 * Throws UnsatisfiedLinkError if no ESS library is found on java.library.path.
	 */
	public ESSAPI() {
		System.loadLibrary("ESS");
		isDLLLoaded=true;
	}
	
	public ESSAPI(String libname) {
		DLLChecker dc=new DLLChecker();
		dc.start();
		try {
			dc.join();
		} catch (InterruptedException e) {}
		
		// An interrupted join is ignored, so this check uses whatever value the flag holds at that
		// point.
		if (!isDLLLoaded) {
			// System.load needs an absolute file path rather than a library name.
			java.lang.System.load(libname);
		}
	}
	

	public void setListener (ESSEventListener listener) {
        this.listener = listener;
    }

    private synchronized boolean EventoPDF(int status) {
    	
    		if (this.listener != null)
    			listener.pdfEvent(status);

    	// Always reports false to its caller, whether or not a listener was notified.
    	return false;
    }
    
	/* Natives */
    
	public native int Activate (String cs1, String cs2, String cs3, String cs4, boolean b1);
	
	public native String EGET (boolean b1);
	
	public native int EcoBioConfMod (int i1, int i2, int i3, int i4, int i5, boolean b1, String cs1, String cs2, String cs3, boolean b2, String cs4, String cs5, String cs6, String cs7, boolean b3);

	public native int EcoBioEBPLoad (String cs1, String cs2);

	public native int EcoBioLoadDataExtra (String cs1);

	public native int EcoBioPreSignEnc (String cs1, String cs2, boolean b1);

	public native String EcoBioPreSignEncGetPriv ();

	public native String EcoBioPreSignEncGetPub ();

	public native int EcoBioSign (String cs1, String cs2, String cs3, String cs4, String cs5, String cs6, String cs7, String cs8, String cs9, String cs10, String cs11, String cs12, boolean b1, boolean b2, int i1, int i2, String cs13,	boolean b3, boolean b4);

	public native int EcoBioSignF (String cs1, String cs2, String cs3, String cs4, String cs5, String cs6, String cs7, String cs8, String cs9, String cs10, String cs11, String cs12, boolean b1, boolean b2, int i1, int i2, String cs13, boolean b3, boolean b4);

	public native int EcoBioSignXML (String cs1, String cs2, String cs3, String cs4, String cs5, String cs6, String cs7, String cs8, boolean b1, int i1, int i2, String cs9, boolean b2, boolean b3);

	public native int LoadConf (String cs1);

	public native int LoadConfB64 (String cs1);

	public native int QueryActivate ();

    public native String RGET ();

    public native String RGETM ();
    
    public native String RGETM1 ();

    public native int SetLogFile (String cs1);
    
    public native int SetPAdES (int i1, int i2);

}
