package in.midevik.journal.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import styled.toast.lib.ToastHelper;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.html.simpleparser.StyleSheet;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

import in.midevik.journal.d.ExportCallback;
import in.midevik.journal.e.EntryPreview;
import in.midevik.journal.ui.viewentry.EntryViewFragment;
import in.midevik.journal.util.JournalUtils;
import in.midevik.journal.util.LApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Task that exports journal entries into a single PDF file
 */
public class PdfExportTask extends AsyncTask<String, Void, String> {
    /**
     * Loaded by loadFonts; if loading fails they stay null and nothing here checks them.
     */
    private BaseFont boldFont, font;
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
    private Document document = new Document();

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
    private void writePdf() throws DocumentException, FileNotFoundException {
        // Font loading errors are swallowed, so the export goes on with or without the fonts.
        loadFonts();
        // The writer has to be attached to the document before the document is opened, or nothing
        // it writes reaches the stream.
        PdfWriter pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(outputFile));
        document.addTitle(context.getString(2131624051));
        document.setPageSize(PageSize.A4);
        document.open();
        // These writer calls are made after the document is opened and before any content is
        // added.
        pdfWriter.setFullCompression();
        pdfWriter.setStrictImageSequence(true);
        // Index-based loop over the shared list; the list size is read again on every pass.
        for (int i = 0; i < entries.size(); i++) {
            EntryPreview entry = entries.get(i);
            // Version 2 entries hold HTML content and may have images; every other version is
            // written as plain text.
            if (2 == entry.getDbVersion()) {
                // The blank lines before and after the heading separate it from the previous
                // entry's footer and from the body.
                String header = "\n" + entry.getHeader() + "\n\n";
                addParagraph(header);
                if (JournalUtils.isNonEmpty(entry.getTitle())) {
                    String title = entry.getTitle() + "\n\n";
                    addParagraph(title);
                }
                try {
                    // Image names are stored as one comma-separated string; each name is joined to
                    // EntryViewFragment.exportDirectory with no separator added.
                    if (JournalUtils.isNonEmpty(entry.getImages())) {
                        String[] paths = entry.getImages().split(",");
                        for (String path : paths) {
                            Image image = Image.getInstance(EntryViewFragment.exportDirectory + path);
                            // Each image is scaled to fit within 300 by 300 points.
                            image.scaleToFit(300, 300);
                            image.setAlignment(Image.MIDDLE);
                            document.add(image);
                        }
                        addParagraph("\n");
                    }
                    // Each <br> is rewritten as <br />. The HTML parser also takes other unclosed
                    // tags; if parsing still fails for an entry, the exception is only logged.
                    String entryContent = "<html> <head></head><div style=\"font-size:20px;\"> " + entry.getDescription().replaceAll("<br>", "<br />") + "</div></html>";
                    // getBytes uses the platform default charset, so characters outside it may not
                    // survive.
                    ByteArrayInputStream bais = new ByteArrayInputStream(entryContent.getBytes());
                    // Any failure inside this try drops the rest of the entry's images and
                    // content, but the footer is still written.
                    for (Element element : HTMLWorker.parseToList(new InputStreamReader(bais), new StyleSheet())) {
                        document.add(element);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The underscore rule marks the end of each entry.
                String footer = "______________________________________________________________________________\n";
                addParagraph(footer);
            } else {
                // Non-HTML entries are added as plain paragraph text, so any markup in them shows
                // up literally.
                String writtenEntry = "\n" + entry.getHeader() + "\n\n" + entry.getDescription() + "\n";
                String footer = "______________________________________________________________________________\n";
                addParagraph(writtenEntry + footer);
            }
        }
        // document is assigned when the field is declared and never set to null, so this check
        // always passes.
        if (null != document) {
            document.close();
        }
        // Called after the document has been closed.
        pdfWriter.close();
    }

    /**
     * Any exception is ignored, and the fonts stay null.
     */
    private void loadFonts() {
        try {
            // The last argument false means the fonts are not embedded in the PDF.
            boldFont = BaseFont.createFont("Helvetica-Bold", "Cp1252", false);
            font = BaseFont.createFont("Helvetica", "Cp1252", false);
        } catch (Exception e) {

        }
    }

    /**
     * Each text is wrapped in a chunk inside a justified paragraph and added to the document; a
     * failure is only logged and the export goes on.
     */
    private void addParagraph(String content) {
        Chunk chunk = new Chunk(content);
        Paragraph paragraph = new Paragraph();
        paragraph.setAlignment(Element.ALIGN_JUSTIFIED);
        paragraph.add(chunk);
        try {
            document.add(paragraph);
        } catch (DocumentException e) {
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
        // Only FileNotFoundException and DocumentException are caught; any other runtime exception would escape
        // doInBackground.
        try {
            writePdf();
        } catch (FileNotFoundException | DocumentException e) {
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
            ToastHelper.makeAlert(context, context.getString(2131624175), Toast.LENGTH_SHORT).show();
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
