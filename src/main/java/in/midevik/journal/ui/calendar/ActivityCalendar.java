/*
 * Shows a month calendar that marks the days holding entries, with a list of the entries for the
 * selected day below it. onCreate picks one of two calendar views by theme, opens the database and
 * adapter, and loads today's entries and the current month's markers. Day clicks and month scrolls
 * then reload through showEntries and showMonth. The adapter's callbacks for export, delete,
 * insert and update reuse those two methods and write the "item_change" preference. onPause and
 * onResume share the exiting flag and the adapter's entryOpened flag to decide whether to request
 * the unlock screen when the user returns.
 */
package in.midevik.journal.ui.calendar;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.google.android.material.snackbar.Snackbar;

import in.midevik.journal.R;
import in.midevik.journal.adapter.EntryListAdapter;
import in.midevik.journal.d.CalendarView;
import in.midevik.journal.d.ExportCallback;
import in.midevik.journal.g.NotesDatabase;
import in.midevik.journal.e.Entry;
import in.midevik.journal.e.EntryRecord;
import in.midevik.journal.ui.lock.ActivityUnlock;
import in.midevik.journal.util.ActivityUiUtils;
import in.midevik.journal.util.JournalUtils;
import in.midevik.journal.util.LApplication;
import in.midevik.journal.util.Logger;
import in.midevik.journal.util.StringHolder;
import in.midevik.journal.util.ThemeOption;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 *
 *
 *This is the calendar view activity
 *
 *
 */

public class ActivityCalendar extends AppCompatActivity implements ExportCallback, CalendarView {
    /* UI Widgets */
ImageView prevButton;
    ImageView nextButton;
TextView monthTitle;

    //the database
    NotesDatabase database;

    RecyclerView entryList;
     CompactCalendarView calendarView;
    TextView emptyView;

    private static final String TAG = ActivityCalendar.class.getSimpleName();
    /**
     * Last day clicked or month scrolled to, set to now in onCreate; the callbacks and onResume
     * reload from it.
     */
    private Date selectedDate;
    /**
     * Saved in onPause and restored in onResume when the list is reloaded after an entry change.
     */
    private int scrollPosition;
    /**
     * True when the user leaves on purpose (back, home, opening an exported file), so onPause does
     * not request the lock.
     */
    private boolean exiting;
    EntryListAdapter adapter;
    private Snackbar snackbar;

    /**
     * Replaces the whole adapter contents with the database's entries for the given day, then
     * shows the empty view when that list has no items.
     */
    private void showEntries(Date date) {
        //way to get entries for date
        ArrayList<Entry> entries = database.getEntriesForDate(date);
        //update the adapter
        adapter.setEntries(entries);
        //and display the empty view

        emptyView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the calendar markers: one event per stored date-time of the month, each coloured
     * with the current theme's primary colour.
     */
    private void showMonth(Date date) {
        monthTitle.setText(JournalUtils.formatMonthYear(date));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getTime());
        // Calendar.MONTH is zero-based, so a date in March passes 2 here.
        ArrayList<Long> dateTimes = database.getDateTimesForMonth(calendar.get(Calendar.MONTH));
        List<com.github.sundeepk.compactcalendarview.domain.Event> events = new ArrayList<>();
        for (Long dateTime : dateTimes) {
            events.add(new com.github.sundeepk.compactcalendarview.domain.Event(ThemeOption.themes.get(LApplication.getThemeId()).primaryColor, dateTime, ""));
        }
        // Old events are cleared first so markers from another month, or from deleted entries, do
        // not remain on screen.
        calendarView.removeAllEvents();
        calendarView.addEvents(events);
        // Any reload of the month, such as a scroll or an insert, closes a pending undo snackbar,
        // which ends the chance to undo that deletion.
        if (null != snackbar && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

@Override
    public void onEntryAction(EntryRecord entry, int type) {
        // Passes this activity as the export callback, so onExported runs when the file is
        // written; type is passed through unchanged.
        JournalUtils.exportEntry(this, entry, type, this);

    }

    //This callback is called on export completed
    @Override
    public void onExported(final String fileName, final int type) {
        //show export options
        final String msg = getString(R.string.entry_exported);
        // Type 0 is opened as plain text, and any other type as PDF.
        final String mimeType = type == 0 ? "text/plain" : "application/pdf";
        //show options
        Snackbar.make(findViewById(R.id.homelinearLayout), msg, Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.view), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File exportFile = new File(fileName);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The read grant lets the viewing app open the file through the URI from
                        // exportUri; NO_HISTORY keeps the viewer off the back stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(JournalUtils.exportUri(ActivityCalendar.this, exportFile), mimeType);
                        startActivity(intent);
                        // Marks this as a deliberate exit, so the onPause caused by the viewer
                        // opening does not request the lock.
                        exiting = true;

                    }
                }).setActionTextColor(LApplication.resolveColor(R.color.green_A200))
                .show();
    }

    @Override
    public void onEntryDeleted() {
        // Value 3 records a deletion; onResume reloads the list for values 1, 2 and 3.
        LApplication.saveInt("item_change", 3);
        // Called before the new snackbar is created, so its dismissal step only closes an older
        // snackbar, not this one.
        showMonth(selectedDate);
        snackbar = Snackbar.make(findViewById(R.id.homelinearLayout), getString(R.string.entry_deleted), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo takes the last deleted entry back from the database and puts it
                        // into the adapter.
                        adapter.restoreEntry(database.restoreLastDeleted());
                    }
                }).setActionTextColor(LApplication.resolveColor(R.color.green_A200));
        snackbar.show();
    }

    @Override
    public void onEntryInserted() {
        // The list now holds at least one entry, so the empty view is hidden and the day's marker
        // is redrawn.
        emptyView.setVisibility(View.GONE);
        showMonth(selectedDate);
    }

    @Override
    public void hideEmptyState() {

    }

    @Override
    public void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
    }
@Override
    public void onEntryUpdated() {
        // Value 2 records an edit, so the list is refreshed on the next onResume.
        LApplication.saveInt("item_change", 2);
    }

@Override
    public void onBackPressed() {
        // Set before super so the onPause that follows sees a deliberate exit.
        exiting = true;
        super.onBackPressed();
    }

@Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

@Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it affects the views being created; the
        // returned value chooses the calendar variant below.
        int theme = LApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        prevButton = findViewById(R.id.prev);
        nextButton = findViewById(R.id.next);
        monthTitle = findViewById(R.id.month);
        entryList = findViewById(R.id.entryList);
        emptyView = findViewById(R.id.empty);
        //hide the status  bar
        ActivityUiUtils.applyHideUi(this);
        //setup toolbar
        LApplication.setupToolbar(this, true);
        getSupportActionBar().setTitle(getResources().getString(R.string.action_calendar));

        // Theme value 1 uses the calendar view; any other value uses calendarAlt and switches the
        // arrows to white icons.
        if (1 == theme) {
            calendarView = findViewById(R.id.calendar);
            findViewById(R.id.calendarAlt).setVisibility(View.GONE);
        } else {
            calendarView = findViewById(R.id.calendarAlt);
            findViewById(R.id.calendar).setVisibility(View.GONE);
            prevButton.setImageResource(R.drawable.ic_arrow_left_white_24dp);
            nextButton.setImageResource(R.drawable.ic_arrow_right_white_24dp);
        }

        //setup database
        database = new NotesDatabase(this, null);
        //Setup entry list
        adapter = new EntryListAdapter(this);
        adapter.setEntryRepository(database);

        //show data for current date
        selectedDate = new Date();
        // showEntries runs before the adapter is attached to the list; the adapter already holds
        // the data when setAdapter is called.
        showEntries(selectedDate);
        showMonth(selectedDate);

        // Event markers are still drawn below the day that is currently selected.
        calendarView.shouldDrawIndicatorsBelowSelectedDays(true);
        //calendar date format
        calendarView.setUseThreeLetterAbbreviation(true);

        entryList.setLayoutManager(new LinearLayoutManager(this));
        entryList.setAdapter(adapter);
     entryList.setNestedScrollingEnabled(false);

        calendarView.setListener(new com.github.sundeepk.compactcalendarview.CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date date) {
                // A day click stays within the shown month, so only the entry list is reloaded,
                // not the markers.
                selectedDate = date;
                showEntries(date);
            }

            @Override
            public void onMonthScroll(Date date) {
                // A month change needs both the markers and the list reloaded for the new date.
                selectedDate = date;
                showMonth(date);
                showEntries(date);
            }
        });

        ActivityUiUtils.applyTaskDescription(this);

        // Set a click listener on the button object
        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The arrow buttons only move the calendar; the reloading happens in the listener
                // above.
                calendarView.scrollLeft();

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                calendarView.scrollRight();

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                exiting = true;
                finish();
                // Returns false after finishing instead of passing the item on to super.
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The lock is requested only when leaving neither on purpose nor to open an entry. For
        // example, pressing the device Home key leaves both flags false, so show_lock becomes
        // true.
        if (!exiting && !adapter.entryOpened) {
            LApplication.saveBoolean("show_lock", true);
        }
        //save the scroll position
        scrollPosition = ((LinearLayoutManager) entryList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

@Override
    protected void onResume() {
        super.onResume();
        new StringHolder(TAG);
        Logger.logInfo(TAG, "== onResume" + LApplication.getPrefBoolean("show_lock", false));
        // Both flags are cleared on every resume, so the next absence is judged afresh.
        exiting = false;
        adapter.entryOpened = false;
        // The unlock screen opens only when a leave was recorded and a lock has been set.
        if (LApplication.getPrefBoolean("show_lock", false) &&
                LApplication.getPrefBoolean("lock_set", false)) {
            Intent intent = new Intent(this, ActivityUnlock.class);
            startActivity(intent);
        }
        //If an item has changed, refresh the list when we return to this view
        int itemChange = LApplication.getPrefInt("item_change", -1);
        // Values 1, 2 or 3 mean an entry changed elsewhere; the day's list and month markers are
        // reloaded and the list scrolls back to where it was.
        if (itemChange == 1 || itemChange == 2 || itemChange == 3) {
            showEntries(selectedDate);
            showMonth(selectedDate);
            entryList.scrollToPosition(scrollPosition);
        }
    }

}
