/*
 * Abstract IntentService base: each subclass handles its intents one at a time on a worker thread
 * and stops when the queue is empty. It gives the subclasses shared helpers for the server
 * address, a GET request by number, the update broadcast and the database. getByPhone combines
 * getServerUrl with a path and builds a new OkHttp client for every request. newUpdateIntent
 * creates the BROADCAST_UPDATE_MNP intent that BaseActivity's receiver handles.
 */
package valnorex.android.phonecodeslib.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import valnorex.android.phonecodeslib.Constants;
import valnorex.android.phonecodeslib.PhoneCodesApplication;
import valnorex.android.phonecodeslib.dao.DbAdapter;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Base of the background services that talk to the numbers service.
 */
public abstract class BaseService extends IntentService {

    /**
     * Used whenever no address is saved or the saved one is empty.
     */
    private static final String SERVER_URL_DEFAULT = "https://numbers-service.example";

    public BaseService(String name) {
        super(name);
    }

    /**
     * Trusts every certificate and every host name: the connection is not authenticated.
     */
    protected OkHttpClient getUnsafeOkHttpClient() {
        try {
            final X509TrustManager trustAll = new X509TrustManager() {
                @SuppressLint("TrustAllX509TrustManager")
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @SuppressLint("TrustAllX509TrustManager")
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    }).build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressLint("HardwareIds")
    protected String getDeviceID() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The saved SETTINGS_NUMBERS_SERVICE address when there is one, else the default.
     */
    protected String getServerUrl() {
        // A missing key and an empty saved value both yield "", so both fall back to the default.
        String url = getSharedPreferences(Constants.tag, Context.MODE_PRIVATE).getString(Constants.SETTINGS_NUMBERS_SERVICE, "");
        return url.length() == 0 ? SERVER_URL_DEFAULT : url;
    }

    /**
     * GET {server}{path}?phone=..., the number URL-encoded. The caller closes the response. A bad
     * saved address throws IllegalArgumentException.
     */
    protected Response getByPhone(String path, String phone) throws IOException {
        HttpUrl url = HttpUrl.get(getServerUrl() + path).newBuilder().addQueryParameter("phone", phone).build();
        return getUnsafeOkHttpClient().newCall(new Request.Builder().url(url).header("User-Agent", Constants.userAgent).build()).execute();
    }

    /**
     * The BROADCAST_UPDATE_MNP intent about this number, delivered to this app only.
     */
    protected Intent newUpdateIntent(String phone) {
        // setPackage limits delivery to receivers inside this app, such as the one BaseActivity
        // registers.
        return new Intent(Constants.BROADCAST_UPDATE_MNP).setPackage(getPackageName()).putExtra(Constants.PROVIDERNAME, phone);
    }

    protected DbAdapter getDbAdapter() {
        PhoneCodesApplication app = (PhoneCodesApplication) getApplication();
        // Returns null when no application object is attached, so callers check the result before
        // using it.
        return app == null ? null : app.getDbAdapter();
    }
}
