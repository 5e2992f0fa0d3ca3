/*
 * Checks the login dialog with a licence already stored by storeLicence. The dialog shows the
 * account, payment and expiry lines and fills the user spinner from the server. A correct password
 * stores the user's id, type and branches and opens the main layout. Wrong passwords, an expired
 * account, the WhatsApp button and Salir are covered as well.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.symetix.dental_365server.AppRun;
import com.symetix.dental_365server.R;

import java.time.LocalDate;

import org.junit.Test;

public class LoginDialogTest extends AppRun {

    @Test
    public void aUserLogsInAndTheBranchesAreStored() {
        storeLicence(LocalDate.now().plusDays(10).toString());
        start();
        waitFor(() -> view(R.id.id_login_btn).isEnabled());
        // The account line joins the stored account and owner with " |  ", which puts two spaces
        // before the owner.
        assertEquals("1712345678 |  Ana Pérez", ((TextView) view(R.id.id_cuenta_lbl)).getText().toString());
        // The payment line is the stored date followed by the stored price in parentheses and a
        // dollar sign.
        assertEquals("2026-11-01 (30 $).", ((TextView) view(R.id.id_fpago_lbl)).getText().toString());
        // An expiry of today plus 10 days shows that date followed by "(restan 10 días)".
        assertEquals(LocalDate.now().plusDays(10) + " (restan 10 días)", ((TextView) view(R.id.id_fvencimiento_lbl)).getText().toString());
        assertEquals(activity.getString(R.string.ingreso), ((Button) view(R.id.id_login_btn)).getText().toString());
        // The spinner lists the four users loaded for the account.
        assertEquals(4, ((Spinner) view(R.id.id_sucursal_spinner)).getCount());

        select(R.id.id_sucursal_spinner, "Luis Gómez");
        type(R.id.id_password_txt, "luis123");
        click(R.id.id_login_btn);
        waitFor(() -> activity.findViewById(R.id.nav_host_fragment) != null);
        // After login the user's id and type are stored, the password is not, and the branches are
        // stored as the digit string "1".
        assertEquals("3", prefs.getString("usid", ""));
        assertEquals("doctor", prefs.getString("ustipo", ""));
        assertNull(prefs.getString("usclave", null));
        assertEquals("1", prefs.getString("Sucursales", ""));
        assertEquals("Bienvenido: Luis Gómez", toast());
        // The agenda's first loads end here, not in the next test
        settle();
    }

    @Test
    public void aWrongPasswordIsRefused() {
        storeLicence("2099-12-31");
        start();
        waitFor(() -> view(R.id.id_login_btn).isEnabled());
        type(R.id.id_password_txt, "otra");
        click(R.id.id_login_btn);
        waitFor(() -> toast().equals(activity.getString(R.string.pass_incorrecto)));
        // A refused password leaves the main layout unset and stores no user id.
        assertNull(activity.findViewById(R.id.nav_host_fragment));
        assertEquals("", prefs.getString("usid", ""));
    }

    @Test
    public void anExpiredAccountIsRefused() {
        storeLicence(LocalDate.now().minusDays(3).toString());
        start();
        waitFor(() -> view(R.id.id_login_btn).isEnabled());
        TextView expiry = view(R.id.id_fvencimiento_lbl);
        // A date three days in the past shows CuentaVencida in place of the remaining days, in red
        // (200, 0, 0).
        assertEquals(LocalDate.now().minusDays(3) + " (CuentaVencida)", expiry.getText().toString());
        assertEquals(Color.rgb(200, 0, 0), expiry.getCurrentTextColor());
        type(R.id.id_password_txt, "admin123");
        click(R.id.id_login_btn);
        // The toast is read right after click with no waitFor, so this refusal arrives without
        // waiting for a server answer.
        assertEquals("Debe abonar a su cuenta para seguir usando el sistema", toast());
        assertNull(activity.findViewById(R.id.nav_host_fragment));
    }

    @Test
    public void whatsappOpensWaMeAndSalirEndsTheApp() {
        storeLicence("2099-12-31");
        start();
        click(R.id.id_whatsapp_btn);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // MainActivity builds this view intent from the dialog's Whatsapp action.
        assertEquals("https://wa.me/", intent.getDataString());
        click(R.id.id_cancelar_btn);
        // Salir from the login finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
