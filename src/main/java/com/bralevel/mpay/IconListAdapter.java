/*
 * Shows each string beside an icon, taking the icon from a parallel array of drawable resource
 * ids. The row count comes from the string array, so the icon array must be at least as long as
 * that.
 */
package com.bralevel.mpay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class IconListAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;
    private final int[] icons;

    public IconListAdapter(Context context, String[] strings, int[] images) {
        super(context, R.layout.list_row_with_icon, strings);
        this.context = context;
        this.values = strings;
        this.icons = images;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on each call and fills it from the two arrays at the same index.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_row_with_icon, null);
        TextView textView = (TextView) rowView.findViewById(R.id.ListrowTxt);
        textView.setText(values[position]);
        ImageView icon = (ImageView) rowView.findViewById(R.id.imageView2);
        icon.setImageResource(icons[position]);

        return rowView;
    }
}
