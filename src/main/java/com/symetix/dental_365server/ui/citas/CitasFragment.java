/*
 * Shows one day's agenda for one doctor in one branch as 26 half-hour slots from 8:00, and lets
 * the user book, delete, call or message about them. Choosing a branch saves it to the "datos"
 * preferences and loads that branch's doctors. Choosing a doctor or a date loads the day's
 * bookings, which parseCitas places into slots by their row number, filling the gaps with free
 * slots. Clicking a free slot navigates to patient selection with that slot's data. Clicking a
 * booked slot opens a menu whose server actions reload the list afterwards. The clicked booking is
 * kept in shared fields that the dialogs and CitaRequest read later, and every request is tagged
 * with the fragment so onDestroy can cancel them.
 */
package com.symetix.dental_365server.ui.citas;

import androidx.navigation.Navigation;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import queue.RequestQueueProvider;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.agenda.AppointmentAdapter;
import app.agenda.Appointment;

import com.symetix.dental_365server.R;
import com.symetix.dental_365server.ui.pacientes.PacientesSeleccionarFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitasFragment extends Fragment {

    /**
     * These four fields are package-visible because CitaRequest reads them, together with
     * sucursalSpinner, when it builds its form body.
     */
    String clave, cuenta, sucursal, citaId;
    private String doctor, servidor, ficha, nombre, telefono1, telefono2, horaCita;
    /**
     * horaActual is the time of the next slot to place and horaCita the time of the slot just
     * placed; advanceSlot moves both.
     */
    private String fotoKb, genero, citaAsistira, prefijoTel, clinica, horaActual;
    Spinner sucursalSpinner;
    private Spinner doctorSpinner;
    private View rootView;
    private RecyclerView recyclerView;
    private ArrayList<Appointment> citas;
    private ProgressDialog progressDialog;

    private File photosDir;
    private Bitmap photo;
    /**
     * Last character of the chosen branch label, set only when a branch is selected; it names the
     * branch in the doctor load and in photo file names.
     */
    private String sucursalCode;

    /**
     * Branch labels are built from the "Sucursales" preference, one per character; the doctor
     * names come from the last doctor load.
     */
    private final List<String> sucursales = new ArrayList<>();
    private final List<String> doctores = new ArrayList<>();
    /**
     * Holds the chosen date and seeds the date picker, so the picker opens on the last date picked
     * rather than on today.
     */
    private final Calendar myCalendar = Calendar.getInstance();
    private EditText dateInput;

    /**
     * Calendar.MONTH is zero-based like the picker's month, so the value is stored without
     * adjustment; the field then shows yyyy-MM-dd and the day is reloaded.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String myFormat = "yyyy-MM-dd";

            dateInput.setText(DateFormat.format(myFormat, myCalendar.getTime()));
            loadCitas();
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built only once and then kept. When the view is created again, for example
        // on coming back from patient selection, the same view is returned and only the bookings
        // reload, so the listeners are never set twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_citas, container, false);
            /* ----------------------- busqueda en pantalla ------------------------ */

            String datFolder = getContext().getFilesDir() + "/Dental-365/Data/Fotos";
            // parseCitas reads patient photos from this directory; mkdirs creates it if it is
            // missing and leaves an existing one alone.
            photosDir = new File(datFolder);
            photosDir.mkdirs();

            // The date field starts at today, in the same yyyy-MM-dd form that the picker writes
            // and the server receives.
            CharSequence fecha = DateFormat.format("yyyy-MM-dd", new Date().getTime());
            dateInput = rootView.findViewById(R.id.input_fecha);
            dateInput.setText(fecha);

            progressDialog = new ProgressDialog(getContext());
            ImageView dateButton = rootView.findViewById(R.id.buttonDate);

            /* ----------------------- citas en pantalla ------------------------ */
            citas = new ArrayList<>();
            recyclerView = rootView.findViewById(R.id.lista_citas);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            progressDialog = new ProgressDialog(getContext());

            /* ----------------------- variables globales ------------------------ */
            SharedPreferences prefs = requireActivity().getSharedPreferences("datos", Context.MODE_PRIVATE);

            // Every request uses servidor as its base URL; a missing preference becomes an empty
            // string, not null.
            servidor = prefs.getString("Servidor", "");
            clave = prefs.getString("Clave", "");
            cuenta = prefs.getString("id", "");
            prefijoTel = prefs.getString("prefijotel", "");
            clinica = prefs.getString("clinica", "");

            sucursalSpinner = rootView.findViewById(R.id.spinner_sucursal);
            String sucs = prefs.getString("Sucursales", "");

            sucursales.clear();
            // Each character of "Sucursales" is one branch, so "123" gives "Sucursal 1", "Sucursal
            // 2" and "Sucursal 3"; an empty string gives an empty spinner.
            for (int i = 0; i < sucs.length(); i++) {
                sucursales.add("Sucursal " + sucs.charAt(i));
            }
            sucursal = prefs.getString("Sucursal", "");

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, sucursales);
            sucursalSpinner.setAdapter(adapter);
            // Restores the branch saved by the last selection; if that branch is not in the list,
            // findSpinnerPosition falls back to the first branch.
            sucursalSpinner.setSelection(findSpinnerPosition(sucursalSpinner, sucursal));

            doctorSpinner = rootView.findViewById(R.id.spinner_doctor);

            String prefTipo = prefs.getString("ustipo", "");

            // A doctor user gets their own name preselected once the doctor list arrives; for
            // other users doctor stays null here, so the first doctor is chosen.
            if (prefTipo.equals("doctor")) {
                doctor = prefs.getString("usnombre", "");
            }

            dateButton.setOnClickListener(view -> showDatePicker(view));

            /* ----------------------- SPINNER SUCURSAL ------------------------ */
            sucursalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Stores both the full label and its last character, so "Sucursal 2" is saved
                    // as Sucursal and "2" as Suc; the doctors of that branch then load.
                    String selectedItem = sucursalSpinner.getSelectedItem().toString();
                    sucursal = selectedItem;

                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("datos", Context.MODE_PRIVATE).edit();
                    editor.putString("Sucursal", sucursal);
                    sucursalCode = sucursal.substring(sucursal.length() - 1);
                    editor.putString("Suc", sucursalCode);
                    editor.apply();

                    loadDoctores();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            /* ----------------------- SPINNER DOCTOR ------------------------ */
            doctorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The chosen doctor is saved, and the day's bookings for that doctor are
                    // reloaded.
                    String selectedItem = doctorSpinner.getSelectedItem().toString();
                    doctor = selectedItem;

                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("datos", Context.MODE_PRIVATE).edit();
                    editor.putString("Doctor", doctor);
                    editor.apply();

                    loadCitas();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else loadCitas();

        return rootView;
    }

    /**
     * Returns the index of the last item whose text equals valueToFind, ignoring case. It returns
     * 0 when nothing matches, when the spinner is empty or when valueToFind is null.
     */
    public static int findSpinnerPosition(Spinner spinner, String valueToFind) {
        int indexFound = 0;

        int count = spinner.getCount();

        for (int i = 0; i < count; i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(valueToFind)) {
                indexFound = i;
            }
        }

        return indexFound;

    }

    private void showDatePicker(View view) {
        // Opens on the calendar's day, which stays today until a date is picked.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), date, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    private void setupAdapter() {
        // Each load creates a new adapter that replaces the old one and routes item clicks to
        // onItemClick.
        AppointmentAdapter adapter = new AppointmentAdapter(citas);
        adapter.setOnItemClickListener(view -> onItemClick(view));
        recyclerView.setAdapter(adapter);
    }

    /* ----------------------- CARGAR CITAS ------------------------ */
    private void loadCitas() {
        // With no doctor selected there is no agenda to ask for, and no row to book or delete
        if (doctorSpinner.getSelectedItem() == null) {
            citas.clear();
            setupAdapter();
            return;
        }
        // The dialog is hidden either by parseCitas on success or by showError.
        progressDialog.setMessage("Procesando...");
        progressDialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, servidor + "citas_cargar.php",
                response -> parseCitas(response),
                error -> onCitasError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parametros = new HashMap<>();
                parametros.put("Doctor", doctorSpinner.getSelectedItem().toString());
                parametros.put("Fecha", dateInput.getText().toString());
                parametros.put("Clave", clave);
                parametros.put("Cuenta", cuenta);
                // The branch code is cut from the selected label at index sucursal.length() - 1,
                // so "Sucursal 3" gives "3".
                parametros.put("Sucursal", sucursalSpinner.getSelectedItem().toString().substring(sucursal.length() - 1));

                return parametros;
            }
        };

        request.setTag(this);
        RequestQueueProvider.getInstance(getContext()).add(request);
    }

    private void parseCitas(String response) {
        int citaFila;
        // Slot times restart at 8:00 on every load, so a reload numbers the day from the start
        // again.
        horaActual = "8:00";

        try {
            JSONArray json = new JSONArray(response);
            citas.clear();
            // fila is the number of the next slot to fill, counting from 1.
            int fila = 1;

            for (int i = 0; i < json.length(); i++) {
                try {
                    JSONObject jsonObject = json.getJSONObject(i);

                    // citafila places the row: with fila 1 and citafila 4, slots 1 to 3 are added
                    // as free before the booking takes slot 4 at 9:30. If citafila is not above
                    // fila, no gap is added and the row simply takes the next slot's time.
                    citaFila = Integer.parseInt(jsonObject.getString("citafila"));
                    // empty slots before the booked row
                    for (int j = fila; j < citaFila; j++) {
                        ficha = ""; nombre = "Disponible"; telefono1 = "";
                        // A free slot's citaId is its slot number, which onItemClick passes on as
                        // the row to book.
                        telefono2 = ""; citaAsistira = ""; citaId = String.valueOf(fila); photo = null;

                        advanceSlot();
                        citas.add(new Appointment(ficha, horaCita, nombre, citaAsistira, telefono1, telefono2, citaId, photo));
                        fila++;
                    }

                    ficha = jsonObject.getString("ficha");
                    nombre = jsonObject.getString("nombre");
                    telefono1 = jsonObject.getString("telefono1");
                    telefono2 = jsonObject.getString("telefono2");
                    genero = jsonObject.getString("genero");
                    fotoKb = jsonObject.getString("fotokb");
                    citaAsistira = jsonObject.getString("citaasistira");
                    citaId = jsonObject.getString("citaid");
                    // When fotokb is set, the photo is decoded from "<branch code>f<ficha>.dat" in
                    // photosDir, and decodeFile gives null if that file is missing or unreadable.
                    // Otherwise a default image is chosen by gender.
                    if (!fotoKb.equals("")) {
                        String file = sucursalCode + "f" + ficha + ".dat";
                        String photoPath = String.valueOf(new File(photosDir, file));
                        photo = BitmapFactory.decodeFile(photoPath);
                    } else {
                        if (genero.equals("Hombre")) {
                            photo = ((BitmapDrawable) getResources().getDrawable(R.drawable.mh)).getBitmap();
                        } else {
                            photo = ((BitmapDrawable) getResources().getDrawable(R.drawable.mm)).getBitmap();
                        }
                    }

                    // The slot counts only once its row is read, so a row that fails leaves its slot free
                    fila++;
                    advanceSlot();
                    citas.add(new Appointment(ficha, horaCita, nombre, citaAsistira, telefono1, telefono2, citaId, photo));
                } catch (JSONException e) {
                    // A bad row shows the error toast and hides the dialog, but the loop still
                    // goes on to the next row.
                    showError();
                }
            }

            // Free slots fill the rest of the day up to slot 26, so a full day runs from 8:00 to
            // 20:30; if rows already reach past 26, nothing is added.
            for (int i = fila; i < 27; i++) {
                ficha = "";
                nombre = "Disponible";
                citaAsistira = "";
                telefono1 = "";
                telefono2 = "";
                citaId = String.valueOf(i);
                photo = null;

                advanceSlot();
                citas.add(new Appointment(ficha, horaCita, nombre, citaAsistira, telefono1, telefono2, citaId, photo));
            }

            setupAdapter();
            progressDialog.hide();
        } catch (JSONException e) {
            showError();
        }
    }

    private void onCitasError(VolleyError error) {
        showError();
    }

    /* ----------------------- CARGAR DOCTORES ------------------------ */
    private void loadDoctores() {
        progressDialog.setMessage("Procesando...");
        progressDialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, servidor + "doctores_cargar.php",
                s -> onDoctoresLoaded(s),
                error -> onDoctoresError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parametros = new HashMap<>();
                parametros.put("Clave", clave);
                parametros.put("Sucursal", sucursalCode);
                // Doctors are read from the account's user table, whose name is the account id
                // followed by "usuarios".
                parametros.put("Tabla", cuenta + "usuarios");

                return parametros;
            }
        };

        request.setTag(this);
        RequestQueueProvider.getInstance(getContext()).add(request);
    }

    private void onDoctoresLoaded(String s) {
        try {
            JSONArray json = new JSONArray(s);
            doctores.clear();

            for (int i = 0; i < json.length(); i++) {
                try {
                    doctores.add(json.getJSONObject(i).getString("nombre"));
                } catch (JSONException e) {
                    showError();
                }
            }
        } catch (JSONException e) {
            showError();
        }

        // The adapter is set even after a parse error, and then shows whatever doctores holds at
        // that point.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, doctores);
        doctorSpinner.setAdapter(adapter);
        // Selects the saved doctor, or the first one when the saved doctor is null or absent.
        doctorSpinner.setSelection(findSpinnerPosition(doctorSpinner, doctor));
        // With no doctor nothing is selected and nothing fires: the list is emptied here
        if (doctores.isEmpty()) {
            loadCitas();
        }

        progressDialog.hide();
    }

    private void onDoctoresError(VolleyError error) {
        showError();
    }

    /**
     * Shared failure path: hides the progress dialog and shows the no-data message.
     */
    private void showError() {
        progressDialog.hide();
        Toast.makeText(getContext(), R.string.no_datos, Toast.LENGTH_SHORT).show();
    }

    private void onItemClick(View v) {

        // The list position comes from the clicked view; an empty ficha marks a free slot.
        citaId = citas.get(recyclerView.getChildAdapterPosition(v)).getCitaId();
        ficha = citas.get(recyclerView.getChildAdapterPosition(v)).getFicha();
        if (ficha.equals("")) {
            Fragment fragmentSeleccionCita = new PacientesSeleccionarFragment();
            Bundle bundle = new Bundle();
            // A free slot opens patient selection with the branch label, doctor, date, slot time
            // and slot number, the last under "Fila".
            bundle.putString("Sucursal", sucursalSpinner.getSelectedItem().toString());
            bundle.putString("Doctor", doctorSpinner.getSelectedItem().toString());
            bundle.putString("Fecha", dateInput.getText().toString());
            bundle.putString("Hora", citas.get(recyclerView.getChildAdapterPosition(v)).getHora());
            bundle.putString("Fila", citaId);
            fragmentSeleccionCita.setArguments(bundle);

            Navigation.findNavController(v).navigate(R.id.action_nav_agenda_to_listaPacientesFragment, bundle);
        } else {
            // The menu actions and CitaRequest read these fields after the dialog closes, so they
            // must hold the clicked booking.
            nombre = citas.get(recyclerView.getChildAdapterPosition(v)).getNombre();
            telefono1 = citas.get(recyclerView.getChildAdapterPosition(v)).getTelefono1();
            telefono2 = citas.get(recyclerView.getChildAdapterPosition(v)).getTelefono2();

            CharSequence[] opciones = {getString(R.string.bcita), getString(R.string.llamada),
                    getString(R.string.mwhats), getString(R.string.asiste), getString(R.string.noasiste)};

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.opcion));

            builder.setItems(opciones, (dialogInterface, i) -> {
                // Actions are matched by their display text, so each option string has to differ
                // from the others.
                if (opciones[i].equals(getString(R.string.bcita))) {
                    AlertDialog.Builder bui = new AlertDialog.Builder(getContext());
                    bui.setMessage("¿Borrar cita de " + nombre + "?");
                    bui.setNegativeButton(getString(R.string.cancelar), (ds, w) -> dismissDialog(ds, w));
                    bui.setPositiveButton(R.string.aceptar, (ds, w) -> deleteCita(ds, w));
                    bui.show();
                } else if (opciones[i].equals(getString(R.string.llamada))) {
                    // With a second phone the user picks one; otherwise the first number goes
                    // straight to the dialer, which ACTION_DIAL opens without placing the call.
                    if (!telefono2.equals("")) {
                        CharSequence[] telefonos = {telefono1, telefono2};
                        AlertDialog.Builder bui = new AlertDialog.Builder(getContext());
                        bui.setTitle(getString(R.string.seltel));

                        bui.setItems(telefonos, (dialog2, k) -> callPhone(telefonos, dialog2, k));
                        bui.show();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + telefono1));
                        startActivity(intent);
                    }
                } else if (opciones[i].equals(getString(R.string.mwhats))) {

                    // The wa.me link puts the phone prefix from the preferences in front of the
                    // number, and offers a choice when there are two phones.
                    if (!telefono2.equals("")) {
                        CharSequence[] telefonos = {telefono1, telefono2};
                        AlertDialog.Builder bui = new AlertDialog.Builder(getContext());
                        bui.setTitle(getString(R.string.seltel));

                        bui.setItems(telefonos, (dialog2, k) -> sendWhatsapp(telefonos, v, dialog2, k));
                        bui.show();
                    } else {
                        // The message text is URL-encoded, so names with "&" or "#" arrive whole.
                        Uri uri = Uri.parse("https://wa.me/" + prefijoTel + telefono1 + "?text=" + Uri.encode("Hola " + nombre + ", saludos de parte de " + clinica + ", le recordamos su cita para el " + dateInput.getText().toString() + " a las " + citas.get(recyclerView.getChildAdapterPosition(v)).getHora() + ", agradecemos su confirmación por esta vía."));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                } else if (opciones[i].equals(getString(R.string.asiste))) {
                    // Attendance is sent as "1" for attends and "2" for does not attend.
                    marcarAsistencia("1");
                } else if (opciones[i].equals(getString(R.string.noasiste))) {
                    marcarAsistencia("2");
                }
            });

            builder.show();
        }
    }

    /**
     * Sends the same message as the single-phone case but uses the chosen number; the slot time is
     * read again from the clicked view's position.
     */
    private void sendWhatsapp(CharSequence[] telefonos, View v, DialogInterface dialog2, int k) {
        Uri uri = Uri.parse("https://wa.me/" + prefijoTel + telefonos[k] + "?text=" + Uri.encode("Hola " + nombre + ", saludos de parte de " + clinica + ", le recordamos su cita para el " + dateInput.getText().toString() + " a las " + citas.get(recyclerView.getChildAdapterPosition(v)).getHora() + ", agradecemos su confirmación por esta vía."));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void callPhone(CharSequence[] telefonos, DialogInterface dlg, int k) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + telefonos[k]));
        startActivity(intent);
    }

    /**
     * Marks the booking held in citaId. The table name is the account id, then "citas", then the
     * branch code, so account "77" with branch 3 gives "77citas3".
     */
    private void marcarAsistencia(String opcion) {
        progressDialog.setMessage("Procesando...");
        progressDialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, servidor + "cita_asistira.php",
                response -> onAsistenciaResponse(response),
                error -> onAsistenciaError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parametros = new HashMap<>();
                parametros.put("Clave", clave);
                parametros.put("Tabla", cuenta + "citas" + sucursalSpinner.getSelectedItem().toString().substring(sucursal.length() - 1));
                parametros.put("CitaId", citaId);
                parametros.put("Opcion", opcion);

                return parametros;
            }
        };

        request.setTag(this);
        RequestQueueProvider.getInstance(getContext()).add(request);
    }

    /**
     * The reply body is not checked: any success reloads the day, and parseCitas hides the dialog.
     */
    private void onAsistenciaResponse(String response) {
        loadCitas();
    }

    private void onAsistenciaError(VolleyError error) {
        progressDialog.hide();
        // Unlike showError, this message appends the Volley error text.
        Toast.makeText(getContext(), "Verifique su conexión a internet" + error, Toast.LENGTH_SHORT).show();
    }

    private void deleteCita(DialogInterface ds, int w) {
        progressDialog.setMessage("Procesando...");
        progressDialog.show();
        // CitaRequest builds its body from this fragment's fields, so it deletes the booking in
        // citaId, which onItemClick set last.
        CitaRequest request = new CitaRequest(this, Request.Method.POST, servidor + "cita_borrar.php",
                s -> showCitaDeleted(s),
                error -> onDeleteError(error));
        request.setTag(this);
        RequestQueueProvider.getInstance(getContext()).add(request);
    }

    private void onDeleteError(VolleyError error) {
        showError();
    }

    /**
     * The reply body is not checked; the toast is shown and the list reloads.
     */
    private void showCitaDeleted(String response) {
        Toast.makeText(getContext(), "Cita Borrada", Toast.LENGTH_SHORT).show();
        loadCitas();
    }

    private static void dismissDialog(DialogInterface v, int w) {
        v.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Answers still on their way would come to a fragment that has no context left
        RequestQueueProvider.getInstance(getContext()).cancelAll(this);
    }

    // Stores the current slot time in horaCita and moves horaActual forward by 30 minutes
    private void advanceSlot() {
        int hora;
        String minutos;

        horaCita = horaActual;
        // One-digit hours have length 4 ("8:30") and two-digit hours length 5 ("10:00"); only
        // ":00" and ":30" occur, so "8:00" becomes "8:30" and "9:30" becomes "10:00".
        if (horaActual.length() == 4) {
            hora = Integer.parseInt(horaActual.substring(0, 1));
            minutos = horaActual.substring(2);
        } else {
            hora = Integer.parseInt(horaActual.substring(0, 2));
            minutos = horaActual.substring(3);
        }
        if (minutos.equals("00"))
            minutos = "30";
        else {
            hora = hora + 1;
            minutos = "00";
        }
        horaActual = hora + ":" + minutos;
    }
}
