/*
 * Builds one circular color swatch for each entry in ThemeOption.themes, for display in a grid.
 * The constructor reads the light/dark mode and the saved theme index from preferences once.
 * getView uses the mode to pick the border drawable under each swatch, and uses the saved index to
 * decide which swatch shows its check mark. Each background is a state list: the pressed state
 * shows the theme's accent color and the default state shows its primary color. A preference
 * changed after construction only shows up in a new adapter.
 */
package in.midevik.journal.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import in.midevik.journal.R;
import in.midevik.journal.util.LApplication;
import in.midevik.journal.util.ThemeOption;

public class ColorSwatchAdapter extends BaseAdapter {

    /**
     * A value of 1 selects the light border drawables and any other value selects the dark ones;
     * it defaults to 1 when the preference is unset.
     */
    private final int lightDarkMode;
    /**
     * This is compared directly with the grid position, so it acts as an index into
     * ThemeOption.themes; it defaults to 9.
     */
    private final int themeId;
    private static final String TAG = "j";
    private Context context;

    public ColorSwatchAdapter(Context context) {
        this.context = context;
        lightDarkMode = LApplication.getPrefInt("light_dark", 1);
        themeId = LApplication.getPrefInt("theme_id", 9);
    }

    @Override
    public int getCount() {
        return ThemeOption.themes.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Only the view is reused; its drawables and check mark are set again for this position.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.grid_item_color_swatch, parent, false);
        }
        StateListDrawable background = new StateListDrawable();
        GradientDrawable circle = (GradientDrawable) LApplication.loadDrawable(R.drawable.color_swatch_circle);
        GradientDrawable ring = (GradientDrawable) LApplication.loadDrawable(R.drawable.color_swatch_ring);
        // mutate() keeps the setColor call below from reaching other drawables loaded from the
        // same resource.
        GradientDrawable ringPressed = (GradientDrawable) ring.mutate();
        circle.setColor(ThemeOption.themes.get(position).primaryColor);
        ringPressed.setColor(ThemeOption.themes.get(position).accentColor);
        LayerDrawable drawable;
        LayerDrawable drawablePressed;
        if (1 == lightDarkMode) {
            drawable = new LayerDrawable(new GradientDrawable[]{
                    (GradientDrawable) LApplication.loadDrawable(R.drawable.color_swatch_circle_border),
                    circle
            });
            drawablePressed = new LayerDrawable(new GradientDrawable[]{
                    (GradientDrawable) LApplication.loadDrawable(R.drawable.color_swatch_circle_border),
                    ringPressed
            });
        } else {
            drawable = new LayerDrawable(new GradientDrawable[]{
                    (GradientDrawable) LApplication.loadDrawable(R.drawable.color_swatch_circle_border_dark),
                    circle
            });
            drawablePressed = new LayerDrawable(new GradientDrawable[]{
                    (GradientDrawable) LApplication.loadDrawable(R.drawable.color_swatch_circle_border_dark),
                    ringPressed
            });
        }

        // The pressed state has to be added first. A StateListDrawable uses the first state set
        // that matches, and the empty set matches every state, so adding the empty set first would
        // hide the pressed look.
        background.addState(new int[]{android.R.attr.state_pressed}, drawablePressed);
        background.addState(new int[]{}, drawable);
        // Mark the currently selected theme
        view.findViewById(R.id.selected_check).setVisibility(themeId == position ? View.VISIBLE : View.INVISIBLE);
        view.setBackground(background);
        return view;
    }
}
