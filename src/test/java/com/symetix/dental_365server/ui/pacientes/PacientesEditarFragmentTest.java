package com.symetix.dental_365server.ui.pacientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.symetix.dental_365server.AppRun;
import com.symetix.dental_365server.R;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PacientesEditarFragmentTest extends AppRun {

    @Test
    public void aNewPatientIsSavedAndFoundInTheList() {
        openRecord(-1);
        typeRequiredFields();
        select(R.id.generoInput, "Mujer");
        select(R.id.especialidadInput, "Cirugía");
        save();
        assertEquals(4, itemCount(R.id.reciclador));
        assertEquals("Rosa Mora", rowText(R.id.reciclador, 3, R.id.nombre));
        assertEquals("0990000009", rowText(R.id.reciclador, 3, R.id.telefonos));
    }

    @Test
    public void aNewPatientIsSavedWhenTheClinicHasNoSpecialties() {
        openPatientList();
        prefs.edit().putString("id", "1002").apply(); // an account without specialties
        click(R.id.fab);
        waitFor(() -> activity.findViewById(R.id.acceptButton) != null && !progressShowing());
        settle();
        typeRequiredFields();
        save();
        assertEquals(4, itemCount(R.id.reciclador));
    }

    @Test
    public void anExistingPatientIsLoadedAndUpdated() {
        openRecord(0);
        waitFor(() -> text(R.id.nombreInput).equals("María López"));
        assertEquals("1985-03-12", text(R.id.nacimientoInput));
        assertEquals("Mujer", ((Spinner) view(R.id.generoInput)).getSelectedItem());
        assertEquals("Ortodoncia", ((Spinner) view(R.id.especialidadInput)).getSelectedItem());
        type(R.id.telefono1Input, "0981234567");
        save();
        assertEquals("0981234567 0982222222", rowText(R.id.reciclador, 0, R.id.telefonos));
        assertTrue(new File(activity.getFilesDir(), "Dental-365/Data/Fotos/1f1.dat").length() > 0);
    }

    @Test
    public void eachRequiredFieldAndTheMailAreCheckedAndCancelGoesBack() {
        openRecord(-1);
        String[][] steps = {
                {"Debe indicar un nombre", "nombreInput", "Rosa Mora"},
                {"Debe indicar un número de Cédula/D.N.I.", "cedulaInput", "1710000009"},
                {"Debe indicar la Fecha de Nacimiento", "nacimientoInput", "1990"},
                {"Debe indicar la Edad", "edadInput", "36"},
                {"Debe indicar un Teléfono de Contacto", "telefono1Input", "0990000009"},
                {"El Correo introducido es Incorrecto", "emailInput", "rosa@"}};
        type(R.id.emailInput, "rosa@");
        assertFieldChecks(R.id.acceptButton, steps);
        type(R.id.emailInput, "rosa@ejemplo.com");
        server.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        click(R.id.acceptButton);
        waitFor(() -> toast().equals(activity.getString(R.string.connection_error)) && !progressShowing());
        click(R.id.acceptButton); // again within five seconds: not sent, and no dialog left up
        assertFalse(progressShowing());
        click(R.id.cancelButton);
        waitFor(() -> activity.findViewById(R.id.reciclador) != null);
    }

    @Test
    public void theBirthDateIsMaskedAndGivesTheAge() {
        openRecord(-1);
        type(R.id.nacimientoInput, "2000");
        assertEquals("2000-mm-dd", text(R.id.nacimientoInput));
        assertEquals("", text(R.id.edadInput));
        type(R.id.nacimientoInput, "20000815");
        assertEquals("2000-08-15", text(R.id.nacimientoInput));
        assertEquals(String.valueOf(Period.between(LocalDate.of(2000, 8, 15), LocalDate.now()).getYears()), text(R.id.edadInput));
        type(R.id.nacimientoInput, "19001345");
        assertEquals((LocalDate.now().getYear() - 100) + "-12-31", text(R.id.nacimientoInput));
        click(R.id.dateButton);
        pickDate(1985, 2, 12);
        assertEquals("1985-03-12", text(R.id.nacimientoInput));
        assertEquals(String.valueOf(Period.between(LocalDate.of(1985, 3, 12), LocalDate.now()).getYears()), text(R.id.edadInput));
    }

    @Test
    public void aPickedAndCroppedPhotoIsSavedAndSynced() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openRecord(1);
        waitFor(() -> text(R.id.nombreInput).equals("Juan Torres"));
        assertEquals(R.drawable.man, shadowOf(((ImageView) view(R.id.imageThumb)).getDrawable()).getCreatedFromResId());
        select(R.id.generoInput, "Mujer");
        assertEquals(R.drawable.woman, shadowOf(((ImageView) view(R.id.imageThumb)).getDrawable()).getCreatedFromResId());

        photoOption(0);
        assertEquals("No se puede abrir la cámara", toast());

        photoOption(1);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // No crop on the device, then a crop that gives no bitmap: the photo stays as it was
        int toastsBefore = ShadowToast.shownToastCount();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/internal/images/media/7")));
        ComponentName cropper = new ComponentName("recorte", "Recorte");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(cropper);
        IntentFilter crops = new IntentFilter("com.android.camera.action.CROP", "image/*");
        crops.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(cropper, crops);
        pickImage(7);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals(2, ShadowToast.shownToastCount() - toastsBefore);
        assertEquals("No se puede recortar la imagen", toast());
        assertEquals(R.drawable.woman, shadowOf(((ImageView) view(R.id.imageThumb)).getDrawable()).getCreatedFromResId());
        pickImage(7);
        crop("content://media/internal/images/media/7");
        photoOption(2);
        assertEquals(R.drawable.woman, shadowOf(((ImageView) view(R.id.imageThumb)).getDrawable()).getCreatedFromResId());

        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camara";
        camera.activityInfo.name = "Camara";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(capture, camera);
        photoOption(0);
        Intent taken = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, taken.getAction());
        shadowOf(activity).receiveResult(taken, Activity.RESULT_CANCELED, null);

        pickImage(8);
        crop("content://media/internal/images/media/8");
        save();
        assertTrue(new File(activity.getFilesDir(), "Dental-365/Data/Fotos/1f2.dat").length() > 0);
    }

    @Test
    public void withoutThePermissionTheDialogOpensSettingsOrRefuses() {
        openRecord(-1);
        photoOption(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertEquals("Los permisos no fueron aceptados", toast());

        photoOption(1);
        AlertDialog permissions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Configurar", permissions.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        permissions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    /** Opens the record of the patient at this row of the list, or a new one for -1. */
    private void openRecord(int position) {
        openPatientList();
        assertEquals(3, itemCount(R.id.reciclador));
        if (position < 0) {
            click(R.id.fab);
        } else {
            row(R.id.reciclador, position).performClick();
            waitFor(() -> true);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        }
        waitFor(() -> activity.findViewById(R.id.especialidadInput) != null
                && ((Spinner) view(R.id.especialidadInput)).getCount() == 7 && !progressShowing());
    }

    /** Answers the crop that is asked for with a 200x200 picture, which the preview shows at 100x100. */
    private void crop(String source) {
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(source, crop.getDataString());
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        waitFor(() -> true);
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.imageThumb)).getDrawable()).getBitmap();
        assertEquals(100, shown.getWidth());
    }

    /** Picks this image of the gallery. */
    private void pickImage(int image) {
        photoOption(1);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/internal/images/media/" + image)));
    }

    private void photoOption(int option) {
        click(R.id.cameraButton);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        waitFor(() -> true);
    }

    /** Types the fields a new record needs. */
    private void typeRequiredFields() {
        type(R.id.nombreInput, "Rosa Mora");
        type(R.id.cedulaInput, "1710000009");
        type(R.id.nacimientoInput, "19900101");
        type(R.id.telefono1Input, "0990000009");
    }

    /** Saves once the device has been up long enough for the save guard, and waits for the list. */
    private void save() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        click(R.id.acceptButton);
        waitFor(() -> activity.findViewById(R.id.reciclador) != null && !progressShowing());
        settle();
    }

    private String text(int id) {
        return ((EditText) view(id)).getText().toString();
    }
}
