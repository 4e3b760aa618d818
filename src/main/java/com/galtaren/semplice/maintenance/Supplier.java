/*
 * Holds a supplier attached to a maintenance request or to one of its status entries: an id, a
 * name, and a date in raw and ForHuman form, all fixed at construction.
 */
package com.galtaren.semplice.maintenance;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class Supplier {

    @NonNull
    private String date;

    @NonNull
    private String dateForHuman;

    /**
     * Read from the JSON key supplierID; as a boxed Integer it may be null.
     */
    @SerializedName("supplierID")
    private Integer supplierId;

    @NonNull
    private String name;

    public Supplier(@NonNull String date, @NonNull String dateForHuman, Integer supplierId, @NonNull String name) {
        this.date = date;
        this.dateForHuman = dateForHuman;
        this.supplierId = supplierId;
        this.name = name;
    }

    public @NonNull String getDate() {
        return date;
    }

    public @NonNull String getDateForHuman() {
        return dateForHuman;
    }

    public Integer getSupplierId() {
        return supplierId;
    }

    public @NonNull String getName() {
        return name;
    }
}
