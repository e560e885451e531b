/*
 * A search bar built by inflating custom_search_view into this LinearLayout. Styled attributes
 * choose the icon, the side the icon sits on and the text gravity. Typing, pressing Enter and
 * tapping the icon are each passed to one OnSearchListener set through
 * setOnChrSearchClickListener. Every callback first checks the listener for null, so events before
 * registration are dropped.
 */
package com.brineno.app.charge.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

public class ChrSearchView extends LinearLayout {

    private OnSearchListener listener;
    public ChrSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The TypedArray must be recycled after use, so all three values are read first.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChrSearchView);
        Drawable icon = a.getDrawable(R.styleable.ChrSearchView_chrSearchIcon);
        boolean isIconRight = a.getBoolean(R.styleable.ChrSearchView_chrSearchIconRight, false);
        int textAlignment = a.getInt(R.styleable.ChrSearchView_chrSearchGravity, 0);
        a.recycle();

        // With a null root, the inflated layout's own root params are not applied, so they are set
        // explicitly on the next lines.
        LinearLayout customSearchLayout = (LinearLayout) G.inflater.inflate(R.layout.custom_search_view, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        customSearchLayout.setLayoutParams(layoutParams);

        ImageView imgSearch = (ImageView) customSearchLayout.findViewById(R.id.imgSearch);
        EditText edtSearch = (EditText) customSearchLayout.findViewById(R.id.edtSearch);

        // Removing and re-adding the views puts the text field first and the icon after it, so in
        // a left-to-right row the icon ends up on the right. Any other children of the inflated
        // row are dropped.
        if (isIconRight) {
            customSearchLayout.removeAllViews();
            customSearchLayout.addView(edtSearch);
            customSearchLayout.addView(imgSearch);
        }

        if (icon != null) {
            imgSearch.setImageDrawable(icon);
        }
        // A value of 0 (the default when the attribute is unset) keeps the layout's gravity. Any
        // positive value is passed on as Gravity flags, and only then is the hint set.
        if (textAlignment > 0) {
            edtSearch.setGravity(textAlignment);
            // A hint, not field text, so no search reports it as typed text.
            edtSearch.setHint("  Search...");
        }
        imgSearch.setClickable(true);

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, each typed character included, and passes the whole current
                // text.
                if (listener != null) {
                    listener.onSearchTextChanged(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        edtSearch.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of Enter is consumed. Returning true stops the field from
                // handling Enter itself. The matching ACTION_UP and all other keys fall through
                // with false.
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (listener != null) {
                            listener.onSearchSubmit(edtSearch.getText().toString());
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        imgSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The emptiness test is an exact match with "", so a field of only spaces
                    // counts as non-empty.
                    boolean isEmpty = edtSearch.getText().toString().equals("");
                    if (isEmpty) {
                        edtSearch.requestFocus();
                    }
                    // With an empty field, focus moves to it and the call is onSearchClick(false,
                    // ""). With "abc", it is onSearchClick(true, "abc").
                    listener.onSearchClick(!isEmpty, (!isEmpty ? edtSearch.getText().toString() : ""));
                }
            }
        });

        addView(customSearchLayout);
    }

    public interface OnSearchListener {
        void onSearchClick(boolean isValid, String searchText);
        void onSearchTextChanged(String text);
        void onSearchSubmit(String text);
    }
    /**
     * Replaces any earlier listener, and passing null silences all three callbacks.
     */
    public void setOnChrSearchClickListener(OnSearchListener onSearchListener) {
        listener = onSearchListener;
    }
}
