package in.midevik.journal.e;

/**
 * Immutable preview of an entry; the header (time and date) is held as a ready-made String.
 */
public class EntryPreview {
    private final String description;
    private final String header;
    private final int dbVersion;
    private final String plainDescription;
    private final String title;
    private final String images;

    /**
     * Argument order is description, header, title, plainDescription, images, dbVersion, which
     * differs from the field order; swapping title and plainDescription still compiles.
     */
    public EntryPreview(String description, String header, String title, String plainDescription, String images, int dbVersion) {
        this.description = description;
        this.header = header;
        this.title = title;
        this.plainDescription = plainDescription;
        this.images = images;
        this.dbVersion = dbVersion;
    }

    public String getHeader() {
        return header;
    }

    public String getDescription() {
        return description;
    }

    public int getDbVersion() {
        return dbVersion;
    }

    public String getPlainDescription() {
        return plainDescription;
    }

    public String getTitle() {
        return title;
    }

    public String getImages() {
        return images;
    }
}
