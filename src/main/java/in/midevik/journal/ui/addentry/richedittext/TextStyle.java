/*
 * Holds the editor's colour palettes as resource ids, alongside their resolved colour values, and
 * maps a colour value back to its palette position by linear search. The resolved arrays are built
 * once, when the class loads, by reading each id through the application context, so the class
 * must not be touched before that context exists. Instances carry one format change as three plain
 * ints set in the constructor and read through getters.
 */
package in.midevik.journal.ui.addentry.richedittext;

import in.midevik.journal.R;
import in.midevik.journal.adapter.a.FontOption;
import in.midevik.journal.util.LApplication;

/**
 * Palettes and font choices for the rich-text editor, plus one format change: its format code,
 * its colour and the id of its button.
 */
public class TextStyle {

	/**
	 * Each resolved array below is built from its id array index by index, so the two must keep
	 * the same length and order. The id array must also stay declared above its resolved array, or
	 * it is still null when the resolved one is initialised.
	 */
	public static Integer[] primaryColorIds = new Integer[]{R.color.LTBlack, R.color.LTDarkGrey, R.color.LTMediumGrey, R.color.LTCalmGrey, R.color.LTWhite, R.color.LTRed, R.color.LTBelize};
    public static Integer[] secondaryColorIds = new Integer[]{R.color.MTPurple, R.color.LTMidnightBlue, R.color.LTTurquoise, R.color.MTBlue, R.color.MTGreen, R.color.LTOrange, R.color.MTOrange};
    private static Integer[] resolvedPrimaryColors = new Integer[]{
        resolveColor(primaryColorIds[0]), resolveColor(primaryColorIds[1]), resolveColor(primaryColorIds[2]),
        resolveColor(primaryColorIds[3]), resolveColor(primaryColorIds[4]), resolveColor(primaryColorIds[5]),
        resolveColor(primaryColorIds[6])};
    private static Integer[] resolvedSecondaryColors = new Integer[]{
        resolveColor(secondaryColorIds[0]), resolveColor(secondaryColorIds[1]), resolveColor(secondaryColorIds[2]),
        resolveColor(secondaryColorIds[3]), resolveColor(secondaryColorIds[4]), resolveColor(secondaryColorIds[5]),
        resolveColor(secondaryColorIds[6])};
    /**
     * Holds the same seven entries as the primary palette plus one more at index 7, which is what
     * indexOfAccentColor returns when no colour matches.
     */
    public static Integer[] accentColorIds = new Integer[]{R.color.LTBlack, R.color.LTDarkGrey, R.color.LTMediumGrey, R.color.LTCalmGrey, R.color.LTWhite, R.color.LTRed, R.color.LTBelize, R.color.MTOrange};
    private static Integer[] resolvedAccentColors = new Integer[]{
        resolveColor(accentColorIds[0]), resolveColor(accentColorIds[1]), resolveColor(accentColorIds[2]),
        resolveColor(accentColorIds[3]), resolveColor(accentColorIds[4]), resolveColor(accentColorIds[5]),
        resolveColor(accentColorIds[6]), resolveColor(accentColorIds[7])};
    public static Integer[] tintColorIds = new Integer[]{R.color.MTPurple, R.color.LTMidnightBlue, R.color.LTTurquoise, R.color.MTBlue, R.color.MTGreen, R.color.LTOrange, R.color.LTPumpkin};
    private static Integer[] resolvedTintColors = new Integer[]{
        resolveColor(tintColorIds[0]), resolveColor(tintColorIds[1]), resolveColor(tintColorIds[2]),
        resolveColor(tintColorIds[3]), resolveColor(tintColorIds[4]), resolveColor(tintColorIds[5]),
        resolveColor(tintColorIds[6])};
    /**
     * Entries flagged true name .ttf files; the others name system font families.
     */
    public static FontOption[] fontFaces = new FontOption[]{
        new FontOption(3, "serif", false),
		new FontOption(3, "sans-serif", false),
		new FontOption(3, "sans-serif-light", false),
		new FontOption(3, "monospace", false),
		new FontOption(4, "formal.ttf", true),
		new FontOption(4, "fighter.ttf", true),
		new FontOption(3, "le026.ttf", true),
		new FontOption(4, "le171.ttf", true),
		new FontOption(3, "le068.ttf", true)};

	private int formatCode;
	private int colorIndex;
	private int buttonId;

    /**
     * Turns a colour resource id into its packed ARGB value through the application context's
     * Resources; an unknown id throws Resources.NotFoundException.
     */
    public static int resolveColor(int resource) {
        return LApplication.getAppContext().getResources().getColor(resource);
    }

    /**
     * Compares by resolved value, so if two palette entries resolve to the same colour, the lower
     * index is returned.
     */
    public static int indexOfPrimaryColor(int color) {
        for (int index = 0; index < resolvedPrimaryColors.length; index++) {
            if (color == resolvedPrimaryColors[index]) {
                return index;
            }
        }
        return resolvedAccentColors.length - 1;
    }

    /**
     * Returns the matching index, or 6 when no entry matches, so an unknown colour selects the
     * last secondary swatch.
     */
    public static int indexOfSecondaryColor(int color) {
        for (int index = 0; index < resolvedSecondaryColors.length; index++) {
            if (color == resolvedSecondaryColors[index]) {
                return index;
            }
        }
        return resolvedSecondaryColors.length - 1;
    }

    public static int indexOfAccentColor(int color) {
        for (int index = 0; index < resolvedAccentColors.length; index++) {
            if (color == resolvedAccentColors[index]) {
                return index;
            }
        }
        return resolvedAccentColors.length - 1;
    }

    /**
     * For example, a colour that matches none of the seven entries returns 6, the index of the
     * last tint entry.
     */
    public static int indexOfTintColor(int color) {
        for (int index = 0; index < resolvedTintColors.length; index++) {
            if (color == resolvedTintColors[index]) {
                return index;
            }
        }
        return resolvedTintColors.length - 1;
    }

	/**
	 * The values are stored without range checks.
	 */
	public TextStyle(int formatCode, int colorIndex, int buttonId) {
		this.formatCode = formatCode;
		this.colorIndex = colorIndex;
		this.buttonId = buttonId;
	}

	public int getFormatCode() {
		return formatCode;
	}

	public int getButtonId() {
		return buttonId;
	}

	public int getColorIndex() {
		return colorIndex;
	}

}
