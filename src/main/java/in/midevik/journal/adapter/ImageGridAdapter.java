/*
 * Keeps an ordered list of image file paths for a grid. A trailing "Add more" entry stands for the
 * add button, and the list holds at most 25 images. addPaths appends images and restores that
 * entry. The delete button removes an image and its file after a confirmation dialog. Tapping an
 * image hands the list to LApplication and opens ActivityViewImage at that position. Events go to
 * the ImageGridListener, and the public flags viewingImage and imagesChanged are set here for the
 * owner to read. A touch-down on a holder starts a drag through the ItemTouchHelper passed to
 * setItemTouchHelper.
 */
package in.midevik.journal.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import in.midevik.journal.R;
import in.midevik.journal.ui.addentry.ActivityViewImage;
import in.midevik.journal.util.LApplication;

import java.io.File;
import java.util.ArrayList;

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ImageViewHolder> {

    public boolean viewingImage;
    public boolean imagesChanged;
    private ArrayList<String> imagePaths = new ArrayList<>();
    private final ImageGridListener listener;
    private final LayoutInflater inflater;
    private final Context context;
    private androidx.recyclerview.widget.ItemTouchHelper itemTouchHelper;

    public ImageGridAdapter(Context context, ImageGridListener listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Mode 1 (light) uses the light item layout, and any other value uses the dark one.
        if (1 == LApplication.getLightDark()) {
            return new ImageViewHolder(inflater.inflate(R.layout.grid_item_image_light, parent, false));
        } else {
            return new ImageViewHolder(inflater.inflate(R.layout.grid_item_image, parent, false));
        }
    }

    /**
     * Returns the live list, not a copy, including the trailing "Add more" entry when there is
     * one.
     */
    public ArrayList<String> getPaths() {
        return this.imagePaths;
    }

    public void setItemTouchHelper(androidx.recyclerview.widget.ItemTouchHelper touchHelper) {
        this.itemTouchHelper = touchHelper;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        // The trailing "Add more" entry is a placeholder shown as the add button
        if (position == imagePaths.size() - 1 && imagePaths.get(position).equals("Add more")) {
            holder.addButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.GONE);
        } else {
            holder.addButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            // Glide loads the path asynchronously and center-crops it to fill the cell.
            Glide.with(context).load(imagePaths.get(position)).centerCrop().into(holder.imageView);
        }
    }

    public void addPaths(ArrayList<String> imagePaths) {
        // On an empty list, get(-1) throws and the exception is ignored, so the first call starts
        // from an empty list.
        try {
            if (this.imagePaths.get(this.imagePaths.size() - 1).equals("Add more")) {
                this.imagePaths.remove(this.imagePaths.size() - 1);
            }
        } catch (Exception e) {
        }
        // For example, take 23 images plus "Add more" and 5 new paths. The entry is dropped, two
        // paths bring the list to 25, and the third calls onLimitReached and skips the rest. With
        // 25 entries, no "Add more" is appended.
        for (String path : imagePaths) {
            if (this.imagePaths.size() >= 25) {
                listener.onLimitReached();
                break;
            }
            this.imagePaths.add(path);
        }
        if (this.imagePaths.size() < 25) {
            this.imagePaths.add("Add more");
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (imagePaths.size() > 0) {
            return imagePaths.size();
        } else {
            return 0;
        }
    }

    class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnTouchListener {

        private final ImageView imageView;
        private final ImageView deleteButton;
        private final ImageView addButton;

        ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            addButton = itemView.findViewById(R.id.add_button);
            deleteButton = itemView.findViewById(R.id.delete_button);
            imageView.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            addButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (R.id.delete_button == v.getId()) {
                androidx.appcompat.app.AlertDialog.Builder builder;
                if (1 == LApplication.getLightDark()) {
                    builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AlertDialogLight);
                } else {
                    builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AlertDialogDark);
                }
                builder.setMessage(context.getString(R.string.delete_image_tooltip));
                builder.setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is read at confirm time, not when the dialog opened, so it
                        // reflects moves made in between; an image already removed has none.
                        if (RecyclerView.NO_POSITION == getAdapterPosition()) return;
                        // The delete button is hidden on the "Add more" row, so this path is
                        // always a real image.
                        String imagePath = imagePaths.get(getAdapterPosition());
                        imagePaths.remove(getAdapterPosition());
                        listener.onImageRemoved();
                        imagesChanged = true;
                        // A failure to delete the file is ignored; by this point the entry is
                        // already gone from the list.
                        try {
                            new File(imagePath).delete();
                        } catch (Exception e) {
                        }
                        // Only the "Add more" placeholder is left
                        if (1 == imagePaths.size()) {
                            imagePaths.remove(0);
                            // The placeholder went from position 1, after the only image.
                            notifyItemRemoved(1);
                            listener.onListEmptied();
                        }
                        notifyItemRemoved(getAdapterPosition());
                        // A full list of 25 images has no "Add more" entry. After one delete it
                        // holds 24, so the entry is added back as the 25th row.
                        if (24 == imagePaths.size() && !imagePaths.get(imagePaths.size() - 1).equals("Add more")) {
                            imagePaths.add("Add more");
                            notifyItemInserted(imagePaths.size() - 1);
                        }
                    }
                });
                builder.setNegativeButton(context.getString(R.string.cancel), null);
                builder.show();

            } else if (R.id.imageView == v.getId()) {
                // The viewer receives the adapter's own list, including the trailing "Add more"
                // entry.
                LApplication.setHistoryList(imagePaths);
                viewingImage = true;
                Intent intent = new Intent(context, ActivityViewImage.class);
                intent.putExtra("position", getAdapterPosition());
                context.startActivity(intent);
            }

            else if (R.id.add_button == v.getId()) {
                listener.onAddClick();
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Requires setItemTouchHelper to have been called first.
                    itemTouchHelper.startDrag(this);
                    break;
                case MotionEvent.ACTION_UP:
                    v.performClick();
                    break;
            }
            // Returning false leaves the event unconsumed, so the view still gets its normal touch
            // handling.
            return false;
        }
    }

    /**
     * Implemented by the grid's owner. It is called when the list goes empty, when the add button
     * is tapped, after each removal, and when addPaths reaches the 25-image cap.
     */
    public interface ImageGridListener {
        void onListEmptied();
        void onAddClick();
        void onImageRemoved();
        void onLimitReached();
    }
}
