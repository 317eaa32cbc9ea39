/*
 * Robolectric tests of two small screens: proposing a code for the selected number from the main
 * menu, and answering the background-downloader question. The first walks AddCodeActivity through
 * its validation toasts until a filled region and city produce a share chooser whose text holds
 * the masked number and the range line. The second clicks each button of ViolationActivity and
 * reads back the saved preference.
 */
package valnorex.android.phonecodeslib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.*;
import android.widget.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;
import valnorex.android.phonecodeslib.activity.ViolationActivity;
import valnorex.android.phonesmscodes.*;

@RunWith(RobolectricTestRunner.class)
public class AddCodeActivityTest {
    @Test
    public void proposeCodeFromMenu() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.setPhoneNumber("+79161234567"); // as a selected row sets it
        shadowOf(m).clickMenuItem(R.id.action_add_code);
        AddCodeActivity a = Robolectric.buildActivity(AddCodeActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        // The selected number is shown with its last five digits replaced by X.
        assertEquals("+791612XXXXX", ((TextView) a.findViewById(R.id.phoneTextView)).getText().toString());
        EditText region = a.findViewById(R.id.regionEditText), city = a.findViewById(R.id.cityEditText);
        // The send button is found by position, as the seventh child of the container holding the
        // city field.
        View send = ((ViewGroup) city.getParent()).getChildAt(6);
        send.performClick();
        // Region is checked before city, and a failed check leaves the activity open.
        assertEquals("Вы должны указать область", ShadowToast.getTextOfLatestToast());
        region.setText("Московская");
        send.performClick();
        assertEquals("Вы должны указать город", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        city.setText("Москва");
        send.performClick();
        // A valid form starts a chooser wrapping an ACTION_SEND intent and finishes the activity.
        Intent c = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        Intent e = c.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, e.getAction());
        String text = e.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("phone: +791612XXXXX\ncity: Москва Московская\n"));
        // The range line expands the masked part to its bounds without the leading +7:
        // +791612XXXXX gives 9161200000 to 9161299999.
        assertTrue(text, text.contains("\n9161200000;9161299999;Москва Московская\n"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void violationYesNo() {
        // yes runs 1, then 0; child 1 of the button row is Yes and child 0 is No.
        for (int yes = 1; yes >= 0; yes--) {
            ViolationActivity v = Robolectric.buildActivity(ViolationActivity.class).setup().get();
            ViewGroup root = (ViewGroup) ((ViewGroup) v.findViewById(android.R.id.content)).getChildAt(0);
            ((ViewGroup) root.getChildAt(1)).getChildAt(yes).performClick(); // No, Yes
            // The default passed is the opposite of the expected value, so the assertion only
            // passes if the click actually wrote the preference.
            assertEquals(yes == 1, v.getSharedPreferences("phone_codes", 0).getBoolean(Constants.SETTINGS_BACKGROUND_DOWNLOADER, yes == 0));
            assertTrue(v.isFinishing());
        }
    }
}
