/*
 * Shows image paths as center-cropped thumbnails loaded by Glide. addImages appends paths and
 * clearImages empties the list. Tapping a thumbnail hands the whole path list to
 * LApplication.setHistoryList and opens ActivityViewImage with the tapped index.
 */
package in.midevik.journal.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import in.midevik.journal.R;
import in.midevik.journal.ui.addentry.ActivityViewImage;
import in.midevik.journal.util.LApplication;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter {

    private final Context context;
    private ArrayList<String> imagePaths = new ArrayList<>();
    private final LayoutInflater inflater;
    /**
     * Static, so one flag is shared by all instances; a tap sets it to true, and nothing here sets
     * it back to false.
     */
    public static boolean imageOpened;

    public ImageAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView imageView;

        ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.img_item);
            imageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (R.id.img_item == view.getId()) {
                // The full list is stored before the activity starts, and the extra carries only
                // the index into it.
                LApplication.setHistoryList(imagePaths);
                imageOpened = true;
                Intent intent = new Intent(context, ActivityViewImage.class);
                intent.putExtra("position", getAdapterPosition());
                context.startActivity(intent);
            }
        }
    }

    public ImageViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_image, parent, false);
        return new ImageViewHolder(itemView);
    }

    /**
     * Any exception from clearing or notifying is caught and ignored.
     */
    public void clearImages() {
        try {
            imagePaths.clear();
            notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    public void bindViewHolder(ImageViewHolder holder, int position) {
        Glide.with(context)
            .load(imagePaths.get(position)).centerCrop()
            .into(holder.imageView);
    }

    /**
     * Appends rather than replaces, so duplicates are kept and showing a new set needs clearImages
     * first.
     */
    public void addImages(ArrayList<String> photoPaths) {
        imagePaths.addAll(photoPaths);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (imagePaths.size() > 0) {
            return imagePaths.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindViewHolder((ImageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
