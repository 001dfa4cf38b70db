package in.midevik.journal.d;

/**
 * Implemented by the activity hosting the entry list; showAllEntries() takes no arguments and returns nothing.
 */
public interface DrawerHost {
    void showAllEntries();
}
