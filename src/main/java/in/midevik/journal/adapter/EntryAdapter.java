/*
 * Shows journal entries in a RecyclerView, grouped under month headers. Entries and headers are
 * kept in two lists, and each entry points to its header through headerIndex. getHeaderId and the
 * header methods of AdapterCallbacks supply the grouping, while the regular adapter methods build
 * only entry rows. A tap opens the entry viewer. A long press offers edit, copy, share, delete,
 * star toggling and a further action list, whose choice goes back to the hosting context; that
 * context must be a CalendarView. Deleting keeps the removed entry and its position so
 * restoreEntry can put it back, and inserts, deletes and star changes are each reported to that
 * host.
 */
package in.midevik.journal.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import in.midevik.journal.R;
import in.midevik.journal.adapter.a.FontOption;
import in.midevik.journal.g.NotesDatabase;
import in.midevik.journal.f.AdapterCallbacks;
import in.midevik.journal.d.CalendarView;
import in.midevik.journal.e.DateHeader;
import in.midevik.journal.e.Entry;
import in.midevik.journal.e.EntryRecord;
import in.midevik.journal.ui.addentry.ActivityRichText;
import in.midevik.journal.ui.addentry.ActivityRichTextDark;
import in.midevik.journal.ui.addentry.richedittext.StrikeColorTagHandler;
import in.midevik.journal.ui.addentry.richedittext.TextStyle;
import in.midevik.journal.ui.viewentry.ActivityViewEntry;
import in.midevik.journal.util.EmojiRegistry;
import in.midevik.journal.util.JournalUtils;
import in.midevik.journal.util.LApplication;
import in.midevik.journal.util.Logger;
import in.midevik.journal.util.ThemeOption;

import java.util.ArrayList;

public class EntryAdapter extends RecyclerView.Adapter implements AdapterCallbacks {
    private static final String TAG = "b";
    /**
     * Row data in display order. Indices here are the adapter positions used by every bind, click,
     * star change and delete.
     */
    private final ArrayList<Entry> entries;
    /**
     * Month headers, looked up by each entry's headerIndex. The header for an index must be added
     * before an entry that refers to it is bound, or the lookup throws.
     */
    private final ArrayList<DateHeader> headers;
    private final Context context;
    /**
     * The hosting context, cast in the constructor. It receives the insert, delete, update,
     * empty-state and action-menu callbacks.
     */
    private final CalendarView listener;
    private final LayoutInflater inflater;
    /**
     * Must be set through setEntryStore before any long-press action runs, since copy, share,
     * delete, star and the action list all go through it.
     */
    private NotesDatabase entryStore;
    /**
     * Elapsed-realtime stamp of the last tap. All holders share it, so the 300 ms guard applies
     * across rows, not per row.
     */
    private long lastClickTime;
    /**
     * Only the most recent deletion is remembered; each deleteEntry overwrites pendingPosition and
     * pendingEntry.
     */
    private int pendingPosition;
    private Entry pendingEntry;
    private String searchText;
    private boolean searchActive;
    /**
     * Set to true whenever a row action starts another activity; this class never clears it.
     */
    public boolean launchedActivity;
    /**
     * When it is 1, starring or unstarring an entry also takes it out of the list (see
     * updateEntryFlag).
     */
    private int mode;
    private Handler handler;

    /**
     * Read once in the constructor and fixed for the adapter's life. themeMode 1 selects the dark
     * dialog style and skips the grey recolouring in the bind methods; themeColor tints the star
     * icon.
     */
    private final int themeColor, themeMode, themeId;
    private InsertNotifier insertNotifier;

    /**
     * Holds one compact entry row. The inner container, not the whole item view, receives taps and
     * long presses.
     */
    class EntryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView subtitleView, contentView, dateView;
        final View itemContainer;
        final ImageView starIcon, flagIcon, photoView, moodIcon;

        EntryViewHolder(View itemView) {
            super(itemView);

            subtitleView = itemView.findViewById(R.id.content_text);
            contentView = itemView.findViewById(R.id.note_text);
            dateView = itemView.findViewById(R.id.entry_date_time);
            itemContainer = itemView.findViewById(R.id.entry_container);
            starIcon = itemView.findViewById(R.id.ic_star);
            flagIcon = itemView.findViewById(R.id.ic_done);
            photoView = itemView.findViewById(R.id.entry_image);
            moodIcon = itemView.findViewById(R.id.mood_icon);

            itemContainer.setOnClickListener(this);
            itemContainer.setOnLongClickListener(this);
        }

        /**
         * Lists the entry_action_items strings. The chosen index and the entry freshly loaded from
         * entryStore go to the host's onEntryAction. entryPos is captured when the dialog opens,
         * so it means whichever entry is at that index when an item is picked.
         */
        private void showExportDialog(final int entryPos) {
            Builder dialog;
            if (1 == themeMode) {
                dialog = new Builder(context, R.style.DialogThemeDark);
            } else {
                dialog = new Builder(context, R.style.DialogThemeLight);
            }

            String[] dialogItems = context.getResources().getStringArray(R.array.entry_action_items);

            dialog.setItems(dialogItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    EntryRecord entry = entryStore.getEntry(entries.get(entryPos).id);
                    listener.onEntryAction(entry, i);
                }
            });
            dialog.show();
        }

        @Override
        public void onClick(View v) {
            // Ignore a tap that follows the previous one within 300 ms
            if (SystemClock.elapsedRealtime() - lastClickTime < 300) {
                // The stamp is refreshed even on an ignored tap, so quick taps keep being ignored
                // until a 300 ms gap. Taps at 0, 200 and 400 ms: the first opens the entry, and
                // the second and third are each under 300 ms after the one before, so both are
                // ignored.
                lastClickTime = SystemClock.elapsedRealtime();
                return;
            }

            lastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent(context, ActivityViewEntry.class);
            // getAdapterPosition gives the holder's current position, so the id belongs to the row
            // as it stands now rather than as it was bound.
            intent.putExtra("entry_id", entries.get(getAdapterPosition()).id);
            // While a search is active, the query is passed along with the entry id.
            if (searchActive) {
                intent.putExtra("is_search", true);
                intent.putExtra("search_text", searchText);
            }
            context.startActivity(intent);

            launchedActivity = true;

            v.setSelected(true);
        }

        @Override
        public boolean onLongClick(final View view) {
            final Builder dialog;

            if (1 == themeMode) {
                dialog = new Builder(context, R.style.DialogThemeDark);
            } else {
                dialog = new Builder(context, R.style.DialogThemeLight);
            }

            // The star state is read once when the menu opens. The label and the case 4 toggle
            // both use this captured value, so they always agree.
            final int flag = entries.get(getAdapterPosition()).starred;
            String starString = flag == 0 ? context.getString(R.string.add_to_favorites) : context.getString(R.string.remove_from_favorites);

            // The order fixes the indices handled in the switch: 0 edit, 1 copy, 2 share, 3
            // delete, 4 star toggle, 5 further actions.
            String[] dialogItems = new String[]{
                    context.getString(R.string.edit_entry),
                    context.getString(R.string.copy_entry),
                    context.getString(R.string.share_entry),
                    context.getString(R.string.delete_entry),
                    starString,
                    context.getString(R.string.share_as)
            };

            dialog.setItems(dialogItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            Intent editIntent;
                            if (1 == themeMode) {
                                editIntent = new Intent(context, ActivityRichText.class);
                            } else {
                                editIntent = new Intent(context, ActivityRichTextDark.class);
                            }

                            editIntent.putExtra("entry_action", 2);
                            editIntent.putExtra("entry_id", entries.get(getAdapterPosition()).id);

                            launchedActivity = true;
                            context.startActivity(editIntent);
                            break;

                        case 1:
                            JournalUtils.copyEntryToClipboard(entries.get(getAdapterPosition()).id, entryStore);
                            break;

                        case 2:
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");

                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.email_subject));
                            // The shared body is the text entryStore returns for the id, not the
                            // rendered row content.
                            shareIntent.putExtra(Intent.EXTRA_TEXT, entryStore.getEntryText(entries.get(getAdapterPosition()).id));

                            launchedActivity = true;
                            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.title_share_via)));
                            break;

                        case 3:
                            Builder confirmDialog;

                            if (1 == themeMode) {
                                confirmDialog = new Builder(context, R.style.DialogThemeDark);
                            } else {
                                confirmDialog = new Builder(context, R.style.DialogThemeLight);
                            }

                            confirmDialog.setMessage(context.getString(R.string.msg_delete_entry));
                            confirmDialog.setPositiveButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The position is read when OK is pressed, after confirmation,
                                    // so the row deleted is the one at the holder's current
                                    // position.
                                    deleteEntry(getAdapterPosition());
                                }
                            });
                            confirmDialog.setNegativeButton(context.getString(R.string.button_cancel), null);
                            confirmDialog.show();
                            break;

                        case 4:
                            // An unstarred entry (0) becomes starred (1); any other value is set
                            // back to 0.
                            if (flag == 0) {
                                updateEntryFlag(getAdapterPosition(), 1);
                            } else {
                                updateEntryFlag(getAdapterPosition(), 0);
                            }
                            break;

                        case 5:
                            showExportDialog(getAdapterPosition());
                            break;
                        default:
                            break;
                    }
                }
            });

            dialog.show();

            return true;
        }
    }

    /**
     * Month header row. bindHeaderViewHolder recolours its title and divider grey when themeMode
     * is not 1.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View divider;

        HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.entry_header__title);
            divider = itemView.findViewById(R.id.entry_header__divider);
        }
    }

    public EntryAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        entries = new ArrayList<>();
        headers = new ArrayList<>();
        // Throws ClassCastException if the adapter is built from a context that does not implement
        // CalendarView.
        listener = (CalendarView) context;
        handler = new Handler();
        insertNotifier = new InsertNotifier();

        // Defaults are theme_id 9 and light_dark 1 when nothing is stored. The theme id indexes
        // ThemeOption.themes, so it must fall within that list.
        themeId = LApplication.getPrefInt("theme_id", 9);
        themeMode = LApplication.getPrefInt("light_dark", 1);

        themeColor = ThemeOption.themes.get(themeId).primaryColor;
    }

    public HeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
        View v = inflater.inflate(R.layout.adapter_entry_header, parent, false);
        return new HeaderViewHolder(v);
    }

    /**
     * The AdapterCallbacks header entry points only delegate to the typed header methods below.
     */
    @Override
    public RecyclerView.ViewHolder createHeaderView(ViewGroup parent) {
        return createHeaderViewHolder(parent);
    }

    @Override
    public void bindHeader(RecyclerView.ViewHolder holder, int pos) {
        bindHeaderViewHolder((HeaderViewHolder) holder, pos);
    }

    /**
     * pos is an entry position. The header is found through that entry's headerIndex, so all
     * entries of a group bind the same title: the month name and the year, separated by two
     * spaces.
     */
    public void bindHeaderViewHolder(HeaderViewHolder headerViewHolder, int pos) {
        final int headerPosition = entries.get(pos).headerIndex;
        Logger.logInfo(TAG, "onBindHeaderViewHolder === " + pos);
        if (1 != themeMode) {
            headerViewHolder.divider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color_grey));
            headerViewHolder.title.setTextColor(ContextCompat.getColor(context, R.color.icons_color_grey));
        }
        headerViewHolder.title.setText(headers.get(headerPosition).monthName + " " + " " + headers.get(headerPosition).year);
    }

    /**
     * Every view type inflates the same compact entry layout.
     */
    public EntryViewHolder createEntryViewHolder(ViewGroup parent, int type) {
        View v = inflater.inflate(R.layout.adapter_entry_compact, parent, false);
        return new EntryViewHolder(v);
    }

    /**
     * Sets the text, visibility, padding and images of every row view on each bind, so a recycled
     * holder shows only the new entry's state, apart from the star tint noted below.
     */
    public void bindEntryViewHolder(EntryViewHolder holder, int pos) {
        final Entry entry = entries.get(pos);

        if (1 != themeMode) {
            holder.itemContainer.setBackgroundResource(R.drawable.selector_light_bg);
            holder.subtitleView.setTextColor(ContextCompat.getColor(context, R.color.icons_color_grey));
            holder.contentView.setTextColor(ContextCompat.getColor(context, R.color.icons_color_grey));
            holder.dateView.setTextColor(ContextCompat.getColor(context, R.color.icons_color_grey));
        }

        // Only entries with dbVersion 2 are rendered as HTML and may show a subtitle. Any other
        // entry shows its raw content and always hides the subtitle. Both branches clear the
        // subtitle text, so a recycled holder never keeps a previous entry's subtitle.
        if (2 == entry.dbVersion) {
            // Background-colour spans become custom tags for the tag handler
            String html = "&zwj;" + entry.content.replaceAll("<span style=\"background-color:#([a-fA-F0-9]{6}).*?>(.*?)</span>", "<_$1>$2</_$1>");

            // In the html above, a span with background-color:#FFEE00 around "hi" became
            // <_FFEE00>hi</_FFEE00>. StrikeColorTagHandler handles those custom tags while the
            // HTML is converted to spans.
            SpannableString spanString = new SpannableString(JournalUtils.htmlToSpanned(html, new StrikeColorTagHandler()));
            // Matches are found in the plain string of the spanned text, so their offsets line up
            // with spanString when the highlight spans are applied.
            if (searchActive && JournalUtils.isNonEmpty(searchText)) {
                JournalUtils.highlightMatches(searchText, spanString.toString(), spanString);
            }

            holder.contentView.setText(JournalUtils.trimTrailingWhitespace(spanString));

            if (JournalUtils.isNonEmpty(entry.title)) {
                SpannableString subtitleString = new SpannableString(entry.title);

                holder.subtitleView.setVisibility(View.VISIBLE);
                if (searchActive && JournalUtils.isNonEmpty(searchText)) {
                    JournalUtils.highlightMatches(searchText, subtitleString.toString(), subtitleString);
                }
                holder.subtitleView.setText(subtitleString);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
                holder.subtitleView.setText("");
            }
        } else {
            holder.subtitleView.setVisibility(View.GONE);
            holder.subtitleView.setText("");
            holder.contentView.setText(entry.content);
        }

        // fontIndex must be a valid index into TextStyle.fontFaces, or binding throws. The same
        // typeface is applied to both content and subtitle.
        final FontOption fontOption = TextStyle.fontFaces[entry.fontIndex];

        Typeface typeface;

        // Asset fonts are loaded from the app's assets on every bind; other fonts are created from
        // a family name with the normal style.
        if (fontOption.isAsset()) {
            typeface = Typeface.createFromAsset(context.getAssets(), fontOption.getFontName());
        } else {
            typeface = Typeface.create(fontOption.getFontName(), Typeface.NORMAL);
        }

        holder.contentView.setTypeface(typeface);
        holder.subtitleView.setTypeface(typeface);

        holder.dateView.setText("");
        final String relativeDate = JournalUtils.formatRelativeDate(context,
                headers.get(entry.headerIndex).year,
                headers.get(entry.headerIndex).month,
                entry.dayOfMonth);

        String dateTime;

        // Only today and yesterday put the relative word before the time. Every other date shows
        // day number and weekday, so day 5 with weekday Mon gives "5 Mon, " followed by the time.
        if (relativeDate.equals(context.getString(R.string.entry_header__today_caps))
                || relativeDate.equals(context.getString(R.string.entry_header__yesterday_caps))) {
            dateTime = relativeDate + ", " + JournalUtils.formatTime(entry.hour, entry.minute);
        } else {
            dateTime = entry.dayOfMonth + " " + entry.weekday + ", " + JournalUtils.formatTime(entry.hour, entry.minute);
        }

        holder.dateView.setText(dateTime);

        // Only the first entry of a group gets the top padding. Other rows are reset to zero
        // because holders are recycled across positions.
        if (entry.isFirstInGroup) {
            holder.itemView.setPadding(0, (int) context.getResources().getDimension(R.dimen.adapter_compact_entries_top_padding), 0, 0);
        } else {
            holder.itemView.setPadding(0, 0, 0, 0);
        }

        // Glide loads the stored photo path, cropped to fill the image view; rows without a photo
        // hide the view.
        if (entry.hasPhoto) {
            holder.photoView.setVisibility(View.VISIBLE);
            Glide.with(context).load(entry.photoPath).centerCrop().into(holder.photoView);
        } else {
            holder.photoView.setVisibility(View.GONE);
        }

        if (1 == entry.starred) {
            // The theme-colour tint is skipped when themeMode is 2. The filter is never cleared, so a
            // recycled star keeps any earlier tint.
            if (2 != themeMode) {
                holder.starIcon.setColorFilter(themeColor);
            }

            holder.starIcon.setVisibility(View.VISIBLE);
        } else {
            holder.starIcon.setVisibility(View.GONE);
        }

        if (JournalUtils.isNonEmpty(entry.mood)) {
            holder.moodIcon.setVisibility(View.VISIBLE);

            // The mood string is mapped to a drawable resource through EmojiRegistry, and Glide
            // loads it.
            Glide.with(context).load(EmojiRegistry.getEmojiResId(entry.mood)).into(holder.moodIcon);
        } else {
            holder.moodIcon.setVisibility(View.GONE);
        }
    }

    /**
     * A position of -1 appends; any other value inserts at that index and shifts later entries
     * down by one. In both cases the host's onEntryInserted is called.
     */
    private void insertEntry(Entry entry, int position) {
        if (-1 == position) {
            entries.add(entry);
            notifyItemInserted(entries.size() - 1);
        } else {
            entries.add(position, entry);

            // An entry inserted as the first of its group takes that role from the entry of its
            // group that now follows it. If no entry follows, the resulting exception is swallowed.
            if (entry.isFirstInGroup) {
                try {
                    // Inserting an entry at 3 as first of header 2: the entry now at 4 stays first
                    // of its group only if its headerIndex is not 2.
                    entries.get(position + 1).isFirstInGroup = entries.get(position + 1).headerIndex != entry.headerIndex;
                    notifyDataSetChanged();
                } catch (Exception ignored) {
                }
            }

            notifyItemInserted(position);
        }

        listener.onEntryInserted();

        if (getItemCount() == 0) {
            listener.showEmptyState();
        }
    }

    /**
     * Only sends onEntryInserted to the host again; the adapter data is left as it is.
     */
    public void refresh() {
        listener.onEntryInserted();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Headers are appended, so the order they are added in sets the headerIndex values that
     * entries must use.
     */
    public void addHeader(DateHeader header) {
        headers.add(header);
    }

    /**
     * Entries are appended in the order given; grouping depends on the caller adding them already
     * sorted by header.
     */
    public void addEntry(Entry entry) {
        insertEntry(entry, -1);
    }

    public void setEntryStore(NotesDatabase entryStore) {
        this.entryStore = entryStore;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setSearchActive(boolean searchActive) {
        this.searchActive = searchActive;
    }

    /**
     * Entries with the same headerIndex return the same id, which places them under one header.
     */
    @Override
    public long getHeaderId(int pos) {
        final Entry entry = entries.get(pos);

        return entry.headerIndex;
    }

    /**
     * Empties both lists and shows the empty state before the full redraw.
     */
    public void clear() {
        entries.clear();
        headers.clear();

        listener.showEmptyState();

        notifyDataSetChanged();
    }

    /**
     * Stores the star flag, updates the in-memory entry and redraws its row. In mode 1 the entry
     * then leaves the list, handing its first-of-group role to the next entry in the same way as
     * deleteEntry.
     */
    private void updateEntryFlag(int pos, int flag) {
        entryStore.updateStarred(entries.get(pos).id, flag);
        entries.get(pos).starred = flag;
        listener.onEntryUpdated();
        notifyItemChanged(pos);

        boolean hasHeaderChanged = false;

        if (1 == mode) {
            if (entries.get(pos).isFirstInGroup) {
                try {
                    // The following entry becomes first of its group. When the removed entry is
                    // last there is no following entry, and the exception is swallowed.
                    entries.get(pos + 1).isFirstInGroup = true;
                } catch (Exception ignored) {
                }

                hasHeaderChanged = true;
            }

            entries.remove(pos);

            // With none left, the empty state is shown; with 1 to 15 left, it is hidden; above 15,
            // neither call is made.
            if (entries.size() == 0) {
                listener.showEmptyState();
            } else if (entries.size() <= 15) {
                listener.hideEmptyState();
            }
            
            // A moved first-of-group flag changes another row's padding, so the whole list is
            // redrawn rather than one removal being animated.
            if (hasHeaderChanged) {
                notifyDataSetChanged();
            } else {
                notifyItemRemoved(pos);
            }
        }
    }

    /**
     * Removes the row and deletes its stored entry at once. The entry and its position are kept in
     * pendingEntry and pendingPosition for restoreEntry.
     */
    public void deleteEntry(int position) {
        pendingEntry = entries.get(position);
        pendingPosition = position;

        boolean hasHeaderChanged = false;

        if (pendingEntry.isFirstInGroup) {
            try {
                // When the deleted entry is last there is no following entry, and the exception is
                // swallowed; hasHeaderChanged is still set.
                entries.get(position + 1).isFirstInGroup = true;
            } catch (Exception ignored) {
            }

            hasHeaderChanged = true;
        }

        entries.remove(position);

        entryStore.deleteEntry(pendingEntry.id, false);
        listener.onEntryDeleted();

        // The same thresholds as in updateEntryFlag: 0 shows the empty state, and 1 to 15 hides
        // it.
        if (entries.size() == 0) {
            listener.showEmptyState();
        } else if (entries.size() <= 15) {
            listener.hideEmptyState();
        }

        if (hasHeaderChanged) {
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(position);
        }
    }

    /**
     * Puts the last deleted entry back at its old index under the id passed in. A deleteEntry must
     * come first, since pendingEntry is null until then.
     */
    public void restoreEntry(int id) {
        pendingEntry.id = id;
        insertEntry(pendingEntry, pendingPosition);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    /**
     * Every adapter position is an entry row; header views come only through the AdapterCallbacks
     * methods.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        bindEntryViewHolder((EntryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createEntryViewHolder(parent, viewType);
    }

    /**
     * A Runnable that reports an insertion at its stored position when it runs.
     */
    private class InsertNotifier implements Runnable {

        private int position;

        @Override
        public void run() {
            notifyItemInserted(position);
        }
    }
}
