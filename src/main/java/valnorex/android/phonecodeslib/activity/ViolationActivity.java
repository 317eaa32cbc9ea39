/*
 * Asks a yes/no question and stores the answer as the SETTINGS_BACKGROUND_DOWNLOADER boolean in
 * the private "phone_codes" preferences, then closes. clickYes and clickNo take a View, so they
 * can serve as layout onClick handlers.
 */
package valnorex.android.phonecodeslib.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import valnorex.android.phonesmscodes.R;

public class ViolationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_violation);
    }

    public void clickYes(View view) {
        saveValue(true);
        finish();
    }

    public void clickNo(View view) {
        saveValue(false);
        finish();
    }

    private void saveValue(boolean value) {
        SharedPreferences sharedPreferences = getSharedPreferences("phone_codes", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // commit writes synchronously, so the value is stored before finish runs.
            editor.putBoolean("SETTINGS_BACKGROUND_DOWNLOADER", value).commit();
        }
    }

}
