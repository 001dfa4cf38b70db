/*
 * Shows journal entries one per page in a pager that grows at both ends as the user swipes, and
 * acts on requests coming from those pages. The list of ids is rebuilt from the current entryId on
 * every start: it is seeded with that id, filled in both directions by the repository, and read by
 * the adapter to build each page. While the screen is started, pages reach it through the event
 * bus to open the editor or to report a granted permission. In onPause, skipLock and the static
 * flags set by pages decide whether the passcode lock is armed. Banner and interstitial ads load
 * only when a stored preference equals 1.
 */
package in.midevik.journal.ui.viewentry;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import in.midevik.journal.R;
import in.midevik.journal.adapter.ImageAdapter;
import in.midevik.journal.g.NotesDatabase;
import in.midevik.journal.c.DoubleTapEvent;
import in.midevik.journal.c.PermissionGrantedEvent;
import in.midevik.journal.ui.addentry.ActivityRichText;
import in.midevik.journal.ui.addentry.ActivityRichTextDark;
import in.midevik.journal.ui.addentry.ViewPagerFixed;
import in.midevik.journal.ui.lock.ActivityUnlock;
import in.midevik.journal.util.ActivityUiUtils;
import in.midevik.journal.util.JournalUtils;
import in.midevik.journal.util.LApplication;
import in.midevik.journal.util.RemoteConfigManager;
import in.midevik.journal.util.StringHolder;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Pager screen that shows one journal entry and lets the user swipe to neighbouring entries. It
 * sets a passcode lock flag whenever it is left, unless the exit was caused by the screen itself
 * (editor, back, share, image viewer).
 */
public class ActivityViewEntry extends AppCompatActivity {

    private static final String logTag = "ActivityViewEntry";
    /**
     * Ordered ids of the pages, where page i shows entryIds.get(i). The adapter and the page
     * listener share this list, so after any change the adapter must be notified or set again
     * before the pager reads it.
     */
    private ArrayList<Integer> entryIds;
    private EntryPagerAdapter pagerAdapter;
    ViewPagerFixed viewPager;
    /**
     * True when the screen itself started the exit (editor, back, interstitial). It is cleared on
     * every resume and read in onPause to skip arming the lock.
     */
    private boolean skipLock;
    /**
     * Id of the entry on screen, kept current by onPageSelected so the editor, saved state and
     * reloads follow the page the user swiped to. It is -1 when neither the intent nor the saved
     * state gives one.
     */
    private int entryId;
    private boolean isSearch;
    private String searchText;
    private AdView topAdView;
    private AdView bottomAdView;
    private InterstitialAd interstitialAd;
    private RemoteConfigManager adManager;
    private NotesDatabase entryRepository;
    private StringHolder logger;

    /**
     * Picks the light or the dark editor by the stored theme value (1 picks the light one) and
     * opens it on the current entry with action code 2. skipLock is set before startActivity so
     * the pause this causes does not arm the passcode lock.
     */
    private void openEditor(boolean isDoubleTap) {
        Intent intent;
        if (1 == LApplication.getLightDark()) {
            intent = new Intent(ActivityViewEntry.this, ActivityRichText.class);
        } else {
            intent = new Intent(ActivityViewEntry.this, ActivityRichTextDark.class);
        }
        intent.putExtra("entry_action", 2);
        intent.putExtra("entry_id", entryId);
        intent.putExtra("is_double_tap", isDoubleTap);
        skipLock = true;
        startActivity(intent);
    }

    /**
     * Rebuilds the page list around entryId: the list is seeded with that id and filled by one
     * repository call per direction. Setting the adapter again recreates every page, and the pager
     * then moves to the index of entryId, which is not 0 when ids were added in front of it.
     */
    private void loadEntries() {
        entryIds.clear();
        entryIds.add(entryId);
        entryRepository.loadMoreEntries(entryIds, true, isSearch, searchText);
        entryRepository.loadMoreEntries(entryIds, false, isSearch, searchText);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(findEntryPosition());
    }

    /**
     * @return - int position of entry id in array list, or its size if the id is missing
     */
    private int findEntryPosition() {
        int i = 0;
        // Linear scan. Example: with entryIds [9, 7, 5], entryId 7 gives 1; entryId 4 is not found
        // and gives 3.
        for (int it : entryIds) {
            if (it == entryId) {
                return i;
            }
            i++;
        }

        // loadEntries seeds the list with entryId, so this miss result needs the id to be absent.
        // ViewPager.setCurrentItem clamps an index past the end to the last page.
        return i;
    }

    /**
     * method to load interstitial ad
     */
    private void loadInterstitialAd() {
        // Ads are loaded only when this preference equals 1; with nothing stored, the default 2
        // skips them. loadTopAd and loadBottomAd use the same test.
        if (1 == LApplication.getPrefInt("product_remove_ads_journal_1", 2)) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(2131624095));

            // The request carries the child-directed flag and the maximum content rating from
            // remote config.
            AdRequest adRequest = JournalUtils.buildAdRequest(adManager.getFlag("ads_targeted_for_children"), adManager.getConfigString("max_ad_content_rating"));

            interstitialAd.loadAd(adRequest);

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Each successful load adds one to a stored counter that lasts across screens
                    // and runs; showInterstitialAd compares it with the configured frequency.
                    LApplication.saveInt("ad_loaded_count_add_view",
                            LApplication.getPrefInt("ad_loaded_count_add_view", 0) + 1);
                }
            });
        }
    }

    /**
     * method to show interstitial ad
     */
    private void showInterstitialAd() {
        // Worked case: with a frequency of 3, the first two loaded ads are not shown. After the
        // third load the counter is 3, so the ad shows on the next pause and both counters go back
        // to 0. A frequency of 0 or less shows every loaded ad.
        int loadedCount = LApplication.getPrefInt("ad_loaded_count_add_view", 0);
        if (1 == LApplication.getPrefInt("product_remove_ads_journal_1", 2)) {
            if (null != interstitialAd && interstitialAd.isLoaded() && loadedCount >= adManager.getInterstitialFrequencyAdd()) {
                // Shown from onPause, after the lock decision; skipLock lasts until the next
                // resume, like the screen's other exits.
                skipLock = true;
                interstitialAd.show();
                // Both stored counters, ad_loaded_count_main and this screen's own, are reset, so
                // a shown interstitial restarts the count in both.
                LApplication.saveInt("ad_loaded_count_main", 0);
                LApplication.saveInt("ad_loaded_count_add_view", 0);
            }
        }
    }

    /**
     * method to load top ad view
     */
    private void loadTopAd() {
        if (1 == LApplication.getPrefInt("product_remove_ads_journal_1", 2)) {
            final AdRequest adRequest = JournalUtils.buildAdRequest(adManager.getFlag("ads_targeted_for_children"), adManager.getConfigString("max_ad_content_rating"));

            // The view becomes visible only in onAdLoaded, so the slot appears once an ad has been
            // filled. The bottom banner follows the same pattern.
            topAdView.loadAd(adRequest);
            topAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    topAdView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // Unless the ads preference is 1, both banners are hidden, whatever the remote flags
            // say.
            hideAds();
        }
    }

    /**
     * method to load bottom ad view
     */
    private void loadBottomAd() {
        if (1 == LApplication.getPrefInt("product_remove_ads_journal_1", 2)) {
            final AdRequest adRequest = JournalUtils.buildAdRequest(adManager.getFlag("ads_targeted_for_children"),
                    adManager.getConfigString("max_ad_content_rating"));
            bottomAdView.loadAd(adRequest);
            bottomAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    bottomAdView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            hideAds();
        }
    }

    /**
     * decide and load top & bottom ads
     */
    public void loadAds() {
        // Returns early when the layout has no top ad view, and then the bottom banner is not
        // loaded either.
        if (null == topAdView) {
            return;
        }
        if (null != adManager) {
            // Each banner has its own remote flag, so either, both or neither may load. With a
            // null config nothing loads and the views keep their layout visibility.
            if (adManager.isShowAdsInView()) {
                loadTopAd();
            }

            if (adManager.isShowSmartAdsView()) {
                loadBottomAd();
            }
        }
    }

    /**
     * hide a top and bottom ads
     */
    public void hideAds() {
        if (null == topAdView) {
            return;
        }
        topAdView.setVisibility(View.GONE);
        bottomAdView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The flags are set before super.onBackPressed, which finishes the screen and leads to
        // onPause, where they stop the lock from being armed.
        skipLock = true;
        EntryViewFragment.leavingScreen = true;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        LApplication.applyTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(2131492904);

        ActivityUiUtils.applyHideUi(this);

        viewPager = findViewById(R.id.pager);

        // Activity title
        LApplication.setupToolbar(this, true);
        getSupportActionBar().setTitle(getString(2131623987));

        // Saved state wins over the intent, so a recreated screen reopens on the entry the user
        // had swiped to. A missing saved search_text becomes an empty string, while a missing
        // intent extra stays null.
        if (null != savedInstanceState) {
            entryId = savedInstanceState.getInt("entry_id", -1);
            isSearch = savedInstanceState.getBoolean("is_search", false);
            searchText = savedInstanceState.getString("search_text", "");
        } else {
            entryId = getIntent().getIntExtra("entry_id", -1);
            isSearch = getIntent().getBooleanExtra("is_search", false);
            searchText = getIntent().getStringExtra("search_text");
        }

        entryIds = new ArrayList<>();
        pagerAdapter = new EntryPagerAdapter(getSupportFragmentManager());
        // Reaching either end of the list loads more ids in that direction, then tells the adapter
        // the data changed, so paging through the entries never ends at a fixed edge. Newer ids go
        // in before the current one, so there the pages are rebuilt and the current id found again.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // entryId follows the visible page, so later reloads, the editor and saved state
                // all use it.
                entryId = entryIds.get(position);
                // With a single page, position 0 is also the last position, and only this first
                // branch runs.
                if (position == 0) {
                    entryRepository.loadMoreEntries(entryIds, false, isSearch,
                            searchText);
                    // Setting the adapter again recreates all pages, and the current entry is then
                    // found again. Example: on id 5 at index 0 of [5, 3], if the list becomes [9,
                    // 7, 5, 3], the pager moves to index 2 and the user stays on the same entry.
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.setCurrentItem(findEntryPosition());
                } else if (position == entryIds.size() - 1) {
                    entryRepository.loadMoreEntries(entryIds, true, isSearch,
                            searchText);
                    // Ids added after the current index leave its position unchanged, so a
                    // data-set notice is enough here.
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        });

        // The config object and the ad views must exist before loadAds, which returns early
        // without either.
        adManager = new RemoteConfigManager(this);
        adManager.fetchConfig();
        topAdView = findViewById(R.id.adViewTop);
        bottomAdView = findViewById(R.id.adViewSmart);
        loadAds();
        loadInterstitialAd();

        ActivityUiUtils.applyTaskDescription(this);

        // The repository is created at the end of onCreate, which still comes before onStart,
        // where loadEntries first uses it.
        entryRepository = new NotesDatabase(this, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Posted by a page on a double tap (true) or by the new-entry menu item (false). It is
     * delivered on the main thread, and only between onStart and onStop while this screen is
     * registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(DoubleTapEvent event) {
        openEditor(event.isDoubleTap());
    }

    @Override
    protected void onPause() {
        if (!skipLock && !EntryViewFragment.leavingScreen && !ImageAdapter.imageOpened) {
            LApplication.saveBoolean("show_lock", true);
        }
        // The interstitial is tried after the lock decision: it shows during this pause, whatever
        // caused it, so it must not keep a press of home from locking the journal.
        showInterstitialAd();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 500 matches the request code that EntryViewFragment.exportEntry uses. The request is
        // made on this activity, so the result arrives here and is passed to the pages as a
        // PermissionGrantedEvent. An empty result, as from a cancelled request, counts as a denial
        // and shows an error toast.
        if (500 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                EventBus.getDefault().post(new PermissionGrantedEvent());
            } else {
                styled.toast.lib.ToastHelper.makeError(this, this.getString(2131624179), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        logger = new StringHolder(logTag);

        // All three exit flags are cleared on each resume, so each one covers only the exit that
        // set it.
        skipLock = false;
        EntryViewFragment.leavingScreen = false;
        ImageAdapter.imageOpened = false;

        // Rebuilds the options menu so the pages' onCreateOptionsMenu runs again with their
        // current star state.
        invalidateOptionsMenu();

        // require passcode
        if (LApplication.getPrefBoolean("show_lock", false) && LApplication.getPrefBoolean("lock_set", false)) {
            startActivity(new Intent(this, ActivityUnlock.class));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These are the three values that onCreate reads back.
        outState.putInt("entry_id", entryId);
        outState.putBoolean("is_search", isSearch);
        outState.putString("search_text", searchText);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        // Reloads after registering on every start, so on return from the editor the pages are
        // rebuilt from the repository around entryId.
        loadEntries();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so a stopped screen receives no double-tap
        // events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * pager adapter
     */
    class EntryPagerAdapter extends FragmentStatePagerAdapter {

        private EntryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each page is built from the id at its index in the shared list. The state adapter saves
         * and drops pages that go out of range, and calls this again to rebuild one.
         */
        @Override
        public Fragment getItem(int position) {
            return EntryViewFragment.newInstance(entryIds.get(position), isSearch, searchText);
        }

        @Override
        public int getCount() {
            // Reads the shared list live, so the pager takes a changed size only after
            // notifyDataSetChanged or setAdapter.
            return entryIds.size();
        }
    }
}
