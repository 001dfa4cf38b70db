/*
 * Holds process-wide state for the app. onCreate stores the Application instance and opens one
 * private SharedPreferences file, and most static helpers read or write through those two fields,
 * so they fail if called before onCreate has run. applyTheme or applyAltTheme reads the theme id
 * and light/dark flag from preferences, sets the activity theme and caches both values in static
 * fields. setupToolbar, getThemeId, getLightDark and the lined text views read those cached values
 * later. The other helpers wrap preference reads and writes, cap search and tag history sets at 10
 * and 30 entries, schedule or cancel an exact one-shot broadcast to ReceiverNotifyWrite, and build
 * an ads request extras bundle.
 */
package in.midevik.journal.util;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;

import in.midevik.journal.R;
import in.midevik.journal.service.ReceiverNotifyWrite;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LApplication extends Application {
    
    /**
     * Set in onCreate. getAppContext, resolveColor and loadDrawable dereference it, so calling
     * them before the Application exists throws NullPointerException.
     */
    private static LApplication instance;
    /**
     * Assigned in onCreate and used by every preference getter, setter and history method below.
     */
    private static SharedPreferences prefs;
    /**
     * Cached by applyTheme or applyAltTheme. Both stay 0 until one of those runs, and a lightDark
     * of 1 means light.
     */
    private static int themeId,lightDark;
    /**
     * Holds the list given to setHistoryList by reference. getHistoryList returns that same
     * object, or null if it was never set.
     */
    private static ArrayList<String> historyList;
    /**
     * Public and mutable. getAdsBundle reads it at call time, so a change only affects bundles
     * built afterwards.
     */
    public static ConsentStatus consentStatus = ConsentStatus.PERSONALIZED;

    
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = this.getSharedPreferences("com.midevik.private.journal.lock.diary.notes.secret.journal", Context.MODE_PRIVATE);
        // Installs a VM policy built with no detections or penalties, replacing whatever VM policy
        // was active before.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        MobileAds.initialize(this);
    }
    
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * Expects the activity layout to contain both toolbar_light and toolbar_dark under the same
     * parent. It keeps the one matching the cached lightDark, removes the other, tints the kept
     * one with the theme's primary colour and installs it as the action bar. Call it after
     * applyTheme, because themeId and lightDark come from the cached statics.
     */
    public static Toolbar setupToolbar(AppCompatActivity activity, boolean showBack){
        Toolbar toolbar = null;
        if(1 == lightDark) {
            toolbar = activity.findViewById(R.id.toolbar_light);
            ((ViewGroup)toolbar.getParent()).removeView(activity.findViewById(R.id.toolbar_dark));
        }
        else {
            toolbar = activity.findViewById(R.id.toolbar_dark);
            ((ViewGroup)toolbar.getParent()).removeView(activity.findViewById(R.id.toolbar_light));
        }
        toolbar.setBackgroundColor(ThemeOption.themes.get(themeId).primaryColor);
        activity.setSupportActionBar(toolbar);
        // Only the display flags are set here; nothing in this method responds to the up button.
        if(showBack) {
            activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        return toolbar;
    }
    
    /**
     * Must run before the activity inflates its views, since setTheme only affects views created
     * afterwards. When nothing is stored, the defaults are theme 9 and light mode (1). Returns the
     * light/dark flag it cached.
     */
    public static int applyTheme(AppCompatActivity activity){
        
        themeId = prefs.getInt("theme_id",9);
        lightDark = prefs.getInt("light_dark",1);
        // A lightDark of exactly 1 picks the light style; any other value picks the dark style.
        activity.setTheme((1 == lightDark)?ThemeOption.themes.get(themeId).lightStyle:ThemeOption.themes.get(themeId).darkStyle);
        return lightDark;
    }
    
    /**
     * Same lookup and caching as applyTheme, but picks the alternate light or dark style of the
     * chosen theme.
     */
    public static int applyAltTheme(AppCompatActivity activity){
        
        themeId = prefs.getInt("theme_id",9);
        lightDark = prefs.getInt("light_dark",1);
        activity.setTheme((1 == lightDark)?ThemeOption.themes.get(themeId).lightAltStyle:ThemeOption.themes.get(themeId).darkAltStyle);
        return lightDark;
    }
    
    /**
     * Removes the first n elements in whatever order the set's iterator yields, stopping early if
     * the set runs out. An n of zero or less removes nothing.
     */
    private static void removeOldest(int n, Set<String> set) {
        Iterator<String> i = set.iterator();
        while(i.hasNext() && n > 0) {
            i.next();
            i.remove();
            n--;
        }
    }
    
    public static void setHistoryList(ArrayList<String> list){
        historyList = list;
    }
    
    /**
     * Merges hist into the stored search history while keeping at most 10 entries. hist is first
     * trimmed to 10, which mutates the caller's set, then enough stored entries are dropped to
     * make room for all of hist. Example: 8 stored and 5 new gives left = 8 - (10 - 5) = 3, so 3
     * stored entries go and 5 + 5 = 10 remain. Duplicates shared by the two sets make the result
     * smaller.
     */
    public static void saveSearchHistory(Set<String> hist){
        
        // copy: the set returned by SharedPreferences must not be modified
        Set<String> set = new HashSet<>(getSearchHistory());
        if(hist.size() > 10) {
            removeOldest(hist.size()-10,hist);
        }
        // If hist already holds 10 entries, left equals the stored size and every stored entry is
        // dropped.
        if(set.size()+hist.size() > 10) {
            int left = set.size()-(10-hist.size());
            if(left > 0) {
                removeOldest(left,set);
            }
        }
        set.addAll(hist);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("search_history", set);
        editor.apply();
    }
    
    /**
     * Same merge as saveSearchHistory with a cap of 30. Example: 28 stored and 5 new gives left =
     * 28 - 25 = 3, leaving 25 + 5 = 30.
     */
    public static void saveTagHistory(Set<String> hist){
        
        // copy: the set returned by SharedPreferences must not be modified
        Set<String> set = new HashSet<>(getTagHistory());
        if(hist.size() > 30) {
            removeOldest(hist.size()-30,hist);
        }
        if(set.size()+hist.size() > 30) {
            int left = set.size()-(30-hist.size());
            if(left > 0) {
                removeOldest(left,set);
            }
        }
        set.addAll(hist);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("tag_history", set);
        editor.apply();
    }
    
    public static int getThemeId(){
        return themeId;
    }
    
    public static int getLightDark(){
        return lightDark;
    }
    
    /**
     * Builds a PendingIntent with the same request code and target as setAlarm, which matches the
     * registered one. Cancelling with the id passed to setAlarm therefore removes that alarm.
     */
    public static void cancelAlarm(Context context,int id) {
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, id, new Intent(context, ReceiverNotifyWrite.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
        Logger.logInfo("ContentValues","cancelAlarm ");
    }
    
    /**
     * Schedules one exact wake-up broadcast for the next occurrence of hour:min in local time.
     * Called at 21:30 with 8:00, today's 8:00 has passed, so a day is added and the alarm fires
     * tomorrow at 8:00; called at 7:00, it fires today. Reusing an id replaces the earlier alarm
     * with that request code.
     */
    public static void setAlarm(Context context,int hour,int min,int id) {
        Calendar cal = Calendar.getInstance();
        long currentTimeMillis = cal.getTimeInMillis();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long alarmTimeMillis = cal.getTimeInMillis();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, id, new Intent(context, ReceiverNotifyWrite.class), 0);
        
        // A time equal to now stays on today; only a strictly earlier time moves to the next day.
        if (currentTimeMillis > alarmTimeMillis) {
            alarmTimeMillis += AlarmManager.INTERVAL_DAY;
        }
        // API 23 and later use the idle-exempt exact call so the alarm can fire in Doze; API 19 to
        // 22 use setExact.
        if (Build.VERSION.SDK_INT >= 23) {
            if (alarmManager != null) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTimeMillis, alarmIntent);
            }
        }
        else if(Build.VERSION.SDK_INT >= 19){
            if (alarmManager != null) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTimeMillis, alarmIntent);
            }
        }
        Logger.logInfo("ContentValues","setAlarm hour : "+hour+", min : "+min);
    }
    
    /**
     * Each save writes with apply(), so a read right afterwards returns the new value even before
     * it reaches disk.
     */
    public static void saveInt(String key,int value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }
    
    public static void saveLong(String key,long value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }
    
    public static void saveString(String key,String value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }
    
    public static void saveBoolean(String key,boolean value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
    
    /**
     * Returns defValue when the key is absent. A key stored under a different type makes the
     * SharedPreferences getter throw ClassCastException.
     */
    public static int getPrefInt(String key,int defValue){
        return prefs.getInt(key,defValue);
    }
    
    public static long getPrefLong(String key,long defValue){
        return prefs.getLong(key,defValue);
    }
    
    public static String getPrefString(String key,String defValue){
        return prefs.getString(key,defValue);
    }
    
    public static boolean getPrefBoolean(String key,boolean defValue){
        return prefs.getBoolean(key,defValue);
    }
    
    /**
     * Takes a colour resource id, not a colour value, and resolves it through the application
     * context rather than an activity.
     */
    public static int resolveColor(int color){
        return ContextCompat.getColor(instance.getApplicationContext(),color);
    }
    
    public static Drawable loadDrawable(int id){
        return ContextCompat.getDrawable(instance.getApplicationContext(),id);
    }
    
    /**
     * Returns the preference's own set when the key exists and a fresh empty set otherwise;
     * saveSearchHistory explains why it copies this set first.
     */
    public static Set<String> getSearchHistory(){
        return prefs.getStringSet("search_history",new HashSet<>());
    }
    
    /**
     * Stores an empty set rather than removing the key.
     */
    public static void clearSearchHistory(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("search_history", new HashSet<>());
        editor.apply();
    }
    
    public static Set<String> getTagHistory(){
        return prefs.getStringSet("tag_history",new HashSet<>());
    }
    
    public static void clearTagHistory(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("tag_history", new HashSet<>());
        editor.apply();
    }
    
    public static ArrayList<String> getHistoryList(){
        return historyList;
    }

    /**
     * Returns empty extras for personalized consent. npa=1 is added only when consentStatus is
     * NON_PERSONALIZED, so any other status, such as UNKNOWN, also yields an empty bundle.
     */
    public static Bundle getAdsBundle() {
        Bundle bundle = new Bundle();
        if(consentStatus == ConsentStatus.NON_PERSONALIZED) {
            bundle.putString("npa", "1");
        }
        return bundle;
    }
}
