/*
 * Drives the clinic registration dialog end to end against the server that AppRun starts. The
 * dialog opens from the activation dialog's register button and loads a country list into a
 * spinner. Its fields are checked one at a time; on success the account and licence are stored and
 * activation returns with both filled in. A refused id, phone or mail leaves the dialog open and
 * its button enabled again.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.symetix.dental_365server.AppRun;
import com.symetix.dental_365server.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ClinicRegistrationDialogTest extends AppRun {

    @Test
    public void aNewClinicIsRegisteredAndActivationReopensFilledIn() {
        start();
        click(R.id.buttonRegistro);
        // The spinner fills asynchronously: a prompt entry at position 0 plus three countries
        // makes four items.
        waitFor(() -> view(R.id.spinnerPais) != null && ((Spinner) view(R.id.spinnerPais)).getCount() == 4);
        assertEquals("Seleccione", ((Spinner) view(R.id.spinnerPais)).getItemAtPosition(0));
        select(R.id.spinnerPais, "Perú");
        // Choosing Perú must put 51 in the phone prefix field; waitFor allows for that to happen
        // after the selection.
        waitFor(() -> ((EditText) view(R.id.editPrefijoTel)).getText().toString().equals("51"));
        fillRegistration("1799999999", "0997777777", "nueva@ejemplo.com");
        click(R.id.buttonRegistrar);
        waitFor(() -> view(R.id.buttonActivar) != null);
        assertEquals("1799999999", prefs.getString("cuenta", ""));
        // The stored licence is the account plus 365, times 1983: (1799999999 + 365) × 1983 =
        // 3569400721812, computed in long because the product exceeds the int range.
        assertEquals(String.valueOf((1799999999L + 365) * 1983L), prefs.getString("licencia", ""));
        assertEquals("1799999999", ((EditText) view(R.id.editNoCuenta)).getText().toString());
        assertEquals(prefs.getString("licencia", ""), ((EditText) view(R.id.editClave)).getText().toString());
        // In the reopened activation dialog the register button is no longer clickable.
        assertFalse(view(R.id.buttonRegistro).isClickable());
    }

    @Test
    public void eachRegistrationFieldIsChecked() {
        start();
        view(R.id.buttonRegistro).performClick();
        // Pressing register before the spinner has any items must still give the country message.
        click(R.id.buttonRegistrar); // before the country list has come
        assertEquals("Debe seleccionar su país", toast());
        waitFor(() -> ((Spinner) view(R.id.spinnerPais)).getCount() == 4);
        click(R.id.buttonRegistrar);
        // There are two toasts in total: the prompt at position 0 counts as no country, so the
        // second press repeats the same message.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Debe seleccionar su país", toast());
        select(R.id.spinnerPais, "Ecuador");
        // Each row is {expected message, id name of the field that should gain focus, text to
        // type}; the last two rows show that a mail missing its domain is checked separately from
        // an empty mail.
        String[][] steps = {
                {"Debe indicar la Ciudad Matríz", "editCiudad", "Quito"},
                {"Debe indicar el Nombre de la Clínica", "editClinica", "Dental Norte"},
                {"Debe indicar el Nombre del Propietario", "editPropietario", "Rosa Mora"},
                {"Debe indicar el Id del Propietario", "editCuenta", "1788888888"},
                {"Debe indicar el Teléfono del Propietario", "editTelefono", "0996666666"},
                {"Debe indicar el Correo del Propietario", "editCorreo", "rosa@"},
                {"El Correo introducido es Incorrecto", "editCorreo", "rosa@ejemplo.com"}};
        // After the last step every field is valid, but register is not pressed again, so nothing
        // is sent.
        assertFieldChecks(R.id.buttonRegistrar, steps);
    }

    @Test
    public void registeredAccountPhoneAndMailAreRefusedAndCancelReturns() {
        start();
        click(R.id.buttonRegistro);
        waitFor(() -> ((Spinner) view(R.id.spinnerPais)).getCount() == 4);
        select(R.id.spinnerPais, "Ecuador");
        String[][] cases = {
                {"1712345678", "0995555555", "otra@ejemplo.com", "El ID ya se encuentra registrado, revise su correo"},
                {"1711111111", "0991234567", "otra@ejemplo.com", "Número de teléfono ya se encuentra registrado, revise su correo"},
                {"1711111111", "0995555555", "clinica@ejemplo.com", "El correo ya se encuentra registrado, revise su correo"}};
        for (String[] refused : cases) {
            fillRegistration(refused[0], refused[1], refused[2]);
            view(R.id.buttonRegistrar).performClick();
            // Right after the press the button is disabled and shows the registering text while
            // the answer is pending.
            assertFalse(view(R.id.buttonRegistrar).isEnabled());
            assertEquals(activity.getString(R.string.registering), ((Button) view(R.id.buttonRegistrar)).getText().toString());
            waitFor(() -> toast().equals(refused[3]));
            // Each refusal enables the button again, and fillRegistration overwrites the fields
            // for the next case in the same dialog.
            assertTrue(view(R.id.buttonRegistrar).isEnabled());
        }
        // Cancel returns to activation, where the register button is clickable again because no
        // registration succeeded.
        click(R.id.buttonCancelar);
        assertTrue(view(R.id.buttonActivar).isShown());
        assertTrue(view(R.id.buttonRegistro).isClickable());
    }

    /**
     * Fills every field except the country, which the caller must already have selected; only id,
     * phone and mail vary between calls.
     */
    private void fillRegistration(String account, String phone, String mail) {
        type(R.id.editCiudad, "Lima");
        type(R.id.editClinica, "Dental Norte");
        type(R.id.editPropietario, "Rosa Mora");
        type(R.id.editCuenta, account);
        type(R.id.editTelefono, phone);
        type(R.id.editCorreo, mail);
    }
}
