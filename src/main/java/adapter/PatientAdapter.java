package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.symetix.dental_365server.R;
import com.symetix.dental_365server.ui.pacientes.PatientItem;

import java.util.List;

/** Rows of the patient lists: photo, name, phones and last appointment. */
public class PatientAdapter extends RecyclerView.Adapter<PatientAdapter.Holder> {
    private final List<PatientItem> patients;
    private View.OnClickListener listener;

    public PatientAdapter(List<PatientItem> patients) {
        this.patients = patients;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_paciente, parent, false);
        view.setOnClickListener(listener);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        PatientItem patient = patients.get(position);
        holder.nombre.setText(patient.getName());
        holder.telefonos.setText((patient.getPhone1() + " " + patient.getPhone2()).trim());
        holder.ultimaCita.setText(patient.getLastAppointment());
        holder.foto.setImageBitmap(patient.getPhoto());
    }

    @Override
    public int getItemCount() {
        return patients.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView nombre, telefonos, ultimaCita;
        final ImageView foto;

        Holder(View view) {
            super(view);
            nombre = view.findViewById(R.id.nombre);
            telefonos = view.findViewById(R.id.telefonos);
            ultimaCita = view.findViewById(R.id.ultimaCita);
            foto = view.findViewById(R.id.foto);
        }
    }
}
