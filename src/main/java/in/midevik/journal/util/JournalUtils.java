/*
 * Static helpers for converting HTML, formatting times and dates, building ad requests,
 * highlighting search matches, copying entries to the clipboard, and exporting entries. Date and
 * time formatting reads string arrays from resources and, for times, the "rail_time" preference.
 * Both export methods create a directory under the external storage root and pick an unused file
 * name by appending _1, _2 and so on. Text export is then written directly and reported with
 * callback.onExported(path, 0). PDF export passes the target file, a list of EntryPreview and the
 * callback to PdfExportTask. Month values follow Calendar's zero-based numbering everywhere except
 * formatEntryTimestamp, which prints the number it is given.
 */
package in.midevik.journal.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import in.midevik.journal.R;
import in.midevik.journal.d.ExportCallback;
import in.midevik.journal.g.NotesDatabase;
import in.midevik.journal.e.EntryPreview;
import in.midevik.journal.e.EntryRecord;
import in.midevik.journal.tasks.PdfExportTask;

public class JournalUtils {

    public static Spanned htmlToSpanned(String html, Html.TagHandler handler) {
        // From API 24 the mode-taking overload is used with legacy mode; older releases use the
        // two-argument form. Both paths pass a null image getter and the caller's tag handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, null, handler);
        } else {
            return Html.fromHtml(html, null, handler);
        }
    }

    public static AdRequest buildAdRequest(boolean isForChildren, String maxAdContentRating) {
        Bundle extras = new Bundle();
        // The content-rating cap travels as an AdMob network extra. A second extras bundle from
        // LApplication.getAdsBundle() is added for the same adapter further down.
        extras.putString("max_ad_content_rating", maxAdContentRating);

        AdRequest.Builder builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).
                tagForChildDirectedTreatment(isForChildren);

        // Every id listed in TestDeviceIds.testDeviceIds is registered as a test device on this
        // request.
        for (String deviceId : TestDeviceIds.testDeviceIds) {
            builder.addTestDevice(deviceId);
        }
        builder.addNetworkExtrasBundle(AdMobAdapter.class, LApplication.getAdsBundle());
        return builder.build();
    }

    public static CharSequence trimTrailingWhitespace(CharSequence source) {
        // Null becomes an empty string, so callers always get a non-null result.
        if (source == null)
            return "";
        int i = source.length();
        // loop back to the first non-whitespace character
        while (--i >= 0 && Character.isWhitespace(source.charAt(i))) {
        }
        // Only trailing whitespace is removed. For "ab \n", i stops at 1, giving subSequence(0, 2)
        // = "ab". An all-whitespace input ends with i = -1, which yields an empty sequence.
        return source.subSequence(0, i + 1);
    }

    public static String formatTime(int hour, int minute) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(LApplication.getAppContext());
        boolean railTime = sharedPref.getBoolean("rail_time", false);
        String timeAMPM = " PM";
        // Maps a 0–23 hour to a 12-hour clock: 0 gives 12 AM, 9 gives 9 AM, 12 gives 12 PM and 15
        // gives 15 % 12 = 3 PM.
        int hour12 = 12;
        if (hour >= 1) {
            if (hour >= 12) {
                if (hour != 12) {
                    hour12 = hour % 12;
                }
            } else {
                hour12 = hour;
                timeAMPM = " AM";
            }
        } else {
            timeAMPM = " AM";
        }
        String mm = Integer.toString(minute);
        String hh = Integer.toString(hour12);
        // Minutes are padded to two digits in both styles, so minute 5 prints as "05".
        if (minute < 10) mm = "0" + mm;
        // In 24-hour mode the raw hour is zero-padded and no suffix is added, so hour 7 and minute
        // 5 give "07:05". The 12-hour hour is not padded, giving "7:05 AM".
        if (railTime) {
            String hour2Digit = "" + hour;
            if (hour < 10) hour2Digit = "0" + hour;
            return hour2Digit + ":" + mm;
        }
        return hh + ":" + mm + timeAMPM;
    }

    public static String getMonthName(Context context, int month) {
        String[] monthsArray = context.getResources().getStringArray(2130903043);
        // month is used directly as an array index, so a value outside the array's bounds throws
        // ArrayIndexOutOfBoundsException.
        return monthsArray[month];
    }

    public static String formatRelativeDate(Context context, int year, int month, int day) {
        // month is compared with Calendar.MONTH below, so it must be zero-based.
        String monthName = getMonthLabel(context, month);
        Calendar cal = Calendar.getInstance();
        int yearNow = cal.get(Calendar.YEAR);
        int monthNow = cal.get(Calendar.MONTH);
        int dayNow = cal.get(Calendar.DAY_OF_MONTH);
        boolean isToday = (year == yearNow && month == monthNow && day == dayNow);
        if (isToday) {
            return context.getString(R.string.today);
        }
        // Calendar rolls month and year over, so adding one day on the last day of a month lands
        // on the first day of the next month.
        cal.add(Calendar.DATE, +1);
        int yearTomorrow = cal.get(Calendar.YEAR);
        int monthTomorrow = cal.get(Calendar.MONTH);
        int dayTomorrow = cal.get(Calendar.DAY_OF_MONTH);
        boolean isTomorrow = (year == yearTomorrow && month == monthTomorrow && day == dayTomorrow);
        if (isTomorrow) {
            return context.getString(R.string.tomorrow);
        }
        // Going back two days from tomorrow reaches yesterday. On the first of a month this gives
        // the previous month's last day.
        cal.add(Calendar.DATE, -2);
        int yearYesterday = cal.get(Calendar.YEAR);
        int monthYesterday = cal.get(Calendar.MONTH);
        int dayYesterday = cal.get(Calendar.DAY_OF_MONTH);
        boolean isYesterday = (year == yearYesterday && month == monthYesterday && day == dayYesterday);
        if (isYesterday) {
            return context.getString(R.string.yesterday);
        }
        // Other dates use an unpadded day, so day 5 gives "5 " followed by the month label and
        // year.
        return day + " " + monthName + " " + year;
    }

    /**
     * Builds a file-name stamp of the form dd-MM-year_hh-mm plus am or pm, with month printed as
     * passed. For example, day 3, month 7, hour 0 and minute 5 give "03-07-<year>_12-05am", and
     * hour 13 gives "01" with "pm".
     */
    public static String formatEntryTimestamp(Context context, int year, int month, int day, int hour, int minute) {
        String daySS = "" + day;
        String hh = "";
        String timeAMPM = "pm";
        if (hour >= 1) {
            if (hour >= 12) {
                timeAMPM = "pm";
                if (hour != 12) {
                    hour %= 12;
                }
            } else {
                timeAMPM = "am";
            }
        } else {
            hour = 12;
            timeAMPM = "am";
        }
        hh = Integer.toString(hour);
        String mm = Integer.toString(minute);
        String monthS = Integer.toString(month);
        if (minute < 10) mm = "0" + mm;
        if (hour < 10) hh = "0" + hh;
        if (day < 10) daySS = "0" + daySS;
        if (month < 10) monthS = "0" + monthS;
        return daySS + "-" + monthS + "-" + year + "_" + hh + "-" + mm + timeAMPM;
    }

    public static String getWeekdayForMillis(Context ctx, long milliSeconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milliSeconds);
        // DAY_OF_WEEK runs from 1 to 7, with Sunday as 1; getWeekdayName shifts it to a zero-based
        // index.
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        return getWeekdayName(ctx, dow);
    }

    public static String formatMonthYear(Date date) {
        // The locale is fixed to English, so the month name is English whatever the device
        // language; the result looks like "March" plus a four-digit year.
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
        String dateString = formatter.format(new Date(date.getTime()));
        return dateString;
    }

    public static void copyEntryToClipboard(int entryId, NotesDatabase db) {
        // The copied text comes from db.getEntryText. The toast only appears when the clipboard
        // service was obtained.
        String entryText = db.getEntryText(entryId);
        ClipboardManager clipboard = (ClipboardManager) LApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Journal", entryText);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            ToastHelper.showToast(LApplication.getAppContext().getString(R.string.copied));
        }
    }

    /**
     * The content Uri through which a viewer app may read an exported file (the manifest's
     * FileProvider; the intent must also grant read permission).
     */
    public static Uri exportUri(Context context, File file) {
        return FileProvider.getUriForFile(context, "in.midevik.journal.fileprovider", file);
    }

    /**
     * exportFileType 0 writes a text file and 1 hands off to PdfExportTask. Any other value does
     * nothing, and the callback is never called.
     */
    public static void exportEntry(Context context, EntryRecord entryLite, int exportFileType, ExportCallback callback) {
        File dataDir = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(2131624207));
        if (!dataDir.exists()) dataDir.mkdirs();
        String app_prefix = context.getString(2131624305);
        // Entry months are zero-based (getMonthName below indexes with entryLite.month directly).
        // Adding 1 makes the file name show 1 to 12.
        String dateTime = JournalUtils.formatEntryTimestamp(context, entryLite.year, entryLite.month + 1, entryLite.date, entryLite.hour, entryLite.minute);
        // The header joins time, weekday and date, for example "3:05 PM, " then the weekday, ", 3
        // ", the month label and the year.
        String headerStr = JournalUtils.formatTime(entryLite.hour, entryLite.minute) + ", " +
                JournalUtils.getWeekdayForMillis(context, entryLite.dateTime) + ", " +
                entryLite.date + " " + JournalUtils.getMonthName(context, entryLite.month) + " " + entryLite.year;
        switch (exportFileType) {
            case 0:
                // Version 2 writes the optional title and then the plain text. Every other
                // version writes the description as stored.
                String textNote = headerStr + "\n\n" + (2 == entryLite.dbVersion ? (JournalUtils.isNonEmpty(entryLite.title) ? entryLite.title + "\n\n" : "")
                        + entryLite.plainDescription : entryLite.description);
                String fileNameT = app_prefix + "_" + dateTime + ".txt";
                File fileTarget = new File(dataDir.getPath(), fileNameT);
                // The bare name is tried first, then _1, _2 and so on. If the bare name and _1
                // already exist, the file becomes …_2.txt.
                int i = 1;
                while (fileTarget.exists() == true) {
                    fileTarget = new File(dataDir.getPath(), app_prefix + "_" + dateTime + "_" + i + ".txt");
                    i++;
                }
                // On IOException a toast is shown and the callback is not invoked. The stream is
                // closed in every case.
                try (FileOutputStream fos = new FileOutputStream(fileTarget)) {
                    // getBytes() encodes with the platform's default charset.
                    fos.write(textNote.getBytes());
                    fos.close();
                    callback.onExported(fileTarget.getPath(), 0);
                } catch (IOException e) {
                    styled.toast.lib.ToastHelper.makeAlert(context, context.getString(R.string.error_note_text), Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                String fileNameP = app_prefix + "_" + dateTime + ".pdf";
                File filePdfTarget = new File(dataDir.getPath(), fileNameP);
                int n = 1;
                while (filePdfTarget.exists() == true) {
                    filePdfTarget = new File(dataDir.getPath(), app_prefix + "_" + dateTime + "_" + n + ".pdf");
                    n++;
                }
                // A single entry is wrapped in a one-element list so PdfExportTask handles single
                // and bulk exports the same way. Writing the file and calling the callback are
                // left to that task.
                ArrayList<EntryPreview> currentEntryList = new ArrayList<EntryPreview>();
                currentEntryList.add(new EntryPreview(entryLite.description, headerStr, entryLite.title, entryLite.plainDescription, entryLite.images, entryLite.dbVersion));
                new PdfExportTask(context, filePdfTarget, currentEntryList, callback).execute();
                break;
        }
    }

    public static void exportEntries(Context context, ArrayList<EntryPreview> currentEntryList, int exportFileType, ExportCallback callback) {
        File dataDir = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(2131624207));
        if (!dataDir.exists()) dataDir.mkdirs();
        // Bulk exports always use this fixed base name, so repeated exports go to
        // Journal_Entries_1, Journal_Entries_2 and so on.
        String app_prefix = "Journal_Entries";
        switch (exportFileType) {
            case 0:
                String fileNameT = app_prefix + ".txt";
                File fileTarget = new File(dataDir.getPath(), fileNameT);
                int i = 1;
                while (fileTarget.exists() == true) {
                    fileTarget = new File(dataDir.getPath(), app_prefix + "_" + i + ".txt");
                    i++;
                }
                try (FileOutputStream fos = new FileOutputStream(fileTarget)) {
                    // The file begins with a single newline before the first entry.
                    fos.write("\n".getBytes());
                    fos.flush();

                    // i is reused here as the loop index once the name search no longer needs it.
                    // Version 2 entries print an optional title and then the plain text; other
                    // versions print the stored description.
                    for (i = 0; i < currentEntryList.size(); i++) {
                        EntryPreview preview = currentEntryList.get(i);
                        String title = "";
                        String textNote = "";
                        if (2 == preview.getDbVersion()) {
                            title = (JournalUtils.isNonEmpty(preview.getTitle()) ? preview.getTitle() + "\n\n" : "");
                            textNote = title + "" + preview.getPlainDescription();
                        } else {
                            textNote = preview.getDescription();
                        }
                        String dateTimeWeekdayLocationText = preview.getHeader() + "\n" + textNote + "\n\n";
                        String separatorString = "______________________________________________________________________________\n\n\n";

                        // Each entry is written as header, newline, text and a blank line,
                        // followed by a separator rule and two blank lines. The stream is flushed
                        // after every entry.
                        fos.write((dateTimeWeekdayLocationText + "" + separatorString).getBytes());
                        fos.flush();
                    }
                    fos.close();
                    // The callback runs once, after all entries are written. On IOException the
                    // alert toast is shown instead and the callback is skipped.
                    callback.onExported(fileTarget.getPath(), 0);
                } catch (IOException e) {
                    styled.toast.lib.ToastHelper.makeAlert(context, context.getString(R.string.error_note_text), Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                String fileNameP = app_prefix + ".pdf";
                File filePdfTarget = new File(dataDir.getPath(), fileNameP);
                int n = 1;
                while (filePdfTarget.exists() == true) {
                    filePdfTarget = new File(dataDir.getPath(), app_prefix + "_" + n + ".pdf");
                    n++;
                }
                // For PDF, the caller's list is passed to PdfExportTask as is, with the same
                // callback.
                new PdfExportTask(context, filePdfTarget, currentEntryList, callback).execute();
                break;
        }
    }

    public static void highlightMatches(String matchText, String fullText, Spannable span) {
        // An empty matchText is skipped; with length 0 the next indexOf would return the same
        // position and the loop would never advance.
        if (matchText.length() > 0) {
            String lowerText = fullText.toLowerCase();
            int matchLength = matchText.length();
            int startSearchAt;
            // The match is case-insensitive because both strings are lowercased. Positions found
            // in lowerText are applied to the span as indices into the original text.
            startSearchAt = lowerText.indexOf(matchText.toLowerCase());
            while (startSearchAt >= 0 && startSearchAt < fullText.length()) {
                // A span exception, for example when lowercasing changed the string length so the
                // match runs past the text's end, ends the search: later matches lie further on.
                try {
                    span.setSpan(new BackgroundColorSpan(Color.parseColor("#ffb011")), startSearchAt, startSearchAt +
                            matchLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    // The search resumes after the end of the previous match, so matches never
                    // overlap: "aa" in "aaa" marks only index 0.
                    startSearchAt = lowerText.indexOf(matchText.toLowerCase(), startSearchAt + matchLength);
                } catch (Exception e) {
                    break;
                }
            }
        }
    }

    public static boolean isGreaterOrEqual(int lastUtcTimeSinceStart, long backupDbInHours) {
        // The int is widened to long, and equal values count as true.
        return (lastUtcTimeSinceStart >= backupDbInHours);
    }

    public static boolean isNonEmpty(String value) {
        // Null and "" give false; a whitespace-only string counts as non-empty.
        return value != null && !value.isEmpty();
    }

    public static String getMonthLabel(Context context, int month) {
        String[] monthsArray = context.getResources().getStringArray(2130903043);
        // Performs the same array lookup as getMonthName; formatRelativeDate calls this one.
        return monthsArray[month];
    }

    public static String getWeekdayName(Context context, int dow) {
        String[] weekdaysArray = context.getResources().getStringArray(2130903040);
        // dow is a Calendar DAY_OF_WEEK value from 1 to 7, mapped to indices 0 to 6. A dow of 0
        // would index -1 and throw.
        return weekdaysArray[dow - 1];
    }
}
