/*
 * A TextView that, outside the layout editor, uses G's default typeface and, from API 29,
 * justifies its text between words unless the justify attribute turns this off.
 */
package com.brineno.app.charge.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brineno.app.charge.G;

import com.irancell_charge.app.R;

public class ChrTextView extends TextView {

    public ChrTextView(Context context) {
        super(context);
        if (!isInEditMode()) {
            applyFont(context, null);
        }
    }

    public ChrTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            applyFont(context, attrs);
        }
    }

    /**
     * The justify attribute turns justification on or off, and it defaults to on.
     */
    private void applyFont(Context context, AttributeSet attrs) {
        setTypeface(G.defaultTypeface);
        boolean applyJustifyMode = true;
        // The one-argument constructor passes null attributes, so justification then stays on
        // without reading any styled attributes.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChrTextView);
            applyJustifyMode = a.getBoolean(R.styleable.ChrTextView_justify, true);
            a.recycle();
        }

        // Justification is applied only when both the API 29 check and the attribute allow it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && applyJustifyMode) {
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
    }
}
