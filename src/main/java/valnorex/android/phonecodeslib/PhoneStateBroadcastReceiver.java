/*
 * Shows a label for the calling number while the phone rings, found first in the database cache
 * and then by a disk search. onReceive registers one CustomPhoneStateListener per application
 * context. Its RINGING event normalizes the number and passes it to checkNumber, and its IDLE
 * event after RINGING or OFFHOOK passes an empty string to end the display. checkNumber shows the
 * label either through OverlayShowingService (show style 7) or as toasts repeated by
 * CountDownTimerToast. The listener and checkNumber share prev_state, incoming_number and
 * toastCountDown on the receiver instance that registered the listener. sendTimer separately
 * schedules a one-shot alarm broadcast.
 */
package valnorex.android.phonecodeslib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.CountDownTimer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import valnorex.android.phonecodeslib.dao.DbAdapter;
import valnorex.android.phonecodeslib.model.Cache;
import valnorex.android.phonecodeslib.model.Spam;
import valnorex.android.phonecodeslib.service.OverlayShowingService;
import valnorex.android.phonecodeslib.utils.LogUtils;
import valnorex.android.phonecodeslib.utils.PhoneUtils;
import valnorex.android.phonesmscodes.R;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

    /**
     * Last call state seen by the listener. It starts at 0, which is CALL_STATE_IDLE, so an IDLE
     * event before any ring or off-hook does nothing.
     */
    int prev_state;
    /**
     * Number currently on display, or null when nothing is shown. checkNumber compares against it
     * to ignore repeats.
     */
    String incoming_number;
    /**
     * Timer returned by showToast. It is cancelled at call end only when the position setting is
     * 3; other timers run until they expire.
     */
    CountDownTimer toastCountDown;
    /**
     * Created on first use by getSearchRegionDisk and reused for later lookups by this receiver.
     */
    private SearchRegionDisk searchRegionDisk;
    /** The application's one call-state listener, and the application whose calls it follows. */
    static PhoneStateListener listener;
    static Context listening;

    /**
     * A non-empty number starts the display, and a null or empty one ends it. Repeating the same
     * non-empty number does nothing until the end, so a repeated RINGING event does not stack
     * toasts.
     */
    protected void checkNumber(String incoming_number, Context context) {
        final String PREFS_NAME = "phone_codes";
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (incoming_number != null && incoming_number.length() > 0) {
            if (!incoming_number.equals(this.incoming_number)) {
                this.incoming_number = incoming_number;

                String s = this.searchRegionByPhoneFromCacheAndFile(incoming_number, context);
                // Style 7 hands the label to the overlay service and returns before any toast. If
                // starting the service throws, one plain toast is shown and the code falls through
                // to the timed toasts below as well.
                if (settings.getInt("SETTINGS_SHOW_STYLE", Constants.SETTINGS_SHOW_STYLE_default) == 7) {
                    try {
                        startBackService(context, s, incoming_number);
                        return;
                    } catch (Exception e) {
                        Toast toast = Toast.makeText(context, s, Toast.LENGTH_LONG);
                        toast.show();
                        LogUtils.logPage(context, this.getClass(), "error", "call_SETTINGS_SHOW_STYLE_7", e.getMessage());
                    }
                }

                int POSITION_10sec = 3;

                // The same setting value picks the toast duration in showToast. It defaults to 3,
                // which gives a 60 s timer.
                int settingsPos = settings.getInt("SETTINGS_LONG_POSITION_2", POSITION_10sec);

                // The label is null when neither the cache nor the disk search knows the number,
                // and then nothing is shown.
                if (s != null) {
                    this.toastCountDown = showToast(settingsPos, incoming_number, s, context);
                }
            }
        } else {
            this.incoming_number = null;
            if (toastCountDown != null) {
                int POSITION_10sec = 3;
                int settingsPos = settings.getInt("SETTINGS_LONG_POSITION_2", POSITION_10sec);
                if (POSITION_10sec == settingsPos) {
                    this.toastCountDown.cancel();
                }
            }

            if (settings.getInt("SETTINGS_SHOW_STYLE", Constants.SETTINGS_SHOW_STYLE_default) == 7) {
                try {
                    // On call end the service is started again, with empty provider and phone
                    // extras.
                    startBackService(context, "", "");
                } catch (Exception e) {
                    LogUtils.logPage(context, this.getClass(), "error", "call_SETTINGS_SHOW_STYLE_7_end", e.getMessage());
                }
            }
        }
    }

    private void startBackService(Context context, String s, String incoming_number) {
        Intent serviceIntent = new Intent(context.getApplicationContext(), OverlayShowingService.class);
        serviceIntent.putExtra("providername", s);
        serviceIntent.putExtra("phone", incoming_number);
        // From Android O, a service started from the background must use startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.getApplicationContext().startForegroundService(serviceIntent);
        else
            context.getApplicationContext().startService(serviceIntent);
    }

    /**
     * Maps 0, 1 and 2 to top, vertically centered and bottom gravity. Values 3, 4 and any other
     * value leave the toast's default position.
     */
    private void toastPosition(int settingsPos, Toast toast) {
        final int POSITION_TOP = 0;
        final int POSITION_CENTER = 1;
        final int POSITION_BOTTOM = 2;
        final int POSITION_10sec = 3;
        final int POSITION_1min = 4;

        switch (settingsPos) {

            case POSITION_TOP:
                toast.setGravity(Gravity.TOP, 0, 0);
                break;
            case POSITION_CENTER:
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                break;
            case POSITION_BOTTOM:
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                break;
            case POSITION_10sec:
                break;
            case POSITION_1min:
                break;

        }
    }

    /**
     * The same 0 to 4 values select how long the toasts keep being reshown: 3 s, 10 s, 20 s, then
     * 60 s for both 3 and 4. Any other value keeps 3 s.
     */
    public CountDownTimer showToast(int settingsPos, String phone, String s, Context context) {
        final int POSITION_TOP = 0;
        final int POSITION_CENTER = 1;
        final int POSITION_BOTTOM = 2;
        final int POSITION_10sec = 3;
        final int POSITION_1min = 4;
        long millisInFuture = 3000;

        switch (settingsPos) {

            case POSITION_TOP:
                millisInFuture = 3000;
                break;
            case POSITION_CENTER:
                millisInFuture = 10000;
                break;
            case POSITION_BOTTOM:
                millisInFuture = 20000;
                break;
            case POSITION_10sec:
                millisInFuture = 20 * 3000;
                break;
            case POSITION_1min:
                millisInFuture = 20 * 3000;
                break;

        }

        // Ticks every 3.5 s, and each tick shows a fresh LENGTH_LONG toast, so the label stays up
        // for about the chosen time.
        return new CountDownTimerToast(millisInFuture, 3500, phone, s, context).start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final String PREFS_NAME = "phone_codes";
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Defaults to true. Only the first matching broadcast of the application registers a
        // listener, which keeps this receiver's state across calls until an outgoing call
        // replaces it.
        if (settings.getBoolean("SETTINGS_SHOW_INFO", true) && listening != context.getApplicationContext()) {
            listening = context.getApplicationContext();
            TelephonyManager telephony = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The listener is an inner class, so it reads and writes this receiver's fields and
            // calls its checkNumber with the broadcast's context.
            CustomPhoneStateListener customPhoneListener = new CustomPhoneStateListener(context);
            telephony.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            listener = customPhoneListener;
        }
    }


    /**
     * Tries the database cache, then the disk search. A disk hit is written back to the cache with
     * the current time, updating the existing row for that number or creating a new one. On
     * NumberFormatException the error is logged and whatever was found before it is returned,
     * otherwise null.
     */
    String searchRegionByPhoneFromCacheAndFile(String phone, Context context) {
        String rez = null;

        try {
            rez = searchRegionByPhoneFromCache(phone, context);

            if (rez == null) {
                DbAdapter dbAdapter = ((PhoneCodesApplication) context.getApplicationContext()).getDbAdapter();

                rez = getSearchRegionDisk(context).searchRegionProviderByPhone(phone, context);

                if (rez != null && dbAdapter != null) {
                    // Only numbers that convert to a long are cached, because the cache is keyed
                    // by that value.
                    Long validPhoneNumberLong = PhoneUtils.validPhoneNumberLong(phone);
                    if (validPhoneNumberLong != null) {
                        Cache cacheByPhone = dbAdapter.getCacheByPhone(validPhoneNumberLong);
                        dbAdapter.createOrUpdate((cacheByPhone == null ? new Cache() : cacheByPhone).setDate_cache(System.currentTimeMillis()).setPhone(validPhoneNumberLong).setProvider(rez));
                    }
                }
            }

        } catch (NumberFormatException e) {
            LogUtils.logPage(context, this.getClass(), "error", "nfe_phoneParse", phone);
        }

        return rez;
    }

    /**
     * Returns null when there is no adapter or no cache row. A spam entry with a positive type
     * takes priority over the cached complaint. For example, type 2 with name "X" gives "#" +
     * complaints[2], a newline, "X", a newline and then the provider. Type 8 uses the prefix "# "
     * instead of an array entry.
     */
    private String searchRegionByPhoneFromCache(String phone, Context context) {
        DbAdapter dbAdapter = ((PhoneCodesApplication) context.getApplicationContext()).getDbAdapter();

        if (dbAdapter != null) {
            Cache cacheByPhone = dbAdapter.getCacheByPhone(PhoneUtils.validPhoneNumberLong(phone));
            if (cacheByPhone != null) {
                String provider = cacheByPhone.getProvider();
                Spam spamByPhone = dbAdapter.getSpamByPhone(phone);
                if (spamByPhone != null && spamByPhone.getType() > 0) {
                    String complaint = "";
                    if (spamByPhone.getType() == 8) {
                        complaint = "# ";
                    } else {
                        String[] complaints = context.getResources().getStringArray(R.array.complaints);
                        complaint = "#" + complaints[spamByPhone.getType()] + '\n';
                    }
                    if (spamByPhone.getName().length() > 0) {
                        complaint += spamByPhone.getName() + '\n';
                    }
                    return complaint + provider;
                } else if (cacheByPhone.getComplaint() != null) {
                    String complaint = cacheByPhone.getComplaint();
                    // A cached complaint string is parsed to an index into the complaints array.
                    // Only a positive index below the array length adds a prefix; otherwise the
                    // plain provider is returned.
                    try {
                        int serverComplaint = PhoneUtils.parseComplain(complaint);
                        if (serverComplaint > 0) {
                            String[] complaints = context.getResources().getStringArray(R.array.complaints);
                            if (serverComplaint < complaints.length) {
                                complaint = "#" + complaints[serverComplaint] + '\n';
                                return complaint + provider;
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.logPage(context, this.getClass(), "error", "erroronshowComplaint PhoneStateBroadcastReceiver", "complaint " + complaint + ", " + e.getMessage());
                    }

                }
                return provider;
            }
        }
        return null;
    }

    private SearchRegionDisk getSearchRegionDisk(Context context) {
        if (this.searchRegionDisk == null) {
            // Uses the external cache directory, or the internal one when external storage is
            // unavailable and getExternalCacheDir returns null.
            this.searchRegionDisk = new SearchRegionDisk(getLocalCacheDir(context));
        }
        return this.searchRegionDisk;
    }

    private File getLocalCacheDir(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();

        }
        return cacheDir;
    }

    protected void showNotify(String s, Context context) {
        // The text is used as both title and body. Because the ID is fixed, each new notification
        // replaces the previous one.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setColor(context.getResources().getColor(com.google.android.material.R.color.design_default_color_primary))
                .setContentTitle(s).setContentText(s)
                .setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_HIGH);

        Notification n = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(123 /* ID of notification */, n);
    }

    class CountDownTimerToast extends CountDownTimer {
        Toast mToastToShow;
        String phone, providerFirstRequest;
        /**
         * Gravity choice for each toast, read from SETTINGS_SHOW_POSITION (default 2, bottom), not
         * from the duration setting.
         */
        int position = 2;
        Context context;

        public CountDownTimerToast(long millisInFuture, long countDownInterval, String phone, String providerFirstRequest, Context context) {
            super(millisInFuture, countDownInterval);
            this.phone = phone;
            this.providerFirstRequest = providerFirstRequest;
            this.context = context;
            final String PREFS_NAME = "phone_codes";
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                this.position = settings.getInt("SETTINGS_SHOW_POSITION", 2);
            }
            // Shows the first toast at once, before start() is called on the timer.
            this.onTick(0);

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // get the latest provider
            String provider = searchRegionByPhoneFromCache(phone, context);
            if (provider == null)
                provider = providerFirstRequest;
            mToastToShow = Toast.makeText(context, provider, Toast.LENGTH_LONG);
            toastPosition(position, mToastToShow);
            mToastToShow.show();
        }

        @Override
        public void onFinish() {
            // Hides the last toast when the timer ends.
            mToastToShow.cancel();
        }
    }

    class CustomPhoneStateListener extends PhoneStateListener {
        Context context;

        public CustomPhoneStateListener(Context context) {
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // After an OFFHOOK match, prev_state is IDLE, so the RINGING check below
                    // cannot match too. At most one end-of-call call happens per IDLE event.
                    if (prev_state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        prev_state = state;

                        checkNumber("", context);
                    }
                    if (prev_state == TelephonyManager.CALL_STATE_RINGING) {
                        prev_state = state;
                        checkNumber("", context);

                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Going off-hook only records the state, so the label stays until the call
                    // returns to IDLE.
                    prev_state = state;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    prev_state = state;
                    // The raw number is validated and normalized before lookup, so repeated events
                    // compare the same form.
                    String s = PhoneUtils.normalizePhone(PhoneUtils.validPhoneNumber(incomingNumber), this.context);
                    checkNumber(s, context);
                    break;

            }
        }
    }

    // Set the alarm here.
    private static final String TAG = "phone_codes";

    private static void log(String s) {
        Log.i(TAG, s);
    }

    public static void sendTimer(Context context) {
        log("send timer " + new Date());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("valnorex.android.phonecodeslib.ALARM_UPDATE");
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this action. cancel then
        // clears a previously set alarm, so only one alarm is pending.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal = Calendar.getInstance();
        // Start 3 minutes from now.
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.MINUTE, 3);
        am.cancel(pi);
        // RTC_WAKEUP fires on wall-clock time and wakes the device if it is asleep.
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
    }
}
