/*
 * Holder for one own-complaint row with id, date, number, type, sent flag and name, all with plain
 * getters and setters.
 */
package valnorex.android.phonecodeslib.model;

/**
 * The own complaint about a number: its type (an index into R.array.complaints), a name, and
 * whether it was sent.
 */
public class Spam {
    private long id;
    private long date;
    private String phone;
    /**
     * BaseActivity treats 0 as no complaint, 8 as a bare "# " mark, and any other value as an
     * index into R.array.complaints.
     */
    private int type;
    private int sent;
    /**
     * When not empty, readPhonesFromSpam appends it as a second line of the row's mark.
     */
    private String name;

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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSent() {
        return sent;
    }

    public void setSent(int sent) {
        this.sent = sent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
