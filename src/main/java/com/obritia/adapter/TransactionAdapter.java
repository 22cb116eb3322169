/*
 * Binds a list of Transaction records to rows inflated from model_transaction. The adapter holds
 * the caller's list itself, so clearAll and any outside changes act on the same data. Each row
 * shows the reference, an amount formatted with its alphabetic currency, a service label and a
 * date, all resolved through the Constants tables. Tapping a row turns that transaction into JSON
 * with Gson and starts DetailTransaction with it under the MSG_KEY extra.
 */
package com.obritia.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obritia.R;
import com.obritia.config.Constants;
import com.obritia.data.items.Transaction;
import com.obritia.utils.Utilities;
import com.obritia.view.activities.DetailTransaction;
import com.obritia.view.activities.ItemClickListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Locale;

public class TransactionAdapter extends RecyclerView.Adapter <TransactionHolder>{
    private ArrayList<Transaction> transactions;
    private Context c;

    public TransactionAdapter(ArrayList<Transaction> transactions, Context c) {
        this.c = c;
        this.transactions = transactions;
    }

    @Override
    public TransactionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.model_transaction, parent, false);
        return new TransactionHolder(view);
    }

    @Override
    public void onBindViewHolder(TransactionHolder holder, int position) {
        holder.transref.setText("N° "+transactions.get(position).getRrn());
        // A numeric currency code such as 952 resolves to XOF; a code missing from
        // Constants.currency yields null for both the amount formatting and the currency text.
        holder.amount.setText(Utilities.FormatAmount(transactions.get(position).getBasic_amount(),Constants.currency.get(transactions.get(position).getCurrency())));
        holder.currency.setText(Constants.currency.get(transactions.get(position).getCurrency()));
        // Only a French default language picks the French labels; every other language uses the
        // English map.
        if (Locale.getDefault().getLanguage().equals("fr")) {
            holder.service.setText(Constants.servicefr.get(transactions.get(position).getService_id()));
        } else {
            holder.service.setText(Constants.serviceen.get(transactions.get(position).getService_id()));
        }

        holder.date.setText(Utilities.getDate("dd/MM/yyyy - HH:mm:ss",transactions.get(position).getDate()));

        holder.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position, boolean isLongClick) {
                Gson gson = new Gson();
                Intent i = new Intent(c, DetailTransaction.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("MSG_KEY", gson.toJson(transactions.get(position)));
                c.startActivity(i);
                ((Activity) c).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            }
        });
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    public void clearAll() {
        // The count is taken before clearing, so a list of twelve rows produces
        // notifyItemRangeRemoved(0, 12).
        int size = transactions.size();
        transactions.clear();
        notifyItemRangeRemoved(0,size);
    }



}
