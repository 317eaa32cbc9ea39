/*
 * Uploads spam reports that the local database still holds as unsent. onHandleIntent asks the
 * application's database adapter for those records and sends each one to the server with
 * sendSpamToProxy. A record is rewritten with status 1 only when the server answered 200, so
 * failed reports stay in the unsent set for a later run. The HTTP client, server address and
 * device ID come from inherited helpers, and failures are recorded as analytics events through
 * LogUtils.
 */
package valnorex.android.phonecodeslib.service;

import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;

import valnorex.android.phonecodeslib.PhoneCodesApplication;
import valnorex.android.phonecodeslib.model.Spam;
import valnorex.android.phonecodeslib.utils.LogUtils;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SpamSendService extends BaseService {



    public SpamSendService() {
        super("SpamSendService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        PhoneCodesApplication mApp = (PhoneCodesApplication) this.getApplication();
        // If getApplication returns null, the loop and stopSelf are both skipped.
        if (mApp != null) {
            for (Spam spam : mApp.getDbAdapter().findSpamNotSent()) {
                if (sendSpamToProxy(spam.getPhone(), spam.getType())) {
                    // Keeps the stored name and writes status 1; this line is reached only after a
                    // 200 reply.
                    mApp.getDbAdapter().updateSpam(spam.getPhone(), spam.getType(), spam.getName(), 1);
                }
            }
            stopSelf();
        }
    }

    @Deprecated
    private boolean sendSpamToProxy(String phone, int spamType) {
        try {
            OkHttpClient client = getUnsafeOkHttpClient();

            Request.Builder requestBuilder = new Request.Builder().url(getServerUrl() + "/spam")
                    .header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.87 Safari/537.36");

            FormBody.Builder formBuilder = new FormBody.Builder().add("phone", phone).add("type", String.valueOf(spamType));
            String deviceID = getDeviceID();
            if (deviceID != null) {
                formBuilder.add("user", deviceID);
            }

            // Sent as a form-encoded PUT; the optional user field is present only when a device ID
            // was available.
            Request requestBuild = requestBuilder.put(formBuilder.build()).build();

            Response response = client.newCall(requestBuild).execute();

            // Only exactly 200 counts as delivered. Any other code, such as 204, is logged with
            // the code and the record stays unsent.
            if (response.code() != 200) {
                LogUtils.logPage(this, this.getClass(), LogUtils.CATEGORY_ERROR, "spam_send_error_network", "response.code " + response.code());
                return false;
            }

            return true;
        } catch (IOException ex) {
            LogUtils.logPage(this, this.getClass(), LogUtils.CATEGORY_ERROR, "spam_send_error_network", ex.getMessage());
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
