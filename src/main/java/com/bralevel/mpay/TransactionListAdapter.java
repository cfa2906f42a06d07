/*
 * Shows transaction rows from a two-dimensional string array, one inner array per row. Each inner
 * array must have at least six entries: five texts for date, number type, number, type and amount,
 * and a sixth flag that sets the amount's colour.
 */
package com.bralevel.mpay;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The row count comes from the outer array, which is passed to the superclass.
 */
public class TransactionListAdapter extends ArrayAdapter<String[]> {
    private final Context context;
    private final String[][] rows;

    public TransactionListAdapter(Context context, String[][] rows) {
        super(context, R.layout.historique_listrow, rows);
        this.context = context;
        this.rows = rows;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on each call and fills it from the inner array at the row's index.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.historique_listrow, null);
        TextView transDate = (TextView) rowView.findViewById(R.id.transDate);
        TextView transNumType = (TextView) rowView.findViewById(R.id.transNumType);
        TextView transNum = (TextView) rowView.findViewById(R.id.transNum);
        TextView transType = (TextView) rowView.findViewById(R.id.transType);
        TextView transAmnt = (TextView) rowView.findViewById(R.id.transAmnt);
        ImageView transArrow = (ImageView) rowView.findViewById(R.id.transArrow);

        transDate.setText(rows[position][0]);
        transNumType.setText(rows[position][1]);
        transNum.setText(rows[position][2]);
        transType.setText(rows[position][3]);
        transAmnt.setText(rows[position][4]);
        // column 5 tells whether the amount is incoming
        if (rows[position][5].startsWith("true")) {
            // The check is case-sensitive and looks only at the start of the text, so "true" and
            // "trueX" get the green (176, 210, 53), while "True" or "false" get the red (242, 106,
            // 116).
            transAmnt.setTextColor(Color.rgb(176, 210, 53));
        } else {
            transAmnt.setTextColor(Color.rgb(242, 106, 116));
        }

        return rowView;
    }
}
