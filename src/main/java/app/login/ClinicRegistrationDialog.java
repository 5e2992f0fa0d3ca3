/*
 * Shows a registration form that cannot be cancelled by back press or an outside tap. It fetches
 * the country list, looks up a phone prefix when a country is chosen, checks the entered fields
 * and posts a new licence request. The server URL and access key are read once from the "datos"
 * preferences and used by every request. Control runs from the constructor through loadCountries,
 * parseCountries and populateCountrySpinner, then from the register button through
 * onRegisterClick, submitRegistration and handleRegisterResponse. Each path that dismisses the
 * dialog first reports a code to the RegistrationListener.
 */
package app.login;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import queue.RequestQueueProvider;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor builds and shows the dialog itself, so callers only create an instance and wait
 * for the listener callback.
 */
public class ClinicRegistrationDialog {

    private final Dialog dialog;
    private final RegistrationListener listener;

    private final EditText ownerIdField;
    private final EditText clinicField;
    private final EditText ownerField;
    private final EditText cityField;
    private final EditText phoneField;
    private final EditText emailField;
    private final EditText phonePrefixField;
    private final Spinner countrySpinner;
    private final Button registerButton;

    /**
     * Endpoint file names are appended directly to this value, so it must end with a path
     * separator. It is empty when the "Servidor" preference is unset.
     */
    private final String serverUrl;
    /**
     * Sent as "Clave" with every request. It is also added to the owner id when the licence value
     * is computed, so on success it must parse as a long.
     */
    private final String accessKey;
    /**
     * Backing list for the spinner. After a successful load it holds the "Seleccione" placeholder
     * at index 0, followed by the server's countries in response order.
     */
    private final List<String> countries = new ArrayList<>();
    /**
     * Starts at "0", the same code the listener receives on cancel. It is replaced by the server's
     * response only on a successful registration.
     */
    private String resultCode = "0";

    /**
     * Receives 0 when the user cancels or the country list cannot be loaded, and the server's code
     * (always above 1000) after a successful registration.
     */
    public interface RegistrationListener {
        void onRegistered(int resultCode);
    }

    public ClinicRegistrationDialog(Context context, RegistrationListener listener) {
        this.listener = listener;

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without this flag a back press could close the dialog without any listener call.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialogo_registro);

        countrySpinner   = dialog.findViewById(R.id.spinnerPais);
        cityField        = dialog.findViewById(R.id.editCiudad);
        clinicField      = dialog.findViewById(R.id.editClinica);
        ownerField       = dialog.findViewById(R.id.editPropietario);
        ownerIdField     = dialog.findViewById(R.id.editCuenta);
        phoneField       = dialog.findViewById(R.id.editTelefono);
        phonePrefixField = dialog.findViewById(R.id.editPrefijoTel);
        emailField       = dialog.findViewById(R.id.editCorreo);
        registerButton = dialog.findViewById(R.id.buttonRegistrar);
        Button cancelButton = dialog.findViewById(R.id.buttonCancelar);

        // The same "datos" file is written by handleRegisterResponse, so the account and licence
        // saved there share one store with these settings.
        SharedPreferences prefs = dialog.getContext().getSharedPreferences("datos", Context.MODE_PRIVATE);
        serverUrl = prefs.getString("Servidor", "");
        accessKey = prefs.getString("Clave", "");

        //  Load country list
        loadCountries();

        // Button listeners
        registerButton.setOnClickListener(this::onRegisterClick);
        // The cancel button does not abort requests already queued. A late country response still
        // runs parseCountries on the dismissed dialog's views.
        cancelButton.setOnClickListener(this::onCancelClick);

        //  Spinner listener: any entry other than the "Seleccione" placeholder loads the phone code
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // ArrayAdapter uses an item's position as its id, so id 0 is the "Seleccione"
                // placeholder. For example, picking the third country (position 3) calls
                // loadPhoneCodes, while the spinner's initial selection of position 0 does not.
                if (id != 0) {
                    loadPhoneCodes();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The country request is already queued at this point. Its response arrives later on the
        // main thread and fills the spinner.
        dialog.show();
    }

    private void onRegisterClick(View view) {
        // Checks run top to bottom, and only the first failing one is reported. The selection is
        // null while the country list has not arrived yet.
        if (countrySpinner.getSelectedItem() == null || countrySpinner.getSelectedItem().toString().equals("Seleccione")) {
            Toast.makeText(dialog.getContext(), "Debe seleccionar su país", Toast.LENGTH_SHORT).show();
        } else if (cityField.getText().toString().equals("")) {
            cityField.requestFocus();
            Toast.makeText(dialog.getContext(), "Debe indicar la Ciudad Matríz", Toast.LENGTH_SHORT).show();
        } else if (clinicField.getText().toString().equals("")) {
            clinicField.requestFocus();
            Toast.makeText(dialog.getContext(), "Debe indicar el Nombre de la Clínica", Toast.LENGTH_SHORT).show();
        } else if (ownerField.getText().toString().equals("")) {
            ownerField.requestFocus();
            Toast.makeText(dialog.getContext(), "Debe indicar el Nombre del Propietario", Toast.LENGTH_SHORT).show();
        } else if (ownerIdField.getText().toString().equals("")) {
            ownerIdField.requestFocus();
            Toast.makeText(dialog.getContext(), "Debe indicar el Id del Propietario", Toast.LENGTH_SHORT).show();
        } else if (phoneField.getText().toString().equals("")) {
            phoneField.requestFocus();
            Toast.makeText(dialog.getContext(), "Debe indicar el Teléfono del Propietario", Toast.LENGTH_SHORT).show();
        } else if (emailField.getText().toString().equals("")) {
            emailField.requestFocus();
            Toast.makeText(dialog.getContext(), "Debe indicar el Correo del Propietario", Toast.LENGTH_SHORT).show();
        } else if (!isValidEmail(emailField.getText().toString())) {
            emailField.requestFocus();
            Toast.makeText(dialog.getContext(), "El Correo introducido es Incorrecto", Toast.LENGTH_SHORT).show();
        } else {
            // Disabling first blocks a second submission while the request is in flight.
            // handleRegisterResponse turns the button back on for the rejection codes.
            setRegisterEnabled(false);
            submitRegistration();
        }
    }

    private void onCancelClick(View view) {
        // The listener always gets 0 here, regardless of resultCode.
        listener.onRegistered(0);
        dialog.dismiss();
    }

    private boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void loadPhoneCodes() {
        // The response body is written verbatim into the prefix field, with no parsing.
        StringRequest request = new StringRequest(Request.Method.POST, serverUrl + "paises_codigo.php",
                response -> phonePrefixField.setText(response),
                this::onPhoneCodeError) {
            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("Clave", accessKey);
                // Volley calls getParams when the request is sent, so this reads the spinner
                // selection at that moment, not at click time.
                params.put("Pais", countrySpinner.getSelectedItem().toString());
                return params;
            }
        };
        RequestQueueProvider.getInstance(dialog.getContext()).add(request);
    }

    /**
     * Only the access key is posted. A network failure reports 0 to the listener and closes the
     * dialog, because registration cannot continue without countries.
     */
    private void loadCountries() {
        StringRequest request = new StringRequest(Request.Method.POST, serverUrl + "paises_listar.php",
                response -> parseCountries(response),
                this::onCountriesError) {
            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("Clave", accessKey);
                return params;
            }
        };
        RequestQueueProvider.getInstance(dialog.getContext()).add(request);
    }

    private void populateCountrySpinner() {
        // The adapter wraps the countries list itself, so its positions match the list indexes
        // that the id check in the spinner listener relies on.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                dialog.getContext(),
                R.layout.layout_spinner,
                countries
        );
        countrySpinner.setAdapter(adapter);
    }

    private void showConnectionError() {
        Toast.makeText(dialog.getContext(),
                R.string.error_connection, Toast.LENGTH_SHORT).show();
    }

    /**
     * Switches the label between the register and registering strings, so the button's text always
     * matches whether it can be clicked.
     */
    private void setRegisterEnabled(boolean enabled) {
        registerButton.setEnabled(enabled);
        registerButton.setText(enabled ? R.string.register : R.string.registering);
    }

    private void onPhoneCodeError(VolleyError error) {
        showConnectionError();
    }

    /**
     * Expects a JSON array of objects, each with a "pais" string. For example,
     * [{"pais":"Chile"},{"pais":"Perú"}] gives the list Seleccione, Chile, Perú.
     */
    private void parseCountries(String response) {
        try {
            JSONArray result = new JSONArray(response);
            // Added before the loop so the placeholder always takes position 0.
            countries.add("Seleccione");

            for (int i = 0; i < result.length(); i++) {
                try {
                    JSONObject paisObj = result.getJSONObject(i);
                    String pais = paisObj.getString("pais");
                    countries.add(pais);
                } catch (JSONException e) {
                    // One malformed element abandons the whole load. The spinner is never
                    // populated, the listener gets 0 and the dialog closes.
                    showConnectionError();
                    listener.onRegistered(0);
                    dialog.dismiss();
                    return;
                }
            }

            // The adapter is set only after every element has parsed, so the spinner never shows a
            // partial list.
            populateCountrySpinner();

        } catch (JSONException e) {
            // A body that is not a JSON array is handled the same way as a network failure.
            showConnectionError();
            listener.onRegistered(0);
            dialog.dismiss();
        }
    }

    private void onCountriesError(VolleyError error) {
        showConnectionError();
        listener.onRegistered(0);
        dialog.dismiss();
    }

    /**
     * The server answers with a plain integer. Each of -101, -102, -103 and 0 focuses a related
     * field and turns the button back on so the user can correct the entry and resend.
     */
    private void handleRegisterResponse(String response) {
        if (Integer.parseInt(response) == -101) {
            Toast.makeText(dialog.getContext(),
                    "El ID ya se encuentra registrado, revise su correo",
                    Toast.LENGTH_LONG).show();
            ownerIdField.requestFocus();
            setRegisterEnabled(true);

        } else if (Integer.parseInt(response) == -102) {
            Toast.makeText(dialog.getContext(),
                    "Número de teléfono ya se encuentra registrado, revise su correo",
                    Toast.LENGTH_LONG).show();
            phoneField.requestFocus();
            setRegisterEnabled(true);

        } else if (Integer.parseInt(response) == -103) {
            Toast.makeText(dialog.getContext(),
                    "El correo ya se encuentra registrado, revise su correo",
                    Toast.LENGTH_LONG).show();
            emailField.requestFocus();
            setRegisterEnabled(true);

        } else if (Integer.parseInt(response) == 0) {
            Toast.makeText(dialog.getContext(),
                    "Error Desconocido",
                    Toast.LENGTH_LONG).show();
            emailField.requestFocus();
            setRegisterEnabled(true);

        } else if (Integer.parseInt(response) > 1000) {
            resultCode = response;
            SharedPreferences.Editor editor = dialog.getContext()
                    .getSharedPreferences("datos", Context.MODE_PRIVATE).edit();
            // Stores the owner id as "cuenta" and a licence value computed as (ownerId +
            // accessKey) * 1983. For example, id 12345 with key 10 gives 12355 * 1983 = 24499965.
            // The arithmetic is done in long so typical values do not overflow.
            editor.putString("cuenta", ownerIdField.getText().toString());
            editor.putString("licencia", String.valueOf(
                    (Long.parseLong(ownerIdField.getText().toString())
                            + Long.parseLong(accessKey)) * 1983L));
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so LicenseActivationDialog can read these values straight away.
            editor.apply();
            listener.onRegistered(Integer.parseInt(resultCode));
            dialog.dismiss();

        } else {
            showConnectionError();
        }
    }

    /**
     * This method is public and sends whatever the fields hold, without the checks in
     * onRegisterClick. The literal 1 is Volley's Request.Method.POST.
     */
    public void submitRegistration() {
        // build form
        StringRequest request = new StringRequest(1,
                serverUrl + "licencia_insertar.php",
                response -> handleRegisterResponse((String) response),
                this::onRegisterError) {
            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("Clave",        accessKey);
                // The spinner must have a selection when the request is sent, otherwise toString
                // is called on null.
                params.put("Pais",         countrySpinner.getSelectedItem().toString());
                params.put("Ciudad",       cityField.getText().toString());
                params.put("Clinica",      clinicField.getText().toString());
                params.put("Propietario",  ownerField.getText().toString());
                params.put("Cuenta",       ownerIdField.getText().toString());
                params.put("Telefono",     phoneField.getText().toString());
                params.put("Correo",       emailField.getText().toString());
                // The seed data is sent as preformatted tuple lists. Each specialty is a pair of
                // id and name.
                params.put("Especialidades",
                        "(1,'Od. General'),"
                                + "(2,'Odontopediatría'),"
                                + "(3,'Ortodoncia'),"
                                + "(4,'Endodoncia'),"
                                + "(5,'Periodoncia'),"
                                + "(6,'Cirugía'),"
                                + "(7,'Prótesis')");
                // Each medication is a tuple of id, name and instructions. The quotes inside the
                // text must stay balanced for the tuple format to hold.
                params.put("Medicamentos",
                        "(1,'Amoxicilina + Ácido Clavulánico 500mg + 125mg','Tomar una cápsula cada 8 horas por 7 días'),"
                                + "(2,'Amoxicilina + Ácido Clavulánico 875mg + 125mg','Tomar una cápsula cada 12 hotas por 7 días'),"
                                + "(3,'Amoxicilina de 500mg cápsulas','Tomar una cápsula cada 8 horas por 7 días'),"
                                + "(4,'Clindamicina 300 mg','Tomar una tableta cada 8 horas por 7 dias'),"
                                + "(5,'Diclofenaco Potásico 50mg','Tomar una tableta cada 12 horas por 5 dias o mientras sienta dolor'),"
                                + "(6,'Etoricoxib 120mg','Tomar una tableta al dia durante 5 dias'),"
                                + "(7,'Ibuprofeno 400 mg tabletas','Tomar una tableta cada 6 horas por 5 días o mientras sienta dolor.'),"
                                + "(8,'Ibuprofeno 600mg tabletas','Tomar una tableta cada 8 horas por 5 días o mientras sienta dolor.'),"
                                + "(9,'Ibuprofeno 800mg tabletas','Tomar una tableta cada 12 horas por 5 dias o mientras sienta dolor.'),"
                                + "(10,'Metronidazol 500 mg','Tomar una tableta cada 8 horas por 5 dias'),"
                                + "(11,'Paracetamol 500mg','Tomar una tableta cada 8 horas por 5 dias o mientras sienta dolor')");
                // Each treatment is a tuple of id, name, three quoted values and one unquoted
                // number.
                params.put("Tratamientos",
                        "(1, 'Consulta Odontológica', '10', '12', '15', 40),"
                                + "(2, 'Limpieza Dental', '20', '25', '30', 50),"
                                + "(3, 'Urgencia Odontológica', '10', '12', '15', 60),"
                                + "(4, 'Instalación de Ortodoncia', '80', '90', '100', 60),"
                                + "(5, 'Contol de Ortodoncia', '30', '40', '50', 50),"
                                + "(6, 'Reposición de braket o tubo', '10', '12', '15', 60),"
                                + "(7, 'Sellantes de Fisuras por Pieza ', '10', '12', '15', 40),"
                                + "(8, 'Remoción de Cálculos ', '20', '25', '30', 50),"
                                + "(9, 'Restauración con resina', '10', '12', '15', 60),"
                                + "(10, 'Ionomero de vidrio fotocurado', '10', '12', '15', 40),"
                                + "(11, 'Carillas o Incrustación en resina ', '20', '25', '30', 50),"
                                + "(12, 'Blanquamiento dental', '10', '12', '15', 60),"
                                + "(13, 'Corona metal porcelana ', '10', '12', '15', 40),"
                                + "(14, 'Corona Entera Metalica ', '20', '25', '30', 50),"
                                + "(15, 'Corona Entera Porcelana ', '10', '12', '15', 60),"
                                + "(16, 'Recementación de corona', '10', '12', '15', 40),"
                                + "(17, 'Perno metálico', '20', '25', '30', 50),"
                                + "(18, 'Perno de fibra ', '10', '12', '15', 60),"
                                + "(19, 'Extracción Simple ', '10', '12', '15', 40),"
                                + "(20, 'Extracción con Odontosección  ', '20', '25', '30', 50),"
                                + "(21, 'Cirugia método abierto ', '10', '12', '15', 60),"
                                + "(22, 'Frenilectomia', '20', '25', '30', 50),"
                                + "(23, 'Drenaje de abceso', '10', '12', '15', 60),"
                                + "(24, 'Cirugía de cordales', '10', '12', '15', 40),"
                                + "(25, 'Raspado Radicular', '20', '25', '30', 50),"
                                + "(26, 'Endodoncia', '10', '12', '15', 60),"
                                + "(27, 'Apexificaciones ', '10', '12', '15', 40),"
                                + "(28, 'Apexogénesis ', '20', '25', '30', 50),"
                                + "(29, 'Extraccion Pediátrica', '10', '12', '15', 40),"
                                + "(30, 'Resinas en definitivos ', '20', '25', '30', 50),"
                                + "(31, 'Resina en temporales ', '10', '12', '15', 60),"
                                + "(32, 'Pulpotomía', '10', '12', '15', 40),"
                                + "(33, 'Retenedores', '10', '12', '15', 40),"
                                + "(34, 'Implante Dental ', '20', '25', '30', 50),"
                                + "(35, 'Corona sobre Implante ', '10', '12', '15', 60)");
                return params;
            }
        };
        // The request goes to the shared queue, and its response callbacks run on the main thread.
        RequestQueueProvider.getInstance(dialog.getContext()).add(request);
    }

    /**
     * Shows two toasts: the generic connection message, then the VolleyError's own text.
     */
    private void onRegisterError(VolleyError error) {
        showConnectionError();
        Toast.makeText(dialog.getContext(), "Error " + error, Toast.LENGTH_LONG).show();
    }
}
