package com.symetix.dental_365server.ui.pacientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.Spinner;

import com.symetix.dental_365server.AppRun;
import com.symetix.dental_365server.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PacientesFragmentTest extends AppRun {

    @Test
    public void theListSyncsThePhotosAndShowsThePatients() {
        login("Ana Pérez", "ana123");
        row(R.id.lista_citas, 0).performClick();
        waitFor(() -> activity.findViewById(R.id.lstFinanciacion) != null && itemCount(R.id.lstFinanciacion) == 3);
        type(R.id.txtBuscador, "Juan");
        click(R.id.btnBuscar);
        waitFor(() -> itemCount(R.id.lstFinanciacion) == 1);
        row(R.id.lstFinanciacion, 0).performClick();
        waitFor(() -> activity.findViewById(R.id.lista_citas) != null && rowText(R.id.lista_citas, 0, R.id.nombre).equals("Juan Torres"));

        openPatientList();
        type(R.id.buscado, "");
        click(R.id.lupa);
        waitFor(() -> itemCount(R.id.reciclador) == 3);
        assertEquals("Sucursal 1", ((Spinner) view(R.id.sucursales)).getSelectedItem());
        assertEquals("1001pacientes1", prefs.getString("pacientetabla", ""));
        File photo = new File(activity.getFilesDir(), "Dental-365/Data/Fotos/1f1.dat");
        assertEquals(168, photo.length());
        assertEquals("María López", rowText(R.id.reciclador, 0, R.id.nombre));
        assertNotNull(((ImageView) row(R.id.reciclador, 0).findViewById(R.id.foto)).getDrawable());
        assertEquals("Sin Cita", rowText(R.id.reciclador, 0, R.id.ultimaCita));
        assertEquals("Hoy 08:00", rowText(R.id.reciclador, 1, R.id.ultimaCita));

        type(R.id.buscado, "nadie");
        click(R.id.lupa);
        waitFor(() -> toast().equals("Sin resultados"));
        assertEquals(0, itemCount(R.id.reciclador));
    }

    @Test
    public void aPatientIsDeletedFromItsOptions() {
        openPatientList();
        option(0, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> toast().equals("Paciente Borrado"));
        assertEquals(2, itemCount(R.id.reciclador));
        type(R.id.buscado, "");
        click(R.id.lupa);
        waitFor(() -> !progressShowing());
        assertEquals(2, itemCount(R.id.reciclador));
        assertEquals("Juan Torres", rowText(R.id.reciclador, 0, R.id.nombre));
    }

    @Test
    public void theOptionsCallWriteAndMailThePatient() {
        openPatientList();
        option(0, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0981111111", dial.getDataString());

        option(1, 3);
        Intent whatsapp = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals("https://wa.me/5930983333333?text=Hola%20Juan%20Torres", whatsapp.getDataString());

        option(0, 4);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("maria@ejemplo.com", mail.getData().getSchemeSpecificPart());

        option(1, 4);
        assertEquals("Sin Correo registrado", toast());
    }

    private void option(int position, int option) {
        row(R.id.reciclador, position).performClick();
        waitFor(() -> true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        waitFor(() -> true);
    }
}
