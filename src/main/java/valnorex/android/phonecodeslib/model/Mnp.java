/*
 * Holder for one mnp-table row: its id, a date stored as a long, the phone number and the provider
 * text recorded for it, with plain getters and setters only.
 */
package valnorex.android.phonecodeslib.model;

/**
 * A row of the mnp table.
 */
public class Mnp {
    private long id;
    private long date;
    private String phone;
    private String provider;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
