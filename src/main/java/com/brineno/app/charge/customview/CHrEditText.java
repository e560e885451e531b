/*
 * An EditText that, outside the layout editor, takes the shared default typeface from G and, on
 * Android 10 (API 29) or newer, justifies its text between words.
 */
package com.brineno.app.charge.customview;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.EditText;

import com.brineno.app.charge.G;

public class CHrEditText extends EditText {
    public CHrEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            applyFont();
        }
    }

    private void applyFont() {
        // Repeats the constructor's edit-mode check, so the method stays guarded wherever it is
        // called from.
        if (!isInEditMode()) {
            setTypeface(G.defaultTypeface);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            }
        }
    }
}
