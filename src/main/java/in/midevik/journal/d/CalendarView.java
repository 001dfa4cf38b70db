package in.midevik.journal.d;

import in.midevik.journal.e.EntryRecord;

/**
 * Receives entry actions plus lifecycle calls from onStart through onDestroy.
 */
public interface CalendarView {
    void onEntryAction(EntryRecord entryRecord, int action);


    void onStart();
    void onStop();

    void onPause();
    void onResume();
    void onDestroy();
}
