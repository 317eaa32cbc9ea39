/*
 * Robolectric tests of caller ID, covering two parts. The phone-state and outgoing-call receivers
 * start OverlayShowingService with the text for a number, and the service draws, moves and removes
 * its overlay window. Each test drives the shadow TelephonyManager through call states and pops
 * service starts from the shadow application in order, so every start must be consumed with
 * started() before the next check. Preferences under "phone_codes" set the display style, colours,
 * size and position. Cache and complaint rows in DbAdapter decide the text shown on a repeat call.
 */
package valnorex.android.phonecodeslib;

import static android.telephony.TelephonyManager.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static valnorex.android.phonecodeslib.fragment.SettingsFragmentTest.*;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import valnorex.android.phonecodeslib.dao.DbAdapter;
import valnorex.android.phonecodeslib.service.OverlayShowingService;

/** Caller ID on incoming and outgoing calls, and the overlay service. */
@RunWith(RobolectricTestRunner.class)
public class CallerIdTest {
    /**
     * Expected tables text for the +79161234567 number used throughout; the leading space is part
     * of it.
     */
    private static final String MTS = " Москва и Московская обл. МТС"; // the tables' text
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("phone_codes", 0);
    /**
     * setCallState on this shadow notifies the call-state listener set up after
     * phoneStateBroadcast.
     */
    private final ShadowTelephonyManager phone = shadowOf(app.getSystemService(android.telephony.TelephonyManager.class));

    /**
     * Delivers the broadcast straight to the receiver. The tests rely on it to set up the
     * call-state listener, and on repeated calls not adding a second one.
     */
    private void phoneStateBroadcast() {
        new PhoneStateBroadcastReceiver().onReceive(app, new Intent(ACTION_PHONE_STATE_CHANGED));
    }

    /**
     * Pops the next service start from the shadow application's queue, or null once it is empty.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void incomingCallStartsOverlayWithTablesCacheAndComplaintText() {
        phoneStateBroadcast();
        // An unresolved ringing number still starts a service, but without a providername extra.
        phone.setCallState(CALL_STATE_RINGING, "+70001234567"); // not in the tables
        assertNull(started().getStringExtra("providername")); // nothing to show
        // Going idle starts the service with an empty providername, which the overlay test below
        // shows removes the overlay.
        phone.setCallState(CALL_STATE_IDLE, null);
        assertEquals("", started().getStringExtra("providername"));

        phone.setCallState(CALL_STATE_RINGING, "+79161234567");
        Intent show = started();
        assertEquals(OverlayShowingService.class.getName(), show.getComponent().getClassName());
        assertEquals(MTS, show.getStringExtra("providername"));
        assertEquals("+79161234567", show.getStringExtra("phone"));
        DbAdapter db = ((PhoneCodesApplication) app).getDbAdapter();
        // The ring also stores the tables text in the cache row keyed by the number as a long.
        assertEquals(MTS, db.getCacheByPhone(79161234567L).getProvider());
        phone.setCallState(CALL_STATE_IDLE, null);
        assertEquals("", started().getStringExtra("providername"));

        // next call: the cached text, after the own complaint
        db.createOrUpdate(db.getCacheByPhone(79161234567L).setProvider("Кэш"));
        // A complaint of type 1 with a note; on the next ring its label and note come before the
        // cached text, one per line.
        db.createSpam("+79161234567", 1, "Иван");
        phoneStateBroadcast();
        phone.setCallState(CALL_STATE_RINGING, "+79161234567");
        assertEquals("#Спам\nИван\nКэш", started().getStringExtra("providername"));
        phone.setCallState(CALL_STATE_IDLE, null);
        // Drains the idle start so the next check sees only the new ring.
        started();
        // however many broadcasts came, one listener shows each ring once
        phoneStateBroadcast();
        phone.setCallState(CALL_STATE_RINGING, "+79031112233");
        assertNotNull(started());
        assertNull(started());
    }

    @Test
    public void overlayServiceShowsSavedLookDragsTapClosesAndCallEndRemoves() {
        // Text size option 3 is expected as 18 sp below; the colours are ARGB values with partial
        // alpha.
        prefs.edit().putInt("SETTINGS_SHOW_COLOR", 0x55000000).putInt("SETTINGS_SHOW_BACKGROUND", 0x55ffffff)
                .putInt("SETTINGS_TEXT_SIZE", 3).putInt("SETTINGS_SHOW_POSITION_X", 30).putInt("SETTINGS_SHOW_POSITION_Y", 40).commit();
        Intent show = new Intent(app, OverlayShowingService.class).putExtra("providername", MTS).putExtra("phone", "+79161234567");
        // Start id 1; the foreground notification and a single window view appear at once.
        ServiceController<OverlayShowingService> controller = Robolectric.buildService(OverlayShowingService.class, show).create().startCommand(0, 1);
        ShadowService service = shadowOf(controller.get());
        ShadowWindowManagerImpl wm = Shadow.extract(controller.get().getSystemService(WindowManager.class));
        assertNotNull(service.getLastForegroundNotification());
        assertEquals(1, wm.getViews().size());
        Button overlay = (Button) wm.getViews().get(0);
        assertEquals(MTS, overlay.getText().toString());
        assertEquals(0x55000000, overlay.getCurrentTextColor());
        assertEquals(0x55ffffff, ((ColorDrawable) overlay.getBackground()).getColor());
        // sp() from SettingsFragmentTest converts 18 sp to pixels at the test density.
        assertEquals(sp(18), overlay.getTextSize(), 0.01);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(40, params.y);

        // The shared helper drags the overlay, checks the saved position and taps it closed, after
        // which the service has stopped itself.
        dragSavesPlaceAndTapCloses(overlay, prefs, wm);
        assertTrue(service.isStoppedBySelf());

        // a new call shows it again; the call's end (empty extras) removes it and stops
        controller.withIntent(show).startCommand(0, 2);
        assertEquals(1, wm.getViews().size());
        // Empty providername and phone extras remove the view and end the foreground state.
        controller.withIntent(new Intent(app, OverlayShowingService.class).putExtra("providername", "").putExtra("phone", "")).startCommand(0, 3);
        assertEquals(0, wm.getViews().size());
        assertTrue(service.isForegroundStopped());
    }

    @Test
    public void incomingCallStyle2ShowsRepeatingToasts() {
        // Style 2 shows toasts instead of starting the overlay service; position 0 places them at
        // the top.
        prefs.edit().putInt("SETTINGS_SHOW_STYLE", 2).putInt("SETTINGS_LONG_POSITION_2", 1).putInt("SETTINGS_SHOW_POSITION", 0).commit();
        phoneStateBroadcast();
        phone.setCallState(CALL_STATE_RINGING, "+70001234567"); // not in the tables
        // An unresolved number shows nothing, even after a second of main-looper time.
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertEquals(0, ShadowToast.shownToastCount());
        phone.setCallState(CALL_STATE_IDLE, null);

        phone.setCallState(CALL_STATE_RINGING, "+79161234567");
        // In this style the ring starts no service.
        assertNull(started());
        assertEquals(MTS, ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.TOP, ShadowToast.getLatestToast().getGravity());
        // 10 seconds, shown again every 3.5 s: at 0, 0, 3.5 and 7 s, then hidden
        ShadowLooper.idleMainLooper(60, SECONDS);
        // All four shows are counted, and the latest toast being cancelled proves the hide ran
        // after the last re-show.
        assertEquals(4, ShadowToast.shownToastCount());
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    @Test
    public void outgoingCallShowsNormalizedNumbersText() {
        // With these rules, "8 (916) 123-45-67" has its 11 digits 89161234567 rewritten with +7 in
        // place of the leading 8, giving +79161234567.
        prefs.edit().putString("SETTINGS_COUNTRY_NAME", "Россия").putString("SETTINGS_COUNTRY_CHANGE", "8")
                .putString("SETTINGS_COUNTRY_ADD", "+7").putInt("SETTINGS_COUNTRY_LENGTH", 11).commit();
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "8 (916) 123-45-67");
        new OutGoingCallReceiver().onReceive(app, call);
        Intent show = started();
        assertEquals(MTS, show.getStringExtra("providername"));
        assertEquals("+79161234567", show.getStringExtra("phone"));
        // Off-hook then idle ends the outgoing call, which sends the empty-providername start.
        phone.setCallState(CALL_STATE_OFFHOOK, null);
        phone.setCallState(CALL_STATE_IDLE, null);
        assertEquals("", started().getStringExtra("providername"));

        // after a second call, one listener shows a ring once
        new OutGoingCallReceiver().onReceive(app, call);
        // Drains the outgoing call's own start before the ring.
        started();
        phone.setCallState(CALL_STATE_RINGING, "+79031112233");
        assertNotNull(started());
        assertNull(started());

        // With SETTINGS_SHOW_INFO off, an outgoing call starts no service at all.
        prefs.edit().putBoolean("SETTINGS_SHOW_INFO", false).commit();
        new OutGoingCallReceiver().onReceive(app, call.putExtra(Intent.EXTRA_PHONE_NUMBER, "8 (999) 123-45-67"));
        assertNull(started());
    }
}
