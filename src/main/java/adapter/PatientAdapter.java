/*
 * Fills one patient row per PatientItem: RowAdapter inflates the patient row layout and calls bind
 * for each position, and bind copies the name, the two phones, the last appointment and the photo
 * into the row's views.
 */
package adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.symetix.dental_365server.R;
import com.symetix.dental_365server.ui.pacientes.PatientItem;

import java.util.List;

/** Rows of the patient lists: photo, name, phones and last appointment. */
public class PatientAdapter extends RowAdapter<PatientItem> {

    public PatientAdapter(List<PatientItem> patients) {
        super(patients, R.layout.item_paciente);
    }

    /**
     * The phones are joined with one space and then trimmed, so "0981" and "" show as "0981" with
     * no trailing space.
     */
    @Override
    protected void bind(View row, PatientItem patient) {
        ((TextView) row.findViewById(R.id.nombre)).setText(patient.getName());
        ((TextView) row.findViewById(R.id.telefonos)).setText((patient.getPhone1() + " " + patient.getPhone2()).trim());
        ((TextView) row.findViewById(R.id.ultimaCita)).setText(patient.getLastAppointment());
        ((ImageView) row.findViewById(R.id.foto)).setImageBitmap(patient.getPhoto());
    }
}
