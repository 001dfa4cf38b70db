// A small working replacement of the file picker library's screen (no registry serves it), written from the app's calls; not its code.
package com.nbsp.materialfilepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the folders and files of a folder in a ListView built in code. Tapping a folder (or
 * "..") enters it, tapping a file returns RESULT_OK with its absolute path in
 * {@link #RESULT_FILE_PATH}. Back leaves a subfolder, and from the start folder cancels.
 */
public class FilePickerActivity extends Activity {
    public static final String RESULT_FILE_PATH = "result_file_path";
    public static final String ARG_START_PATH = "arg_start_path";
    public static final String ARG_SHOW_HIDDEN = "arg_show_hidden";
    public static final String ARG_TITLE = "arg_title";
    private static final String STATE_CURRENT = "state_current_path";
    private static final String PARENT = "..";

    private File startFolder;
    private File currentFolder;
    private boolean showHidden;
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String start = intent.getStringExtra(ARG_START_PATH);
        startFolder = start != null ? new File(start) : Environment.getExternalStorageDirectory();
        showHidden = intent.getBooleanExtra(ARG_SHOW_HIDDEN, false);
        CharSequence title = intent.getCharSequenceExtra(ARG_TITLE);
        if (title != null) {
            setTitle(title);
        }
        String current = savedInstanceState != null ? savedInstanceState.getString(STATE_CURRENT) : null;
        currentFolder = current != null ? new File(current) : startFolder;

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory()) {
                    showFolder(file);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, file.getAbsolutePath()));
                    finish();
                }
            }
        });
        setContentView(list);
        showFolder(currentFolder);
    }

    private void showFolder(File folder) {
        currentFolder = folder;
        entries.clear();
        List<String> names = new ArrayList<>();
        File parent = folder.getParentFile();
        if (parent != null) {
            entries.add(parent);
            names.add(PARENT);
        }
        File[] files = folder.listFiles();
        List<File> children = files != null ? new ArrayList<>(Arrays.asList(files)) : new ArrayList<File>();
        Collections.sort(children, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (File child : children) {
            if (!showHidden && child.getName().startsWith(".")) {
                continue;
            }
            entries.add(child);
            names.add(child.isDirectory() ? child.getName() + "/" : child.getName());
        }
        adapter.clear();
        adapter.addAll(names);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CURRENT, currentFolder.getAbsolutePath());
    }

    @Override
    public void onBackPressed() {
        File parent = currentFolder.getParentFile();
        if (!currentFolder.equals(startFolder) && parent != null) {
            showFolder(parent);
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }
}
