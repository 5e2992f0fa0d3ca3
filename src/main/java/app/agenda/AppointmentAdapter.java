package app.agenda;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.symetix.dental_365server.R;

import java.util.List;

/** Rows of the agenda: time, photo, name, phones and attendance ("1" attends, "2" does not). */
public class AppointmentAdapter extends RecyclerView.Adapter<AppointmentAdapter.Holder> {
    private final List<Appointment> citas;
    private View.OnClickListener listener;

    public AppointmentAdapter(List<Appointment> citas) {
        this.citas = citas;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cita, parent, false);
        view.setOnClickListener(listener);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Appointment cita = citas.get(position);
        holder.hora.setText(cita.getHora());
        holder.nombre.setText(cita.getNombre());
        holder.telefonos.setText((cita.getTelefono1() + " " + cita.getTelefono2()).trim());
        String asistira = cita.getCitaAsistira();
        holder.asistencia.setText(asistira.equals("1") ? R.string.asiste : R.string.noasiste);
        holder.asistencia.setVisibility(asistira.equals("1") || asistira.equals("2") ? View.VISIBLE : View.GONE);
        holder.foto.setImageBitmap(cita.getPhoto());
    }

    @Override
    public int getItemCount() {
        return citas.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView hora, nombre, telefonos, asistencia;
        final ImageView foto;

        Holder(View view) {
            super(view);
            hora = view.findViewById(R.id.hora);
            nombre = view.findViewById(R.id.nombre);
            telefonos = view.findViewById(R.id.telefonos);
            asistencia = view.findViewById(R.id.asistencia);
            foto = view.findViewById(R.id.foto);
        }
    }
}
