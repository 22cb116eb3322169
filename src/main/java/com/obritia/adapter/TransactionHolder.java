/*
 * Caches the five text views of one transaction row when it is built and registers itself as the
 * row's click handler. It forwards each tap, with the current layout position, to the listener
 * that the adapter installs on every bind.
 */
package com.obritia.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obritia.R;
import com.obritia.view.activities.ItemClickListener;

public class TransactionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Package-private so that TransactionAdapter can set the texts directly.
     */
    TextView amount, transref, date, service, currency;
    private ItemClickListener clickListener;

    TransactionHolder(View itemView) {
        super(itemView);
        amount = itemView.findViewById(R.id.amount);
        transref = itemView.findViewById(R.id.transref);
        date = itemView.findViewById(R.id.date);
        service = itemView.findViewById(R.id.service);
        currency = itemView.findViewById(R.id.currency);
        itemView.setOnClickListener(this);
    }
    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }
    @Override
    public void onClick(View v) {
        // Throws NullPointerException if a tap arrives before setClickListener has been called.
        clickListener.onClick(v, getLayoutPosition(), false);
    }
}
