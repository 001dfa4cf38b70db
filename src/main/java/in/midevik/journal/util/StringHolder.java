package in.midevik.journal.util;

public class StringHolder {
    // The given string is not kept.
    public StringHolder(String string) {
    }
}
