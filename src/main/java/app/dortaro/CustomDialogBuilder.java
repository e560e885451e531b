/*
 * A fluent builder: the setters only store fields, and nothing is built until show. show inflates
 * the dialog layout and reveals only the parts whose values are set. It adds one result row per
 * entry of keys, filled from items, and moves the custom and footer views in. It then opens a
 * title-less Dialog with a transparent window. The rows map, keyed by row key, lets setKeyIcon and
 * getValueView reach rows after show, while keyIcons keeps icons set before show so createRow can
 * apply them.
 */
package app.dortaro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds and shows the app's dialogs: a header title with a close word, a message, a result table (label and
 * value rows), a custom view and a footer view.
 */
public class CustomDialogBuilder {

    private final Activity activity;
    private final Context context;
    /**
     * Only "noContent" and "custom" change anything: both keep the message hidden. Every other
     * value behaves like the default.
     */
    private String type = "simpleDialog";
    private String title = "";
    /**
     * Null keeps the layout's title color. setTitleColor (a color value) and setTextColor (a color
     * resource) both write this field, so the last call wins.
     */
    private Integer titleColor;
    private Integer headerColor;
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside = false;
    private String messageHead = "";
    /**
     * Null leaves the message view hidden.
     */
    private String message;
    private String guide;
    private View customView;
    private View footerView;
    /**
     * Dialog width in dp. Zero or less makes the window MATCH_PARENT.
     */
    private int width;
    /**
     * Padding in dp, ordered left, top, right, bottom. Null keeps the layout's padding.
     */
    private int[] padding;
    /**
     * The list order is the row order. A key missing from items gets an empty value.
     */
    private ArrayList<String> keys = new ArrayList<>();
    private JSONObject items = new JSONObject();
    /**
     * A row whose key equals this shows a drawable resource instead of text, if its item value is
     * an Integer.
     */
    private String imageKey = "";
    /**
     * A row whose key equals this shows its "text,tag" value as the action view instead of a
     * value.
     */
    private String linkKey = "";
    private String copyKey = "";
    /**
     * Filled by createRow and cleared at each show, so getValueView returns null before the first
     * show.
     */
    private final Map<String, LinearLayout> rows = new HashMap<>();
    /**
     * Unlike rows, this map survives repeated show calls, so its icons reappear on every rebuild.
     */
    private final Map<String, Integer> keyIcons = new HashMap<>();

    public CustomDialogBuilder(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public CustomDialogBuilder setType(String type) {
        this.type = type;
        return this;
    }

    public CustomDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public CustomDialogBuilder setTitleColor(int colorValue) {
        this.titleColor = colorValue;
        return this;
    }

    public CustomDialogBuilder setHeaderColor(int colorRes) {
        // The resource is resolved right away, so the context must be usable when this setter is
        // called.
        this.headerColor = context.getResources().getColor(colorRes);
        return this;
    }

    public CustomDialogBuilder setTextColor(int colorRes) {
        this.titleColor = context.getResources().getColor(colorRes);
        return this;
    }

    public CustomDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public CustomDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    /**
     * The message is HTML (line breaks and links).
     */
    public CustomDialogBuilder setMessage(String head, String msg) {
        this.messageHead = head;
        this.message = msg;
        return this;
    }

    public CustomDialogBuilder setCustomView(View view) {
        this.customView = view;
        return this;
    }

    public CustomDialogBuilder setFooterView(View view) {
        this.footerView = view;
        return this;
    }

    public CustomDialogBuilder setErrorContent(String msg, String guide) {
        // This writes the same message field as setMessage, so whichever call comes last supplies
        // the message. The guide is shown as plain text.
        this.message = msg;
        this.guide = guide;
        return this;
    }

    public CustomDialogBuilder setWidth(int dp) {
        this.width = dp;
        return this;
    }

    public CustomDialogBuilder setPadding(int left, int top, int right, int bottom) {
        this.padding = new int[]{left, top, right, bottom};
        return this;
    }

    public CustomDialogBuilder setKeys(ArrayList<String> keys) {
        this.keys = keys;
        return this;
    }

    public CustomDialogBuilder setItems(JSONObject items) {
        this.items = items;
        return this;
    }

    public CustomDialogBuilder setImageKey(String key) {
        this.imageKey = key;
        return this;
    }

    public CustomDialogBuilder setLinkKey(String key) {
        this.linkKey = key;
        return this;
    }

    public CustomDialogBuilder setCopyKey(String key) {
        this.copyKey = key;
        return this;
    }

    /**
     * Puts an icon at the start of the key's row (its first child, the row's action view).
     */
    public CustomDialogBuilder setKeyIcon(int drawable, String key) {
        // Storing the icon first lets a later show apply it. The live update below only happens
        // once show has built the row.
        keyIcons.put(key, drawable);
        LinearLayout row = rows.get(key);
        if (row != null) {
            TextView action = (TextView) row.getChildAt(0);
            action.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
            action.setVisibility(View.VISIBLE);
        }
        return this;
    }

    /**
     * The first child of the key's row: the link of a link row, the icon of the others; null when
     * the dialog has no such row. Its parent is the row, whose child 1 is a HorizontalScrollView
     * holding a LinearLayout with the value TextView first.
     */
    public View getValueView(String key) {
        LinearLayout row = rows.get(key);
        return row == null ? null : row.getChildAt(0);
    }

    public Dialog show() {
        View root = G.inflater.inflate(R.layout.dialog_custom, null);
        TextView titleView = root.findViewById(R.id.txtDialogTitle);
        TextView closeView = root.findViewById(R.id.txtDialogClose);
        TextView headView = root.findViewById(R.id.txtDialogHead);
        TextView messageView = root.findViewById(R.id.txtDialogMessage);
        TextView guideView = root.findViewById(R.id.txtDialogGuide);
        LinearLayout itemsLayout = root.findViewById(R.id.layDialogItems);
        LinearLayout contentLayout = root.findViewById(R.id.layDialogContent);
        LinearLayout footerLayout = root.findViewById(R.id.layDialogFooter);
        // The close word appears only together with a non-empty title; otherwise both keep the
        // layout's visibility.
        if (!title.equals("")) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
            closeView.setVisibility(View.VISIBLE);
        }
        if (titleColor != null) {
            titleView.setTextColor(titleColor);
            closeView.setTextColor(titleColor);
        }
        if (headerColor != null) {
            // Only the title view's background is painted, not the whole header.
            titleView.setBackgroundColor(headerColor);
        }
        if (messageHead != null && !messageHead.equals("")) {
            headView.setText(messageHead);
            headView.setVisibility(View.VISIBLE);
        }
        if (message != null && !type.equals("noContent") && !type.equals("custom")) {
            // The text is parsed as HTML, and LinkMovementMethod makes its links tappable.
            messageView.setText(Html.fromHtml(message));
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            messageView.setVisibility(View.VISIBLE);
        }
        if (guide != null) {
            guideView.setText(guide);
            guideView.setVisibility(View.VISIBLE);
        }
        // Rows are rebuilt on each show, so stale rows from an earlier show are dropped first.
        rows.clear();
        for (String key : keys) {
            itemsLayout.addView(createRow(key));
        }
        if (customView != null) {
            // A view can have only one parent. Detaching it first lets the same view be passed to
            // several show calls without addView throwing.
            if (customView.getParent() != null) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            contentLayout.addView(customView);
        }
        if (footerView != null) {
            if (footerView.getParent() != null) {
                ((ViewGroup) footerView.getParent()).removeView(footerView);
            }
            footerLayout.addView(footerView);
        }
        if (padding != null) {
            root.setPadding(dpToPx(padding[0]), dpToPx(padding[1]), dpToPx(padding[2]), dpToPx(padding[3]));
        }
        final Dialog dialog = new Dialog(activity);
        // Android requires window features to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        // The header's close word dismisses the dialog, also one that back does not cancel.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // For example, width 300 gives dpToPx(300) pixels. A width of 0 keeps the full-width
            // window.
            window.setLayout(width > 0 ? dpToPx(width) : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
        return dialog;
    }

    private LinearLayout createRow(String key) {
        LinearLayout row = (LinearLayout) G.inflater.inflate(R.layout.dialog_result_row, null);
        TextView action = row.findViewById(R.id.txtRowAction);
        TextView valueView = row.findViewById(R.id.txtRowValue);
        LinearLayout valueLayout = row.findViewById(R.id.layRowValue);
        ((TextView) row.findViewById(R.id.txtRowKey)).setText(key);
        // opt returns null for a missing key, which falls through to the plain branch and an empty
        // value.
        Object value = items.opt(key);
        // If the image key's value is not an Integer, the row falls through to plain text.
        if (key.equals(imageKey) && value instanceof Integer) {
            ImageView image = new ImageView(activity);
            image.setImageResource((Integer) value);
            valueLayout.addView(image, 0);
            valueView.setVisibility(View.GONE);
        } else if (key.equals(linkKey) && value != null) {
            // The limit of 2 splits only at the first comma: "Pay,a,b" gives text "Pay" and tag
            // "a,b", and "Pay" alone gives tag "".
            String[] link = value.toString().split(",", 2);
            action.setText(link[0]);
            action.setTag(link.length > 1 ? link[1] : "");
            action.setVisibility(View.VISIBLE);
            valueView.setVisibility(View.GONE);
        } else {
            valueView.setText(value == null ? "" : value.toString());
        }
        // A copy row shows its action view, which getValueView returns for this key.
        if (key.equals(copyKey)) {
            action.setVisibility(View.VISIBLE);
        }
        Integer icon = keyIcons.get(key);
        if (icon != null) {
            action.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            action.setVisibility(View.VISIBLE);
        }
        rows.put(key, row);
        return row;
    }

    private int dpToPx(int dp) {
        // Adding 0.5 rounds to the nearest pixel: 15 dp at density 2.75 is 41.25, plus 0.5 is
        // 41.75, which truncates to 41.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
