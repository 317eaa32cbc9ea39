/*
 * Checks offline region lookup in SearchRegionDisk against the bundled raw tables whose resource
 * names begin with codes. It also checks the background fill of regions for list rows, and the
 * normalizing, naming and parsing rules in PhoneUtils. The table test reads each table's first
 * line ("left;right;..."). It routes a number built from that line back through the lookup and
 * expects the same table. The list test starts ReadPhonesFromFileService on the lookup intent the
 * lists produced, then polls the looper until the rows show text. That text must equal both the
 * cache and a fresh disk lookup.
 */
package valnorex.android.phonecodeslib;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;

import valnorex.android.phonecodeslib.model.Base;
import valnorex.android.phonecodeslib.service.ReadPhonesFromFileService;
import valnorex.android.phonecodeslib.utils.PhoneUtils;
import valnorex.android.phonecodeslib.utils.StringUtils;
import valnorex.android.phonesmscodes.MainActivity;
import valnorex.android.phonesmscodes.R;

@RunWith(RobolectricTestRunner.class)
public class RegionTest {
    final Context c = RuntimeEnvironment.getApplication();

    /**
     * Reads only the first line and closes the stream; table lines are ';'-separated with the left
     * bound first.
     */
    static String firstLine(InputStream in) throws Exception {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
            return r.readLine();
        }
    }

    @Test
    public void bundledTablesAnswerEveryBranchWithLineFormatSuffixAndPrefixes() throws Exception {
        SearchRegionDisk d = new SearchRegionDisk(c.getCacheDir());
        // a number of each table's first range opens that table and finds a text
        int tables = 0;
        // Every raw resource whose name starts with codes counts as a table, found by reflection
        // over R.raw.
        for (Field f : R.raw.class.getFields()) {
            if (!f.getName().startsWith("codes")) continue;
            tables++;
            String line = firstLine(c.getResources().openRawResource(f.getInt(null)));
            // "codes" is five letters, so the sixth character is the country code, e.g. codes7…
            // gives "7". The first field is the number without that code.
            String cc = f.getName().substring(5, 6), phone = line.split(";")[0];
            // Routing the number to a table must open that same table, proved by equal first
            // lines.
            assertEquals(f.getName(), line, firstLine(d.getInputStreamByCountryCode(cc, phone, c)));
            assertNotNull(f.getName(), d.searchRegionProviderByPhone("+" + cc + phone, c));
        }
        // Adding or removing a bundled table changes this count.
        assertEquals(92, tables);
        // Numbers for which no table exists: the first digit is used as the country code and the
        // rest as the number, including the too-short "791" and "312".
        String[] none = {"51234567", "01234567", "45123456", "61234567", "71234567", "73123456", "73445678",
                "74312345", "74901234", "74971234", "78190000", "78812345", "791", "312"};
        for (String p : none) assertNull(p, d.getInputStreamByCountryCode(p.substring(0, 1), p.substring(1), c));
        assertNull(d.searchRegionProviderByPhone("+51234567", c));
        // No match gives an empty list, not null.
        assertTrue(d.searchRegionsByPhone("+5123456", c).isEmpty());

        String[] regions = c.getResources().getStringArray(R.array.regions), providers = c.getResources().getStringArray(R.array.providers);
        // left;right;name;regionIndex;providerIndex, a bad index is dropped
        assertEquals("X " + regions[5] + " " + providers[2], d.getProviderByLine(c, new String[]{"1", "9", "X", "5", "2"}));
        // A non-numeric region index and an out-of-range provider index are both dropped, leaving
        // the name alone.
        assertEquals("X", d.getProviderByLine(c, new String[]{"1", "9", "X", "z", "999"}));
        // With an empty name field the text begins with a space.
        assertEquals(" " + regions[2] + " " + providers[0], d.searchRegionProviderByPhone("+79161234567", c));
        assertEquals(" " + regions[2], d.searchRegionByPhone("+79161234567", c));
        // A 495 landline gets the " (гор.)" suffix.
        assertEquals(" " + regions[0] + " " + providers[6] + " (гор.)", d.searchRegionProviderByPhone("+74951234567", c));

        // a prefix matches every range it can fall in
        List<Base> two = d.searchRegionsByPhone("+7916", c), one = d.searchRegionsByPhone("+7915", c);
        // The prefix +7916 fits both the 916 range and the wider 910–919 range; the narrower range
        // comes first.
        assertEquals(2, two.size());
        assertEquals("9160000000-9169999999", two.get(0).getPhNumber());
        assertEquals("9100000000-9199999999", two.get(1).getPhNumber());
        // The prefix +7915 fits only the 910–919 range.
        assertEquals(1, one.size());
        // too short for the 495 branch, which reads a fourth digit
        assertTrue(d.searchRegionsByPhone("+7495", c).isEmpty());
    }

    @Test
    public void listNumbersWithoutRegionGetItInTheBackgroundCachedAndShown() throws Exception {
        long t = System.currentTimeMillis();
        // Two +380 numbers and one +375 number are stored as call rows, with descending times,
        // before the lists open.
        MainActivity a = ListsTest.start(true, new Object[][]{{"+380441234567", 2, t - 1000, "1"},
                {"+380931234567", 2, t - 2000, "1"}, {"+375171234567", 2, t - 3000, "1"}}, new Object[0][]);
        // The lists ask for the regions of all three numbers in row order.
        String[] phones = ListsTest.lookup.getStringArrayExtra(Constants.PHONES);
        assertArrayEquals(new String[]{"+380441234567", "+380931234567", "+375171234567"}, phones);
        assertNull(ListsTest.rows(a)[0].getRegion());

        // Lookups finish off the main thread, so the loop polls up to 100 times 30 ms, idling the
        // looper, until the last row has a region.
        Robolectric.buildService(ReadPhonesFromFileService.class, ListsTest.lookup).create().startCommand(0, 1);
        for (int i = 0; i < 100 && ListsTest.rows(a)[2].getRegion() == null; i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
        SearchRegionDisk d = new SearchRegionDisk(c.getCacheDir());
        for (int i = 0; i < 3; i++) {
            String text = d.searchRegionProviderByPhone(phones[i], c);
            // The cached provider text equals what a direct disk lookup of the same number
            // returns.
            assertEquals(text, ((PhoneCodesApplication) c).getDbAdapter().getCacheByPhone(PhoneUtils.validPhoneNumberLong(phones[i])).getProvider());
            assertEquals(text, ListsTest.rows(a)[i].getRegion());
            assertEquals(text, ListsTest.text(ListsTest.row(a, i), R.id.textView2));
        }
        // The +38044 number resolves to Kyiv.
        assertTrue(ListsTest.rows(a)[0].getRegion().startsWith("Киев"));
        // the most frequent country of the list became the country setting
        SharedPreferences p = c.getSharedPreferences("phone_codes", Context.MODE_PRIVATE);
        assertEquals("Украина", p.getString(Constants.SETTINGS_COUNTRY_NAME, ""));
        assertEquals("+380", p.getString(Constants.SETTINGS_COUNTRY_ADD, ""));
    }

    @Test
    public void phoneUtilsRules() {
        // With no country saved, a leading 8 is left as it is.
        assertEquals("89161234567", PhoneUtils.normalizePhone("89161234567", c));
        // Country index 1 is the one with code +7, which turns the 11-digit 8-number into +7.
        PhoneUtils.saveCountrySettings(PhoneUtils.getCountries(c).get(1), c);
        assertEquals("+79161234567", PhoneUtils.normalizePhone("89161234567", c));
        assertEquals("+380441234567", PhoneUtils.normalizePhone("+380441234567", c));
        // A 10-digit 8-number and an 11-digit number starting with 7 stay unchanged.
        assertEquals("8916123456", PhoneUtils.normalizePhone("8916123456", c));
        assertEquals("79161234567", PhoneUtils.normalizePhone("79161234567", c));

        // removeDoubleSpace collapses the tabs and newline, so fixProvider can map the legal name
        // to its short form.
        assertEquals("Билайн", PhoneUtils.fixProvider(StringUtils.removeDoubleSpace("ПАО \"ВымпелКом\"")));
        assertEquals("МТС", PhoneUtils.fixProvider(StringUtils.removeDoubleSpace("ПАО \"Мобильные\n\t\tТелеСистемы\"")));
        assertEquals("TELE2", PhoneUtils.fixProvider("Т2 Мобайл ООО"));
        assertEquals("TELE2", PhoneUtils.fixProvider("Филиал Т2 Мобайл ООО"));
        // The "unknown" name maps to null; other names are only trimmed.
        assertNull(PhoneUtils.fixProvider(" Неизвестен "));
        assertEquals("Ромашка", PhoneUtils.fixProvider("  Ромашка "));

        // Three type:count lines give 5; a single line whose count is 0 gives 0; a non-numeric
        // type throws NumberFormatException.
        assertEquals(5, PhoneUtils.parseComplain("1:0\n3:2\n5:1"));
        assertEquals(0, PhoneUtils.parseComplain("1:0"));
        try {
            PhoneUtils.parseComplain("a:1");
            fail();
        } catch (NumberFormatException expected) {
        }
        // Spaces, brackets and dashes are stripped before parsing; letters make the result null.
        assertEquals(Long.valueOf(79991234567L), PhoneUtils.validPhoneNumberLong("+7 (999) 123-45-67"));
        assertNull(PhoneUtils.validPhoneNumberLong("+7 999 ABC"));
        // The last five digits are masked with X; a six-digit number is returned unchanged.
        assertEquals("+799912XXXXX", PhoneUtils.hidePhone("+79991234567"));
        assertEquals("123456", PhoneUtils.hidePhone("123456"));
        assertEquals("+380", PhoneUtils.getCountries(c).get(3).getSearchMask());
    }
}
