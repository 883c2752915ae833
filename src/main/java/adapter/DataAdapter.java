/*
 * Shows one text row per entry of three parallel arrays, built from the name, value and unit when
 * the row is drawn. The arrays are kept by reference, so values written into them appear the next
 * time a row is drawn.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** One row per PID: its name, then its value and unit, read from the arrays ShowData keeps updating. */
public class DataAdapter extends BaseAdapter {
    private final Context context;
    private final String[] names;
    private final float[] values;
    private final String[] units;

    public DataAdapter(Context context, String[] names, float[] values, String[] units) {
        this.context = context;
        this.names = names;
        this.values = values;
        this.units = units;
    }

    @Override
    public int getCount() {
        // The row count comes from names alone, so values and units need at least as many entries.
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list passes one, otherwise inflates the platform's
        // one-line item.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        // The float prints in Java's default form, so 1726 shows as "RPM: 1726.0 rpm".
        row.setText(names[position] + ": " + values[position] + " " + units[position]);
        return row;
    }
}
