/*
 * Checks both start paths of MainActivity. Without a licence it writes the default server settings
 * and shows activation; with one, the login leads to the agenda and the menu navigates to the
 * patients.
 */
package com.symetix.dental_365server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.navigation.Navigation;

import org.junit.Test;

public class MainActivityTest extends AppRun {

    @Test
    public void withoutLicenceTheStartWritesTheSettingsAndShowsActivation() {
        // Only Servidor is removed here, and Clave was never stored in this test, so the start
        // must write both defaults from resources.
        prefs.edit().remove("Servidor").apply();
        start();
        assertEquals("http://127.0.0.1:8080/", prefs.getString("Servidor", ""));
        assertEquals("365", prefs.getString("Clave", ""));
        assertTrue(view(R.id.buttonActivar).isShown());
    }

    @Test
    public void withLicenceTheLoginOpensTheAgendaAndTheMenuReachesThePatients() {
        login("Ana Pérez", "ana123");
        // Right after login the current destination is the agenda.
        assertEquals(R.id.nav_agenda, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.nav_pacientes));
        waitFor(() -> activity.findViewById(R.id.reciclador) != null);
        assertEquals(R.id.nav_pacientes, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
    }
}
