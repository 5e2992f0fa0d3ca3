/*
 * Runs a non-cancelable login dialog from account data kept in the "datos" preferences. Startup
 * and login each run a chain of network requests, and each response starts the next step. At
 * startup it fetches the server date and computes the days left on the account. It then loads user
 * names into the spinner. On login it posts the chosen user and password and stores the returned
 * user fields. It then loads branches and stores the accepted ones. Finally it reports "Ok"
 * through the callback and closes. The buttons report "Whatsapp" and "Salir" the same way.
 */
package app.login;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import queue.RequestQueueProvider;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog {
    private final Dialog dialog;
    private final Spinner userSpinner;
    private final EditText passwordField;
    private final Button loginButton;
    private final TextView accessLabel;
    private final TextView paymentLabel;
    private final TextView usersLabel;
    private final TextView expiryLabel;
    /**
     * Read once in the constructor; a missing key yields an empty string.
     */
    private final String account;
    private final String accessCount;
    private final String accessKey;
    private final String owner;
    private final String usersCount;
    private final String paymentDate;
    private final String expiryDate;
    private final String price;
    private final String serverUrl;
    private final String accountId;
    /**
     * Backs the spinner adapter; filled in server order by populateUserNames.
     */
    private final List<String> userNames = new ArrayList<>();

    /**
     * Filled by onLoginResponse; with several rows these hold the last row's values.
     */
    private String userPassword;
    private String userActive;
    private String branches;
    private String permissions;
    private String userType;
    private String userLogin;
    private String userName;
    private String userId;
    private String userPhone;
    private String userEmail;
    /**
     * Accepted branch numbers joined without separators, for example "3" then "5" give "35".
     */
    private String selectedBranches;
    /**
     * First branch number accepted in parseBranches; stored as the default branch.
     */
    private String selectedBranch;
    /**
     * Stays 0 until the server date arrives, so until then the login click is not blocked.
     */
    private int daysLeft;
    private final TextView accountLabel;
    private final CheckBox rememberCheck;
    private final LoginCallback callback;
    private final Context context;
    private final ProgressDialog progressDialog;

    public LoginDialog(Context context, LoginCallback loginCallback) {
        this.callback = loginCallback;
        this.dialog = new Dialog(context);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setCancelable(false);
        this.dialog.setContentView(R.layout.activity_ingreso);
        // The dialog's context is kept for later preference writes, toasts and the request queue.
        this.context = this.dialog.getContext();
        this.progressDialog = new ProgressDialog(this.dialog.getContext());
        this.userSpinner = this.dialog.findViewById(R.id.id_sucursal_spinner);
        this.passwordField = this.dialog.findViewById(R.id.id_password_txt);
        this.loginButton = this.dialog.findViewById(R.id.id_login_btn);
        Button whatsappButton = this.dialog.findViewById(R.id.id_whatsapp_btn);
        Button exitButton = this.dialog.findViewById(R.id.id_cancelar_btn);
        this.accessLabel = this.dialog.findViewById(R.id.id_accesos_lbl);
        this.accountLabel = this.dialog.findViewById(R.id.id_cuenta_lbl);
        this.paymentLabel = this.dialog.findViewById(R.id.id_fpago_lbl);
        this.usersLabel = this.dialog.findViewById(R.id.id_usuarios_lbl);
        this.expiryLabel = this.dialog.findViewById(R.id.id_fvencimiento_lbl);
        this.rememberCheck = this.dialog.findViewById(R.id.id_recordar_check);

        SharedPreferences prefs = context.getSharedPreferences("datos", Context.MODE_PRIVATE);
        this.account = prefs.getString("cuenta", "");
        this.accountId = prefs.getString("id", "");
        this.accessKey = prefs.getString("Clave", "");
        this.owner = prefs.getString("propietario", "");
        this.accessCount = prefs.getString("accesos", "");
        this.usersCount = prefs.getString("usuarios", "");
        this.paymentDate = prefs.getString("fpago", "");
        this.expiryDate = prefs.getString("fvencimiento", "");
        this.price = prefs.getString("precio", "");
        this.serverUrl = prefs.getString("Servidor", "");

        // Starts the startup chain: the date response feeds computeDaysLeft, which then requests
        // the users.
        requestServerDate(this.serverUrl + "fecha_servidor.php");

        // The login handler uses the constructor's context argument for its expiry toast.
        loginButton.setOnClickListener(v -> onLoginClicked(context, v));
        exitButton.setOnClickListener(v -> onExitClicked(v));
        whatsappButton.setOnClickListener(v -> onWhatsappClicked(v));

        this.dialog.show();
    }

    private void onWhatsappClicked(View v) {
        callback.onAction("Whatsapp");
    }

    private void onExitClicked(View v) {
        callback.onAction("Salir");
    }

    private void onLoginClicked(Context context, View v) {
        // Negative means the expiry date is before the server date; one day past expiry gives -1
        // and blocks the request.
        if (daysLeft < 0) {
            Toast.makeText(context, "Debe abonar a su cuenta para seguir usando el sistema", Toast.LENGTH_SHORT).show();
        } else {
            progressDialog.setMessage("Procesando...");
            progressDialog.show();
            login(serverUrl + "usuario_validar.php");
        }
    }

    /**
     * Rebuilds the adapter from userNames on each call. It also re-enables the login button, which
     * computeDaysLeft disabled.
     */
    private void refreshView() {
        if (daysLeft < 0) {
            expiryLabel.setText(expiryDate + " (CuentaVencida)");
            expiryLabel.setTextColor(Color.rgb(200, 0, 0));
        } else {
            expiryLabel.setText(expiryDate + " (restan " + daysLeft + " días)");
        }

        loginButton.setEnabled(true);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this.dialog.getContext(), R.layout.custom_spinner_item, this.userNames);
        this.userSpinner.setAdapter(adapter);
        loginButton.setText(R.string.ingreso);
        loginButton.setEnabled(true);
    }

    private void fetchBranches() {
        this.selectedBranches = "";
        // Sent as form parameters: the key, the access count and a table name made by prefixing
        // the account id, for example "7" gives "7sucursales".
        StringRequest request = new StringRequest(Request.Method.POST, this.serverUrl + "sucursales_cargar.php",
                response -> parseBranches(response),
                error -> onBranchesError(error)) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("Clave", accessKey);
                params.put("Accesos", accessCount);
                params.put("Tabla", accountId + "sucursales");
                return params;
            }
        };
        RequestQueueProvider.getInstance(context).add(request);
    }

    private void onBranchesError(VolleyError error) {
        showError();
    }

    /**
     * Keeps a branch only when the user's branches string has "1" at the position matching the
     * branch number. It also stops once accessCount branches are kept. Example: "Sucursal 3" gives
     * "3", the blank second-to-last character is dropped, and with branches "1010" the character
     * at index 2 is "1", so 3 is accepted.
     */
    private void parseBranches(String response) {
        try {
            int count = 0;
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                try {
                    String branchName = array.getJSONObject(i).getString("nombresuc");
                    // The branch number is taken from the last one or two characters of its name
                    int length = branchName.length();
                    String lastChar = branchName.substring(length - 1, length);
                    String secondLastChar = branchName.substring(length - 2, length - 1);
                    if (secondLastChar.equals(" ")) {
                        secondLastChar = "";
                    }
                    String index = secondLastChar + lastChar;
                    // With accessCount "2", only the first two matching branches in response order
                    // are kept.
                    if (branches.substring(Integer.parseInt(index) - 1, Integer.parseInt(index)).equals("1") && count < Integer.parseInt(accessCount)) {
                        // An empty selection means this is the first accepted branch, so it
                        // becomes the default.
                        if (selectedBranches.equals("")) {
                            selectedBranch = index;
                        }
                        selectedBranches += index;
                        count++;
                    }
                } catch (JSONException e) {
                    // A bad row only shows the error; the loop goes on with the remaining rows.
                    showError();
                }
            }
            // Runs after every row is processed: it saves the selection, signals "Ok" and closes
            // both the progress dialog and the login dialog.
            SharedPreferences.Editor editor = context.getSharedPreferences("datos", Context.MODE_PRIVATE).edit();
            editor.putString("Sucursales", selectedBranches);
            editor.putString("Sucursal", selectedBranch);
            editor.apply();
            callback.onAction("Ok");
            Toast.makeText(this.dialog.getContext(), "Bienvenido: " + userName, Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            dialog.dismiss();
        } catch (JSONException e2) {
            // An unparseable branch list leaves the dialog open with the connection error.
            showError();
        }
    }

    /**
     * Both dates are read from fixed positions, year at 0-4, month at 5-7 and day at 8-10. The
     * month is lowered by one because Calendar months start at 0.
     */
    private void computeDaysLeft(String serverDate) {
        Calendar cal1 = Calendar.getInstance();
        cal1.set(Integer.parseInt(expiryDate.substring(0, 4)),
                Integer.parseInt(expiryDate.substring(5, 7)) - 1,
                Integer.parseInt(expiryDate.substring(8, 10)));
        // Clearing the time fields makes the two instants whole-day marks, so the difference
        // divides into whole days.
        cal1.set(Calendar.HOUR, 0);
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);

        Calendar cal2 = Calendar.getInstance();
        cal2.set(Integer.parseInt(serverDate.substring(0, 4)),
                Integer.parseInt(serverDate.substring(5, 7)) - 1,
                Integer.parseInt(serverDate.substring(8, 10)));
        cal2.set(Calendar.HOUR, 0);
        cal2.set(Calendar.HOUR_OF_DAY, 0);
        cal2.set(Calendar.MINUTE, 0);
        cal2.set(Calendar.SECOND, 0);
        cal2.set(Calendar.MILLISECOND, 0);

        long diff = cal2.getTimeInMillis();
        // 86400000 is the number of milliseconds in a day. Expiry ten days after the server date
        // gives 864000000 / 86400000 = 10.
        this.daysLeft = (int) ((cal1.getTimeInMillis() - diff) / 86400000L);

        accountLabel.setText(account + " |  " + owner);
        accessLabel.setText(accessCount);
        usersLabel.setText(usersCount);
        paymentLabel.setText(paymentDate + " (" + price + " $).");

        // Disabled until the user list arrives; refreshView restores the label and enables it.
        loginButton.setText("Cargando Usuarios..");
        loginButton.setEnabled(false);
        String url = this.serverUrl + "usuarios_cargar.php";
        fetchUsers(url);
    }

    /**
     * If the date request fails, the days are never computed, the labels stay empty and users are
     * not fetched.
     */
    private static void ignoreError(VolleyError error) {
    }

    /**
     * Posts the key and the users table name, the account id followed by "usuarios".
     */
    private void fetchUsers(String url) {
        progressDialog.setMessage("Procesando...");
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> populateUserNames(response),
                error -> onUsersError(error)) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("Clave", accessKey);
                params.put("Tabla", accountId + "usuarios");
                return params;
            }
        };
        RequestQueueProvider.getInstance(this.dialog.getContext()).add(request);
    }

    private void populateUserNames(String response) {
        try {
            JSONArray array = new JSONArray(response);
            // At most usersCount names are taken. With usersCount "3" and five rows, only the
            // first three reach the spinner.
            for (int i = 0; i < array.length() && i < Integer.parseInt(usersCount); i++) {
                try {
                    String name = array.getJSONObject(i).getString("nombre");
                    // Each name goes in at its row index, and the view is refreshed after every
                    // name.
                    userNames.add(i, name);
                    refreshView();
                    progressDialog.hide();
                } catch (JSONException e) {
                    showError();
                }
            }
        } catch (JSONException e) {
            showError();
        }
    }

    private void onUsersError(VolleyError error) {
        showError();
    }

    /**
     * The shared failure path for every request and row: it hides the progress dialog and suggests
     * checking the connection.
     */
    private void showError() {
        progressDialog.hide();
        Toast.makeText(this.dialog.getContext(), R.string.verifique_su_coneccion_a_internet, Toast.LENGTH_SHORT).show();
    }

    /**
     * The parameters are built when the request is sent, so they use the spinner selection and
     * password text at that moment.
     */
    private void login(String url) {
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> onLoginResponse(response),
                error -> onLoginError(error)) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("Clave", accessKey);
                params.put("Usuario", userSpinner.getSelectedItem().toString());
                params.put("Password", passwordField.getText().toString());
                params.put("Tabla", accountId + "usuarios");
                return params;
            }
        };
        RequestQueueProvider.getInstance(this.dialog.getContext()).add(request);
    }

    private void onLoginError(VolleyError error) {
        showError();
    }

    /**
     * A response that parses as a JSON array counts as a successful login. Anything else falls to
     * the outer catch and shows the wrong-password message. Every row is copied to fields and
     * preferences and then starts a branch request.
     */
    private void onLoginResponse(String response) {
        try {
            JSONArray array = new JSONArray(response);

            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject obj = array.getJSONObject(i);
                    userId = obj.getString("ID");
                    userName = obj.getString("nombre");
                    userLogin = obj.getString("usuario");
                    userPassword = obj.getString("clave");
                    userPhone = obj.getString("telefono");
                    userEmail = obj.getString("correo");
                    userType = obj.getString("tipo");
                    // A flag string read by parseBranches, with one character per branch number.
                    branches = obj.getString("sucursales");
                    permissions = obj.getString("permisos");
                    userActive = obj.getString("activo");

                    SharedPreferences.Editor editor = this.dialog.getContext()
                            .getSharedPreferences("datos", Context.MODE_PRIVATE).edit();
                    editor.putString("usid", userId);
                    editor.putString("usnombre", userName);
                    editor.putString("ususuario", userLogin);
                    // The password is not kept on the device; one an earlier version stored is removed
                    editor.remove("usclave");
                    editor.putString("ustelefono", userPhone);
                    editor.putString("uscorreo", userEmail);
                    editor.putString("ustipo", userType);
                    editor.putString("ussucursales", branches);
                    editor.putString("uspermisos", permissions);
                    editor.putString("usactivo", userActive);
                    // Saves whether the user asked to be remembered, together with the user
                    // record.
                    editor.putBoolean("usuariorecordado", rememberCheck.isChecked());
                    editor.apply();

                    // Must run after branches is set above, because parseBranches tests against
                    // it.
                    fetchBranches();
                } catch (JSONException e) {
                    showError();
                }
            }
        } catch (JSONException e) {
            // The response was not a JSON array, so it is treated as rejected credentials.
            progressDialog.hide();
            Toast.makeText(this.dialog.getContext(), R.string.pass_incorrecto, Toast.LENGTH_SHORT).show();
        }
    }

    private void requestServerDate(String url) {
        // Method 0 is Volley's GET; the server date response is handed straight to
        // computeDaysLeft.
        StringRequest request = new StringRequest(0, url,
                response -> computeDaysLeft((String) response),
                error -> ignoreError(error));
        RequestQueueProvider.getInstance(this.context).add(request);
    }

    /**
     * Receives "Whatsapp", "Salir" or "Ok" as the action string.
     */
    public interface LoginCallback {
        void onAction(String action);
    }
}
