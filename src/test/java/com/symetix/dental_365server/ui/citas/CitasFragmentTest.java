/*
 * Runs the agenda screen after logging in. A branch spinner and a doctor spinner choose whose day
 * is shown, a date picker picks the day, and the list shows half-hour rows where free rows read
 * Disponible. Tapping a free row opens a patient search for booking; tapping a booked row opens a
 * menu to delete, call, message or mark attendance. Timing cases cover leaving a booking early, a
 * branch with no doctors and a server that stops answering.
 */
package com.symetix.dental_365server.ui.citas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.symetix.dental_365server.AppRun;
import com.symetix.dental_365server.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class CitasFragmentTest extends AppRun {

    @Test
    public void theAgendaShowsTheDayWithItsBookings() {
        login("Ana Pérez", "ana123");
        Spinner branches = view(R.id.spinner_sucursal);
        // The user sees two branches with the first one selected; the doctor spinner fills
        // afterwards with two doctors and selects the logged-in user.
        assertEquals(2, branches.getCount());
        assertEquals("Sucursal 1", branches.getSelectedItem());
        waitFor(() -> ((Spinner) view(R.id.spinner_doctor)).getCount() == 2);
        assertEquals("Ana Pérez", ((Spinner) view(R.id.spinner_doctor)).getSelectedItem());

        pickDay();
        // There are 26 rows because the half hours from 8:00 to 20:30 inclusive give (20:30 −
        // 8:00) / 0:30 + 1 = 26.
        assertEquals(26, list().getAdapter().getItemCount());
        assertRow(0, "8:00", "Disponible");
        assertRow(1, "8:30", "María López");
        // AppointmentAdapter joins the two phones with one space.
        assertEquals("0981111111 0982222222", text(1, R.id.telefonos));
        assertRow(4, "10:00", "Juan Torres");
        // text() returns "" for a hidden label, so this row's attendance flag must be one that
        // shows the label.
        assertEquals("Asiste", text(4, R.id.asistencia));
        assertRow(25, "20:30", "Disponible");

        // Changing the doctor reloads the day: the other doctor has a booking at row 2 and none at
        // 8:30.
        select(R.id.spinner_doctor, "Luis Gómez");
        waitFor(() -> text(2, R.id.nombre).equals("Carla Vega"));
        assertRow(1, "8:30", "Disponible");
    }

    @Test
    public void aFreeRowBooksTheChosenPatient() {
        login("Ana Pérez", "ana123");
        pickDay();
        // Row 2 (9:00) is free, so the tap opens the patient list, which holds three patients
        // before any search.
        clickRow(2);
        waitFor(() -> activity.findViewById(R.id.lstFinanciacion) != null
                && ((RecyclerView) view(R.id.lstFinanciacion)).getChildCount() == 3);
        type(R.id.txtBuscador, "carla");
        click(R.id.btnBuscar);
        RecyclerView patients = view(R.id.lstFinanciacion);
        waitFor(() -> patients.getAdapter().getItemCount() == 1 && patients.getChildCount() == 1);
        // The search text is saved under Buscado, and the list narrows to one patient.
        assertEquals("carla", prefs.getString("Buscado", ""));
        patients.getChildAt(0).performClick();
        // Choosing the patient books row 2 and returns to the agenda, which now shows that patient
        // at 9:00.
        waitFor(() -> activity.findViewById(R.id.lista_citas) != null && list().getChildCount() > 2
                && text(2, R.id.nombre).equals("Carla Vega"));
        assertEquals("9:00", text(2, R.id.hora));
    }

    @Test
    public void aBookedRowIsCalledMessagedMarkedAndDeleted() {
        login("Ana Pérez", "ana123");
        pickDay();
        clickRow(1);
        // Item 3 of the booked-row menu marks attendance, and the row then shows Asiste.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitFor(() -> text(1, R.id.asistencia).equals("Asiste"));

        clickRow(1);
        // Item 1 opens a second list with the two phones, and its item 1 dials the second phone.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0982222222", dial.getDataString());

        clickRow(4);
        // Item 2 sends a WhatsApp reminder: the number is the stored prefix 593 followed by the
        // full phone 0983333333, and the text is URL-encoded with the name, clinic, date and time.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent whatsapp = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertTrue(whatsapp.getDataString(), whatsapp.getDataString().startsWith(
                "https://wa.me/5930983333333?text=Hola%20Juan%20Torres%2C%20saludos%20de%20parte%20de%20Cl%C3%ADnica%20Sonrisas"
                        + "%2C%20le%20recordamos%20su%20cita%20para%20el%202026-11-30%20a%20las%2010%3A00"));

        clickRow(1);
        // Item 0 deletes the booking after a confirming dialog, and the row goes back to
        // Disponible.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(1, R.id.nombre).equals("Disponible"));
        assertEquals("Cita Borrada", toast());
    }

    @Test
    public void leavingTheBookingBeforeThePatientsComeKeepsTheAgenda() {
        login("Ana Pérez", "ana123");
        pickDay();
        synchronized (server) { // the stand-in answers under this lock: nothing comes while it is held
            clickRow(0);
            waitFor(() -> activity.findViewById(R.id.lstFinanciacion) != null);
            // Cancelling the patient dialog and going back happen before the patient answer can
            // arrive.
            ShadowDialog.getLatestDialog().cancel();
            activity.onBackPressed();
            waitFor(() -> activity.findViewById(R.id.lista_citas) != null);
        }
        waitFor(() -> list().getChildCount() > 2 && !progressShowing());
        settle();
        // Once the held-back answers have arrived, row 1 still shows its booking.
        assertRow(1, "8:30", "María López");
    }

    @Test
    public void aBranchWithoutDoctorsShowsNoAgenda() {
        // An empty spinner selects nothing, as on a device, instead of its first item
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            login("Ana Pérez", "ana123");
            // Sucursales holds one digit per branch, so "13" lists branches 1 and 3; the menu
            // reopens the agenda so the new value is read.
            prefs.edit().putString("Sucursales", "13").apply(); // no user works in branch 3
            assertTrue(shadowOf(activity).clickMenuItem(R.id.nav_agenda));
            waitFor(() -> ((Spinner) view(R.id.spinner_sucursal)).getItemAtPosition(1).equals("Sucursal 3"));
            pickDay();
            select(R.id.spinner_sucursal, "Sucursal 3");
            // With no doctor selected the list is emptied.
            waitFor(() -> list().getAdapter().getItemCount() == 0);
            click(R.id.buttonDate);
            // Picking another date with no doctor selected must load nothing: no rows, no progress
            // dialog and no no-data toast.
            pickDate(2026, 11, 1);
            settle();
            assertEquals(0, list().getAdapter().getItemCount());
            assertFalse(progressShowing());
            assertFalse(toast().equals(activity.getString(R.string.no_datos)));
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void anUnansweredServerIsReported() {
        login("Ana Pérez", "ana123");
        waitFor(() -> list().getAdapter() != null);
        // Once the server is stopped, both the next day load and a row tap fail; each shows its
        // own message and closes the progress dialog.
        server.stop();
        pickDay();
        waitFor(() -> toast().equals(activity.getString(R.string.no_datos)));
        assertFalse(progressShowing());
        clickRow(0);
        waitFor(() -> toast().equals(activity.getString(R.string.Errorcomunicacion)));
        assertFalse(progressShowing());
    }

    private void pickDay() {
        waitFor(() -> list().getAdapter() != null && !progressShowing()); // today's agenda first
        click(R.id.buttonDate);
        // DatePicker months count from 0, so month 10 is November, shown as 2026-11-30.
        pickDate(2026, 10, 30);
        assertEquals("2026-11-30", ((TextView) view(R.id.input_fecha)).getText().toString());
        // More than two laid-out rows means the picked day's list has arrived.
        waitFor(() -> list().getChildCount() > 2 && !progressShowing());
    }

    private RecyclerView list() {
        return view(R.id.lista_citas);
    }

    private void clickRow(int position) {
        row(R.id.lista_citas, position).performClick();
        // waitFor(() -> true) idles the main looper once, so whatever the tap opens is shown
        // before the caller goes on.
        waitFor(() -> true);
    }

    private String text(int position, int id) {
        return rowText(R.id.lista_citas, position, id);
    }

    private void assertRow(int position, String hora, String nombre) {
        assertEquals(hora, text(position, R.id.hora));
        assertEquals(nombre, text(position, R.id.nombre));
    }
}
