/*
 * Extends an editable text view with rich formatting, ruled paper lines and a bounded undo/redo
 * history. setFormat adds character spans for bold, italic, strikethrough, relative size and
 * foreground or background colour to the selection or to the word around the cursor, and
 * toggleFormat removes them. Both rebuild the text with setText and then restore the selection.
 * With the two-argument constructor, each text change passes through beforeTextChanged, which
 * snapshots the span-bearing text onto the undo stack unless restoringState, formatChanged or the
 * 200 ms typing window say otherwise. Selection and history changes are reported to a
 * HistoryListener, which setCallback must supply before any text change, since the history methods
 * call it without a null check.
 */
package in.midevik.journal.ui.addentry.richedittext;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import in.midevik.journal.R;
import in.midevik.journal.util.LApplication;

import java.text.BreakIterator;
import java.util.ArrayList;

/**
 * Acts as its own TextWatcher, registered only by the two-argument constructor, and as an
 * ActionMode.Callback. The selectionStart and selectionEnd fields, kept current by
 * onSelectionChanged, are the range every formatting and history method works on.
 */
public class RichEditText extends AppCompatEditText implements ActionMode.Callback, TextWatcher {

    private static final String TAG = RichEditText.class.getSimpleName();
    private final float smallTextScale = 0.7f;
    /**
     * Scale given to new size spans by setFormat; onSelectionChanged compares against it with
     * exact float equality to report the large variant.
     */
    private final float largeTextScale = 1.25f;
    /**
     * Filled by getLineBounds in onDraw with the first line's bounds; its left and right give the
     * horizontal extent of every rule.
     */
    private Rect gridRect;
    private Paint linePaint;
    /**
     * Read from the show_lines preference only in the two-argument constructor and false with the
     * other constructors, so onDraw then skips the rules and never touches the unset gridRect and
     * linePaint.
     */
    private boolean showLines;
    /**
     * Set by undo and redo before their setText so beforeTextChanged does not snapshot the
     * restored text; cleared by the next onSelectionChanged, which then skips its format report.
     */
    private boolean restoringState;
    /**
     * Set by setFormat, which has already pushed its own undo entry, so the setText that follows
     * does not push a second one; cleared in beforeTextChanged.
     */
    private boolean formatChanged;
    /**
     * Set by setFormat and toggleFormat so that the next beforeTextChanged clears the redo stack
     * after a formatting change.
     */
    private boolean formatPending;
    /**
     * Last range reported to onSelectionChanged; setText can move the selection and overwrite
     * these, so callers copy them before calling it.
     */
    private int selectionStart, selectionEnd;
    /**
     * Time of the last afterTextChanged; beforeTextChanged skips snapshots for changes within 200
     * ms of it, so a burst of typing becomes one undo step.
     */
    private long lastEditTime = SystemClock.elapsedRealtime();
    /**
     * Each entry is a cursor offset plus a span-preserving copy of the whole text; pushToStack
     * drops the oldest entry once more than 10 are held, so each stack holds at most 11.
     */
    private ArrayList<PositionedText> undoStack = new ArrayList<>();
    private ArrayList<PositionedText> redoStack = new ArrayList<>();
    /**
     * Receives history and format-state updates; only onSelectionChanged checks it for null.
     */
    private HistoryListener callback;
    private SpannableStringBuilder spannedCopy;
    /**
     * Pixels subtracted from the rule offset of each enlarged line after the first in onDraw; it
     * does not change the text's own spacing.
     */
    private int lineGap;
    /**
     * Set by afterTextChanged for every change not flagged through skipTextChange; nothing in this
     * class clears it.
     */
    public boolean textEdited;
    /**
     * A caller sets this before a programmatic change so that change leaves textEdited alone;
     * afterTextChanged resets it after one change.
     */
    public boolean skipTextChange;
    private boolean selectionReported;

    /**
     * Registers no text watcher and builds no rule paint, so an instance made this way keeps no
     * undo history and draws no rules.
     */
    public RichEditText(Context context) {
        super(context);
    }

    /**
     * The only constructor that reads the show_lines preference (default true), builds the rule
     * paint and registers this view as its own TextWatcher.
     */
    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        showLines = sharedPreferences.getBoolean("show_lines", true);
        gridRect = new Rect();
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The rule colour is rule_brown when LApplication.getLightDark() returns 1 and rule_pink
        // otherwise.
        linePaint.setColor((1 == LApplication.getLightDark()) ? ContextCompat.getColor(context, R.color.rule_brown) : ContextCompat.getColor(context, R.color.rule_pink));


        // Without this registration none of the TextWatcher methods run, so no undo entries are
        // made and textEdited is never set.
        addTextChangedListener(this);
    }

    /**
     * Like the one-argument constructor, this registers no watcher and leaves showLines false.
     */
    public RichEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!showLines) {
            super.onDraw(canvas);
        } else {
            int lh = getLineHeight();
            // Enough rules to fill the view's height: a 600 px tall view with 40 px lines gets 15,
            // and a longer text raises this to its line count.
            int count = getHeight() / lh;
            if (getLineCount() > count) {
                // Draw a rule under every text line, even those past the view height.
                count = getLineCount();
            }

            // getLineBounds returns the first line's baseline and fills gridRect; each later rule
            // is placed by stepping this baseline one line height at a time rather than by asking
            // the layout for each line's bounds.
            int baseline = getLineBounds(0, gridRect);
            for (int i = 0; i < count; i++) {
                // An exception from the span lookup is dropped, and the rule for that row is still
                // drawn at the stepped baseline.
                try {
                    RelativeSizeSpan[] spans = getText()
                            .getSpans(getLayout().getLineStart(i), getLayout().getLineEnd(i), RelativeSizeSpan.class);

                    if (spans.length > 0) {
                        // Only the first size span found on a line sets its scale.
                        final float scale = spans[0].getSizeChange();
                        if (i > 0) {
                            // A scaled line is taller by (scale - 1) x lh, so the baseline moves
                            // down by that much less lineGap before the usual step. With lh 40,
                            // scale 1.25 and lineGap 4 it moves 40 x 1.25 - 40 - 4 = 6 px. The
                            // float result is truncated into the int baseline.
                            baseline += (scale * lh - lh) - lineGap;
                        } else {
                            // The first line's baseline already comes from the layout, so only a
                            // fixed 4 px is added here instead of the scale step.
                            baseline += 4;
                        }
                    }
                } catch (Exception ignored) {
                }
                // Rules sit 4 px below each baseline and span the first line's horizontal bounds.
                canvas.drawLine(gridRect.left, baseline + 4, gridRect.right, baseline + 4, linePaint);
                baseline += lh;
            }
            // Text is drawn after the rules so the glyphs paint over them.
            super.onDraw(canvas);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning true lets an action mode using this callback start, with its menu left
        // unchanged.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        Log.d(TAG, "onPrepareActionMode: ");
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Returning false leaves every menu click to the default handling.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Log.d(TAG, "onDestroyActionMode: ");
    }

    /**
     * Takes the newest entry off the end. It throws on an empty list, so undo and redo check the
     * size first.
     */
    private PositionedText pop(ArrayList<PositionedText> stack) {
        PositionedText result = stack.get(stack.size() - 1);
        stack.remove(stack.size() - 1);
        return result;
    }

    /**
     * Reads selectionEnd before setText, because setText can move the cursor and overwrite the
     * field through onSelectionChanged.
     */
    private void restoreText(Spannable text) {
        int selection = selectionEnd;
        setText(text);
        setSelection(selection);
    }

    /**
     * In all four history notifications the boolean passed to the listener is true for the undo
     * stack and false for the redo stack.
     */
    private void pushUndo(PositionedText undo) {
        pushToStack(undoStack, undo);
        callback.setHistoryAvailable(true);
    }

    /**
     * A list of size 10 or less is simply appended to. At size 11 the oldest entry at index 0 is
     * dropped first, so the list never exceeds 11.
     */
    private void pushToStack(ArrayList<PositionedText> stack, PositionedText entry) {
        if (stack.size() > 10) {
            stack.remove(0);
        }
        stack.add(stack.size(), entry);
    }

    /**
     * setHistoryAvailable(false) tells the listener that redo is now possible.
     */
    private void pushRedo(PositionedText redo) {
        pushToStack(redoStack, redo);
        callback.setHistoryAvailable(false);
    }

    /**
     * Tells the listener that the undo stack is empty once its last entry is taken.
     */
    private PositionedText popUndo() {
        PositionedText result = pop(undoStack);
        if (undoStack.size() == 0) {
            callback.setHistoryEmpty(true);
        }
        return result;
    }

    private PositionedText popRedo() {
        PositionedText result = pop(redoStack);
        if (redoStack.size() == 0) {
            callback.setHistoryEmpty(false);
        }
        return result;
    }

    /**
     * Saves the current text and cursor on the redo stack, then restores the newest undo snapshot
     * at its stored cursor offset; restoringState keeps the setText inside restoreText from
     * pushing a fresh undo entry.
     */
    public void undo() {
        if (undoStack.size() == 0) return;
        restoringState = true;
        PositionedText undo = popUndo();
        pushRedo(new PositionedText(selectionEnd, new SpannableStringBuilder(getText())));
        selectionEnd = undo.getStart();
        restoreText(undo.getText());
    }

    /**
     * Mirror of undo: the current text goes to the undo stack through pushUndo, which also reports
     * undo as available, and the newest redo snapshot is restored.
     */
    public void redo() {
        if (redoStack.size() == 0) return;
        restoringState = true;
        PositionedText redo = popRedo();
        pushUndo(new PositionedText(selectionEnd, new SpannableStringBuilder(getText())));
        selectionEnd = redo.getStart();
        restoreText(redo.getText());
    }

    /**
     * Records the new range. Unless the change came from undo or redo, it then collects the styles
     * on the selection into a map keyed by toolbar button id and hands it to the listener.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        selectionReported = true;
        this.selectionStart = selStart;
        this.selectionEnd = selEnd;
        if (restoringState) {
            restoringState = false;
            return;
        }
        // Because entries are keyed by button id, several spans of one kind collapse into one
        // entry, and the last one returned wins, for example its colour.
        Object[] spans = getText().getSpans(selectionStart, selectionEnd, Object.class);
        SparseArray<TextStyle> foundStyles = new SparseArray<>();
        for (Object span : spans) {
            // The format codes 200 to 207 match those switched on in setFormat and toggleFormat.
            if (span instanceof StyleSpan) {
                StyleSpan styleSpan = (StyleSpan) span;
                if (Typeface.BOLD == styleSpan.getStyle()) {
                    foundStyles.put(R.id.bold_btn, new TextStyle(200, 0, R.id.bold_btn));
                } else if (Typeface.ITALIC == styleSpan.getStyle()) {
                    foundStyles.put(R.id.italic_btn, new TextStyle(201, 0, R.id.italic_btn));
                }
            } else if (span instanceof StrikethroughSpan) {
                foundStyles.put(R.id.underline_btn, new TextStyle(203, 0, R.id.underline_btn));
            } else if (span instanceof RelativeSizeSpan) {
                RelativeSizeSpan relativeSizeSpan = (RelativeSizeSpan) span;
                // Both size variants are reported under the strike_btn key: colour index 1 means
                // the span has the large scale (1.25), 0 means any other scale.
                foundStyles.put(R.id.strike_btn,
                        (largeTextScale == relativeSizeSpan.getSizeChange()
                                ? new TextStyle(204, 1, R.id.strike_btn)
                                : new TextStyle(204, 0, R.id.strike_btn)));
            } else if (span instanceof ForegroundColorSpan) {
                ForegroundColorSpan colorSpan = (ForegroundColorSpan) span;
                // For the two colour spans, the colour value itself is passed as the second
                // TextStyle argument.
                foundStyles.put(R.id.highlight_btn,
                        new TextStyle(206, colorSpan.getForegroundColor(), R.id.highlight_btn));
            } else if (span instanceof BackgroundColorSpan) {
                BackgroundColorSpan colorSpan = (BackgroundColorSpan) span;
                foundStyles.put(R.id.color_btn,
                        new TextStyle(207, colorSpan.getBackgroundColor(), R.id.color_btn));
            }
        }
        if (callback != null) {
            callback.updateFormatState(true, foundStyles);
        }
    }

    /**
     * Adds one span for the style's format code and saves the prior text as an undo entry first.
     * Any exception is swallowed, leaving the text as it stands at that point.
     */
    public void setFormat(TextStyle style) {
        try {
            Spannable spannable = getText();
            // oldText is a copy because spannable is the live Editable that setSpan below changes
            // in place; with empty text no undo entry is pushed.
            SpannableStringBuilder oldText = new SpannableStringBuilder(getText());
            if (0 != getText().toString().length()) {
                pushUndo(new PositionedText(selectionEnd, oldText));
            }

            // Format codes: 200 bold, 201 italic, 203 strikethrough, 204 text size,
            // 206 text colour, 207 background colour
            CharacterStyle changeStyle = null;
            switch (style.getFormatCode()) {
                case 200:
                    changeStyle = new StyleSpan(Typeface.BOLD);
                    break;
                case 201:
                    changeStyle = new StyleSpan(Typeface.ITALIC);
                    break;
                case 203:
                    changeStyle = new StrikethroughSpan();
                    break;
                case 204:
                    changeStyle = new RelativeSizeSpan(largeTextScale);
                    break;
                case 206:
                    // The style's colour index selects an entry in TextStyle.primaryColorIds; code
                    // 207 uses secondaryColorIds the same way.
                    changeStyle = new ForegroundColorSpan(getResources()
                            .getColor(TextStyle.primaryColorIds[style.getColorIndex()]));
                    break;
                case 207:
                    changeStyle = new BackgroundColorSpan(getResources()
                            .getColor(TextStyle.secondaryColorIds[style.getColorIndex()]));
                    break;
            }

            // If no selection just extend boundaries to word
            if (selectionStart == selectionEnd) {
                if (0 == selectionStart) {
                    // Special case, we're at the absolute start of the text area
                    BreakIterator wordIterator = BreakIterator.getWordInstance();
                    wordIterator.setText(getText().toString());
                    // With "Hello world" and the cursor at 0, following(0) is 5, so "Hello" gets
                    // the span; on empty text following returns DONE and the span is zero-length
                    // at 0.
                    int wordBoundary = wordIterator.following(selectionStart);
                    if (BreakIterator.DONE == wordBoundary) {
                        wordBoundary = 0;
                    }
                    // SPAN_INCLUSIVE_INCLUSIVE makes text typed at either edge of the word take
                    // the style too.
                    spannable.setSpan(changeStyle, selectionStart, wordBoundary, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                } else {
                    // Use all text up to a word boundary
                    BreakIterator wordIterator = BreakIterator.getWordInstance();
                    wordIterator.setText(getText().toString());
                    // Trace on "Hello world" (boundaries 0, 5, 6, 11): with the cursor at 8,
                    // offset 7 is not a boundary, so wordStart is preceding(7) = 6. With the
                    // cursor at 6, offset 5 is a boundary, so wordStart is 5 and the span also
                    // covers the space.
                    int wordStart = (wordIterator.isBoundary(selectionStart - 1)) ? selectionStart - 1 : wordIterator.preceding(selectionStart - 1);
                    int wordEnd;
                    // No boundary after the cursor: use the one after the previous character
                    if (BreakIterator.DONE == (wordEnd = wordIterator.following(selectionStart))) {
                        // End of the line
                        wordEnd = wordIterator.following(selectionStart - 1);
                    }
                    // Continuing the trace, cursor 8 gives following(8) = 11, so "world" is
                    // spanned as [6, 11). At the very end, cursor 11 gives DONE from
                    // following(11), and following(10) = 11 yields the same range.
                    spannable.setSpan(changeStyle, wordStart, wordEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            } else {
                // A real selection is spanned exactly; INCLUSIVE_EXCLUSIVE lets text typed at its
                // start join the span, but not text typed at its end.
                spannable.setSpan(changeStyle, selectionStart, selectionEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            // formatChanged stops the beforeTextChanged run by setText from pushing a second undo
            // entry, and formatPending makes it clear the redo stack. Both flags are cleared only
            // when beforeTextChanged gets past its 200 ms check.
            formatPending = true;
            formatChanged = true;
            // Copied because setText can reset the selection fields through onSelectionChanged.
            int savedSelectionStart = selectionStart;
            int savedSelectionEnd = selectionEnd;
            // setText replaces the content with the span-changed text and runs the TextWatcher
            // methods.
            setText(spannable);
            // For a background colour the cursor collapses to the old selection end; every other
            // format restores the full selection.
            if (207 == style.getFormatCode()) {
                setSelection(savedSelectionEnd);
            } else {
                setSelection(savedSelectionStart, savedSelectionEnd);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs before every change, including the setText calls in this class. A change within 200 ms
     * of the last one returns at once and leaves all flags as they are, so a typing burst shares
     * the single snapshot taken before its first keystroke.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (SystemClock.elapsedRealtime() - lastEditTime < 200) return;

        if (!restoringState && !formatChanged) {
            // The snapshot is the whole text before the change, with the cursor at the end of the
            // replaced range: replacing 2 characters at offset 5 stores offset 7. A fresh edit
            // empties the redo stack, and setHistoryEmpty(false) reports that.
            pushUndo(new PositionedText(start + count, new SpannableStringBuilder(s)));
            redoStack.clear();
            callback.setHistoryEmpty(false);
        }

        // For setFormat, whose formatChanged flag skips the block above, this is what clears the
        // redo stack.
        if (formatPending) {
            redoStack.clear();
            callback.setHistoryEmpty(false);
        }
        // Reset on every change that passes the time check, so each flag applies to one setText
        // only.
        formatPending = false;
        formatChanged = false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Toggle the spacing to force an update to the height of the text box
        float curLineSpacingExtra = getLineSpacingExtra();
        float curLineSpacingMultiplier = getLineSpacingMultiplier();
        setLineSpacing(0, 1);
        setLineSpacing(curLineSpacingExtra, curLineSpacingMultiplier);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // skipTextChange covers exactly one change: it is cleared here instead of marking
        // textEdited.
        if (skipTextChange) {
            skipTextChange = false;
        } else {
            textEdited = true;
        }
        // Every change, by the user or by code, restarts the 200 ms window that beforeTextChanged
        // checks.
        lastEditTime = SystemClock.elapsedRealtime();
    }


    /**
     * Converts a span-preserving copy of the current text, kept in spannedCopy, rather than the
     * live Editable.
     */
    public String getHtmlText() {
        spannedCopy = new SpannableStringBuilder(getText());
        return HtmlConverter.toHtml(spannedCopy);
    }

    /**
     * Returns plain characters only; all spans are dropped.
     */
    public String getStringText() {
        return super.getText().toString();
    }

    /**
     * Must run before the first text change or history call.
     */
    public void setCallback(HistoryListener callback) {
        this.callback = callback;
    }

    public void setLineGap(int lineGap) {
        this.lineGap = lineGap;
    }

    /**
     * updateFormatState is called only from onSelectionChanged, and always with true as its first
     * argument.
     */
    public interface HistoryListener {
        void setHistoryAvailable(boolean undo);

        void updateFormatState(boolean selection, SparseArray<TextStyle> formatState);

        void setHistoryEmpty(boolean undo);
    }

    /**
     * Gives the start of the range kept outside the word in toggleFormat. On "Hello world" with
     * the cursor at 8, offset 7 is not a boundary, so preceding(7) = 6, and since 6 > 1 the result
     * is 5, the space before the word. With the cursor at 6, the boundary at 5 gives 6, again
     * decremented to 5. Results of 0 and 1 are not decremented.
     */
    private int getWordStart() {
        if (0 == selectionStart) {
            return 0;
        }

        // Set absolute start of word
        int wordStart;
        BreakIterator wordIterator = BreakIterator.getWordInstance();
        wordIterator.setText(getText().toString());
        if (wordIterator.isBoundary(selectionStart - 1)) {
            wordStart = selectionStart;
        } else {
            wordStart = wordIterator.preceding(selectionStart - 1);
        }
        if (wordStart > 1) {
            wordStart--;
        }
        return wordStart;
    }

    /**
     * Returns the next word boundary after selectionStart, or BreakIterator.DONE when there is none;
     * callers check for it.
     */
    private int getWordEnd() {
        BreakIterator wordIterator = BreakIterator.getWordInstance();
        wordIterator.setText(getText().toString());
        return wordIterator.following(selectionStart);
    }


    /**
     * Removes spans of the kind named by the style's format code from the selection, or from the
     * word around a collapsed cursor, splitting each affected span so its parts outside that range
     * survive. Spans are found on the live text but changed on the copy, which holds the same span
     * objects, so getSpanStart and removeSpan on the copy find them.
     */
    public void toggleFormat(TextStyle style) {
        try {
            Spannable spannable = new SpannableStringBuilder(getText());
            // With a collapsed cursor the loop stops after the first matching span; with a
            // selection every matching span returned is split.
            for (Object span : getText().getSpans(selectionStart, selectionEnd, Object.class)) {
                if (span instanceof StyleSpan) {
                    StyleSpan sspan = (StyleSpan) span;
                    // Only spans whose style is exactly BOLD match; a BOLD_ITALIC span is left
                    // alone.
                    if ((200 == style.getFormatCode() && Typeface.BOLD == sspan.getStyle())) {
                        int sStart = spannable.getSpanStart(span);
                        int sEnd = spannable.getSpanEnd(span);
                        spannable.removeSpan(span);
                        if (selectionEnd == selectionStart) {
                            // First page out spans to the absolute boundary of the word on each side
                            // (if not already) and then replace everything but the current word
                            int wordStart;
                            // For a collapsed cursor the left part [sStart, wordStart) and the
                            // right part [wordEnd, sEnd) are put back. With bold over all of
                            // "Hello world" [0, 11) and the cursor at 8, wordStart is 5 and
                            // wordEnd is 11, so [0, 5) stays bold and " world" loses it; there is
                            // no right part, since 11 is not below 11.
                            if (sStart < (wordStart = getWordStart())) {
                                spannable.setSpan(new StyleSpan(Typeface.BOLD),
                                        sStart, wordStart, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                            int wordEnd;
                            if ((BreakIterator.DONE != (wordEnd = getWordEnd())) && (wordEnd < sEnd)) {
                                spannable.setSpan(new StyleSpan(Typeface.BOLD),
                                        wordEnd, sEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                            break;
                        } else {
                            // For a selection the span's bounds are widened to cover it, then only
                            // the pieces outside it are put back. A span [2, 9) with selection [4,
                            // 7) leaves [2, 4) and [7, 9); a span [5, 6) inside the selection is
                            // removed with nothing put back.
                            if (sStart > selectionStart) {
                                sStart = selectionStart;
                            }
                            if (sEnd < selectionEnd) {
                                sEnd = selectionEnd;
                            }
                            if (sStart != selectionStart) {
                                spannable.setSpan(new StyleSpan(Typeface.BOLD),
                                        sStart, selectionStart, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                            if (sEnd != selectionEnd) {
                                spannable.setSpan(new StyleSpan(Typeface.BOLD),
                                        selectionEnd, sEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        }
                    } else if (201 == style.getFormatCode() && Typeface.ITALIC == sspan.getStyle()) {
                        // Same splitting as for bold, but for spans whose style is exactly ITALIC.
                        int sStart = spannable.getSpanStart(span);
                        int sEnd = spannable.getSpanEnd(span);
                        spannable.removeSpan(span);
                        if (selectionEnd == selectionStart) {
                            int wordStart;
                            if (sStart < (wordStart = getWordStart())) {
                                spannable.setSpan(new StyleSpan(Typeface.ITALIC),
                                        sStart, wordStart, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                            int wordEnd;
                            if ((BreakIterator.DONE != (wordEnd = getWordEnd())) && (wordEnd < sEnd)) {
                                spannable.setSpan(new StyleSpan(Typeface.ITALIC),
                                        wordEnd, sEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                            break;
                        } else {
                            if (sStart > selectionStart) {
                                sStart = selectionStart;
                            }
                            if (sEnd < selectionEnd) {
                                sEnd = selectionEnd;
                            }
                            if (sStart != selectionStart) {
                                spannable.setSpan(new StyleSpan(Typeface.ITALIC),
                                        sStart, selectionStart, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                            if (sEnd != selectionEnd) {
                                spannable.setSpan(new StyleSpan(Typeface.ITALIC),
                                        selectionEnd, sEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                } else if ((203 == style.getFormatCode())
                        && (span instanceof StrikethroughSpan)) {
                    // Strikethrough spans are split the same way, with new span objects for both
                    // parts.
                    int sStart = spannable.getSpanStart(span);
                    int sEnd = spannable.getSpanEnd(span);
                    spannable.removeSpan(span);
                    if (selectionEnd == selectionStart) {
                        int wordStart;
                        if (sStart < (wordStart = getWordStart())) {
                            spannable.setSpan(new StrikethroughSpan(),
                                    sStart, wordStart, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        int wordEnd;
                        if ((BreakIterator.DONE != (wordEnd = getWordEnd())) && (wordEnd < sEnd)) {
                            spannable.setSpan(new StrikethroughSpan(),
                                    wordEnd, sEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        break;
                    } else {
                        if (sStart > selectionStart) {
                            sStart = selectionStart;
                        }
                        if (sEnd < selectionEnd) {
                            sEnd = selectionEnd;
                        }
                        if (sStart != selectionStart) {
                            spannable.setSpan(new StrikethroughSpan(),
                                    sStart, selectionStart, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        if (sEnd != selectionEnd) {
                            spannable.setSpan(new StrikethroughSpan(),
                                    selectionEnd, sEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                } else if ((204 == style.getFormatCode())
                        && (span instanceof RelativeSizeSpan)) {
                    int sStart = spannable.getSpanStart(span);
                    int sEnd = spannable.getSpanEnd(span);
                    // Any size span matches whatever its scale, and the parts put back keep the
                    // original scale.
                    float scale = ((RelativeSizeSpan) span).getSizeChange();
                    spannable.removeSpan(span);
                    if (selectionEnd == selectionStart) {
                        int wordStart;
                        if (sStart < (wordStart = getWordStart())) {
                            spannable.setSpan(new RelativeSizeSpan(scale),
                                    sStart, wordStart, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        int wordEnd;
                        if ((BreakIterator.DONE != (wordEnd = getWordEnd())) && (wordEnd < sEnd)) {
                            spannable.setSpan(new RelativeSizeSpan(scale),
                                    wordEnd, sEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        break;
                    } else {
                        if (sStart > selectionStart) {
                            sStart = selectionStart;
                        }
                        if (sEnd < selectionEnd) {
                            sEnd = selectionEnd;
                        }
                        if (sStart != selectionStart) {
                            spannable.setSpan(new RelativeSizeSpan(scale),
                                    sStart, selectionStart, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        if (sEnd != selectionEnd) {
                            spannable.setSpan(new RelativeSizeSpan(scale),
                                    selectionEnd, sEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                } else if ((206 == style.getFormatCode())
                        && (span instanceof ForegroundColorSpan)) {
                    int sStart = spannable.getSpanStart(span);
                    int sEnd = spannable.getSpanEnd(span);
                    ForegroundColorSpan colorSpan = (ForegroundColorSpan) span;
                    spannable.removeSpan(span);
                    if (selectionEnd == selectionStart) {
                        int wordStart;
                        if (sStart < (wordStart = getWordStart())) {
                            // The original span object is reused for the left part and a new span
                            // of the same colour is made for the right, because one span object
                            // holds only one range in a Spannable; setting it a second time would
                            // move it.
                            spannable.setSpan(colorSpan,
                                    sStart, wordStart, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        int wordEnd;
                        if ((BreakIterator.DONE != (wordEnd = getWordEnd())) && (wordEnd < sEnd)) {
                            spannable.setSpan(new ForegroundColorSpan(colorSpan.getForegroundColor()),
                                    wordEnd, sEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        break;
                    } else {
                        if (sStart > selectionStart) {
                            sStart = selectionStart;
                        }
                        if (sEnd < selectionEnd) {
                            sEnd = selectionEnd;
                        }
                        if (sStart != selectionStart) {
                            spannable.setSpan(colorSpan,
                                    sStart, selectionStart, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        if (sEnd != selectionEnd) {
                            spannable.setSpan(new ForegroundColorSpan(colorSpan.getForegroundColor()),
                                    selectionEnd, sEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                } else if (style.getFormatCode() == 207
                        && (span instanceof BackgroundColorSpan)) {
                    int sStart = spannable.getSpanStart(span);
                    int sEnd = spannable.getSpanEnd(span);
                    BackgroundColorSpan colorSpan = (BackgroundColorSpan) span;
                    spannable.removeSpan(span);
                    if (selectionEnd == selectionStart) {
                        int wordStart;
                        if (sStart < (wordStart = getWordStart())) {
                            // Same split as for foreground colour: the original object keeps the
                            // left part and a new span of the same colour takes the right.
                            spannable.setSpan(colorSpan,
                                    sStart, wordStart, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        int wordEnd;
                        if ((BreakIterator.DONE != (wordEnd = getWordEnd())) && (wordEnd < sEnd)) {
                            spannable.setSpan(new BackgroundColorSpan(colorSpan.getBackgroundColor()),
                                    wordEnd, sEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        break;
                    } else {
                        if (sStart > selectionStart) {
                            sStart = selectionStart;
                        }
                        if (sEnd < selectionEnd) {
                            sEnd = selectionEnd;
                        }
                        if (sStart != selectionStart) {
                            spannable.setSpan(colorSpan,
                                    sStart, selectionStart, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        if (sEnd != selectionEnd) {
                            spannable.setSpan(new BackgroundColorSpan(colorSpan.getBackgroundColor()),
                                    selectionEnd, sEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
            // Unlike setFormat, this does not set formatChanged or push an undo entry, so the
            // setText below can create an undo entry through beforeTextChanged. The spans were
            // changed on a copy, so that entry still holds the text before the toggle.
            formatPending = true;
            // Copied before setText, which can move the selection and overwrite the fields.
            int savedSelectionStart = selectionStart;
            int savedSelectionEnd = selectionEnd;
            setText(spannable);
            setSelection(savedSelectionStart, savedSelectionEnd);
        } catch (Exception ignored) {
        }
    }
}
