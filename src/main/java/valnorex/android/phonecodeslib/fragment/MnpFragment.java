/*
 * Lets the user look up which provider serves a phone number by starting background services, and
 * shows their result text. Three fragment arguments choose the starting state: "ERROR" shows an
 * error for the activity's current number, a missing "PROVIDER" enters input mode and auto-sends a
 * known number, and a present "PROVIDER" shows the result and starts MnpProviderService. The
 * mnpStatus field gates sending: send only starts MnpService in ENTER_PHONE. Any key press in the
 * phone field returns to ENTER_PHONE, and setPhoneResult switches to SHOW_INFO.
 */
package valnorex.android.phonecodeslib.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import valnorex.android.phonecodeslib.BaseActivity;
import valnorex.android.phonecodeslib.service.MnpProviderService;
import valnorex.android.phonecodeslib.service.MnpService;
import valnorex.android.phonecodeslib.utils.PhoneUtils;
import valnorex.android.phonesmscodes.R;

import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MnpFragment extends Fragment {

    /**
     * Shared media types for JSON and form-encoded request bodies, both in UTF-8.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8");
    EditText editTextPhone = null;
    EditText editCode = null;
    TextView resulttextView = null;
    Button buttonSend = null;
    ImageView imageView = null;
    String cookie = null;
    /**
     * Null until setStatus is first called, and send does nothing while it is null.
     */
    MnpStatus mnpStatus = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_mnp, container, false);

        getActivity().getSharedPreferences("phone_codes", Context.MODE_PRIVATE);

        imageView = (ImageView) rootView.findViewById(R.id.imageView);

        resulttextView = (TextView) rootView.findViewById(R.id.resulttextView);
        editTextPhone = (EditText) rootView.findViewById(R.id.phoneEditText);
        editTextPhone.setText("");
        // Fires for every key event, down and up. Returning false lets the EditText still handle
        // the key, so typing works while the status is reset and the old result is cleared.
        editTextPhone.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                setStatus(MnpStatus.ENTER_PHONE);
                resulttextView.setText("");
                return false;
            }
        });


        editCode = (EditText) rootView.findViewById(R.id.editCode);
        editCode.setText("");
        editCode.setEnabled(false);
        buttonSend = (Button) rootView.findViewById(R.id.buttonSend);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // Both values stay null when the fragment was created without an arguments bundle.
        String error = null;
        if (getArguments() != null) {
            error = getArguments().getString("ERROR");
        }
        String phone_result = null;
        if (getArguments() != null) {
            phone_result = getArguments().getString("PROVIDER");
        }
        // An error takes precedence over any provider result in the same bundle.
        if (error != null) {
            editTextPhone.setText(((BaseActivity) getActivity()).getPhoneNumber());
            resulttextView.setText(error);
        } else if (phone_result == null) {
            // The status must be ENTER_PHONE before the automatic send below, because send ignores
            // every other state.
            setStatus(MnpStatus.ENTER_PHONE);
            if (((BaseActivity) getActivity()).getPhoneNumber() != null
                    && ((BaseActivity) getActivity()).getPhoneNumber().length() > 0) {
                editTextPhone.setText(((BaseActivity) getActivity()).getPhoneNumber());
                resulttextView.setText("Загружаем данные...1%");

                send();
            }
        } else {
            // With a result present, the result is shown first and then handed to
            // MnpProviderService together with the "UI" marker.
            String providerid = null;
            if (getArguments() != null) {
                providerid = getArguments().getString("providername");
            }
            setPhoneResult(providerid, phone_result);

            Intent intentMnpProvider = new Intent(getActivity(), MnpProviderService.class);
            intentMnpProvider.putExtra("providername", providerid);
            intentMnpProvider.putExtra("PROVIDER", phone_result);
            intentMnpProvider.putExtra("UI", "UI");
            getActivity().startService(intentMnpProvider);

            // This overwrites the result text that setPhoneResult has just written.
            resulttextView.setText("Загружаем данные...80%");
        }

        return rootView;
    }

    /**
     * The value "mnp_not_found" delegates to the activity's openWebZniis with the phone id. A null
     * or blank result changes nothing. Any other result shows the number and text, hides the image
     * and code field, and moves to SHOW_INFO, so a later send is ignored until a key press resets
     * the status.
     */
    public void setPhoneResult(String phoneid, String phone_result) {
        if ("mnp_not_found".equals(phone_result)) {
            ((BaseActivity) getActivity()).openWebZniis(phoneid);
        } else if (phone_result != null && phone_result.trim().length() > 0) {
            setStatus(MnpStatus.SHOW_INFO);
            editTextPhone.setText(phoneid);
            resulttextView.setText(phone_result);
            resulttextView.requestFocus();
            imageView.setVisibility(View.GONE);
            editCode.setVisibility(View.GONE);
        }

    }

    private void setStatus(MnpStatus mnpStatus) {
        this.mnpStatus = mnpStatus;
    }

    /**
     * The number is validated, then normalized against the activity, and passed to MnpService as
     * both "providername" and "UI".
     */
    private void send() {

        if (MnpStatus.ENTER_PHONE.equals(mnpStatus)) {
            String phone = PhoneUtils.normalizePhone(PhoneUtils.validPhoneNumber(editTextPhone.getText().toString()), getActivity());
            Intent intentMnp = new Intent(getActivity(), MnpService.class);
            intentMnp.putExtra("providername", phone);
            intentMnp.putExtra("UI", phone);
            getActivity().startService(intentMnp);
        }
    }

    /**
     * Expects {"response":{"msisdn":..,"geocode":{"value":..},"mnc":{"value":..}}}. For example,
     * geocode "North" and mnc "Op" give "North Op". getJSONObject and getString throw
     * JSONException when a key is missing, and the exception propagates to the caller.
     */
    private String parseJsonTele2(String phone_result) throws JSONException {
        JSONObject jsonobject = new JSONObject(new JSONTokener(phone_result));
        JSONObject json = jsonobject.getJSONObject("response");
        String result = null;
        String region = null;
        if (json != null) {
            // The value is discarded; the call only makes a missing "msisdn" throw.
            json.getString("msisdn");
            JSONObject geocode = json.getJSONObject("geocode");
            if (geocode != null) {
                region = geocode.getString("value");
            }
            JSONObject mnc = json.getJSONObject("mnc");
            if (geocode != null) {
                result = mnc.getString("value");
            }
        }
        // If either part is missing, the method returns an empty string rather than null.
        if (region != null && result != null) {
            result = region + " " + result;
        } else {
            result = "";
        }

        return result;
    }


    /**
     * ENTER_PHONE allows send to start a lookup; SHOW_INFO blocks it while a result is on screen.
     */
    enum MnpStatus {
        ENTER_PHONE,
        SHOW_INFO
    }
}
