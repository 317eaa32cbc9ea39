package valnorex.android.phonecodeslib.service;

import android.content.Intent;

import valnorex.android.phonecodeslib.Constants;
import valnorex.android.phonecodeslib.utils.LogUtils;
import valnorex.android.phonecodeslib.utils.PhoneUtils;

import okhttp3.Response;

/**
 * Asks the numbers service which operator a (possibly ported) number belongs to now.
 */
public class MnpService extends BaseService {

    public MnpService() {
        super("MnpService");
    }

    /**
     * Broadcasts providername with PROVIDER (the operator, or PHONES_MNP_NOT_FOUND on 404) or with
     * ERROR, plus UI when the request came from the screen. Without UI a found operator also goes
     * to MnpProviderService, which caches it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String phone = intent == null ? null : intent.getStringExtra(Constants.PROVIDERNAME);
        if (phone == null || phone.length() == 0) {
            return;
        }
        boolean ui = intent.hasExtra(Constants.UI);
        Intent update = newUpdateIntent(phone);
        if (ui) {
            update.putExtra(Constants.UI, intent.getStringExtra(Constants.UI));
        }
        String provider = null;
        try (Response response = getByPhone("/mnp", phone)) {
            if (response.code() == 200) {
                provider = response.body().string().trim();
                if (provider.length() == 0) {
                    provider = Constants.PHONES_MNP_NOT_FOUND;
                }
                update.putExtra(Constants.PROVIDER, provider);
            } else if (response.code() == 404) {
                update.putExtra(Constants.PROVIDER, Constants.PHONES_MNP_NOT_FOUND);
            } else {
                update.putExtra(Constants.ERROR, "Ошибка сервера: код " + response.code());
            }
            LogUtils.logPage(this, getClass(), LogUtils.CATEGORY_CHECK, "mnp_service_" + response.code(), PhoneUtils.hidePhone(phone));
        } catch (Exception e) {
            update.putExtra(Constants.ERROR, "Ошибка сети: " + e.getMessage());
            LogUtils.logPage(this, getClass(), LogUtils.CATEGORY_CHECK, "mnp_service_error", e.getMessage());
        }
        sendBroadcast(update);

        if (!ui && provider != null && !Constants.PHONES_MNP_NOT_FOUND.equals(provider)) {
            Intent save = new Intent(this, MnpProviderService.class);
            save.putExtra(Constants.PROVIDERNAME, phone);
            save.putExtra(Constants.PROVIDER, provider);
            startService(save);
        }
    }
}
