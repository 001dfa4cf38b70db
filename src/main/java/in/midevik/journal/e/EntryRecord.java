package in.midevik.journal.e;

/**
 * One row of table_notes_midevik without its entry_id, in column order: the date parts, the
 * list preview, the body (HTML when dbVersion is 2), the flags, the title, the plain text, the
 * font index, the tags ("a;b;"), the image names ("x.jpeg,y.jpeg") and the mood.
 */
public class EntryRecord {
    public final int year;
    public final int month;
    public final int date;
    public final int hour;
    public final int minute;
    public final String monthName;
    public final String day;
    public final long dateTime;
    public final String shortDescription;
    public final String description;
    public final int starred;
    public final int synced;
    public final String title;
    public final String plainDescription;
    public final int fontStyle;
    public final String tags;
    public final String images;
    public final int dbVersion;
    public final String mood;

    public EntryRecord(int year, int month, int date, int hour, int minute, String monthName, String day, long dateTime, String shortDescription, String description, int starred, int synced, String title, String plainDescription, int fontStyle, String tags, String images, int dbVersion, String mood) {
        this.year = year;
        this.month = month;
        this.date = date;
        this.hour = hour;
        this.minute = minute;
        this.monthName = monthName;
        this.day = day;
        this.dateTime = dateTime;
        this.shortDescription = shortDescription;
        this.description = description;
        this.starred = starred;
        this.synced = synced;
        this.title = title;
        this.plainDescription = plainDescription;
        this.fontStyle = fontStyle;
        this.tags = tags;
        this.images = images;
        this.dbVersion = dbVersion;
        this.mood = mood;
    }
}
