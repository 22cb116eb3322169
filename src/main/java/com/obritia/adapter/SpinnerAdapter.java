/*
 * Shows a list of strings in a spinner where the entry at position 0 acts as a hint: it is drawn
 * gray in the drop-down list and can't be picked, while every other entry is drawn black.
 */
package com.obritia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SpinnerAdapter extends ArrayAdapter <String> {

    public SpinnerAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        // The cast assumes that the item layout given to the constructor is a bare TextView; any
        // other root view throws ClassCastException here and in getView.
        TextView tv = (TextView) view;
        tv.setPadding(20,20,20,20);
        if(position == 0){
            // Set the hint text color gray
            tv.setTextColor(Color.GRAY);
        }
        else {
            tv.setTextColor(Color.BLACK);
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView tv = (TextView) view;
        // Position 0 keeps the layout's own text color in the collapsed view.
        if (position != 0) {
            tv.setTextColor(Color.BLACK);
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for position 0 stops the hint from being selected in the drop-down list.
        if (position == 0) {
            return false;
        } else {
            return true;
        }
    }
}
