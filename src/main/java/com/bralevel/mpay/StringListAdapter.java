/*
 * Shows each string in its own row, built from the list_row layout. The row count and the text for
 * each row both come from the array passed to the constructor.
 */
package com.bralevel.mpay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class StringListAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;

    public StringListAdapter(Context context, String[] strings) {
        super(context, R.layout.list_row, strings);
        this.context = context;
        this.values = strings;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on each call and sets its text from the array at the row's index.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_row, null);
        TextView textView = (TextView) rowView.findViewById(R.id.ListrowTxt);
        textView.setText(values[position]);

        return rowView;
    }
}
