/*
 * Shows a list of repayments as RecyclerView rows built from adapter_row_repayment.
 * onCreateViewHolder inflates a row, and its holder looks up the six text views once.
 * onBindViewHolder fills them from the Repayment at the given position. It hides the number,
 * expiry date and apartment lines when that data is missing, and passes the status line to
 * _bindStatus. The list is read at every bind and count, so a change to it shows only after the
 * caller notifies the adapter.
 */
package com.galtaren.semplice.repayment;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galtaren.semplice.R;
import com.galtaren.semplice.building.Apartment;
import com.galtaren.semplice.utils.SanFranciscoProBoldTextView;
import com.galtaren.semplice.utils.SanFranciscoProRegularTextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Binds repayments to rows: name, number, amount in euro, expiry date, status (with the payment
 * date once paid) and apartment. Rows open nothing.
 */
public class RepaymentsAdapter extends RecyclerView.Adapter<RepaymentsAdapter.RepaymentsViewHolder> {

    private ArrayList<Repayment> repayments;
    private LayoutInflater layoutInflater;
    /**
     * Used at bind time to format the string resources and look up the status colours.
     */
    private Context context;

    /**
     * Keeps the caller's list itself, so the pages RepaymentsActivity appends show after
     * notifyDataSetChanged. The list must not be null, or getItemCount throws.
     */
    public RepaymentsAdapter(Context context, ArrayList<Repayment> repayments) {
        this.context = context;
        this.repayments = repayments;
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Static, so a holder keeps no reference to the adapter. The casts require these ids to be
     * views of the two font classes in the row layout; otherwise a ClassCastException is thrown
     * when the holder is built.
     */
    public static class RepaymentsViewHolder extends RecyclerView.ViewHolder {

        public SanFranciscoProBoldTextView tvName, tvAmount, tvStatus;
        public SanFranciscoProRegularTextView tvNumber, tvExpireDate, tvApartment;

        public RepaymentsViewHolder(View v) {
            super(v);
            tvName = (SanFranciscoProBoldTextView) v.findViewById(R.id.tvName);
            tvAmount = (SanFranciscoProBoldTextView) v.findViewById(R.id.tvAmount);
            tvStatus = (SanFranciscoProBoldTextView) v.findViewById(R.id.tvStatus);
            tvNumber = (SanFranciscoProRegularTextView) v.findViewById(R.id.tvNumber);
            tvExpireDate = (SanFranciscoProRegularTextView) v.findViewById(R.id.tvExpireDate);
            tvApartment = (SanFranciscoProRegularTextView) v.findViewById(R.id.tvApartment);
        }
    }

    @Override
    public RepaymentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast requires the root of adapter_row_repayment to be a RelativeLayout. attachToRoot
        // is false because RecyclerView adds the view itself, while parent still supplies the
        // layout params.
        RelativeLayout v = (RelativeLayout) layoutInflater.inflate(R.layout.adapter_row_repayment, parent, false);
        return new RepaymentsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RepaymentsViewHolder holder, int position) {

        final Repayment repayment = repayments.get(position);

        // The name is set on every bind; a null name shows as empty text rather than being hidden.
        holder.tvName.setText(repayment.getName());

        // Every optional text is set or hidden in both branches, because holders are reused.
        if (repayment.getNumber() != null && !repayment.getNumber().isEmpty()) {
            // Reached only for a non-empty number, so the number label never shows without a
            // value.
            holder.tvNumber.setText(context.getString(R.string.repayment_number, repayment.getNumber()));
            holder.tvNumber.setVisibility(View.VISIBLE);
        } else {
            holder.tvNumber.setVisibility(View.GONE);
        }

        // Italian grouping and decimals whatever the device locale: 1234.5 shows as "€ 1.234,50".
        holder.tvAmount.setText(context.getString(R.string.repayment_amount,
                String.format(Locale.ITALY, "%,.2f", repayment.getAmount())));

        // Unlike the number, only null hides the date; an empty string would still show the label
        // with nothing after it.
        if (repayment.getExpireDateForHuman() != null) {
            holder.tvExpireDate.setText(context.getString(R.string.repayment_expire_date, repayment.getExpireDateForHuman()));
            holder.tvExpireDate.setVisibility(View.VISIBLE);
        } else {
            holder.tvExpireDate.setVisibility(View.GONE);
        }

        // Status text, colour and visibility all depend on the status, so they are grouped in one
        // method and set on every bind.
        _bindStatus(holder, repayment);

        Apartment apartment = repayment.getApartment();
        // Both checks are needed: a repayment with no apartment, or an apartment with no name,
        // hides the line.
        if (apartment != null && apartment.getName() != null) {
            holder.tvApartment.setText(context.getString(R.string.repayment_apartment, apartment.getName()));
            holder.tvApartment.setVisibility(View.VISIBLE);
        } else {
            holder.tvApartment.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return repayments.size();
    }

    /**
     * Paid shows the payment date when there is one, Expired and New their label. A missing or
     * unknown status shows nothing.
     */
    private void _bindStatus(RepaymentsViewHolder holder, Repayment repayment) {
        Repayment.Status status = repayment.getStatus();
        String paymentDate = repayment.getPaymentDateForHuman();

        if (status == null) {
            holder.tvStatus.setVisibility(View.GONE);
            return;
        }

        // Made visible again before the switch because this recycled holder may have been hidden
        // for a row with no status.
        holder.tvStatus.setVisibility(View.VISIBLE);
        switch (status) {
            case Paid:
                // With a payment date, the paid_on string takes it as its argument; with null, the
                // plain paid label shows instead.
                if (paymentDate != null) {
                    holder.tvStatus.setText(context.getString(R.string.repayment_status_paid_on, paymentDate));
                } else {
                    holder.tvStatus.setText(context.getString(R.string.repayment_status_paid));
                }
                // Each case sets its own colour, so a recycled holder never keeps the colour of
                // the row it showed before.
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.apple));
                break;
            case Expired:
                holder.tvStatus.setText(context.getString(R.string.repayment_status_expired));
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.brick_red));
                break;
            case New:
                holder.tvStatus.setText(context.getString(R.string.repayment_status_new));
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.anzac));
                break;
        }
    }
}
