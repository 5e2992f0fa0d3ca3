/*
 * Edits an existing patient record or creates a new one, talking to a server through Volley POST
 * requests. onCreateView reads the connection settings from the "datos" preferences and the
 * "Ficha" and "Nuevo" arguments, then asks for the specialty list and, for a nonzero record, the
 * patient's data. The two replies fill the form independently, and patientSpecialty lets whichever
 * arrives last select the right specialty. Saving validates the form and posts an insert or an
 * update, attaching a Base64 JPEG only when photoState is non-empty. A photo comes from the camera
 * (code 20) or the gallery (code 10) and always passes through a crop (code 3535) before it
 * counts.
 */
package com.symetix.dental_365server.ui.pacientes;

import nav.PatientListRefresher;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import queue.RequestQueueProvider;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.symetix.dental_365server.R;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PacientesEditarFragment extends Fragment {

    /**
     * "" means no photo of the patient's own: a gender placeholder is shown and an empty Imagen64
     * is sent. It becomes "ok" when a loaded record has a stored photo or a crop succeeds, and
     * resetPhoto clears it again.
     */
    private String photoState="";
    /**
     * The bitmap encoded on save while photoState is "ok". It may also hold a placeholder drawable
     * or an uncropped camera thumbnail, which are sent only if photoState is already "ok".
     */
    private Bitmap photoBitmap;

    /*Conexion de datos*/
    private String serverUrl,accessKey,imageBase64,tablePrefix,patientTable,branch;
    /*Elementos y datos del Spinner*/
    private Spinner specialtySpinner;
    private Spinner genderSpinner;
    /**
     * Backing list shared by every specialty adapter; loadSpecialties inserts the server's entries
     * by their array position.
     */
    List<String> specialties = new ArrayList<>();
    /*Datos del paciente*/
    private EditText nameInput,idNumberInput,birthDateInput,ageInput,phone1Input,
            phone2Input,emailInput,addressInput,notesInput;
    /**
     * Taken from the "Nuevo" argument; only this flag chooses between the insert and the update
     * request, while recordId decides the title and whether data is loaded.
     */
    private boolean isNewRecord;
    /**
     * Server field "fotokb"; an empty string means the record has no stored photo.
     */
    private String photoSizeKb,gender;
    /**
     * Remembered so populateSpecialtyAdapter can select it even when the specialty list arrives
     * after the patient; it stays "" for a new record, which selects index 0.
     */
    private String patientSpecialty = "";
    /*Datos de Imagenes*/
    private ImageView photoView;

    /**
     * Starts at the current date and keeps the date last picked, which is where the date picker
     * opens next time.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * The "Ficha" argument; 0 shows the "Nueva" title and skips loading, and on update it is sent
     * as "Ficha".
     */
    private int recordId;

    /**
     * Created once per view; each request shows it and its callbacks hide it.
     */
    private ProgressDialog progressDialog;
    /**
     * elapsedRealtime of the last accepted save. A save less than 5000 ms later is dropped: a send
     * at 10000 blocks a click at 13000 (3000 < 5000) but accepts one at 15500.
     */
    private long lastClickTime = 0;


    /**
     * Parses a JSON array and adds each element's "especialidad" at its own index, rebuilding the
     * adapter after every element. A bad element reports a failure and the loop goes on with the
     * rest; a reply that is not an array reports one failure.
     */
    private void loadSpecialties(String response){
        try{
            JSONArray respuestaJSON = new JSONArray(response);
            for (int i = 0; i < respuestaJSON.length(); i++) {
                try {
                    JSONObject data = respuestaJSON.getJSONObject(i);
                    specialties.add(i, data.getString("especialidad")) ;
                    // Rebuilding on every element also re-applies the patient's specialty, so the
                    // selection is right once the list is complete.
                    populateSpecialtyAdapter();

                } catch (JSONException e) {
                    onRequestFailed();
                }
            }
        }catch (JSONException e) {
            onRequestFailed();
        }
    }


    /**
     * Copies each element of the reply into the form; with several elements the last one wins. The
     * photo comes from the Base64 "foto" field when "fotokb" is non-empty, otherwise from a
     * placeholder chosen by gender.
     */
    private void fillPatientData(String response){
        try {
            JSONArray respuestaJSON = new JSONArray(response);
            for (int i = 0; i < respuestaJSON.length(); i++) {
                try {
                    JSONObject data = respuestaJSON.getJSONObject(i);

                    nameInput.setText(data.getString("nombre"));
                    idNumberInput.setText(data.getString("cedula"));
                    // Setting the birth date fires the TextWatcher, which writes a computed age;
                    // the next line then overwrites it with the server's "edad".
                    birthDateInput.setText(data.getString("fnac"));
                    ageInput.setText(data.getString("edad"));
                    phone1Input.setText(data.getString("telefono1"));
                    phone2Input.setText(data.getString("telefono2"));
                    emailInput.setText(data.getString("correo"));
                    addressInput.setText(data.getString("direccion"));
                    notesInput.setText(data.getString("observaciones"));

                    // Runs before the specialties response may have filled its adapter; if it
                    // arrives later, populateSpecialtyAdapter selects the patient's specialty then.
                    genderSpinner.setSelection(findSpinnerIndex(genderSpinner,data.getString("genero")));

                    patientSpecialty = data.getString("especialidad");
                    specialtySpinner.setSelection(findSpinnerIndex(specialtySpinner,patientSpecialty));

                    // Read after the selections above; it is used only to pick the placeholder
                    // below.
                    gender=data.getString("genero");

                    photoSizeKb=data.getString("fotokb");

                    if (photoSizeKb.equals("")){
                        // Any value other than "Hombre", empty included, gets the woman
                        // placeholder.
                        if (!gender.equals("Hombre")) {
                            photoBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.woman)).getBitmap();
                        } else {
                            photoBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.man)).getBitmap();
                        }
                    }else{
                        // Marks the stored photo as current so that saving sends it back rather
                        // than an empty Imagen64.
                        photoState = "ok";
                        byte[] decodedString = Base64.decode(data.getString("foto"), Base64.DEFAULT);
                        photoBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    }

                    photoView.setImageBitmap(photoBitmap);

                } catch (JSONException e) {
                    showLoadError();
                }
            }
            // Hides after the loop, so an empty array does not leave the dialog showing.
            progressDialog.hide();
        } catch (JSONException e) {
            showLoadError();
        }
    }

    /**
     * Success handler for the update. The toast appends the server's reply text, and the patient
     * list refresher is asked to refresh.
     */
    private void onUpdateSuccess(String response) {
        PatientListRefresher.get(getView()).refresh();

        Toast.makeText(getContext(), "Paciente Guardado"+response, Toast.LENGTH_SHORT).show();
        progressDialog.hide();
    }

    private void onInsertSuccess(String response) {
        progressDialog.hide();
        Toast.makeText(getContext(), "Paciente Guardado" , Toast.LENGTH_SHORT).show();

        PatientListRefresher.get(getView()).refresh();

    }

    /**
     * Matches the chosen item's text against the labels built in showPhotoOptions, so the two
     * lists must stay identical. Both the camera and the gallery choices require the camera
     * permission and show the settings dialog without it. Gallery results return as code 10 and
     * camera results as code 20.
     */
    private void onPhotoOptionSelected(final CharSequence[] items, DialogInterface dialog, int item) {
        if (items[item].equals("Tomar Foto")) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                showPermissionDialog();
            }
        } else if (items[item].equals("Cargar Imagen")) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 10);
            } else {
                showPermissionDialog();
            }
        } else if (items[item].equals("Borrar Foto")) {
            resetPhoto();
        } else {
            // Only "Cancelar" reaches this branch; the other items close the dialog on their own
            // after they run.
            dialog.dismiss();
        }
    }

    private void onPermissionDenied(DialogInterface dialog, int which) {
        Toast.makeText(getContext(), "Los permisos no fueron aceptados", Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens this app's details page in system settings so the user can grant permissions, then
     * finishes the host activity.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
        startActivity(i);
        this.getActivity().finish();
    }

    /**
     * DatePicker months are 0-based like Calendar.MONTH, so they are stored unchanged.
     */
    private void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // Writing the field fires the birth-date TextWatcher, which clamps the date and recomputes
        // the age.
        updateBirthDateField();
    }

    DatePickerDialog.OnDateSetListener dateSetListener = (view, year, monthOfYear, dayOfMonth) ->
            onDateSet(view, year, monthOfYear, dayOfMonth);


    private void updateBirthDateField() {
        String myFormat = "yyyy-MM-dd";
        // Locale.US keeps the digits ASCII, which the TextWatcher's digit filter relies on.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        birthDateInput.setText(sdf.format(calendar.getTime()));
    }

    /**
     * Does nothing besides asking the patient list to refresh; nothing is saved and the form is
     * not cleared.
     */
    private void onCancelClick(View v) {
        PatientListRefresher.get(getView()).refresh();
    }

    private void onPhotoClick(View v) {
        showPhotoOptions();
    }

    /**
     * Opens at the calendar field's date, not at the one typed into the field, because typed text
     * never updates that field.
     */
    private void onBirthDateClick(View v) {
        new DatePickerDialog(getContext(), dateSetListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Shows the dialog first, then checks the required fields in this order: name, ID number,
     * birth date, age, first phone. The first empty one gets focus and a toast. The email is
     * optional but must match the pattern when present. A form that passes goes through the
     * 5-second guard and then sends an insert or an update.
     */
    private void onSaveClick(View v) {
        progressDialog.setMessage("Procesando...");
        progressDialog.show();
        if(nameInput.getText().toString().equals("")){
            nameInput.requestFocus();
            Toast.makeText(getContext(),"Debe indicar un nombre", Toast.LENGTH_SHORT).show();
        }else if(idNumberInput.getText().toString().equals("")){
            idNumberInput.requestFocus();
            Toast.makeText(getContext(),"Debe indicar un número de Cédula/D.N.I.", Toast.LENGTH_SHORT).show();
        }else if(birthDateInput.getText().toString().equals("")){
            birthDateInput.requestFocus();
            Toast.makeText(getContext(),"Debe indicar la Fecha de Nacimiento", Toast.LENGTH_SHORT).show();
        }else if(ageInput.getText().toString().equals("")){
            ageInput.requestFocus();
            Toast.makeText(getContext(),"Debe indicar la Edad", Toast.LENGTH_SHORT).show();
        }else if(phone1Input.getText().toString().equals("")){
            phone1Input.requestFocus();
            Toast.makeText(getContext(),"Debe indicar un Teléfono de Contacto", Toast.LENGTH_SHORT).show();
        }else{
            // An empty email passes; a non-empty one must match Patterns.EMAIL_ADDRESS.
            if(!isValidEmail(emailInput.getText().toString())&&!emailInput.getText().toString().equals("")){
                emailInput.requestFocus();
                Toast.makeText(getContext(),"El Correo introducido es Incorrecto", Toast.LENGTH_SHORT).show();
            }else{

                if (isNewRecord) {

                    // A repeated click still passed validation, so only the dialog needs hiding;
                    // lastClickTime is left unchanged.
                    if (SystemClock.elapsedRealtime() - lastClickTime < 5000){
                        progressDialog.hide();
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    requestInsertPatient();
                } else {

                    if (SystemClock.elapsedRealtime() - lastClickTime < 5000){
                        progressDialog.hide();
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    requestUpdatePatient();

                }
                // The request shows the dialog, and its callbacks hide it.
                return;
            }
        }
        // A refused field hides the dialog shown at the top.
        progressDialog.hide();
    }

    /**
     * Picks the placeholder from the current gender selection and clears photoState. photoBitmap
     * keeps its old value, but it is not sent while photoState is "".
     */
    private void resetPhoto() {
        if (genderSpinner.getSelectedItem().toString().equals("Hombre")) {
            photoView.setImageResource(R.drawable.man);
        } else {
            photoView.setImageResource(R.drawable.woman);
        }
        photoState = "";
    }

    /**
     * Compares each item's text without regard to case and returns the last match. It returns 0
     * when nothing matches or the spinner is empty, so an unknown value selects the first entry.
     * With items "A", "B" and the value "b", it returns 1.
     */
    public static int findSpinnerIndex(Spinner spinner, String myString) {

        int index = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Posts the key and the prefixed "especialidades" table name. It shows no dialog of its own,
     * though its failure path hides the shared one.
     */
    private void requestSpecialties(){
        StringRequest stringRequest=new StringRequest(Request.Method.POST, serverUrl + "especialidades_cargar.php",
                response -> loadSpecialties(response),
                error -> onSpecialtiesError(error)){
            @Override
            protected Map getParams(){
                Map params=new HashMap();
                params.put("Clave",accessKey);
                params.put("Tabla",tablePrefix+"especialidades");
                return params;
            }
        };
        // The tag lets onDestroyView cancel this request together with the others sent by this
        // fragment.
        stringRequest.setTag(this);
        RequestQueueProvider.getInstance(getContext()).add(stringRequest);
    }

    /**
     * Each call builds a new adapter over the shared list, so items added since the last call
     * appear.
     */
    private void populateSpecialtyAdapter() {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(),
                R.layout.support_simple_spinner_dropdown_item, specialties);
        specialtySpinner.setAdapter(arrayAdapter);
        specialtySpinner.setSelection(findSpinnerIndex(specialtySpinner,patientSpecialty));
    }

    /** Without a specialty list (empty, or not come yet) the patient's own one is kept. */
    private String selectedSpecialty() {
        return specialtySpinner.getSelectedItem() == null ? patientSpecialty : specialtySpinner.getSelectedItem().toString();
    }

    private boolean isValidEmail(String target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Posts the key, the patient table and the record number; a JSON array reply fills the form
     * through fillPatientData.
     */
    private void requestPatient() {
        progressDialog.setMessage("Procesando...");
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl + "paciente_editado_cargar.php",
                response -> fillPatientData(response),
                error -> onPatientLoadError(error)) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("Clave", accessKey);
                params.put("Tabla",patientTable);
                params.put("Ficha", Integer.toString(recordId));
                return params;
            }
        };
        stringRequest.setTag(this);
        RequestQueueProvider.getInstance(getContext()).add(stringRequest);
    }

    private void onPatientLoadError(VolleyError error) {
        showLoadError();
    }

    /**
     * Shared by the load, insert and update errors; unlike onRequestFailed, it does not refresh
     * the patient list.
     */
    private void showLoadError() {
        progressDialog.hide();
        Toast.makeText(getContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Volley calls getParams when it builds the request body, so the form values and photo are
     * read then, not at this call.
     */
    private void requestUpdatePatient() {
        progressDialog.setMessage("Procesando...");
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl + "paciente_editar.php",
                response -> onUpdateSuccess(response),
                error -> onUpdateError(error)) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();

                if (!photoState.equals("")) {
                    // Re-encodes the current bitmap on every update while photoState is "ok",
                    // including a photo that was only loaded.
                    imageBase64 = encodeImage(photoBitmap);

                } else {
                    imageBase64 = "";
                }

                params.put("Imagen64",imageBase64);
                params.put("Clave", accessKey);
                params.put("Tabla", patientTable);
                // The update targets the record passed in the arguments.
                params.put("Ficha",String.valueOf(recordId));
                params.put("Nombre", nameInput.getText().toString());
                params.put("Cedula", idNumberInput.getText().toString());
                params.put("Genero",genderSpinner.getSelectedItem().toString());
                params.put("FNac",birthDateInput.getText().toString());
                params.put("Edad", ageInput.getText().toString());
                params.put("Telefono1", phone1Input.getText().toString());
                params.put("Telefono2", phone2Input.getText().toString());
                params.put("Correo",emailInput.getText().toString());
                params.put("Direccion", addressInput.getText().toString());
                params.put("Especialidad", selectedSpecialty());
                params.put("Observaciones", notesInput.getText().toString());
                return params;
            }
        };
        stringRequest.setTag(this);
        RequestQueueProvider.getInstance(getContext()).add(stringRequest);
    }

    private void onUpdateError(VolleyError error) {
        showLoadError();
    }

    /**
     * JPEG at quality 100, then Base64 with DEFAULT flags, which wraps the output into lines.
     */
    private String encodeImage(Bitmap bm){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Same body as the update except that "Ficha" is the literal string "NULL", since a new record
     * has no number yet.
     */
    private void requestInsertPatient() {
        progressDialog.setMessage("Procesando...");
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl + "paciente_insertar.php",
                response -> onInsertSuccess(response),
                error -> onInsertError(error)) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();

                if (!photoState.equals("")) {
                    imageBase64 = encodeImage(photoBitmap);

                } else {
                    imageBase64 = "";
                }

                params.put("Imagen64", imageBase64);
                params.put("Clave", accessKey);
                params.put("Tabla", patientTable);
                // Text, not a null value: every parameter is sent as a string.
                params.put("Ficha", "NULL");
                params.put("Nombre", nameInput.getText().toString());
                params.put("Cedula", idNumberInput.getText().toString());
                params.put("Genero", genderSpinner.getSelectedItem().toString());
                params.put("FNac", birthDateInput.getText().toString());
                params.put("Edad", ageInput.getText().toString());
                params.put("Telefono1", phone1Input.getText().toString());
                params.put("Telefono2", phone2Input.getText().toString());
                params.put("Correo", emailInput.getText().toString());
                params.put("Direccion", addressInput.getText().toString());
                params.put("Especialidad", selectedSpecialty());
                params.put("Observaciones", notesInput.getText().toString());
                return params;
            }
        };
        stringRequest.setTag(this);
        RequestQueueProvider.getInstance(getContext()).add(stringRequest);
    }
    private void onInsertError(VolleyError error) {

        showLoadError();
    }

    /**
     * These labels are matched by text in onPhotoOptionSelected.
     */
    private void showPhotoOptions() {
        final CharSequence[] items = {"Tomar Foto", "Cargar Imagen", "Borrar Foto",
                "Cancelar"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Seleccione una Opción");
        builder.setItems(items,
                (dialog, item) -> {
                   onPhotoOptionSelected(items,dialog,item);
                });
        builder.show();
    }

    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that handles ACTION_IMAGE_CAPTURE, startActivityForResult would throw, so
        // a toast is shown instead.
        if (takePictureIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, 20);
        } else {
            Toast.makeText(getContext(), "No se puede abrir la cámara", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Asks the user to grant the permissions manually instead of requesting them at runtime. The
     * positive button leaves for settings and closes the activity.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder alert= new AlertDialog.Builder(getActivity());
        alert.setTitle("Permisos Desactivados")
        .setMessage("Debe activar permisos de  camara y memoria manualmente")
        .setPositiveButton(R.string.permisos_configurar, (dialog, which) -> openAppSettings(dialog,which))
        .setNegativeButton(R.string.permisos_rechazar,(dialog, which) -> onPermissionDenied(dialog,which));
        alert.show();
    }

    private void onSpecialtiesError(VolleyError error) {
        onRequestFailed();
    }
    /**
     * Used for specialty failures: hides the dialog, shows the connection error and asks the
     * patient list to refresh.
     */
    private void onRequestFailed() {
        progressDialog.hide();
        Toast.makeText(getContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();

        PatientListRefresher.get(getView()).refresh();

    }

    /**
     * The crop intent needs a content Uri, so the camera thumbnail is stored in the shared image
     * collection under the title "Title" first.
     */
    public Uri saveImageToUri(Context context, Bitmap image) {
        return Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), image, "Title", null));
    }

    /**
     * Scales each axis on its own, so the aspect ratio is not kept. With a 200x100 image and a
     * 100x100 limit, the factors are 0.5 and 1.0, giving 100x100. The division is done in float
     * because the limits are floats.
     */
    public Bitmap scaleBitmap(Bitmap originalImage, float maximalWidth, float maximalHeight) {

        int originalWidth = originalImage.getWidth();
        int originalHeight = originalImage.getHeight();

        Matrix m = new Matrix();
        m.postScale(maximalWidth / originalWidth, maximalHeight / originalHeight);

        return Bitmap.createBitmap(originalImage, 0, 0, originalWidth, originalHeight, m, false);
    }

    /**
     * Asks for a 1:1 crop at 100x100, with the bitmap returned in the result extras under "data".
     * The result comes back as request code 3535. A device without such a crop says so instead.
     */
    public void startCrop(Uri imageUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        intent.putExtra("return-data", true);
        // Without an activity for the crop action, startActivityForResult would throw, hence the
        // check.
        if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
            startActivityForResult(intent, 3535);
        } else {
            Toast.makeText(getContext(), "No se puede recortar la imagen", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles only RESULT_OK, so a cancelled pick, capture or crop leaves the photo as it was.
     * Codes 10 and 20 both lead to startCrop, and only the crop result (3535) sets photoState.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 10) {
                Uri selectedImage = data.getData();
                startCrop(selectedImage);
            }

            if (requestCode == 20) {
                // The camera's result carries a small thumbnail in the "data" extra. It replaces
                // photoBitmap before the crop is known to succeed.
                photoBitmap = (Bitmap) data.getExtras()
                        .get("data");
                startCrop(saveImageToUri(getContext(), photoBitmap));
            }

            if (requestCode == 3535) {
                // The unscaled crop result is what gets uploaded; only the preview is scaled. A crop
                // that ignores return-data gives no bitmap, and the photo stays as it was.
                if (data == null || data.getExtras() == null || data.getExtras().get("data") == null) {
                    Toast.makeText(getContext(), "No se puede recortar la imagen", Toast.LENGTH_SHORT).show();
                    return;
                }
                photoBitmap = (Bitmap) data.getExtras().get("data");
                photoState = "ok";
                // A 100x100 preview; photoBitmap keeps the crop's own size for upload.
                Bitmap photoScaled = scaleBitmap(photoBitmap, 100,100);
                photoView.setImageBitmap(photoScaled);
            }
        }
    }

    /**
     * Requires an arguments bundle: getArguments() is dereferenced without a check, and a missing
     * "Ficha" reads as 0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pacientes_editar, container, false);

        SharedPreferences prefs = getContext().getSharedPreferences(
                "datos", Context.MODE_PRIVATE);

        // These preferences default to "" when absent, which leaves the server URL and key empty.
        accessKey = prefs.getString("Clave", "");
        serverUrl = prefs.getString("Servidor", "");
        patientTable=prefs.getString("pacientetabla","");
        tablePrefix = prefs.getString("id", "");
        branch = prefs.getString("Suc", "");


        progressDialog=new ProgressDialog(getContext());

        // A new view starts without a custom photo until a loaded record or a crop sets one.
        photoState = "";

        Bundle bundle = getArguments();
        recordId = bundle.getInt("Ficha");
        isNewRecord = bundle.getBoolean("Nuevo");

        TextView title = root.findViewById(R.id.appNameBar);
        nameInput=root.findViewById(R.id.nombreInput);
        idNumberInput=root.findViewById(R.id.cedulaInput);

        birthDateInput=root.findViewById(R.id.nacimientoInput);
        ageInput=root.findViewById(R.id.edadInput);
        phone1Input=root.findViewById(R.id.telefono1Input);
        phone2Input=root.findViewById(R.id.telefono2Input);
        emailInput=root.findViewById(R.id.emailInput);
        addressInput=root.findViewById(R.id.direccionInput);
        notesInput=root.findViewById(R.id.notasInput);

        /*Imagenes y buttoms*/
        ImageView cameraButton=root.findViewById(R.id.cameraButton);

        Button cancelButton=root.findViewById(R.id.cancelButton);

        ImageView dateButton=root.findViewById(R.id.dateButton);
        photoView=root.findViewById(R.id.imageThumb);

        Button acceptButton=root.findViewById(R.id.acceptButton);

        genderSpinner= root.findViewById(R.id.generoInput);
        String[] genders = { getString(R.string.male), getString(R.string.female)};
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(),
                R.layout.support_simple_spinner_dropdown_item, genders);
        genderSpinner.setAdapter(arrayAdapter);

        specialtySpinner= root.findViewById(R.id.especialidadInput);
        // Sent before the patient request; their replies can come back in either order.
        requestSpecialties();

        if (recordId == 0) {
            title.setText(" Ficha: Nueva");
        } else {
            title.setText(" Ficha: " + recordId);

            requestPatient();

        }

        // Swaps the placeholder when the gender changes, but only while no real photo is set.
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (photoState.equals("")) {
                    if (genderSpinner.getSelectedItem().toString().equals("Hombre")) {
                        photoView.setImageResource(R.drawable.man);
                    } else {
                        photoView.setImageResource(R.drawable.woman);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        cancelButton.setOnClickListener(v -> onCancelClick(v));
        cameraButton.setOnClickListener(v -> onPhotoClick(v));

        // Turns any typing into the form yyyy-MM-dd. Missing digits show as the letters of
        // "aaaammdd". Once all eight digits are present it clamps year, month and day and writes
        // the age. setText re-enters this watcher, and lastText ends that loop.
        birthDateInput.addTextChangedListener(new TextWatcher() {
            private String lastText = "";
            private final Calendar dateCalendar = Calendar.getInstance();

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // The setText below fires onTextChanged again with the same text; returning here
                // stops the recursion.
                if (s.toString().equals(lastText)) {
                    return;
                }

                // The class removes everything but digits and dots, and the alternative removes
                // the dots, so only digits remain and the placeholder letters vanish.
                String cleanString = s.toString().replaceAll("[^\\d.]|\\.", "");

                String cleanCurrent = lastText.replaceAll("[^\\d.]|\\.", "");

                // The cursor goes after the typed digits plus one for each dash already passed.
                // With 5 digits, the loop adds one for position 4, giving 6, which is just after
                // the fifth digit in "2012-0m-dd".
                int cl = cleanString.length();
                int sel = cl;

                for (int digits = 4; digits <= cl && digits < 8; digits += 2) {
                    sel++;
                }

                // Equal digits mean a dash or placeholder was deleted; moving back one keeps the
                // cursor from jumping forward.
                if (cleanString.equals(cleanCurrent)) {
                    sel--;
                }

                if (cleanString.length() < 8) {
                    // "2012" becomes "2012mmdd" and is shown as "2012-mm-dd".
                    cleanString = cleanString + "aaaammdd".substring(cleanString.length());
                } else {

                    // Only the first eight digits are read; any beyond them are dropped when the
                    // string is rebuilt below.
                    int day = Integer.parseInt(cleanString.substring(6, 8));
                    int mon = Integer.parseInt(cleanString.substring(4, 6));
                    int year = Integer.parseInt(cleanString.substring(0, 4));

                    String nowstr = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
                    int nowday = Integer.parseInt(nowstr.substring(6, 8));
                    int nowmonth = Integer.parseInt(nowstr.substring(4, 6));
                    int nowyear = Integer.parseInt(nowstr.substring(0, 4));


                    // Month 00 becomes 1 and 13 becomes 12.
                    mon = mon < 1 ? 1 : Math.min(mon, 12);

                    // Day 1 first, so a 29th to 31st kept from before can't roll a short month over.
                    dateCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    dateCalendar.set(Calendar.MONTH, mon - 1);
                    // A year before 1920 becomes 100 years before the current one; a future year
                    // becomes the current one.
                    year = year < 1920 ? nowyear - 100 : Math.min(year, nowyear);
                    dateCalendar.set(Calendar.YEAR, year);
                    // ^ first set year for the line below to work correctly
                    //with leap years - otherwise, date e.g. 29/02/2012
                    //would be automatically corrected to 28/02/2012

                    // Day is clamped to 1..the month's last day, as the month is above.
                    day = day < 1 ? 1 : Math.min(day, dateCalendar.getActualMaximum(Calendar.DATE));
                    // Rebuilt from the clamped numbers: a typed day 31 in month 04 becomes 30.
                    cleanString = String.format("%02d%02d%02d", year, mon, day);
                    // Full years, minus one when this year's birthday is still ahead: born in
                    // month 6 and now in month 3 gives the year difference less 1.
                    int age = nowyear - year;
                    if (nowmonth < mon || (nowmonth == mon && nowday < day)) {
                        age--;
                    }
                    ageInput.setText(String.valueOf(age));
                }

                cleanString = String.format("%s-%s-%s", cleanString.substring(0, 4),
                        cleanString.substring(4, 6),
                        cleanString.substring(6, 8));

                // The step back above can take a cursor at 0 below zero.
                sel = sel < 0 ? 0 : sel;
                lastText = cleanString;
                birthDateInput.setText(lastText);

                // Clamped to the 10-character result so setSelection stays in range.
                birthDateInput.setSelection(Math.min(sel, lastText.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        dateButton.setOnClickListener(v -> onBirthDateClick(v));

        acceptButton.setOnClickListener(v -> onSaveClick(v));

        return root;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Answers still on their way would come to a screen that is gone
        RequestQueueProvider.getInstance(getContext()).cancelAll(this);
    }

}
