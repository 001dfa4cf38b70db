/*
 * Checks, through Html.fromHtml in legacy mode with no image getter, that StrikeColorTagHandler
 * turns tags named by an underscore and a hex colour into BackgroundColorSpan, and strike tags
 * into StrikethroughSpan. Each case parses a short string, then compares the plain text and the
 * span bounds. Robolectric supplies the Android text classes that the parse needs.
 */
package in.midevik.journal.ui.addentry.richedittext;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.StrikethroughSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StrikeColorTagHandlerTest {

    private static Spanned parse(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, null, new StrikeColorTagHandler());
    }

    @Test
    public void colourTagsOfTheViewerBecomeBackgroundSpans() {
        // The form the entry viewer rewrites a background-colour span into.
        Spanned text = parse("a<_ffcc00>hi</_ffcc00>b<_0000ff>x</_0000ff>");
        // In "ahibx" the first span covers "hi" at 1..3 and the second covers "x" at 4..5. The six
        // hex digits come back with a full alpha byte, so ffcc00 reads as 0xFFFFCC00.
        BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        assertEquals("ahibx", text.toString());
        assertEquals(2, spans.length);
        assertEquals(0xFFFFCC00, spans[0].getBackgroundColor());
        assertEquals(1, text.getSpanStart(spans[0]));
        assertEquals(3, text.getSpanEnd(spans[0]));
        assertEquals(0xFF0000FF, spans[1].getBackgroundColor());
        assertEquals(4, text.getSpanStart(spans[1]));
        assertEquals(5, text.getSpanEnd(spans[1]));
    }

    @Test
    public void aColourTagInsideAnotherKeepsBothColours() {
        Spanned text = parse("<_ff0000>ab<_00ff00>cd</_00ff00>ef</_ff0000>");
        BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        assertEquals(2, spans.length);
        // The test does not rely on the order getSpans returns. The colour tells the spans apart:
        // the outer one covers all six letters at 0..6, and the inner one covers "cd" at 2..4.
        for (BackgroundColorSpan span : spans) {
            boolean outer = 0xFFFF0000 == span.getBackgroundColor();
            assertEquals(outer ? 0 : 2, text.getSpanStart(span));
            assertEquals(outer ? 6 : 4, text.getSpanEnd(span));
        }
    }

    @Test
    public void strikeTagSpansItsTextAndAnEmptyOneLeavesNoSpan() {
        Spanned text = parse("a<strike>gone</strike>b<s></s>");
        StrikethroughSpan[] spans = text.getSpans(0, text.length(), StrikethroughSpan.class);
        // Only "gone" at 1..5 is struck. The empty s pair adds no span, so the count is one.
        assertEquals(1, spans.length);
        assertEquals(1, text.getSpanStart(spans[0]));
        assertEquals(5, text.getSpanEnd(spans[0]));
    }
}
