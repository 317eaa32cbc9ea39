/*
 * Resolves a batch of numbers against the on-disk region tables and queues MNP rechecks, all
 * within one intent. Each PHONES number the tables resolve has its cache row created or refreshed
 * with the text and the current time, then triggers an update broadcast carrying that text.
 * PHONES_MNP numbers are handled only when the background downloader setting is on. They are
 * filtered to 12-character "+79" numbers and deduplicated, and each one whose cached MNP date is
 * older than the recall window gets its own MnpService start.
 */
package valnorex.android.phonecodeslib.service;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

import valnorex.android.phonecodeslib.Constants;
import valnorex.android.phonecodeslib.SearchRegionDisk;
import valnorex.android.phonecodeslib.dao.DbAdapter;
import valnorex.android.phonecodeslib.model.Cache;
import valnorex.android.phonecodeslib.utils.PhoneUtils;

/**
 * Looks up the numbers of a list in the region tables, and starts MNP checks in the background.
 */
public class ReadPhonesFromFileService extends BaseService {

    public ReadPhonesFromFileService() {
        super("ReadPhonesFromFileService");
    }

    /**
     * Every number of PHONES found in the tables is cached and broadcast with PROVIDER. With the
     * background downloader on, every "+79" number of PHONES_MNP not checked for MNP_DAY_FOR_RECALL
     * days is handed to MnpService once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries neither list, so both loops are skipped.
        if (intent == null) {
            return;
        }
        // dbAdapter may be null; both loops still run, skipping cache writes in the first and
        // treating every number as never checked in the second.
        DbAdapter dbAdapter = getDbAdapter();
        String[] phones = intent.getStringArrayExtra(Constants.PHONES);
        if (phones != null) {
            // One SearchRegionDisk over the cache directory serves every number of the batch.
            SearchRegionDisk searchRegionDisk = new SearchRegionDisk(getCacheDir());
            for (String phone : phones) {
                String text = searchRegionDisk.searchRegionProviderByPhone(phone, this);
                // Numbers the tables cannot resolve get neither a cache row nor a broadcast.
                if (text == null) {
                    continue;
                }
                // The row is keyed by the number as a long; if that conversion gives null, the row
                // write is skipped but the broadcast still goes out.
                Long phoneLong = PhoneUtils.validPhoneNumberLong(phone);
                if (dbAdapter != null && phoneLong != null) {
                    Cache cache = dbAdapter.getCacheByPhone(phoneLong);
                    // An existing row keeps its other fields, such as the complaint or MNP date;
                    // only its cache date, phone and provider text are overwritten.
                    dbAdapter.createOrUpdate((cache == null ? new Cache() : cache).setDate_cache(System.currentTimeMillis()).setPhone(phoneLong).setProvider(text));
                }
                sendBroadcast(newUpdateIntent(phone).putExtra(Constants.PROVIDER, text));
            }
        }

        String[] phonesMnp = intent.getStringArrayExtra(Constants.PHONES_MNP);
        if (phonesMnp != null && getSharedPreferences(Constants.tag, Context.MODE_PRIVATE)
                .getBoolean(Constants.SETTINGS_BACKGROUND_DOWNLOADER, Constants.SETTINGS_BACKGROUND_DOWNLOADER_default)) {
            // The multiplication by 24L keeps the product in long arithmetic: with 30 days it is
            // 2,592,000,000 ms, past the int maximum of 2,147,483,647.
            long recallBefore = System.currentTimeMillis() - Constants.MNP_DAY_FOR_RECALL * 24L * 3600 * 1000;
            // Numbers already handled in this batch, so a duplicate starts MnpService at most
            // once.
            Set<String> started = new HashSet<>();
            for (String phone : phonesMnp) {
                // Only 12-character numbers starting with "+79" qualify, e.g. "+79161234567". The
                // null and format checks run before add, so rejected entries never enter the set,
                // and add returns false for a repeat.
                if (phone == null || phone.length() != 12 || !phone.startsWith("+79") || !started.add(phone)) {
                    continue;
                }
                Cache cache = dbAdapter == null ? null : dbAdapter.getCacheByPhone(PhoneUtils.validPhoneNumberLong(phone));
                // A missing row or an MNP date before the cutoff triggers a check; a number
                // checked within the window is left alone.
                if (cache == null || cache.getDate_mnp() < recallBefore) {
                    Intent mnp = new Intent(this, MnpService.class);
                    mnp.putExtra(Constants.PROVIDERNAME, phone);
                    startService(mnp);
                }
            }
        }
    }
}
