/*
 * Holder for one cache-table row keyed by the number as a Long. The setters return this, so a row
 * can be created or updated in one chained expression before it is written, as MnpProviderService
 * does. The provider field holds the text found for the number, and complaint holds the server's
 * raw complaint code, which BaseActivity parses into an index.
 */
package valnorex.android.phonecodeslib.model;

/**
 * A row of the cache table: the text found for a number and when it was found, checked for
 * porting (date_mnp) and for complaints.
 */
public class Cache {
    private long id;
    /**
     * Boxed, so it can be null before setPhone is called.
     */
    private Long phone;
    private String provider;
    /**
     * MnpProviderService sets this and date_mnp from System.currentTimeMillis when it stores an
     * operator.
     */
    private long date_cache;
    private long date_mnp;
    /**
     * Raw text parsed by PhoneUtils.parseComplain; text that is not a number is logged by
     * readPhonesFromCache and ignored.
     */
    private String complaint;
    private long date_complaint;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getPhone() {
        return phone;
    }

    public Cache setPhone(Long phone) {
        this.phone = phone;
        return this;
    }

    public String getProvider() {
        return provider;
    }

    public Cache setProvider(String provider) {
        this.provider = provider;
        return this;
    }

    public long getDate_cache() {
        return date_cache;
    }

    public Cache setDate_cache(long date_cache) {
        this.date_cache = date_cache;
        return this;
    }

    public long getDate_mnp() {
        return date_mnp;
    }

    public Cache setDate_mnp(long date_mnp) {
        this.date_mnp = date_mnp;
        return this;
    }

    public String getComplaint() {
        return complaint;
    }

    public Cache setComplaint(String complaint) {
        this.complaint = complaint;
        return this;
    }

    public long getDate_complaint() {
        return date_complaint;
    }

    public Cache setDate_complaint(long date_complaint) {
        this.date_complaint = date_complaint;
        return this;
    }
}
