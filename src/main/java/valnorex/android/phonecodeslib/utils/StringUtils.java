/*
 * String helpers for pulling text out of HTML-like markup and tidying it. They cover marker-based
 * extraction with getBetweenString, getAfterString and getBeforeString, tag stripping, whitespace
 * collapsing, and a pass over img tags that builds on those three extractors.
 */
package valnorex.android.phonecodeslib.utils;

import java.util.regex.Pattern;

public class StringUtils {

    private StringUtils(){}

    public static String replace(String value, String serach, String replace) {
        // Rescans from the start after every replacement, so text produced by a replacement is
        // searched again: replace("aaa", "aa", "a") gives "aa" and then "a".
        while (value.indexOf(serach) > -1) {
            value = value.substring(0,value.indexOf(serach)) + replace + value.substring(value.indexOf(serach) + serach.length());
        }
        return value;
    }

    /*
     * Получить все между двумя строками
     */
    public static String getBetweenString(String value, String parseFrom, String parseTo) {
        String retval = null;
        int index1 = value.indexOf(parseFrom);
        if (index1 > -1) {
            // The end marker is searched for only after the first start marker, so
            // getBetweenString("<img src=x>", "<img ", ">") gives "src=x". The result is null when
            // either marker is missing.
            int index2 = value.indexOf(parseTo,index1+parseFrom.length());
            if (index2 > -1) {
                retval = value.substring(index1+parseFrom.length(),index2);
            }
        }
        return retval;
    }

    /*
     * Убирает у тегов img атрибут width или height, если указан только один из них
     */
    public static String fixWidthProblem(String retval) {
        StringBuilder retvalb = new StringBuilder();
        // Null input yields an empty string, not null.
        if (retval != null) {
            // Each pattern needs the attribute name to have a space before it and a space or
            // equals sign after it.
            Pattern p1 = Pattern.compile(".*[ ]width[ =].*");
            Pattern p2 = Pattern.compile(".*[ ]height[ =].*");
            String start = "<img ";
            String end = ">";
            while (true) {
                String tag = getBetweenString(retval, start, end);
                if (tag == null) {
                    break;
                } else {
                    String find = start + tag + end;

                    // Text before the tag is copied, then retval is cut to what follows the tag's
                    // closing bracket. Both extractors find the same first occurrence, so each
                    // pass advances one tag until getBetweenString finds none and the tail is
                    // appended.
                    retvalb.append(getBeforeString(retval, start));
                    retval = getAfterString(retval, start, end);
                    boolean hasWidth = p1.matcher(find).matches();
                    int wh = hasWidth ? 1 : 0;
                    boolean hasHeight = p2.matcher(find).matches();
                    if (hasHeight) {
                        wh++;
                    }
                    // When both attributes or neither are present, the tag is copied unchanged.
                    // Otherwise the first " width" or " height" text is replaced by a single
                    // space.
                    if (wh==1) {
                        //указан только один из атрибутов
                        if (hasWidth) {
                            find = find.replaceFirst(" width", " ");
                        }
                        if (hasHeight) {
                            find = find.replaceFirst(" height"," ");
                        }
                    }
                    retvalb.append(find);
                }
            }
            retvalb.append(retval);

        }
        return retvalb.toString();
    }

    public static String trim(String text) {
        if (text != null) {
            return text.trim();
        } else {
            return text;
        }
    }

    /**
     * Quotes become spaces, spaces around newlines and blank lines are dropped, then runs of
     * whitespace collapse to one space.
     */
    public static String removeDoubleSpace(String str) {
        while(str.indexOf("\"") > -1) {
            str = str.replaceAll("\"", " ");
        }
        while(str.indexOf("\n ") > -1) {
            str = str.replaceAll("\n ", "\n");
        }
        while(str.indexOf(" \n") > -1) {
            str = str.replaceAll(" \n", "\n");
        }
        while(str.indexOf("\n\n") > -1) {
            str = str.replaceAll("\n\n", "\n");
        }
        // Any two whitespace characters, including tab, carriage return or a leftover newline next
        // to other whitespace, become one space.
        while(Pattern.compile("\\s\\s").matcher(str).find()) {
            str = str.replaceAll("\\s\\s", " ");
        }
        while(str.indexOf("  ") > -1) {
            str = str.replaceAll("  ", " ");
        }
        return str;
    }

    public static String removeSpace(String str) {
        // Newlines, carriage returns and tabs all turn into spaces before pairs are collapsed, so
        // "a\r\n\tb" ends as "a b".
        while(str.indexOf("\n") > -1) {
            str = str.replaceAll("\n", " ");
        }
        while(str.indexOf("\r") > -1) {
            str = str.replaceAll("\r", " ");
        }
        while(str.indexOf("\t") > -1) {
            str = str.replaceAll("\t", " ");
        }
        while(str.indexOf("  ") > -1) {
            str = str.replaceAll("  ", " ");
        }
        return str;
    }

    public static String removeXmlToSpace(String html) {
        final int len = html.length();
        final StringBuffer out = new StringBuffer(len);
        boolean state = false; // if in tag
        for (int ix = 0; ix < len; ix++) {
            char ch = html.charAt(ix);
            // Every opening bracket adds one space and starts skipping, and the closing bracket
            // ends the skip without output, so "a<b>c" gives "a c". An unclosed tag drops the rest
            // of the text.
            if (ch == '<') {
                state = true;
                out.append(" ");
            } else if (ch == '>') {
                state = false;
            } else if (!state) {
                out.append(ch);
            }
        }
        return out.toString();
    }

    public static String getAfterString(String value, String parseFrom, String parseTo) {
        String retval = null;
        int index1 = value.indexOf(parseFrom);
        if (index1 > -1) {
            int index2 = value.indexOf(parseTo,index1+parseFrom.length());
            if (index2 > -1) {
                // Returns what follows the end marker that closes the first start marker, or null
                // if either marker is missing.
                retval = value.substring(index2+parseTo.length());
            }
        }
        return retval;
    }

    public static String getBeforeString(String value, String removeIt) {
        String retval = value;
        int index = value.indexOf(removeIt);
        // When the marker is absent, the whole value is returned.
        if (index > -1) {
            retval = value.substring(0,index);
        }
        return retval;
    }

    public static int toE6(double position) {
        // Scales by one million and truncates toward zero, so 1.5 gives 1500000.
        return (int) (position * 1E6);
    }


}
