package in.midevik.journal.ui.addentry.richedittext;

import android.text.Html;
import android.text.Spanned;

/** Turns the editor's styled text into the HTML that the entry loaders parse back. */
public class HtmlConverter {

    /**
     * Lines are wrapped as <p dir="ltr">...</p> with <br> between consecutive lines, and colours
     * come out as six hex digits, the forms cleanHtml and the background-colour regex expect.
     */
    public static String toHtml(Spanned text) {
        return Html.toHtml(text, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
    }
}
