/*
 * Binds each Appointment to the agenda row layout through RowAdapter. Time, name, joined phones
 * and photo are copied as they are, and the attendance label is chosen from the attendance flag.
 */
package app.agenda;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.symetix.dental_365server.R;

import java.util.List;

import adapter.RowAdapter;

/** Rows of the agenda: time, photo, name, phones and attendance ("1" attends, "2" does not). */
public class AppointmentAdapter extends RowAdapter<Appointment> {

    public AppointmentAdapter(List<Appointment> citas) {
        super(citas, R.layout.item_cita);
    }

    @Override
    protected void bind(View row, Appointment cita) {
        ((TextView) row.findViewById(R.id.hora)).setText(cita.getHora());
        ((TextView) row.findViewById(R.id.nombre)).setText(cita.getNombre());
        ((TextView) row.findViewById(R.id.telefonos)).setText((cita.getTelefono1() + " " + cita.getTelefono2()).trim());
        ((ImageView) row.findViewById(R.id.foto)).setImageBitmap(cita.getPhoto());
        String asistira = cita.getCitaAsistira();
        TextView asistencia = row.findViewById(R.id.asistencia);
        // Any flag other than "1" picks the not-attending text; for "0" or "" the text is set
        // here, but the next line hides the view.
        asistencia.setText(asistira.equals("1") ? R.string.asiste : R.string.noasiste);
        // Only "1" and "2" show the label, as the attends text or the does-not text. Any other
        // value sets GONE, so the view takes no space in the row.
        asistencia.setVisibility(asistira.equals("1") || asistira.equals("2") ? View.VISIBLE : View.GONE);
    }
}
