/*
 * Holds the single maintenance ID that Gson maps from the JSON field maintenanceID.
 */
package com.galtaren.semplice.maintenance;

import com.google.gson.annotations.SerializedName;

public class MaintenanceNewResponse {

    @SerializedName("maintenanceID")
    private String maintenanceId;

    public MaintenanceNewResponse(String maintenanceId) {
        this.maintenanceId = maintenanceId;
    }

    public String getMaintenanceId() {
        return maintenanceId;
    }

}
