/*
 * Restores diary entries from a backup file on a background thread and reports to a
 * RestoreListener on the main thread. A .zip source is extracted into the shared backup directory
 * and its diary_book.db used; a .db source is used where it is. With replaceExisting 0 the
 * backup's rows are merged into the local database, skipping those whose description already
 * exists; any other value replaces the local database file with the backup, migrating a version 1
 * schema first. Failures set hasError and errorMessage instead of throwing, and onPostExecute
 * shows the result in a toast unless the restore is silent.
 */
package in.midevik.journal.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import in.midevik.journal.R;
import in.midevik.journal.e.EntryPreview;
import in.midevik.journal.e.EntryRecord;
import in.midevik.journal.g.NotesDatabase;
import in.midevik.journal.util.LApplication;
import in.midevik.journal.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RestoreTask extends AsyncTask<Void, Void, Void> {

    /**
     * Computed once when the class loads, from the external storage root plus a string resource;
     * the trailing slash lets file names be appended directly.
     */
    public static final String backupDirectory = Environment.getExternalStorageDirectory()
            + LApplication.getAppContext().getResources().getString(R.string
            .backup_restore_diary_backup_dir) + "/";
    private final Context context;
    private final String sourcePath;
    /**
     * 0 selects the row-by-row merge, any other value the whole-file replace; in doInBackground, 1
     * also deletes a leftover extracted database before unzipping.
     */
    private final int replaceExisting;
    /**
     * 1 means no progress dialog, no toast, and an extra extraction of images_restored.zip after
     * the database step.
     */
    private final int silentRestore;
    private final RestoreListener listener;
    /**
     * Set by whichever step fails and read only in onPostExecute; a later failing step overwrites
     * the message of an earlier one.
     */
    private boolean hasError;
    private String errorMessage;
    private ProgressDialog progressDialog;

    public RestoreTask(final Context c, RestoreListener listener, final String sourcePath, final
    int preferSource, final int silentRestore) {
        this.context = c;
        this.listener = listener;
        this.sourcePath = sourcePath;
        this.replaceExisting = preferSource;
        this.silentRestore = silentRestore;
    }


    /**
     * Deletes the directory's direct children and then the directory itself; File.delete fails on
     * non-empty subdirectories, so those and the top directory then remain.
     */
    private void clearBackupDir() {
        File backupDir = new File(backupDirectory);

        if (backupDir.exists()) {
            if (backupDir.isDirectory()) {
                String[] children = backupDir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(backupDir, children[i]).delete();
                }
            }
            backupDir.delete();
        }
    }

    /**
     * Merges rows from a backup that is not version 1 into the local database. The entry_id probe
     * throws when the table or column is missing, which is reported as an old database before
     * anything is read or inserted.
     */
    private void importCurrentSchema(SQLiteDatabase db) {
        NotesDatabase myDatabase = new NotesDatabase(context);

        try {
            Cursor cursor = db.rawQuery("SELECT entry_id FROM table_notes_midevik", null);
            cursor.close();
        } catch (SQLException e) {
            hasError = true;
            errorMessage = context.getString(R.string
                    .backup_restore_diary_old_db);
            return;
        }

        // Loaded once before the loop and not updated as rows are inserted, so two identical rows
        // within the backup are both inserted.
        ArrayList<EntryPreview> existingEntries = myDatabase.getEntryPreviews();

        try {
            Cursor cursor = db.rawQuery("SELECT * FROM table_notes_midevik", null);
            // An empty table returns here, so db_imported is not set.
            if (null == cursor || 0 == cursor.getCount()) {
                return;
            }
            if (cursor.moveToFirst()) {
                do {
                    boolean isDuplicate = false;

                    // A linear scan for each backup row, so the cost is backup rows times existing
                    // entries; TextUtils.equals also counts two null descriptions as equal.
                    for (EntryPreview entry : existingEntries) {
                        // Column 10 is description; the match is what keeps a merge from
                        // inserting the same entry twice.
                        String description = cursor.getString(10);
                        if (TextUtils.equals(entry.getDescription(), description)) {
                            isDuplicate = true;
                            break;
                        }
                    }

                    if (!isDuplicate) {
                        // Column 0 is skipped, so the local database assigns fresh row ids and
                        // only the description carries identity across databases.
                        myDatabase.insertEntry(new EntryRecord(cursor.getInt(1), cursor.getInt(2),
                                cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor
                                .getString(6),
                                cursor.getString(7), cursor.getLong(8), cursor.getString(9), cursor
                                .getString(10),
                                cursor.getInt(11), cursor.getInt(12), cursor.getString(13),
                                cursor.getString(14), cursor.getInt(15), cursor.getString(16),
                                cursor.getString(17), cursor.getInt(18), cursor.getString(19)));
                    }

                } while (cursor.moveToNext());
            }
            // Reached only when every row was read without an SQLException.
            cursor.close();
        } catch (SQLException e) {
            hasError = true;
            errorMessage = context.getString(2131624159);
        }

        // Set even after an SQLException was caught, so the flag records that an import ran, not
        // that it succeeded.
        LApplication.saveBoolean("db_imported", true);
    }


    /**
     * Opens the backup file and picks the column layout from its stored version: 1 uses the legacy
     * reader, any other value the current one. A file that cannot be opened or read lands in the
     * catch below.
     */
    private void restoreFromDatabase(final String dbPath) {
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase
                    .OPEN_READWRITE);

            if (1 == (db.getVersion())) {
                importLegacySchema(db);
            } else {
                importCurrentSchema(db);
            }
            db.close();
        } catch (Exception e) {
            hasError = true;
            errorMessage = context.getString(2131624159);
        }
    }

    /**
     * Merge for version 1 files: reads columns 1 to 12, fills the remaining EntryRecord arguments
     * with fixed values, and takes the existing descriptions from getEntrySummaries instead of
     * getEntryPreviews.
     */
    private void importLegacySchema(SQLiteDatabase db) {
        NotesDatabase myDatabase = new NotesDatabase(context);

        try {
            Cursor cursor = db.rawQuery("SELECT entry_id FROM table_notes_midevik", null);
            cursor.close();
        } catch (SQLException e) {
            hasError = true;
            errorMessage = context.getString(R.string
                    .backup_restore_diary_old_db);
            return;
        }

        ArrayList<EntryPreview> existingEntries = myDatabase.getEntrySummaries();
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM table_notes_midevik", null);
            if (null == cursor || 0 == cursor.getCount()) {
                return;
            }
            if (cursor.moveToFirst()) {
                do {
                    boolean isExisting = false;

                    for (EntryPreview entry : existingEntries) {
                        String description = cursor.getString(10);
                        if (TextUtils.equals(entry.getDescription(), description)) {
                            isExisting = true;
                            break;
                        }
                    }

                    // Version 1 rows lack the newer columns, so those get defaults
                    if (!isExisting) {
                        myDatabase.insertEntry(new EntryRecord(cursor.getInt(1), cursor.getInt(2),
                                cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor
                                .getString(6),
                                cursor.getString(7), cursor.getLong(8), cursor.getString(9), cursor
                                .getString(10),
                                cursor.getInt(11), cursor.getInt(12), "", "", 0, "", "",
                                1, ""));
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLException e) {
            hasError = true;
            errorMessage = context.getString(2131624159);
        }

        LApplication.saveBoolean("db_imported", true);
    }

    /**
     * Replace mode: overwrites the local database file byte for byte with the backup. A failed
     * entry_id probe returns before any copy, so the local database stays as it was.
     */
    private void upgradeAndRestoreDatabase(final String dbPath) {
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase
                    .OPEN_READWRITE);

            try {
                Cursor cursor = db.rawQuery("SELECT entry_id FROM table_notes_midevik", null);
                cursor.close();
            } catch (SQLException e) {
                hasError = true;
                errorMessage = context.getString(R.string
                        .backup_restore_diary_old_db);
                return;
            }

            boolean dbUpgraded = false;

            // A version 1 backup is copied and migrated to the version 2 schema first
            if (1 == (db.getVersion())) {
                File backupDir = new File(backupDirectory);
                if (!backupDir.exists()) {
                    backupDir.mkdirs();
                }
                // The migration runs on a copy in the backup directory, so the chosen backup file
                // keeps its version 1 schema.
                String newDbPath = backupDirectory + "diary_book_2.db";

                File source = new File(db.getPath());
                File dest = new File(newDbPath);
                FileChannel in = new FileInputStream(source).getChannel();
                FileChannel out = new FileOutputStream(dest).getChannel();
                // Copies the whole source, from channel position 0 for in.size() bytes, into the
                // new file.
                out.transferFrom(in, 0, in.size());
                in.close();
                out.close();

                // The handle on the original is closed and reopened on the copy, so the ALTER
                // statements and setVersion change only the copy.
                db.close();
                db = SQLiteDatabase.openDatabase(newDbPath, null, SQLiteDatabase.OPEN_READWRITE);

                // Each ALTER appends one nullable column at the end of the table, so every
                // existing row reads NULL in the twelve new columns.
                db.execSQL("ALTER TABLE table_notes_midevik ADD COLUMN title TEXT");
                db.execSQL("ALTER TABLE table_notes_midevik ADD COLUMN plain_description TEXT");
                db.execSQL("ALTER TABLE table_notes_midevik ADD COLUMN font_style INTEGER");
                db.execSQL("ALTER TABLE table_notes_midevik ADD COLUMN tags TEXT");
                db.execSQL("ALTER TABLE table_notes_midevik ADD COLUMN images TEXT");
                db.execSQL("ALTER TABLE table_notes_midevik ADD COLUMN db_version INTEGER");
                db.execSQL("ALTER TABLE table_notes_midevik ADD COLUMN mood TEXT");
                db.execSQL("ALTER TABLE table_notes_midevik ADD COLUMN rating INTEGER");
                db.execSQL("ALTER TABLE table_notes_midevik ADD COLUMN location TEXT");
                db.execSQL("ALTER TABLE table_notes_midevik ADD COLUMN extra_col_2 TEXT");
                db.execSQL("ALTER TABLE table_notes_midevik ADD COLUMN extra_col_3 TEXT");
                db.execSQL("ALTER TABLE table_notes_midevik ADD COLUMN extra_col_4 TEXT");
                // Writes SQLite's user_version, the same value restoreFromDatabase checks with
                // getVersion.
                db.setVersion(2);
                dbUpgraded = true;
            }

            // The backup is copied over the app's database file by plain file I/O; db is closed
            // first so all of its data is on disk before the bytes are read.
            File dest = context.getDatabasePath("MidevikDatabaseJournal");
            File source = new File(db.getPath());
            db.close();
            FileChannel out = new FileOutputStream(dest).getChannel();
            FileChannel in = new FileInputStream(source).getChannel();
            out.transferFrom(in, 0, in.size());
            in.close();
            out.close();

            // Only the temporary migrated copy is removed; an unmigrated source is the chosen
            // backup or the extracted file and is handled by the caller.
            if (dbUpgraded) {
                source.delete();
            }

            LApplication.saveBoolean("db_imported", true);

        } catch (Exception e) {
            hasError = true;
            errorMessage = context.getString(2131624159);
        }

    }

    /**
     * Extracts each file entry of the zip into backupDirectory under its entry name, replacing
     * files of the same name, through a 1 KB buffer; directory entries are skipped.
     */
    private void unzipBackup(String zipFilePath) throws IOException {
        byte[] buffer = new byte[1024];

        File outputDir = new File(backupDirectory);
        if (!(outputDir.isDirectory())) {
            outputDir.mkdirs();
        }

        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath));
        ZipEntry ze = zis.getNextEntry();

        while (ze != null) {
            String fileName = ze.getName();
            String dstFile = backupDirectory + fileName;
            // Entries that would land outside the backup directory are skipped
            boolean insideOutputDir = new File(dstFile).getCanonicalPath()
                    .startsWith(outputDir.getCanonicalPath() + File.separator);

            if (!ze.isDirectory() && insideOutputDir) {
                FileOutputStream fos = new FileOutputStream(dstFile, false);
                BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);

                int n;
                // read returns -1 at the end of the current entry, not of the whole archive, so
                // each pass writes exactly one entry.
                while ((n = zis.read(buffer, 0, 1024)) != -1) {
                    bos.write(buffer, 0, n);
                }

                bos.flush();
                bos.close();

                zis.closeEntry();
            }

            ze = zis.getNextEntry();
        }

        zis.close();
    }

    @Override
    protected Void doInBackground(Void... params) {
        String dbPath;

        if (sourcePath.endsWith(".zip")) {
            try {
                // In overwrite mode, a leftover diary_book.db from an earlier extraction is removed
                // so it can't be restored instead; the photos in this folder stay.
                if (1 == replaceExisting) {
                    new File(backupDirectory, "diary_book.db").delete();
                }

                unzipBackup(sourcePath);

                dbPath = backupDirectory + "diary_book.db";
            } catch (Exception e) {
                hasError = true;
                errorMessage = context.getString(R.string
                        .backup_restore_diary_old_db);
                return null;
            }
        } else if (sourcePath.endsWith(".db")) {
            dbPath = sourcePath;
        } else {
            hasError = true;
            errorMessage = "Please select a valid backup file";
            return null;
        }

        Logger.logInfo("driveclient", "dbpath " + dbPath);
        if (0 == replaceExisting) {
            restoreFromDatabase(dbPath);
        } else {
            upgradeAndRestoreDatabase(dbPath);
        }

        // Only the extracted copy is deleted; a .db the user chose directly is kept.
        if (sourcePath.endsWith(".zip")) {
            new File(dbPath).delete();
        }

        // Silent mode also extracts images_restored.zip from the image directory into
        // backupDirectory; a failure here is only printed and leaves hasError unchanged.
        if (1 == silentRestore) {
            try {
                File tmpDir = new File(Environment.getExternalStorageDirectory().toString() + context
                        .getResources().getString(R.string.backup_diary_image_dir));
                if (!tmpDir.exists()) {
                    tmpDir.mkdirs();
                }
                File zipFile = new File(tmpDir, "images_restored" + ".zip");
                unzipBackup(zipFile.getPath());
                if (sourcePath.endsWith(".zip")) {
                    new File(dbPath).delete();
                }
                // Skipped when unzipBackup throws, so the image archive is then left in place.
                zipFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        // Mirrors onPreExecute: the dialog exists only when silentRestore is not 1, and checking
        // for 0 alone leaves it open for any other value.
        if (silentRestore == 0) {
            progressDialog.dismiss();

            Toast toast;
            if (hasError) {
                toast = styled.toast.lib.ToastHelper.makeError(context, errorMessage, Toast.LENGTH_LONG);
            } else {
                toast = styled.toast.lib.ToastHelper.makeNotice(context, context.getString(R.string.backup_restore_diary_success), Toast.LENGTH_LONG);
            }
            toast.show();
        }
        // Called in every mode, after any toast, so the caller learns the restore ended even when
        // it failed.
        listener.onRestoreFinished();
    }

    @Override
    protected void onPreExecute() {
        if (1 == silentRestore) {
            return;
        }

        // getLightDark returning 1 selects the app's ProgressDialogTheme; any other value falls
        // back to the platform Holo dark theme.
        if (1 == LApplication.getLightDark()) {
            progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
        } else {
            progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK);
        }
        // The dialog cannot be dismissed by touch or back, so it stays up until onPostExecute
        // closes it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(R.string.message_wait_writing_diary));
        progressDialog.show();
    }


    /**
     * Implemented by the caller and invoked from onPostExecute on the main thread once the restore
     * has ended, whether it succeeded or not.
     */
    public interface RestoreListener {
        void onRestoreFinished();
    }
}
