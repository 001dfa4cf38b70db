package in.midevik.journal.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import styled.toast.lib.ToastHelper;

import in.midevik.journal.util.JournalUtils;
import in.midevik.journal.util.LApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Task that creates a ZIP backup of the journal database along with the related images
 */
public class BackupTask extends AsyncTask<Void, Void, Void> {
    //Reference to context
    private final Context context;
    //Progress dialog to show progress
    private ProgressDialog progressDialog;
    //True if an error occurs during the backup
    private boolean failed;

    /**
     * Constructor
     * @param context Context to be used to provide access to resources
     */
    public BackupTask(Context context) {
        //Set the context
        this.context = context;
    }

    /**
     * Deletes the given file, or a directory together with the files directly inside it
     *
     * @param fileOrDirectory The directory or the file to be deleted
     */
    private void deleteRecursively(File fileOrDirectory) {
        //If the file or directory is available
        if (fileOrDirectory.exists()) {
            //If it is directory
            if (fileOrDirectory.isDirectory()) {
                //Loop through the list of contained files
                for (String child : fileOrDirectory.list()) {
                    //Create a file with the given path and delete it
                    new File(fileOrDirectory, child).delete();
                }
            }

            //Delete file or empty directory
            fileOrDirectory.delete();
        }
    }

    /**
     * Method to create a ZIP archive of the given file and its related images
     *
     * @param sourcePath      Path of the file to be added to the archive
     * @param destinationPath ZIP archive path
     */
    private void createZip(String sourcePath, String destinationPath) {
        // Any exception below is passed on, so doInBackground reports the failure.
        try {
            // create archive out the database file and save it as a ZIP file
            FileOutputStream outputStream = new FileOutputStream(destinationPath);
            // Closing this stream at the end also writes the ZIP central directory; if an
            // exception skips the close, the truncated archive is deleted below.
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream));
            // One 1024-byte buffer is reused for the database entry and every image entry, and
            // read calls never ask for more than its length.
            byte data[] = new byte[1024];
            FileInputStream inputStream = new FileInputStream(sourcePath);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, 1024);
            // The entry name is only the part after the last '/', so the database is stored at the
            // root of the archive with no folder path.
            ZipEntry entry = new ZipEntry(sourcePath.substring(sourcePath.lastIndexOf("/") + 1));
            zipOutputStream.putNextEntry(entry);
            int count;
            while ((count = bufferedInputStream.read(data, 0, 1024)) != -1) {
                zipOutputStream.write(data, 0, count);
            }
            // Only the buffered wrapper is closed, which also closes the underlying
            // FileInputStream.
            bufferedInputStream.close();

            //Directory of the images (string resource 2131624091)
            File imagesDirectory = new File(Environment.getExternalStorageDirectory(), LApplication.getAppContext().getResources().getString(2131624091));
            // Null means the images directory is missing or cannot be listed, and the archive then
            // holds only the database.
            String pathName[] = listPhotoNames();
            if (pathName != null) {
                // Subdirectories inside the images folder are listed too; opening one as a stream
                // throws, and the catch below ends the whole archive at that point.
                for (String imagePath : pathName) {
                    //Create an input stream
                    FileInputStream fileInputStream = new FileInputStream(imagesDirectory.getPath() + "/" + imagePath);

                    //Create a buffered input stream to read the file using buffer
                    BufferedInputStream bufInputStream = new BufferedInputStream(fileInputStream, 1024);

                    // One ZIP entry for each image
                    entry = new ZipEntry(imagePath.substring(imagePath.lastIndexOf("/") + 1));
                    // Image names come from a single flat directory and are stored without a path,
                    // so they sit beside the database entry; an image with the same name as the
                    // database file would give a duplicate entry and throw.
                    zipOutputStream.putNextEntry(entry);


                    // Number of bytes read into the buffer
                    int len;

                    // Write the read bytes of the buffer to the archive
                    while ((len = bufInputStream.read(data, 0, 1024)) != -1) {
                        // Only count bytes are written, because the last read of a file usually
                        // fills just part of the buffer.
                        zipOutputStream.write(data, 0, len);
                    }
                    bufInputStream.close();
                }
            }
            // Closing the ZIP stream finishes the last entry, writes the central directory and
            // closes the file stream beneath it.
            zipOutputStream.close();
        } catch (Exception e) {
            // A partly written ZIP is not left in the backup directory.
            new File(destinationPath).delete();
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns an array of file names for the images
     *
     * @return An array of file names
     */
    private String[] listPhotoNames() {
        //Directory where the images are stored
        File imageDirectory = new File(Environment.getExternalStorageDirectory(), LApplication.getAppContext().getResources().getString(2131624091));
        //Get list of files from the image directory
        String[] fileNames = imageDirectory.list();

        //Return the names, or null if the directory cannot be listed
        return fileNames;
    }

    /**
     * Runs on a worker thread, so it must not touch the progress dialog or show toasts.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        // If the backup directory cannot be written, nothing is copied and failed stays true.
        try {

            //Directory where the backups will be stored
            File backupDirectory = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(2131623995));
            //Directory where the backups will be prepared
            File temporaryDirectory = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(2131624303));

            //If the backup folder doesn't exists, create it
            if (!backupDirectory.exists()) {
                // The result of mkdirs is ignored; the canWrite check below is the only thing that
                // stops the copy when the directory is missing.
                backupDirectory.mkdirs();
            }

            //Remove the old temporary directory if available
            deleteRecursively(temporaryDirectory);

            //Create the temporary directory
            temporaryDirectory.mkdirs();

            //Time stamp is used to differentiate backups from one another
            Calendar calendar = Calendar.getInstance();

            failed = true;
            //If the directory for receiving the backups are accessible
            if (backupDirectory.canWrite()) {
                //The new database will be stored with the following name
                String backupDBName = "diary_book.db";
                //Prefix of the backup file name
                String prefix = context.getString(2131624304);
                // The month is shifted by one because Calendar months start at 0, e.g. March is
                // MONTH 2 and is passed as 3. The timestamp goes down only to the minute, so two
                // backups in the same minute make the same file name and the second overwrites the
                // first.
                String timeStamp = JournalUtils.formatEntryTimestamp(context, calendar.get(Calendar.YEAR), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                //Build the file name with time stamp
                String backupFileName = prefix + "_" + timeStamp + ".zip";

                //Retrieve the source database
                File currentDB = context.getDatabasePath("MidevikDatabaseJournal");
                //Set the file where the database will be copied to
                File backupDB = new File(temporaryDirectory, backupDBName);

                //A FileChannel is then created for this current database
                FileChannel src = new FileInputStream(currentDB).getChannel();
                //This will be used for the destination database
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                //The database is transferred from the created FileChannel to the destination it holds
                dst.transferFrom(src, 0, src.size());
                //Close the source database
                src.close();
                //Close the destination database
                dst.close();
                //Create a ZIP archive with the backup
                createZip(backupDB.getPath(), backupDirectory + "/" + backupFileName);
                //Delete the temporary backup directory along with its contents
                deleteRecursively(temporaryDirectory);

                //Inform that the backup is successful
                failed = false;
            }
        } catch (Exception e) {
            //Inform that the backup failed
            failed = true;
        }
        // The outcome is passed to onPostExecute through the failed field instead of the return
        // value.
        return null;
    }

    /**
     * Dismisses the progress dialog and tells the user the result of the backup.
     *
     * @param result Not used but required for the task implementation
     */
    @Override
    protected void onPostExecute(Void result) {
        //Dismiss the dialog from displays
        progressDialog.dismiss();

        //Toast reporting the result
        Toast toast;

        //If the backup succeeded
        if (!failed) {
            toast = ToastHelper.makeNotice(context, context.getString(2131624152),
                    Toast.LENGTH_LONG);
        } else {
            //There was an error during the process
            toast = ToastHelper.makeAlert(context, context.getString(2131624297),
                    Toast.LENGTH_SHORT);
        }
        //Show the toast
        toast.show();
    }

    /**
     * Displays a progress dialog while the backup is in progress
     */
    @Override
    protected void onPreExecute() {
        //Set the light/dark setting to the dialog
        progressDialog = (1 == LApplication.getLightDark()) ?
                new ProgressDialog(context, 2131689756) :
                new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK);
        //Cannot be cancelled by the user
        progressDialog.setCanceledOnTouchOutside(false);
        // The backup reports no progress, so the dialog only shows activity and no percentage.
        progressDialog.setIndeterminate(true);
        // Making it non-cancelable stops the back key from hiding the dialog while files are still
        // being written.
        progressDialog.setCancelable(false);
        // The message is resolved here on the UI thread before the task starts.
        progressDialog.setMessage(context.getString(2131624287));
        //Show the dialog
        progressDialog.show();
    }
}
