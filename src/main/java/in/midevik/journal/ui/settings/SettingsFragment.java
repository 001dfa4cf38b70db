/*
 * Builds the settings screen from a preference XML resource and handles clicks on its entries in
 * one switch keyed by preference key. Backup, import and export first check a storage permission
 * and, if it is not held, request it with code 101, 102 or 104. The host ActivitySettings forwards
 * the result to onRequestPermissionsResult, which resumes the same action. The host's onPause
 * reads the public awaitingPermission flag to hold back the lock request while a prompt or another
 * app screen is in front. The night-mode window is set through two chained time pickers that save
 * start and end to preferences.
 */
package in.midevik.journal.ui.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import in.midevik.journal.g.NotesDatabase;
import in.midevik.journal.tasks.BackupTask;
import in.midevik.journal.ui.lock.ActivityLockOptions;
import in.midevik.journal.util.JournalUtils;
import in.midevik.journal.util.LApplication;
import in.midevik.journal.util.RemoteConfigManager;

import styled.toast.lib.ToastHelper;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    // Set while another screen or a permission request is in front, so pausing does not request the lock
    public boolean awaitingPermission;
    /**
     * Opened in onCreate; it supplies the entry count that enables export and the previews that
     * get exported.
     */
    NotesDatabase journalStore;
    /**
     * fromHour through tillMinute mirror the saved night-mode window. updateNightModeSummary
     * reloads them, and the time pickers open at these values and compare against them.
     */
    private int fromHour;
    private int fromMinute;
    private SharedPreferences prefs;
    /**
     * Starts fetching in onActivityCreated; it supplies the feedback address, the address in the
     * about dialog and the share link.
     */
    private RemoteConfigManager appInfo;
    private int tillHour;
    private int tillMinute;

    /**
     * Holds the format picked before a permission request, so that a grant under code 104 exports
     * in that same format.
     */
    private int exportFormat;

    /**
     * Exports at once when write permission is held; otherwise it requests the permission and
     * leaves the export to onRequestPermissionsResult. The host activity is passed as the
     * ExportCallback, so a finished export shows its snackbar.
     */
    private void exportWithPermission(int format) {
        exportFormat = format;
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            awaitingPermission = true;
            ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 104);
        } else {
            JournalUtils.exportEntries(getActivity(), journalStore.getEntryPreviews(), exportFormat, (ActivitySettings) getActivity());
        }
    }

    private void updateSaveAllState() {
        // Export is offered only when the store holds at least one entry.
        if (journalStore.countEntries() > 0) {
            findPreference("save_all").setEnabled(true);
        } else {
            findPreference("save_all").setEnabled(false);
        }
    }

    private void updateClearTagState() {
        if (LApplication.getTagHistory().size() > 0) {
            findPreference("clear_tag_suggestion").setEnabled(true);
        } else {
            findPreference("clear_tag_suggestion").setEnabled(false);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateNightModeDurationState() {
        // The window can be edited only while automatic night mode is switched on.
        if (prefs.getBoolean("auto_night_mode", false)) {
            findPreference("auto_night_mode_duration").setEnabled(true);
        } else {
            findPreference("auto_night_mode_duration").setEnabled(false);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateNightModeSummary() {
        // With nothing saved, the defaults give a window from 21:00 to 8:00. The summary then
        // reads the start label, the start time, the joining label and the end time, with each
        // time formatted by JournalUtils.formatTime.
        fromHour = LApplication.getPrefInt("auto_night_mode_from_hour", 21);
        fromMinute = LApplication.getPrefInt("auto_night_mode_from_min", 0);

        tillHour = LApplication.getPrefInt("auto_night_mode_till_hour", 8);
        tillMinute = LApplication.getPrefInt("auto_night_mode_till_min", 0);

        findPreference("auto_night_mode_duration")
                .setSummary(getString(2131624306)
                        + " " + JournalUtils.formatTime(fromHour, fromMinute)
                        + " " + getString(2131624308)
                        + " " + JournalUtils.formatTime(tillHour, tillMinute));
    }

    // Currently does nothing.
    private void refreshLayout() {
    }

    private void runLocalBackup() {
        new BackupTask(getActivity()).execute();
    }

    private void openFilePicker() {
        // Setting the flag keeps the pause caused by opening ActivityFilePicker from requesting
        // the lock.
        awaitingPermission = true;
        startActivity(new Intent(getActivity(), ActivityFilePicker.class));
    }

    /**
     * Import needs read permission, requested under code 102, while backup below needs write
     * permission under code 101.
     */
    public void onImportRequested() {
        Activity activity = getActivity();
        if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            awaitingPermission = true;
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 102);
        } else {
            openFilePicker();
        }
    }

    public void onBackupRequested() {
        Activity activity = getActivity();
        if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            awaitingPermission = true;
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 101);
        } else {
            runLocalBackup();
        }

    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        appInfo = new RemoteConfigManager(getActivity());
        appInfo.fetchConfig();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        journalStore = new NotesDatabase(getActivity(), null);
        // The preference hierarchy must be loaded before any findPreference call below, or those
        // lookups would find nothing.
        addPreferencesFromResource(2131820545);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        findPreference("lock").setOnPreferenceClickListener(this);
        findPreference("local_backup").setOnPreferenceClickListener(this);

        findPreference("save_all").setOnPreferenceClickListener(this);
        findPreference("auto_night_mode").setOnPreferenceClickListener(this);
        findPreference("auto_night_mode_duration").setOnPreferenceClickListener(this);
        findPreference("feedback").setOnPreferenceClickListener(this);
        findPreference("rate").setOnPreferenceClickListener(this);
        findPreference("tell_friends").setOnPreferenceClickListener(this);
        findPreference("about").setOnPreferenceClickListener(this);
        findPreference("rail_time").setOnPreferenceClickListener(this);
        findPreference("hide_ui").setOnPreferenceClickListener(this);
        findPreference("clear_tag_suggestion").setOnPreferenceClickListener(this);

        // Sets the initial enabled states and the summary; the summary call also loads the from
        // and till fields that the duration picker opens with.
        updateNightModeDurationState();
        refreshLayout();
        updateNightModeSummary();
        updateSaveAllState();
        updateClearTagState();
    }

    /**
     * Cases that return handle the click themselves, while feedback, the rate fallback and lock
     * only set intent and break to the shared startActivity at the end. Every path reports the
     * click as handled.
     */
    public boolean onPreferenceClick(final Preference preference) {
        Intent intent;

        switch (preference.getKey()) {
            case "local_backup": {
                AlertDialog.Builder builder;
                // The dialog style comes from the host's theme field, so this cast requires the
                // fragment to sit in an ActivitySettings.
                if (1 == ((ActivitySettings) getActivity()).theme) {
                    builder = new AlertDialog.Builder(getActivity(), 2131689475);
                } else {
                    builder = new AlertDialog.Builder(getActivity(), 2131689474);
                }

                // Item 0 starts a backup and item 1 an import, each after its own permission
                // check.
                builder.setItems(getActivity()
                        .getResources().getStringArray(2130903041), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                onBackupRequested();
                                break;
                            case 1:
                                onImportRequested();
                                break;
                            default:
                        }
                    }
                });
                builder.show();
                return true;
            }
            case "save_all": {
                AlertDialog.Builder builder;
                if (1 == ((ActivitySettings) getActivity()).theme) {
                    builder = new AlertDialog.Builder(getActivity(), 2131689475);
                } else {
                    builder = new AlertDialog.Builder(getActivity(), 2131689474);
                }

                // The index picked is passed as the export format: 0 gives text and any other
                // value PDF, as in ActivitySettings.onExported.
                builder.setItems(getActivity().getResources().getStringArray(2130903044), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exportWithPermission(which);
                    }

                });
                builder.show();
                return true;
            }

            case "auto_night_mode":
                // Reads the stored value after the click to enable or disable the duration entry,
                // and shows a notice when the value is on.
                updateNightModeDurationState();

                if (prefs.getBoolean("auto_night_mode", false)) {
                    ToastHelper.makeInfo(
                            getActivity(),
                            getString(2131624170),
                            Toast.LENGTH_LONG).show();
                }

                return true;

            case "auto_night_mode_duration":
                // The start picker opens at the saved start time, in 24-hour mode when the
                // rail_time preference is set, and its listener then chains to the end picker.
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new FromTimeListener(),
                        fromHour,
                        fromMinute,
                        prefs.getBoolean("rail_time", false));
                timePickerDialog.setTitle(getString(2131624314));
                timePickerDialog.show(getFragmentManager(), "TimePickerDialog");
                return true;

            case "feedback":
                // Wraps a mailto intent in a chooser; the address comes from remote config and the
                // subject is built from two strings around the version text.
                intent = Intent.createChooser(new Intent("android.intent.action.SENDTO",
                        Uri.fromParts("mailto", appInfo.getEmailId(), null))
                        .putExtra("android.intent.extra.SUBJECT",
                                getString(2131623987) + " (v2.0.0) - " + getString(2131624064)), "");
                break;

            case "rate":
                // Falls back to the web store page when no market app is installed
                try {
                    startActivity(new Intent("android.intent.action.VIEW",
                            Uri.parse("market://details?id=com.sampleapps.private.journal.lock.diary.notes.secret.journal")));
                    return true;
                } catch (ActivityNotFoundException e) {
                    // Reached only when no activity handles the market URI; the web intent is then
                    // started after the switch.
                    intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.sampleapps.private.journal.lock.diary.notes.secret.journal"));
                }
                break;

            case "rail_time":
                // Marks that screens need recreating and rebuilds the summary so its times follow
                // the new format.
                LApplication.saveBoolean("recreate_needed", true);
                refreshLayout();
                updateNightModeSummary();
                return true;

            case "lock":
                // Opening the lock options screen is treated like a pending prompt, so the pause
                // that follows does not request the lock.
                awaitingPermission = true;
                intent = new Intent(getActivity(), ActivityLockOptions.class);
                break;

            case "hide_ui":
                ToastHelper.makeInfo(getActivity(), getString(2131624170), Toast.LENGTH_LONG).show();
                return true;

            case "clear_tag_suggestion":
                // After clearing, the toast confirms it and the entry's state is recomputed from
                // the history size.
                LApplication.clearTagHistory();
                in.midevik.journal.util.ToastHelper.showToast(getString(2131624025));
                updateClearTagState();
                return true;

            case "about": {
                final Activity activity = this.getActivity();
                AlertDialog.Builder builder;

                LayoutInflater inflater;
                int layoutId;

                // Picks the dialog style and one of two about layouts from the light or dark
                // setting; both layouts must contain the two text views looked up below.
                if (1 == LApplication.getLightDark()) {
                    builder = new AlertDialog.Builder(activity, 2131689475);
                    inflater = LayoutInflater.from(activity);
                    layoutId = 2131492926;
                } else {
                    builder = new AlertDialog.Builder(activity, 2131689474);
                    inflater = LayoutInflater.from(activity);
                    layoutId = 2131492927;
                }

                View aboutView = inflater.inflate(layoutId, null);
                builder.setView(aboutView);

                TextView versionLabel = aboutView.findViewById(2131296618);
                versionLabel.setText("Private Journal (v2.0.0)");

                TextView emailLabel = aboutView.findViewById(2131296619);
                emailLabel.setText(appInfo.getEmailId());

                builder.setPositiveButton(getString(2131624026), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog aboutDialog = builder.create();
                aboutDialog.setCanceledOnTouchOutside(true);
                aboutDialog.show();
                return true;
            }

            case "tell_friends":
                // Any exception while sharing is swallowed, and the click still counts as handled.
                try {
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("text/plain");

                    shareIntent.putExtra("android.intent.extra.SUBJECT", "Private Journal - With Lock");
                    shareIntent.putExtra("android.intent.extra.TEXT", getString(2131624293) + "\n" + appInfo.getAppDownloadLink());
                    startActivity(Intent.createChooser(shareIntent, "choose one"));
                    return true;
                } catch (Exception e) {
                    return true;
                }

            default:
                return true;
        }

        // Reached only from feedback, the rate fallback and lock, each of which has set intent.
        startActivity(intent);

        return true;
    }

    /**
     * Only the first grant result is checked, and an empty array counts as a denial. A grant
     * resumes the action that asked: 101 backs up, 102 opens the file picker and 104 exports in
     * the stored exportFormat. On a denial, 101 and 104 show the same error string and 102 shows
     * its own.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        Activity activity = getActivity();

        switch (requestCode) {
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    runLocalBackup();
                    break;
                }
                ToastHelper.makeError(activity, getString(2131624179), Toast.LENGTH_SHORT).show();
                return;
            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openFilePicker();
                    break;
                }
                ToastHelper.makeError(activity, getString(2131624178), Toast.LENGTH_SHORT).show();
                return;
            case 104:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    JournalUtils.exportEntries(getActivity(), journalStore.getEntryPreviews(), exportFormat, (ActivitySettings) getActivity());
                    return;
                } else {
                    ToastHelper.makeError(activity, getString(2131624179), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    // Stores the start time, then asks for the end time
    private class FromTimeListener implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            // A start equal to the current end is rejected with a notice and nothing is saved. For
            // example, with the end at 8:00, picking 8:00 only shows the notice, while picking
            // 22:30 stores and saves 22:30 and opens the end picker at 8:00.
            if (hourOfDay != tillHour || minute != tillMinute) {
                fromHour = hourOfDay;
                fromMinute = minute;
                TimePickerDialog timeDialog = TimePickerDialog.newInstance(new TillTimeListener(), tillHour, tillMinute, prefs.getBoolean("rail_time", false));
                timeDialog.setTitle(getString(2131624315));
                timeDialog.show(getFragmentManager(), "TimePickerDialog");
                LApplication.saveInt("auto_night_mode_from_hour", fromHour);
                LApplication.saveInt("auto_night_mode_from_min", fromMinute);
                updateNightModeSummary();
                return;
            }

            ToastHelper.makeNotice(getActivity(), getString(2131624193), Toast.LENGTH_SHORT, true).show();
        }
    }

    private class TillTimeListener implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            // The end is checked against the start just chosen, so an end of 22:30 after a start
            // of 22:30 is rejected and the previously saved end stays.
            if (hourOfDay != fromHour || minute != fromMinute) {
                tillHour = hourOfDay;
                tillMinute = minute;
                LApplication.saveInt("auto_night_mode_till_hour", tillHour);
                LApplication.saveInt("auto_night_mode_till_min", tillMinute);
                updateNightModeSummary();
                return;
            }

            ToastHelper.makeNotice(getActivity(), getString(2131624193), Toast.LENGTH_SHORT, true).show();
        }
    }
}
