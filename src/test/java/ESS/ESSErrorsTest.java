package ESS;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ESSErrorsTest {

    @Test
    public void knownCodeHasItsMessageUnknownCodeIsUnknown() {
        ESSErrors errors = new ESSErrors();
        assertEquals("0 Operaci\u00f3n correcta", errors.getError(0));
        // A code with no entry comes back as the code followed by Desconocido.
        assertEquals("4711 Desconocido", errors.getError(4711));
    }
}
