/*
 * Lets the user edit the values kept in the private "phone_codes" SharedPreferences and preview
 * the floating button those values style. onCreateView binds each control to one key and writes it
 * back with commit() whenever the control changes. Color, size and style changes then call
 * updateButton, which restyles the in-page sample button from the stored values. CountryTask loads
 * the country list off the UI thread into the shared countries field before onPostExecute gives
 * the spinner its adapter. Tapping the sample button opens a draggable system overlay kept in
 * fields; onTouch moves it and saves its position, and removeOverlay, also run from onDestroy,
 * takes it down.
 */
package valnorex.android.phonecodeslib.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import valnorex.android.phonecodeslib.Constants;
import valnorex.android.phonecodeslib.adapter.TextBackSpinnerAdapter;
import valnorex.android.phonecodeslib.adapter.TextColorSpinnerAdapter;
import valnorex.android.phonecodeslib.model.ColorItem;
import valnorex.android.phonecodeslib.model.Country;
import valnorex.android.phonecodeslib.utils.LogUtils;
import valnorex.android.phonecodeslib.utils.PhoneUtils;
import valnorex.android.phonesmscodes.R;

/**
 * The fragment is its own touch listener so that dragging the overlay button can reach the window
 * manager and position fields declared further down.
 */
public class SettingsFragment extends Fragment implements View.OnTouchListener {
    View rootView;
    Button buttonClick;
    CheckBox checkboxBackgroundDownload;
    /**
     * Written by CountryTask on a background thread and read by the country spinner's listener; it
     * stays null until the task has run, so readers must check it.
     */
    List<Country> countries=null;
    Spinner spinnerCountry=null;
    CheckBox settingsTranslucent=null;
    /**
     * Both color lists are index-aligned with their spinners, so a selected position maps straight
     * back to a ColorItem and its ARGB value.
     */
    List<ColorItem> colorBackItems=new ArrayList<>();
    List<ColorItem> colorItems=new ArrayList<>();
    float buttonClickTextSize=20;
    private RadioButton radioButton7;
    private RadioButton radioButton2;

    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootView = inflater.inflate(R.layout.activity_settings, container, false);
        View view=rootView;

        // Declared final so the anonymous listeners below can capture it instead of looking the
        // preferences up again.
        final SharedPreferences settings = getActivity().getSharedPreferences("phone_codes", Context.MODE_PRIVATE);
        boolean checked = settings.getBoolean("SETTINGS_SHOW_INFO", true);

        buttonClick=(Button) view.findViewById(R.id.buttonClick);
        buttonClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showButtonNotify();
            }
        });

        Spinner spinnerLong=(Spinner) view.findViewById(R.id.spinnerLong);
        // The stored value is a spinner index, not a meaning, so reordering the spinner's entries
        // changes what saved values select.
        spinnerLong.setSelection(settings.getInt("SETTINGS_LONG_POSITION_2", Constants.SETTINGS_LONG_POSITION_DEFAULT));
        spinnerLong.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position,
                                       long id) {
                SharedPreferences settings = getActivity().getSharedPreferences("phone_codes", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("SETTINGS_LONG_POSITION_2", position);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner spinnerShow=(Spinner) view.findViewById(R.id.spinnerShow);
        // Falls back to position 2 when nothing has been saved.
        spinnerShow.setSelection(settings.getInt("SETTINGS_SHOW_POSITION", 2));
        spinnerShow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position,
                                       long id) {
                SharedPreferences settings = getActivity().getSharedPreferences("phone_codes", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("SETTINGS_SHOW_POSITION", position);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        CheckBox checkboxShowInfo=(CheckBox) view.findViewById(R.id.checkboxShowInfo);
        checkboxShowInfo.setChecked(checked);
        checkboxShowInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                SharedPreferences settings = getActivity().getSharedPreferences("phone_codes", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("SETTINGS_SHOW_INFO", checked);
                editor.commit();
            }
        });

        // Its checked state is not set here; onStart restores it from the stored value.
        checkboxBackgroundDownload=(CheckBox) view.findViewById(R.id.checkboxBackgroundDownload);
        checkboxBackgroundDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                SharedPreferences settings = getActivity().getSharedPreferences("phone_codes", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("SETTINGS_BACKGROUND_DOWNLOADER", checked);
                editor.commit();
            }
        });

        spinnerCountry=(Spinner) view.findViewById(R.id.spinnerCountry);
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // countries is null until CountryTask has run, and the position must fall inside
                // the list before it is read.
                if ((countries!=null) && (countries.size()> position))
                    PhoneUtils.saveCountrySettings(countries.get(position), getActivity());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // doInBackground runs off the UI thread; onPostExecute runs on the UI thread and sets the
        // adapter, so the country spinner is empty until then.
        CountryTask countryTask=new CountryTask();
        countryTask.execute();


        // onCreateView can run again on the same fragment instance when its view is rebuilt;
        // clearing first keeps the items from doubling.
        colorItems.clear();
        colorItems.add(new ColorItem().setColor(Constants.COLOR_WHITE).setColorName("White"));
        colorItems.add(new ColorItem().setColor(Constants.COLOR_BLACK).setColorName("Black"));

        Spinner spinnerTextColor=(Spinner) view.findViewById(R.id.spinnerTextColor);
        ArrayAdapter<ColorItem> spinnerArrayAdapter = new TextColorSpinnerAdapter(getActivity(), R.layout.simple_spinner_item, android.R.id.text1, colorItems);
        spinnerTextColor.setAdapter(spinnerArrayAdapter);
        // The stored value is an ARGB color, mapped back to a position by setColorSelection; an
        // unknown color leaves the spinner at its current position.
        setColorSelection(spinnerTextColor, colorItems, settings.getInt("SETTINGS_SHOW_COLOR",
                    Constants.COLOR_WHITE));

        spinnerTextColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Unlike text size, the color itself is saved, not the position, so the value
                // stays valid if the list order changes.
                settings.edit().putInt("SETTINGS_SHOW_COLOR", colorItems.get(position).getColor()).commit();
                updateButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner spinnerTextSize=(Spinner) view.findViewById(R.id.spinnerTextSize);
        // The text size is saved as a spinner position; updateButton turns it into sp.
        spinnerTextSize.setSelection(settings.getInt("SETTINGS_TEXT_SIZE", Constants.SETTINGS_TEXT_DEFAULT));

        buttonClickTextSize=buttonClick.getTextSize();
        spinnerTextSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                settings.edit().putInt("SETTINGS_TEXT_SIZE", position).commit();
                updateButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Cleared for the same reason as colorItems, so a rebuilt view does not duplicate entries.
        colorBackItems.clear();
        colorBackItems.add(new ColorItem().setColor(Constants.COLOR_RED).setColorName("Red"));
        colorBackItems.add(new ColorItem().setColor(Constants.COLOR_BLACK).setColorName("Black"));
        colorBackItems.add(new ColorItem().setColor(Constants.COLOR_WHITE).setColorName("White"));

        Spinner spinnerTextBack=(Spinner) view.findViewById(R.id.spinnerTextBack);
        ArrayAdapter<ColorItem> spinnerArrayAdapterBack = new TextBackSpinnerAdapter(getActivity(), R.layout.simple_spinner_item, android.R.id.text1, colorBackItems);
        spinnerTextBack.setAdapter(spinnerArrayAdapterBack);
        setColorSelection(spinnerTextBack, colorBackItems, settings.getInt("SETTINGS_SHOW_BACKGROUND",
                Constants.COLOR_RED));

        spinnerTextBack.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                settings.edit().putInt("SETTINGS_SHOW_BACKGROUND", colorBackItems.get(position).getColor()).commit();
                updateButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        settingsTranslucent=(CheckBox) view.findViewById(R.id.checkboxTranslucent);
        settingsTranslucent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only read when the overlay window is created, where it picks a translucent or
                // opaque pixel format.
                settings.edit().putBoolean("SETTINGS_TRANSLUCENT", isChecked).commit();
            }
        });

        String versionApp="0";
        try {
            versionApp=this.getApplicationVersion(getActivity());
            TextView textView=(TextView) view.findViewById(R.id.versionTextView);
            textView.setText(versionApp);
        } catch (PackageManager.NameNotFoundException e) {
            TextView textView=(TextView) view.findViewById(R.id.versionTextView);
            textView.setText("0");
        }

        radioButton2 = (RadioButton) view.findViewById(R.id.radioButton2);
        radioButton7 = (RadioButton) view.findViewById(R.id.radioButton7);
        // Each radio click handler saves its style (2 or 7) and unchecks the other button by hand,
        // so only one looks selected.
        radioButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.edit().putInt("SETTINGS_SHOW_STYLE", 2).commit();
                radioButton7.setChecked(false);
                updateButton();
            }
        });

        radioButton7.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                settings.edit().putInt("SETTINGS_SHOW_STYLE", 7).commit();
                radioButton2.setChecked(false);
                updateButton();
            }
        });

        // Any stored style other than 7, including the default path, shows style 2 as selected.
        if (settings.getInt("SETTINGS_SHOW_STYLE", Constants.SETTINGS_SHOW_STYLE_default)==7){
            radioButton2.setChecked(false);
            radioButton7.setChecked(true);
        } else {
            radioButton2.setChecked(true);
            radioButton7.setChecked(false);
        }

        // Brings the sample button in line with the stored values before the view is returned.
        updateButton();
        return rootView;
    }

    @Override
    public void onStart(){
        super.onStart();

        SharedPreferences settings = getActivity().getSharedPreferences("phone_codes", Context.MODE_PRIVATE);
        boolean background=settings.getBoolean("SETTINGS_BACKGROUND_DOWNLOADER", false);
        checkboxBackgroundDownload.setChecked(background);
        boolean checked=settings.getBoolean("SETTINGS_TRANSLUCENT", false);
        settingsTranslucent.setChecked(checked);
    }

    class CountryTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays -1 when no country name matches, and onPostExecute then leaves the spinner's
         * selection alone.
         */
        private int index=-1;

        protected Void doInBackground(Void... arg0) {
            // The fragment may already be detached when this runs, in which case nothing is
            // loaded.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                countries = PhoneUtils.getCountries(activity);
                try {
                    if ((countries != null) && (countries.size() > 0)) {
                        SharedPreferences settings = getActivity().getSharedPreferences("phone_codes", Context.MODE_PRIVATE);
                        String countryName = settings.getString("SETTINGS_COUNTRY_NAME",
                                "");

                        for (Country item : countries) {
                            if (item.getName().equals(countryName)) {
                                // Takes the index of the first country whose name equals the
                                // stored one; break stops at that first match.
                                index = countries.indexOf(item);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while matching is only logged; index then keeps whatever value
                    // it had.
                    LogUtils.logPage(getActivity(), getClass(), "error", "CountryTask", " "+e.getMessage());
                }
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // Runs on the UI thread, so the spinner can be touched here; the activity check
                // covers a fragment detached while loading.
                ArrayAdapter<Country> spinnerArrayAdapter = new ArrayAdapter<Country>(activity, R.layout.simple_spinner_item, countries);
                spinnerCountry.setAdapter(spinnerArrayAdapter);
                if (index > -1)
                    spinnerCountry.setSelection(index);
            }
        }
    }

    /**
     * Selects the first entry whose ARGB value equals color. With no match, the spinner keeps its
     * current selection.
     */
    private void setColorSelection(Spinner spinner, List<ColorItem> items, int color) {
        // Counts positions alongside the loop so the matching entry's index can be passed to
        // setSelection.
        int pos=0;
        for(ColorItem item:items){
            if (color==item.getColor()) {
                spinner.setSelection(pos);
                break;
            }
            pos++;
        }
    }

    protected PackageInfo getApplicationPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        // Looks up this app's own package; getApplicationVersion reads versionName from the
        // result.
        return packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    }

    protected String getApplicationVersion(Context context) throws PackageManager.NameNotFoundException {
        return getApplicationPackageInfo(context).versionName;
    }
    
    /**
     * Reads the committed preferences rather than the controls, so it shows whatever the listeners
     * just saved.
     */
    private void updateButton(){
        final SharedPreferences settings = getActivity().getSharedPreferences("phone_codes", Context.MODE_PRIVATE);
        buttonClick.setTextColor(settings.getInt("SETTINGS_SHOW_COLOR", Constants.COLOR_WHITE));
        buttonClick.setBackgroundColor(settings.getInt("SETTINGS_SHOW_BACKGROUND", Constants.COLOR_RED));
        // A stored position p gives p * 2 + SETTINGS_TEXT_NORMAL sp; for example position 3 is 6
        // sp above the normal size.
        buttonClick.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getInt("SETTINGS_TEXT_SIZE", Constants.SETTINGS_TEXT_DEFAULT) * 2 + Constants.SETTINGS_TEXT_NORMAL);

        // Enables the controls of the chosen style's section and disables the other; any value but
        // 7 counts as style 2.
        if (settings.getInt("SETTINGS_SHOW_STYLE", Constants.SETTINGS_SHOW_STYLE_default)==7) {
            disableEnableControls(true, (LinearLayout) rootView.findViewById(R.id.view7));
            disableEnableControls(false, (LinearLayout) rootView.findViewById(R.id.view2));
        } else {
            disableEnableControls(false, (LinearLayout) rootView.findViewById(R.id.view7));
            disableEnableControls(true, (LinearLayout) rootView.findViewById(R.id.view2));
        }
    }

    /**
     * Recurses into nested groups so every descendant, not only direct children, is enabled or
     * disabled.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup) {
                disableEnableControls(enable, (ViewGroup) child);
            }
        }
    }

    /**
     * Overlay state: wm and overlayedButton are set in showButtonNotify, and a null
     * overlayedButton means no overlay is shown.
     */
    private WindowManager wm;
    private Button overlayedButton;
    /**
     * Offset from the finger to the button's top-left corner, taken on ACTION_DOWN and added to
     * later finger positions.
     */
    private float offsetX;
    private float offsetY;
    private int originalXPos;
    private int originalYPos;
    /**
     * Set once a drag has moved the window; it tells a drag apart from a tap when the finger
     * lifts.
     */
    private boolean moving;

    private void showButtonNotify() {
        // A second tap replaces the overlay still shown, so no window is left that nothing can
        // close.
        removeOverlay();
        wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        final SharedPreferences settings = getActivity().getSharedPreferences("phone_codes", Context.MODE_PRIVATE);
        overlayedButton = new Button(getActivity());
        overlayedButton.setText("Provider\nRegion");
        overlayedButton.setTextColor(settings.getInt("SETTINGS_SHOW_COLOR", Constants.COLOR_WHITE));
        overlayedButton.setBackgroundColor(settings.getInt("SETTINGS_SHOW_BACKGROUND", Constants.COLOR_RED));


        // onTouch returns false for a tap, so the click listener still fires and closes the
        // overlay; after a drag it consumes the release instead.
        overlayedButton.setOnTouchListener(this);
        overlayedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeOverlay();
            }
        });

        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        int width = WindowManager.LayoutParams.WRAP_CONTENT;

        // FLAG_LAYOUT_IN_SCREEN lets the window be placed in screen coordinates, which matches the
        // saved x and y.
        final int ADD_FLAGS = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        final int TYPE;
        // From Android O, apps must use TYPE_APPLICATION_OVERLAY for such windows; older versions
        // use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            TYPE = WindowManager.LayoutParams.TYPE_PHONE;
        }

        boolean checked=settings.getBoolean("SETTINGS_TRANSLUCENT", false);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, TYPE, ADD_FLAGS, checked?
                PixelFormat.TRANSLUCENT: PixelFormat.OPAQUE);
        // With top-left gravity, params.x and params.y are offsets from the screen's top-left
        // corner.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // These come from the last drag, saved by onTouch on release, and default to 10 pixels.
        params.x = settings.getInt("SETTINGS_SHOW_POSITION_X", 10);
        params.y = settings.getInt("SETTINGS_SHOW_POSITION_Y", 10);
        try {
            // Throws without the "display over other apps" permission.
            wm.addView(overlayedButton, params);
        } catch (RuntimeException e) {
            // Nulling the button keeps removeOverlay from removing a view that was never added.
            overlayedButton = null;
            LogUtils.logPage(getActivity(), getClass(), LogUtils.CATEGORY_ERROR, "overlay_add_view", e.getMessage());
        }
    }

    private void removeOverlay() {
        if (overlayedButton != null) {
            // The window manager kept from showButtonNotify must remove the view, because it is a
            // system window rather than part of this layout.
            wm.removeView(overlayedButton);
            overlayedButton = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The overlay belongs to the window manager, not to this fragment's views, so it would
        // otherwise stay on screen after the fragment is gone.
        removeOverlay();
    }

    /**
     * Returns false for everything but the release that ends a drag, so a plain tap still reaches
     * onClick.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (overlayedButton == null)  {
            return false;
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float curX = event.getRawX();
            float curY = event.getRawY();


            moving=false;

            int[] topLeftLocationOnScreen = new int[2];
            overlayedButton.getLocationOnScreen(topLeftLocationOnScreen);

            originalXPos = topLeftLocationOnScreen[0];
            originalYPos = topLeftLocationOnScreen[1];


            // For example, a button whose left edge is at 100 touched at x 130 gives offsetX -30.
            offsetX = originalXPos - curX;
            offsetY = originalYPos - curY;

            return false;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int[] topLeftLocationOnScreen = new int[2];

            System.out.println("topLeftY="+topLeftLocationOnScreen[1]);
            System.out.println("originalY="+originalYPos);

            float curX = event.getRawX();
            float curY = event.getRawY();
            WindowManager.LayoutParams    params = (WindowManager.LayoutParams ) overlayedButton.getLayoutParams();

            // Continuing that example, moving the finger to x 180 gives newX 150, so the button
            // keeps its place under the finger.
            int newX = (int) (offsetX + curX);
            int newY = (int) (offsetY + curY);

            // Until a drag has started, moves of under one pixel are ignored so a slightly shaky
            // tap still counts as a click.
            if (Math.abs(newX - originalXPos) < 1 && Math.abs(newY - originalYPos) < 1 && !moving)
                return false;

            params.x = newX - topLeftLocationOnScreen[0];
            params.y = newY - topLeftLocationOnScreen[1];

            // Moves the live overlay window to the new coordinates, then marks the gesture as a
            // drag.
            wm.updateViewLayout(overlayedButton, params);
            moving = true;
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Only a finished drag saves the position; a tap leaves the stored position as it was.
            if (moving) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayedButton.getLayoutParams();
                Activity activity = getActivity();
                if ((activity != null) && (activity.getSharedPreferences("phone_codes",Context.MODE_PRIVATE) != null)) {
                    SharedPreferences.Editor editor = activity.getSharedPreferences("phone_codes", Context.MODE_PRIVATE).edit();
                    editor.putInt("SETTINGS_SHOW_POSITION_X", params.x);
                    editor.putInt("SETTINGS_SHOW_POSITION_Y", params.y);
                    editor.commit();
                }
                // Consuming the release stops the click listener from closing the overlay at the
                // end of a drag.
                return true;
            }
        }
        return false;
    }
}
