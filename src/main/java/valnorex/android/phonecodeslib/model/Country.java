package valnorex.android.phonecodeslib.model;

/**
 * A line of res/raw/countries: local numbers of codeChange and the given length get codeAdd in
 * place of codeChange.
 */
public class Country {
    private int id;
    private String name;
    private String code;
    private String codeChange;
    private int length;
    private String codeAdd;

    public Country(int id, String name, String code, String codeChange, int length, String codeAdd) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.codeChange = codeChange;
        this.length = length;
        this.codeAdd = codeAdd;
    }

    public String getName() {
        return name;
    }

    public String getCodeChange() {
        return codeChange;
    }

    public int getLength() {
        return length;
    }

    public String getCodeAdd() {
        return codeAdd;
    }

    /**
     * The start of a normalized number of this country, e.g. "+7"; empty for "not selected".
     */
    public String getSearchMask() {
        return code.length() > 0 ? "+" + code : "";
    }

    @Override
    public String toString() {
        return name;
    }
}
