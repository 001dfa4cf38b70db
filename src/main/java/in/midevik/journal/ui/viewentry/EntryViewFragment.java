/*
 * Displays one journal entry as a pager page and carries out that entry's menu actions.
 * onCreateView takes the id and search settings from the arguments. onActivityCreated then reads
 * the record from the repository and fills in the text, title, date header, photos, tags, mood and
 * font, closing the screen when no record is found. Editing happens elsewhere: a double tap or the
 * new-entry item posts a DoubleTapEvent that the host activity handles. An export that needs the
 * storage permission goes out through the activity's permission result and comes back as a
 * PermissionGrantedEvent, and onExported then offers to open the file.
 */
package in.midevik.journal.ui.viewentry;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.snackbar.Snackbar;

import in.midevik.journal.R;
import in.midevik.journal.adapter.ImageAdapter;
import in.midevik.journal.adapter.TagListAdapter;
import in.midevik.journal.adapter.a.FontOption;
import in.midevik.journal.d.ExportCallback;
import in.midevik.journal.g.NotesDatabase;
import in.midevik.journal.c.DoubleTapEvent;
import in.midevik.journal.c.PermissionGrantedEvent;
import in.midevik.journal.e.EntryRecord;
import in.midevik.journal.ui.addentry.richedittext.StrikeColorTagHandler;
import in.midevik.journal.ui.addentry.richedittext.TextStyle;
import in.midevik.journal.util.EmojiRegistry;
import in.midevik.journal.util.JournalUtils;
import in.midevik.journal.util.LApplication;
import in.midevik.journal.util.LineTextView;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("ValidFragment")
public class EntryViewFragment extends Fragment implements ExportCallback {
    /**
     * Built once when the class loads, from the external storage root, a string resource and a
     * trailing slash. Photo file names are appended to it, so the application context must exist
     * by then.
     */
    public static final String exportDirectory = Environment.getExternalStorageDirectory() + LApplication.getAppContext().getResources().getString(2131624091) + "/";
    /**
     * Static, so one flag is shared by all pages and the host activity. Any exit started here sets
     * it, onStart here and the activity's onResume clear it, and the activity's onPause reads it.
     */
    public static boolean leavingScreen;
    public int entryId;
    RecyclerView photoList;
    TextView secondaryText;
    RecyclerView tagList;
    ImageView moodIcon;
    private ImageAdapter photoAdapter;
    private String shareHeader;
    private NotesDatabase entryRepository;
    private EntryRecord entryRecord;
    /**
     * Index of the item picked in the export dialog. It is passed to JournalUtils.exportEntry,
     * including after a permission round trip.
     */
    private int exportFormat;
    private GestureDetector gestureDetector;
    private LineTextView contentText;
    private TextView dateText;
    /**
     * Time of the last new-entry click on the elapsedRealtime clock, used for the 300 ms guard.
     */
    private long lastClickTime;
    private boolean isSearch;
    private String searchText;
    /**
     * 0 means not starred and any other value means starred, as both the menu icon and the toggle
     * treat it.
     */
    private int starState;
    /**
     * Set only while this page waits for a storage permission it asked for, so a granted event
     * exports on this page alone.
     */
    private boolean exportPending;


    /**
     * The values go into the arguments bundle, which the fragment system keeps when it recreates
     * the page.
     */
    public static EntryViewFragment newInstance(int entryId, boolean isSearch, String searchText) {
        EntryViewFragment instance = new EntryViewFragment();
        Bundle args = new Bundle();
        args.putInt("entry_id", entryId);
        args.putBoolean("is_search", isSearch);
        args.putString("search_text", searchText);
        instance.setArguments(args);

        return instance;
    }

    private void applyFont(int fontIndex) {
        Typeface tf;
        // fontIndex indexes TextStyle.fontFaces directly, so a value outside the array throws.
        FontOption fontObj = TextStyle.fontFaces[fontIndex];

        // Asset fonts are loaded from the app's assets by name; other fonts are looked up as a
        // system family in normal style.
        if (fontObj.isAsset()) {
            tf = Typeface.createFromAsset(getActivity().getAssets(), fontObj.getFontName());
        } else {
            tf = Typeface.create(fontObj.getFontName(), Typeface.NORMAL);

        }
        // The line gap goes only to the body text, while both the body and the title get the
        // typeface.
        contentText.setLineGap(fontObj.getLineGap());
        contentText.setTypeface(tf);
        secondaryText.setTypeface(tf);
    }

    private void postDoubleTapEvent(boolean isDoubleTap) {
        // true comes from a double tap and false from the new-entry item; the host activity passes
        // the flag on to the editor it opens.
        EventBus.getDefault().post(new DoubleTapEvent(isDoubleTap));
    }

    /**
     * method to set up tags
     */
    private void setupTagList() {
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getActivity());
        // A row-direction flexbox lets tags wrap onto new lines, and the list is hidden when the
        // adapter reports zero tags.
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        tagList.setLayoutManager(flexboxLayoutManager);
        TagListAdapter tagListAdapter = new TagListAdapter(getActivity(), null, false, entryRecord.tags);
        tagList.setAdapter(tagListAdapter);
        tagList.setVisibility(tagListAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * set up mood icon
     */
    private void setupMoodIcon() {
        // A null or empty mood hides the icon; otherwise the mood key is mapped to a drawable
        // through EmojiRegistry.
        if (JournalUtils.isNonEmpty(entryRecord.mood)) {
            int moodImage = EmojiRegistry.getEmojiResId(entryRecord.mood);
            moodIcon.setImageResource(moodImage);

            moodIcon.setVisibility(View.VISIBLE);
        } else {
            moodIcon.setVisibility(View.GONE);
        }
    }

    /**
     * method to show export dialog
     */
    private void showExportDialog() {
        AlertDialog.Builder builder;

        if (1 == LApplication.getLightDark()) {
            builder = new AlertDialog.Builder(getActivity(), 2131689475);
        } else {
            builder = new AlertDialog.Builder(getActivity(), 2131689474);
        }
        builder.setItems(getResources().getStringArray(2130903044), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The record is read again before exporting, so edits saved since the page loaded
                // are included. The index of the tapped item becomes the export format.
                entryRecord = entryRepository.getEntry(entryId);
                exportFormat = which;
                exportEntry();
            }

        });
        builder.show();
    }

    /**
     * method to show delete dialog
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder;
        if (1 == LApplication.getLightDark()) {
            builder = new AlertDialog.Builder(getActivity(), 2131689475);
        } else {
            builder = new AlertDialog.Builder(getActivity(), 2131689474);
        }
        builder.setMessage(getString(2131624153));
        builder.setPositiveButton(getString(2131624007), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                entryRepository.deleteEntry(entryId, true);
                // The stored item_change is set to 3 (the star toggle stores 2). leavingScreen is
                // set before finish so the pause that follows does not arm the lock.
                LApplication.saveInt("item_change", 3);
                leavingScreen = true;
                getActivity().finish();
                styled.toast.lib.ToastHelper.makeNotice(getActivity(), getString(2131624158), Toast.LENGTH_SHORT, true).show();
            }

        });
        builder.setNegativeButton(getString(2131624005), null);
        builder.show();
    }

    /**
     * method to export entry
     */
    public void exportEntry() {
        // Without write permission the export waits. leavingScreen covers the pause that the
        // system permission dialog causes, exportPending marks this page as the one waiting, and
        // the host activity handles request code 500.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            leavingScreen = true;
            exportPending = true;
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 500);
        } else {
            // With permission already granted, the export runs now and reports back through
            // onExported.
            JournalUtils.exportEntry(getActivity(), entryRecord, exportFormat, this);
        }
    }

    /**
     * method called when an entry is successfully exported
     *
     * @param filePath - system path of exported file
     */
    @Override
    public void onExported(final String filePath, int fileFormat) {
        String exportMessage = getString(2131624216);
        final String mimeType;
        // Format 0 opens as plain text; any other value opens as PDF.
        if (0 == fileFormat) {
            mimeType = "text/plain";
        } else {
            mimeType = "application/pdf";
        }
        Snackbar.make(getView().findViewById(R.id.coord_layout), exportMessage, Snackbar.LENGTH_LONG).setAction(getString(2131623977), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(filePath);
                Intent exportIntent = new Intent(Intent.ACTION_VIEW);
                // NO_HISTORY keeps the viewer out of the back stack, and the read-URI grant lets
                // the receiving app open the file through the URI from JournalUtils.exportUri.
                exportIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                exportIntent.setDataAndType(JournalUtils.exportUri(getActivity(), file), mimeType);
                startActivity(exportIntent);
                // Set so that the pause caused by opening the viewer does not arm the lock.
                leavingScreen = true;
            }
        }).setActionTextColor(LApplication.resolveColor(2131099726))
                .show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        photoAdapter = new ImageAdapter(getActivity());
        // Photos scroll horizontally in a single row.
        photoList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        photoList.setAdapter(photoAdapter);

        entryRepository = new NotesDatabase(getActivity(), null);
        entryRecord = entryRepository.getEntry(entryId);
        // A null record, meaning no entry for this id, closes the whole screen; the return keeps
        // the rest of the method from using it.
        if (null == entryRecord) {
            getActivity().finish();
            return;
        }

        starState = entryRecord.starred;

        // Only records with dbVersion 2 hold HTML and get the title line. Any other version shows
        // the description as plain text and leaves the title view as the layout sets it.
        if (2 == entryRecord.dbVersion) {
            //zero width joiner. Describes the symbol structure to group elements.
            String richText = "&zwj;" + entryRecord.description.replaceAll("<span style=\"background-color:#([a-fA-F0-9]{6}).*?>(.*?)</span>", "<_$1>$2</_$1>");
            SpannableString spanRichText = new SpannableString(JournalUtils.htmlToSpanned(richText, new StrikeColorTagHandler()));
            if (isSearch && JournalUtils.isNonEmpty(searchText)) {
                // The plain text and the spannable it came from are passed together, so match
                // offsets found in one apply to the other.
                JournalUtils.highlightMatches(searchText, spanRichText.toString(), spanRichText);
            }
            contentText.setText(spanRichText);

            if (JournalUtils.isNonEmpty(entryRecord.title)) {
                SpannableString spanSecondary = new SpannableString(entryRecord.title);
                secondaryText.setVisibility(View.VISIBLE);

                if (isSearch && JournalUtils.isNonEmpty(searchText)) {
                    JournalUtils.highlightMatches(searchText, spanSecondary.toString(), spanSecondary);
                }
                secondaryText.setText(spanSecondary);
            } else {
                secondaryText.setText("");
                secondaryText.setVisibility(View.GONE);
            }
        } else {
            contentText.setText(entryRecord.description);
        }

        // Built as time, weekday, day of month, month name and year, joined by commas and spaces.
        // It is shown above the entry and reused in the share subject.
        shareHeader = JournalUtils.formatTime(entryRecord.hour, entryRecord.minute) + ", " + JournalUtils.getWeekdayForMillis(getActivity(),
                entryRecord.dateTime) + ", " + entryRecord.date + " " + JournalUtils.getMonthName(getActivity(), entryRecord.month) + " " + entryRecord.year;
        dateText.setText(shareHeader);

        if (JournalUtils.isNonEmpty(entryRecord.images)) {
            ArrayList<String> photoUris = new ArrayList<>();
            // Image names are stored comma-separated, and each one is joined to exportDirectory.
            // Example: "a.jpg,b.jpg" gives two paths under that directory.
            String[] imageNames = entryRecord.images.split(",");
            for (String imageName : imageNames) {
                photoUris.add(exportDirectory + imageName);
            }
            // Cleared first so that running this again does not add the same photos twice.
            photoAdapter.clearImages();
            photoList.setVisibility(View.VISIBLE);
            photoAdapter.addImages(photoUris);
        } else {
            photoList.setVisibility(View.GONE);
        }

        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            // Returning false from onDown lets the text view still handle the touch, so links and
            // scrolling keep working. Only onDoubleTap consumes the event, posting the edit
            // request.
            public boolean onDown(MotionEvent ev) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionevent) {
                super.onLongPress(motionevent);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent ev) {
                postDoubleTapEvent(true);

                return true;
            }
        });

        // Font, tags and mood are set last, once entryRecord is known to be non-null.
        applyFont(entryRecord.fontStyle);
        setupTagList();
        setupMoodIcon();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(2131558405, menu);
        MenuItem starItem = menu.findItem(R.id.menu_button_star);
        // The icon and title reflect the current star state; the invalidateOptionsMenu call after
        // a toggle runs this again.
        if (0 == starState) {
            starItem.setIcon(2131230920);
            starItem.setTitle(getString(2131624143));
        } else {
            starItem.setIcon(2131230921);
            starItem.setTitle(getString(2131624145));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(2131492943, container, false);
        photoList = rootView.findViewById(R.id.photoList);
        secondaryText = rootView.findViewById(R.id.secondary_plain_text);
        tagList = rootView.findViewById(R.id.tagList);
        moodIcon = rootView.findViewById(R.id.mood_icon);
        contentText = rootView.findViewById(R.id.entry_text_view);
        dateText = rootView.findViewById(R.id.dateText);
        // Theme value 2 gets a different text color for the body and the title.
        if (LApplication.getLightDark() == 2) {
            contentText.setTextColor(LApplication.resolveColor(2131099730));
            secondaryText.setTextColor(LApplication.resolveColor(2131099730));
        }

        // Page state comes from the arguments set in newInstance, which a re-created page keeps
        // (its saved bundle holds no entry_id). This has to happen before onActivityCreated reads
        // entryId.
        entryId = getArguments().getInt("entry_id", -1);
        isSearch = getArguments().getBoolean("is_search", false);
        searchText = getArguments().getString("search_text");

        contentText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        // Web URLs and phone numbers in the body become tappable links.
        contentText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
        contentText.setLinksClickable(true);

        // Without this call, the fragment's menu items and onOptionsItemSelected are not used.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(PermissionGrantedEvent event) {
        // Every started page gets the event; only the one that asked for the permission exports.
        if (exportPending) {
            // The flag is cleared before exporting, so a repeated event cannot export twice.
            // entryRecord is the copy read when the format was chosen.
            exportPending = false;
            JournalUtils.exportEntry(getActivity(), entryRecord, exportFormat, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The toolbar's up button finishes the screen with leavingScreen set, so it is treated
        // like back.
        if (android.R.id.home == itemId) {
            leavingScreen = true;
            getActivity().finish();
        } else if (R.id.menu_button_new_entry == item.getItemId()) {
            // A click less than 300 ms after the previous one is ignored, and the time is updated
            // even for an ignored click. Example: three clicks 200 ms and then 250 ms apart post
            // only for the first click.
            long elapsedMillis = SystemClock.elapsedRealtime() - lastClickTime;
            if (elapsedMillis > 300) {
                postDoubleTapEvent(false);
            }
            lastClickTime = SystemClock.elapsedRealtime();
        } else if (R.id.menu_button_copy == item.getItemId()) {
            JournalUtils.copyEntryToClipboard(entryId, entryRepository);
        } else if (R.id.menu_button_star == item.getItemId()) {
            // Toggles between 0 and 1, stores the value, records item_change 2 and refreshes the
            // menu so the icon changes.
            if (0 == starState) {
                starState = 1;
            } else {
                starState = 0;
            }
            entryRepository.updateStarred(entryId, starState);
            LApplication.saveInt("item_change", 2);
            getActivity().invalidateOptionsMenu();
        } else if (R.id.menu_button_export_pdf == item.getItemId()) {
            showExportDialog();
        } else if (R.id.menu_button_share == item.getItemId()) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            // The subject is a string resource followed by the date header; the body is read from
            // the repository by entryId at share time.
            String shareSubject = getString(2131623987) + " - " + shareHeader;
            String shareBody = entryRepository.getEntryText(entryId);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            // Set before the chooser opens, since the pause it causes must not arm the lock.
            leavingScreen = true;
            startActivity(Intent.createChooser(sharingIntent, getString(2131624294)));
        } else if (R.id.menu_button_delete == item.getItemId()) {
            showDeleteDialog();
        }

        // Handled items still return the default result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        // The activity's onResume clears both flags as well; clearing them here also resets them
        // whenever a page starts, including pages the pager creates while swiping.
        leavingScreen = false;
        ImageAdapter.imageOpened = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the registration in onStart, so a stopped page receives no permission events.
        EventBus.getDefault().unregister(this);
    }

}
