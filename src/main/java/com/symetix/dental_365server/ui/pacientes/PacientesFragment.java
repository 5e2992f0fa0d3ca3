/*
 * Lists one clinic branch's patients and runs actions on them through a chain of Volley POST
 * requests. A load starts with fetchPhotoSizes, whose answer checkPhotoChanges compares with the
 * cached photo files. Changed photos go through fetchPhotos and savePhotos, and each successful
 * parse then calls searchPatients, whose answer parsePatients turns into rows shown by
 * bindAdapter. The package-level fields hold the key, table prefix, branch suffix and selected
 * file number that every request body reads when it is sent, DeletePatientRequest included. The
 * per-patient fields are scratch space, filled per row while parsing and then by the row the user
 * taps.
 */
package com.symetix.dental_365server.ui.pacientes;

import adapter.PatientAdapter;

import queue.RequestQueueProvider;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.symetix.dental_365server.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PacientesFragment extends Fragment {
    /**
     * Package-visible so DeletePatientRequest can read them; every patient table name here is
     * tablePrefix + "pacientes" + branchSuffix.
     */
    String accessKey;
    String tablePrefix;
    /**
     * Set only by updateBranch, from the selected spinner text.
     */
    String branchSuffix;
    /**
     * File number of the patient being parsed or, after a tap, of the chosen row; the delete
     * request sends this value.
     */
    String fichaId;
    private View rootView;
    private RecyclerView recyclerView;
    private ArrayList<PatientItem> patients;
    /**
     * Scratch values for one patient: parsePatients fills them for each JSON item before
     * addPatientToList copies them into a PatientItem, and showPatientOptions refills name, card,
     * phones and email from the tapped row for the option handlers.
     */
    private String patientName, idCard, phone1, phone2, email, gender, photoKb, lastAppointment, searchedText;
    private Bitmap photo;
    private ProgressDialog progressDialog;
    private EditText searchInput;
    private ImageView searchIcon;
    private Spinner branchSpinner;
    private String serverUrl;
    private File photosDir;
    /**
     * File numbers whose photos must be downloaded, joined with "|" (for example "4|9"), or empty
     * when none differ.
     */
    private String pendingPhotoIds;
    /**
     * Today's date as yyyy-MM-dd, taken once when the view is first built.
     */
    private CharSequence today;
    private String branch;
    private final List<String> branchNames = new ArrayList<>();
    private String phonePrefix;

    private void showPatientOptions(PatientAdapter adapter, View view){
        // The tapped row's values are copied into the shared fields before the menu opens, so
        // edit, delete, call, WhatsApp and mail all act on that patient; the row is found by its
        // current adapter position.
        fichaId = patients.get(recyclerView.getChildAdapterPosition(view)).getFichaId();
        patientName = patients.get(recyclerView.getChildAdapterPosition(view)).getName();
        idCard = patients.get(recyclerView.getChildAdapterPosition(view)).getIdCard();
        phone1 = patients.get(recyclerView.getChildAdapterPosition(view)).getPhone1();
        phone2 = patients.get(recyclerView.getChildAdapterPosition(view)).getPhone2();
        email = patients.get(recyclerView.getChildAdapterPosition(view)).getEmail();
        final CharSequence[] Options={getString(R.string.editar), getString(R.string.borrar), getString(R.string.llamar), getString(R.string.whatsapp), getString(R.string.sms)};
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.optiones));
        builder.setItems(Options, (dialog, which) -> onOptionSelected(Options,view, adapter, dialog, which));
        builder.show();
    }

    // Handle the search icon click to clear the list and fetch photo sizes
    private void onRefreshClicked(View view) {
        // The search text is kept, so the reload repeats the current search after the photos are
        // refreshed.
        patients.clear();
        fetchPhotoSizes();
    }

    // Static method to open new patient fragment
    private static void openNewPatient(View view) {
        Fragment fragment = new PacientesEditarFragment();
        Bundle args = new Bundle();
        args.putInt("Ficha", 0);
        args.putBoolean("Nuevo", true);
        fragment.setArguments(args);
        NavController controller = Navigation.findNavController(view);
        controller.navigate(R.id.nav_pacientes_editar, args);
    }

    private void bindAdapter(){
        // A new adapter is made for every result, so the click listener always captures the
        // adapter that is showing the list.
        PatientAdapter pacientesAdapter = new PatientAdapter(patients);
        pacientesAdapter.setOnItemClickListener(view -> showPatientOptions(pacientesAdapter, view));
        recyclerView.setAdapter(pacientesAdapter);
    }

    // Get the index of the searched branch
    public static int indexOfBranch(Spinner spinner, String buscado) {
        // Returns the last item whose text matches, ignoring case, or 0 when none matches, so an
        // unknown saved branch falls back to the first entry.
        int indice=0;
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(buscado)){
                indice=i;
            }
        }
        return indice;
    }

    private void fetchPhotos(){
        // Asks only for the photos listed in pendingPhotoIds; savePhotos writes them and then
        // starts the search.
        StringRequest peticion = new StringRequest(Request.Method.POST, serverUrl +"pacientes_cargar_foto.php",
                response -> savePhotos(response),
                this::onPhotoFetchError){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> parametros = new HashMap<>();
                parametros.put("Clave",accessKey);
                parametros.put("Vector",pendingPhotoIds);
                parametros.put("Tabla",tablePrefix +"pacientes"+ branchSuffix);
                return parametros;
            }};
        // Every request this class queues is tagged with the fragment, so onDestroy can cancel all
        // of them at once.
        peticion.setTag(this);
        RequestQueueProvider.getInstance(getContext()).add(peticion);
    }

    private void searchPatients(){
        StringRequest peticion = new StringRequest(Request.Method.POST, serverUrl +"pacientes_buscar.php",
                response -> parsePatients(response),
                this::onSearchError){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> parametros = new HashMap<>();
                parametros.put("Clave",accessKey);
                parametros.put("Tabla", tablePrefix +"pacientes"+ branchSuffix);
                // The text is read when Volley builds the body, not when the request is queued.
                parametros.put("Buscado", searchInput.getText().toString());
                return parametros;
            }};
        peticion.setTag(this);
        RequestQueueProvider.getInstance(getContext()).add(peticion);
        //Busqueda actual
        SharedPreferences prefs =
                getContext().getSharedPreferences("datos", Context.MODE_PRIVATE);
        // The search is saved under "Buscado" so that onCreateView can put it back into the input
        // when a branch is selected.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Buscado", searchInput.getText().toString());
        editor.apply();
    }

    private void fetchPhotoSizes() {
        // The dialog stays up through the whole chain and is hidden by parsePatients or by an
        // error handler.
        progressDialog.setMessage("Procesando ...");
        progressDialog.show();
        StringRequest peticion = new StringRequest(Request.Method.POST, serverUrl + "pacientes_fotokb.php",
                response -> checkPhotoChanges(response),
                this::onFetchError) {
            @Override
            protected Map<String, String> getParams() {
                // The branch suffix is recomputed from the spinner just before the table name is
                // built, so this request and the photo, search and delete requests after it use
                // the current branch; the branch is also saved to preferences.
                updateBranch();
                Map<String, String> parametros = new HashMap<>();
                parametros.put("Clave", accessKey);
                parametros.put("Tabla", tablePrefix + "pacientes" + branchSuffix);
                return parametros;
            }
        };
        peticion.setTag(this);
        RequestQueueProvider.getInstance(getContext()).add(peticion);
    }

    private String describeLastAppointment(String appointmentTimestamp, String todayStr) {
        // The first ten characters are the yyyy-MM-dd date part; parsePatients passes only values
        // longer than ten characters.
        String appointmentDate = appointmentTimestamp.substring(0, 10);
        String result = appointmentTimestamp;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date appointment = sdf.parse(appointmentDate);
            Date today = sdf.parse(todayStr);
            // A past date gives "Sin Cita"; the same day gives "Hoy" plus the time tail, so a tail
            // of " 10:30" becomes "Hoy 10:30"; a future date leaves the timestamp as it came.
            if (appointment.before(today)) {
                result = "Sin Cita";
            } else if (!today.before(appointment)) {
                result = "Hoy" + appointmentTimestamp.substring(10);
            }
        } catch (ParseException e) {
            Toast.makeText(getContext(), "Error Cita " + e, Toast.LENGTH_SHORT).show();
            result = "Error";
        }
        return result;
    }

    private void showError() {
        // Hides the progress dialog shared by the whole load chain, then reports a connection
        // error.
        progressDialog.hide();
        Toast.makeText(getContext(), R.string.error_conexion, Toast.LENGTH_SHORT).show();
    }

    private void addPatientToList() {
        // Takes whatever the scratch fields hold, so each one must already be set for the current
        // item; parsePatients assigns every one of them before calling this.
        patients.add(new PatientItem(fichaId, patientName, idCard, phone1, phone2, email, gender, photoKb, lastAppointment, photo));
    }
    // Save photos received from the server
    private void savePhotos(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                // A bad item only reports an error, and the loop goes on with the next one.
                try {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String ficha = obj.getString("ficha");
                    try {
                        // Each photo fails on its own: a rejected file number or a write error
                        // shows a toast, and the remaining photos are still written.
                        File archivo = photoFile(ficha);
                        //noinspection resource
                        FileOutputStream outputStream = new FileOutputStream(archivo);
                        // The photo arrives as Base64 text and is stored as raw bytes, so the file
                        // length is what checkPhotoChanges later compares with fotokb.
                        byte[] data = Base64.decode(obj.getString("foto"), Base64.DEFAULT);
                        outputStream.write(data);
                        outputStream.flush();
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), "Error: " + e, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    showError();
                }
            }
            // The search runs after every item has been tried, even if some photos could not be
            // saved.
            searchPatients();
        } catch (JSONException e) {
            showError();
        }
    }

    private void onPhotoFetchError(VolleyError error) {
        showError();
    }

    /**
     * Names the cached photo as branch suffix, "f", file number, ".dat"; suffix "B" and number
     * "12" give "Bf12.dat". Comparing canonical paths rejects any file number whose name would
     * resolve outside photosDir, such as one holding "../".
     */
    private File photoFile(String ficha) throws IOException {
        File archivo = new File(photosDir, branchSuffix + "f" + ficha + ".dat");
        String base = photosDir.getCanonicalPath() + File.separator;
        if (!archivo.getCanonicalPath().startsWith(base)) {
            throw new IOException("Ficha no valida: " + ficha);
        }
        return archivo;
    }

    private void parsePatients(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            // The list is emptied only after the answer parses as an array, so an answer that is
            // not an array keeps the rows already shown.
            patients.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    fichaId = obj.getString("ficha");
                    idCard = obj.getString("cedula");
                    patientName = obj.getString("nombre");
                    phone1 = obj.getString("telefono1");
                    phone2 = obj.getString("telefono2");
                    email = obj.getString("correo");
                    gender = obj.getString("genero");
                    photoKb = obj.getString("fotokb");
                    // Only values longer than a bare date carry a time and go through
                    // describeLastAppointment; shorter ones, the empty value included, mean no
                    // appointment.
                    if (obj.getString("ultimacita").length() > 10) {
                        lastAppointment = describeLastAppointment(obj.getString("ultimacita"), String.valueOf(today));
                    } else {
                        lastAppointment = "Sin Cita";
                    }
                    // Cargar Foto
                    if (!photoKb.equals("")) {
                        File archivo = new File(photosDir, branchSuffix + "f" + fichaId +".dat");
                        photo = BitmapFactory.decodeFile(String.valueOf(archivo));
                    } else {
                        // Patients without a photo get a default image: the male one only for
                        // "Hombre", the female one for any other value.
                        if (gender.equals("Hombre")) {
                            photo = ((BitmapDrawable) getResources().getDrawable(R.drawable.fotohombre)).getBitmap();
                        } else {
                            photo = ((BitmapDrawable) getResources().getDrawable(R.drawable.fotomujer)).getBitmap();
                        }
                    }
                    addPatientToList();
                } catch (JSONException e) {
                    showError();
                }
            }
            // An empty answer still binds an empty adapter, so the previous rows disappear.
            if (jsonArray.length() == 0)
                Toast.makeText(getContext(), "Sin resultados", Toast.LENGTH_SHORT).show();
            bindAdapter();
            progressDialog.hide();
        } catch (JSONException e) {
            showError();
        }
    }

    private void onSearchError(VolleyError error) {
        showError();
    }

    private void checkPhotoChanges(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            pendingPhotoIds = "";
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String ficha = obj.getString("ficha");
                    String fotoKb = obj.getString("fotokb");
                    File archivo = new File(photosDir, branchSuffix + "f" + ficha + ".dat");
                    // A photo is fetched when the server's fotokb is not empty and differs from
                    // the local file's length in bytes. A missing file has length 0, so any size
                    // other than "0" triggers a download; items 4 and 9 differing give "4|9".
                    if (!fotoKb.equals(String.valueOf(archivo.length())) && !fotoKb.equals("")) {
                        if (pendingPhotoIds.equals("")) {
                            pendingPhotoIds = ficha;
                        } else {
                            pendingPhotoIds = pendingPhotoIds + "|" + ficha;
                        }
                    }
                } catch (JSONException e) {
                    showError();
                }
            }
            // With no changed photos the download step is skipped and the search starts at once.
            if (!pendingPhotoIds.equals("")) {
                fetchPhotos();
            } else {
                searchPatients();
            }
        } catch (JSONException e) {
            showError();
        }

    }

    private void onFetchError(VolleyError error) {
        showError();
    }
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onPatientDeleted(View view, PatientAdapter adapter, String response){
            Toast.makeText(getContext(), "Paciente Borrado",Toast.LENGTH_SHORT).show();
            // The row position is read once, before the removal; a row that left the list meanwhile
            // (the list was reloaded) has none, and the reload already shows the list as it is.
            int position = recyclerView.getChildAdapterPosition(view);
            if (position != RecyclerView.NO_POSITION) {
                patients.remove(position);
                adapter.notifyItemRemoved(position);
                adapter.notifyItemRangeChanged(position, patients.size());
            }
            progressDialog.hide();
    }

    private void onDeleteError(VolleyError error) {
        progressDialog.hide();
        Toast.makeText(getContext(), "Verifique su conexión a internet"+error,Toast.LENGTH_SHORT).show();
    }

    /**
     * DeletePatientRequest reads the file number from fichaId, which showPatientOptions set for
     * this row.
     */
    private void confirmDelete(View view, PatientAdapter adapter, DialogInterface dialog, int which) {
        progressDialog.setMessage("Borrando . . .");
        progressDialog.show();
        StringRequest peticion = new DeletePatientRequest(this, Request.Method.POST, serverUrl +"paciente_borrar.php",
                response -> onPatientDeleted(view,adapter,response),
                this::onDeleteError);
        peticion.setTag(this);
        RequestQueueProvider.getInstance(getContext()).add(peticion);
    }

    private void dialPhone(CharSequence[] dialOpciones, DialogInterface dialog, int which) {
        Intent intent1 = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL opens the dialer with the chosen number filled in; no call is placed until
        // the user confirms.
        intent1.setData(Uri.parse("tel:" + dialOpciones[which]));
        startActivity(intent1);
    }

    private void openWhatsApp(CharSequence[] whatsOpciones, DialogInterface dialog, int which) {
        // Builds a WhatsApp click-to-chat address from the clinic phone prefix and the chosen
        // number, with "Hola " and the patient name as encoded opening text.
        Uri uri =  Uri.parse("https://wa.me/"+ phonePrefix + whatsOpciones[which] + "?text=" + Uri.encode("Hola " + patientName));
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void onOptionSelected(CharSequence[] Options, View view, PatientAdapter adapter, DialogInterface dialog, int which) {
        // Options are told apart by comparing their labels with the string resources, so each
        // label must be distinct.
        if(Options[which].equals(getString(R.string.editar))){
            Fragment fragment = new PacientesEditarFragment();
            Bundle args = new Bundle();
            // The editor gets the numeric file number with Nuevo=false, unlike the new-patient
            // button, which sends 0 and true.
            args.putInt("Ficha",Integer.parseInt(fichaId));
            args.putBoolean("Nuevo",false);
            fragment.setArguments(args);
            NavController controller = Navigation.findNavController(view);
            controller.navigate(R.id.nav_pacientes_editar, args);
        }else{
            if(Options[which].equals(getString(R.string.borrar))){
                AlertDialog.Builder dialogoBorrar= new AlertDialog.Builder(getContext());
                dialogoBorrar.setMessage("Desea Borrar: " + patientName);
                dialogoBorrar.setNegativeButton(getString(R.string.cancelar), (dlg, wh) -> dismissDialog(dlg, wh));
                // The delete request starts only after this confirmation.
                dialogoBorrar.setPositiveButton(R.string.ok, (dial1, id) -> confirmDelete(view,adapter,dial1, id));
                dialogoBorrar.show();
            }else{
                if(Options[which].equals(getString(R.string.llamar))){
                    // With a second phone the user picks one of the two; otherwise the first phone
                    // is dialled directly. The WhatsApp branch below follows the same rule.
                    if (!phone2.equals("")) {
                        final CharSequence[] dialOpciones = { phone1, phone2 };
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
                        builder1.setTitle(getString(R.string.tituloTelefonos));
                        builder1.setItems(dialOpciones, (dialogo1, which1) -> dialPhone(dialOpciones, dialogo1, which1));
                        builder1.show();
                    } else {
                        Intent intent1 = new Intent(Intent.ACTION_DIAL);
                        intent1.setData(Uri.parse("tel:" + phone1));
                        startActivity(intent1);
                    }
                }else{
                    if(Options[which].equals(getString(R.string.whatsapp))) {
                        if (!phone2.equals("")) {
                            final CharSequence[] whatsOpciones = { phone1, phone2 };
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(getContext());
                            builder2.setTitle(getString(R.string.tituloTelefonos));
                            builder2.setItems(whatsOpciones, (dialogo12, which12) -> openWhatsApp(whatsOpciones, dialogo12, which12));
                            builder2.show();
                        } else {
                            Uri uri = Uri.parse("https://wa.me/" + phonePrefix + phone1 + "?text=" + Uri.encode("Hola " + patientName));
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        }
                    }else{
                        // This option opens a mail composer for the patient's email with a fixed
                        // subject, or reports that no email is registered.
                        if(Options[which].equals(getString(R.string.sms))) {
                            if (!email.equals("")) {
                                Intent intent2=new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",email, null));
                                intent2.putExtra(Intent.EXTRA_SUBJECT,"Android APP - ");
                                startActivity(intent2);
                            } else {
                                Toast.makeText(getContext(), "Sin Correo registrado", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }
    }

    public void updateBranch() {
        // The suffix comes from the last one or two characters of the selected text. "Sucursal B"
        // gives "B" because a space before the last character is dropped, while text ending in
        // "B2" would give "B2".
        branch = branchSpinner.getSelectedItem().toString();
        int cantidadLetras = branch.length();
        String letraSuc = branch.substring(cantidadLetras - 1, cantidadLetras);
        String espSuc = branch.substring(cantidadLetras - 2,cantidadLetras - 1);
        if(espSuc.equals(" ")){
            espSuc = "";
        }
        branchSuffix = espSuc + letraSuc;
        // Guardar Sucursal
        SharedPreferences prefs =
                getContext().getSharedPreferences("datos", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pacientetabla", tablePrefix +"pacientes"+ branchSuffix );
        editor.putString("Suc", branchSuffix );
        // "Sucursal" is read back in onCreateView to reselect this branch the next time the view
        // is built.
        editor.putString("Sucursal", branch);
        editor.apply();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and kept; when the fragment's view is requested again, the kept
        // view is returned and the list reloaded.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.pacientes_fragment, container, false);
            // Cached photos live under the app's private files directory; mkdirs changes nothing
            // when the folders already exist.
            photosDir = new File(getContext().getFilesDir() + "/Dental-365/Data/Fotos");
            photosDir.mkdirs();
            patients = new ArrayList<>();
            recyclerView = rootView.findViewById(R.id.reciclador);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            searchInput = rootView.findViewById(R.id.buscado);
            progressDialog = new ProgressDialog(getContext());
            branchSpinner = rootView.findViewById(R.id.sucursales);
            searchIcon = rootView.findViewById(R.id.lupa);
            // Datos Usuario guardados en sharepreferences
            SharedPreferences prefs = requireContext().getSharedPreferences("datos", Context.MODE_PRIVATE);
            serverUrl = prefs.getString("Servidor", "");
            // Datos Clinica
            accessKey = prefs.getString("Clave", "");
            tablePrefix = prefs.getString("id", "");
            phonePrefix = prefs.getString("prefijotel", "");
            branch = prefs.getString("Sucursal", "");
            searchedText = prefs.getString("Buscado", "");
            today = DateFormat.format("yyyy-MM-dd", new Date().getTime());
            searchIcon.setOnClickListener(v -> onRefreshClicked(v));
            branchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Each branch selection puts the last saved search back into the input before
                    // the reload, so the search carries over across branches.
                    searchInput.setText(searchedText);
                    fetchPhotoSizes();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            FloatingActionButton fab = rootView.findViewById(R.id.fab);
            fab.setOnClickListener(view -> openNewPatient(view));

            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable s) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // count is the number of characters inserted by this edit, so a deletion shows
                    // the magnifier icon and an insertion shows the clear icon.
                    if (count == 0) {
                        searchIcon.setImageResource(R.drawable.icono_lupa);
                    } else {
                        searchIcon.setImageResource(R.drawable.icono_borrar);
                    }
                }
            });
            // Identificar Cantidad de sucursales
            String sucursales = prefs.getString("Sucursales","");
            // Each character of the saved "Sucursales" string becomes one entry, so "AB" gives
            // "Sucursal A" and "Sucursal B".
            branchNames.clear();
            for (int i=0;i<sucursales.length();i++) {
                branchNames.add("Sucursal "+sucursales.charAt(i));
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, branchNames);
            branchSpinner.setAdapter(dataAdapter);
            // Set spinner branch menu
            branchSpinner.setSelection(indexOfBranch(branchSpinner,branch));
        }else{
            fetchPhotoSizes();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Answers still on their way would come to a fragment that has no context left
        RequestQueueProvider.getInstance(getContext()).cancelAll(this);
    }
}
