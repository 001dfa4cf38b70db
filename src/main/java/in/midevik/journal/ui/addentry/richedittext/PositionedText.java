/*
 * Pairs a SpannableStringBuilder with an int start offset; the constructor stores the builder
 * reference as given, and both values are read back through getters.
 */
package in.midevik.journal.ui.addentry.richedittext;

import android.text.SpannableStringBuilder;

public class PositionedText {
	private int start;
	private SpannableStringBuilder text;
	
	public PositionedText(int start, SpannableStringBuilder ssb) {
		this.start = start;
		this.text = ssb;
	}
	
	public int getStart() {
		return start;
	}
	
	public SpannableStringBuilder getText() {
		return text;
	}
}
