/*
 * Shows the journal's entry list together with a horizontal strip of selected tags, an empty-state
 * prompt, a floating add button and two banner ads. A NotesDatabase built around the EntryAdapter
 * fills the adapter page by page. refreshList resets paging and reloads either all entries in the
 * current sort order or the tag-filtered set, and a scroll listener asks for more pages near the
 * end. Screens such as the search activity record edits in the shared "item_change" preference;
 * onResume reads it to reload and return to the row saved in onPause. refreshList,
 * showSelectedTags and the snackbar methods use views and objects that only onActivityCreated
 * creates.
 */
package in.midevik.journal.ui.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import in.midevik.journal.R;
import in.midevik.journal.adapter.TagListAdapter;
import in.midevik.journal.adapter.EntryAdapter;
import in.midevik.journal.adapter.a.FontOption;
import in.midevik.journal.g.NotesDatabase;
import in.midevik.journal.f.SectionDecoration;
import in.midevik.journal.d.DrawerHost;
import in.midevik.journal.ui.addentry.ActivityRichText;
import in.midevik.journal.ui.addentry.ActivityRichTextDark;
import in.midevik.journal.ui.addentry.richedittext.TextStyle;
import in.midevik.journal.util.JournalUtils;
import in.midevik.journal.util.LApplication;
import in.midevik.journal.util.RemoteConfigManager;

import java.io.File;

public class EntryListFragment extends Fragment {

    private static final String LOG_TAG = "a";

    /**
     * Set to true whenever this fragment starts another activity, either the editor or an export
     * viewer. It is public and is never cleared in this class.
     */
    public boolean resumeFromEditor;
    public EntryAdapter entryAdapter;
    private RecyclerView tagList;
    private RecyclerView entryList;
    private TagListAdapter tagAdapter;
    private RemoteConfigManager adManager;
    private TextView emptyTextView;
    private ImageView emptyImageView;
    /**
     * These three fields hold the layout manager's counts, captured on each scroll event by the
     * paging listener.
     */
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;
    /**
     * Controls paging. It is cleared when a load adds no rows and set again by refreshList, by
     * onCreateView, or by the else branch of the paging listener.
     */
    private boolean canLoadMore;
    /**
     * Stops a second tap on the same undo snackbar from restoring twice. It is reset each time a
     * new undo snackbar is shown.
     */
    private boolean undoPerformed;
    private NotesDatabase entryLoader;
    /**
     * Direction word passed to loadEntries, either "ASC" or "DESC". It starts as the "sort_order"
     * argument, or "DESC" when that argument is absent.
     */
    private String sortOrder;
    /**
     * Passed both to loadEntries and to EntryAdapter.setMode. It stays 0 until setSortOrder runs.
     */
    private int sortType;
    private FloatingActionButton addButton;
    /**
     * When true, the next onPause stores 0 instead of the current position, so the list comes back
     * at the top.
     */
    private boolean suppressScrollRestore;
    private int scrollPosition;
    /**
     * Time of the last tap on the add button, in elapsedRealtime milliseconds, used to ignore
     * quick repeated taps.
     */
    private long lastClickTime;
    private AdView topAdView;
    private AdView bottomAdView;
    /**
     * Section decoration bound to entryAdapter. It is replaced with a new instance, never reused,
     * whenever the list reloads or the configuration changes.
     */
    private SectionDecoration listDecoration;

    /**
     * Uses the first entry of TextStyle.fontFaces. An asset font is loaded from the app's assets
     * by its file name; any other font is looked up as a family name in normal style.
     */
    private void applyTypeface() {
        FontOption option = TextStyle.fontFaces[0];
        Typeface typeface = option.isAsset()
                ? Typeface.createFromAsset(getActivity().getAssets(), option.getFontName())
                : Typeface.create(option.getFontName(), Typeface.NORMAL);
        emptyTextView.setTypeface(typeface);
    }

    private void openNewEntry() {
        // A value of 1 opens ActivityRichText, and any other value opens ActivityRichTextDark.
        int theme = LApplication.getLightDark();
        Intent intent;
        if (1 == theme) {
            intent = new Intent(getContext(), ActivityRichText.class);
        } else {
            intent = new Intent(getContext(), ActivityRichTextDark.class);
        }
        intent.putExtra("entry_action", 1);
        resumeFromEditor = true;
        // Together with the flag below, this makes onPause keep position 0 rather than record the
        // current row, so onResume scrolls to the top after a new entry.
        scrollPosition = 0;
        suppressScrollRestore = true;
        startActivity(intent);
    }

    private void showAllEntries() {
        ((DrawerHost) getActivity()).showAllEntries();
    }

    /**
     * Loads the top banner only when the "product_remove_ads_journal_1" preference reads 1; an
     * unset preference reads as 2. The banner stays hidden until its listener reports a loaded ad.
     */
    private void loadTopAd() {
        int productPaid = LApplication.getPrefInt("product_remove_ads_journal_1", 2);
        if (1 == productPaid) {
            AdRequest adRequest = JournalUtils.buildAdRequest(
                    adManager.getFlag("ads_targeted_for_children"),
                    adManager.getConfigString("max_ad_content_rating"));
            topAdView.loadAd(adRequest);
            topAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    topAdView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // Any failed check hides both banners, including a bottom banner that loaded earlier.
            hideAds();
        }
    }

    /**
     * Uses the same preference check as loadTopAd, and also needs JournalUtils.isGreaterOrEqual to
     * pass for the entry count against the remote-config minimum. If either check fails, both
     * banners are hidden.
     */
    private void loadBottomAd() {
        int productPaid = LApplication.getPrefInt("product_remove_ads_journal_1", 2);
        if (1 == productPaid && JournalUtils.isGreaterOrEqual(entryLoader.countEntries(), adManager.getMinEntriesCountForAds())) {
            AdRequest adRequest = JournalUtils.buildAdRequest(
                    adManager.getFlag("ads_targeted_for_children"),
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
     * Copies ActivityMain.selectedTags into the tag strip and hides the strip when it ends up
     * empty. It then reloads the list so the tag filter takes effect.
     */
    public void showSelectedTags() {
        tagAdapter.setItems(ActivityMain.selectedTags);
        tagList.setVisibility(tagAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        refreshList();
    }

    /**
     * A view mode of 2 sorts ascending; any other value sorts descending. Before
     * onActivityCreated the adapter is still null, and onActivityCreated applies the mode itself.
     */
    public void setSortOrder(int viewMode, int mode) {
        sortOrder = 2 == viewMode ? "ASC" : "DESC";
        sortType = mode;
        if (null != entryAdapter) {
            entryAdapter.setMode(sortType);
        }
    }

    public void showExportSnackbar(final String destination, int type) {
        String message = getString(2131624216);
        // Type 0 is opened as plain text, and any other type as PDF.
        final String mimeType = type == 0 ? "text/plain" : "application/pdf";
        Snackbar.make(getView().findViewById(R.id.coordinator), message, Snackbar.LENGTH_LONG)
                .setAction(getString(2131623977), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File file = new File(destination);
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        // NO_HISTORY keeps the viewer out of the back stack. The grant flag lets
                        // the viewer read the URI built by JournalUtils.exportUri.
                        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        viewIntent.setDataAndType(JournalUtils.exportUri(getContext(), file), mimeType);
                        startActivity(viewIntent);
                        resumeFromEditor = true;
                    }
                })
                .setActionTextColor(LApplication.resolveColor(2131099726))
                .show();
    }

    /**
     * Returns early if onActivityCreated has not yet found the views. With tags selected, only the
     * text changes. Otherwise hasEntries decides: when true, a tap shows all entries and the image
     * hides; when false, a tap opens a new entry and the image shows.
     */
    public void updateEmptyView(boolean hasEntries) {
        if (null == emptyTextView) {
            return;
        }
        final boolean filterActive = !ActivityMain.selectedTags.isEmpty();
        // In this branch, the click listener and the image keep whatever state an earlier call or
        // onActivityCreated left them in.
        if (filterActive) {
            emptyTextView.setText(getString(2131624171));
        } else if (hasEntries) {
            emptyTextView.setText(getString(2131624189));
            emptyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAllEntries();
                }
            });
            emptyImageView.setVisibility(View.GONE);
        } else {
            emptyTextView.setText(getString(2131624146));
            emptyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNewEntry();
                }
            });
            emptyImageView.setVisibility(View.VISIBLE);
        }
        emptyTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Pages only when no tag is selected. A tag-filtered list is loaded by a single
     * loadEntriesByTags call in refreshList, so scrolling it requests nothing more here.
     */
    public void loadMore() {
        if (ActivityMain.selectedTags.isEmpty()) {
            entryLoader.loadEntries(sortOrder, sortType);
        }
    }

    public void showUndoSnackbar() {
        // Reset for each new snackbar, so each deletion gets exactly one undo.
        undoPerformed = false;
        Snackbar.make(getView().findViewById(R.id.coordinator), getString(2131624158), Snackbar.LENGTH_LONG)
                .setAction(getString(2131623980), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!undoPerformed) {
                            entryLoader.notifyLastDeleted();
                            undoPerformed = true;
                        }
                    }
                })
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Pending images are deleted when the snackbar times out or is swiped away.
                        // The undo action keeps them; a deletion that replaces this snackbar
                        // deletes them itself.
                        if (event == DISMISS_EVENT_TIMEOUT || event == DISMISS_EVENT_SWIPE) {
                            entryLoader.deletePendingImages();
                        }
                    }
                })
                .setActionTextColor(LApplication.resolveColor(2131099726))
                .show();
    }

    public void hideEmptyView() {
        // Only the text view is null-checked; onActivityCreated assigns the image view in the same
        // pass.
        if (emptyTextView != null) {
            emptyTextView.setVisibility(View.GONE);
            emptyImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps in a fresh SectionDecoration before reloading, so headers are built from the new rows.
     * It then resets paging and loads the first page, by tags when any are selected and by sort
     * order otherwise.
     */
    public void refreshList() {
        entryList.removeItemDecoration(listDecoration);
        listDecoration = new SectionDecoration(entryAdapter);
        entryList.addItemDecoration(listDecoration);
        entryLoader.resetPaging();
        // Re-enables paging that an earlier empty page had switched off.
        canLoadMore = true;
        if (ActivityMain.selectedTags.isEmpty()) {
            entryLoader.loadEntries(sortOrder, sortType);
        } else {
            entryLoader.loadEntriesByTags();
        }
    }

    public void refreshAds() {
        // Does nothing until onActivityCreated has found the ad views.
        if (null == topAdView) {
            return;
        }

        // Each banner has its own remote-config switch. When a switch is off, that banner's loader
        // is not called and its visibility is left unchanged.
        if (null != adManager) {
            if (adManager.isShowAdsInHome()) {
                loadTopAd();
            }
            if (adManager.isShowSmartAdsHome()) {
                loadBottomAd();
            }
        }
    }

    public void hideAds() {

        // Returns early when called before the ad views are looked up, for example from refreshAds
        // or a loader.
        if (null == topAdView) {
            return;
        }

        topAdView.setVisibility(View.GONE);
        bottomAdView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adManager = new RemoteConfigManager(getActivity());
        // Fetching starts here, so the ad switches and thresholds read later come from this
        // manager.
        adManager.fetchConfig();
        entryList = getView().findViewById(R.id.entry_list);
        tagList = getView().findViewById(R.id.date_list);
        emptyTextView = getView().findViewById(R.id.empty_text);
        emptyImageView = getView().findViewById(R.id.empty_image);
        applyTypeface();
        entryList.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        entryList.setLayoutManager(layoutManager);
        // Hides the add button while the list moves and shows it again once scrolling stops.
        entryList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    addButton.show();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // By Java precedence this reads dy > 0 || (dy < 0 && shown). Any downward scroll
                // hides the button; an upward scroll hides it only while it is shown.
                if (dy > 0 || dy < 0 && addButton.isShown()) {
                    addButton.hide();
                }
            }
        });
        entryAdapter = new EntryAdapter(getActivity());
        listDecoration = new SectionDecoration(entryAdapter);
        // The loader writes rows into the adapter it is given. setEntryStore below then gives the
        // adapter the loader back.
        entryLoader = new NotesDatabase(getActivity(), entryAdapter);
        addButton = getView().findViewById(R.id.add_button);
        topAdView = getView().findViewById(R.id.top_ad_view);
        bottomAdView = getView().findViewById(R.id.bottom_ad_view);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 300 ms of the previous tap are ignored, and lastClickTime updates on
                // every tap. With taps 200 ms apart, only the first one opens the editor.
                if (SystemClock.elapsedRealtime() - lastClickTime > 300L) {
                    openNewEntry();
                }
                lastClickTime = SystemClock.elapsedRealtime();
            }
        });
        // The first page loads with sortOrder from onCreateView and sortType from setSortOrder,
        // which is 0 if setSortOrder has not run.
        entryLoader.loadEntries(sortOrder, sortType);
        entryAdapter.setMode(sortType);
        entryList.setAdapter(entryAdapter);
        entryList.addItemDecoration(listDecoration);
        entryList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // Loads the next page once the end of the list comes into view
                if (canLoadMore) {
                    // Example: 10 visible rows starting at position 45 in a list of 56 give 55 >=
                    // 55, so the next page is requested.
                    if (visibleItemCount + firstVisibleItem >= totalItemCount - 1) {
                        loadMore();
                        // A page that brought no rows was the last; refreshList loads again.
                        canLoadMore = layoutManager.getItemCount() > totalItemCount;
                    }
                } else {
                    if (firstVisibleItem >= visibleItemCount + totalItemCount) {
                        canLoadMore = true;
                    }
                }
            }
        });
        entryAdapter.setEntryStore(entryLoader);
        emptyImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewEntry();
            }
        });
        emptyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewEntry();
            }
        });
        // With no entries at all, the empty prompt shows at once, before any loader callback
        // arrives.
        if (entryLoader.countEntries() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
            emptyImageView.setVisibility(View.VISIBLE);
        }

        LinearLayoutManager tagLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        tagList.setLayoutManager(tagLayoutManager);
        // showSelectedTags below fills the strip and calls refreshList, which resets paging and
        // loads the first page again.
        tagAdapter = new TagListAdapter(getActivity(), null, false, null);
        tagList.setAdapter(tagAdapter);
        showSelectedTags();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(LOG_TAG, "onConfigurationChanged: ");
        entryList.removeItemDecoration(listDecoration);
        listDecoration = new SectionDecoration(entryAdapter);
        entryList.addItemDecoration(listDecoration);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        canLoadMore = true;
        sortOrder = "DESC";
        if (null != this.getArguments()) {
            sortOrder = this.getArguments().getString("sort_order", "DESC");
        }
        scrollPosition = 0;
        return inflater.inflate(2131492939, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LApplication.saveInt("item_change", -1);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ads are paused here and resumed in onResume, so the ad views must already exist by the
        // first pause.
        topAdView.pause();
        bottomAdView.pause();
        if (suppressScrollRestore) {
            scrollPosition = 0;
            suppressScrollRestore = false;
        } else {
            // Records the first fully visible row. This is RecyclerView.NO_POSITION (-1) when no
            // row is fully visible.
            scrollPosition = ((LinearLayoutManager) entryList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        topAdView.resume();
        bottomAdView.resume();
        int status = LApplication.getPrefInt("item_change", -1);
        // ActivitySearchDairy writes 2 for inserts and updates and 3 for deletions. For each of
        // the statuses 1, 2 and 3, the list reloads, returns to the saved row and clears the flag.
        if (status == 1 || status == 2 || status == 3) {
            refreshList();
            entryList.scrollToPosition(scrollPosition);
            LApplication.saveInt("item_change", -1);
        }
    }

}
