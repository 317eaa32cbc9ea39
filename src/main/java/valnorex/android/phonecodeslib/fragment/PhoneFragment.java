/*
 * A BothFragment variant for calls, not SMS: isSms returns false, and provider ids passed in are
 * ignored.
 */
package valnorex.android.phonecodeslib.fragment;

public class PhoneFragment extends BothFragment {


    @Override
    protected boolean isSms() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void setProviderId(String providerIds) {
    }
}
