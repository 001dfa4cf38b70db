/*
 * Wraps Firebase Remote Config so the app can read update, ad and contact settings by key.
 * fetchConfig must run first: it creates remoteConfig, registers local defaults and starts an
 * asynchronous fetch whose values are activated on success. Each getter reads remoteConfig, so
 * calling one before fetchConfig throws NullPointerException. Until a fetch is activated, getters
 * return earlier activated values or the defaults. The update checks pair the remote
 * current_version_code with a dismissed code kept in app preferences.
 */
package in.midevik.journal.util;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;

public class RemoteConfigManager {

    /**
     * The completion listener is tied to this activity, so Firebase drops it when the activity
     * stops.
     */
    private final Activity activity;

    /**
     * Null until fetchConfig runs.
     */
    private FirebaseRemoteConfig remoteConfig;

    public RemoteConfigManager(Activity activity) {
        this.activity = activity;
    }

    private long getCurrentVersionCode() {
        return remoteConfig.getLong("current_version_code");
    }

    public void fetchConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // In seconds: results fetched less than 900 s ago are served from cache instead of the
        // network.
        long cacheExpiration = 900; //15 mins

        // Default settings only; the cache interval is passed to fetch instead.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        remoteConfig.setConfigSettings(configSettings);

        // default values for the app
        HashMap<String, Object> configDefaults = new HashMap<>();
        // Switch-like keys hold the strings "yes" or "no", and the is… getters treat only an exact
        // "yes" as true.
        configDefaults.put("current_version_code", 2);
        configDefaults.put("interstitial_frequency_main", 13);
        configDefaults.put("interstitial_frequency_add", 12);
        configDefaults.put("whats_new", "");
        configDefaults.put("show_ads_in_home", "no");
        configDefaults.put("show_ads_in_add", "no");
        configDefaults.put("show_ads_in_view", "no");
        configDefaults.put("force_update", "no");
        configDefaults.put("show_smart_ads_home", "no");
        configDefaults.put("show_smart_ads_view", "no");
        configDefaults.put("show_ads_add_bottom", "no");
        configDefaults.put("email_id", LApplication.getAppContext().getString(2131624063));
        configDefaults.put("app_download_link", "http://notes-app.example/latest/");
        configDefaults.put("min_entries_count_for_ads", 0);
        configDefaults.put("max_ad_content_rating", "G");
        configDefaults.put("ads_targeted_for_children", false);

        remoteConfig.setDefaults(configDefaults);

        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // After config data is successfully fetched, it must be activated before newly fetched
                            // values are returned.
                            remoteConfig.activateFetched();
                            Logger.logInfo("ContentValues", "Fetch Succeeded "
                                    + remoteConfig.getLong("current_version_code") + ", " + remoteConfig.getString("whats_new"));
                        }
                    }
                });

        // Runs before the fetch above completes, so it reports earlier activated values or the
        // defaults.
        Logger.logInfo("ContentValues", "checkForUpdate: " + remoteConfig.getString("current_version_code") + ", "
                + remoteConfig.getString("whats_new"));

    }

    /**
     * Uses Remote Config's own boolean conversion, unlike the is… getters, which compare strings
     * with "yes".
     */
    public boolean getFlag(String flag) {
        return remoteConfig.getBoolean(flag);
    }

    public long getInterstitialFrequencyMain() {
        return remoteConfig.getLong("interstitial_frequency_main");
    }

    public String getConfigString(String key) {
        return remoteConfig.getString(key);
    }

    public long getInterstitialFrequencyAdd() {
        return remoteConfig.getLong("interstitial_frequency_add");
    }

    public String getWhatsNew() {
        return remoteConfig.getString("whats_new");
    }

    public void dismissCurrentVersion() {
        // Saving the current code makes isVersionDismissed true until a different code arrives.
        LApplication.saveLong("dismissed_version_code", getCurrentVersionCode());
    }

    public boolean isUpdateAvailable() {
        // With the default code of 2 this is false; a remote value of 3 makes it true.
        return 2L < getCurrentVersionCode();
    }

    public boolean isVersionDismissed() {
        // A missing saved value reads as 0, which won't match the default code of 2.
        long dismissedVersion = LApplication.getPrefLong("dismissed_version_code", 0L);
        return dismissedVersion == getCurrentVersionCode();
    }

    public boolean isShowAdsInHome() {
        // Exact, case-sensitive comparison: "Yes" or "true" count as false.
        return remoteConfig.getString("show_ads_in_home").equals("yes");
    }

    public boolean isShowSmartAdsHome() {
        return remoteConfig.getString("show_smart_ads_home").equals("yes");
    }

    public boolean isShowAdsInAdd() {
        return remoteConfig.getString("show_ads_in_add").equals("yes");
    }

    public boolean isShowAdsAddBottom() {
        return remoteConfig.getString("show_ads_add_bottom").equals("yes");
    }

    public boolean isShowAdsInView() {
        return remoteConfig.getString("show_ads_in_view").equals("yes");
    }

    public boolean isShowSmartAdsView() {
        return remoteConfig.getString("show_smart_ads_view").equals("yes");
    }

    public boolean isForceUpdate() {
        return remoteConfig.getString("force_update").equals("yes");
    }

    public String getEmailId() {
        return remoteConfig.getString("email_id");
    }

    public String getAppDownloadLink() {
        return remoteConfig.getString("app_download_link");
    }

    public long getMinEntriesCountForAds() {
        return remoteConfig.getLong("min_entries_count_for_ads");
    }
}
