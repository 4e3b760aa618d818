package com.galtaren.semplice.maintenance;

import com.google.gson.annotations.SerializedName;

/**
 * Categoria di una manutenzione. Only the id is read: 1 garden, 2 elevator, 3 power, 4 water pick
 * the icon in MaintenanceItemsAdapter and MaintenanceDetailActivity.
 */
public class MaintenanceCategory {

    /**
     * Maps the JSON key "maintenanceCategoryID". A primitive, so an absent or null key reads as 0,
     * which matches no icon, instead of failing when the callers switch on it.
     */
    @SerializedName("maintenanceCategoryID")
    private int maintenanceCategoryId;                  // "maintenanceCategoryID": 1,

    public MaintenanceCategory(int maintenanceCategoryId) {
        this.maintenanceCategoryId = maintenanceCategoryId;
    }

    public int getMaintenanceCategoryId() {
        return maintenanceCategoryId;
    }
}
