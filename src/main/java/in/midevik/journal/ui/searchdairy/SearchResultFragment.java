/*
 * Lists search results for the search screen, using an EntryAdapter switched to search mode and
 * filled page by page by a NotesDatabase. search() restarts paging, scrolls to the top and passes
 * the trimmed term to the adapter. It then loads all entries when the term is empty, or matching
 * entries otherwise, with direction "DESC" in both cases. A scroll listener requests further pages
 * for the same query while the user scrolls down. When "item_change" shows edits made elsewhere,
 * onResume reruns the current query and returns to the row saved in onPause.
 */
package in.midevik.journal.ui.searchdairy;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import in.midevik.journal.R;
import in.midevik.journal.adapter.EntryAdapter;
import in.midevik.journal.g.NotesDatabase;
import in.midevik.journal.f.DividerDecoration;
import in.midevik.journal.f.SectionDecoration;
import in.midevik.journal.util.LApplication;

public class SearchResultFragment extends Fragment {

    private static final String LOG_TAG = "a";
    /**
     * Public so the host activity can read and reset its launchedActivity flag.
     */
    public EntryAdapter resultAdapter;
    private RecyclerView resultList;
    private TextView emptyTextView;
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;
    /**
     * Controls paging. It is cleared when a load adds no rows and set again by search or
     * onCreateView.
     */
    private boolean canLoadMore;
    private NotesDatabase entryLoader;
    /**
     * The last trimmed search term; an empty string means all entries are listed.
     */
    private String query;
    private int scrollPosition;
    private SectionDecoration listDecoration;

    public void showEmptyView() {
        if (null != emptyTextView) {
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run after onActivityCreated, because it uses emptyTextView, entryLoader and resultList
     * without null checks. Example: "  rain " is searched as "rain", while "   " becomes "" and
     * loads all entries.
     */
    public void search(String text) {
        emptyTextView.setVisibility(View.GONE);
        String searchTerm = text.trim();
        // Paging restarts, so the new term's results begin at the first page rather than
        // continuing the old query's offset.
        entryLoader.resetPaging();
        canLoadMore = true;
        resultList.scrollToPosition(0);
        query = searchTerm;
        resultAdapter.setSearchText(query);
        // Header ids restart at 0 with the new results, so a fresh decoration drops the old labels.
        resultList.removeItemDecoration(listDecoration);
        listDecoration = new SectionDecoration(resultAdapter);
        resultList.addItemDecoration(listDecoration);
        if (searchTerm.equals("")) {
            entryLoader.loadEntries("DESC", 0);
        } else {
            entryLoader.searchEntries(query, "DESC");
        }
    }

    public void hideEmptyView() {
        if (emptyTextView != null) {
            emptyTextView.setVisibility(View.GONE);
        }
    }

    public void showUndoSnackbar() {
        // Shown from the activity's onEntryDeleted. The action goes to the same loader that fills
        // this list.
        Snackbar.make(getView().findViewById(R.id.coordinator), getString(2131624158), Snackbar.LENGTH_LONG)
                .setAction(getString(2131623980), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        entryLoader.notifyLastDeleted();
                    }
                })
                .setActionTextColor(LApplication.resolveColor(2131099726))
                .show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The empty query is set before the scroll listener below can read it.
        query = "";
        resultList = getView().findViewById(R.id.search_result_list);
        emptyTextView = getView().findViewById(R.id.empty_search_text);
        // A divider with left and right insets and a color, all taken from resources, is drawn
        // between rows.
        DividerDecoration dividerDecoration = new DividerDecoration.DividerDecorationBuilder(getActivity())
                .setLeftInset(2131165273)
                .setRightInset(2131165274)
                .setColorResource(2131099738)
                .build();

        resultList.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        resultList.setLayoutManager(layoutManager);
        resultList.addItemDecoration(dividerDecoration);

        resultAdapter = new EntryAdapter(getActivity());
        // Search mode is set before the first load fills the adapter.
        resultAdapter.setSearchActive(true);
        listDecoration = new SectionDecoration(resultAdapter);
        entryLoader = new NotesDatabase(getActivity(), resultAdapter);
        // Lists all entries first, so an empty search box shows everything.
        entryLoader.loadEntries("DESC", 0);
        resultList.setAdapter(resultAdapter);
        resultList.addItemDecoration(listDecoration);
        resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls check whether another page is needed.
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    // Loads the next page once the end of the list comes into view
                    if (canLoadMore) {
                        // Example: 8 visible rows starting at position 20 in a list of 29 give 28
                        // >= 28, so the next page loads for the current query.
                        if (visibleItemCount + firstVisibleItem >= totalItemCount - 1) {
                            if (query.equals("")) {
                                entryLoader.loadEntries("DESC", 0);
                            } else {
                                entryLoader.searchEntries(query, "DESC");
                            }
                            // A page that brought no rows was the last; a new search loads again.
                            canLoadMore = layoutManager.getItemCount() > totalItemCount;
                        }
                    } else {
                        if (firstVisibleItem >= visibleItemCount + totalItemCount) {
                            canLoadMore = true;
                        }
                    }
                }
            }
        });
        resultAdapter.setEntryStore(entryLoader);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(LOG_TAG, "onConfigurationChanged: ");
        resultList.removeItemDecoration(listDecoration);
        listDecoration = new SectionDecoration(resultAdapter);
        resultList.addItemDecoration(listDecoration);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paging starts enabled for each new view.
        canLoadMore = true;
        return inflater.inflate(2131492942, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records the first fully visible row, which is -1 (NO_POSITION) when no row is fully
        // visible.
        scrollPosition = ((LinearLayoutManager) resultList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        int status = LApplication.getPrefInt("item_change", -1);
        // The flag is not cleared here; EntryListFragment.onResume clears it after its own reload.
        // search resets paging and scrolls to row 0, so the saved row is restored afterwards.
        if (status == 1 || status == 2 || status == 3) {
            resultList.removeItemDecoration(listDecoration);
            listDecoration = new SectionDecoration(resultAdapter);
            resultList.addItemDecoration(listDecoration);
            search(query);
            resultList.scrollToPosition(scrollPosition);
        }
    }

}
