/*
 * Sends a POST whose form fields come from a CitasFragment's current state; CitasFragment uses it
 * to delete the booking that was last clicked in its list.
 */
package com.symetix.dental_365server.ui.citas;

import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class CitaRequest extends StringRequest {
    final CitasFragment fragment;

    CitaRequest(CitasFragment fragment, int method, String uri, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, uri, listener, errorListener);
        this.fragment = fragment;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("Clave", fragment.clave);
        params.put("Id", fragment.cuenta);
        // The branch code is the selected label cut at index sucursal.length() - 1, so "Sucursal
        // 3" gives "3"; the table name reuses the same code.
        params.put("Suc", fragment.sucursalSpinner.getSelectedItem().toString().substring(fragment.sucursal.length() - 1));
        params.put("Tabla", fragment.cuenta + "citas" + fragment.sucursalSpinner.getSelectedItem().toString().substring(fragment.sucursal.length() - 1));
        params.put("CitaId", fragment.citaId);

        return params;
    }
}
