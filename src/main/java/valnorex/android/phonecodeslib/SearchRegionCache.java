/*
 * Finds a phone number's label by scanning "start;end;label[;region[;provider]]" lines from a
 * stream chosen by country code. In this class getInputStreamByCountryCode returns null, so
 * lookups return null unless a subclass supplies the stream. getProviderByLine and getCacheName
 * are protected for such subclasses.
 */
package valnorex.android.phonecodeslib;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import valnorex.android.phonecodeslib.model.Base;
import valnorex.android.phonesmscodes.R;

@Deprecated
public class SearchRegionCache implements SearchRegion {
    public SearchRegionCache(File file) {
    }

    @Override
    public String searchRegionProviderByPhone(String phone, Context context) {
        return searchRegionProviderByPhone(phone, context, false);
    }

    /**
     * Passing true leaves the provider name out of the label.
     */
    public String searchRegionByPhone(String phone, Context context) {
        return searchRegionProviderByPhone(phone, context, true);
    }

    public String searchRegionProviderByPhone(
            String phone, Context context, boolean isRegion) {
        // Null numbers and numbers one character long are rejected.
        if (phone == null || phone.length() <= 1) {
            return null;
        }
        // Without a leading "+", code 7 is assumed and the whole string is parsed. With "+", only
        // the next digit is the code, so "+79161234567" gives code "7" and number 9161234567.
        String countryCode = "7";
        if (phone.substring(0, 1).equals("+")) {
            countryCode = phone.substring(1, 2);
            phone = phone.substring(2);
        }

        // An unparseable number leaves 0, which matches only a range that contains 0.
        long lPhone = 0;
        try {
            lPhone = Long.parseLong(phone);
        } catch (NumberFormatException e) {
            Log.e("phone_codes", "error nfc " + phone);
        }
        String s = null;
        InputStream is =
                getInputStreamByCountryCode(countryCode, phone, context);
        if (is == null) {
            return null;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        try {
            String read = null;
            while ((read = br.readLine()) != null) {
                String[] datas = read.split(";");
                // Lines with fewer than two fields, or with bounds that are not numbers, are
                // skipped.
                if (datas.length < 2) continue;

                try {
                    long leftPhone = Long.parseLong(datas[0]);
                    long rightPhone = Long.parseLong(datas[1]);
                    // The first line whose inclusive range contains the number wins.
                    if (leftPhone <= lPhone && lPhone <= rightPhone) {
                        try {
                            String phoneData = getProviderByLine(context, datas, isRegion);
                            // For code 7, numbers not starting with 9 get a fixed suffix.
                            if ("7".equals(countryCode)) {
                                String substring = phone.substring(0, 1);
                                if (!"9".equals(substring)) {
                                    phoneData += " (гор.)";
                                }
                            }
                            s = phoneData;
                            break;
                        } catch (NumberFormatException e) {
                            Log.e("phone_codes", "" + e);
                        }
                    }
                } catch (NumberFormatException e) {
                    Log.e("phone_codes", "" + e);
                }
            }
        } catch (IOException e) {
            Log.e("phone_codes", "" + e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return s;
    }

    protected String getProviderByLine(Context context, String[] datas) {
        return getProviderByLine(context, datas, false);
    }

    /**
     * Field 3 indexes the regions array, and field 4 the providers array unless isRegion is true.
     * Bad or out-of-range indexes are ignored. For example, "1;9;Name;5;2" gives "Name " +
     * regions[5] + " " + providers[2].
     */
    protected String getProviderByLine(Context context, String[] datas, boolean isRegion) {
        String tmp = datas[2];
        if (datas.length > 3) {
            try {
                int regionIndex = Integer.parseInt(datas[3]);
                tmp += " " + context.getResources().getStringArray(R.array.regions)[regionIndex];

            } catch (NumberFormatException ignored) {
            } catch (ArrayIndexOutOfBoundsException ignored) {
            }
        }
        if (!isRegion && datas.length > 4) {
            try {
                int providerIndex = Integer.parseInt(datas[4]);
                tmp += " " + context.getResources().getStringArray(R.array.providers)[providerIndex];
            } catch (NumberFormatException ignored) {
            } catch (ArrayIndexOutOfBoundsException ignored) {
            }
        }
        return tmp;
    }

    /**
     * For example, country code "7" gives "phones7.txt".
     */
    protected String getCacheName(String countryCode) {
        return "phones" + countryCode + ".txt";
    }

    protected InputStream getInputStreamByCountryCode(final String countryCode, String phone, Context context) {
        return null;
    }

    @Override
    public List<Base> searchRegionsByPhone(String phone, Context context) {
        return null;
    }
}
