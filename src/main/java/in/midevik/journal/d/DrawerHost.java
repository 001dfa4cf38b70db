package in.midevik.journal.d;

/**
 * Implemented by the owner of a drawer; openDrawer() takes no arguments and returns nothing.
 */
public interface DrawerHost {
    void openDrawer();
}
