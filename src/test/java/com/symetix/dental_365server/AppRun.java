package com.symetix.dental_365server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.DentalServer;

/** Runs the app from its start against the stand-in server, started on a free port for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    protected DentalServer server;
    protected SharedPreferences prefs;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, read back through port().
        server = new DentalServer(0);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("datos", Context.MODE_PRIVATE);
        // Written before start, so MainActivity finds Servidor present and keeps this address
        // instead of the resource value.
        prefs.edit().putString("Servidor", "http://127.0.0.1:" + server.port() + "/").apply();
    }

    @After
    public void stopServer() {
        // Stopped after every test so each one gets its own server.
        server.stop();
    }

    /** What a successful activation of account 1001 stores, with the given expiry date. */
    protected void storeLicence(String expiry) {
        // licenciaregistrada true sends start straight to the login; the other keys are what the
        // login dialog shows.
        prefs.edit().putString("id", "1001").putString("cuenta", "1712345678").putString("propietario", "Ana Pérez")
                .putString("accesos", "2").putString("usuarios", "5").putString("fpago", "2026-11-01")
                .putString("fvencimiento", expiry).putString("precio", "30").putString("prefijotel", "593")
                .putString("clinica", "Clínica Sonrisas").putBoolean("licenciaregistrada", true).apply();
    }

    protected MainActivity start() {
        // setup runs create, start and resume, so the first dialog is already showing on return.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** Logs in from the start as one of the users of account 1001. */
    protected void login(String user, String password) {
        storeLicence("2099-12-31");
        start();
        waitFor(() -> view(R.id.id_login_btn).isEnabled());
        select(R.id.id_sucursal_spinner, user);
        type(R.id.id_password_txt, password);
        click(R.id.id_login_btn);
        waitFor(() -> activity.findViewById(R.id.nav_host_fragment) != null);
    }

    /** Logs in when the app is not started yet, then opens the patient list from the menu. */
    protected void openPatientList() {
        // A test already logged in reuses its activity; otherwise Ana Pérez logs in first.
        if (activity == null) login("Ana Pérez", "ana123");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.nav_pacientes));
        // Waits for rows and for the progress dialog to close, then settles so late answers do not
        // change the list under the test.
        waitFor(() -> activity.findViewById(R.id.reciclador) != null && itemCount(R.id.reciclador) > 0 && !progressShowing());
        settle();
    }

    protected int itemCount(int listId) {
        RecyclerView list = view(listId);
        // -1 tells "no adapter yet" apart from an empty list.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    protected void waitFor(BooleanSupplier condition) {
        // 15 s of real time; each round runs 50 ms of main-looper time, then sleeps 10 ms so the
        // server threads can answer.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more after the deadline, so a condition met at the very end still passes;
        // otherwise it fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Each step {message, field id name, text}: the button refuses with the message and focuses the
     * field, which then gets the text.
     */
    protected void assertFieldChecks(int buttonId, String[][] steps) {
        for (String[] step : steps) {
            click(buttonId);
            assertEquals(step[0], toast());
            // Field ids are given by name and looked up at runtime, so the steps can stay plain
            // strings.
            int id = activity.getResources().getIdentifier(step[1], "id", activity.getPackageName());
            // Focus shows the dialog pointed at the refused field.
            assertTrue(step[1], view(id).isFocused());
            type(id, step[2]);
        }
    }

    /** Lets the answers still on their way arrive. */
    protected void settle() {
        long end = System.currentTimeMillis() + 500;
        // The condition turns true only after 500 ms of real time, keeping the looper running that
        // long.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The view with this id in the newest showing dialog that holds one, else in the activity. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest first, so a dialog opened over another wins; dismissed dialogs stay in the list
        // and are skipped by isShowing.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                return (T) dialogs.get(i).findViewById(id);
            }
        }
        return (T) activity.findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        // idle runs only what the click posted; server answers need waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    protected void select(int id, String item) {
        Spinner spinner = view(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Every matching item is selected, so with duplicates the last one wins.
            if (spinner.getItemAtPosition(i).toString().equals(item)) spinner.setSelection(i);
        }
        // The selection reaches its listener through the looper, hence the wait.
        waitFor(() -> spinner.getSelectedItem().toString().equals(item));
    }

    /** The row at this position of a RecyclerView, scrolled to when it is not laid out. */
    protected View row(int listId, int position) {
        RecyclerView list = view(listId);
        if (list.findViewHolderForAdapterPosition(position) == null) {
            // A row off screen has no holder until it is scrolled to and laid out.
            list.scrollToPosition(position);
            waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of a row's view, "" when hidden. */
    protected String rowText(int listId, int position, int id) {
        TextView text = row(listId, position).findViewById(id);
        // A hidden label reads as "", so a hidden attendance compares as empty.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** Picks a date in the date picker that is showing. */
    protected void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, as in Calendar: 10 is the eleventh month.
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // One idle round of 50 ms so the date listener runs.
        waitFor(() -> true);
    }

    protected boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    protected String toast() {
        // String.valueOf turns "no toast yet" into "null", so comparisons never throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }
}
