/*
 * Shows the images in the shared history list full screen in a swipeable pager, starting at the
 * index passed as the "position" extra, with one ImageFragment built per index. It also takes part
 * in the app lock. Leaving the screen sets show_lock, unless the user left by back or up or a page
 * is sharing. On each resume the unlock screen opens when both show_lock and lock_set are on.
 */
package in.midevik.journal.ui.addentry;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import in.midevik.journal.R;
import in.midevik.journal.ui.lock.ActivityUnlock;
import in.midevik.journal.util.ActivityUiUtils;
import in.midevik.journal.util.LApplication;

/** * class to display images in full screen */
public class ActivityViewImage extends AppCompatActivity {

    ViewPagerFixed pager;

    /**
     * Set only by back and up, so onPause can tell a deliberate exit from the app going to the
     * background.
     */
    private boolean exiting;

    @Override
    public void onBackPressed() {
        exiting = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUiUtils.applyHideUi(this);
        setContentView(R.layout.activity_view_image);

        Toolbar toolbar = findViewById(R.id.tool_bar); // Attaching the layout to the toolbar object
        setSupportActionBar(toolbar);                            // Setting toolbar as the ActionBar with setSupportActionBar() call
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        pager = findViewById(R.id.pager1);

        // A missing extra opens the first image.
        int position = getIntent().getIntExtra("position", 0);

        ImagePagerAdapter adapter = new ImagePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        pager.setCurrentItem(position);
        ActivityUiUtils.applyTaskDescription(this);
    }


    /** * setting up Action bar menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_image_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Marked before finish so the onPause that follows does not request the lock.
                exiting = true;
                finish();
                break;
        }
        // Home still goes on to the superclass after finishing; any other item is left to it
        // alone.
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        // Sharing hands control to another app, so ImageFragment.sharing spares the lock the same
        // way exiting does.
        if (!exiting && !ImageFragment.sharing)
            LApplication.saveBoolean("show_lock", true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every return, so a later pause from this screen sets the lock again unless a
        // new share starts.
        ImageFragment.sharing = false;
        if (LApplication.getPrefBoolean("show_lock", false) && LApplication.getPrefBoolean("lock_set", false)) {
            Intent i = new Intent(this, ActivityUnlock.class);
            startActivity(i);
        }
    }

    class ImagePagerAdapter extends FragmentStatePagerAdapter {

        private ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ImageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // For example, three image paths followed by "Add more" give a size of 4 and a count
            // of 3, so no page ever shows that last entry.
            try {
                // the trailing "Add more" entry is not an image
                if (LApplication.getHistoryList().get(LApplication.getHistoryList().size() - 1).equals("Add more"))
                    return LApplication.getHistoryList().size() - 1;
                else
                    return LApplication.getHistoryList().size();
            } catch (Exception e) {
                // An empty list makes get(-1) throw, so the screen closes and the pager gets no
                // pages.
                finish();
            }
            return 0;
        }

    }

}
