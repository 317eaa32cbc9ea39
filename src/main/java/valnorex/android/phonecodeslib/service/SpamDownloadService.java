package valnorex.android.phonecodeslib.service;

import android.content.Intent;

import valnorex.android.phonecodeslib.Constants;
import valnorex.android.phonecodeslib.SearchRegionDisk;
import valnorex.android.phonecodeslib.dao.DbAdapter;
import valnorex.android.phonecodeslib.model.Cache;
import valnorex.android.phonecodeslib.utils.LogUtils;
import valnorex.android.phonecodeslib.utils.PhoneUtils;

import okhttp3.Response;

/**
 * Downloads everyone's complaints about a number ("type:count" lines) into its cache row.
 */
public class SpamDownloadService extends BaseService {

    public SpamDownloadService() {
        super("SpamDownloadService");
    }

    /**
     * On 200 saves the body as the complaint with date_complaint now, then broadcasts providername
     * only. A number without a cache row gets one with its text from the tables ("" if none).
     * Failures are logged and broadcast nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String phone = intent == null ? null : intent.getStringExtra(Constants.PROVIDERNAME);
        Long phoneLong = PhoneUtils.validPhoneNumberLong(phone);
        DbAdapter dbAdapter = getDbAdapter();
        if (phoneLong == null || dbAdapter == null) {
            return;
        }
        try (Response response = getByPhone("/spam", phone)) {
            if (response.code() != 200) {
                LogUtils.logPage(this, getClass(), LogUtils.CATEGORY_ERROR, "spam_download_error_network", "response.code " + response.code());
                return;
            }
            String complaint = response.body().string();
            Cache cache = dbAdapter.getCacheByPhone(phoneLong);
            if (cache == null) {
                // A new row holds the number's text, as every cache row does: callers show it.
                String text = new SearchRegionDisk(getCacheDir()).searchRegionProviderByPhone(phone, this);
                cache = new Cache().setPhone(phoneLong).setDate_cache(System.currentTimeMillis()).setProvider(text == null ? "" : text);
            }
            dbAdapter.createOrUpdate(cache.setComplaint(complaint).setDate_complaint(System.currentTimeMillis()));
        } catch (Exception e) {
            LogUtils.logPage(this, getClass(), LogUtils.CATEGORY_ERROR, "spam_download_error_network", e.getMessage());
            return;
        }
        sendBroadcast(newUpdateIntent(phone));
    }
}
