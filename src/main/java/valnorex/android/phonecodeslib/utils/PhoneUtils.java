/*
 * Cleans up phone numbers and operator names for display and lookup. Number helpers strip
 * separators and plus signs, mask digits and parse complaint counts. normalizePhone rewrites a
 * local prefix into an international one using country settings that saveCountrySettings stores in
 * the phone_codes preferences. getCountries builds the list of choices for those settings from a
 * raw text resource, so the SETTINGS_COUNTRY_* keys tie these three methods together.
 */
package valnorex.android.phonecodeslib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import valnorex.android.phonecodeslib.model.Country;
import valnorex.android.phonesmscodes.R;

public class PhoneUtils {

    /*
     * Преобразование названий операторов в короткие имена
     */
    public static String fixProvider(String provider) {
        if (provider != null) {
            if (provider.indexOf("ПАО") > -1) {
                provider = provider.replaceAll("ПАО", "");
            }
            if (provider.indexOf(" и др.") > -1) {
                provider = provider.replaceAll(" и др.", "");
            }
            // After the legal-form token and the suffix are stripped, the name is trimmed and
            // compared case-insensitively against a fixed table of full operator names. A match
            // becomes the short name, the unknown marker becomes null, and anything else is
            // returned trimmed but otherwise unchanged.
            provider = provider.trim();
            if ("неизвестен".equals(provider.toLowerCase())) {
                provider = null;
            } else if ("мобильные телесистемы".equals(provider.toLowerCase())) {
                provider = "МТС";
            } else if ("нсс".equals(provider.toLowerCase())) {
                provider = "TELE2";
            } else if ("т2 мобайл ооо".equals(provider.toLowerCase())) {
                provider = "TELE2";
            } else if ("екатеринбург-2000".equals(provider.toLowerCase())) {
                provider = "Мотив";
            } else if ("скартел".equals(provider.toLowerCase())) {
                provider = "Yota";
            } else if ("скартел ооо".equals(provider.toLowerCase())) {
                provider = "Yota";
            } else if ("вымпелком".equals(provider.toLowerCase())) {
                provider = "Билайн";
            } else if ("мегафон".equals(provider.toLowerCase())) {
                provider = "Мегафон";
            } else if ("tele2".equals(provider.toLowerCase())) {
                provider = "TELE2";
            } else if ("енисейтелеком".equals(provider.toLowerCase())) {
                provider = "TELE2";
            } else if ("байкалвестком и др".equals(provider.toLowerCase())) {
                provider = "Байкалвестком";
            } else if ("тинькофф мобайл ооо".equals(provider.toLowerCase())) {
                provider = "Тинькофф Мобайл";
            } else if ("межрегиональный транзиттелеком оао".equals(provider.toLowerCase())) {
                provider = "МТТ";
            } else if ("твои мобильные технологии ооо".equals(provider.toLowerCase())) {
                provider = "Летай";
            } else if (provider.toLowerCase().indexOf("т2 мобайл ооо") > -1) {
                provider = "TELE2";
            }
        }
        return provider;
    }




    public static String hidePhone(String phone) {
        // Keeps all but the last five characters, so "+79001234567" (12 characters) becomes
        // "+790012XXXXX". Null and values of six or fewer characters are returned as given.
        if (phone != null && phone.length() > 6) {
            return phone.substring(0, phone.length() - 5) + "XXXXX";
        }
        return phone;
    }


    public static Long validPhoneNumberLong(String phone) {
        try {
            // Separators and plus signs are stripped before parsing, so "+7 (900) 123-45-67"
            // yields 79001234567. Null input, any remaining non-digit, or a value beyond the long
            // range gives null.
            String strPhone = PhoneUtils.validPhoneNumber(phone);
            if (strPhone != null) {
                return Long.parseLong(PhoneUtils.removePlus(strPhone));
            } else {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }
    public static boolean isPhoneNumber(String phone) {
        try {
            // True only for text that parses as a positive long. Null, "0", negative values and
            // anything with separators give false, while a leading plus sign is accepted by
            // parseLong.
            if (Long.parseLong(phone)>0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Only removes spaces, hyphens and parentheses; it does not check that the rest are digits,
     * and null is returned as null.
     */
    public static String validPhoneNumber(String phone) {

        if (phone != null) {
            String[] removeIt = new String[] { " ", "-", "(", ")" };
            for (String remove : removeIt) {
                while (phone.indexOf(remove) > -1) {
                    phone = phone.replace(remove, "");
                }
            }
        }
        return phone;
    }

    public static String removePlus(String phone) {
        if (phone != null) {
            while (phone.indexOf("+") > -1) {
                phone = phone.replace("+", "");
            }
        }
        return phone;
    }
    public static String addPlus(String phone) {
        if (phone != null) {
            // A plus anywhere in the string, not only at the start, prevents the prefix.
            if (phone.indexOf("+") == -1) {
                phone = "+" + phone;
            }
        }
        return phone;
    }


    public static int parseComplain(String comStr) {
        int type = 0;
        if (comStr != null && comStr.length() > 0) {
            // Each line is read as type:count, and the type of the last line with a positive count
            // wins, so "1:0\n3:2\n5:1" gives 5. Lines without a colon are skipped, empty or null
            // input gives 0, and a non-integer field throws NumberFormatException to the caller.
            String[] cs = comStr.split("\n");
            for (String str : cs) {
                String[] vs = str.split(":");
                if (vs.length > 1 && Integer.valueOf(vs[1]) > 0) {
                    type = Integer.valueOf(vs[0]);
                }
            }
        }
        return type;
    }

    public static String normalizePhone(String phone, Context context) {
        if (phone != null && phone.length() > 0 && context != null) {
            try {
                // Numbers that already start with a plus are returned as they are.
                if (phone.substring(0, 1).equals("+")) {
                    //С + все хорошо
                    return phone;
                } else {
                    String country_change = context.getSharedPreferences("phone_codes",
                            Context.MODE_PRIVATE).getString("SETTINGS_COUNTRY_CHANGE", "");
                    if (country_change.length()>0) {
                        int country_length = context.getSharedPreferences("phone_codes",
                                Context.MODE_PRIVATE).getInt("SETTINGS_COUNTRY_LENGTH", 11);
                        // The prefix is swapped only when the length matches the saved country
                        // length (11 if none was saved) and the number starts with the saved
                        // prefix. With prefix "0", replacement "+33" and length 10, "0612345678"
                        // becomes "+33612345678".
                        if (phone.length() == country_length && phone.substring(0,country_change.length()).equals(country_change)) {
                            //Определенный ранее код страны
                            String country_add = context.getSharedPreferences("phone_codes",
                                    Context.MODE_PRIVATE).getString("SETTINGS_COUNTRY_ADD", "");
                            //Обрезаем код страны и добавляем другой
                            return country_add + phone.substring(country_change.length());
                        } else {
                            return phone;
                        }
                    } else {
                        return phone;
                    }
                }
            } catch (Exception e) {
                // Any exception is logged as an analytics event and the original number is
                // returned.
                LogUtils.logPage(context, PhoneUtils.class, LogUtils.CATEGORY_ERROR, "normalizePhone", " " + e.getMessage());
            }
        }
        return phone;
    }

    public static List<Country> getCountries(Context context) {
        List<Country> countries = new ArrayList<Country>();
        // Index 0 is always a placeholder with empty codes and zero length, so entries read from
        // the resource start at 1.
        countries.add(new Country(0, "not selected", "", "", 0, ""));
        if (context != null && context.getResources() != null) {
            InputStream inputStream = context.getResources().openRawResource(R.raw.countries);
            if (inputStream != null) {
                InputStreamReader inputReader = new InputStreamReader(inputStream);
                BufferedReader buffReader = new BufferedReader(inputReader);
                try {
                    String line;
                    int i = 0;
                    while (( line = buffReader.readLine()) != null) {
                        //ID, Name, Code, CodeChange, Length, CodeAdd
                        String[] flds = line.split(";");
                        // The id is the line counter, not a field. The five semicolon-separated
                        // fields are name, code, change prefix, length and add prefix, and a short
                        // line or non-numeric length stops reading while keeping the entries
                        // already added.
                        countries.add(new Country(++i, flds[0], flds[1], flds[2], Integer.parseInt(flds[3]),
                                flds[4]));
                    }
                } catch (Exception e) {
                    LogUtils.logPage(context, PhoneUtils.class, LogUtils.CATEGORY_ERROR, "getCountries", " " + e.getMessage());
                } finally {
                    try {
                        buffReader.close();
                    } catch (IOException e) {
                    }
                }

            }
        }

        return countries;
    }

    public static void saveCountrySettings(Country country, Context context){
        // Writes the keys that normalizePhone reads; commit saves synchronously before returning.
        SharedPreferences.Editor editor = context.getSharedPreferences("phone_codes", Context.MODE_PRIVATE).edit();
        editor.putString("SETTINGS_COUNTRY_ADD", country.getCodeAdd());
        editor.putString("SETTINGS_COUNTRY_CHANGE", country.getCodeChange());
        editor.putString("SETTINGS_COUNTRY_NAME", country.getName());
        editor.putInt("SETTINGS_COUNTRY_LENGTH", country.getLength());
        editor.commit();

    }

}
