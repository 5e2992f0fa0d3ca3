/*
 * Entry activity. If the server address and key settings are absent it writes them, then runs a
 * chain of dialogs: licence activation, with registration as a side path, until a licence is
 * stored, and then the login. Each dialog reports back through a callback with a string or an int
 * code. Only a successful login sets the main layout, whose navigation host the options menu then
 * drives.
 */
package com.symetix.dental_365server;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.Navigation;

import app.login.ClinicRegistrationDialog;
import app.login.LicenseActivationDialog;
import app.login.LoginDialog;

/**
 * Start: writes the server settings when absent, then the licence gate (activation, registration)
 * and the login; after the login it shows the agenda and the patients under one navigation host.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("datos", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only missing keys are written, so a server address stored earlier survives every start.
        if (!prefs.contains("Servidor")) {
            editor.putString("Servidor", getString(R.string.servidor));
        }
        if (!prefs.contains("Clave")) {
            editor.putString("Clave", getString(R.string.clave));
        }
        editor.apply();

        // When the stored licence flag is absent or false, activation comes first; otherwise the
        // login opens directly.
        if (prefs.getBoolean("licenciaregistrada", false)) {
            showLogin();
        } else {
            showActivation(false);
        }
    }

    private void showActivation(boolean autoRegister) {
        new LicenseActivationDialog(this, this::onActivation, autoRegister);
    }

    private void onActivation(String result) {
        if (result.equals("Cerrar")) {
            finish();
        } else if (result.equals("Registrarse")) {
            // After registration the activation dialog is shown again; a positive result code
            // passes true as its autoRegister argument, and the registration test then finds the
            // account and key already filled in.
            new ClinicRegistrationDialog(this, resultCode -> showActivation(resultCode > 0));
        } else {
            // Any other result goes on to the login.
            showLogin();
        }
    }

    private void showLogin() {
        new LoginDialog(this, this::onLoginAction);
    }

    private void onLoginAction(String action) {
        if (action.equals("Ok")) {
            // Only this action puts the navigation host on screen.
            setContentView(R.layout.activity_main);
            // Rebuilds the menu so onCreateOptionsMenu now finds the navigation host and inflates
            // the menu.
            invalidateOptionsMenu();
        } else if (action.equals("Salir")) {
            finish();
        } else if (action.equals("Whatsapp")) {
            // Any action string other than these three is ignored.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + getString(R.string.whatsapp_soporte))));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The agenda and the patients are reached only after the login has shown the main screen.
        if (findViewById(R.id.nav_host_fragment) == null) {
            return false;
        }
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu item ids double as navigation destination ids, so each item navigates straight to
        // the destination with its own id.
        Navigation.findNavController(this, R.id.nav_host_fragment).navigate(item.getItemId());
        return true;
    }
}
