/*
 * Builds the POST request that deletes one patient. Its body holds the fragment's access key, the
 * branch table name and the selected file number, all read from the fragment when Volley asks for
 * the parameters.
 */
package com.symetix.dental_365server.ui.pacientes;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class DeletePatientRequest extends StringRequest {
    private final PacientesFragment fragment;

    DeletePatientRequest(PacientesFragment fragment, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.fragment = fragment;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> parametros = new HashMap<>();
        parametros.put("Clave", fragment.accessKey);
        // The table name is prefix + "pacientes" + branch suffix, the same form the fragment's
        // other requests use.
        parametros.put("Tabla", fragment.tablePrefix + "pacientes" + fragment.branchSuffix);
        parametros.put("Ficha", String.valueOf(fragment.fichaId));
        return parametros;
    }
}
