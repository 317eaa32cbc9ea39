/*
 * Walks the complaint screen from start to end, reusing MnpTest's static helpers to start the
 * numbers server and run services. A complaint is first stored on the server over HTTP. The screen
 * then shows the region, and SpamDownloadService downloads others' complaints into the cache. The
 * test saves an own complaint, sends it with SpamSendService and reads back the server's totals.
 * Finally it checks the mark this leaves on list rows and the text offered when the number rings.
 */
package valnorex.android.phonecodeslib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static valnorex.android.phonecodeslib.MnpTest.*;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import valnorex.android.phonecodeslib.activity.SpamActivity;
import valnorex.android.phonecodeslib.model.Base;
import valnorex.android.phonecodeslib.model.Call;
import valnorex.android.phonecodeslib.model.Spam;
import valnorex.android.phonecodeslib.service.SpamDownloadService;
import valnorex.android.phonecodeslib.service.SpamSendService;
import valnorex.android.phonesmscodes.R;

/** The complaints screen, download of others' complaints, sending own ones, marks in lists. */
@RunWith(RobolectricTestRunner.class)
public class SpamTest {
    /**
     * The number under test; its 8-form and bare-digit forms appear in the HTTP calls.
     */
    static final String N = "+79161234567";

    /**
     * Sends a PUT with a form body, or a GET when put is null, and requires status 200. The \A
     * delimiter makes the whole body one token; an empty body gives "".
     */
    static String http(String url, String put) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (put != null) {
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            c.getOutputStream().write(put.getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /**
     * Region and complaint text arrive asynchronously, so this polls up to 100 times 50 ms, idling
     * the looper, until the view contains the expected text.
     */
    static String text(SpamActivity a, int id, String expected) throws Exception {
        String t = "";
        for (int i = 0; i < 100 && !(t = ((TextView) a.findViewById(id)).getText().toString()).contains(expected); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(t, t.contains(expected));
        return t;
    }

    @Test
    public void complaintScreenShowsOthersSavesOwnSendsItAndMarksTheNumber() throws Exception {
        HttpServer server = serve();
        String spam = "http://127.0.0.1:" + server.getAddress().getPort() + "/spam";
        try {
            // A complaint of type 2 from another user, stored before the screen opens.
            http(spam, "phone=89161234567&type=2");
            SpamActivity a = Robolectric.buildActivity(SpamActivity.class,
                    new Intent(app(), SpamActivity.class).putExtra(Constants.PROVIDERNAME, N)).setup().get();
            assertEquals(N, ((TextView) a.findViewById(R.id.textViewPhoneNumber)).getText().toString());
            text(a, R.id.textViewRegion, "Москва");
            // Opening the screen writes nothing to the cache; the download does.
            assertNull(db().getCacheByPhone(79161234567L));
            assertEquals(N, run(SpamDownloadService.class).getStringExtra(Constants.PROVIDERNAME));
            // Complaints are cached as "type:count" lines, so type 2 with one complaint is shown
            // as "Мошенники:1".
            assertEquals("2:1\n", db().getCacheByPhone(79161234567L).getComplaint());
            text(a, R.id.textViewComplaint, "Жалобы пользователей:\nМошенники:1");
            // the refresh after the download finds it fresh: no second download
            assertNull(shadowOf(app()).getNextStartedService());

            ((TextView) a.findViewById(R.id.spamName)).setText("Иван");
            // Saving stores the own complaint as type 1 and unsent, then finishes the screen.
            a.findViewById(R.id.buttonSpam).performClick();
            assertTrue(a.isFinishing());
            Spam own = db().getSpamByPhone(N);
            assertEquals(1, own.getType());
            assertEquals("Иван", own.getName());
            assertEquals(0, own.getSent());
            // The own complaint is shown above the downloaded ones.
            text(a, R.id.textViewComplaint, "Спам\n\nЖалобы пользователей:\nМошенники:1");

            // Sending marks the stored complaint as sent and leaves no unsent ones.
            run(SpamSendService.class);
            assertEquals(1, db().getSpamByPhone(N).getSent());
            assertTrue(db().findSpamNotSent().isEmpty());
            // The server now counts both types once each; its query takes the number without the
            // plus sign.
            assertEquals("1:1\n2:1\n", http(spam + "?phone=" + N.substring(1), null));

            Base row = new Call().setPhNumber(N);
            // A row with an own complaint is marked with '#', the type and the saved name.
            a.readPhonesFromSpam(Collections.singletonList(row));
            assertEquals("#Спам\nИван\n", row.getComplaint());

            // the number rings: the complaint, then the tables' text that the download cached
            new PhoneStateBroadcastReceiver().onReceive(app(), new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
            while (shadowOf(app()).getNextStartedService() != null) ;
            shadowOf(app().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, N);
            // The text for the ringing number is the own complaint followed by the
            // region-and-operator text the download cached from the tables.
            assertEquals("#Спам\nИван\n Москва и Московская обл. МТС", shadowOf(app()).getNextStartedService().getStringExtra("providername"));
        } finally {
            server.stop(0);
        }
    }
}
