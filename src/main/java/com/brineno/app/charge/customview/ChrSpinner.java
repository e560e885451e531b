/*
 * A drop-down picker made of a label row and a PopupWindow list. Callers must call setChrData, and
 * optionally setChrValue and setSelection, before buildView, because buildView reads dataList at
 * selectedIndex. Tapping the row runs showPopup, which lists every title; picking one updates the
 * label and the selection fields, dismisses the popup and notifies the listener. The popup width
 * comes from the row's measured width, which is read after layout.
 */
package com.brineno.app.charge.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import java.util.ArrayList;

public class ChrSpinner extends LinearLayout {

    /**
     * The context and attributes are kept because the styled attributes are read in buildView, not
     * in the constructor.
     */
    private Context context;
    private AttributeSet attributes;
    /**
     * The titles. valueList runs parallel by index, and when it is non-empty it must hold at least
     * as many entries as dataList.
     */
    private ArrayList<String> dataList;
    private ArrayList<String> valueList;

    private OnChrItemClickListener itemClickListener;
    /**
     * Both stay 0 until the runnable posted in buildView runs after layout.
     */
    private int spinnerWidth;
    private int spinnerHeight;

    /**
     * Sets the initial label and the fallback in getSelectedItemValue. Picking an item from the
     * popup does not change it.
     */
    private int selectedIndex = 0;
    private String selectedTitle;
    private String selectedValue = "";

    private PopupWindow popupWindow;

    public ChrSpinner(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.attributes = attrs;
    }

    /**
     * Builds a new list on each tap and stores the popup in the field, so an item's click
     * dismisses the popup that is showing now.
     */
    private void showPopup(View view, TextView txtData) {
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        LayoutParams scrollViewLayoutParams = new LayoutParams(spinnerWidth, LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(scrollViewLayoutParams);

        LinearLayout parentLayout = new LinearLayout(context);
        parentLayout.setOrientation(LinearLayout.VERTICAL);
        parentLayout.setPadding(5, 5, 5, 5);
        LayoutParams layoutParams = new LayoutParams(spinnerWidth, LayoutParams.WRAP_CONTENT);
        parentLayout.setLayoutParams(layoutParams);

        for (int ii = 0; ii < dataList.size(); ii++) {
            LinearLayout customSearchLayout = (LinearLayout) G.inflater.inflate(R.layout.custom_spinner_popup, null);
            LinearLayout.LayoutParams layoutItemParams = new LinearLayout.LayoutParams(spinnerWidth, LayoutParams.WRAP_CONTENT);
            customSearchLayout.setLayoutParams(layoutItemParams);

            TextView txtItem = (TextView) customSearchLayout.findViewById(R.id.txtData);
            txtItem.setText(dataList.get(ii));

            String itemValue = "";
            // Without a value list, each item's value is "".
            if (valueList != null && valueList.size() > 0) {
                itemValue = valueList.get(ii);
            }
            // tag holds title|value|index
            customSearchLayout.setTag(dataList.get(ii) + "|" + itemValue + "|" + ii);
            customSearchLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The label and selection fields change only when a listener is registered.
                    if (itemClickListener != null) {
                        // Titles and values must not contain "|". For example, "Ten|10|2" gives
                        // title "Ten", value "10" and index 2, and "Ten||2" gives an empty value.
                        String[] tagParts = ((String) view.getTag()).split("[|]");
                        String title = tagParts[0];
                        String value = tagParts[1];

                        int index = Integer.parseInt(tagParts[2]);
                        txtData.setText(title);
                        selectedTitle = title;
                        selectedValue = value;

                        popupWindow.dismiss();
                        itemClickListener.onChrItemClick(title, value, index, dataList.size());
                    }
                }
            });
            parentLayout.addView(customSearchLayout);
        }
        scrollView.addView(parentLayout);

        // A focusable popup takes focus and is dismissed by taps outside it. Its width matches the
        // measured row.
        popupWindow = new PopupWindow(scrollView, this.spinnerWidth, LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_stroke));
        popupWindow.showAsDropDown(view);
    }

    public String getSelectedItemTitle() {
        return selectedTitle;
    }
    public String getSelectedItemValue() {
        // Before any pick, or after a pick with an empty value, the value is read as
        // valueList[selectedIndex], so valueList must then be set and cover that index.
        if (selectedValue.equals("")) {
            return valueList.get(selectedIndex);
        }
        return selectedValue;
    }

    public void buildView() {
        // Clearing the old views lets buildView run again after the data changes without stacking
        // rows.
        removeAllViews();
        TypedArray a = context.obtainStyledAttributes(attributes, R.styleable.ChrSpinner);
        Drawable icon = a.getDrawable(R.styleable.ChrSpinner_spinnerIcon);
        boolean isIconRight = a.getBoolean(R.styleable.ChrSpinner_spinnerIconRight, false);
        int textAlignment = a.getInt(R.styleable.ChrSpinner_spinnerTextGravity, 0);
        a.recycle();

        LinearLayout customSearchLayout = (LinearLayout) G.inflater.inflate(R.layout.custom_spinner_layout, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        customSearchLayout.setLayoutParams(layoutParams);

        TextView txtData = (TextView) customSearchLayout.findViewById(R.id.txtData);
        LinearLayout laySpinner = (LinearLayout) customSearchLayout.findViewById(R.id.laySpinner);
        ImageView imgSpinner = (ImageView) customSearchLayout.findViewById(R.id.imgSpinner);

        if (isIconRight) {
            laySpinner.removeAllViews();
            laySpinner.addView(txtData);
            laySpinner.addView(imgSpinner);
        }

        if (icon != null) {
            imgSpinner.setImageDrawable(icon);
        }
        if (textAlignment > 0) {
            txtData.setGravity(textAlignment);
        }

        // dataList must be set and selectedIndex must be within its range.
        txtData.setText(dataList.get(selectedIndex));
        selectedTitle = dataList.get(selectedIndex);

        // Width and height are 0 until layout, so they are read in a posted runnable.
        customSearchLayout.post(new Runnable() {
            @Override
            public void run() {
                spinnerWidth = customSearchLayout.getWidth();
                spinnerHeight = customSearchLayout.getHeight();
            }
        });
        customSearchLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(view, txtData);
            }
        });

        addView(customSearchLayout);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void setChrData(ArrayList<String> data) {
        dataList = data;
    }

    public void setChrValue(ArrayList<String> values) {
        valueList = values;
    }

    public interface OnChrItemClickListener {
        void onChrItemClick(String title, String value, int index, int total);
    }
    public void setOnChrItemClickListener(OnChrItemClickListener onItemClickListener) {
        itemClickListener = onItemClickListener;
    }

    /**
     * Only stores the index, which takes effect on the next buildView.
     */
    public void setSelection(int index) {
        selectedIndex = index;
    }
}
