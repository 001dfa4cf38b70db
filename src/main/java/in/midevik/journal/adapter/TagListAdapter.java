/*
 * Holds a list of tag strings for a grid. The list is parsed from a ";"-separated string and
 * written back by serialize with a ";" after each tag. Tags are removed through each row's delete
 * icon. In removable mode the icon always shows, and the listener also hears when the last tag
 * goes. Otherwise removal works only if setShowDeleteIcon(true) was called before the rows were
 * created. The light/dark preference is read in onCreateViewHolder and then used by the new
 * holder, so it picks both the layout and the delete icon image.
 */
package in.midevik.journal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.midevik.journal.R;
import in.midevik.journal.util.JournalUtils;
import in.midevik.journal.util.LApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

public class TagListAdapter extends RecyclerView.Adapter<TagListAdapter.TagViewHolder> {

    ArrayList<String> items = new ArrayList<>();
    private TagListListener listener;
    private final boolean removable;
    private boolean showDeleteIcon;
    private int theme;
    Context context;

    public TagListAdapter(Context context, TagListListener listener, boolean removable, String selectedItemsString) {
        this.context = context;
        this.removable = removable;
        this.listener = listener;
        // For example, "work;home;" splits into work and home, because split drops trailing empty
        // strings, while "a;;b" keeps an empty tag in the middle. When isNonEmpty rejects the
        // string, the list stays empty.
        try {
            if (JournalUtils.isNonEmpty(selectedItemsString)) {
                String[] tags = selectedItemsString.split(";");
                this.items = new ArrayList<>(Arrays.asList(tags));
            }
        } catch(Exception e) {}
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        theme = LApplication.getPrefInt("light_dark", 1);
        if (1 == theme) {
            return new TagViewHolder(LayoutInflater.from(context).inflate(R.layout.grid_item_tag_light, parent, false));
        } else {
            return new TagViewHolder(LayoutInflater.from(context).inflate(R.layout.grid_item_tag, parent, false));
        }
    }

    public String serialize() {
        // Round trip: work and home give "work;home;", which the constructor splits back into the
        // same two tags.
        StringBuilder serialized = new StringBuilder();
        for (String tag : items) {
            serialized.append(tag);
            serialized.append(";");
        }
        return serialized.toString();
    }

    public void setListener(TagListListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        holder.label.setText(items.get(position));
    }

    public void addItem(String item) {
        // Duplicates are ignored, and new tags go to the end without sorting.
        if (!items.contains(item)) {
            items.add(item);
            notifyDataSetChanged();
        }
    }

    public void setItems(Set<String> newItems) {
        items.clear();
        items.addAll(newItems);
        // Uses natural String order, so uppercase letters sort before lowercase ones.
        Collections.sort(items);
        notifyDataSetChanged();
    }

    public void setShowDeleteIcon(boolean flag) {
        this.showDeleteIcon = flag;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public class TagViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView label;
        private final ImageView deleteIcon;

        public TagViewHolder(View itemView) {
            super(itemView);
            this.label = itemView.findViewById(R.id.label);
            this.deleteIcon = itemView.findViewById(R.id.delete_button);
            this.deleteIcon.setOnClickListener(this);
            if (removable) {
                this.deleteIcon.setVisibility(View.VISIBLE);
            } else {
                this.deleteIcon.setVisibility(View.GONE);
            }

            // showDeleteIcon is read only here, so holders created before setShowDeleteIcon keep
            // their earlier icon visibility.
            if(showDeleteIcon) {
                this.deleteIcon.setVisibility(View.VISIBLE);
                if (1 == theme) {
                    this.deleteIcon.setImageResource(R.drawable.ic_clear_tag);
                } else {
                    this.deleteIcon.setImageResource(R.drawable.ic_clear_tag_light);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (removable) {
                int position = getAdapterPosition();
                // NO_POSITION means the row is no longer in the adapter, and nothing is removed in
                // that case.
                if (items.size() >= position && RecyclerView.NO_POSITION != position) {
                    listener.onItemRemoved(items.get(position));
                    items.remove(position);
                    notifyItemRemoved(position);
                }
                // This is checked after every tap in removable mode, so onAllItemsRemoved fires
                // whenever that tap leaves the list empty.
                if (items.isEmpty()) {
                    listener.onAllItemsRemoved();
                }
            } else {
                if (showDeleteIcon) {
                    int position = getAdapterPosition();
                    if (items.size() >= position && RecyclerView.NO_POSITION != position) {
                        listener.onItemRemoved(items.get(position));
                        items.remove(position);
                        notifyItemRemoved(position);
                    }
                }
            }
        }
    }

    public interface TagListListener {
        void onItemRemoved(String item);
        void onAllItemsRemoved();
    }
}
