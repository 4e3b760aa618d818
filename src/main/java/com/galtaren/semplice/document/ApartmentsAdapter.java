/*
 * Binds the row models built by ApartmentsActivity to a RecyclerView and turns a tap into the
 * hosting activity's result. Each row shows a name and a description and is highlighted when
 * selected. Tapping the building row returns PICK_BUILDING_RESULT, tapping an apartment returns
 * PICK_APARTMENT_RESULT with its label and id, and either way the activity closes.
 */
package com.galtaren.semplice.document;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galtaren.semplice.R;
import com.galtaren.semplice.utils.SanFranciscoProBoldTextView;
import com.galtaren.semplice.utils.SanFranciscoProRegularTextView;

import java.util.ArrayList;

/**
 * Adapter per la gestione della lista di appartamenti.
 */
public class ApartmentsAdapter extends RecyclerView.Adapter<ApartmentsAdapter.ApartmentsViewHolder> {
    /**
     * Replaced by the caller's list in the constructor, so the adapter reads that same list and
     * not a copy.
     */
    private ArrayList<ApartmentModelAdapter> items = new ArrayList<>();
    private Context context;
    private LayoutInflater layoutInflater;
    private Activity activity;

    public static class ApartmentsViewHolder extends RecyclerView.ViewHolder {
        public SanFranciscoProRegularTextView tvDescription;
        public SanFranciscoProBoldTextView tvName;
        public ImageView ivArrowRight;
        public RelativeLayout rlContainer;

        public ApartmentsViewHolder(View itemView) {
            super(itemView);
            /* Dichiarazione dei componenti della UI */
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvName = itemView.findViewById(R.id.tvName);
            ivArrowRight = itemView.findViewById(R.id.ivArrowRight);
            rlContainer = itemView.findViewById(R.id.rlContainer);
        }
    }

    public ApartmentsAdapter(Context context, ArrayList<ApartmentModelAdapter> items) {
        this.context = context;
        this.items = items;
        layoutInflater = LayoutInflater.from(context);
        // The context must be an Activity, since results are set on it and it is finished from the
        // click handler; any other context type fails this cast.
        activity = (Activity) context;
    }

    @Override
    public ApartmentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches rows itself; the row layout's
        // root must be a RelativeLayout for this cast to succeed.
        RelativeLayout view = (RelativeLayout) layoutInflater.inflate(R.layout.adapter_apartments_row, parent, false);
        return new ApartmentsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ApartmentsViewHolder holder, int position) {
        // Final so the click listener below captures the model for this position.
        final ApartmentModelAdapter apartment = items.get(position);
        holder.tvName.setText(apartment.getName());
        holder.tvDescription.setText(String.format("%s", apartment.getDescription()));

        // A selected row shows the arrow and the gallery background. This marks the scope
        // DocumentActivity is currently showing. Any other row, also a recycled one, shows neither.
        if(apartment.isSelected()){
            holder.ivArrowRight.setVisibility(View.VISIBLE);
            holder.rlContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.gallery));
        }else{
            holder.ivArrowRight.setVisibility(View.GONE);
            holder.rlContainer.setBackground(null);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The building row sends an empty intent: DocumentActivity resets to building
                // scope and keeps its own building data.
                if(apartment.isBuilding()){
                    Intent intent = new Intent();
                    activity.setResult(DocumentActivity.PICK_BUILDING_RESULT, intent);
                    activity.finish();
                }else{
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // %S upper-cases the description, so name "Box" and description "b 2" give
                    // "Box B 2"; DocumentActivity shows this text in its header.
                    bundle.putString("description",String.format("%s %S",apartment.getName(), apartment.getDescription()));
                    // The id travels as text and comes back to ApartmentsActivity as the
                    // apartmentID extra that picks the selected row.
                    bundle.putString("id", String.format("%s",apartment.getId()));
                    intent.putExtras(bundle);
                    activity.setResult(DocumentActivity.PICK_APARTMENT_RESULT, intent);
                    activity.finish();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
