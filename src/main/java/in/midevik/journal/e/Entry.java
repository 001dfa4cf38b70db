package in.midevik.journal.e;

/**
 * Only id, hour, minute, isFirstInGroup and flag can change after construction; all other public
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
    public final String monthLabel;
    public final String content;
    public boolean isFirstInGroup;
    public int flag;
    public final String subtitle;
    public final int fontIndex;
    public final boolean hasPhoto;
    public final String photoPath;
    public final int entryType;
    public final String mood;

    /**
     * monthLabel comes third here although it is declared after dayOfMonth, so watch the argument order.
     */
    public Entry(int id, int headerIndex, String monthLabel, int dayOfMonth, int hour, int minute, String content, boolean isFirstInGroup, int flag, String subtitle, int fontIndex, boolean hasPhoto, String photoPath, int entryType, String mood) {
        this.id = id;
        this.headerIndex = headerIndex;
        this.dayOfMonth = dayOfMonth;
        this.hour = hour;
        this.minute = minute;
        this.monthLabel = monthLabel;
        this.content = content;
        this.isFirstInGroup = isFirstInGroup;
        this.flag = flag;
        this.subtitle = subtitle;
        this.fontIndex = fontIndex;
        this.hasPhoto = hasPhoto;
        this.photoPath = photoPath;
        this.entryType = entryType;
        this.mood = mood;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
