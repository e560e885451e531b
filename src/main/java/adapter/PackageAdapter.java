/*
 * Shows one row per InternetPackageItem: duration, formatted price, day and night volumes, and the
 * "other" line with the item's own visibility. getView inflates a fresh row on every call and
 * ignores convertView. A tap copies the item's seven values into a map and passes it to the
 * listener with the row's position.
 */
package adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Lists the packages of one category in the package dialog. A tap on a row hands the package's
 * values to the listener.
 */
public class PackageAdapter extends ArrayAdapter<InternetPackageItem> {
    private OnPackageClickListener onPackageClickListener;

    public PackageAdapter(ArrayList<InternetPackageItem> items) {
        // Resource id 0 is passed because getView inflates its own layout, so ArrayAdapter's
        // default row creation is never used.
        super(G.context, 0, items);
    }

    public void setOnPackageClickListener(OnPackageClickListener listener) {
        onPackageClickListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = G.inflater.inflate(R.layout.view_package, parent, false);
        final InternetPackageItem item = getItem(position);
        ((TextView) view.findViewById(R.id.txtDuration)).setText(item.duration);
        ((TextView) view.findViewById(R.id.txtPrice)).setText(G.formatPrice(item.price));
        ((TextView) view.findViewById(R.id.txtDayVolume)).setText(item.dayVolume);
        ((TextView) view.findViewById(R.id.txtNightVolume)).setText(item.nightVolume);
        TextView otherView = (TextView) view.findViewById(R.id.txtOther);
        otherView.setText(item.otherValue);
        // The stored int goes straight to setVisibility, so it must be View.VISIBLE, INVISIBLE or
        // GONE.
        otherView.setVisibility(item.visibility);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LinkedHashMap keeps insertion order, so a listener that iterates the map sees
                // price, other, duration, ussd_code, package_id, day_volume, night_volume in that
                // order.
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                map.put("price", item.price);
                map.put("other", item.otherValue);
                map.put("duration", item.duration);
                map.put("ussd_code", item.ussdCode);
                map.put("package_id", item.packageId);
                map.put("day_volume", item.dayVolume);
                map.put("night_volume", item.nightVolume);
                // There is no null check here, so setOnPackageClickListener must be called before
                // any row can be tapped.
                onPackageClickListener.onItemClick(v, position, map);
            }
        });
        return view;
    }

    public interface OnPackageClickListener {
        /**
         * The map is raw-typed, but every key and value put into it is a String.
         */
        void onItemClick(View v, int position, LinkedHashMap map);
    }
}
