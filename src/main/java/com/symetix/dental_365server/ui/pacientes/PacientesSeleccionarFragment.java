/*
 * Searches the server's patient table and books an appointment slot for the patient the user taps.
 * onCreateView reads the slot (Fila, Hora, Doctor, Fecha) from the arguments and the server, key,
 * user id and branch from the "datos" preferences, then starts a search. Each reply record passes
 * through shared per-record fields into AddItem before the list is rebound. A tap sets ficha and
 * posts the appointment, whose reply triggers a PatientListRefresher refresh. Requests are tagged
 * with the fragment so onDestroyView can cancel them.
 */
package com.symetix.dental_365server.ui.pacientes;

import nav.PatientListRefresher;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import queue.RequestQueueProvider;

import adapter.PatientAdapter;

import com.symetix.dental_365server.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PacientesSeleccionarFragment extends Fragment {

    /**
     * Scratch fields for the patient record being parsed, reused for every row and read by
     * AddItem, next to the slot and connection settings set in onCreateView.
     */
    private String ficha , patient, fotoKb, Sucursal, row,Time,Doctor,fecha
            , Servidor, Clave, nacionalID,lastAppointment,gender,Suc,userId,phone1,phone2,email;
    private CharSequence today;
    private ArrayList<PatientItem> items;
    private Bitmap Photo;
    private RecyclerView Lista;
    private File photosDir;
    private EditText txtBuscador;
    private ProgressDialog loading;

    public PacientesSeleccionarFragment() {
        // Requires empty public constructor
    }

    /**
     * Posts the search box text to pacientes_buscar.php with the key and a table name built as
     * userId + "pacientes" + Suc, e.g. id 7 and Suc 2 give 7pacientes2; the reply goes to
     * ParseData, a failure to ErrorData. The text is also saved as Buscado so onCreateView puts it
     * back in the box next time.
     */
    private void LoadData(){
        loading.setMessage("Cargando Pacientes");
        loading.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Servidor + "pacientes_buscar.php",
                response -> {
                    ParseData(response);
                },
                this::ErrorData) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Clave",Clave);
                params.put("Tabla",userId + "pacientes" + Suc);
                params.put("Buscado",txtBuscador.getText().toString());
                return params;
            }
        };
        // The tag is what cancelAll(this) in onDestroyView matches.
        stringRequest.setTag(this);
        RequestQueueProvider.getInstance(getContext()).add(stringRequest);
        SharedPreferences datos = getContext().getSharedPreferences("datos", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = datos.edit();
        editor.putString("Buscado",txtBuscador.getText().toString());
        editor.apply();
    }

    /**
     * Compares the day part of an appointment timestamp with today, both as yyyy-MM-dd: an earlier
     * day gives Sin Cita, the same day gives Hoy, a later day gives the whole original text.
     * fechacita must hold at least 10 characters; ParseData only calls this when it has more than
     * 10.
     */
    private String EstadoCita(String fechacita, String Hoy) {
        String valor;
        String formato="yyyy-MM-dd";
        String laFecha= fechacita.substring(0,10);
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(formato);
            Date primeraFecha = sdf.parse(laFecha);
            Date segundaFecha = sdf.parse(Hoy);
            if (primeraFecha.before(segundaFecha)) {
                valor = "Sin Cita";
            } else if (segundaFecha.before(primeraFecha)) {
                // Future appointment: keep the original date text
                valor = fechacita;
            } else {
                valor = "Hoy";
            }
        } catch (ParseException p) {
            // An unparsable date shows a toast and yields Error, which then becomes the item's
            // status text.
            Toast.makeText(getContext(),"Error Cita " + p, Toast.LENGTH_SHORT).show();
            valor = "Error" ;
        }
        return valor;
    }

    /**
     * Shared failure path for both requests and for JSON errors: hides the progress dialog and
     * shows the communication error.
     */
    private void ErrorCommunication(){
        loading.hide();
        Toast.makeText(getContext(), R.string.Errorcomunicacion, Toast.LENGTH_SHORT).show();
    }
    /**
     * Books the current ficha into the slot given by Fecha, Fila, Hora and Doctor; the reply goes
     * to onCitaInserted, a failure to ErrorInsertar.
     */
    private void CitasInsertar() {
        loading.setMessage("Procesando...");
        loading.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Servidor + "cita_insertar.php",
                response -> {
                    onCitaInserted(response);
                },
                this::ErrorInsertar) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Clave",Clave);
                params.put("Id",userId);
                // Only the last character of Sucursal is sent, so a value ending in 3 sends 3; an
                // empty Sucursal throws here.
                params.put("Sucursal",Sucursal.substring(Sucursal.length() - 1));
                params.put("Ficha",ficha);
                params.put("Fecha",fecha);
                params.put("Fila",row);
                params.put("Hora",Time);
                params.put("Doctor",Doctor);
                return params;
            }
        };
        stringRequest.setTag(this);
        RequestQueueProvider.getInstance(getContext()).add(stringRequest);
    }
    private void AddItem(){
        // Reads the shared record fields, so it must run after ParseData has set all of them for
        // the current record.
        items.add(new PatientItem(ficha,patient,nacionalID,phone1,phone2,email,gender,fotoKb,lastAppointment,Photo));
    }
    /**
     * Expects a JSON array of patient objects; it clears the list, turns each record into an item
     * and rebuilds the adapter once after the loop.
     */
    private void ParseData(String jsonString){
        try{
            JSONArray jsonArray = new JSONArray(jsonString);
            items.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject rec = jsonArray.getJSONObject(i);
                    ficha = rec.getString("ficha");
                    nacionalID = rec.getString("cedula");
                    patient = rec.getString("nombre");
                    phone1 = rec.getString("telefono1");
                    phone2 = rec.getString("telefono2");
                    email = rec.getString("correo");
                    gender = rec.getString("genero");
                    fotoKb = rec.getString("fotokb");
                    if (rec.getString("ultimacita").length()>10){
                        // The appointment status is stored in lastAppointment, and that field is
                        // what AddItem passes on to the item.
                        lastAppointment = EstadoCita(rec.getString("ultimacita"), String.valueOf(today));
                    }else{
                        lastAppointment = "Sin Cita";}
                    if (!fotoKb.equals("")) {
                        // Cached photos are named Suc + f + ficha + .dat, e.g. Suc 2 and ficha 15
                        // give 2f15.dat; BitmapFactory.decodeFile returns null when the file is
                        // missing or cannot be decoded.
                        String ruta = Suc+"f" + ficha + ".dat";
                        Photo = BitmapFactory.decodeFile(String.valueOf(new File(photosDir, ruta)));
                    }else {
                        // With an empty fotokb, Hombre gets the male icon and any other gender the
                        // female one.
                        if(gender.equals("Hombre")) {
                            Photo = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_user_m)).getBitmap();
                        }else{
                            Photo = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_user_f)).getBitmap();
                        }
                    }
                    AddItem();
                } catch (JSONException e) {
                    // A bad record shows the error and is left out, but the loop goes on with the
                    // remaining records.
                    ErrorCommunication();
                }
            }
            bindAdapter();
            // Reached after the whole array is handled, even when some records failed.
            loading.hide();
        } catch (JSONException e) {
            ErrorCommunication();
        }
    }
    private void ErrorData(VolleyError error){
        ErrorCommunication();
    }
    private void onCitaInserted(String response){
        PacientesSeleccionarFragment PacientesRegresar = new PacientesSeleccionarFragment();
        Bundle args = new Bundle();
        args.putString("Sucursal", Sucursal);
        args.putString("Doctor", Doctor);
        args.putString("Fecha", fecha);
        PacientesRegresar.setArguments(args);
        // The response text is not read; any reply that reaches here counts as success.
        loading.hide();
        // After a successful insert, goes back to the agenda, which reloads its list.
        PatientListRefresher.get(getView())
                .refresh();
    }

    private void ErrorInsertar(VolleyError error){
        ErrorCommunication();
    }

    //Event Clic
    private void onItemClick(View v) {
        // The clicked view's adapter position indexes items, the same list handed to the adapter;
        // ficha then carries the choice into CitasInsertar.
        ficha = items.get(Lista.getChildAdapterPosition(v)).getFichaId();
        CitasInsertar();
    }
    private void bindAdapter() {
        // A new adapter over items is set on each load, so the click listener is attached again
        // every time.
        PatientAdapter adapter = new PatientAdapter(items);
        adapter.setOnItemClickListener(this::onItemClick);
        Lista.setAdapter(adapter);
    }


 //Event Clic Buscar
    private void onClickBuscar(View view){
        // ParseData clears the list again when the answer arrives.
        items.clear();
        LoadData();
    }

    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pacientesseleccionar, container, false);
            items = new ArrayList<>();
            Lista = rootView.findViewById(R.id.lstFinanciacion);
            Lista.setLayoutManager(new LinearLayoutManager(getContext()));
            // The .dat photos read in ParseData live here; mkdirs creates the folder under the
            // app's files directory when it is absent.
            photosDir = new File(getContext().getFilesDir() + "/Dental-365/Data/Fotos");
            photosDir.mkdirs();
            Bundle args = getArguments();
            Sucursal = args.getString("Sucursal");
            row = args.getString("Fila");
            Time = args.getString("Hora");
            Doctor = args.getString("Doctor");
            fecha = args.getString("Fecha");
            SharedPreferences datos = requireActivity().getSharedPreferences("datos", Context.MODE_PRIVATE);
            Servidor = datos.getString("Servidor","");
            Clave = datos.getString("Clave","");
            userId = datos.getString("id","");
            // The stored Sucursal replaces the value taken from the arguments above, so
            // CitasInsertar sends the stored one.
            Sucursal = datos.getString("Sucursal","");
            Suc = datos.getString("Suc","");
            String Buscado = datos.getString("Buscado","");
            // Today's date in the same yyyy-MM-dd pattern that EstadoCita parses.
            today = DateFormat.format("yyyy-MM-dd", new Date().getTime());
            txtBuscador = rootView.findViewById(R.id.txtBuscador);
            txtBuscador.setText(Buscado);
            loading = new ProgressDialog(getContext());
            ImageView btnBuscar = rootView.findViewById(R.id.btnBuscar);
            btnBuscar.setOnClickListener(this::onClickBuscar);
            // Runs the first search right away with the restored text.
            LoadData();
            return rootView;
        }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Answers still on their way would come to a screen that is gone
        RequestQueueProvider.getInstance(getContext()).cancelAll(this);
    }
}
