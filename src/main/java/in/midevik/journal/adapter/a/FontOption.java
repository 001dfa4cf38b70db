package in.midevik.journal.adapter.a;

/**
 * Immutable holder for a line gap, a font name and an asset flag, all fixed at construction.
 */
public class FontOption {
    private int lineGap;
    private String fontName;
    private boolean asset;

    public FontOption(int lineGap, String fontName, boolean asset) {
        this.lineGap = lineGap;
        this.fontName = fontName;
        this.asset = asset;
    }

    public int getLineGap() {
        return lineGap;
    }

    public boolean isAsset() {
        return asset;
    }

    public String getFontName() {
        return fontName;
    }
}
