// Stand-in for libESS, the signature engine's native library (proprietary; no registry serves it),
// as the answers of ESSAPI's natives under Robolectric (registered in robolectric.properties; ESSAPI
// is an instrumented class there, whose unanswered natives would return 0, the engine's "done").
// It holds no licence: every activation and activation query is refused with NOT_ACTIVATED, which
// ESSErrors names, and so is signing, which needs an active licence.
package ESS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ESSAPI.class)
public class ShadowESSAPI {

    /** ESSErrors.properties: 1 = "Licencia no activada". */
    static final int NOT_ACTIVATED = 1;

    @Implementation
    protected int Activate(String cs1, String cs2, String cs3, String cs4, boolean b1) {
        return NOT_ACTIVATED;
    }

    @Implementation
    protected int QueryActivate() {
        return NOT_ACTIVATED;
    }

    @Implementation
    protected int EcoBioSignF(String cs1, String cs2, String cs3, String cs4, String cs5, String cs6, String cs7, String cs8,
                              String cs9, String cs10, String cs11, String cs12, boolean b1, boolean b2, int i1, int i2,
                              String cs13, boolean b3, boolean b4) {
        return NOT_ACTIVATED;
    }
}
