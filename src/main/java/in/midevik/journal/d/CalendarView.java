package in.midevik.journal.d;

import in.midevik.journal.e.EntryRecord;

/**
 * Host of an entry list: export requests (action 0 = txt, 1 = pdf) and the list's changes.
 */
public interface CalendarView {
    void onEntryAction(EntryRecord entryRecord, int action);

    // an entry was deleted: offer the undo
    void onEntryDeleted();
    // an entry was (re)inserted, so the list is not empty
    void onEntryInserted();
    void hideEmptyState();
    void showEmptyState();
    // an entry's star changed
    void onEntryUpdated();
}
