/*
 * A Button that, outside the layout editor, uses G's default typeface and, from API 29, justifies
 * its label between words.
 */
package com.brineno.app.charge.customview;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.Button;

import com.brineno.app.charge.G;

public class ChrButton extends Button {
    public ChrButton(Context context) {
        super(context);
        if (!isInEditMode()) {
            applyFont();
        }
    }

    public ChrButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            applyFont();
        }
    }

    private void applyFont() {
        setTypeface(G.defaultTypeface);
        // setJustificationMode exists only from API 29, so older devices keep the default
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
    }
}
