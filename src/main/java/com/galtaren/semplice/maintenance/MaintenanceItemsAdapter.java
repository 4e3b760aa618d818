/*
 * Binds a list of maintenance records into rows showing the type heading, title, creation date,
 * status badge and category icon. The adapter keeps the reference to the list it is given and
 * reads it only by position and size. Tapping a row opens MaintenanceDetailActivity with the
 * building ID and the row's record converted to JSON by Gson; these are the two extras that
 * activity reads at creation.
 */
package com.galtaren.semplice.maintenance;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.galtaren.semplice.R;
import com.galtaren.semplice.utils.SanFranciscoProBoldTextView;
import com.galtaren.semplice.utils.SanFranciscoProRegularTextView;

import java.util.ArrayList;

public class MaintenanceItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater mInflater;
    private ArrayList<MaintenanceResponse> maintenanceItems;
    private String buildingId;

    /**
     * Looks up the row's child views once per inflated row, so binding does not search the layout
     * again.
     */
    public static class MaintenanceItemsViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivType;
        public SanFranciscoProBoldTextView tvTitle, tvStatus;
        public SanFranciscoProRegularTextView tvCreatedDate, tvDescription;

        public MaintenanceItemsViewHolder(View itemView) {
            super(itemView);

            ivType = itemView.findViewById(R.id.ivType);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvCreatedDate = itemView.findViewById(R.id.tvCreatedDate);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvStatus = itemView.findViewById(R.id.tvStatus);
        }
    }

    public MaintenanceItemsAdapter(Context context, ArrayList<MaintenanceResponse> maintenanceItems, String buildingId) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.maintenanceItems = maintenanceItems;
        this.buildingId = buildingId;
    }

    /**
     * Inflates with attachToRoot false and leaves attaching the row to the RecyclerView; the cast
     * requires the row layout's root to be a RelativeLayout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout layout = (RelativeLayout)mInflater.inflate(R.layout.adapter_row_maintenance,parent,false);

        return new MaintenanceItemsViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only MaintenanceItemsViewHolder
        // instances.
        final MaintenanceItemsViewHolder maintenanceItemsViewHolder = (MaintenanceItemsViewHolder) holder;
        final MaintenanceResponse maintenance = maintenanceItems.get(position);

        maintenanceItemsViewHolder.tvDescription.setText(maintenance.getTitle());
        maintenanceItemsViewHolder.tvCreatedDate.setText(maintenance.getCreatedDateForHuman());

        // Each case sets both the background and the text, so a recycled row does not keep the
        // previous row's badge.
        switch(maintenance.getCurrentStatus()) {
            case New:
                maintenanceItemsViewHolder.tvStatus.setBackground(ContextCompat.getDrawable(context, R.drawable.tv_radius_science_blue));
                maintenanceItemsViewHolder.tvStatus.setText(context.getString(R.string.maintenance_status_new));
                break;
            case Working:
                maintenanceItemsViewHolder.tvStatus.setBackground(ContextCompat.getDrawable(context, R.drawable.tv_radius_anzac));
                maintenanceItemsViewHolder.tvStatus.setText(context.getString(R.string.maintenance_status_working));
                break;
            case TakeInCharge:
                maintenanceItemsViewHolder.tvStatus.setBackground(ContextCompat.getDrawable(context, R.drawable.tv_radius_anzac));
                maintenanceItemsViewHolder.tvStatus.setText(context.getString(R.string.maintenance_status_working));
                break;
            case Canceled:
                maintenanceItemsViewHolder.tvStatus.setBackground(ContextCompat.getDrawable(context, R.drawable.tv_radius_brick_red));
                maintenanceItemsViewHolder.tvStatus.setText(context.getString(R.string.maintenance_status_canceled));
                break;
            case Closed:
                maintenanceItemsViewHolder.tvStatus.setBackground(ContextCompat.getDrawable(context, R.drawable.tv_radius_apple));
                maintenanceItemsViewHolder.tvStatus.setText(context.getString(R.string.maintenance_status_closed));
                break;
        }

        // The maintenance type chooses the row heading; the record's own title goes into
        // tvDescription.
        switch(maintenance.getMaintenanceType()) {
            case Ordinary:
                maintenanceItemsViewHolder.tvTitle.setText(context.getString(R.string.maintenance_ordinary));
                break;
            case Extraordinary:
                maintenanceItemsViewHolder.tvTitle.setText(context.getString(R.string.maintenance_extraordinary));
                break;
        }

        // Only category IDs 1 to 4 set an icon. A null category or any other ID shows none, also in
        // a recycled row.
        maintenanceItemsViewHolder.ivType.setImageDrawable(null);
        if(maintenance.getCategory() != null) {
            switch(maintenance.getCategory().getMaintenanceCategoryId()) {
                case 1:
                    maintenanceItemsViewHolder.ivType.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_garden));
                    break;
                case 2:
                    maintenanceItemsViewHolder.ivType.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_elevator));
                    break;
                case 3:
                    maintenanceItemsViewHolder.ivType.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_power));
                    break;
                case 4:
                    maintenanceItemsViewHolder.ivType.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_water));
                    break;
            }
        }

        // Each bind sets a new listener that captures this position's record, so a recycled row
        // opens the record it shows now. The detail activity parses the JSON back into
        // MaintenanceResponse.
        maintenanceItemsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MaintenanceDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("buildingId", buildingId);
                bundle.putString("maintenanceJSON", new Gson().toJson(maintenance));
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count equals the list size; an empty list shows no rows.
        return maintenanceItems.size();
    }
}
