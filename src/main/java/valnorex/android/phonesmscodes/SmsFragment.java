/*
 * Reuses the combined fragment with isPhone returning false, so BothFragment follows its non-phone
 * branch; MainActivity shows it at position 2.
 */
package valnorex.android.phonesmscodes;

import android.os.Bundle;

import valnorex.android.phonecodeslib.fragment.BothFragment;

/**
 * SmsFragment, part of BothFragment
 * 
 * 
 */
public class SmsFragment extends BothFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected boolean isPhone() {
		return false;
	}
}
