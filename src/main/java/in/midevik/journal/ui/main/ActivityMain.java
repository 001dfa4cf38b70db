/*
 * Runs the main journal screen: it hosts the entry list fragment, picks the theme before the
 * window is built, and wires the toolbar menu to sorting, view mode, tag filtering, search,
 * calendar, settings and the night-mode toggle. The theme is resolved in onCreate from preference
 * flags that menu handlers and onThemeChanged set just before calling recreate(). An ad state
 * stored under "product_remove_ads_journal_1" is shared by consent handling, interstitial ads, the
 * remove-ads menu item and two billing service bindings. manualPause marks pauses caused by the
 * app itself so that onPause asks for the lock screen only when the user truly leaves.
 */
package in.midevik.journal.ui.main;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.android.vending.billing.IInAppBillingService;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import in.midevik.journal.R;
import in.midevik.journal.d.CalendarView;
import in.midevik.journal.d.DrawerHost;
import in.midevik.journal.d.ExportCallback;
import in.midevik.journal.d.PageListener;
import in.midevik.journal.e.EntryRecord;
import in.midevik.journal.g.NotesDatabase;
import in.midevik.journal.ui.addentry.richedittext.StrikeColorTagHandler;
import in.midevik.journal.ui.calendar.ActivityCalendar;
import in.midevik.journal.ui.lock.ActivityUnlock;
import in.midevik.journal.ui.searchdairy.ActivitySearchDairy;
import in.midevik.journal.ui.settings.ActivitySettings;
import in.midevik.journal.util.ActivityUiUtils;
import in.midevik.journal.util.DialogHelper;
import in.midevik.journal.util.JournalUtils;
import in.midevik.journal.util.LApplication;
import in.midevik.journal.util.Logger;
import in.midevik.journal.util.RemoteConfigManager;
import in.midevik.journal.util.StringHolder;
import in.midevik.journal.util.ThemeOption;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends AppCompatActivity implements ExportCallback, CalendarView, PageListener, DrawerHost, DialogHelper.TagSelectionListener {

    private static final String TAG = ActivityMain.class.getSimpleName();
    private EntryListFragment mainFragment;
    private StringHolder logger;
    /**
     * Set before any self-started navigation, dialog, permission request or recreate(); onPause
     * requests the lock only when this and both fragment flags are false, and onResume clears all
     * three.
     */
    private boolean manualPause;
    /**
     * Used for entry and starred counts that decide the menu items shown, the empty view and the
     * rating prompt.
     */
    private NotesDatabase database;
    /**
     * Static, so the tag filter is shared with other classes through ActivityMain.selectedTags;
     * onTagsChanged refills it in place, and onDestroy replaces it with a new empty set.
     */
    public static Set<String> selectedTags = new HashSet<>();
    private Toolbar toolbar;

    // view mode
    private int viewMode;
    // sort mode
    private int sortMode;
    // pending type
    private int pendingType;
    // pending entry
    private EntryRecord pendingEntry;

    /**
     * Binding used for buying ads removal; it is set once billingConnection connects and cleared
     * on disconnect.
     */
    private IInAppBillingService billingService;
    /**
     * Second binding, used only to read owned purchases and update the stored ad state;
     * inappConnection sets and clears it.
     */
    private IInAppBillingService inappService;

    /**
     * Value returned by LApplication.applyTheme; 1 selects the light dialog style and leaves the
     * night-mode menu item unchecked, any other value counts as dark.
     */
    private int themeType;

    /**
     * Stays null unless initInterstitialAd ran while the ad state was 1, so showInterstitialAd
     * checks for null first.
     */
    private InterstitialAd interstitialAd;

    private RelativeLayout adContainer;
    private LinearLayout bannerLayout;
    private ImageView adCloseButton;
    private TextView titleText, subtitleText;

    /**
     * Remote values for the update banner, ad content limits and how many ad loads must pass
     * between interstitials.
     */
    private RemoteConfigManager remoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // These one-shot flags come from the menu's night-mode toggle and from onThemeChanged;
        // each is cleared in the branch that uses it, so it affects only the next creation.
        boolean lightDarkDbTheme = LApplication.getPrefBoolean("manual_recreate_day_night", false);
        boolean themeRecreate = LApplication.getPrefBoolean("manual_recreate_theme", false);
        boolean lightOverride = LApplication.getPrefBoolean("manual_theme_set", false);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean isAutoNightModeEnabled = prefs.getBoolean("auto_night_mode", false);

        // Times are minutes since midnight, e.g. the default start 21:00 is 21 * 60 + 0 = 1260 and
        // the default end 08:00 is 480.
        int startTime = LApplication.getPrefInt("auto_night_mode_from_hour", 21) * 60
                + LApplication.getPrefInt("auto_night_mode_from_min", 00);

        int endTime = LApplication.getPrefInt("auto_night_mode_till_hour", 8) * 60
                + LApplication.getPrefInt("auto_night_mode_till_min", 00);

        Calendar calendar = Calendar.getInstance();
        int currentTime = calendar.get(Calendar.HOUR_OF_DAY) * 60
                + calendar.get(Calendar.MINUTE);

        // With 1260 and 480 the range wraps: 23:30 (1410) and 07:00 (420) count as night, while
        // 12:00 (720) does not; both ends are included.
        boolean isNight = false;
        if (startTime > endTime) {
            // Night mode spans midnight (e.g., 18:00 to 06:00)
            isNight = currentTime >= startTime || currentTime <= endTime;
        } else {
            // Normal case (e.g., 06:00 to 18:00)
            isNight = currentTime >= startTime && currentTime <= endTime;
        }

        // Logs the stored ad state, which stays 2 until a purchase query has run.
        Logger.logWarning("=== bought", "" + LApplication.getPrefInt("product_remove_ads_journal_1", 2));

        // The branches run in priority order: a night-mode toggle from the menu wins, then a theme
        // picked in the picker, then the auto night schedule, then the user's saved light and dark
        // choice and theme.
        if (lightDarkDbTheme) {
            LApplication.saveInt("light_dark", LApplication.getPrefInt("light_dark_user_set", 1));
            LApplication.saveInt("theme_id", LApplication.getPrefInt("theme_id_user_set", 9));
            LApplication.saveBoolean("manual_recreate_day_night", false);
        } else if (themeRecreate) {
            LApplication.saveInt("theme_id", LApplication.getPrefInt("theme_id_user_set", 9));
            LApplication.saveBoolean("manual_theme_set", true);
            LApplication.saveBoolean("manual_recreate_theme", false);

        } else if (isAutoNightModeEnabled) {
            // At night theme 15 is used unless the user picked a theme, but the dark flag is set
            // either way.
            if (isNight) {
                if (!lightOverride) {
                    LApplication.saveInt("theme_id", 15);
                } else {
                    LApplication.saveInt("theme_id", LApplication.getPrefInt("theme_id_user_set", 9));
                }
                LApplication.saveInt("light_dark", 2);
            } else {
                // By day the theme saved in "prev_theme_id" becomes both the user choice and the
                // live theme, and light mode is restored.
                LApplication.saveInt("theme_id_user_set", LApplication.getPrefInt("prev_theme_id", 9));
                LApplication.saveInt("light_dark_user_set", 1);
                LApplication.saveInt("theme_id", LApplication.getPrefInt("prev_theme_id", 9));
                LApplication.saveInt("light_dark", 1);
            }
        } else {
            LApplication.saveInt("light_dark", LApplication.getPrefInt("light_dark_user_set", 1));
            LApplication.saveInt("theme_id", LApplication.getPrefInt("theme_id_user_set", 9));
        }

        // The theme has to be applied before super.onCreate and setContentView so that views are
        // inflated with it; its result decides dialog and banner colors later.
        themeType = LApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        // The fetch result is read later by updateBanner and the ad code; fetchConfig is called
        // again at the end of onCreate.
        remoteConfig = new RemoteConfigManager(this);
        remoteConfig.fetchConfig();

        ActivityUiUtils.applyHideUi(this);

        setContentView(R.layout.activity_main_single_pane);

        toolbar = LApplication.setupToolbar(this, false);
        getSupportActionBar().setTitle(getString(R.string.app_name));

        // No cursor factory is passed; the database serves counts and tag lookups for this screen.
        database = new NotesDatabase(this, null);

        // The list starts in view mode 1; sortMode keeps its default 0, which the menu treats as
        // the date-sorted state.
        viewMode = 1;
        showMainFragment();

        adContainer = findViewById(R.id.rl_ad_container);
        bannerLayout = findViewById(R.id.ll_ad_banner);
        adCloseButton = findViewById(R.id.iv_close_button);
        titleText = findViewById(R.id.tv_title_text);
        subtitleText = findViewById(R.id.tv_subtitle_text);

        // Closing the update banner also records the current version as dismissed, so updateBanner
        // keeps it hidden on later resumes until isVersionDismissed reports otherwise.
        adCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adContainer.setVisibility(View.GONE);
                remoteConfig.dismissCurrentVersion();
            }
        });

        subtitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" +
                            "com.example.private.journal.lock.diary.notes.secret.journal")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" +
                            "com.example.private.journal.lock.diary.notes.secret.journal")));
                }
            }
        });

        // The reminder alarm with id 1188 is set once, at the same hour and minute prefs used as
        // the night-mode start; "alarm_set" keeps later launches from setting it again, and the
        // cancel first removes any earlier alarm with that id.
        if (prefs.getBoolean("auto_notify_check", true) && !LApplication.getPrefBoolean("alarm_set", false)) {
            LApplication.cancelAlarm(this, 1188);
            LApplication.setAlarm(this, LApplication.getPrefInt("auto_night_mode_from_hour", 21),
                    LApplication.getPrefInt("auto_night_mode_from_min", 00), 1188);
            LApplication.saveBoolean("alarm_set", true);
        }

        // Loads an interstitial only when the stored ad state is 1.
        initInterstitialAd();

        remoteConfig.fetchConfig();

        ActivityUiUtils.applyTaskDescription(this);
    }

    /**
     * Loads one interstitial for later display; it runs from onCreate and again after consent is
     * resolved, and each call replaces interstitialAd with a new instance.
     */
    private void initInterstitialAd() {
        if (LApplication.getPrefInt("product_remove_ads_journal_1", 2) == 1) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.ad_id_fullscreen_main));
            // Both remote values go into the ad request so that child-directed treatment and the
            // maximum content rating follow server settings.
            boolean isUnderAge = remoteConfig.getFlag("ads_targeted_for_children");
            String maxRating = remoteConfig.getConfigString("max_ad_content_rating");
            AdRequest adRequest = JournalUtils.buildAdRequest(isUnderAge, maxRating);
            interstitialAd.loadAd(adRequest);
            // The listener is attached after loadAd is called; each completed load adds one to a
            // persisted counter that showInterstitialAd compares against the remote frequency.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    int count = LApplication.getPrefInt("ad_loaded_count_main", 0);
                    LApplication.saveInt("ad_loaded_count_main", count+1);
                }
            });
        }
    }

    /**
     * Called after each back press; an ad shows only when it has loaded and the load count reached
     * the remote threshold, e.g. with a frequency of 3, the third recorded load allows the next
     * back press to show it.
     */
    private void showInterstitialAd() {
        int adLoadedCount = LApplication.getPrefInt("ad_loaded_count_main", 0);
        if (LApplication.getPrefInt("product_remove_ads_journal_1", 2) == 1) {
            if (interstitialAd != null && interstitialAd.isLoaded() && adLoadedCount >= remoteConfig.getInterstitialFrequencyMain()) {
                interstitialAd.show();
                // Both the main and add-entry counters restart after a display, so the next
                // interstitial on either screen needs a fresh run of loads.
                LApplication.saveInt("ad_loaded_count_main", 0);
                LApplication.saveInt("ad_loaded_count_add_view", 0);
            }
        }
    }

    /**
     * Kept as a field so that a second call while the dialog is visible does nothing.
     */
    private AlertDialog ratingDialog;

    /**
     * Asks for a store rating at most once per install; onResume calls it 400 ms after resuming
     * once at least three entries exist.
     */
    private void showRatingDialog() {
        // Prevent multiple dialogs from showing
        if (ratingDialog != null && ratingDialog.isShowing()) return;

        // The flag is stored before the dialog shows, so choosing Later or leaving the app still
        // counts as asked.
        boolean alreadyAsked = LApplication.getPrefBoolean("rating_asked", false);
        if (alreadyAsked) return; // Don't ask again

        LApplication.saveBoolean("rating_asked", true);

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_rating, null);
        final AlertDialog.Builder builder;
        // themeType 1 picks the light dialog style; any other value picks the dark one.
        if (1 == themeType) {
            builder = new AlertDialog.Builder(this, R.style.Theme_AlertDialog_Light);
        } else {
            builder = new AlertDialog.Builder(this, R.style.Theme_AlertDialog_Dark);
        }
        builder.setView(view);

        builder.setCancelable(false); // Force user to choose

        ratingDialog = builder.create();
        ratingDialog.show();

        // The buttons are looked up after show(), from the inflated view that was set on the
        // builder.
        TextView btnLater = view.findViewById(R.id.tv_later);
        TextView btnRate = view.findViewById(R.id.tv_rate);

        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingDialog.dismiss();
            }
        });

        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingDialog.dismiss();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                            + "com.example.private.journal.lock.diary.notes.secret.journal")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                            + "com.example.private.journal.lock.diary.notes.secret.journal")));
                }
            }
        });
    }

    /**
     * Creates and attaches the list fragment on the first call; later calls pass the current view
     * and sort modes to the existing fragment and reload its list.
     */
    private void showMainFragment() {
        if (mainFragment == null) {
            mainFragment = new EntryListFragment();
            mainFragment.setSortOrder(viewMode, sortMode);
            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
            fragTransaction.replace(R.id.rl_container_main, mainFragment);
            fragTransaction.commit();
        } else {
            // setSortOrder runs before refreshList so the reload uses the new modes.
            mainFragment.setSortOrder(viewMode, sortMode);
            mainFragment.refreshList();
        }
    }

    /**
     * Kept so showConsentForm does not open a second form while one is showing.
     */
    private ConsentForm consentForm;

    /**
     * Asks the consent library for the user's ad consent status; onResume calls it whenever the
     * lock screen is not launched, so it runs on most resumes.
     */
    private void requestConsentInfo() {
        String publisherId = "pub-0000000000000000";
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {publisherId};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                Log.d(TAG, "onConsentInfoUpdated: ");
                // A consent form is needed only while the status is unknown and the ad state is 1
                // or 2; once it is 0, ads are off and no form is shown.
                int flag = LApplication.getPrefInt("product_remove_ads_journal_1", 2);
                LApplication.consentStatus = consentStatus;
                if (consentStatus == ConsentStatus.UNKNOWN && (2 == flag || 1 == flag)) {
                    showConsentForm();
                } else {
                    // Otherwise ads are reloaded with the known status, which
                    // LApplication.consentStatus now holds for later ad requests.
                    if (mainFragment != null) {
                        mainFragment.refreshAds();
                    }

                    initInterstitialAd();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Log.d(TAG, "onFailedToUpdateConsentInfo: ");
            }
        });
    }

    /**
     * Builds and loads the consent form, offering personalized ads and an ad-free option; the form
     * shows itself when loading completes.
     */
    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://diary-maker.example/journal/privacy_policy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // If a form is already showing, it returns before a new one is built, so the visible form
        // stays open.
        if (consentForm != null && consentForm.isShowing()) {
            // Dialog is already visible, don't do anything
            return;
        }

        // The listener drives the sequence: load, show, mark the pause as self-caused, then act on
        // the user's choice.
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    // The form is shown here and not right after load(), because loading runs
                    // asynchronously.
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        consentForm.show();
                    }

                    // The form covers the activity, so the resulting pause must not trigger the
                    // lock screen.
                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                        manualPause = true;
                        Log.d(TAG, "onConsentFormOpened: ");
                    }

                    // Stores the chosen status first so that later ad requests use it.
                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        LApplication.consentStatus = consentStatus;
                        // Choosing ad-free starts the purchase flow, binding the billing service
                        // first if needed; otherwise ads are reloaded under the new status.
                        if (userPrefersAdFree) {
                            bindBillingService();
                        } else {
                            if (mainFragment != null) {
                                mainFragment.refreshAds();
                            }
                            initInterstitialAd();
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        Log.d(TAG, "onConsentFormError: ");
                    }
                })
                .withPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        consentForm.load();
    }

    /**
     * Shows or hides the update banner from remote config; onResume calls it on each resume, so a
     * new fetch result or a dismissal is picked up then.
     */
    private void updateBanner() {
        // Any non-light theme gets the dark banner background, even when the banner stays hidden.
        if (1 != themeType) {
            bannerLayout.setBackgroundResource(R.drawable.banner_corners_bg_dark);
        }
        // The banner appears only when a newer version is available and the user has not dismissed
        // that version.
        if (remoteConfig.isUpdateAvailable() && !remoteConfig.isVersionDismissed()) {
            adContainer.setVisibility(View.VISIBLE);

            // The release notes arrive as HTML and are turned into styled text; the tag handler
            // covers tags the default conversion would drop.
            titleText.setText(JournalUtils.htmlToSpanned(remoteConfig.getWhatsNew(), new StrikeColorTagHandler()));
            // themeType 2 uses the dark accent; other values color the link with the current
            // theme's primary color, looked up by "theme_id" with default 9.
            if (2 == themeType) {
                bannerLayout.setBackgroundResource(R.drawable.banner_corners_bg_dark);
                subtitleText.setTextColor(ThemeOption.getColor(R.color.accent_dark));
            } else {
                int themeId = LApplication.getPrefInt("theme_id", 9);
                int themeAccentColor = ThemeOption.themes.get(themeId).primaryColor;
                TextView titleLabel = findViewById(R.id.tv_title_label);
                titleLabel.setTextColor(ThemeOption.getColor(R.color.background_card_dark));
                subtitleText.setTextColor(themeAccentColor);
            }
            // A forced update hides the close button, so the banner cannot be dismissed.
            if (remoteConfig.isForceUpdate()) {
                adCloseButton.setVisibility(View.GONE);
            }
        } else {
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the menu 200 ms later through a Handler on the calling thread's looper, so
     * onCreateOptionsMenu reads counts and sort mode after the current handler returns.
     */
    private void invalidateMenuDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        }, 200);
    }

    /**
     * Binds once and leaves the purchase launch to billingConnection; if already bound, it
     * launches the purchase right away.
     */
    private void bindBillingService() {
        if (billingService == null) {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        } else {
            launchPurchaseFlow();
        }
    }

    /**
     * Runs on each menu build, but binds only while the ad state is still 1 or 2 and no connection
     * has been set; after a purchase sets the state to 0 it stops binding.
     */
    private void bindInappServiceIfNeeded() {
        int flag = LApplication.getPrefInt("product_remove_ads_journal_1", 2);
        if ((2 == flag || 1 == flag) && inappService == null) {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, inappConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Each time the billing service connects, the purchase flow starts, so binding here amounts to
     * a purchase request.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            launchPurchaseFlow();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    /**
     * Queries details for the ads-removal item and starts the store purchase screen with request
     * code 1001, which onActivityResult handles.
     */
    private void launchPurchaseFlow() {
        // The purchase screen pauses this activity, so it is marked as self-caused before anything
        // else.
        manualPause = true;

        // State 0 means the item is already owned, so no purchase is started.
        if (0 == LApplication.getPrefInt("product_remove_ads_journal_1", 2))
            return;

        // The single queried item id is also the preference key that holds the ad state.
        String sku = "product_remove_ads_journal_1";
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(sku);

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        Bundle skuDetails = null;
        try {
            // API version 3 with item type "inapp" asks for one-time purchase details.
            skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response == 0) {
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

            String purchaseItemId = "";
            // If several details come back, the productId of the last one that parses is used; if
            // none parse, the id stays empty.
            for (String thisResponse : responseList) {
                JSONObject object = null;
                try {
                    object = new JSONObject(thisResponse);
                    purchaseItemId = object.getString("productId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Bundle buyIntentBundle = null;
            try {
                // The last argument is an opaque payload passed with the purchase request.
                buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), purchaseItemId, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            try {
                // A missing bundle or BUY_INTENT leaves pendingIntent null, and nothing is
                // launched.
                PendingIntent pendingIntent = buyIntentBundle != null ?
                        (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT") :
                        null;
                if (pendingIntent != null) {
                    startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1001, new Intent(), 0, 0, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each time this service connects, it re-reads owned purchases and sets the ad state: 1 when
     * the query succeeds and the item is not owned, 0 when it is owned.
     */
    ServiceConnection inappConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            inappService = IInAppBillingService.Stub.asInterface(service);
            Bundle ownedItems = null;
            int response = -1;
            try {
                // The null token requests the first page of purchases only.
                ownedItems = inappService.getPurchases(3, getPackageName(), "inapp", null);
                response = ownedItems.getInt("RESPONSE_CODE");
            } catch (RemoteException e) {
            }

            if (response == 0) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                // A successful query first marks ads as shown, so a state of 2 becomes 1 unless
                // the item turns up in the list below.
                LApplication.saveInt("product_remove_ads_journal_1", 1);

                Logger.logWarning("=== product_remove_ads", "" + LApplication.getPrefInt("product_remove_ads_journal_1", 2));

                // The loop runs over the purchase data list but reads item ids by the same index,
                // relying on both lists being the same length and in the same order.
                for (int index = 0; index < purchaseDataList.size(); ++index) {
                    String sku = ownedSkus.get(index);

                    if (sku.equals("product_remove_ads_journal_1")) {
                        LApplication.saveInt("product_remove_ads_journal_1", 0);
                        break;
                    }
                }
            }

            // Runs whether or not the query succeeded, so the remove-ads item and the list ads
            // follow the state just stored.
            invalidateOptionsMenu();
            if (mainFragment != null) {
                mainFragment.refreshAds();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            inappService = null;
        }
    };

    /**
     * Forces a fresh connection so inappConnection re-reads purchases, e.g. right after a purchase
     * screen closes.
     */
    private void rebindInappService() {
        // It unbinds only when connected, and any failure is logged so that the new bind below
        // still happens.
        if (inappService != null) {
            try {
                unbindService(inappConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, inappConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Exports an entry through JournalUtils, asking for storage permission first when it is
     * missing.
     */
    @Override
    public void onEntryAction(EntryRecord record, int exportType) {
        int WriteExternalStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The entry and export type are stored before the permission check, because
        // onRequestPermissionsResult exports them later under request code 500.
        pendingEntry = record;
        pendingType = exportType;
        if (WriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            manualPause = true;
            ActivityCompat.requestPermissions(this, new String[]
                    {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 500);

        } else {
            JournalUtils.exportEntry(this, pendingEntry, pendingType, this);
        } // end else
    }

    /**
     * Export callback: shows the list's snackbar for the exported file and type.
     */
    @Override
    public void onExported(String filterString, int type) {
        mainFragment.showExportSnackbar(filterString, type);
    }

    /**
     * The static set is refilled in place rather than replaced, so code holding a reference sees
     * the new filter.
     */
    @Override
    public void onTagsChanged(Set<String> tags) {
        selectedTags.clear();
        selectedTags.addAll(tags);
        mainFragment.showSelectedTags();
    }

    /**
     * A deletion offers an undo snackbar on the list.
     */
    @Override
    public void onEntryDeleted() {
        mainFragment.showUndoSnackbar();
    }

    /**
     * The menu rebuild lets search and sort items reappear once the first entry exists.
     */
    @Override
    public void onEntryInserted() {
        invalidateMenuDelayed();
        mainFragment.hideEmptyView();
    }

    // recreate activity when theme changes
    @Override
    public void onThemeChanged() {
        // Setting the flag before recreate() makes the next onCreate copy the user's chosen theme
        // into "theme_id" and mark it as manually set.
        manualPause = true;
        LApplication.saveBoolean("manual_recreate_theme", true);
        recreate();
    }

    @Override
    public void hideEmptyState() {

    }

    /**
     * Returns to sort mode 0, the date-sorted state, rebuilds the menu and reloads the list.
     */
    @Override
    public void showAllEntries() {
        sortMode = 0;
        invalidateMenuDelayed();
        showMainFragment();
    }

    /**
     * Rebuilds the menu and passes to the fragment whether the database holds any entries at all,
     * so the empty view can tell a filter with no results from an empty journal.
     */
    @Override
    public void showEmptyState() {
        invalidateMenuDelayed();
        if (database.countEntries() > 0) {
            mainFragment.updateEmptyView(true);
        } else {
            mainFragment.updateEmptyView(false);
        }
    }

    @Override
    public void onEntryUpdated() {
    }

    /**
     * Only the purchase result with code 1001 is handled; the response code and purchase data read
     * here are not used, and rebinding re-reads owned purchases instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            rebindInappService();
        }
    }

    /**
     * The interstitial check runs after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        showInterstitialAd();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Rebuilt on every invalidate call, so visible items always follow the current sort mode, view
     * mode, entry count and ad state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first avoids duplicate items when this runs again on the same menu.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The sort item names the other mode: in date order (0) it offers starred, in starred
        // order (1) it offers date.
        if (sortMode == 0) {
            menu.findItem(R.id.action_date_sort).setTitle(getString(R.string.sort_starred));
        } else {
            menu.findItem(R.id.action_date_sort).setTitle(getString(R.string.sort_date));
        }
        if (1 == viewMode) {
            menu.findItem(R.id.menu_view_mode).setChecked(true);
        } else {
            menu.findItem(R.id.menu_view_mode_2).setChecked(true);
        }
        // With no entries, search, starred and sort are hidden.
        if (database.countEntries() <= 0) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_starred).setVisible(false);
            menu.findItem(R.id.action_date_sort).setVisible(false);
        }

        // Remove-ads stays hidden unless the ad state is 1, so it is hidden while the state is 2
        // (unknown) or 0 (owned).
        menu.findItem(R.id.action_remove_ads).setVisible(false);
        if (1 == LApplication.getPrefInt("product_remove_ads_journal_1", 2)) {
            menu.findItem(R.id.action_remove_ads).setVisible(true);
        }

        // In starred sort with no starred entries, the starred item is hidden as well.
        if (1 == sortMode && database.countStarred() == 0) {
            menu.findItem(R.id.action_starred).setVisible(false);
        }

        // Checked for any theme other than light, matching how the night-mode handler reads the
        // check state.
        menu.findItem(R.id.action_night_mode).setChecked(1 != themeType);

        // Building the menu also starts the purchase check that sets the ad state used above; that
        // check rebuilds the menu again once it finishes.
        bindInappServiceIfNeeded();

        return true;
    }

    /**
     * Unbinds only connections that reached onServiceConnected and clears the shared tag filter
     * for the next instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (billingService != null) {
            unbindService(billingConnection);
        }
        if (inappService != null) {
            unbindService(inappConnection);
        }
        selectedTags = new HashSet<>();
    }

    /**
     * Each item that opens another activity sets manualPause first, so leaving for it does not
     * request the lock screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_search == item.getItemId()) {
            Intent searchIntent = new Intent(this, ActivitySearchDairy.class);
            manualPause = true;
            startActivity(searchIntent);

        } else if (R.id.action_calendar == item.getItemId()) {
            Intent calendarIntent = new Intent(this, ActivityCalendar.class);
            manualPause = true;
            startActivity(calendarIntent);

        } else if (R.id.action_tags == item.getItemId()) {
            // Tags come back as one string joined by ';', e.g. "work;travel" gives {work, travel};
            // null or empty leaves the set empty.
            String tags = database.getAllTags();
            Set<String> allTagsSet = new HashSet<>();
            if (JournalUtils.isNonEmpty(tags)) {
                allTagsSet = new HashSet<>(Arrays.asList(tags.split(";")));
            }
            // The dialog gets a copy of the current selection, so the shared set changes only
            // through onTagsChanged.
            DialogHelper.showTagSelector(this, this, new HashSet<>(selectedTags), allTagsSet);

        } else if (R.id.action_starred == item.getItemId()) {
            // no action for this item
        } else if (R.id.action_date_sort == item.getItemId()) {
            // Switches between sort mode 0 (date) and 1 (starred), then rebuilds the menu and
            // reloads the list.
            if (sortMode == 0)
                sortMode = 1;
            else
                sortMode = 0;
            invalidateMenuDelayed();
            showMainFragment();
        } else if (R.id.menu_view_mode == item.getItemId()) {
            viewMode = 1;
            invalidateOptionsMenu();
            showMainFragment();
        } else if (R.id.menu_view_mode_2 == item.getItemId()) {
            viewMode = 2;
            invalidateOptionsMenu();
            showMainFragment();

        } else if (R.id.action_theme_select == item.getItemId()) {
            DialogHelper.showThemePicker(this);

        } else if (R.id.action_night_mode == item.getItemId()) {
            // The item's check state is flipped by hand, and the branches below read the new
            // value.
            item.setChecked(!item.isChecked());
            int themeId;
            if (item.isChecked()) {
                // Turning night on saves the user's theme to "prev_theme_id" and switches to theme
                // 15; turning it off restores that saved theme, with 9 as the default.
                LApplication.saveInt("prev_theme_id", LApplication.getPrefInt("theme_id_user_set", 9));
                themeId = 15;

            } else {
                themeId = LApplication.getPrefInt("prev_theme_id", 9);
            }
            // These values are read by the first branch of onCreate after recreate(), and that
            // branch clears the flag again.
            LApplication.saveInt("theme_id_user_set", themeId);
            // Light or dark is stored as 1 for light and 2 for dark.
            LApplication.saveBoolean("manual_recreate_day_night", true);
            LApplication.saveInt("light_dark_user_set", (!item.isChecked()) ? 1 : 2);
            manualPause = true;
            recreate();
        } else if (R.id.action_remove_ads == item.getItemId()) {
            bindBillingService();
        } else if (R.id.action_settings == item.getItemId()) {
            Intent settingsIntent = new Intent(this, ActivitySettings.class);
            manualPause = true;
            startActivity(settingsIntent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A pause not caused by the app sets "show_lock", and onResume opens the unlock screen when a
     * lock is also set.
     */
    @Override
    protected void onPause() {
        Logger.logInfo(TAG, "== onPause manualPause " + manualPause);
        Logger.logInfo(TAG, "== onPause mFragmentMain.manualPause " + mainFragment.resumeFromEditor);
        Logger.logInfo(TAG, "== onPause mFragmentMain.mAdapter.manualPause " + mainFragment.entryAdapter.launchedActivity);
        // The fragment and its adapter keep their own flags for pauses they cause, such as opening
        // the editor.
        if (!manualPause && !mainFragment.resumeFromEditor &&
                !mainFragment.entryAdapter.launchedActivity) {
            LApplication.saveBoolean("show_lock", true);
        }
        super.onPause();
    }

    /**
     * Completes an export that waited for storage permission; a denial shows an error toast
     * instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Code 500 is the request sent from onEntryAction.
        switch (requestCode) {
            case 500: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Uses the entry and type stored when the permission request was made.
                    JournalUtils.exportEntry(this, pendingEntry, pendingType, this);

                } else {
                    styled.toast.lib.ToastHelper.makeError(this, getString(R.string.permission_denied_warning), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Resets the pause flags, then handles pending recreations, the rating prompt, the lock screen
     * or consent, and the update banner, in that order.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A new string holder is made on each resume.
        logger = new StringHolder(TAG);
        // The flags are cleared here so that the next pause is judged afresh.
        this.manualPause = false;
        mainFragment.resumeFromEditor = false;
        mainFragment.entryAdapter.launchedActivity = false;
        invalidateOptionsMenu();

        // After a database import the activity is rebuilt once; the early return skips the rest,
        // which runs again in the recreated instance's onResume.
        if (LApplication.getPrefBoolean("db_imported", false)) {
            LApplication.saveBoolean("db_imported", false);
            this.manualPause = true;
            recreate();
            return;
        }

        // first app launch
        if (LApplication.getPrefBoolean("recreate_needed", true)) {
            // The flag defaults to true, so the first resume after install recreates once and
            // later resumes skip this.
            LApplication.saveBoolean("recreate_needed", false);
            this.manualPause = true;
            recreate();
            return;
        }

        // The rating prompt is considered from three entries on and is delayed 400 ms;
        // showRatingDialog itself ensures that it is shown at most once.
        int entryCount = database.countEntries();
        if (entryCount >= 3) {
            // The Handler posts to the main thread's looper, since onResume runs on that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showRatingDialog();
                }
            }, 400);

        }

        // The unlock screen opens only when a lock is set and a pause from outside the app was
        // recorded; the consent check is skipped in that case and runs on a later resume.
        if (LApplication.getPrefBoolean("show_lock", false) && LApplication.getPrefBoolean("lock_set", false)) {
            startActivity(new Intent(this, ActivityUnlock.class));

        } else {
            requestConsentInfo();
        }

        // The banner is refreshed on each resume, using whatever the remote config holds at that
        // moment.
        updateBanner();

    }

}
