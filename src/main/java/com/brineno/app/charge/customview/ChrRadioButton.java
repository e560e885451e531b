/*
 * A RadioButton that, outside the layout editor, uses G's default typeface and, from API 29,
 * justifies its label between words.
 */
package com.brineno.app.charge.customview;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.brineno.app.charge.G;

public class ChrRadioButton extends RadioButton {
    public ChrRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            applyFont();
        }
    }

    private void applyFont() {
        setTypeface(G.defaultTypeface);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
    }
}
