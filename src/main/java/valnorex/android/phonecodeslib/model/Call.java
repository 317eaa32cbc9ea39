/*
 * Call-log row that adds a direction, the raw duration text and its parsed length. It overrides
 * the chaining setters so that chains keep the Call type. Equality uses only the number and the
 * display name, so in a HashSet repeated calls with the same contact collapse into one entry
 * whatever their direction or duration.
 */
package valnorex.android.phonecodeslib.model;

import java.util.Objects;

/**
 * A call log row. Two calls with the same number and name are the same entry.
 */
public class Call extends Base {
    private int direction;
    /**
     * The call log's duration text; readPhonesFromLength parses it into length, which stays null
     * until then or when parsing fails.
     */
    private String callDuration;
    private Long length;

    @Override
    public Call setPhNumber(String phNumber) {
        super.setPhNumber(phNumber);
        return this;
    }

    @Override
    public Call setDisplayName(String displayName) {
        super.setDisplayName(displayName);
        return this;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getCallDuration() {
        return callDuration;
    }

    public void setCallDuration(String callDuration) {
        this.callDuration = callDuration;
    }

    public Long getLength() {
        return length;
    }

    public void setLength(Long length) {
        this.length = length;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, and a plain Base row with the same number is never equal
        // to a Call.
        if (!(o instanceof Call)) return false;
        Call call = (Call) o;
        return Objects.equals(getPhNumber(), call.getPhNumber()) && Objects.equals(getDisplayName(), call.getDisplayName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPhNumber(), getDisplayName());
    }
}
