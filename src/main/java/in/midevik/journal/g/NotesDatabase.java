package in.midevik.journal.g;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import in.midevik.journal.adapter.EntryAdapter;
import in.midevik.journal.e.DateHeader;
import in.midevik.journal.e.Entry;
import in.midevik.journal.e.EntryPreview;
import in.midevik.journal.e.EntryRecord;
import in.midevik.journal.ui.main.ActivityMain;
import in.midevik.journal.ui.viewentry.EntryViewFragment;
import in.midevik.journal.util.JournalUtils;
import in.midevik.journal.util.LApplication;
import in.midevik.journal.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * SQLite helper for the journal entries table (table_notes_midevik).
 */
public class NotesDatabase extends SQLiteOpenHelper {
    private static final String LOG_TAG = "a";
    private final EntryAdapter listener;

    private int pageOffset;
    private int lastYear;
    private int lastMonth;
    private int headerCount;
    private EntryRecord lastDeletedEntry;
    private String pendingImages;

    /**
     * Constructs a new Notes Database with a listener.
     *
     * @param listener The listener that is notified when new entries are added.
     */
    public NotesDatabase(Context context, EntryAdapter listener) {
        // Version 2 here is the schema version that drives onUpgrade. Raising it requires a
        // matching branch there.
        super(context, "MidevikDatabaseJournal", null, 2);
        this.listener = listener;
        resetPaging();
    }

    /**
     * Constructs a new Notes Database.
     *
     * @param context Non-null context.
     */
    public NotesDatabase(Context context) {
        // This constructor leaves listener null and does not reset paging, so only the queries
        // that skip the adapter should be used through it.
        super(context, "MidevikDatabaseJournal", null, 2);
        listener = null;
    }

    /**
     * Creates the notes table.
     *
     * @param db Database to add the table to.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column positions fixed here are read by index everywhere in this class: 0 entry_id,
        // 1 year, 2 month, 3 date, 4 hour, 5 min, 6 monthName, 7 day, 8 date_time, 9
        // short_description, 10 description, 11 starred, 12 synced, 13 title, 14
        // plain_description, 15 font_style, 16 tags, 17 images, 18 db_version, 19 mood. Adding or
        // reordering columns shifts every one of those reads.
        db.execSQL("CREATE TABLE table_notes_midevik(entry_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "year INTEGER, month INTEGER, date INTEGER, hour INTEGER, min INTEGER, monthName TEXT, day " +
                "TEXT, date_time INTEGER, short_description TEXT, description TEXT," +
                "starred INTEGER,synced INTEGER,title TEXT,plain_description TEXT," +
                "font_style INTEGER,tags TEXT,images TEXT, db_version INTEGER, mood TEXT," +
                " rating INTEGER, location TEXT, extra_col_2 TEXT, extra_col_3 TEXT, extra_col_4 TEXT )");
    }

    /**
     * Called when the database needs to be upgraded.
     *
     * @param db         The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    @Override
    public void onUpgrade(
            SQLiteDatabase db, int oldVersion, int newVersion) {
        // The columns are added in the same order as in onCreate, so an upgraded table ends with
        // the same positional layout as a new one. The cursor.getX(n) calls throughout this class
        // read columns by position and depend on that order.
        if (oldVersion < 2) {
            final String ALTER_TABLE = "ALTER TABLE table_notes_midevik ADD COLUMN ";
            db.execSQL(ALTER_TABLE + "title TEXT");
            db.execSQL(ALTER_TABLE + "plain_description TEXT");
            db.execSQL(ALTER_TABLE + "font_style INTEGER");
            db.execSQL(ALTER_TABLE + "tags TEXT");
            db.execSQL(ALTER_TABLE + "images TEXT");
            db.execSQL(ALTER_TABLE + "db_version INTEGER");
            db.execSQL(ALTER_TABLE + "mood TEXT");
            db.execSQL(ALTER_TABLE + "rating INTEGER");
            db.execSQL(ALTER_TABLE + "location TEXT");
            db.execSQL(ALTER_TABLE + "extra_col_2 TEXT");
            db.execSQL(ALTER_TABLE + "extra_col_3 TEXT");
            db.execSQL(ALTER_TABLE + "extra_col_4 TEXT");
        }
    }

    /**
     * Counts the number of entries in the database.
     *
     * @return Integer number of entries.
     */
    public int countEntries() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT entry_id FROM table_notes_midevik";
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        cursor.close();
        return cursor.getCount();
    }

    /**
     * Inserts an entry into the Database.
     *
     * @param entry The entry to insert into the database.
     * @return The entry ID of the inserted entry.
     */
    public long insertEntry(EntryRecord entry) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("year", entry.year);
        values.put("month", entry.month);
        values.put("date", entry.date);
        values.put("hour", entry.hour);
        values.put("min", entry.minute);
        values.put("monthName", entry.monthName);
        values.put("day", entry.day);
        values.put("date_time", entry.dateTime);
        values.put("short_description", entry.shortDescription);
        values.put("description", entry.description);
        values.put("starred", entry.starred);
        values.put("synced", entry.synced);
        values.put("title", entry.title);
        values.put("plain_description", entry.plainDescription);
        values.put("font_style", entry.fontStyle);
        values.put("tags", entry.tags);
        values.put("images", entry.images);
        values.put("db_version", entry.dbVersion);
        values.put("mood", entry.mood);
        long row = db.insert("table_notes_midevik", null, values);
        if (listener != null) {
            listener.refresh();
        }
        // The value 1 is stored under item_change after an insert, while updates store 2, so
        // readers of that key can tell the two kinds of change apart.
        LApplication.saveInt("item_change", 1);
        return row;
    }

    /**
     * Fetches an entry with the id passed.
     *
     * @param entryId The id of the desired entry.
     * @return An entry of type EntryRecord with the database stored values, or null if none exists.
     */
    public EntryRecord getEntry(int entryId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM table_notes_midevik WHERE entry_id = " + entryId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        EntryRecord record;
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        // Column 0 (entry_id) is skipped, because EntryRecord is built from the data columns 1 to
        // 19 only. A re-insert of this record therefore gets a new id.
        record = new EntryRecord(cursor.getInt(1),
                cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getString(6),
                cursor.getString(7), cursor.getLong(8), cursor.getString(9), cursor.getString(10),
                cursor.getInt(11), cursor.getInt(12), cursor.getString(13), cursor.getString(14),
                cursor.getInt(15), cursor.getString(16), cursor.getString(17), cursor.getInt(18),
                cursor.getString(19));
        cursor.close();
        return record;
    }

    /**
     * Retrieves entries for a particular date.
     *
     * @param date The date to retrieve entries for.
     * @return Arraylist of {@link Entry}.
     */
    public ArrayList<Entry> getEntriesForDate(Date date) {
        ArrayList<Entry> entries = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date.getTime());
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM table_notes_midevik WHERE " +
                "year = " + cal.get(Calendar.YEAR) + " AND " +
                "month = " + cal.get(Calendar.MONTH) + " AND " +
                "date = " + cal.get(Calendar.DATE) +
                " ORDER BY DATE_TIME DESC";
        Cursor cursor = db.rawQuery(selectQuery, null);
        Entry entry;
        boolean hasImage;
        if (cursor.moveToFirst()) {
            do {
                String shortDescription = "";
                String imageSource = "";
                if (JournalUtils.isNonEmpty(cursor.getString(17))) {
                    hasImage = true;
                    try {
                        // Only the first name in the comma-separated image list is used as the
                        // thumbnail path under the export directory. If building it throws,
                        // hasImage stays true and the image source stays empty.
                        imageSource = EntryViewFragment.exportDirectory + cursor.getString(17).split(",")[0];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    hasImage = false;
                }
                shortDescription = cursor.getString(9);

                int dbVersion = cursor.getInt(18);
                // Entries returned for a single date are built without a header flag and carry the
                // current headerCount unchanged.
                entry = new Entry(cursor.getInt(0), headerCount,
                        cursor.getString(7), cursor.getInt(3), cursor.getInt(4),
                        cursor.getInt(5), shortDescription, false,
                        cursor.getInt(11), cursor.getString(13), cursor.getInt(15),
                        hasImage, imageSource, dbVersion, cursor.getString(19));
                entry.setTimestamp(cursor.getLong(8));
                entries.add(entry);
            } while (cursor.moveToNext());

        }
        cursor.close();
        return entries;
    }

    /**
     * Update the database starred column for an entry.
     *
     * @param id      The entry id.
     * @param starred The new starred value.
     */
    public void updateStarred(int id, int starred) {
        SQLiteDatabase db = this.getWritableDatabase();
        String updateQuery = "UPDATE table_notes_midevik SET starred = " + starred + " WHERE entry_id = " + id;
        db.execSQL(updateQuery);
        LApplication.saveInt("item_change", 2);
    }

    /**
     * Updates the database with the image data.
     *
     * @param id     The journal entry id.
     * @param images The images data with the image names separated by commas.
     */
    public void updateImages(int id, String images) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("images", images);
        // Saving images through this method marks a row that has plain text as db_version 2, which
        // moves search and text lookups onto the plain text column. Older rows keep their version.
        putVersion2IfPlainText(values, id);
        db.update("table_notes_midevik", values, "entry_id = " + id, null);
        LApplication.saveInt("item_change", 2);
    }

    /**
     * Delete an entry from the Database.
     *
     * @param id      Id of the entry to be deleted.
     * @param cleanUp If true, the images of the deleted entry are deleted right away.
     */
    public void deleteEntry(int id, boolean cleanUp) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM table_notes_midevik WHERE entry_id = " + id, null);
        cursor.moveToFirst();
        lastDeletedEntry = new EntryRecord(cursor.getInt(1), cursor.getInt(2), cursor
                .getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getString(6), cursor.getString(7),
                cursor.getLong(8), cursor.getString(9), cursor.getString(10), cursor.getInt(11),
                cursor.getInt(12), cursor.getString(13), cursor.getString(14), cursor.getInt(15),
                cursor.getString(16), cursor.getString(17), cursor.getInt(18), cursor.getString(19));
        Logger.logInfo(LOG_TAG, cursor.getLong(1) + " " + cursor.getString(2) + " " + cursor.getInt(3));
        // The row is removed only after its full contents are copied into lastDeletedEntry, so it
        // can still be re-inserted later by notifyLastDeleted or restoreLastDeleted.
        db.delete("table_notes_midevik", "entry_id = '" + id + "'", null);
        // Delete the images still pending from a previously deleted entry.
        if (pendingImages != null) {
            deletePendingImages();
        }
        // These images stay on disk until the next deletion or an explicit deletePendingImages
        // call, so a restored entry still finds its image files; a restore clears the list.
        pendingImages = lastDeletedEntry.images;
        if (cleanUp) {
            deletePendingImages();
        }
        cursor.close();
    }

    /**
     * Updates an entry with the passed record and id.
     *
     * @param updatedEntry The entry with the new data.
     * @param id           The id of the entry to be updated.
     */
    public void updateEntry(EntryRecord updatedEntry, int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("year", updatedEntry.year);
        values.put("month", updatedEntry.month);
        values.put("date", updatedEntry.date);
        values.put("hour", updatedEntry.hour);
        values.put("min", updatedEntry.minute);
        values.put("monthName", updatedEntry.monthName);
        values.put("day", updatedEntry.day);
        values.put("date_time", updatedEntry.dateTime);
        values.put("short_description", updatedEntry.shortDescription);
        values.put("description", updatedEntry.description);
        values.put("starred", updatedEntry.starred);
        values.put("synced", updatedEntry.synced);
        values.put("title", updatedEntry.title);
        values.put("plain_description", updatedEntry.plainDescription);
        values.put("font_style", updatedEntry.fontStyle);
        values.put("tags", updatedEntry.tags);
        values.put("images", updatedEntry.images);
        values.put("db_version", updatedEntry.dbVersion);
        values.put("mood", updatedEntry.mood);
        db.update("table_notes_midevik", values, "entry_id = " + id, null);
        LApplication.saveInt("item_change", 2);
    }

    /**
     * Load saved journal entries into the adapter.
     *
     * @param order      The date-time order in which to load the entries.
     * @param filterMode Non zero if the user only wants to load Starred entries.
     */
    public void loadEntries(String order, int filterMode) {
        boolean addHeader;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery;
        if (filterMode == 0) {
            // The offset comes from the previous call, so successive calls return pages of 50
            // rows: 0-49, then 50-99, and so on. Call resetPaging before switching order or
            // filter, or the new query starts mid-list.
            selectQuery = "SELECT * FROM table_notes_midevik ORDER BY DATE_TIME " + order + " LIMIT " + pageOffset +
                    "," + 50;
        } else {
            selectQuery = "SELECT * FROM table_notes_midevik WHERE starred = 1 ORDER BY DATE_TIME " +
                    order + " LIMIT " + pageOffset + "," + 50;
        }
        Cursor cursor = db.rawQuery(selectQuery, null);
        // The offset advances by the page size even when fewer rows came back, so a call past the
        // end simply returns an empty page.
        pageOffset += 50;
        if (cursor.moveToFirst()) {
            do {
                // lastYear and lastMonth carry over between pages. A month that spans a page
                // boundary therefore gets only one header, and -1 from resetPaging forces a header
                // before the first row.
                if (lastYear != cursor.getInt(1) || lastMonth != cursor.getInt(2)) {
                    addHeader = true;
                    lastYear = cursor.getInt(1);
                    lastMonth = cursor.getInt(2);
                    Cursor cursor1 = db.rawQuery("SELECT * FROM table_notes_midevik WHERE month = " +
                            lastMonth + " AND year = " + lastYear, null);
                    DateHeader header = new DateHeader(
                            lastYear,
                            cursor.getInt(2),
                            cursor.getString(6)
                    );
                    listener.addHeader(header);
                    // headerCount starts at -1, so the first header makes it 0. Every entry is
                    // then tagged with the index of the header it sits under.
                    headerCount++;
                    cursor1.close();
                } else {
                    addHeader = false;
                }
                Log.d(LOG_TAG, "readEntries: " + cursor.getString(7));
                boolean hasImage;
                String imageSource = "";
                if (JournalUtils.isNonEmpty(cursor.getString(17))) {
                    hasImage = true;
                    try {
                        imageSource = EntryViewFragment.exportDirectory + cursor.getString(17).split(",")[0];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    hasImage = false;
                }
                Entry entry = new Entry(cursor.getInt(0), headerCount,
                        cursor.getString(7), cursor.getInt(3), cursor.getInt(4),
                        cursor.getInt(5), cursor.getString(9), addHeader,
                        cursor.getInt(11), cursor.getString(13), cursor.getInt(15),
                        hasImage, imageSource, cursor.getInt(18), cursor.getString(19));
                listener.addEntry(entry);
            } while (cursor.moveToNext());

        }
        cursor.close();
    }

    /**
     * Searches the database for the string and adds the results to the adapter.
     *
     * @param query The string to search for.
     * @param order The date-time order in which to display results.
     */
    public void searchEntries(String query, String order) {
        boolean addHeader;
        SQLiteDatabase db = this.getReadableDatabase();
        // An empty query returns before paging state changes, so pageOffset is not advanced.
        if (query.equals("")) {
            return;
        }
        String pattern = "%" + query + "%";
        // Entries with db_version 2 are matched on their plain text. Older entries with a null
        // db_version, or 1 as a restored version 1 backup gives, are matched on the description
        // column. The title is searched for all entries.
        String selectQuery = "SELECT * FROM table_notes_midevik WHERE " +
                "(description LIKE ? AND db_version IS NOT 2) " +
                " OR (plain_description LIKE ? AND db_version = 2)" +
                " OR (title LIKE ?)" +
                " ORDER BY DATE_TIME " + order +
                " LIMIT " + pageOffset + "," + 50;
        Cursor cursor = db.rawQuery(selectQuery, new String[]{pattern, pattern, pattern});
        // Search shares pageOffset and the header state with loadEntries, so resetPaging is needed
        // between a plain listing and a search.
        pageOffset += 50;
        if (cursor.moveToFirst()) {
            do {
                if (lastYear != cursor.getInt(1) ||
                        lastMonth != cursor.getInt(2)) {
                    addHeader = true;
                    lastYear = cursor.getInt(1);
                    lastMonth = cursor.getInt(2);
                    Cursor cursor1;
                    // db_version 2 picks the plain text column for this per-month query, and
                    // anything else picks the description column, matching the split in the main
                    // search.
                    if (2 == cursor.getInt(18)) {
                        //search on the plain text field
                        cursor1 = db.rawQuery("SELECT * FROM table_notes_midevik WHERE" +
                                " (plain_description LIKE ? OR "
                                + "title" + " LIKE ?) AND "
                                + "month" + " = " + lastMonth + " AND "
                                + "year" + " = " + lastYear, new String[]{pattern, pattern});
                    } else {
                        //search on the html text field
                        cursor1 = db.rawQuery("SELECT * FROM table_notes_midevik WHERE" +
                                " (description LIKE ? OR "
                                + "title" + " LIKE ?) AND "
                                + "month" + " = " + lastMonth + " AND "
                                + "year" + " = " + lastYear, new String[]{pattern, pattern});
                    }

                    DateHeader header = new DateHeader(
                            lastYear,
                            cursor.getInt(2),
                            cursor.getString(6)
                    );
                    listener.addHeader(header);
                    headerCount++;
                    cursor1.close();
                } else {
                    addHeader = false;
                }
                boolean hasImage;
                String imageSource = "";
                if (JournalUtils.isNonEmpty(cursor.getString(17))) {
                    hasImage = true;
                    try {
                        imageSource = EntryViewFragment.exportDirectory + cursor.getString(17).split(",")[0];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    hasImage = false;
                }

                String shortDescription = "";
                shortDescription = cursor.getString(9);

                int dbVersion = cursor.getInt(18);
                Entry entry = new Entry(cursor.getInt(0), headerCount,
                        cursor.getString(7), cursor.getInt(3), cursor.getInt(4),
                        cursor.getInt(5), shortDescription, addHeader,
                        cursor.getInt(11), cursor.getString(13), cursor.getInt(15),
                        hasImage, imageSource, dbVersion, cursor.getString(19));
                listener.addEntry(entry);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Load more entry ids, in a sliding window fashion.
     *
     * @param entries   The already loaded entry ids.
     * @param below     If true appends older entries after the last one, else inserts newer entries before the first.
     * @param searching If loading search results.
     * @param query     The string to search for.
     */
    public void loadMoreEntries(ArrayList<Integer> entries, boolean below, boolean searching, String query) {
        // The list must be non-empty, because the first and last ids are the anchors the window
        // extends from.
        int topMostId = entries.get(0);
        int bottomMostId = entries.get(entries.size() - 1);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        String pattern = "%" + query + "%";
        String[] selectionArgs;
        if (below) {
            EntryRecord record = getEntry(bottomMostId);
            String selectQuery;
            if (searching) {
                selectQuery = "SELECT * FROM table_notes_midevik WHERE " +
                        "((description LIKE ? AND db_version IS NOT 2) " +
                        " OR (plain_description LIKE ? AND db_version = 2)" +
                        " OR (title LIKE ?)) AND ";
                selectionArgs = new String[]{pattern, pattern, pattern};
            } else {
                selectQuery = "SELECT * FROM table_notes_midevik WHERE ";
                selectionArgs = null;
            }
            // The anchor is compared by date_time rather than by id, so the order follows the
            // entries' timestamps. Rows with the same date_time as the anchor are not returned.
            cursor = db.rawQuery(selectQuery + "date_time < " + record.dateTime +
                    " ORDER BY DATE_TIME DESC LIMIT " + 80, selectionArgs);
        } else {
            EntryRecord record = getEntry(topMostId);
            String selectQuery;
            if (searching) {
                selectQuery = "SELECT * FROM table_notes_midevik WHERE " +
                        "((description LIKE ? AND db_version IS NOT 2) " +
                        " OR (plain_description LIKE ? AND db_version = 2)" +
                        " OR (title LIKE ?)) AND date_time > ";
                selectionArgs = new String[]{pattern, pattern, pattern};
            } else {
                selectQuery = "SELECT * FROM table_notes_midevik WHERE date_time > ";
                selectionArgs = null;
            }
            // Newer rows are fetched ascending and each is inserted at index 0. The nearest newer
            // entry is inserted first, so the list stays newest-first. For example, with anchor
            // times 10, 11 and 12, inserting 11 and then 12 gives [12, 11, 10].
            selectQuery = selectQuery + record.dateTime + " ORDER BY DATE_TIME ASC LIMIT " + 100;
            cursor = db.rawQuery(selectQuery, selectionArgs);
        }
        if (cursor.moveToFirst()) {
            do {
                if (below) {
                    // Older rows arrive newest-first from the DESC query, so appending keeps the
                    // whole list in descending date_time order.
                    entries.add(cursor.getInt(0)); // Already ordered in descending order
                } else {
                    entries.add(0, cursor.getInt(0));  // Inserted at the beginning
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Update the database row for the entry with the flags passed.
     *
     * @param isStarred The starred value to update.
     * @param id        The id of the entry to be updated.
     */
    public void setStarredFlag(boolean isStarred, int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("starred", isStarred);
        // Setting the flag also stamps db_version 2 on a row that has plain text, just as
        // updateImages does.
        putVersion2IfPlainText(values, id);
        db.update("table_notes_midevik", values, "entry_id = " + id, null);
        LApplication.saveInt("item_change", 2);
    }

    /**
     * Returns the number of starred entries.
     *
     * @return Number of starred entries.
     */
    public int countStarred() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT entry_id FROM table_notes_midevik WHERE starred = 1";
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        cursor.close();
        return cursor.getCount();
    }

    /**
     * Get the text of an entry in plain format
     *
     * @param id The id of the entry to be fetched.
     * @return The title and plain text for version 2 entries, else the description.
     */
    public String getEntryText(int id) {
        EntryRecord entry = getEntry(id);
        String text;
        // For version 2 entries the title, when non-empty, is placed before the plain text with a
        // blank line between them. Other entries return the stored description as is. A missing id
        // yields a null record here.
        if (2 == entry.dbVersion) {
            text = JournalUtils.isNonEmpty(entry.title) ? entry.title + "\n\n" : "";
            text += entry.plainDescription;
        } else {
            text = entry.description;
        }
        return text;
    }

    /**
     * Returns a list of datetimes of entries in the passed month.
     * @param month Month to retrieve entries for.
     * @return List of DateTime values in milliseconds.
     */
    public ArrayList<Long> getDateTimesForMonth(int month) {
        ArrayList<Long> dateTimes = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Only the month number is matched, so entries from the same month in every year are
        // returned together.
        String selectQuery = "SELECT * FROM table_notes_midevik" +
                " WHERE month = " + month +
                " ORDER BY DATE_TIME DESC";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                dateTimes.add(cursor.getLong(8));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return dateTimes;
    }

    /**
     * Restore state to reload all entries.
     */
    public void resetPaging() {
        // The adapter is cleared first so that reloading from offset 0 does not duplicate rows
        // already shown.
        if (listener != null) {
            listener.clear();
        }
        // -1 never matches a real year or month, so the next loaded row always opens a new header.
        lastYear = -1;
        lastMonth = -1;
        headerCount = -1;
        pageOffset = 0;
    }

    /**
     * Restore the last deleted entry.
     */
    public void notifyLastDeleted() {
        // The restored entry is inserted as a new row, so the adapter receives its new id, not the
        // id it had before deletion. Its images are no longer pending deletion.
        pendingImages = null;
        listener.restoreEntry((int) insertEntry(lastDeletedEntry));
    }

    /**
     * Stamps db_version 2 on a row that has plain text; older rows keep their version.
     */
    private void putVersion2IfPlainText(ContentValues values, int id) {
        EntryRecord entry = getEntry(id);
        if (entry != null && JournalUtils.isNonEmpty(entry.plainDescription)) {
            values.put("db_version", 2);
        }
    }

    /**
     * Re-inserts the last deleted entry and returns its new id.
     */
    public int restoreLastDeleted() {
        // Each call inserts another copy of the last deleted entry, whose images then stay.
        pendingImages = null;
        return (int) insertEntry(lastDeletedEntry);

    }

    /**
     * Gives an array of small data chunks for every entry
     *
     * @return ArrayList of EntryPreview containing small data for each entry
     */
    public ArrayList<EntryPreview> getEntryPreviews() {
        ArrayList<EntryPreview> previews = new ArrayList<>(0);
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT description , min , hour , date , month , year ," +
                " title , plain_description , images , db_version FROM table_notes_midevik ORDER BY DATE_TIME DESC", null);
        String desc;
        String timeStamp;
        while (cursor.moveToNext()) {
            desc = (cursor.getString(0));
            // The hour is passed before the minute. This query selects min as column 1 and hour as
            // column 2, which is a different order from the table.
            timeStamp = JournalUtils.formatTime(cursor.getInt(2), cursor.getInt(1))
                    + ", " +
                    cursor.getInt(3) + " " + JournalUtils.getMonthName(
                    LApplication.getAppContext(), cursor.getInt(4)) + " " + cursor.getInt(5);
            EntryPreview preview = new EntryPreview(desc, timeStamp,
                    cursor.getString(6), cursor.getString(7),
                    cursor.getString(8), cursor.getInt(9));
            previews.add(preview);
        }
        cursor.close();
        return previews;
    }

    /**
     * Gives an array of small data chunks for every entry
     *
     * @return ArrayList of EntryPreview containing the description and time stamp of each entry
     */
    public ArrayList<EntryPreview> getEntrySummaries() {
        ArrayList<EntryPreview> previews = new ArrayList<>(0);
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT description , min , hour , date , month , year " +
                "FROM table_notes_midevik ORDER BY DATE_TIME DESC", null);
        String desc;
        String date_time;
        while (cursor.moveToNext()) {
            desc = cursor.getString(0);
            date_time = JournalUtils.formatTime(cursor.getInt(2), cursor.getInt(1))
                    + ", " +
                    cursor.getInt(3) + " " + JournalUtils.getMonthName(
                    LApplication.getAppContext(), cursor.getInt(4)) + " " + cursor.getInt(5);
            // Summaries carry no title, text, or images, and a fixed version of 1.
            previews.add(new EntryPreview(desc, date_time, "", "", "", 1));
        }
        cursor.close();
        return previews;
    }

    /**
     * Delete the images associated with a pending delete.
     */
    public void deletePendingImages() {
        // The list is cleared afterwards whether or not it was empty, so a second call deletes
        // nothing.
        if (JournalUtils.isNonEmpty(pendingImages)) {
            String path;
            for (String path_ : pendingImages.split(",")) {
                path = EntryViewFragment.exportDirectory + path_;
                File file = new File(path);
                // Files that are already gone are skipped, so the same name listed twice causes no
                // second deletion.
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        pendingImages = null;
    }

    /**
     * Returns the distinct tags values of the table concatenated into one string
     * @return String representation of all the tags in the table
     */
    public String getAllTags() {
        String tags = "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT DISTINCT tags FROM table_notes_midevik", null);
        if (cursor.moveToFirst()) {
            do {
                // Values are joined with no separator and rely on each stored tags string ending
                // in its own delimiter. A null tags value adds nothing.
                tags += cursor.isNull(0) ? "" : cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tags;
    }

    /**
     * Load entries with the selected tags
     */
    public void loadEntriesByTags() {
        boolean addHeader;
        SQLiteDatabase db = this.getReadableDatabase();
        StringBuilder query = new StringBuilder("SELECT * FROM table_notes_midevik WHERE ");
        ArrayList<String> tagArgs = new ArrayList<>();
        boolean first = true;
        for (String s:ActivityMain.selectedTags) {
            if(!first){
                query.append(" AND ");
            }
            query.append("tags LIKE ? ");
            // Each tag is matched together with its trailing semicolon, so a tag does not also
            // match longer tags that start with it. All selected tags must be present, because the
            // conditions are joined with AND.
            tagArgs.add("%" + s + ";" + "%");
            first = false;
        }
        // If no tags are selected, the WHERE clause is left with nothing before ORDER BY.
        query.append(" ORDER BY DATE_TIME DESC");
        Cursor cursor = db.rawQuery(query.toString(), tagArgs.toArray(new String[0]));
        if (cursor.moveToFirst()) {
            do {
                // Unlike loadEntries, this query is not paged, but it still uses the header state
                // left by the previous load.
                if (lastYear != cursor.getInt(1) || lastMonth != cursor.getInt(2)) {
                    addHeader = true;
                    lastYear = cursor.getInt(1);
                    lastMonth = cursor.getInt(2);
                    DateHeader header = new DateHeader(
                            lastYear,
                            cursor.getInt(2),
                            cursor.getString(6)
                    );
                    listener.addHeader(header);
                    headerCount++;
                } else {
                    addHeader = false;
                }
                Log.d(LOG_TAG, "readEntries: " + cursor.getString(7));
                boolean hasImage;
                String imageSource = "";
                if (JournalUtils.isNonEmpty(cursor.getString(17))) {
                    hasImage = true;
                    try {
                        imageSource = EntryViewFragment.exportDirectory + cursor.getString(17).split(",")[0];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    hasImage = false;
                }
                Entry entry = new Entry(cursor.getInt(0), headerCount,
                        cursor.getString(7), cursor.getInt(3), cursor.getInt(4),
                        cursor.getInt(5), cursor.getString(9), addHeader,
                        cursor.getInt(11), cursor.getString(13), cursor.getInt(15),
                        hasImage, imageSource, cursor.getInt(18), cursor.getString(19));
                listener.addEntry(entry);
            } while (cursor.moveToNext());

        }
        cursor.close();
    }
}
