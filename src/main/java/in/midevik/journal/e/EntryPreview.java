package in.midevik.journal.e;

/**
 * Immutable preview of an entry; date is held as a ready-made String.
 */
public class EntryPreview {
    private final String title;
    private final String summary;
    private final int priority;
    private final String date;
    private final String author;
    private final String tag;

    /**
     * Argument order is title, summary, author, date, tag, priority, which differs from the field
     * order; swapping author and date still compiles.
     */
    public EntryPreview(String title, String summary, String author, String date, String tag, int priority) {
        this.title = title;
        this.summary = summary;
        this.author = author;
        this.date = date;
        this.tag = tag;
        this.priority = priority;
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

    public int getPriority() {
        return priority;
    }

    public String getDate() {
        return date;
    }

    public String getAuthor() {
        return author;
    }

    public String getTag() {
        return tag;
    }
}
