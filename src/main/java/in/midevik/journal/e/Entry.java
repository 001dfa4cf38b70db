package in.midevik.journal.e;

/**
 * Only id, hour, minute, isFirstInGroup and starred can change after construction; all other public
 * fields are final.
 */
public class Entry {
    public int id;
    public final int headerIndex;
    public final int dayOfMonth;
    public int hour;
    public int minute;
    /**
     * Not a constructor argument, so it stays 0 until setTimestamp is called.
     */
    private long timestamp;
    public final String weekday;
    public final String content;
    public boolean isFirstInGroup;
    public int starred;
    public final String title;
    public final int fontIndex;
    public final boolean hasPhoto;
    public final String photoPath;
    public final int dbVersion;
    public final String mood;

    /**
     * weekday comes third here although it is declared after dayOfMonth, so watch the argument order.
     */
    public Entry(int id, int headerIndex, String weekday, int dayOfMonth, int hour, int minute, String content, boolean isFirstInGroup, int starred, String title, int fontIndex, boolean hasPhoto, String photoPath, int dbVersion, String mood) {
        this.id = id;
        this.headerIndex = headerIndex;
        this.dayOfMonth = dayOfMonth;
        this.hour = hour;
        this.minute = minute;
        this.weekday = weekday;
        this.content = content;
        this.isFirstInGroup = isFirstInGroup;
        this.starred = starred;
        this.title = title;
        this.fontIndex = fontIndex;
        this.hasPhoto = hasPhoto;
        this.photoPath = photoPath;
        this.dbVersion = dbVersion;
        this.mood = mood;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
