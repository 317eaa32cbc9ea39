package valnorex.android.phonecodeslib.service;

import android.content.Intent;

import valnorex.android.phonecodeslib.Constants;
import valnorex.android.phonecodeslib.SearchRegionDisk;
import valnorex.android.phonecodeslib.dao.DbAdapter;
import valnorex.android.phonecodeslib.model.Cache;
import valnorex.android.phonecodeslib.utils.PhoneUtils;
import valnorex.android.phonecodeslib.utils.StringUtils;

/**
 * Caches the operator found by the MNP check, after the number's region, and tells the screens.
 */
public class MnpProviderService extends BaseService {

    public MnpProviderService() {
        super("MnpProviderService");
    }

    /**
     * The text is "region operator", or the operator alone when the tables know no region. It
     * becomes the cache row's provider with date_cache and date_mnp set to now, and is broadcast
     * as PROVIDER without UI.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String phone = intent == null ? null : intent.getStringExtra(Constants.PROVIDERNAME);
        String operator = intent == null ? null : intent.getStringExtra(Constants.PROVIDER);
        if (phone == null || Constants.PHONES_MNP_NOT_FOUND.equals(operator)) {
            return;
        }
        // as WebZniisFragment reads the registry's names: quotes become spaces
        String provider = PhoneUtils.fixProvider(operator == null ? null : StringUtils.removeDoubleSpace(operator));
        if (provider == null || provider.length() == 0) {
            return;
        }
        String region = new SearchRegionDisk(getCacheDir()).searchRegionByPhone(phone, this);
        String text = region == null || region.trim().length() == 0 ? provider : region.trim() + " " + provider;

        DbAdapter dbAdapter = getDbAdapter();
        Long phoneLong = PhoneUtils.validPhoneNumberLong(phone);
        if (dbAdapter != null && phoneLong != null) {
            Cache cache = dbAdapter.getCacheByPhone(phoneLong);
            long now = System.currentTimeMillis();
            dbAdapter.createOrUpdate((cache == null ? new Cache() : cache).setPhone(phoneLong).setProvider(text).setDate_cache(now).setDate_mnp(now));
        }
        sendBroadcast(newUpdateIntent(phone).putExtra(Constants.PROVIDER, text));
    }
}
