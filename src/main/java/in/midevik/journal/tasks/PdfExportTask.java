package in.midevik.journal.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import a.a.a.b;

import com.itextpdf.b.ak;
import com.itextpdf.b.al;
import com.itextpdf.b.h.c_2;
import com.itextpdf.b.h.dw;
import com.itextpdf.b.h_2;
import com.itextpdf.b.k;
import com.itextpdf.b.l;
import com.itextpdf.b.m;
import com.itextpdf.b.u;
import com.itextpdf.tool.xml.XMLWorkerHelper;

import in.midevik.journal.listeners.ExportCallback;
import in.midevik.journal.model.EntryPreview;
import in.midevik.journal.ui.viewentry.EntryViewFragment;
import in.midevik.journal.util.JournalUtils;
import in.midevik.journal.util.LApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Task that exports journal entries into a single PDF file
 */
public class PdfExportTask extends AsyncTask<String, Void, String> {
    /**
     * Loaded by loadFonts; if loading fails they stay null and nothing here checks them.
     */
    private c_2 boldFont, font;
    //Contains the entries returned from the database
    private final ArrayList<EntryPreview> entries;
    //Listener that listens to completion of a export to external storage
    private final ExportCallback listener;
    //Progress dialog to show progress
    private ProgressDialog progressDialog;
    //The 'export' file to be created
    private File outputFile;
    /**
     * Used in onPreExecute and onPostExecute for UI, and in writePdf on the worker thread only to
     * read a string.
     */
    private Context context;
    //Will be true when an error occurs during the export process
    private boolean failed;
    
    /**
     * Created with the task, so each task instance can build only one PDF.
     */
    private k document = new k();

    /**
     * Constructor
     *
     * @param context    Context required for various resources
     * @param outputFile 'Export' file
     * @param entries    Array holding the database entries (not in raw format) to be exported
     * @param listener   Listener that listens to export completions
     */
    public PdfExportTask(Context context, File outputFile,
                         ArrayList<EntryPreview> entries,
                         ExportCallback listener) {
        // The context must be one that can host a dialog, because onPreExecute builds a
        // ProgressDialog with it.
        this.context = context;
        // This file is created or overwritten when writePdf opens its output stream.
        this.outputFile = outputFile;
        // The list is read on the worker thread, so the caller should not change it while the task
        // is running.
        this.entries = entries;
        // Called on the UI thread only after a successful export.
        this.listener = listener;
    }

    /**
     * Entries are written in list order; if an exception escapes before the final close calls, the
     * output file is left incomplete.
     */
    private void writePdf() throws l, FileNotFoundException {
        // Font loading errors are swallowed, so the export goes on with or without the fonts.
        loadFonts();
        // The writer has to be attached to the document before the document is opened, or nothing
        // it writes reaches the stream.
        dw pdfWriter = dw.a(document, new FileOutputStream(outputFile));
        document.b(context.getString(2131624051));
        document.a(ak.k);
        document.a();
        // These writer calls are made after the document is opened and before any content is
        // added.
        pdfWriter.g();
        pdfWriter.c(true);
        // Index-based loop over the shared list; the list size is read again on every pass.
        for (int i = 0; i < entries.size(); i++) {
            EntryPreview entry = entries.get(i);
            // Type 2 entries hold HTML content and may have images; every other type is written as
            // plain text.
            if (2 == entry.getType()) {
                // The blank lines before and after the heading separate it from the previous
                // entry's footer and from the body.
                String header = "\n" + entry.getHeading() + "\n\n";
                addParagraph(header);
                if (JournalUtils.isNonEmpty(entry.getTitle())) {
                    String title = entry.getTitle() + "\n\n";
                    addParagraph(title);
                }
                try {
                    // Image names are stored as one comma-separated string; each name is joined to
                    // EntryViewFragment.exportDirectory with no separator added.
                    if (JournalUtils.isNonEmpty(entry.getImageNames())) {
                        String[] paths = entry.getImageNames().split(",");
                        for (String path : paths) {
                            u image = u.a(EntryViewFragment.exportDirectory + path);
                            // Each image is scaled to fit within 300 by 300 points.
                            image.d(300, 300);
                            image.a(1);
                            document.a((m) image);
                        }
                        addParagraph("\n");
                    }
                    // Each <br> is rewritten as <br /> because the XML parser needs well-formed
                    // XHTML, and an unclosed tag would make it fail. Other unclosed tags in the
                    // content still make parsing fail, and for that entry the exception is only
                    // logged.
                    String entryContent = "<html> <head></head><div style=\"font-size:20px;\"> " + entry.getContent().replaceAll("<br>", "<br />") + "</div></html>";
                    // getBytes uses the platform default charset, so characters outside it may not
                    // survive.
                    ByteArrayInputStream bais = new ByteArrayInputStream(entryContent.getBytes());
                    // Any failure inside this try drops the rest of the entry's images and
                    // content, but the footer is still written.
                    XMLWorkerHelper.getInstance().parseXHtml(pdfWriter, document, bais);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The underscore rule marks the end of each entry.
                String footer = "______________________________________________________________________________\n";
                addParagraph(footer);
            } else {
                // Non-HTML entries are added as plain paragraph text, so any markup in them shows
                // up literally.
                String writtenEntry = "\n" + entry.getHeading() + "\n\n" + entry.getContent() + "\n";
                String footer = "______________________________________________________________________________\n";
                String temp = writtenEntry + footer;
                addParagraph(temp);
            }
        }
        // document is assigned when the field is declared and never set to null, so this check
        // always passes.
        if (null != document) {
            document.b();
        }
        // Called after the document has been closed.
        pdfWriter.b();
    }

    /**
     * Any exception is ignored, and the fonts stay null.
     */
    private void loadFonts() {
        try {
            // The last argument false means the fonts are not embedded in the PDF.
            boldFont = c_2.a("Helvetica-Bold", "Cp1252", false);
            font = c_2.a("Helvetica", "Cp1252", false);
        } catch (Exception e) {

        }
    }

    /**
     * Each paragraph is wrapped in a one-item list and added to the document; a failure is only
     * logged and the export goes on.
     */
    private void addParagraph(String content) {
        h_2 paragraph = new h_2(content);
        al list = new al();
        list.a(3);
        list.add(paragraph);
        try {
            document.a(list);
        } catch (l e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the entries to the PDF file.
     *
     * @param result Not used but required for the task implementation
     */
    @Override
    protected String doInBackground(String... result) {
        // Only FileNotFoundException and l are caught; any other runtime exception would escape
        // doInBackground.
        try {
            writePdf();
        } catch (FileNotFoundException | l e) {
            // Read later on the UI thread in onPostExecute.
            failed = true;
        }
        // The result is always null and is not used.
        return null;
    }

    /**
     * Dismisses the progress dialog and reports the result of the export.
     *
     * @param result Not used but required for the task implementation
     */
    @Override
    protected void onPostExecute(String result) {
        //Dismiss the dialog from displays
        progressDialog.dismiss();
        //If there is an error
        if (failed) {
            // On failure the listener is never called.
            b.a(context, context.getString(2131624175), Toast.LENGTH_SHORT).show();
        } else {
            // The second argument 1 is passed to the listener as given.
            listener.onExported(outputFile.getPath(), 1);
        }
    }

    /**
     * Displays a progress dialog while the export operation is in progress
     */
    @Override
    protected void onPreExecute() {
        //Set the light/dark setting to the dialog
        progressDialog = (1 == LApplication.getLightDark()) ?
                new ProgressDialog(context, 2131689756) : new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK);
        // Together with setCancelable(false), this keeps the dialog on screen until onPostExecute
        // dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        //Cannot be cancelled by the user
        progressDialog.setCancelable(false);
        // The message is resolved here on the UI thread.
        progressDialog.setMessage(context.getString(2131624187));
        //Show the dialog
        progressDialog.show();
    }
}
