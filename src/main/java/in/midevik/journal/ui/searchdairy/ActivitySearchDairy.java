/*
 * Hosts the search screen: a toolbar, an AutoCompleteTextView whose suggestions come from saved
 * search history, and a SearchResultFragment that shows matches. Every text change runs a live
 * search in the fragment. Enter, the search key, the search menu item and onDestroy go through
 * performSearch, which also stores keywords longer than two characters in history. Entry callbacks
 * record edits in the shared "item_change" preference so the main list can reload. onPause sets
 * "show_lock" unless the screen was left by back, home, an export viewer or an activity the
 * adapter launched, and onResume opens ActivityUnlock when both "show_lock" and "lock_set" are
 * true.
 */
package in.midevik.journal.ui.searchdairy;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import in.midevik.journal.R;
import in.midevik.journal.d.CalendarView;
import in.midevik.journal.d.ExportCallback;
import in.midevik.journal.e.EntryRecord;
import in.midevik.journal.ui.lock.ActivityUnlock;
import in.midevik.journal.util.ActivityUiUtils;
import in.midevik.journal.util.JournalUtils;
import in.midevik.journal.util.LApplication;
import in.midevik.journal.util.Logger;
import in.midevik.journal.util.StringHolder;
import in.midevik.journal.util.ToastHelper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ActivitySearchDairy extends AppCompatActivity
        implements ExportCallback, CalendarView {

    private static final String LOG_TAG = "ActivitySearchDairy";
    private SearchResultFragment resultFragment;
    private AutoCompleteTextView searchInput;
    private Toolbar toolbar;
    private InputMethodManager inputMethodManager;
    /**
     * True when the screen is left on purpose: back, home, or opening an exported file. onPause
     * then skips setting "show_lock", and onResume clears it again.
     */
    private boolean exitRequested;
    /**
     * Value returned by LApplication.applyTheme. A value of 1 selects the first suggestion row
     * layout, and anything else selects the second.
     */
    private int themeMode;
    private StringHolder logger;

    /**
     * Copies the history set into an array for ArrayAdapter, so suggestions follow the set's
     * iteration order.
     */
    private void refreshSuggestions() {
        Set<String> set = LApplication.getSearchHistory();
        String[] strings = new String[set.size()];
        strings = set.toArray(strings);
        ArrayAdapter<String> adapter;
        if (1 == themeMode) {
            adapter = new ArrayAdapter<>(ActivitySearchDairy.this,
                    2131492956, strings);
        } else {
            adapter = new ArrayAdapter<>(ActivitySearchDairy.this,
                    2131492957, strings);
        }
        searchInput.setAdapter(adapter);
    }

    /**
     * Keywords of three or more characters, such as "tea" but not "go", are added to history. The
     * suggestions and the menu are then refreshed so the clear item appears. The search itself
     * runs for any text, including empty text.
     */
    private void performSearch() {
        String keyword = searchInput.getText().toString();
        if (JournalUtils.isNonEmpty(keyword)) {
            if (2 < keyword.length()) {
                Set<String> set = new HashSet<String>();
                // saveSearchHistory is handed a set holding just this one keyword.
                set.add(keyword);
                LApplication.saveSearchHistory(set);
                refreshSuggestions();
                invalidateOptionsMenu();
            }
        }
        searchInput.dismissDropDown();
        resultFragment.search(keyword);
    }

    @Override
    public void onEntryAction(EntryRecord record, int exportType) {
        // Passes this activity both as the context and as the final argument of exportEntry.
        JournalUtils.exportEntry(this, record, exportType, this);
    }

    @Override
    public void onExported(final String destination, int type) {
        String message = getString(2131624216);
        // Type 0 is opened as plain text, and any other type as PDF.
        final String mimeType = type == 0 ? "text/plain" : "application/pdf";
        Snackbar.make(findViewById(R.id.coordinator), message, Snackbar.LENGTH_LONG)
                .setAction(getString(2131623977), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File file = new File(destination);
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        viewIntent.setDataAndType(JournalUtils.exportUri(ActivitySearchDairy.this, file), mimeType);
                        startActivity(viewIntent);
                        // This is set inside the click handler, before the activity pauses for the
                        // viewer, so onPause sees it and does not request the lock.
                        exitRequested = true;
                    }
                })
                .setActionTextColor(LApplication.resolveColor(2131099726))
                .show();
    }

    @Override
    public void onEntryDeleted() {
        // Status 3 makes the list screens reload when they resume. The undo snackbar is then shown
        // in the result fragment.
        LApplication.saveInt("item_change", 3);
        resultFragment.showUndoSnackbar();
    }

    @Override
    public void onEntryInserted() {
        // Status 2 is the same value onEntryUpdated writes.
        LApplication.saveInt("item_change", 2);
        resultFragment.hideEmptyView();
    }

    @Override
    public void hideEmptyState() {

    }

    @Override
    public void showEmptyState() {
        resultFragment.showEmptyView();
    }

    @Override
    public void onEntryUpdated() {
        LApplication.saveInt("item_change", 2);
    }

    @Override
    public void onBackPressed() {
        // Set before super so the onPause that follows leaves "show_lock" unset.
        exitRequested = true;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the views created next
        // use it.
        themeMode = LApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(2131492900);
        ActivityUiUtils.applyHideUi(this);
        toolbar = LApplication.setupToolbar(ActivitySearchDairy.this, true);
        getSupportActionBar().setTitle(getString(2131623987));
        resultFragment = new SearchResultFragment();
        searchInput = findViewById(R.id.input_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Searches on every keystroke, without storing history; only performSearch adds to
                // history.
                resultFragment.search(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent event) {
                // Fires for a hardware enter key event or the IME search action. The keyboard
                // hides after every editor action, and returning false leaves the default handling
                // in place.
                if ((null != event && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || action == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                }
                inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                return false;
            }
        });
        searchInput.requestFocus();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.main_fragment, resultFragment);
        transaction.commit();
        ActivityUiUtils.applyTaskDescription(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131558404, menu);
        // The clear item shows only while some search history exists.
        if (LApplication.getSearchHistory().size() > 0) {
            menu.findItem(R.id.action_clear).setVisible(true);
        } else {
            menu.findItem(R.id.action_clear).setVisible(false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs performSearch one last time, so text longer than two characters is saved to history
        // even when no search was submitted.
        performSearch();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (android.R.id.home == item.getItemId()) {
            inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            exitRequested = true;
            // exitRequested is set before finish, so the pause that follows does not request the
            // lock.
            finish();
        } else if (R.id.action_search == item.getItemId()) {
            inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            performSearch();
        } else if (R.id.action_clear == item.getItemId()) {
            LApplication.clearSearchHistory();
            refreshSuggestions();
            ToastHelper.showToast(getString(2131624023));
            invalidateOptionsMenu();
            // Clearing the text fires the watcher, which reruns the search with an empty term and
            // lists all entries.
            searchInput.setText("");
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The lock is requested only when the user did not leave on purpose and the result adapter
        // did not launch an activity of its own.
        if (!exitRequested) {
            if (!resultFragment.resultAdapter.launchedActivity) {
                LApplication.saveBoolean("show_lock", true);
            }
        }
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger = new StringHolder(LOG_TAG);
        Logger.logInfo(LOG_TAG, "== onResume" + LApplication.getPrefBoolean("show_lock", false));
        // Both exit flags are cleared on every resume, so each later pause decides afresh whether
        // to request the lock.
        exitRequested = false;
        resultFragment.resultAdapter.launchedActivity = false;
        // Forces the soft keyboard up each time the screen resumes.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        refreshSuggestions();
        // The unlock screen opens only when a lock is configured ("lock_set") and a lock was
        // requested ("show_lock").
        if (LApplication.getPrefBoolean("show_lock", false) && LApplication.getPrefBoolean("lock_set", false)) {
            Intent intent = new Intent(this, ActivityUnlock.class);
            startActivity(intent);
        }
    }

}
