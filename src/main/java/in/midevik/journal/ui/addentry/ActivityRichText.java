/*
 * Runs the screen that writes a new journal entry or edits a stored one, with a title, rich text
 * body, tags, mood, date and time, font and attached images. onCreate wires the views, reads
 * either saved instance state or the launch intent, and then loadEntryData fills the editor from
 * the record when there is one. Back, home and the save item all go through handleExit, which may
 * call saveEntry; saveEntry inserts or updates through NotesDatabase and finishes after a short
 * delay. The ignoreLock flag is shared by every path that starts another screen; onPause reads it
 * to decide whether to mark the app lock as pending, then clears it. Images come back from the
 * camera or gallery, pass through ImageCompressTask, and return through the callback methods.
 */
package in.midevik.journal.ui.addentry;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import in.midevik.journal.R;
import in.midevik.journal.adapter.ColorAdapter;
import in.midevik.journal.adapter.ImageGridAdapter;
import in.midevik.journal.adapter.SpinnerColors;
import in.midevik.journal.adapter.TagListAdapter;
import in.midevik.journal.adapter.ThemeColorAdapter;
import in.midevik.journal.adapter.a.FontOption;
import in.midevik.journal.g.NotesDatabase;
import in.midevik.journal.b.FontSelectionListener;
import in.midevik.journal.b.PickerDialog;
import in.midevik.journal.e.EntryRecord;
import in.midevik.journal.tasks.ImageCompressTask;
import in.midevik.journal.ui.addentry.richedittext.HtmlConverter;
import in.midevik.journal.ui.addentry.richedittext.RichEditText;
import in.midevik.journal.ui.addentry.richedittext.StrikeColorTagHandler;
import in.midevik.journal.ui.addentry.richedittext.TextStyle;
import in.midevik.journal.ui.lock.ActivityUnlock;
import in.midevik.journal.ui.main.ActivityMain;
import in.midevik.journal.util.ActivityUiUtils;
import in.midevik.journal.util.DialogHelper;
import in.midevik.journal.util.EmojiRegistry;
import in.midevik.journal.util.JournalUtils;
import in.midevik.journal.util.LApplication;
import in.midevik.journal.util.RemoteConfigManager;
import in.midevik.journal.util.StringHolder;
import in.midevik.journal.util.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * Receives callbacks from the compression task, the image grid, the tag list and the dialog
 * helper's pickers. onItemRemoved, onCompressed, onItemSelected, onTextSubmitted,
 * onAllItemsRemoved and onReset set isDirty, so handleExit treats those changes as unsaved even
 * when the text and title are unchanged.
 */
public class ActivityRichText extends AppCompatActivity implements View.OnClickListener,
        ImageCompressTask.Callback, ImageGridAdapter.ImageGridListener,
        TagListAdapter.TagListListener, DialogHelper.ItemPickerListener, DialogHelper.SearchListener {
    /**
     * Built once, when the class loads, from the external storage root, the app_dir string and a
     * trailing slash. Stored image names are relative to it. joinAttachmentPaths keeps only the
     * part after the last slash, and loadEntryData puts this prefix back in front of each name.
     */
    public static final String mediaDirectory = Environment.getExternalStorageDirectory() + LApplication.getAppContext().getResources().getString(R.string.app_dir) + "/";
    private static final String TAG = ActivityRichText.class.getSimpleName();
    /**
     * Set by launchCamera to the current time in milliseconds. onActivityResult rebuilds the
     * capture path from it, so it must keep its value until the camera returns.
     */
    private String captureFileName;
    private ImageGridAdapter attachmentAdapter;
    private ProgressDialog progressDialog;
    /**
     * Read from the "entry_action" extra or saved state, with 1 as the default. A value of 1 makes
     * saveEntry insert a new record; any other value updates the record at entryId, and a value of
     * 2 in the launch intent also loads that record.
     */
    private int entryAction;
    /**
     * Stays -1 unless an edit intent or saved state supplies an id. The update, star and
     * image-removal calls all pass it to NotesDatabase.
     */
    private int entryId;
    private boolean isDoubleTap, isFromShortcut;
    /**
     * Holds 0 or 1. The star menu item flips it, and its value also picks the menu title and is
     * written into the saved record.
     */
    private int starred;
    /**
     * These fields start at the current time and are replaced by the record's values when one is
     * loaded. month is zero-based, as Calendar.MONTH is, and is passed to the date picker and to
     * Calendar.set unchanged.
     */
    private int year, month, day, hour, minute;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    private NotesDatabase entryPresenter;
    /**
     * Holds the record being edited, or one rebuilt from saved state. It is null for a fresh
     * entry, and loadEntryData branches on that.
     */
    private EntryRecord entry;
    /**
     * Must be set before any pause that this screen causes itself. onPause checks it against the
     * lock and then resets it, so each launch of a camera, picker or dialog has to set it again.
     */
    private boolean ignoreLock;
    private StringHolder holder;
    private AdView adView1, adView2;
    private InterstitialAd interstitialAd;
    /**
     * Becomes true only at the end of onCreate. saveEntry clears it at once, so a second back or
     * save press during the delayed finish cannot run handleExit again and store the entry twice.
     */
    private boolean isReady;
    private SharedPreferences preferences;
    private RemoteConfigManager adConfig;
    // Selection events from the spinners that should be ignored
    private int textColorSpinnerSkip;
    private int fillSpinnerSkip;
    /**
     * Both are set when the screen is rebuilt from saved state. Each swallows one selection event
     * in its spinner's listener.
     */
    private boolean textColorSpinnerSuppress;
    private boolean fillSpinnerSuppress;
    /**
     * Records changes that the text and title checks in handleExit cannot see, such as tags, mood,
     * images, date, time and font.
     */
    private boolean isDirty;
    /**
     * Becomes true only when a new entry is opened with shared text. The delayed step in saveEntry
     * then opens ActivityMain after finishing.
     */
    private boolean openMainAfterSave;
    ImageView boldButton;
    ImageView italicButton;
    ImageView strikeButton;
    ImageView sizeButton;
    ImageView textColorButton;
    ImageView fillButton;
    ImageView undoButton;
    ImageView redoButton;
    SpinnerColors textColorSpinner;
    SpinnerColors fillSpinner;
    RecyclerView attachmentList;
    EditText titleEdit;
    TextView tagsLabel;
    TextView moodLabel;
    ImageView moodIcon;
    RecyclerView tagList;
    /**
     * Maps a format button's view id to the style that the editor reports at the cursor. It is
     * null when updateFormatState passes enable as false, and resetFormatButtons reads it to
     * highlight buttons again.
     */
    SparseArray<TextStyle> formatSpans = new SparseArray<>();
    private ThemeColorAdapter textColorAdapter;
    private ColorAdapter fillAdapter;
    private RichEditText contentEdit;
    /**
     * The last index of each colour list is the default slot, so both spinners start there.
     * lightDark is set by the theme call in onCreate, and fontIndex follows applyFontStyle.
     */
    private int textColorDefault = TextStyle.primaryColorIds.length - 1, fillDefault = TextStyle.secondaryColorIds.length - 1,
            lightDark, fontIndex = 0;
    /**
     * Collects only the images compressed in this session. deleteTempFiles removes just these on
     * discard, so image files that already belonged to a stored entry are left on disk.
     */
    private ArrayList<String> attachedPaths = new ArrayList<>();
    private String initialText;
    private String mood = "";
    private String tags = "";
    private TagListAdapter tagAdapter;
    private boolean isAdLoaded;
    // The trailing "Add more" tile can not be dragged and nothing is dropped onto it
    ItemTouchHelper.Callback swipeCallback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // The "Add more" tile is recognised by comparing its path string exactly. The same
            // literal appears in onMove and joinAttachmentPaths, so all three must keep matching
            // the adapter's entry.
            if (attachmentAdapter.getPaths().get(viewHolder.getAdapterPosition()).equals("Add more")) {
                return makeMovementFlags(0, 0);
            } else {
                // Drags go LEFT|RIGHT, along the horizontal strip, and swipes START|END. A swipe
                // only logs, so no item is removed by it.
                return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, ItemTouchHelper.START | ItemTouchHelper.END);
            }
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            Log.d(TAG, "onSwiped: ");
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

            // When the target is the tile, nothing is swapped, so the tile stays at the end while
            // the drag still counts as handled.
            if (attachmentAdapter.getPaths().get(target.getAdapterPosition()).equals("Add more")) {
                return true;
            }
            // Swaps entries in the same list that joinAttachmentPaths reads, so the order after a
            // drop is the order that gets saved. For example, dragging "b.jpeg" over "a.jpeg"
            // makes the saved images string "b.jpeg,a.jpeg".
            Collections.swap(attachmentAdapter.getPaths(), viewHolder.getAdapterPosition(), target.getAdapterPosition());
            attachmentAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());

            return true;
        }
    };

    /**
     * Each option first requests its permission or starts its picker, then sets ignoreLock. The
     * pause that the new screen causes arrives after these handlers return, so the flag is already
     * set when onPause reads it.
     */
    private void showImageSourceDialog() {

        View v = getLayoutInflater().inflate(R.layout.dialog_pick_option, null);

        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog).setView(v).create();

        dialog.setTitle("Select");

        v.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCameraPermission();
                ignoreLock = true;
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestGalleryPermission();
                ignoreLock = true;
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Removes the highlight from all six format buttons, tints highlight_btn back to the neutral
     * colour, and returns both colour adapters to their last slot. It then highlights again each
     * button that formatSpans lists. The editor's updateFormatState callback calls it each time it
     * reports the styles at the cursor.
     */
    private void resetFormatButtons() {

        try {
            clearButtonBackground(R.id.bold_btn);
            clearButtonBackground(R.id.italic_btn);
            clearButtonBackground(R.id.underline_btn);
            clearButtonBackground(R.id.strike_btn);
            clearButtonBackground(R.id.highlight_btn);
            clearButtonBackground(R.id.color_btn);

            textColorAdapter.setSelectedPosition(TextStyle.primaryColorIds.length - 1);
            ((ImageView) findViewById(R.id.highlight_btn)).setColorFilter(TextStyle.resolveColor(R.color.fab_label_secondary));
            // The default index is reset along with the adapter. Otherwise the spinner listeners
            // would treat the old colour as current and ignore picking it again.
            textColorDefault = TextStyle.primaryColorIds.length - 1;

            fillAdapter.setSelectedPosition(TextStyle.secondaryColorIds.length - 1);
            fillDefault = TextStyle.secondaryColorIds.length - 1;

            // formatSpans is null when the editor reports formatting as off. In that case all
            // buttons stay cleared.
            if (formatSpans != null) {
                for (int i = 0; i < formatSpans.size(); i++) {
                    int key = formatSpans.keyAt(i);
                    updateSpinnerFormat(key, formatSpans.get(key));
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * Uses request code 100. onActivityResult handles that code by inserting the first recognised
     * phrase at the cursor of the focused field.
     */
    private void startVoiceInput() {

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());

        try {
            // The caller sets ignoreLock before this call, so the recogniser's screen does not
            // mark the lock as pending.
            startActivityForResult(intent, 100);
        } catch (ActivityNotFoundException e) {
            // Nothing was started, so no pause of ours follows.
            ignoreLock = false;
            Toast.makeText(getApplicationContext(),
                    "Something went wrong",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The positive button (string button_keep, which reads "Discard") discards and closes. The
     * negative button only dismisses the dialog.
     */
    private void confirmDiscard() {
        // lightDark comes from LApplication.applyTheme in onCreate. Only the value 1 selects the
        // light dialog style here.
        AlertDialog.Builder builder;
        if (1 == lightDark) {
            builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
        } else {
            builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog_dark);
        }

        builder.setMessage(getString(R.string.dialog_discard));
        builder.setPositiveButton(getString(R.string.button_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Setting ignoreLock keeps the pause caused by finish from marking the lock as
                // pending. Only the files added in this session are deleted before the screen
                // closes 200 ms later.
                ignoreLock = true;
                deleteTempFiles();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 200);
            }
        });
        builder.setNegativeButton(getString(R.string.button_quit), null);
        builder.show();
    }

    private void deleteTempFiles() {
        try {

            // Each path comes from onCompressed. A file is deleted only if it still exists, and an
            // exception stops the rest of the loop without being reported.
            for (String path : attachedPaths) {
                File toDelete = new File(path);
                if (toDelete.exists()) {
                    toDelete.delete();
                }
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a record from the screen's fields and writes it through NotesDatabase, then finishes
     * after 250 ms. Callers reach it through handleExit, either directly or from the save dialog.
     */
    private void saveEntry() {

        isReady = false;

        // Calendar.getInstance starts at the current moment, and only year through minute are
        // overwritten. The stored timestamp therefore keeps the current second and millisecond.
        // The same calendar also supplies the weekday name.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // The record holds, in order, the preview HTML, the full cleaned HTML, the star flag, the
        // trimmed title, the plain text, the font index, the serialized tags, the joined image
        // names, the format value 2 and the mood. loadEntryData parses the description as HTML
        // only when that format value is 2.
        EntryRecord entry = new EntryRecord(year, month, day, hour, minute, JournalUtils.getMonthName(this, month), JournalUtils.getWeekdayName(this, calendar.get(Calendar.DAY_OF_WEEK)), calendar.getTimeInMillis(), getPreviewText(), getHtmlContent(), starred, 0, titleEdit.getText().toString().trim(), contentEdit.getText().toString().trim(), fontIndex, tagAdapter.serialize(), joinAttachmentPaths(), 2, mood);

        if (1 == entryAction) {
            styled.toast.lib.ToastHelper.makeNotice(this, getString(R.string.toast_new_entry), Toast.LENGTH_SHORT, true).show();
            entryPresenter.insertEntry(entry);
        } else {
            styled.toast.lib.ToastHelper.makeNotice(this, getString(R.string.toast_updated), Toast.LENGTH_SHORT, true).show();
            entryPresenter.updateEntry(entry, entryId);
        }
        // Stores the "item_change" flag as 1 in the app's preferences after each save.
        LApplication.saveInt("item_change", 1);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // When the screen was opened from a shortcut, ignoreLock stays false. The pause
                // caused by finish then marks the lock as pending.
                if (!isFromShortcut) {
                    ignoreLock = true;
                }

                finish();

                if (openMainAfterSave) {
                    startActivity(new Intent(ActivityRichText.this, ActivityMain.class));
                }

            }
        }, 250);

    }

    /**
     * Turns the adapter's paths into a comma-separated list of bare file names and skips the "Add
     * more" tile. For example, "/x/app/1.jpeg", "/x/app/2.jpeg", "Add more" becomes
     * "1.jpeg,2.jpeg", and a list with only the tile gives "". handleExit treats that empty string
     * as meaning no attachments.
     */
    private String joinAttachmentPaths() {
        ArrayList<String> paths = attachmentAdapter.getPaths();
        StringBuilder joined = new StringBuilder();
        for (String path : paths) {
            if (path.equals("Add more")) {
                continue;
            }

            // A comma is added before every name except the first one written. A tile in the
            // middle of the list therefore never leaves a stray comma.
            if (!joined.toString().isEmpty())
                joined.append(",");

            String[] split = path.split("/");
            joined.append(split[split.length - 1]);
        }
        return joined.toString();
    }

    /**
     * Returns the editor's HTML after the same cleanHtml pass that the preview uses. Both
     * saveEntry and onSaveInstanceState store this form.
     */
    private String getHtmlContent() {
        String html = contentEdit.getHtmlText();
        return cleanHtml(html);
    }

    /**
     * Converts at most the first 400 characters of the body to HTML and cleans it. It then turns
     * each run of "<br>" into one "<br />", squeezes repeated spaces, and merges runs of "<br />"
     * again. For example, "a<br><br>b" becomes "a<br />b".
     */
    private String getPreviewText() {
        Spannable content = contentEdit.getText();
        CharSequence viewable = content.subSequence(0, content.length() < 400 ? content.length() : 400);

        return cleanHtml(HtmlConverter.toHtml(new SpannableString(viewable)))
                .replaceAll("(<br>)+", "<br />")
                .replaceAll(" +", " ")
                .replaceAll("(<br />)+", "<br />")
                .replaceAll(" +", " ");
    }

    /**
     * Ads are allowed only when the pref "product_remove_ads_journal_1" holds 1; its default is 2.
     * The top banner is made visible by the load listener, so it appears only once an ad has
     * arrived.
     */
    private void loadBannerAd() {

        if (1 == LApplication.getPrefInt("product_remove_ads_journal_1", 2)) {
            AdRequest adRequest = JournalUtils.buildAdRequest(adConfig.getFlag("ads_targeted_for_children"), adConfig.getConfigString("max_ad_content_rating"));
            adView1.loadAd(adRequest);
            adView1.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView1.setVisibility(View.VISIBLE);
                }
            });
        } else {
            hideAds();
        }

    }

    private void loadAdIfAllowed() {

        // Besides the ad pref, the bottom slot loads only when the stored entry count reaches the
        // remotely configured minimum. Once loaded, its visibility is left to updateAdVisibility.
        if (1 == LApplication.getPrefInt("product_remove_ads_journal_1", 2) && JournalUtils.isGreaterOrEqual(entryPresenter.countEntries(), adConfig.getMinEntriesCountForAds())) {
            AdRequest adRequest = JournalUtils.buildAdRequest(adConfig.getFlag("ads_targeted_for_children"), adConfig.getConfigString("max_ad_content_rating"));
            adView2.loadAd(adRequest);
            adView2.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    isAdLoaded = true;
                    updateAdVisibility();
                }
            });
        } else {
            hideAds();
        }

    }

    /**
     * Looks up the font at index in TextStyle.fontFaces. An asset font is loaded from the app's
     * assets, and any other is created by family name. The same typeface goes on the body and the
     * title, and the body also takes the font's line gap. fontIndex is stored with the entry.
     */
    private void applyFontStyle(int index) {

        this.fontIndex = index;
        FontOption font = TextStyle.fontFaces[index];

        Typeface toApply;

        if (font.isAsset()) {
            toApply = Typeface.createFromAsset(getAssets(), font.getFontName());
        } else {
            toApply = Typeface.create(font.getFontName(), Typeface.NORMAL);
        }

        contentEdit.setLineGap(font.getLineGap());
        contentEdit.setTypeface(toApply);
        titleEdit.setTypeface(toApply);
    }

    /**
     * Highlights the button with the given view id. For highlight_btn, the style's colour value
     * tints the button and is mapped back to a spinner position. For color_btn, the value is
     * mapped back to a position only. When the mapped position is the last slot, the highlight is
     * removed again.
     */
    private void updateSpinnerFormat(int viewId, TextStyle format) {
        try {

            findViewById(viewId).setBackground(ContextCompat.getDrawable(this, R.drawable.square_rounded_blue));

            if (R.id.highlight_btn == viewId) {
                ((ImageView) findViewById(viewId)).setColorFilter(format.getColorIndex());
                textColorDefault = TextStyle.indexOfPrimaryColor(format.getColorIndex());
                textColorAdapter.setSelectedPosition(textColorDefault);
                if (textColorDefault == TextStyle.primaryColorIds.length - 1) {
                    findViewById(viewId).setBackgroundResource(0);
                }
            } else if (R.id.color_btn == viewId) {
                fillDefault = TextStyle.indexOfSecondaryColor(format.getColorIndex());
                fillAdapter.setSelectedPosition(fillDefault);
                if (fillDefault == TextStyle.secondaryColorIds.length - 1) {
                    findViewById(viewId).setBackgroundResource(0);
                }
            }
        } catch (Exception e) {

        }
    }

    private void toggleFormat(ImageView button, TextStyle format) {
        try {

            // The button's background is its on/off state. A null background means the style is
            // off, so it is applied; otherwise it is toggled off.
            if (null == button.getBackground()) {
                contentEdit.setFormat(format);
                button.setBackground(ContextCompat.getDrawable(this, R.drawable.square_rounded_blue));
                // Only text-colour styles carry R.id.highlight_btn in this slot. The button is
                // tinted with the chosen primary colour.
                if (R.id.highlight_btn == format.getButtonId()) {
                    ((ImageView) findViewById(R.id.highlight_btn)).
                            setColorFilter(TextStyle.resolveColor(TextStyle.primaryColorIds[format.getColorIndex()]));
                }
            } else {
                // Turning any style off also resets the highlight_btn tint. The colour branches
                // below may tint it again.
                contentEdit.toggleFormat(format);
                button.setBackgroundResource(0);
                ((ImageView) findViewById(R.id.highlight_btn)).setColorFilter(TextStyle.resolveColor(R.color.fab_label_secondary));

                // When a text or fill colour is switched off and a new colour other than the last
                // "none" entry was chosen, the new one is applied at once. This turns the toggle
                // into a colour change.
                if (206 == format.getFormatCode() && format.getColorIndex() != TextStyle.primaryColorIds.length - 1) {
                    contentEdit.setFormat(format);
                    button.setBackground(ContextCompat.getDrawable(this, R.drawable.square_rounded_blue));

                    if (TextStyle.primaryColorIds.length - 1 != format.getColorIndex()) {
                        ((ImageView) findViewById(R.id.highlight_btn)).
                                setColorFilter(TextStyle.resolveColor(TextStyle.primaryColorIds[format.getColorIndex()]));
                    }
                } else if (207 == format.getFormatCode() && format.getColorIndex() != TextStyle.secondaryColorIds.length - 1) {
                    contentEdit.setFormat(format);
                    button.setBackground(ContextCompat.getDrawable(this, R.drawable.square_rounded_blue));
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Receives true from back and home and false from the save item. For a new entry, non-empty
     * text or title saves without asking; with both empty, attachments or isDirty lead to the
     * discard dialog, and otherwise the screen just closes. In edit mode, a change leads to the
     * save dialog when there is content and to the discard dialog when there is none. When confirm
     * is false, an empty entry is refused with a toast.
     */
    private void handleExit(boolean confirm) {
        String txt = contentEdit.getText().toString().trim();
        String title = titleEdit.getText().toString().trim();

        if (confirm) {
            if (1 == entryAction) {
                if (!txt.equals("") || !title.equals("")) {
                    saveEntry();
                } else {
                    if (!joinAttachmentPaths().equals("") || isDirty) {
                        confirmDiscard();
                    } else {
                        ignoreLock = true;
                        finish();
                    }
                }
            } else {
                // A change is any one of four things: isDirty, the adapter's imagesChanged, the
                // editor's textEdited flag, or a trimmed title that differs from the stored one.
                if (isDirty || attachmentAdapter.imagesChanged || contentEdit.textEdited || !title.equals(entry.title)) {
                    if (!txt.equals("") || !title.equals("")) {
                        AlertDialog.Builder builder;
                        if (1 == lightDark) {
                            builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
                        } else {
                            builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog_dark);
                        }
                        builder.setMessage(getString(R.string.dialog_save));
                        builder.setPositiveButton(getString(R.string.button_save), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                saveEntry();
                            }
                        });
                        // Cancel leaves the screen open, and nothing has been changed at that
                        // point.
                        builder.setNeutralButton(getString(R.string.button_cancel), null);
                        builder.setNegativeButton(getString(R.string.button_quit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ignoreLock = true;
                                deleteTempFiles();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 200);
                            }
                        });
                        builder.show();

                    } else {
                        confirmDiscard();
                    }
                } else {
                    ignoreLock = true;
                    finish();
                }
            }
        } else {
            if (txt.equals("") && title.equals("")) {

                styled.toast.lib.ToastHelper.makeAlert(this, getString(R.string.toast_cannot_save), Toast.LENGTH_SHORT, true).show();

            } else {

                saveEntry();

            }
        }
    }

    private void clearButtonBackground(int id) {
        findViewById(id).setBackgroundResource(0);
    }

    /**
     * Rewrites the editor's HTML for storage. Each 1.25em span becomes big, and underline tags are
     * dropped while their text is kept. A newline before a paragraph becomes a break, the other
     * newlines are removed, and each ltr paragraph becomes its text plus "<br />". The order
     * matters. For example, a paragraph "a", a newline, then a paragraph "b" becomes "a<br /><br
     * />b<br />", because the break is added before the newlines are removed.
     */
    private static String cleanHtml(String content) {
        return content.replaceAll("<span style=\"font-size:1.25em;\">(.+?)</span>", "<big>$1</big>")
                .replaceAll("<u>(.+?)</u>", "$1")
                .replaceAll("\\n<p dir", "<br /><p dir")
                .replaceAll("\\n", "")
                .replaceAll("<p dir=\"ltr\">(.+?)</p>", "$1<br />")
                .replaceAll("</p><br />", "</p>").trim();
    }

    /**
     * Called when the tag list removes a tag. Marking the screen dirty makes back or home ask
     * before leaving an edited entry.
     */
    @Override
    public void onItemRemoved(String tag) {
        isDirty = true;
    }

    /**
     * The compressed files appear in the grid, which scrolls to its last item. Their paths also go
     * into attachedPaths so that a discard can delete them. The progress dialog opened by
     * onCompressStart closes last.
     */
    @Override
    public void onCompressed(ArrayList<String> imagePaths) {
        attachmentList.setVisibility(View.VISIBLE);
        attachmentAdapter.addPaths(imagePaths);
        attachmentList.scrollToPosition(attachmentAdapter.getItemCount() - 1);
        isDirty = true;
        attachedPaths.addAll(imagePaths);

        hideProgress();
    }

    /**
     * Hides the strip once the adapter reports it has no images left.
     */
    @Override
    public void onListEmptied() {
        attachmentList.setVisibility(View.GONE);
    }

    @Override
    public void onAddClick() {
        showImageSourceDialog();
    }

    @Override
    public void onItemSelected(String option) {
        isDirty = true;
        this.mood = option;
        updateMoodView();
    }

    /**
     * Writes the joined image names straight to the database for entryId. This happens at once and
     * does not wait for saveEntry.
     */
    @Override
    public void onImageRemoved() {
        entryPresenter.updateImages(entryId, joinAttachmentPaths());
    }

    /**
     * The search dialog returns the new tag text here. The tag list is shown again because it may
     * have been hidden while empty.
     */
    @Override
    public void onTextSubmitted(String text) {
        isDirty = true;
        tagAdapter.addItem(text);
        updateTagListVisibility();
    }

    /**
     * Each field is bound to the view id as written. Both the tag icon and its label open the tag
     * search dialog, and both the mood icon and its label open the mood grid with the current mood
     * passed in.
     */
    private void bindViews() {
        boldButton = findViewById(R.id.bold_btn);
        italicButton = findViewById(R.id.italic_btn);
        strikeButton = findViewById(R.id.underline_btn);
        sizeButton = findViewById(R.id.strike_btn);
        textColorButton = findViewById(R.id.highlight_btn);
        fillButton = findViewById(R.id.color_btn);
        undoButton = findViewById(R.id.undo_btn);
        redoButton = findViewById(R.id.redo_btn);
        textColorSpinner = findViewById(R.id.spinner_highlight);
        fillSpinner = findViewById(R.id.spinner_color);
        attachmentList = findViewById(R.id.attachment_list);
        titleEdit = findViewById(R.id.titleEditText);
        tagsLabel = findViewById(R.id.add_image_label);
        tagList = findViewById(R.id.tag_list);
        moodLabel = findViewById(R.id.location_label);
        moodIcon = findViewById(R.id.mood_icon);
        findViewById(R.id.add_tag_icon).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The check is strictly greater than 10. With 10 tags the dialog still
                        // opens and an 11th can be added; at 11 the toast appears instead.
                        if (tagAdapter.getItemCount() > 10) {
                            ToastHelper.showToast(R.string.toast_max_tags_reached);
                        } else {
                            DialogHelper.showSearchDialog(ActivityRichText.this, ActivityRichText.this);
                        }
                    }
                }
        );
        findViewById(R.id.add_image_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tagAdapter.getItemCount() > 10) {
                    ToastHelper.showToast(R.string.toast_max_tags_reached);
                } else {
                    DialogHelper.showSearchDialog(ActivityRichText.this, ActivityRichText.this);
                }
            }
        });

        findViewById(R.id.mood_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showItemGridDialog(ActivityRichText.this, ActivityRichText.this, mood);
            }
        });
        findViewById(R.id.location_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showItemGridDialog(ActivityRichText.this, ActivityRichText.this, mood);
            }
        });

    }

    /**
     * The bottom ad shows only once it has loaded, and then only in portrait, or when the body is
     * not focused, or when the screen is at least 600 dp tall. For example, 1080 px at density 3.0
     * is 360 dp. A landscape screen that short, with the body focused, hides the ad so it does not
     * take room from the keyboard-shrunk editor.
     */
    private void updateAdVisibility() {

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        float dpHeight = displayMetrics.heightPixels / density;

        int orientation = getResources().getConfiguration().orientation;


        boolean show = isAdLoaded && ((orientation == Configuration.ORIENTATION_PORTRAIT) || (!contentEdit.isFocused() || 600 <= dpHeight));

        // adView2 is looked up late in onCreate. The focus listener and configuration changes can
        // call this method before then.
        if (adView2 != null) {
            if (show) {
                adView2.setVisibility(View.VISIBLE);
            } else {
                adView2.setVisibility(View.GONE);
            }

        }
    }

    private void updateTagListVisibility() {

        // The label is reset to the tags title every time. The list itself is shown only while it
        // holds at least one tag.
        tagsLabel.setText(getString(R.string.label_tags));

        if (tagAdapter.getItemCount() == 0) {
            tagList.setVisibility(View.GONE);
        } else {
            tagList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A set mood shows its emoji icon from EmojiRegistry and clears the label text. An empty mood
     * shows the default icon and label.
     */
    private void updateMoodView() {
        if (JournalUtils.isNonEmpty(mood)) {

            int idx = EmojiRegistry.getEmojiResId(mood);
            moodIcon.setImageResource(idx);
            moodLabel.setText("");

        } else {
            moodIcon.setImageResource(R.drawable.ic_mood);
            moodLabel.setText(getString(R.string.title_gallery_attach));
        }
    }

    /**
     * Starts the date and time fields at the current moment, then replaces them, along with mood,
     * tags, star, text, title, images and font, from entry when it is not null. It must run after
     * contentEdit, the attachment adapter and the font views exist. It must also run before the
     * tag adapter is built, since that adapter reads tags.
     */
    private void loadEntryData() {
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(System.currentTimeMillis());
        year = current.get(Calendar.YEAR);
        month = current.get(Calendar.MONTH);
        day = current.get(Calendar.DATE);
        hour = current.get(Calendar.HOUR_OF_DAY);
        minute = current.get(Calendar.MINUTE);

        if (entry != null) {
            year = entry.year;
            month = entry.month;
            day = entry.date;
            hour = entry.hour;
            minute = entry.minute;
            mood = entry.mood;
            tags = entry.tags;
            starred = entry.starred;

            // This editor flag is raised before any text is loaded into contentEdit.
            contentEdit.skipTextChange = true;

            if (2 == entry.dbVersion) {

                // Background-colour spans become tags named from their hex colour, which
                // StrikeColorTagHandler handles during parsing. For example, a span with
                // background-color:#ffee00 around "hi" becomes "<_ffee00>hi</_ffee00>". The
                // leading joiner entity is added for the parse.
                String content = "&zwj;" + entry.description.replaceAll("<span style=\"background-color:#([a-fA-F0-9]{6}).*?>(.*?)</span>", "<_$1>$2</_$1>");
                Spanned spanned = JournalUtils.htmlToSpanned(content, new StrikeColorTagHandler());

                spanned = (Spanned) JournalUtils.trimTrailingWhitespace(spanned);
                // The joiner only serves the parse; it is left out so a save does not store it again.
                contentEdit.setText(new SpannableString(spanned.subSequence(1, spanned.length())));
            } else {
                // Records with another format value hold plain text and are loaded as is.
                contentEdit.setText(entry.description);
            }
            titleEdit.setText(entry.title);

            // The double-tap flag puts the cursor at the end of the body; otherwise it goes to the
            // end of the title.
            if (isDoubleTap) {
                contentEdit.requestFocus();
                contentEdit.setSelection(contentEdit.getText().toString().length());
            } else {
                titleEdit.requestFocus();
                titleEdit.setSelection(titleEdit.getText().toString().length());
            }

            // entry.images holds the comma-separated image file names written by
            // joinAttachmentPaths. Each name is joined back onto mediaDirectory, so
            // "1.jpeg,2.jpeg" becomes two full paths.
            if (JournalUtils.isNonEmpty(entry.images)) {
                final ArrayList<String> toAdd = new ArrayList<>();
                String[] split = entry.images.split(",");
                for (String name : split) {
                    toAdd.add(mediaDirectory + name);
                }
                attachmentList.setVisibility(View.VISIBLE);
                attachmentAdapter.addPaths(toAdd);
                attachmentList.scrollToPosition(attachmentAdapter.getItemCount() - 1);
            }

            applyFontStyle(entry.fontStyle);
        } else {
            // A new entry takes the font saved by the last font choice, or index 0 if none was
            // saved.
            applyFontStyle(LApplication.getPrefInt("selected_font_style", 0));

            contentEdit.requestFocus();

        }

    }

    /**
     * Every loaded interstitial adds one to the "ad_loaded_count_add_view" pref.
     * showInterstitialIfReady compares that count with the remote frequency.
     */
    private void loadInterstitialAd() {

        if (1 == LApplication.getPrefInt("product_remove_ads_journal_1", 2)) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.add_entry_view_interstitial));
            AdRequest adRequest = JournalUtils.buildAdRequest(adConfig.getFlag("ads_targeted_for_children"), adConfig.getConfigString("max_ad_content_rating"));
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    LApplication.saveInt("ad_loaded_count_add_view", LApplication.getPrefInt("ad_loaded_count_add_view", 0) + 1);
                }
            });

        }
    }

    /**
     * Runs on every pause. The ad shows only after enough loads have been counted, and both
     * counters then go back to 0. It runs after the lock decision, so its ignoreLock does not
     * spare a press of home.
     */
    private void showInterstitialIfReady() {
        int count = LApplication.getPrefInt("ad_loaded_count_add_view", 0);

        if (1 == LApplication.getPrefInt("product_remove_ads_journal_1", 2) && interstitialAd != null && interstitialAd.isLoaded() && count >= adConfig.getInterstitialFrequencyAdd()) {
            ignoreLock = true;
            interstitialAd.show();
            // Showing the ad here also resets the counter kept for the main screen.
            LApplication.saveInt("ad_loaded_count_main", 0);
            LApplication.saveInt("ad_loaded_count_add_view", 0);
        }
    }

    /**
     * Uses request code 112 with multiple selection allowed, so onActivityResult may get several
     * images in clip data or one in getData. The media folder is created first because the
     * compressed files are written under it.
     */
    private void pickImages() {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);

        File photoDir = new File(mediaDirectory);
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }

        startActivityForResult(intent, 112);
    }

    /**
     * Reuses one dialog across calls. It cannot be dismissed by touch or back, so it stays up
     * until onCompressed or onError closes it.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.AppTheme_ProgressDialog);
        }
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.progress_message));
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCompressStart() {
        showProgress();
    }

    @Override
    public void onError() {

        hideProgress();
    }

    /**
     * Called when the tag list removes its last tag. The screen is marked dirty and the empty list
     * is hidden.
     */
    @Override
    public void onAllItemsRemoved() {

        isDirty = true;

        tagList.setVisibility(View.GONE);
    }

    @Override
    public void onLimitReached() {
        styled.toast.lib.ToastHelper.makeAlert(this, getString(R.string.toast_max_images_limit), Toast.LENGTH_SHORT).show();
    }

    /**
     * Called by the mood picker when the mood is cleared.
     */
    @Override
    public void onReset() {
        isDirty = true;
        // Clearing the mood restores the default mood icon and label.
        mood = "";
        updateMoodView();
    }

    /**
     * The date and time pickers write their results straight into the screen's fields and set
     * isDirty. Set and Cancel both only close the dialog, so a value picked before Cancel still
     * stands.
     */
    private void showDateTimeDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_date_time, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
        builder.setTitle(getString(R.string.dialog_title_date_time));
        builder.setView(view);
        final EditText dateEdit = view.findViewById(R.id.date_edit);
        final EditText timeEdit = view.findViewById(R.id.time_edit);

        dateEdit.setText(JournalUtils.formatRelativeDate(this, year, month, day));
        timeEdit.setText(JournalUtils.formatTime(hour, minute));

        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Returns early while a picker of the same kind is still showing, so a second tap
                // does not stack another one.
                if (datePickerDialog != null && datePickerDialog.isVisible()) {
                    return;
                }

                datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int month, int dayOfMonth) {
                        ActivityRichText.this.year = year;
                        ActivityRichText.this.month = month;
                        day = dayOfMonth;
                        isDirty = true;
                        dateEdit.setText(JournalUtils.formatRelativeDate(ActivityRichText.this, ActivityRichText.this.year, ActivityRichText.this.month, day));
                    }
                }, year, month, day);
                datePickerDialog.show(getFragmentManager(), "DatePickerDialogStart");

            }
        });
        timeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (timePickerDialog != null && timePickerDialog.isVisible()) {
                    return;
                }

                // The fourth argument of the picker library's newInstance is its 24-hour flag,
                // taken from the "rail_time" preference with false as the default.
                timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {

                        hour = hourOfDay;
                        ActivityRichText.this.minute = minute;
                        isDirty = true;
                        timeEdit.setText(JournalUtils.formatTime(hour, ActivityRichText.this.minute));

                    }
                }, hour, minute, preferences.getBoolean("rail_time", false));
                timePickerDialog.show(getFragmentManager(), "TimePickerDialog");
            }
        });

        builder.setPositiveButton(getString(R.string.button_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setNegativeButton(getString(R.string.button_cancel), null);

        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        // The positive button gets a new listener after show(), because getButton returns the
        // button only once the dialog is shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (R.id.bold_btn == v.getId()) {
            // Only bold passes its own button id as the third argument. The other styles pass 0,
            // so only a style carrying highlight_btn's id enters the tint branch of toggleFormat.
            toggleFormat(boldButton, new TextStyle(200, 0, R.id.bold_btn));
        } else if (R.id.italic_btn == v.getId()) {
            toggleFormat(italicButton, new TextStyle(201, 0, 0));
        } else if (R.id.underline_btn == v.getId()) {
            toggleFormat(strikeButton, new TextStyle(203, 0, 0));
        } else if (R.id.strike_btn == v.getId()) {
            toggleFormat(sizeButton, new TextStyle(204, 0, 0));
        } else if (R.id.highlight_btn == v.getId()) {
            // Opening the colour list can change the body's selection. The range from the moment
            // of the press is put back 250 ms later, so the colour picked from the list applies to
            // that range.
            final int selStart = contentEdit.getSelectionStart();
            final int selEnd = contentEdit.getSelectionEnd();

            textColorSpinner.performClick();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    contentEdit.setSelection(selStart, selEnd);
                }
            }, 250);

        } else if (R.id.color_btn == v.getId()) {
            final int selStart = contentEdit.getSelectionStart();
            final int selEnd = contentEdit.getSelectionEnd();

            fillSpinner.performClick();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    contentEdit.setSelection(selStart, selEnd);
                }
            }, 250);

        } else if (R.id.undo_btn == v.getId()) {
            // The editor's history callback dims or restores undo_btn and redo_btn as their
            // history empties or fills.
            contentEdit.undo();
        } else if (R.id.redo_btn == v.getId()) {
            contentEdit.redo();
        }
    }

    /**
     * Replaces the body with its plain string form, which carries no spans, then puts the cursor
     * back at the old selection end. It runs only from the format help dialog's OK button.
     */
    private void reapplySelection() {
        int cursor = contentEdit.getSelectionEnd();
        String current = contentEdit.getText().toString();
        contentEdit.setText(current);
        contentEdit.setSelection(cursor);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A change of orientation changes the result of the portrait and height test in
        // updateAdVisibility.
        updateAdVisibility();

    }

    /**
     * Reads the light/dark setting before super.onCreate(). Value 1 picks the light dialog style
     * elsewhere, any other value picks the dark one, and 2 also sends shared text on to
     * ActivityRichTextDark.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        lightDark = LApplication.applyTheme(this);

        super.onCreate(savedInstanceState);

        ActivityUiUtils.applyHideUi(this);

        setContentView(R.layout.activity_journal_add_rich);

        bindViews();

        LApplication.setupToolbar(this, true);

        getSupportActionBar().setTitle("");

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        String receivedText = null;
        // Only an ACTION_SEND intent of type text/plain supplies shared text.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                receivedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            }
        }

        // With lightDark equal to 2, the shared text is passed on in the "received_text" extra and
        // this screen finishes.
        if (null != receivedText && 2 == lightDark) {

            Intent i = new Intent(this, ActivityRichTextDark.class);
            i.putExtra("received_text", receivedText);
            startActivity(i);
            ignoreLock = true;
            finish();
        }
        // The dark variant takes the text handed over above.
        if (null == receivedText) receivedText = intent.getStringExtra("received_text");

        contentEdit = findViewById(R.id.journal_editText);

        // Both colour spinners begin with the adapter's mark and the spinner position on the
        // default last slot. Setting the selection before the listener is attached keeps that
        // first selection out of the listener.
        textColorAdapter = new ThemeColorAdapter(this, TextStyle.primaryColorIds);
        textColorAdapter.setSelectedPosition(textColorDefault);
        textColorSpinner.setAdapter(textColorAdapter);
        textColorSpinner.setSelection(textColorDefault);
        textColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // textColorSpinnerSkip is raised on every focus gain of the editor. Only the event that
                // arrives while it is exactly 1 is swallowed, after which the counter moves past 1
                // and later events pass through. The suppress flag swallows the single event a
                // restored spinner fires after recreation.
                if (1 == textColorSpinnerSkip) {
                    textColorSpinnerSkip++;
                } else if (textColorSpinnerSuppress) {
                    textColorSpinnerSuppress = false;
                } else {

                    // Picking the colour that is already current does nothing. textColorDefault is
                    // updated by updateSpinnerFormat and resetFormatButtons to follow the cursor.
                    if (i == textColorDefault) {
                        return;
                    }

                    textColorAdapter.setSelectedPosition(i);
                    // 206 marks a text-colour style. The third argument is the button id, which
                    // toggleFormat reads back through getButtonId().
                    toggleFormat(textColorButton, new TextStyle(206, i, R.id.highlight_btn));
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d(TAG, "onNothingSelected: ");
            }
        });

        fillAdapter = new ColorAdapter(this, TextStyle.secondaryColorIds);
        fillAdapter.setSelectedPosition(fillDefault);
        fillSpinner.setAdapter(fillAdapter);
        fillSpinner.setSelection(fillDefault);
        fillSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Same skip and suppress scheme as the text-colour spinner, with separate counters
                // so each spinner swallows its own event.
                if (1 == fillSpinnerSkip) {
                    fillSpinnerSkip++;
                } else if (fillSpinnerSuppress) {
                    fillSpinnerSuppress = false;
                } else {
                    if (i == fillDefault) {
                        return;
                    }

                    fillAdapter.setSelectedPosition(i);
                    // 207 marks a fill (background colour) style. No button id is passed, so the
                    // text-colour button's tint branch in toggleFormat is skipped.
                    toggleFormat(fillButton, new TextStyle(207, i, 0));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Undo or redo is dimmed to 0.3 alpha when its history is empty and restored to full alpha
        // when it has entries. Format reports reach resetFormatButtons through formatSpans.
        contentEdit.setCallback(new RichEditText.HistoryListener() {
            @Override
            public void setHistoryEmpty(boolean undo) {
                (undo ? undoButton : redoButton).setAlpha(0.3f);
            }

            @Override
            public void updateFormatState(boolean enable, SparseArray<TextStyle> styles) {

                formatSpans = enable ? styles : null;
                resetFormatButtons();

            }

            @Override
            public void setHistoryAvailable(boolean undo) {
                (undo ? undoButton : redoButton).setAlpha(1.0f);

            }
        });

        final LinearLayout formatBar = findViewById(R.id.format_bar);
        // Every focus gain raises both skip counters. The format bar is shown only while the body
        // has focus, and the ad visibility is recomputed on each change.
        contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {

                if (focused) {
                    ++textColorSpinnerSkip;
                    ++fillSpinnerSkip;
                    formatBar.setVisibility(View.VISIBLE);
                } else {
                    formatBar.setVisibility(View.GONE);
                }
                updateAdVisibility();
            }
        });

        boldButton.setOnClickListener(this);
        italicButton.setOnClickListener(this);
        strikeButton.setOnClickListener(this);
        sizeButton.setOnClickListener(this);
        textColorButton.setOnClickListener(this);
        fillButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);

        // The horizontal strip uses swipeCallback for drags. The same touch helper is handed to
        // the adapter as well.
        attachmentAdapter = new ImageGridAdapter(this, this);
        attachmentList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        attachmentList.setAdapter(attachmentAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(attachmentList);

        attachmentAdapter.setItemTouchHelper(itemTouchHelper);
        preferences = PreferenceManager.getDefaultSharedPreferences(LApplication.getAppContext());
        entryPresenter = new NotesDatabase(this, null);
        // Starts at -1 and is replaced by saved state or by the edit intent below.
        entryId = -1;

        // After recreation, entry is rebuilt from the bundle with the keys written by
        // onSaveInstanceState. loadEntryData then refills the screen from what was on it, not from
        // the database.
        if (null != savedInstanceState) {

            entryAction = savedInstanceState.getInt("entry_action", 1);
            entryId = savedInstanceState.getInt("entry_id", -1);
            isDoubleTap = savedInstanceState.getBoolean("is_double_tap", false);
            isFromShortcut = savedInstanceState.getBoolean("is_from_shortcut", false);


            // Rebuilds a record from saved state with format 2, since "description" holds the
            // editor's HTML. The "mood" key carries the mood, and "images" holds the
            // joined file names read back through the images field.
            entry = new EntryRecord(savedInstanceState.getInt("year", 0),
                    savedInstanceState.getInt("month", 0),
                    savedInstanceState.getInt("date", 0),
                    savedInstanceState.getInt("hour", 0),
                    savedInstanceState.getInt("min", 0),
                    "", "", 0L, "", savedInstanceState.getString("description"), savedInstanceState.getInt("starred", 0), 0, savedInstanceState.getString("title"),
                    "", savedInstanceState.getInt("current_font", 0), savedInstanceState.getString("tags"), savedInstanceState.getString("images"), 2, savedInstanceState.getString("mood"));

            textColorSpinnerSuppress = true;
            fillSpinnerSuppress = true;

        } else {

            entryAction = getIntent().getIntExtra("entry_action", 1);
            isDoubleTap = getIntent().getBooleanExtra("is_double_tap", false);
            isFromShortcut = getIntent().getBooleanExtra("is_from_shortcut", false);

            // Only action 2 reads an id and loads that record from NotesDatabase.
            if (2 == entryAction) {

                entryId = getIntent().getIntExtra("entry_id", -1);
                entry = entryPresenter.getEntry(entryId);

            } else {
                // An empty shared string is treated the same as none. Non-empty text goes into the
                // body with the cursor at its end, and saving will open the main screen
                // afterwards.
                initialText = receivedText;
                if (null == initialText || initialText.isEmpty()) {
                    initialText = null;

                } else {
                    openMainAfterSave = true;
                    contentEdit.requestFocus();
                    contentEdit.setText(initialText);
                    contentEdit.setSelection(contentEdit.getText().toString().length());
                }
            }

        }

        // adConfig must exist before loadAds and loadInterstitialAd, since both read its flags.
        adConfig = new RemoteConfigManager(this);
        adConfig.fetchConfig();

        loadEntryData();

        // Rebuilds the menu so the star title matches the starred value that loadEntryData may
        // have just set.
        invalidateOptionsMenu();

        adView1 = findViewById(R.id.adView1);
        adView2 = findViewById(R.id.adView2);
        loadAds();
        loadInterstitialAd();

        // Back, home and save are ignored until this point.
        isReady = true;
        ActivityUiUtils.applyTaskDescription(this);

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        tagList.setLayoutManager(layoutManager);

        // Built after loadEntryData, so it is created with the restored tags value.
        tagAdapter = new TagListAdapter(this, this, true, tags);
        tagList.setAdapter(tagAdapter);

        updateTagListVisibility();
        updateMoodView();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_journal_entry, menu);

        // The star item reads "star" while starred is 0 and "unstar" otherwise.
        menu.findItem(R.id.action_star).setTitle(getString(starred == 0 ? R.string.action_star : R.string.action_unstar));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (R.id.action_save == item.getItemId()) {

            if (isReady) {
                handleExit(false);
            }

        } else if (R.id.action_attach == item.getItemId()) {
            showImageSourceDialog();
        } else if (R.id.action_font_style == item.getItemId()) {
            new PickerDialog(this, new FontSelectionListener() {
                @Override
                public void onFontSelected(int index) {
                    applyFontStyle(index);
                    LApplication.saveInt("selected_font_style", index);
                    isDirty = true;
                }
            }).withSelection(fontIndex).show();
        } else if (R.id.action_info == item.getItemId()) {

            AlertDialog.Builder helpDialog = new AlertDialog.Builder(this);
            helpDialog.setMessage(getString(R.string.dialog_format_help));
            helpDialog.setPositiveButton(getString(R.string.button_okay), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    reapplySelection();
                }
            });
            helpDialog.setNegativeButton(getString(R.string.button_quit), null);
            helpDialog.show();

        } else if (android.R.id.home == id) {

            if (isReady) {
                handleExit(true);
            }

        } else if (R.id.action_star == item.getItemId()) {
            // The star state is written to the database for entryId at once, and also kept in
            // starred for the next save. The menu title refreshes 200 ms later.
            if (starred == 0) {
                starred = 1;
                entryPresenter.setStarredFlag(true, entryId);
            } else {
                starred = 0;
                entryPresenter.setStarredFlag(false, entryId);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    invalidateOptionsMenu();
                }
            }, 200);

        } else if (R.id.action_voice == item.getItemId()) {
            // Set before the recogniser starts. startVoiceInput clears it again if no recogniser
            // can be found.
            ignoreLock = true;
            startVoiceInput();
        } else if (R.id.action_date == item.getItemId()) {

            showDateTimeDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        // Leaving the app marks the lock as pending unless the pause came from the app's own flow
        // (camera, gallery, voice, dialogs) or from viewing an attached image. onResume then opens
        // ActivityUnlock when a lock is set. ignoreLock covers this one pause only.
        if (!ignoreLock && !attachmentAdapter.viewingImage) {
            LApplication.saveBoolean("show_lock", true);
        }
        // The interstitial is tried after the lock decision: it shows during this pause, whatever
        // caused it, so it must not keep a press of home from locking the journal.
        showInterstitialIfReady();
        ignoreLock = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The codes 111 and 112 match those used by the camera and gallery requests. A grant sets
        // ignoreLock again and goes on to the camera or picker, a denial shows the prompt toast,
        // and any other code returns without a toast.
        switch (requestCode) {
            case 111:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Granted. The permission dialog's pause used up ignoreLock.
                    ignoreLock = true;
                    launchCamera();
                    return;
                }
                break;
            case 112:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Granted.
                    ignoreLock = true;
                    pickImages();
                    return;
                }
                break;
            default:
                return;
        }
        styled.toast.lib.ToastHelper.makeAlert(ActivityRichText.this, getString(R.string.prompt_grant_permission), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        // Clears the image-viewing flag that onPause checked.
        super.onResume();

        attachmentAdapter.viewingImage = false;

        holder = new StringHolder(TAG);
        // The unlock screen opens only when a lock is pending and a lock is set. Nothing in this
        // method clears "show_lock".
        if (LApplication.getPrefBoolean("show_lock", false) && LApplication.getPrefBoolean("lock_set", false)) {
            startActivity(new Intent(this, ActivityUnlock.class));
        }
    }

    /**
     * Checks and requests only WRITE_EXTERNAL_STORAGE, since the capture is written into
     * mediaDirectory. When the permission is already held, the camera starts at once; otherwise
     * onRequestPermissionsResult starts it for code 111.
     */
    public void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(ActivityRichText.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ignoreLock = true;

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    111);


        } else {
            launchCamera();
        }
    }

    /**
     * Names the capture after the current millisecond, so a time value of 12345 gives "12345.jpeg"
     * in mediaDirectory. The file URI is passed as the output, and the folder is created before
     * the camera starts.
     */
    void launchCamera() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dir = new File(ActivityRichText.mediaDirectory);
        captureFileName = Calendar.getInstance().getTimeInMillis() + "";

        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(dir, captureFileName + ".jpeg")));

        if (!dir.exists()) {
            dir.mkdirs();
        }

        startActivityForResult(intent, 111);

    }


    /**
     * Follows the same scheme as requestCameraPermission, with code 112 leading to pickImages.
     */
    public void requestGalleryPermission() {
        if (ContextCompat.checkSelfPermission(ActivityRichText.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ignoreLock = true;

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    112);

        } else {
            pickImages();
        }
    }

    /**
     * Writes the keys that onCreate reads back when the screen is recreated. The body is saved as
     * the cleaned HTML, which loadEntryData parses again through the format-2 branch.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState: ");
        outState.putInt("entry_id", entryId);
        outState.putInt("entry_action", entryAction);
        outState.putBoolean("is_double_tap", isDoubleTap);
        outState.putBoolean("is_from_shortcut", isFromShortcut);

        outState.putInt("year", year);
        outState.putInt("month", month);
        outState.putInt("date", day);
        outState.putInt("hour", hour);
        outState.putInt("min", minute);
        outState.putInt("starred", starred);
        outState.putString("title", titleEdit.getText().toString());
        outState.putString("description", getHtmlContent());
        outState.putString("images", joinAttachmentPaths());
        outState.putInt("current_font", fontIndex);
        outState.putString("tags", tagAdapter.serialize());
        outState.putString("mood", mood);

        super.onSaveInstanceState(outState);
    }

    /**
     * Remote flags choose which slots load: the top banner, the bottom ad, or both. Nothing loads
     * before the ad views have been looked up.
     */
    public void loadAds() {
        if (adView1 == null) return;

        if (adConfig.isShowAdsInAdd()) {
            loadBannerAd();
        }
        if (adConfig.isShowAdsAddBottom()) {
            loadAdIfAllowed();
        }
    }

    public void hideAds() {
        // The check on adView1 only guards for both views, since adView2 is looked up alongside
        // it.
        if (adView1 == null) return;

        adView1.setVisibility(View.GONE);
        adView2.setVisibility(View.GONE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (100 == requestCode) {

            if (resultCode == RESULT_OK && data != null) {

                // The first result is inserted into the title if it has focus, and into the body
                // otherwise.
                ArrayList<String> result = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                String text;

                if (titleEdit.isFocused()) {
                    // A space goes before the phrase unless the cursor is at 0. The selection
                    // bounds are clamped to 0 and ordered, so a selection made backwards is still
                    // replaced. For example, "Hello" with the cursor at 5 and the phrase "world"
                    // becomes "Hello world".
                    text = (titleEdit.getSelectionStart() == 0 ? "" : " ") + result.get(0);
                    int start = Math.max(titleEdit.getSelectionStart(), 0);
                    int end = Math.max(titleEdit.getSelectionEnd(), 0);
                    titleEdit.getText().replace(Math.min(start, end), Math.max(start, end),
                            text, 0, text.length());
                } else {
                    text = (contentEdit.getSelectionStart() == 0 ? "" : " ") + result.get(0);
                    int start = Math.max(contentEdit.getSelectionStart(), 0);
                    int end = Math.max(contentEdit.getSelectionEnd(), 0);
                    contentEdit.getText().replace(Math.min(start, end), Math.max(start, end),
                            text, 0, text.length());
                }
            }

        } else if (111 == requestCode) {
            // The result code is not checked. A cancelled capture leaves no file, or an empty one
            // where the system made it in advance, so only a non-empty file is compressed.
            File cameraCapture = new File(ActivityRichText.mediaDirectory + captureFileName + ".jpeg");
            if (cameraCapture.length() > 0) {
                ImageCompressTask task = new ImageCompressTask(ActivityRichText.mediaDirectory + captureFileName + ".jpeg", requestCode, this);
                task.execute();
            }
        } else if (112 == requestCode) {
            // Several picked images arrive as clip data and a single one in getData. A null
            // result, for example a cancelled pick, returns before any task starts.
            ArrayList<Uri> toUpload = new ArrayList<>();
            if (null == data) {
                return;
            }

            if (data.getClipData() != null) {

                int count = data.getClipData().getItemCount();

                for (int i = 0; i < count; i++) {
                    Uri imageUri = data.getClipData().getItemAt(i).getUri();
                    toUpload.add(imageUri);

                }
            } else if (data.getData() != null) {
                toUpload.add(data.getData());
            }

            ImageCompressTask task = new ImageCompressTask(toUpload, requestCode, this);
            task.execute();

        }

    }

    /**
     * Back never calls super. handleExit decides whether to save, ask, or finish, and nothing
     * happens before onCreate has finished.
     */
    @Override
    public void onBackPressed() {

        if (isReady) {
            handleExit(true);
        }
    }
}
