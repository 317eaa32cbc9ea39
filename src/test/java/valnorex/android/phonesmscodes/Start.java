/*
 * Starts MainActivity under Robolectric with native graphics, prints its visible text and saves a
 * PNG of its window. If the numbers.service system property is set, its value is stored in the
 * app's preferences before the start. The main looper is then idled for about two seconds so that
 * posted results reach the screen. collect walks the decor view's tree to gather the text, then
 * the same view is drawn into a bitmap.
 */
package valnorex.android.phonesmscodes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import valnorex.android.phonecodeslib.Constants;

/**
 * The host's part of a start: launches MainActivity under Robolectric, prints the screen's text
 * and writes target/start.png. -Dnumbers.service=URL points the app at a numbers service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String service = System.getProperty("numbers.service", "");
        // An empty or missing property leaves any stored service setting untouched.
        if (service.length() > 0) {
            RuntimeEnvironment.getApplication().getSharedPreferences(Constants.tag, Context.MODE_PRIVATE)
                    .edit().putString(Constants.SETTINGS_NUMBERS_SERVICE, service).commit();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // About 2 s in all: 20 sleeps of 100 ms, each followed by running what was posted to the
        // main looper.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        View root = controller.get().getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("MainActivity shows:\n" + text);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target folder does not exist under the working directory.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/start.png");
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not VISIBLE is skipped along with all its children. Text is gathered
        // depth-first, parent before children, one line per non-empty TextView.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
