/*
 * Exercises the licence activation dialog shown on a first start. Empty fields are refused one at
 * a time, an activation answered by the test server leaves no licence flag stored, and Cancelar
 * finishes the activity.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symetix.dental_365server.AppRun;
import com.symetix.dental_365server.R;

import org.junit.Test;

public class LicenseActivationTest extends AppRun {

    @Test
    public void theStandInRefusesTheLicenceAndNothingIsStored() {
        start();
        type(R.id.editNoCuenta, "1712345678");
        type(R.id.editClave, "12345");
        click(R.id.buttonActivar);
        // The toast carries the success status text, yet the licence flag stays unset and the
        // activate button still shows.
        waitFor(() -> toast().equals(activity.getString(R.string.status_activation_success)));
        assertFalse(prefs.getBoolean("licenciaregistrada", false));
        assertTrue(view(R.id.buttonActivar).isShown());
    }

    @Test
    public void emptyAccountThenEmptyKeyAreRefused() {
        start();
        click(R.id.buttonActivar);
        // The account is checked before the key, so with both empty only the account message
        // appears.
        assertEquals("Debe indicar su número de cuenta", toast());
        type(R.id.editNoCuenta, "1712345678");
        click(R.id.buttonActivar);
        assertEquals("Debe indicar la clave de la Cuenta", toast());
    }

    @Test
    public void cancelarEndsTheApp() {
        start();
        click(R.id.buttonCancelar);
        assertTrue(activity.isFinishing());
    }
}
