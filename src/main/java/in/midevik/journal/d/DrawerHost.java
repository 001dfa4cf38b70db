package in.midevik.journal.d;

/**
 * Implemented by the owner of a drawer; close() takes no arguments and returns nothing.
 */
public interface DrawerHost {
    void close();
}
