/*
 * Builds and shows the app's modal pickers: a theme swatch grid, an emoji icon grid, a search box
 * with tag-history suggestions, and a two-list tag selector. Each public method reads the
 * light_dark preference to choose one of two dialog styles, inflates a layout, wires listeners,
 * and reports the user's choice through a caller-supplied listener interface; the theme picker
 * instead writes preferences and notifies the hosting PageListener. The static dialog field is
 * shared by the icon, search and tag dialogs: each returns early while the previous one is still
 * showing, and their handlers dismiss through it. Accepted search text passes isValidTag and, when
 * longer than one character, is added to tag history by saveTag.
 */
package in.midevik.journal.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;

import in.midevik.journal.R;
import in.midevik.journal.adapter.ColorSwatchAdapter;
import in.midevik.journal.adapter.IconPickerAdapter;
import in.midevik.journal.adapter.TagListAdapter;
import in.midevik.journal.d.PageListener;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class DialogHelper {

    /**
     * Grid position of the currently checked theme swatch. It is seeded from the saved theme_id
     * when the picker opens, moved by each tap, and read by the OK handler; being static, it
     * outlives a single dialog.
     */
    private static int selectedTheme;
    /**
     * Most recent dialog created by the icon, search or tag methods. Those three refuse to open
     * while it is showing. The theme picker never stores its dialog here, so it neither blocks nor
     * is blocked by this check.
     */
    private static AlertDialog dialog;


    /**
     * Shows the theme grid with the saved theme pre-checked; confirming stores the pick and, only
     * if it differs from the theme read at open time, calls onThemeChanged. The context must
     * implement PageListener, or the cast in the confirm handler throws ClassCastException.
     */
    public static void showThemePicker(Context context) {

        // Falls back to theme 9 when nothing is saved, and to light mode when light_dark is unset.
        int themeId = LApplication.getPrefInt("theme_id", 9);
        int lightDark = LApplication.getPrefInt("light_dark", AppCompatDelegate.MODE_NIGHT_NO);

        selectedTheme = themeId;

        View themeView = LayoutInflater.from(context).inflate(2131492938, null);
        GridView themesGridView = themeView.findViewById(R.id.themes_grid);
        themesGridView.setAdapter( new ColorSwatchAdapter(
                context));

        themesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ImageView imageView = v.findViewById(R.id.selected_check);
                // Hides the check on the previously chosen cell before showing it on the tapped
                // one, so one swatch looks selected. selectedTheme is used directly as an index
                // into the grid's current child views.
                ImageView prev_chosen = themesGridView.getChildAt(selectedTheme).findViewById(R.id.selected_check);
                prev_chosen.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.VISIBLE);

                selectedTheme = position;
            }
        });

        AlertDialog.Builder builder;
        // Light mode picks one dialog style and any other light_dark value picks the other; the
        // same split recurs in every dialog here.
        if (AppCompatDelegate.MODE_NIGHT_NO == lightDark) {
            builder = new AlertDialog.Builder(context, 2131689475);
        } else {
            builder = new AlertDialog.Builder(context, 2131689474);
        }

        builder.setView(themesGridView);
        builder.setTitle(context.getString(2131623986));
        builder.setPositiveButton(context.getString(2131624004), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both keys receive the same position; theme_id, read when the dialog opened, is
                // not written here.
                LApplication.saveInt("theme_id_user_set", selectedTheme);
                LApplication.saveInt("prev_theme_id", selectedTheme);

                // Compares with the value read at open time, so opening on 9 and confirming 9
                // skips the callback even if other cells were tapped in between.
                if (themeId != selectedTheme)
                    ((PageListener)context).onThemeChanged();
            }
        });
        // Cancel has no listener: the dialog closes and nothing is saved, though selectedTheme
        // keeps the last tapped position.
        builder.setNegativeButton(context.getString(2131624005), null);
        builder.show();
    }


    /**
     * Feeds the saved tag history into the auto-complete box as suggestions, using one of two row
     * layouts chosen by light_dark. Suggestion order follows the Set's iteration order; an empty
     * history yields an adapter with no suggestions.
     */
    private static void populateSuggestions(Context context, AutoCompleteTextView autoText, int lightDark) {
        Set<String> tags = LApplication.getTagHistory();
        String resArray[] = tags.toArray(new String[tags.size()]);

        ArrayAdapter adapter;
        if (AppCompatDelegate.MODE_NIGHT_NO == lightDark) {
            adapter = new ArrayAdapter<>(context,
                    2131492956, resArray);
        } else {
            adapter = new ArrayAdapter<>(context,
                    2131492957, resArray);
        }
        autoText.setAdapter(adapter);
    }

    /**
     * Callback for showItemGridDialog: onItemSelected receives the emoji name for the chosen grid
     * position, onReset fires from the neutral button.
     */
    public interface ItemPickerListener {
        void onItemSelected(String item);
        void onReset();
    }

    /**
     * Shows a five-column icon grid with selectedItem highlighted, and does nothing while the
     * shared dialog is showing. OK reports the chosen emoji name and closes; with nothing selected
     * it shows an alert toast and stays open.
     */
    public static void showItemGridDialog(Context context, ItemPickerListener listener, String selectedItem) {

        if(null != dialog && dialog.isShowing())
            return;

        int lightDark = LApplication.getPrefInt("light_dark", AppCompatDelegate.MODE_NIGHT_NO);

        View view = LayoutInflater.from(context).inflate(2131492935, null);
        RecyclerView recyclerView = view.findViewById(R.id.grid_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 5));
        final IconPickerAdapter iconAdapter = new IconPickerAdapter(context, selectedItem);
        recyclerView.setAdapter(iconAdapter);


        // Re-applies the selection 200 ms later, once the grid has had time to lay out. The
        // no-argument Handler binds to the calling thread's Looper, so this method must run on a
        // thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                iconAdapter.setSelectedItem(selectedItem);
            }
        }, 200);


        AlertDialog.Builder builder;
        if (AppCompatDelegate.MODE_NIGHT_NO == lightDark) {
            builder = new AlertDialog.Builder(context, 2131689475);
        } else {
            builder = new AlertDialog.Builder(context, 2131689474);
        }

        builder.setView(view);
        // Not cancelable, so back presses and outside taps don't close it; only the buttons do.
        builder.setCancelable(false);
        builder.setTitle(context.getString(2131623985));
        // The real click handling is attached after show() so the dialog stays open without a selection
        builder.setPositiveButton(context.getString(2131624052), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // The reset button is offered only when an item was already selected, as judged by
        // isNonEmpty.
        if(JournalUtils.isNonEmpty(selectedItem)) {
            builder.setNeutralButton(context.getString(2131624275), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onReset();
                }
            });
        }

        builder.setNegativeButton(context.getString(2131624005), null);

        dialog = builder.create();
        dialog.show();

        // getButton returns the button only after show() has built the dialog's views, which is
        // why this assignment must follow dialog.show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = iconAdapter.getSelectedPosition();
                        // -1 means no cell is selected; any other position is converted by
                        // EmojiRegistry, e.g. position 3 is reported as getEmojiName(3).
                        if(-1 == position) {
                            styled.toast.lib.ToastHelper.makeAlert(context, context.getString(2131624060), Toast.LENGTH_SHORT).show();
                        } else {
                            listener.onItemSelected(EmojiRegistry.getEmojiName(position));
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Callback for showSearchDialog, given the trimmed query after it passed isValidTag.
     */
    public interface SearchListener {
        void onTextSubmitted(String text);
    }

    /**
     * Shows a search box with history suggestions and asks for the soft keyboard. Enter, the IME
     * Done action or the search icon each submit the trimmed text; rejected text leaves the dialog
     * open with a toast giving the reason.
     */
    public static void showSearchDialog(Context context, SearchListener listener) {

        if(null != dialog && dialog.isShowing())
            return;

        final InputMethodManager inputManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        int lightDark = LApplication.getPrefInt("light_dark", AppCompatDelegate.MODE_NIGHT_NO);

        View searchView = LayoutInflater.from(context).inflate(2131492928, null);
        final AutoCompleteTextView searchText = searchView.findViewById(R.id.autoEdit);
        ImageView searchButton = searchView.findViewById(R.id.search_button);

        populateSuggestions(context, searchText, lightDark);

        AlertDialog.Builder builder;
        if (AppCompatDelegate.MODE_NIGHT_NO == lightDark) {
            builder = new AlertDialog.Builder(context, 2131689475);
            // The search icon follows the same light/dark split as the dialog style.
            searchButton.setImageResource(2131230881);
        } else {
            builder = new AlertDialog.Builder(context, 2131689474);
            searchButton.setImageResource(2131230883);
        }

        builder.setView(searchView);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts either a hardware Enter key event or the IME Done action; any other
                // action falls through untouched.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    String query = searchText.getText().toString().trim();
                    // Only accepted text reaches the caller. saveTag stores it only when longer
                    // than one character, so "a" is searched but not remembered.
                    if(isValidTag(query)) {
                        listener.onTextSubmitted(query);
                        dialog.dismiss();
                        inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        saveTag(query);
                    }
                }
                // Returning false leaves the action unconsumed, so the widget's default handling
                // still runs.
                return false;
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchText.getText().toString().trim();
                if(isValidTag(query)) {
                    listener.onTextSubmitted(query);
                    dialog.dismiss();
                    inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    saveTag(query);
                }
            }
        });

        dialog = builder.create();
        // Requests the soft keyboard as soon as the window gains focus; it must be set before
        // show() to take effect on first display.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Callback for showTagSelector, given the whole selected set on OK or an empty set on clear.
     */
    public interface TagSelectionListener {
        void onTagsChanged(Set<String> selectedTags);
    }

    /**
     * Shows the selected tags in an upper list and every other tag from allTags in a lower list
     * with a filter box above it. Tapping a lower tag moves it up; removing an upper tag moves it
     * back down. selectedTags is changed in place, so the caller's set reflects the moves even
     * when the dialog is closed without OK.
     */
    public static void showTagSelector(Context context, TagSelectionListener listener, Set<String> selectedTags, Set<String> allTags) {
        if (null != dialog && dialog.isShowing())
            return;

        // Tags present in allTags but not in selectedTags; e.g. allTags {a, b, c} with selected
        // {b} gives {a, c}.
        final Set<String> secondaryTags = new HashSet<>();

        final InputMethodManager inputManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        int lightDark = LApplication.getPrefInt("light_dark", AppCompatDelegate.MODE_NIGHT_NO);

        View view = LayoutInflater.from(context).inflate(2131492937, null);
        TextView when_saved_text = view.findViewById(R.id.when_saved_text);

        final EditText filter_edit = view.findViewById(R.id.filter_edit);
        final RecyclerView primaryRecyclerView = view.findViewById(R.id.primary_recycler);
        final RecyclerView secondaryRecyclerView = view.findViewById(R.id.secondary_recycler);


        FlexboxLayoutManager layoutManager1 = new FlexboxLayoutManager(context);
        layoutManager1.setFlexDirection(FlexDirection.ROW);
        primaryRecyclerView.setLayoutManager(layoutManager1);


        FlexboxLayoutManager layoutManager2 = new FlexboxLayoutManager(context);
        layoutManager2.setFlexDirection(FlexDirection.ROW);
        secondaryRecyclerView.setLayoutManager(layoutManager2);

        final TagListAdapter primaryTagAdapter = new TagListAdapter(context,
                null, true, null);
        final TagListAdapter secondaryTagAdapter = new TagListAdapter(context,
                null, false, null);

        primaryTagAdapter.setItems(selectedTags);

        for(String tag : allTags) {
            if(!selectedTags.contains(tag))
                secondaryTags.add(tag);
        }

        // Pool of unselected tags that both listeners and the filter edit; the lower list is
        // always rebuilt from this set or a filtered subset of it.
        final Set<String> secondaryTagsBackup = new HashSet<>(secondaryTags);
        secondaryTagAdapter.setItems(secondaryTagsBackup);

        secondaryTagAdapter.setShowDeleteIcon(true);


        // Adapters are attached 200 ms later instead of immediately, on the calling thread's
        // Looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                primaryRecyclerView.setAdapter(primaryTagAdapter);
                secondaryRecyclerView.setAdapter(secondaryTagAdapter);
            }
        }, 200);

        AlertDialog.Builder builder;

        // The filter is shown only while some tags remain unselected: 3 selected of 5 shows it,
        // while 5 of 5 or an empty allTags hides it.
        if(!(selectedTags.size() >= allTags.size() || allTags.isEmpty())) {
            filter_edit.setVisibility(View.VISIBLE);
            filter_edit.requestFocus();
        } else {
            filter_edit.setVisibility(View.GONE);
        }


        // One message when no tags exist at all, another whenever there is at least one tag.
        if (allTags.isEmpty() && selectedTags.isEmpty()) {
            when_saved_text.setText(LApplication.getAppContext().getString(2131624199));
        } else {
            when_saved_text.setText(LApplication.getAppContext().getString(2131623984));
        }

        TagListAdapter.TagListListener primaryListener = new TagListAdapter.TagListListener() {
            @Override
            public void onItemRemoved(String item) {

                // Returns the tag to the unselected pool and re-shows the filter, since there is
                // now at least one tag to filter.
                selectedTags.remove(item);
                secondaryTagsBackup.add(item);


                filter_edit.setVisibility(View.VISIBLE);
                String filter = filter_edit.getText().toString();

                // Re-applies the current filter text, so the returned tag appears below only if it
                // matches case-insensitively.
                if (filter.isEmpty()) {
                    secondaryTagAdapter.setItems(secondaryTagsBackup);
                } else {
                    Set<String> filteredTags = new HashSet<>();
                    for (String tag:secondaryTagsBackup) {
                        if (tag.toLowerCase().contains(filter.toLowerCase())) {
                            filteredTags.add(tag);
                        }
                    }
                    secondaryTagAdapter.setItems(filteredTags);
                }
            }

            @Override
            public void onAllItemsRemoved() {

            }
        };

        TagListAdapter.TagListListener secondaryListener = new TagListAdapter.TagListListener() {
            @Override
            public void onItemRemoved(String item) {
                // Moves the tapped tag into the selected list and out of the pool.
                selectedTags.add(item);
                primaryTagAdapter.setItems(selectedTags);
                secondaryTagsBackup.remove(item);

                // Compares counts only: once the selected set is at least as large as allTags, the
                // filter box is hidden.
                if(selectedTags.size() >= allTags.size())
                    filter_edit.setVisibility(View.GONE);
            }

            @Override
            public void onAllItemsRemoved() {

            }
        };


        filter_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Case-insensitive substring match, e.g. typing "Wo" keeps "work" and "Homework";
                // empty text shows the whole pool.
                Set<String> tagSet = secondaryTagsBackup;
                if (s.toString().isEmpty()) {
                    secondaryTagAdapter.setItems(tagSet);
                } else {
                    Set<String> filteredTags = new HashSet<>();
                    for (String tag:tagSet) {
                        if (tag.toLowerCase().contains(s.toString().toLowerCase())) {
                            filteredTags.add(tag);
                        }
                    }
                    secondaryTagAdapter.setItems(filteredTags);
                }
            }
        });

        primaryTagAdapter.setListener(primaryListener);
        secondaryTagAdapter.setListener(secondaryListener);


        if (AppCompatDelegate.MODE_NIGHT_NO == lightDark) {
            builder = new AlertDialog.Builder(context, 2131689475);
        } else {
            builder = new AlertDialog.Builder(context, 2131689474);
        }

        String negText;
        // With no tags at all there is nothing to confirm, so no OK button is added and the
        // negative button gets different text.
        if (!allTags.isEmpty()) {

            builder.setPositiveButton(context.getString(2131623990), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onTagsChanged(selectedTags);
                }
            });
            negText = context.getString(2131624002);
        } else {
            negText = context.getString(2131624026);
        }

        builder.setNegativeButton(negText, null);
        // Clear reports an empty set and is offered only when something was selected at open time.
        if (!selectedTags.isEmpty()) {
            builder.setNeutralButton(context.getString(2131624274), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onTagsChanged(new HashSet<String>());
                }
            });
        }

        builder.setView(view);
        // Not cancelable: back presses and outside taps are ignored, so one of the buttons must
        // close it.
        builder.setCancelable(false);

        dialog = builder.create();

        // Asks for the keyboard only when the filter box is visible, using the same test as above.
        if(!(selectedTags.size() >= allTags.size() || allTags.isEmpty())) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        dialog.show();
    }

    /**
     * Adds one tag to saved history, skipping text of one character or less; "ab" is saved, "a" is
     * not.
     */
    private static void saveTag(String tag) {
        if(tag.length() > 1) {
            Set<String> tags = new HashSet<>();
            tags.add(tag);
            LApplication.saveTagHistory(tags);
        }
    }

    /**
     * Returns true only for text that is non-empty and contains none of the listed punctuation;
     * otherwise it shows a toast for the reason and returns false. "work" passes, "work!" fails
     * the pattern, and "" fails the emptiness check.
     */
    private static boolean isValidTag(String tag) {

        // A character class: find() succeeds if any single listed character appears anywhere in
        // the text. The escaped backslash is matched literally, and the trailing dash is literal
        // because it ends the class.
        Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[$&+,:;=\\\\?@#|/'<>.^*()%!-]");

        boolean match = SPECIAL_REGEX_CHARS.matcher(tag).find();

        int msgId;
        // The emptiness check runs first, so empty text always gets the empty-text message rather
        // than the pattern message.
        if(!JournalUtils.isNonEmpty(tag)) {
            msgId = 2131624301;
        }
        else if(match) {
            msgId = 2131624302;
        }
        else {
            return true;
        }
        ToastHelper.showToast(msgId);

        return false;
    }



}
