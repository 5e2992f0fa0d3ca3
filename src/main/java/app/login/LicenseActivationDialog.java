/*
 * Shows an activation form where the user enters an account number and licence key, checks them
 * with the server, then fetches the licence's country settings and stores everything in the
 * "datos" preferences. The activate button leads to validateLicense, whose response goes to
 * parseLicenseResponse. That method saves the licence fields, sets licenseId and country, and
 * calls loadCountryData. parseCountryData then hides the progress dialog, passes licenseId to the
 * listener and dismisses. Because licenseId and country carry state between the two requests,
 * loadCountryData depends on parseLicenseResponse running first. The cancel and register buttons
 * end the dialog with "Cerrar" or "Registrarse" instead.
 */
package app.login;

import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import queue.RequestQueueProvider;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseActivationDialog {

    private final Dialog dialog;
    private final ActivationListener listener;

    private final EditText accountField;
    private final EditText licenseField;
    /**
     * A single progress dialog is shared by both requests. showActivationError and the final
     * success path hide it.
     */
    private final ProgressDialog progressDialog;

    private final String serverUrl;
    private final String accessKey;
    /**
     * account and license are first loaded from preferences, then overwritten with the field
     * contents each time a validation request is sent.
     */
    private String account;
    private String license;
    /**
     * Set by parseLicenseResponse and read by loadCountryData's parameters, so it is null until a
     * licence response has been parsed.
     */
    private String country;
    private String licenseId;

    public interface ActivationListener {
        void onActivated(String result); // license id, "Registrarse", or "Cerrar"
    }

    public LicenseActivationDialog(Context context, ActivationListener listener, boolean autoRegister) {
        this.listener = listener;

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialogo_activar);

        progressDialog = new ProgressDialog(dialog.getContext());

        accountField = dialog.findViewById(R.id.editNoCuenta);
        licenseField = dialog.findViewById(R.id.editClave);
        Button activateButton = dialog.findViewById(R.id.buttonActivar);
        Button registerButton = dialog.findViewById(R.id.buttonRegistro);
        Button cancelButton   = dialog.findViewById(R.id.buttonCancelar);

        SharedPreferences prefs = dialog.getContext().getSharedPreferences("datos", Context.MODE_PRIVATE);
        serverUrl = prefs.getString("Servidor", "");
        accessKey = prefs.getString("Clave", "");
        account   = prefs.getString("cuenta", "");
        license   = prefs.getString("licencia", "");

        activateButton.setOnClickListener(this::onActivateClick);
        cancelButton.setOnClickListener(this::onCancelClick);
        // Listeners are attached before setClickable(false) below, because setOnClickListener
        // makes a view clickable again.
        registerButton.setOnClickListener(this::onRegisterClick);

        // Pre-fills the values that ClinicRegistrationDialog saved under "cuenta" and "licencia",
        // and stops the register button from responding.
        if (autoRegister) {
            registerButton.setClickable(false);
            accountField.setText(account);
            licenseField.setText(license);
        }

        dialog.show();
    }

    /**
     * Hides the progress dialog before the toast, so the form is usable again after any failure.
     */
    private void showActivationError() {
        progressDialog.hide();
        Toast.makeText(dialog.getContext(), R.string.error_connection, Toast.LENGTH_SHORT).show();
    }

    private void validateLicense() {
        progressDialog.setMessage("Procesando...");
        progressDialog.show();

        StringRequest request = new StringRequest(1,
                serverUrl + "licencia_validar.php",
                response -> parseLicenseResponse((String) response),
                this::onValidateError) {
            @Override
            protected Map getParams() {
                // These values are read when Volley sends the request and kept in the fields, so
                // parseLicenseResponse saves the key exactly as it was typed.
                account = accountField.getText().toString();
                license = licenseField.getText().toString();

                Map<String, String> params = new HashMap<>();
                params.put("Clave",    accessKey);
                params.put("Cuenta",   account);
                params.put("Licencia", license);
                return params;
            }
        };

        RequestQueueProvider.getInstance(dialog.getContext()).add(request);
    }

    // ── Named callbacks ────────────────────────────────────────────────────────

    private void onValidateError(VolleyError error) {
        showActivationError();
    }

    /**
     * Each array element is stored and starts its own country request. With several elements, the
     * last one stored wins in preferences. An empty array stores nothing and starts no request.
     */
    private void parseLicenseResponse(String response) {
        try {
            JSONArray result = new JSONArray(response);

            for (int i = 0; i < result.length(); i++) {
                try {
                    JSONObject item = result.getJSONObject(i);
                    licenseId       = item.getString("ID");
                    String version  = item.getString("version");
                    String owner    = item.getString("propietario");
                    // This local variable hides the field, so "cuenta" gets the server's value
                    // while "licencia" gets the typed key.
                    String account  = item.getString("cuenta");
                    String phone    = item.getString("telefono");
                    country         = item.getString("pais");
                    String email    = item.getString("correo");
                    String accesses = item.getString("accesos");
                    String users    = item.getString("usuarios");
                    String price    = item.getString("precio");
                    String purchase = item.getString("fcompra");
                    String payment  = item.getString("fpago");
                    String expire   = item.getString("fvencimiento");
                    String clinic   = item.getString("clinica");

                    SharedPreferences.Editor editor = dialog.getContext()
                            .getSharedPreferences("datos", Context.MODE_PRIVATE).edit();
                    editor.putString("id",                  licenseId);
                    editor.putString("version",             version);
                    editor.putString("propietario",         owner);
                    editor.putString("cuenta",              account);
                    editor.putString("licencia",            license);
                    editor.putString("pais",                country);
                    editor.putString("telefono",            phone);
                    editor.putString("correo",              email);
                    editor.putString("accesos",             accesses);
                    editor.putString("usuarios",            users);
                    editor.putString("precio",              price);
                    editor.putString("fcompra",             purchase);
                    editor.putString("fpago",               payment);
                    editor.putString("fvencimiento",        expire);
                    editor.putString("clinica",             clinic);
                    // Marks the licence as registered and saves the access key again alongside it.
                    editor.putBoolean("licenciaregistrada", true);
                    editor.putString("Clave",               accessKey);
                    editor.apply();

                    // Runs only after the preferences are queued for writing, and uses the country
                    // just read from this element.
                    loadCountryData();

                } catch (JSONException e) {
                    showActivationError();
                }
            }
        } catch (JSONException e) {
            // The response is not a JSON array
            progressDialog.hide();
            Toast.makeText(dialog.getContext(), R.string.status_activation_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Expects an array of objects holding the country's currency, symbol and prefixes.
     */
    private void parseCountryData(String response) {
        try {
            JSONArray result = new JSONArray(response);
            for (int i = 0; i < result.length(); i++) {
                try {
                    JSONObject item      = result.getJSONObject(i);
                    String monedaPais    = item.getString("monedapais");
                    String simbolo       = item.getString("simbolo");
                    String prefijoTel    = item.getString("prefijotel");
                    String docPais       = item.getString("documentopais");
                    String prefijoDoc    = item.getString("pefijodoc");

                    SharedPreferences.Editor editor = dialog.getContext()
                            .getSharedPreferences("datos", Context.MODE_PRIVATE).edit();
                    editor.putString("monedapais",    monedaPais);
                    editor.putString("simbolo",       simbolo);
                    editor.putString("prefijotel",    prefijoTel);
                    editor.putString("documentopais", docPais);
                    editor.putString("prefijodoc",    prefijoDoc);
                    editor.apply();

                    // The first element that parses completes activation. The listener gets the
                    // licenseId set by parseLicenseResponse.
                    progressDialog.hide();
                    listener.onActivated(licenseId);
                    dialog.dismiss();

                } catch (JSONException e) {
                    showActivationError();
                }
            }
        } catch (JSONException e) {
            showActivationError();
        }
    }

    private void onCountryDataError(VolleyError error) {
        showActivationError();
    }

    private void onActivateClick(View view) {
        if (accountField.getText().toString().equals("")) {
            accountField.requestFocus();
            Toast.makeText(dialog.getContext(), "Debe indicar su número de cuenta", Toast.LENGTH_SHORT).show();
        } else if (licenseField.getText().toString().equals("")) {
            licenseField.requestFocus();
            Toast.makeText(dialog.getContext(), "Debe indicar la clave de la Cuenta", Toast.LENGTH_SHORT).show();
        } else {
            progressDialog.setMessage("Procesando...");
            progressDialog.show();
            validateLicense();
        }
    }

    private void onCancelClick(View view) {
        // The fixed strings "Cerrar" and "Registrarse" share the listener with the licence id, so
        // the caller has to tell them apart by value.
        listener.onActivated("Cerrar");
        dialog.dismiss();
    }

    private void onRegisterClick(View view) {
        listener.onActivated("Registrarse");
        dialog.dismiss();
    }

    /**
     * This method is public, but it needs the country field set by parseLicenseResponse. The
     * literal 1 is Volley's POST method.
     */
    public void loadCountryData() {
        StringRequest request = new StringRequest(1,
                serverUrl + "pais_datos.php",
                response -> parseCountryData((String) response),
                this::onCountryDataError) {
            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("Clave", accessKey);
                params.put("Pais",  country);
                return params;
            }
        };

        RequestQueueProvider.getInstance(dialog.getContext()).add(request);
    }
}
