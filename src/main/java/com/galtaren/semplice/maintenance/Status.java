/*
 * Describes one step in a maintenance request's status history: which supplier acted, the state
 * reached, a description, and the date in raw and ForHuman form. MaintenanceResponse keeps a list
 * of these beside its currentStatus.
 */
package com.galtaren.semplice.maintenance;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class Status {

    @SerializedName("statusID")
    private Integer statusId;

    @NonNull
    private Supplier supplier;

    /**
     * Uses its own StatusEnum rather than MaintenanceResponse.MaintenanceStatus, so comparing the
     * two needs a name-based mapping.
     */
    @NonNull
    private StatusEnum status;

    @NonNull
    private String description;

    @NonNull
    private String date;

    @NonNull
    private String dateForHuman;

    public Status(Integer statusId, @NonNull Supplier supplier, @NonNull StatusEnum status, @NonNull String description,
                  @NonNull String date, @NonNull String dateForHuman) {
        this.statusId = statusId;
        this.supplier = supplier;
        this.status = status;
        this.description = description;
        this.date = date;
        this.dateForHuman = dateForHuman;
    }

    public Integer getStatusId() {
        return statusId;
    }

    public @NonNull Supplier getSupplier() {
        return supplier;
    }

    public @NonNull StatusEnum getStatus() {
        return status;
    }

    public @NonNull String getDescription() {
        return description;
    }

    public @NonNull String getDate() {
        return date;
    }

    public @NonNull String getDateForHuman() {
        return dateForHuman;
    }

    /**
     * The same states as MaintenanceStatus. Gson matches constants by exact name.
     */
    public enum StatusEnum {
        New,
        Working,
        TakeInCharge,
        Canceled,
        Closed
    }

}
