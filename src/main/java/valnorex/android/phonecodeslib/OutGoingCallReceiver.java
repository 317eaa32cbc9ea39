package valnorex.android.phonecodeslib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import valnorex.android.phonecodeslib.utils.PhoneUtils;

public class OutGoingCallReceiver extends PhoneStateBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// SETTINGS_SHOW_INFO defaults to true, so lookup stays on until the user turns it off.
		SharedPreferences settings = context.getSharedPreferences(Constants.tag, Context.MODE_PRIVATE);
		if(settings.getBoolean(Constants.SETTINGS_SHOW_INFO, true)){
			String dialpadNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			// The number is validated before it is normalized. Both steps run before checkNumber
			// sees it.
			dialpadNumber = PhoneUtils.validPhoneNumber(dialpadNumber);
			dialpadNumber = PhoneUtils.normalizePhone(dialpadNumber, context);
			checkNumber(dialpadNumber, context);
			// start listening for PhoneState changes
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Each outgoing call's listener replaces the application's listener, and only while lookup
		// is enabled, so that the call's end reaches this receiver.
		if (listening == context.getApplicationContext())
			tm.listen(listener, PhoneStateListener.LISTEN_NONE);
		listening = context.getApplicationContext();
		tm.listen(listener = new CustomPhoneStateListener(context),
				PhoneStateListener.LISTEN_CALL_STATE);
		}
	    
	}
}
