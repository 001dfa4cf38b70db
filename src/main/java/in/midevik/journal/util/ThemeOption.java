/*
 * Defines the catalogue of selectable themes as one static list of immutable ThemeOption records,
 * each bundling four style resource ids with two colours. Colours are resolved through
 * LApplication.resolveColor while the class initialises, so the list is built on first use of
 * ThemeOption and LApplication must be able to resolve colours by then. The list holds sixteen
 * entries, so valid positions run from 0 to 15.
 */
package in.midevik.journal.util;

import java.util.ArrayList;

/**
 * One selectable theme: its light, dark, light alt and dark alt styles, plus two resolved colours.
 */
public class ThemeOption {
    public final int lightStyle;

    public final int darkStyle;
    public final int lightAltStyle;
    public final int darkAltStyle;

    public final int primaryColor;
    public final int accentColor;

     /**
      * Private, so the static list is the only place instances are created.
      */
     private ThemeOption(int lightStyle, int darkStyle, int lightAltStyle, int darkAltStyle, int primaryColor, int accentColor) {
        this.lightStyle = lightStyle;

        this.darkStyle = darkStyle;
        this.lightAltStyle = lightAltStyle;
        this.darkAltStyle = darkAltStyle;

        this.primaryColor = primaryColor;
        this.accentColor = accentColor;
    }


    /**
     * Double-brace initialisation: an anonymous ArrayList subclass whose initializer adds the
     * entries in order, so each theme's position is fixed by its line order here. The list field
     * is public and not final, so any code can replace or modify it.
     */
    public static ArrayList<ThemeOption> themes = new ArrayList<ThemeOption>() {{
        add(new ThemeOption(2131689529, 2131689527, 2131689530, 2131689528, getColor(2131099869), getColor(2131099870)));
        add(new ThemeOption(2131689500, 2131689498, 2131689501, 2131689499, getColor(2131099734), getColor(2131099735)));
        add(new ThemeOption(2131689541, 2131689539, 2131689542, 2131689540, getColor(2131099885), getColor(2131099886)));
        add(new ThemeOption(2131689525, 2131689523, 2131689526, 2131689524, getColor(2131099784), getColor(2131099785)));
        add(new ThemeOption(2131689533, 2131689531, 2131689534, 2131689532, getColor(2131099872), getColor(2131099873)));
        add(new ThemeOption(2131689537, 2131689535, 2131689538, 2131689536, getColor(2131099882), getColor(2131099883)));
        add(new ThemeOption(2131689504, 2131689502, 2131689505, 2131689503, getColor(2131099736), getColor(2131099737)));
        add(new ThemeOption(2131689516, 2131689514, 2131689517, 2131689515, getColor(2131099780), getColor(2131099781)));
        add(new ThemeOption(2131689512, 2131689510, 2131689513, 2131689511, getColor(2131099764), getColor(2131099765)));
        add(new ThemeOption(2131689545, 2131689543, 2131689546, 2131689544, getColor(2131099901), getColor(2131099902)));
        add(new ThemeOption(2131689521, 2131689519, 2131689522, 2131689520, getColor(2131099782), getColor(2131099783)));
        add(new ThemeOption(2131689487, 2131689481, 2131689488, 2131689482, getColor(2131099681), getColor(2131099682)));
        add(new ThemeOption(2131689496, 2131689494, 2131689497, 2131689495, getColor(2131099732), getColor(2131099733)));
        add(new ThemeOption(2131689491, 2131689489, 2131689492, 2131689490, getColor(2131099694), getColor(2131099695)));
        add(new ThemeOption(2131689485, 2131689483, 2131689486, 2131689484, getColor(2131099683), getColor(2131099684)));
        add(new ThemeOption(2131689508, 2131689506, 2131689509, 2131689507, getColor(2131099761), getColor(2131099763)));
    }};


    /**
     * Turns a colour resource id into a colour value through LApplication; it runs during static
     * initialisation while the list is built.
     */
    public static int getColor(int resId) {
        return LApplication.resolveColor(resId);
    }
}
