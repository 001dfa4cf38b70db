package in.midevik.journal.ui.addentry.richedittext;

import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.StrikethroughSpan;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

/**
 * Turns strike and hex-colour tags from Html.fromHtml into spans. An opening tag leaves a
 * zero-width SPAN_MARK_MARK span at the current end of the text. The matching closing tag replaces
 * it with a real span over the text in between.
 */
public class StrikeColorTagHandler implements Html.TagHandler
{
    /**
     * Colour spans waiting for their closing tag. They are taken from the back, so each closing
     * pairs with the innermost tag still open.
     */
    private ArrayList<Object> openSpans = new ArrayList<Object>();

    // Returns the most recently added span of the given type that is still only a mark (not yet closed).
    private Object findSpan(Editable output, Class span)
    {
        // Searches the whole text, because the opening mark can sit anywhere before the current
        // end.
        Object[] spans = output.getSpans(0, output.length(), span);
        if (spans.length == 0)
            return null;

        // Walks backwards so the latest open mark wins over earlier ones.
        for (int i = spans.length; i > 0; i--) {
            Object s  = spans[i-1];
            // Spans that are already closed carry SPAN_EXCLUSIVE_EXCLUSIVE, so only open marks
            // match here.
            if(output.getSpanFlags(s) == Spannable.SPAN_MARK_MARK)
                return s;
        }

        return null;
    }

    /**
     * Ends the newest pending colour span at len. It reuses the span object itself rather than a
     * copy.
     */
    private void closeSpan(Editable output, int len, int flag)
    {
        // A closing tag with no pending opening tag is ignored.
        if (openSpans.isEmpty()) return;
        Object span = openSpans.remove(openSpans.size() - 1);
        // The start is read from the newest open mark of the same class, which is the span just
        // dequeued.
        int where = output.getSpanStart(findSpan(output, span.getClass()));
        // With no open mark, getSpanStart gives -1, so the span falls back to starting at offset
        // 0.
        if(where != len && -1 == where)
            where = 0;

        output.setSpan(span, where, len, flag);
    }

    private void toggleStrike(boolean opening, Editable output) {
        int len = output.length();
        if (opening) {
            output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
        } else {
            Object originalSpan = findSpan(output, StrikethroughSpan.class);
            int where = output.getSpanStart(originalSpan);
            // The mark is always removed. If the tag enclosed no text, no strike span is added.
            output.removeSpan(originalSpan);
            if (where != len)
                output.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void toggleColor(boolean opening, Editable output, String color) {
        int len = output.length();
        if (opening) {
            // The tag supplies six hex digits, so "#" plus those digits gives an opaque colour,
            // for example "ff0000" becomes "#ff0000".
            BackgroundColorSpan newSpan = new BackgroundColorSpan(Color.parseColor("#" + color));
            openSpans.add(newSpan);
            output.setSpan(newSpan, len, len, Spannable.SPAN_MARK_MARK);
        } else {
            closeSpan(output, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Both strike and s start or end a strikethrough.
        if (tag.equalsIgnoreCase("strike") || tag.equals("s")) {
            toggleStrike(opening, output);
        } else if (tag.matches(".[a-fA-F0-9]{6}")) {
            // Tag name is a prefix character followed by a hex colour
            toggleColor(opening, output, tag.substring(1));
        }
    }
}
