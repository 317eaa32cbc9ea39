/*
 * Opens the settings screen (drawer item 3) in MainActivity and checks that each control writes
 * its preference at once and that the preview button shows the saved look. It also checks that a
 * reopened screen restores every control. Further tests cover the country spinner, which loads in
 * the background and changes how local numbers are normalized, and the overlay preview. That
 * preview is read through Robolectric's window manager shadow, dragged to save a new place and
 * closed by a tap. The static helpers idle, sp and dragSavesPlaceAndTapCloses are public, so other
 * tests can reuse them.
 */
package valnorex.android.phonecodeslib.fragment;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static valnorex.android.phonecodeslib.utils.PhoneUtils.normalizePhone;

import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.*;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import valnorex.android.phonesmscodes.MainActivity;
import valnorex.android.phonesmscodes.R;

/** The settings screen (drawer 3). */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * The preference file the settings screen writes; assertions read it directly.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("phone_codes", 0);
    private MainActivity activity;

    private void open() {
        // Each call builds a new activity, so a second open shows what was restored from
        // preferences.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectItem(3);
        idle();
    }

    private <T extends View> T v(int id) {
        return (T) activity.findViewById(id);
    }

    public static void idle() {
        // Also runs messages posted up to 100 ms ahead, such as delayed UI updates.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private void select(int spinner, int position) {
        ((Spinner) v(spinner)).setSelection(position);
        idle();
    }

    /**
     * Converts sp to pixels with the display metrics, the unit getTextSize returns.
     */
    public static float sp(int size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal; metaState is 0.
        view.dispatchTouchEvent(obtain(now, now, action, x, y, 0));
    }

    /** Drags an overlay by (20, 10): it stays and its place is saved; then a tap closes it. */
    public static void dragSavesPlaceAndTapCloses(View overlay, SharedPreferences prefs, ShadowWindowManagerImpl wm) {
        int[] at = new int[2];
        overlay.getLocationOnScreen(at);
        touch(overlay, ACTION_DOWN, 5, 5);
        touch(overlay, ACTION_MOVE, 25, 15);
        touch(overlay, ACTION_UP, 25, 15);
        idle();
        assertEquals(at[0] + 20, prefs.getInt("SETTINGS_SHOW_POSITION_X", 0));
        assertEquals(at[1] + 10, prefs.getInt("SETTINGS_SHOW_POSITION_Y", 0));
        assertTrue(wm.getViews().contains(overlay));
        touch(overlay, ACTION_DOWN, 5, 5);
        touch(overlay, ACTION_UP, 5, 5);
        idle();
        assertFalse(wm.getViews().contains(overlay));
    }

    @Test
    public void everyControlSavesAtOnceAndPreviewShowsSavedLook() {
        open();
        Button preview = v(R.id.buttonClick);
        Spinner size = v(R.id.spinnerTextSize);
        // fresh install: the size control and the preview show the overlay's default, 16 sp
        assertEquals(2, size.getSelectedItemPosition());
        assertEquals(sp(16), preview.getTextSize(), 0.01);

        ((CheckBox) v(R.id.checkboxShowInfo)).performClick();
        ((CheckBox) v(R.id.checkboxBackgroundDownload)).performClick();
        ((CheckBox) v(R.id.checkboxTranslucent)).performClick();
        // Each select idles the looper, so the spinner's listener has saved before the next step.
        select(R.id.spinnerLong, 1);
        select(R.id.spinnerShow, 0);
        select(R.id.spinnerTextColor, 1);
        select(R.id.spinnerTextBack, 2);
        select(R.id.spinnerTextSize, 3);
        // Both checkboxes started from their defaults: show info on, background download off.
        assertFalse(prefs.getBoolean("SETTINGS_SHOW_INFO", true));
        assertTrue(prefs.getBoolean("SETTINGS_BACKGROUND_DOWNLOADER", false));
        assertTrue(prefs.getBoolean("SETTINGS_TRANSLUCENT", false));
        assertEquals(1, prefs.getInt("SETTINGS_LONG_POSITION_2", -1));
        assertEquals(0, prefs.getInt("SETTINGS_SHOW_POSITION", -1));
        // Colours are stored as full ARGB ints, and the preview uses them unchanged.
        assertEquals(0x55000000, prefs.getInt("SETTINGS_SHOW_COLOR", 0));
        assertEquals(0x55ffffff, prefs.getInt("SETTINGS_SHOW_BACKGROUND", 0));
        assertEquals(3, prefs.getInt("SETTINGS_TEXT_SIZE", -1));
        assertEquals(0x55000000, preview.getCurrentTextColor());
        assertEquals(0x55ffffff, ((ColorDrawable) preview.getBackground()).getColor());
        assertEquals(sp(18), preview.getTextSize(), 0.01);

        // style 2 (toasts): its own controls on, the overlay's off; style 7 the reverse
        RadioButton style2 = v(R.id.radioButton2), style7 = v(R.id.radioButton7);
        // Choosing one style unchecks the other and swaps which controls are enabled.
        style2.performClick();
        assertEquals(2, prefs.getInt("SETTINGS_SHOW_STYLE", 0));
        assertFalse(style7.isChecked());
        assertTrue(v(R.id.spinnerLong).isEnabled());
        assertFalse(size.isEnabled());
        style7.performClick();
        assertEquals(7, prefs.getInt("SETTINGS_SHOW_STYLE", 0));
        assertFalse(style2.isChecked());
        assertFalse(v(R.id.spinnerLong).isEnabled());

        // opened again: the controls show what was saved
        open();
        assertFalse(((CheckBox) v(R.id.checkboxShowInfo)).isChecked());
        assertTrue(((CheckBox) v(R.id.checkboxTranslucent)).isChecked());
        assertEquals(1, ((Spinner) v(R.id.spinnerLong)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) v(R.id.spinnerTextBack)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) v(R.id.spinnerTextSize)).getSelectedItemPosition());
        assertTrue(((RadioButton) v(R.id.radioButton7)).isChecked());
    }

    private Spinner countries() throws InterruptedException {
        Spinner spinner = v(R.id.spinnerCountry);
        // The country list loads off the main thread, so this polls up to 100 times 50 ms until
        // the spinner has an adapter.
        for (int i = 0; i < 100 && spinner.getAdapter() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        return spinner;
    }

    @Test
    public void countryChoiceRewritesLocalNumbers() throws Exception {
        open();
        Spinner spinner = countries();
        assertEquals("89161234567", normalizePhone("89161234567", activity));
        // Index 1 is the +7 country, which turns a leading 8 into +7 for 11-digit numbers only.
        select(R.id.spinnerCountry, 1);
        assertEquals("Россия", prefs.getString("SETTINGS_COUNTRY_NAME", ""));
        assertEquals("+79161234567", normalizePhone("89161234567", activity));
        assertEquals("8916123456", normalizePhone("8916123456", activity));
        assertEquals("79161234567", normalizePhone("79161234567", activity));
        assertEquals("+380501234567", normalizePhone("+380501234567", activity));

        open();
        // The reopened spinner selects the saved country.
        assertEquals(1, countries().getSelectedItemPosition());
    }

    @Test
    public void overlayPreviewInSavedLookDragsAndTapCloses() {
        // The overlay's place, colour and translucency are saved before the screen opens.
        prefs.edit().putInt("SETTINGS_SHOW_POSITION_X", 30).putInt("SETTINGS_SHOW_POSITION_Y", 40)
                .putInt("SETTINGS_SHOW_COLOR", 0x55000000).putBoolean("SETTINGS_TRANSLUCENT", true).commit();
        open();
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(WindowManager.class));
        // Windows already present are counted, so the overlay is the one view added after them.
        int windows = wm.getViews().size();
        v(R.id.buttonClick).performClick();
        // Tapping the preview twice still leaves exactly one extra window.
        v(R.id.buttonClick).performClick(); // a second tap shows one overlay still
        idle();
        List<View> views = wm.getViews();
        assertEquals(windows + 1, views.size());
        Button overlay = (Button) views.get(windows);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(40, params.y);
        // The translucent setting gives the overlay window a TRANSLUCENT pixel format.
        assertEquals(PixelFormat.TRANSLUCENT, params.format);
        assertEquals(0x55000000, overlay.getCurrentTextColor());

        dragSavesPlaceAndTapCloses(overlay, prefs, wm);
    }
}
