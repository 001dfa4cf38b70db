/*
 * Shows one full-screen image page. It reads its index from the fragment arguments and loads the
 * path at that index of the shared history list into an ImageView with Glide. It also offers a
 * share menu item. The static sharing flag is raised when sharing starts, so the hosting
 * activity's onPause does not request the lock, and that activity clears the flag again on resume.
 */
package in.midevik.journal.ui.addentry;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import in.midevik.journal.R;
import in.midevik.journal.util.LApplication;

import java.io.File;

/**
 * This class is used to display images in full screen.
 */
@SuppressLint("ValidFragment")
public class ImageFragment extends Fragment {

    /**
     * Set in onCreateView; shareImage sends this file, not its argument.
     */
    private String path;
    public static boolean sharing;

    /**
     * The index goes into the arguments rather than a field, so it is still there when the pager
     * recreates the fragment.
     */
    public static ImageFragment newInstance(int position) {
        ImageFragment f = new ImageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    /**
     * The argument is ignored; the file shared is the path loaded in onCreateView. Any failure,
     * such as no app able to receive it, only shows a toast.
     */
    private void shareImage(String storagePath) {
        try {
            File file = new File(path);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            share.setType("image/jpeg");
            startActivity(share);


        } catch (Exception e) {
            Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.image_view, container, false);

        int position = getArguments().getInt("position");
        final ImageView iv = rootView.findViewById(R.id.img);


        // The index must be within the history list; the host's page count keeps it below any
        // trailing "Add more" entry.
        path = LApplication.getHistoryList().get(position);
        Glide.with(getActivity()).load(path)
                .fitCenter()
                .into(iv);

        // Without this, the share item would never reach onOptionsItemSelected.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.menu_share == item.getItemId()) {
            shareImage("");
            // Set once the share call returns, even when it only showed the error toast; the host
            // pauses after this handler, so its onPause sees the flag.
            sharing = true;
        }

        return super.onOptionsItemSelected(item);

    }


}
