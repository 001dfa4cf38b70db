package in.midevik.journal.ui.addentry;

/** The entry editor under the dark theme; it reads the same extras as ActivityRichText. */
public class ActivityRichTextDark extends ActivityRichText {
}
