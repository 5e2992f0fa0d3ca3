package nav;

import android.view.View;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

/** Goes back one screen from a patient screen: to the patient list, or to the agenda after a booking. */
public final class PatientListRefresher {
    private final NavController navController;

    private PatientListRefresher(NavController navController) {
        this.navController = navController;
    }

    /**
     * The view must sit inside a navigation host, or findNavController throws.
     */
    public static PatientListRefresher get(View view) {
        return new PatientListRefresher(Navigation.findNavController(view));
    }

    /**
     * Pops one back-stack entry; at the start destination nothing is popped and the false result
     * is ignored.
     */
    public void refresh() {
        navController.popBackStack();
    }
}
