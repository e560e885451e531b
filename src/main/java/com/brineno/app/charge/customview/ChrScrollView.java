/*
 * A plain ScrollView subclass with the code and layout-inflation constructors; it adds no behavior
 * of its own.
 */
package com.brineno.app.charge.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The app's ScrollView.
 */
public class ChrScrollView extends ScrollView {

    public ChrScrollView(Context context) {
        super(context);
    }

    public ChrScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
