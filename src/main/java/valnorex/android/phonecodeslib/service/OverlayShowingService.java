/*
 * Foreground service that draws a button with the caller text over other apps during a call. Each
 * start command posts the notification and then shows, relabels or removes the button, depending
 * on the text it carries. The look and the starting place come from shared preferences, and a drag
 * writes the new place back to the same keys, so the next call opens where the button was left. wm
 * and overlayedButton are the shared state, and overlayedButton is non-null only while the view is
 * attached.
 */
package valnorex.android.phonecodeslib.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.app.NotificationCompat;

import valnorex.android.phonecodeslib.Constants;
import valnorex.android.phonecodeslib.utils.LogUtils;
import valnorex.android.phonesmscodes.R;

/**
 * Shows the text about an incoming call over other apps, in the look and place chosen in the
 * settings, while the call lasts.
 */
public class OverlayShowingService extends Service implements View.OnTouchListener {

    /**
     * Id of the foreground notification; stopForeground(true) removes the same notification.
     */
    private static final int NOTIFICATION_ID = 124;
    private static final String CHANNEL_ID = "overlay";

    private WindowManager wm;
    private Button overlayedButton;
    private float offsetX;
    private float offsetY;
    private int originalXPos;
    private int originalYPos;
    private boolean moving;

    /**
     * Always goes to the foreground first, as startForegroundService requires. An empty
     * "providername" ends the display and the service; another text replaces the shown one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The text to show comes under PROVIDERNAME, and the number becomes the notification's
        // title.
        String text = intent == null ? null : intent.getStringExtra(Constants.PROVIDERNAME);
        String phone = intent == null ? null : intent.getStringExtra(Constants.PHONE);
        // Channels exist only from Android O; creating the channel again on each start keeps the
        // existing one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Определитель номера", NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle(phone).setContentText(text).build());

        if (text == null || text.length() == 0) {
            stop();
        } else if (overlayedButton != null) {
            overlayedButton.setText(text);
        } else {
            showOverlay(text);
        }
        // Not restarted after being killed, so the system never redelivers a stale call with a
        // null intent.
        return START_NOT_STICKY;
    }

    private void showOverlay(String text) {
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        SharedPreferences settings = getSharedPreferences(Constants.tag, Context.MODE_PRIVATE);
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextColor(settings.getInt(Constants.SETTINGS_SHOW_COLOR, Constants.COLOR_WHITE));
        button.setBackgroundColor(settings.getInt(Constants.SETTINGS_SHOW_BACKGROUND, Constants.COLOR_RED));
        // The saved size step counts twice: a setting of 3 gives 6 + SETTINGS_TEXT_NORMAL sp.
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getInt(Constants.SETTINGS_TEXT_SIZE, Constants.SETTINGS_TEXT_DEFAULT) * 2 + Constants.SETTINGS_TEXT_NORMAL);
        // A drag is consumed by onTouch; a plain tap reaches the click listener and closes it.
        button.setOnTouchListener(this);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
            }
        });

        // Apps targeting O and later must use TYPE_APPLICATION_OVERLAY; TYPE_PHONE serves the
        // older releases.
        final int TYPE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            TYPE = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // FLAG_NOT_FOCUSABLE leaves key input with the window below, and FLAG_LAYOUT_IN_SCREEN
        // places x and y in whole-screen coordinates, the same ones onTouch reads.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, TYPE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                settings.getBoolean(Constants.SETTINGS_TRANSLUCENT, Constants.SETTINGS_TRANSLUCENT_default) ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE);
        // Top-left gravity makes x and y offsets from the screen's top-left corner, starting at
        // (10, 10) when nothing is saved.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = settings.getInt(Constants.SETTINGS_SHOW_POSITION_X, 10);
        params.y = settings.getInt(Constants.SETTINGS_SHOW_POSITION_Y, 10);
        try {
            // Throws without the "display over other apps" permission; the notification still shows the text.
            wm.addView(button, params);
            // Set only after addView succeeds, so removeOverlay never removes a view that was
            // never added, and the next start command tries showOverlay again.
            overlayedButton = button;
        } catch (Exception e) {
            LogUtils.logPage(this, getClass(), LogUtils.CATEGORY_ERROR, "overlay_add_view", e.getMessage());
        }
    }

    private void removeOverlay() {
        if (overlayedButton != null) {
            try {
                // A failed removal is logged and the field is cleared anyway.
                wm.removeView(overlayedButton);
            } catch (Exception e) {
                LogUtils.logPage(this, getClass(), LogUtils.CATEGORY_ERROR, "overlay_remove_view", e.getMessage());
            }
            overlayedButton = null;
        }
    }

    private void stop() {
        // The view is removed first, then the notification, then the service; the later onDestroy
        // call to removeOverlay finds a null field and does nothing.
        removeOverlay();
        stopForeground(true);
        stopSelf();
    }

    /**
     * As SettingsFragment.onTouch: ACTION_DOWN records the finger's offset, ACTION_MOVE moves the
     * window, ACTION_UP after a drag saves the place and consumes the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches that arrive after the button was removed are ignored.
        if (overlayedButton == null) {
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            moving = false;
            int[] topLeftLocationOnScreen = new int[2];
            overlayedButton.getLocationOnScreen(topLeftLocationOnScreen);
            originalXPos = topLeftLocationOnScreen[0];
            originalYPos = topLeftLocationOnScreen[1];
            // The offset is the window's screen position minus the finger's: button at (10, 10)
            // and finger at (40, 25) give (-30, -15), so a finger at (100, 200) later puts the
            // window at (70, 185).
            offsetX = originalXPos - event.getRawX();
            offsetY = originalYPos - event.getRawY();
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int newX = (int) (offsetX + event.getRawX());
            int newY = (int) (offsetY + event.getRawY());
            // A move of under one pixel before any drag counts as no move and returns false, so a
            // tap with a tiny jitter still ends as a click.
            if (Math.abs(newX - originalXPos) < 1 && Math.abs(newY - originalYPos) < 1 && !moving) {
                return false;
            }
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayedButton.getLayoutParams();
            params.x = newX;
            params.y = newY;
            wm.updateViewLayout(overlayedButton, params);
            // Once set, even tiny later moves update the window, and the ACTION_UP that follows
            // saves the new place.
            moving = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP && moving) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayedButton.getLayoutParams();
            // commit writes synchronously, into the same keys that showOverlay reads for the next
            // call.
            getSharedPreferences(Constants.tag, Context.MODE_PRIVATE).edit()
                    .putInt(Constants.SETTINGS_SHOW_POSITION_X, params.x)
                    .putInt(Constants.SETTINGS_SHOW_POSITION_Y, params.y).commit();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Also removes the button when the system destroys the service without stop having run.
        removeOverlay();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
