/*
 * Holder for one history-table row: its id, a date stored as a long, a phone number and an int
 * length, with plain getters and setters and no logic of its own.
 */
package valnorex.android.phonecodeslib.model;

/**
 * A row of the history table.
 */
public class History {
    private long id;
    private long date;
    private String phone;
    private int length;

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

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
