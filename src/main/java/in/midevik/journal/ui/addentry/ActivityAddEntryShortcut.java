/*
 * Forwards a shortcut launch to the rich-text editor whose theme matches the app's light or dark
 * setting, marked as coming from the shortcut, then finishes so only the editor stays on the
 * stack.
 */
package in.midevik.journal.ui.addentry;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import in.midevik.journal.util.LApplication;

/** * This activity gets invoked when user tries to add entry via shortcut */
public class ActivityAddEntryShortcut extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int light_dark = LApplication.applyTheme(ActivityAddEntryShortcut.this);
        super.onCreate(savedInstanceState);
        Intent intent = null;
        // The value applyTheme returns chooses the editor: 1 opens the light one and any other
        // value opens the dark one.
        if(1==light_dark){
            intent = new Intent(this, ActivityRichText.class);
        }else{
            intent = new Intent(this, ActivityRichTextDark.class);
        }
        intent.putExtra("is_from_shortcut", true);
        startActivity(intent);
        finish();
    }

}
