package app.styles;

import com.irancell_charge.app.R;

/**
 * The attribute sets of the app's custom views (res/values/attrs.xml).
 */
public class StyleAttrs {

    /** 0 justify (boolean). */
    public static final int[] textView = R.styleable.ChrTextView;
    /** 0 text gravity, 1 icon, 2 icon on the right. */
    public static final int[] searchView = R.styleable.ChrSearchView;
    /** 0 icon, 1 icon on the right, 2 text gravity. */
    public static final int[] spinner = R.styleable.ChrSpinner;
}
