/*
 * Immutable value for one agenda row. It holds strings for the record, time, name, attendance
 * flag, two phones and booking id, plus a photo bitmap, and AppointmentAdapter reads them through
 * the getters.
 */
package app.agenda;

import android.graphics.Bitmap;

/** One half-hour row of the agenda: a booking, or a free slot when ficha is empty. */
public class Appointment {
    /**
     * Values are stored as passed; the attendance flag must not be null, because the adapter calls
     * equals on it.
     */
    private final String ficha, hora, nombre, citaAsistira, telefono1, telefono2, citaId;
    private final Bitmap photo;

    public Appointment(String ficha, String hora, String nombre, String citaAsistira, String telefono1,
                       String telefono2, String citaId, Bitmap photo) {
        this.ficha = ficha;
        this.hora = hora;
        this.nombre = nombre;
        this.citaAsistira = citaAsistira;
        this.telefono1 = telefono1;
        this.telefono2 = telefono2;
        this.citaId = citaId;
        this.photo = photo;
    }

    public String getFicha() { return ficha; }
    public String getHora() { return hora; }
    public String getNombre() { return nombre; }
    public String getCitaAsistira() { return citaAsistira; }
    public String getTelefono1() { return telefono1; }
    public String getTelefono2() { return telefono2; }
    public String getCitaId() { return citaId; }
    public Bitmap getPhoto() { return photo; }
}
