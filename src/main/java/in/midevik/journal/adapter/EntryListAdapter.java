/*
 * Shows journal entries in a RecyclerView list and handles the actions on them. Rows are bound
 * from the Entry list given to setEntries. A tap opens the entry viewer, and a long press opens a
 * menu to edit, copy, share, delete, star or pick from a second list. Changes go to the
 * NotesDatabase set through setEntryRepository, and the hosting Context, cast to CalendarView, is
 * told about each one. A removed entry is kept with its position so restoreEntry can put it back,
 * and removals and restores move the isFirstInGroup separator flag so a group keeps its gap when
 * its first row leaves.
 */
package in.midevik.journal.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import in.midevik.journal.R;
import in.midevik.journal.adapter.a.FontOption;
import in.midevik.journal.d.CalendarView;
import in.midevik.journal.g.NotesDatabase;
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
import in.midevik.journal.util.ThemeOption;

import java.util.ArrayList;
import java.util.Calendar;

public class EntryListAdapter extends RecyclerView.Adapter {

    private static final String TAG = "c";
    private final Context context;
    private final LayoutInflater inflater;
    private ArrayList<Entry> entries;
    private final int themeId;
    private final int lightDark;
    private final int themeColor;
    /**
     * Last entry taken out by removeEntry, kept with removedPosition so restoreEntry can reinsert
     * it at the same place; only one is held, so a second removal replaces the first.
     */
    private Entry pendingEntry;
    private int removedPosition;
    /**
     * When this is 1, setItemState also drops the changed row from the visible list.
     */
    private int mode;
    /**
     * Must be set through setEntryRepository before any star toggle, menu action or removal, since
     * all of them call it.
     */
    private NotesDatabase entryRepository;
    private final CalendarView listener;
    /**
     * Time of the last row tap, used by onClick to ignore taps that come too quickly.
     */
    private long lastClickTime;
    /**
     * Set to true whenever a tap or menu action starts another activity; nothing in this class
     * sets it back to false.
     */
    public boolean entryOpened;

    public EntryListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The context must implement CalendarView; any other context makes this cast throw
        // ClassCastException.
        this.listener = (CalendarView) context;
        // Preferences are read once here: with nothing stored, the theme index is 9 and light_dark
        // is 1, and later preference changes are not seen by this adapter.
        themeId = LApplication.getPrefInt("theme_id", 9);
        lightDark = LApplication.getPrefInt("light_dark", 1);
        // Tint for the star icon, taken from the chosen theme's primary color.
        themeColor = ThemeOption.themes.get(themeId).primaryColor;
    }

    /**
     * Stores the star flag (0 or 1) through updateStarred and mirrors it into the in-memory
     * entry. In mode 1 the row then leaves the list, so the visible list holds only entries that
     * still match.
     */
    private void setItemState(int position, int state) {
        entryRepository.updateStarred(entries.get(position).id, state);
        entries.get(position).starred = state;
        listener.onEntryUpdated();
        notifyItemChanged(position);
        if (1 == mode) {
            boolean refresh = false;
            // A group's first row carries the separator padding. Passing the flag to the next entry
            // keeps the separator when this row is removed. The catch covers the last row, which
            // has no next entry. Because other rows change, a full refresh follows.
            if (entries.get(position).isFirstInGroup) {
                try {
                    entries.get(position + 1).isFirstInGroup = true;
                } catch (Exception e) {
                }
                refresh = true;
            }
            entries.remove(position);
            if (entries.size() == 0)
                listener.showEmptyState();
            if (refresh)
                notifyDataSetChanged();
            else
                notifyItemRemoved(position);
        }
    }

    /**
     * Reinserts an entry into the list without touching the database: position -1 appends it at
     * the end, and any other value inserts it there and shifts later rows down.
     */
    private void addEntry(Entry entry, int position) {
        if (-1 == position) {
            entries.add(entry);
            notifyItemInserted(entries.size() - 1);
        } else {
            entries.add(position, entry);
            // Undoes what removeEntry did: the restored entry takes back the separator, so the
            // entry of its group that inherited it loses the flag. A restore at the end makes
            // get(position+1) throw and skips the refresh.
            if (entry.isFirstInGroup) {
                try {
                    // Example: restoring a first row with headerIndex 3 in front of a row with
                    // headerIndex 3 clears that row's flag, while a following row with headerIndex
                    // 4 keeps true because it starts its own group.
                    entries.get(position + 1).isFirstInGroup = entries.get(position + 1).headerIndex != entry.headerIndex;
                    notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
            notifyItemInserted(position);
        }
        // The listener is told after either path, once the list and the notifications are done.
        listener.onEntryInserted();
    }

    /**
     * Looks up each row's views once and routes taps and long presses on the row view to this
     * holder.
     */
    class EntryViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        final TextView titleView;
        final TextView bodyView;
        final TextView dateView;
        final ImageView photoView;
        final ImageView statusIcon;
        final ImageView lockIcon;
        final ImageView moodIcon; // emoji
        final View rowView;

        EntryViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.lbl_title);
            bodyView = itemView.findViewById(R.id.lbl_body);
            dateView = itemView.findViewById(R.id.lbl_date);
            rowView = itemView.findViewById(R.id.row);
            statusIcon = itemView.findViewById(R.id.img_star);
            lockIcon = itemView.findViewById(R.id.img_lock);
            photoView = itemView.findViewById(R.id.img_photo);
            moodIcon = itemView.findViewById(R.id.img_emoji);

            rowView.setOnClickListener(this);
            rowView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps less than 300 ms apart are ignored, and the time is refreshed even on an
            // ignored tap: taps at 1000, 1200 and 1450 ms open the entry only once, because 1450
            // is 250 ms after 1200.
            if (SystemClock.elapsedRealtime() - lastClickTime < 300) {
                lastClickTime = SystemClock.elapsedRealtime();
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();

            Intent i = new Intent(context, ActivityViewEntry.class);
            // getAdapterPosition gives the row's current index in entries, so the id still matches
            // after rows above it were removed or inserted.
            i.putExtra("entry_id", entries.get(getAdapterPosition()).id);
            context.startActivity(i);
            entryOpened = true;
            view.setSelected(true);
        }

        @Override
        public boolean onLongClick(View view) {
            // Every dialog in this class picks its style from lightDark in the same way.
            AlertDialog.Builder builder;
            if (1 == lightDark) {
                builder = new AlertDialog.Builder(context, R.style.AppTheme);
            } else {
                builder = new AlertDialog.Builder(context, R.style.AppThemeNight);
            }

            // Read when the menu opens, so the label (lbl_lock when unstarred, lbl_unlock when
            // starred) and the value that option 4 flips both come from that moment.
            final int starred = entries.get(getAdapterPosition()).starred;
            String starOption;
            if (0 == starred) {
                starOption = context.getString(R.string.lbl_lock);
            } else {
                starOption = context.getString(R.string.lbl_unlock);
            }
            // The switch below matches choices by index, so the order of this array and the case
            // numbers must change together.
            String[] options = {context.getString(R.string.lbl_edit),
                                context.getString(R.string.lbl_copy),
                                context.getString(R.string.title_share),
                                context.getString(R.string.lbl_delete),
                                starOption,
                                context.getString(R.string.set_color)};
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int option) {
                    switch (option) {
                        case 0: // Open entry in editor
                            Intent i;
                            if (1 == lightDark) {
                                i = new Intent(context, ActivityRichText.class);
                            } else {
                                i = new Intent(context, ActivityRichTextDark.class);
                            }
                            i.putExtra("entry_action", 2);
                            i.putExtra("entry_id", entries.get(getAdapterPosition()).id);
                            entryOpened = true;
                            context.startActivity(i);
                            break;
                        case 1: // Copy entry
                            // The text to copy is loaded from the repository by id rather than
                            // taken from the row.
                            JournalUtils.copyEntryToClipboard(entries.get(getAdapterPosition()).id, entryRepository);
                            break;
                        case 2: // Share entry
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
                            // The shared text is also read from the repository by id and sent as
                            // plain text through a chooser.
                            intent.putExtra(Intent.EXTRA_TEXT, entryRepository.getEntryText(
                                entries.get(getAdapterPosition()).id));
                            entryOpened = true;
                            context.startActivity(Intent.createChooser(intent,
                                context.getString(R.string.title_share_via)));
                            break;
                        case 3: // Confirm and delete entry
                            AlertDialog.Builder confirmBuilder;
                            if (1 == lightDark) {
                                confirmBuilder = new AlertDialog.Builder(context, R.style.AppTheme);
                            } else {
                                confirmBuilder = new AlertDialog.Builder(context, R.style.AppThemeNight);
                            }
                            confirmBuilder.setMessage(context.getString(R.string.msg_delete_entry));
                            confirmBuilder.setPositiveButton(context.getString(R.string.action_delete),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface confirmDialog, int which) {
                                        // The position is read when the confirm button is pressed,
                                        // not when the menu opened, so it points at this row even
                                        // if other rows moved in between.
                                        removeEntry(getAdapterPosition());
                                    }
                                });
                            confirmBuilder.setNegativeButton(context.getString(R.string.action_cancel), null);
                            confirmBuilder.show();
                            break;
                        case 4: // Toggle starred
                            setItemState(getAdapterPosition(), (starred == 0) ? 1 : 0);
                            break;
                        case 5: // Export as
                            showExportDialog(getAdapterPosition());
                            break;
                    }
                }
            });

            builder.show();

            return true;
        }

        /**
         * Offers the names in R.array.notebook_themes; the chosen index goes to
         * listener.onEntryAction with the entry loaded fresh from the repository, using the
         * position fixed when this dialog opened.
         */
        private void showExportDialog(final int position) {
            AlertDialog.Builder builder;
            if (1 == lightDark) {
                builder = new AlertDialog.Builder(context, R.style.AppTheme);
            } else {
                builder = new AlertDialog.Builder(context, R.style.AppThemeNight);
            }

            String[] formats = context.getResources().getStringArray(R.array.notebook_themes);
            builder.setItems(formats, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EntryRecord entry = entryRepository.getEntry(entries.get(position).id);

                    listener.onEntryAction(entry, which);
                }
            });
            builder.show();
        }
    }

    /**
     * viewType is ignored, because every row uses the item_entry layout.
     */
    public EntryViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_entry, parent, false);
        return new EntryViewHolder(itemView);
    }

    /**
     * Removes the row from the list, deletes the entry in the repository with false as the second
     * argument, and keeps the entry and its position for restoreEntry. The separator flag passes
     * to the next row as in setItemState, and the empty-state callback runs once nothing is left.
     */
    public void removeEntry(int position) {
        pendingEntry = entries.get(position);
        removedPosition = position;

        boolean refresh = false;
        if (pendingEntry.isFirstInGroup) {
            try {
                entries.get(position + 1).isFirstInGroup = true;
            } catch (Exception e) {
            }
            refresh = true;
        }

        entries.remove(position);
        entryRepository.deleteEntry(pendingEntry.id, false);
        listener.onEntryDeleted();

        if (entries.size() == 0)
            listener.showEmptyState();

        if (refresh)
            notifyDataSetChanged();
        else
            notifyItemRemoved(position);
    }

    /**
     * Fills a recycled holder from the entry at the given position. Branches that set visibility
     * or padding set both states, since a reused holder would otherwise keep the previous row's
     * look.
     */
    public void bindViewHolder(EntryViewHolder holder, int position) {
        final Entry entry = entries.get(position);

        // Night colors are applied only here; lightDark is fixed for the adapter's life, so every
        // holder gets the same treatment.
        if (1 != lightDark) {
            holder.rowView.setBackgroundResource(R.drawable.background_item_night);
            holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.colorText_night));
            holder.bodyView.setTextColor(ContextCompat.getColor(context, R.color.colorText_night));
            holder.dateView.setTextColor(ContextCompat.getColor(context, R.color.colorText_night));
        }

        // dbVersion 2 content is HTML with an optional title; the regex turns <span
        // style="background-color:#ffcc00;">hi</span> into <_ffcc00>hi</_ffcc00>, with its lazy
        // groups stopping at the first > and the first </span>.
        if (2 == entry.dbVersion) {
            // Convert background-color spans into custom color tags
            String entryHtml = entry.content.replaceAll(
                "<span style=\"background-color:#([a-fA-F0-9]{6}).*?>(.*?)</span>",
                "<_$1>$2</_$1>");

            // Prepend a zero-width joiner
            entryHtml = "&zwj;" + entryHtml;

            // Render HTML
            SpannableString renderedText = new SpannableString(
                JournalUtils.htmlToSpanned(entryHtml, new StrikeColorTagHandler()));
            // Trailing whitespace is trimmed from the rendered text so blank lines at the end of
            // an entry don't make the row taller.
            holder.bodyView.setText(JournalUtils.trimTrailingWhitespace(renderedText));

            // An empty title hides the title view and clears its text, so a recycled holder
            // doesn't show a title from another entry.
            if (!JournalUtils.isNonEmpty(entry.title)) {
                holder.titleView.setVisibility(View.GONE);
                holder.titleView.setText("");
            } else {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(entry.title);
            }
        } else {
            // Content of any other version is shown as plain text, and the title is always hidden.
            holder.titleView.setVisibility(View.GONE);
            holder.titleView.setText("");
            holder.bodyView.setText(entry.content);
        }

        Typeface typeface;
        // fontIndex indexes TextStyle.fontFaces, so a value outside the array throws
        // ArrayIndexOutOfBoundsException; asset fonts load from the app's assets by name, the
        // others as system families, and a new Typeface is built on every bind.
        FontOption fontOption = TextStyle.fontFaces[entry.fontIndex];
        if (fontOption.isAsset()) {
            typeface = Typeface.createFromAsset(
                context.getAssets(), fontOption.getFontName());
        } else {
            typeface = Typeface.create(fontOption.getFontName(), Typeface.NORMAL);
        }
        holder.bodyView.setTypeface(typeface);
        holder.titleView.setTypeface(typeface);

        holder.dateView.setText("");

        Calendar entryTime = Calendar.getInstance();
        // Year and month come from the timestamp, but the day comes from entry.dayOfMonth.
        entryTime.setTimeInMillis(entry.getTimestamp());

        // Set date row text
        String dateStr = JournalUtils.formatRelativeDate(context,
            entryTime.get(Calendar.YEAR), entryTime.get(Calendar.MONTH), entry.dayOfMonth);
        // Only today and yesterday keep the relative label. Every other date is shown as "day
        // weekday", for example "5 Thursday, " followed by the time.
        if (dateStr.equals(context.getString(R.string.today))) {
            dateStr = context.getString(R.string.today);
        } else if (dateStr.equals(context.getString(R.string.yesterday))) {
            dateStr = context.getString(R.string.yesterday);
        } else {
            dateStr = entry.dayOfMonth + " " + entry.weekday;
        }

        // Example: an entry from yesterday gives the yesterday label, then ", " and then what
        // formatTime returns for its hour and minute.
        String dateTime = dateStr + ", " + JournalUtils.formatTime(
            entry.hour, entry.minute);
        holder.dateView.setText(dateTime);

        // First rows of a group get top padding that acts as a group separator.
        if (entry.isFirstInGroup) {
            // getDimension returns pixels as a float, and the int cast drops the fraction.
            holder.itemView.setPadding(0, (int) context.getResources().
                getDimension(R.dimen.padding_separator_item), 0, 0);
        } else {
            // Non-first rows reset the padding, because a recycled holder may still carry the
            // separator from an earlier row.
            holder.itemView.setPadding(0, 0, 0, 0);
        }

        // Show attached photo, if any
        if (entry.hasPhoto) {
            holder.photoView.setVisibility(View.VISIBLE);
            // Glide loads the photo path center-cropped into the thumbnail view.
            Glide.with(context).load(entry.photoPath).centerCrop().into(
                holder.photoView);
        } else {
            holder.photoView.setVisibility(View.GONE);
        }

        if (1 == entry.starred) {
            // When lightDark is 2 no tint is set, so the icon keeps its drawable's own color.
            if (2 != lightDark)
                holder.statusIcon.setColorFilter(themeColor);
            holder.statusIcon.setVisibility(View.VISIBLE);
        } else {
            holder.statusIcon.setVisibility(View.GONE);
        }

        if (JournalUtils.isNonEmpty(entry.mood)) {
            holder.moodIcon.setVisibility(View.VISIBLE);
            // EmojiRegistry maps the mood string to a drawable resource, which Glide loads.
            Glide.with(context)
                .load(EmojiRegistry.getEmojiResId(entry.mood))
                .into(holder.moodIcon);
        } else {
            holder.moodIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Must be called before any menu action, star toggle or removal, since those use the
     * repository.
     */
    public void setEntryRepository(NotesDatabase entryRepository) {
        this.entryRepository = entryRepository;
    }

    public void setEntries(ArrayList<Entry> entries) {
        // The adapter keeps the caller's list itself, so removals and restores here also change
        // that list.
        this.entries = entries;
        notifyDataSetChanged();
    }

    /**
     * Reinserts the entry last removed by removeEntry at its old position after replacing its id
     * with the one passed in; if removeEntry hasn't run, pendingEntry is null and this throws
     * NullPointerException.
     */
    public void restoreEntry(int id) {
        pendingEntry.id = id;
        addEntry(pendingEntry, removedPosition);
    }

    @Override
    public int getItemCount() {
        // Before setEntries is called, the list has no rows.
        if (entries != null) {
            return entries.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindViewHolder((EntryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
