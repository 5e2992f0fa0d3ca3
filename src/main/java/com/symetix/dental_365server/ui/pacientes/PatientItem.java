/*
 * Immutable value for one patient row: text fields for the record id, name, id card, phones,
 * email, gender, photo size and last appointment, plus a photo bitmap. PatientAdapter reads the
 * name, phones, last appointment and photo.
 */
package com.symetix.dental_365server.ui.pacientes;

import android.graphics.Bitmap;

/** One row of the patient lists. */
public class PatientItem {
    /**
     * Values are stored as passed, with no checks or trimming; only the adapter trims, and only
     * the joined phone text.
     */
    private final String fichaId, name, idCard, phone1, phone2, email, gender, photoKb, lastAppointment;
    private final Bitmap photo;

    public PatientItem(String fichaId, String name, String idCard, String phone1, String phone2, String email,
                       String gender, String photoKb, String lastAppointment, Bitmap photo) {
        this.fichaId = fichaId;
        this.name = name;
        this.idCard = idCard;
        this.phone1 = phone1;
        this.phone2 = phone2;
        this.email = email;
        this.gender = gender;
        this.photoKb = photoKb;
        this.lastAppointment = lastAppointment;
        this.photo = photo;
    }

    public String getFichaId() { return fichaId; }
    public String getName() { return name; }
    public String getIdCard() { return idCard; }
    public String getPhone1() { return phone1; }
    public String getPhone2() { return phone2; }
    public String getEmail() { return email; }
    public String getLastAppointment() { return lastAppointment; }
    public Bitmap getPhoto() { return photo; }
}
