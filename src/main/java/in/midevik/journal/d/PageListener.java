/*
 * Callback with one method, onThemeChanged, taking no arguments.
 */
package in.midevik.journal.d;

public interface PageListener {
    void onThemeChanged();
}
