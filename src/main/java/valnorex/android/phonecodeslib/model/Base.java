/*
 * Mutable row model for the list screens; subclasses mark calls, SMS, the access-error row and the
 * load-more row. After the number is set, BaseActivity's readPhonesFrom* steps fill in the region,
 * complaint text, check dates and the flags that enable row actions. The setters for number, name
 * and region return this for chaining, and Call narrows them to its own type.
 */
package valnorex.android.phonecodeslib.model;

import java.util.Date;

/**
 * One row of the lists: a number with what is known about it.
 */
public class Base {
    /**
     * The key every lookup uses; rows with a null or empty number skip the enrichment steps.
     */
    private String phNumber;
    /**
     * Optional formatted copy; getPhNumberDisplay falls back to phNumber while it is null.
     */
    private String phNumberDisplay;
    private String displayName;
    /**
     * Null means unknown; both the cache step and the disk-table step fill only a null region.
     */
    private String region;
    private Date date;
    private boolean selected;
    /**
     * Text shown as the row's mark: a "#" line, optionally followed by a name line, or null when
     * there is none.
     */
    private String complaint;
    /**
     * Set by readPhonesFromCache only for 12-character numbers that start with "+79".
     */
    private boolean checkPhoneForMnp;
    /**
     * Copied from the cache row's date_mnp by readPhonesFromCache.
     */
    private long mnpDate;
    private boolean checkPhoneForComplaint;
    /**
     * Copied from the cache row's date_complaint by readPhonesFromCache.
     */
    private long complaintDate;
    private boolean checkPhoneForComplaintSend;

    public String getPhNumber() {
        return phNumber;
    }

    public Base setPhNumber(String phNumber) {
        this.phNumber = phNumber;
        return this;
    }

    /** The number as shown: the display copy when one was set, else the number. */
    public String getPhNumberDisplay() {
        return phNumberDisplay != null ? phNumberDisplay : phNumber;
    }

    public void setPhNumberDisplay(String phNumberDisplay) {
        this.phNumberDisplay = phNumberDisplay;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Base setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public String getRegion() {
        return region;
    }

    public Base setRegion(String region) {
        this.region = region;
        return this;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getComplaint() {
        return complaint;
    }

    public void setComplaint(String complaint) {
        this.complaint = complaint;
    }

    public boolean isCheckPhoneForMnp() {
        return checkPhoneForMnp;
    }

    public void setCheckPhoneForMnp(boolean checkPhoneForMnp) {
        this.checkPhoneForMnp = checkPhoneForMnp;
    }

    public long getMnpDate() {
        return mnpDate;
    }

    public void setMnpDate(long mnpDate) {
        this.mnpDate = mnpDate;
    }

    public boolean isCheckPhoneForComplaint() {
        return checkPhoneForComplaint;
    }

    public void setCheckPhoneForComplaint(boolean checkPhoneForComplaint) {
        this.checkPhoneForComplaint = checkPhoneForComplaint;
    }

    public long getComplaintDate() {
        return complaintDate;
    }

    public void setComplaintDate(long complaintDate) {
        this.complaintDate = complaintDate;
    }

    public boolean isCheckPhoneForComplaintSend() {
        return checkPhoneForComplaintSend;
    }

    public void setCheckPhoneForComplaintSend(boolean checkPhoneForComplaintSend) {
        this.checkPhoneForComplaintSend = checkPhoneForComplaintSend;
    }
}
