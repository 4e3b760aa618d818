/*
 * Holds one maintenance request as read from the backend: its category, type, title, current
 * status with dates, message, assigned supplier, status history, author and a list of capture
 * strings. Gson's SerializedName maps the JSON key maintenanceID onto maintenanceId, and the
 * nested Supplier, Status and Author objects hang off this record. Every field is private and set
 * once in the constructor, and the class offers getters but no setters.
 */
package com.galtaren.semplice.maintenance;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.galtaren.semplice.building.Author;

import java.util.ArrayList;

public class MaintenanceResponse {

    @SerializedName("maintenanceID")
    private Integer maintenanceId;

    @NonNull
    private MaintenanceCategory category;

    @NonNull
    private MaintenanceType maintenanceType;

    @NonNull
    private String title;

    @NonNull
    private MaintenanceStatus currentStatus;

    @NonNull
    private String currentStatusDate;

    /**
     * Each date comes as two strings, one raw and one ForHuman; neither is parsed here, so callers
     * pick the form they need.
     */
    @NonNull
    private String currentStatusDateForHuman;

    @NonNull
    private String createdDate;

    @NonNull
    private String createdDateForHuman;

    @NonNull
    private String message;

    @NonNull
    private Supplier supplier;

    @NonNull
    private ArrayList<Status> statuses;

    @NonNull
    private Author author;

    @NonNull
    private ArrayList<String> captures;

    public MaintenanceResponse(Integer maintenanceId, @NonNull MaintenanceCategory category, @NonNull MaintenanceType maintenanceType,
                               @NonNull String title, @NonNull MaintenanceStatus currentStatus, @NonNull String currentStatusDate,
                               @NonNull String currentStatusDateForHuman, @NonNull String createdDate, @NonNull String createdDateForHuman,
                               @NonNull String message, @NonNull Supplier supplier, @NonNull ArrayList<Status> statuses, @NonNull Author author,
                               @NonNull ArrayList<String> captures) {
        this.maintenanceId = maintenanceId;
        this.category = category;
        this.maintenanceType = maintenanceType;
        this.title = title;
        this.currentStatus = currentStatus;
        this.currentStatusDate = currentStatusDate;
        this.currentStatusDateForHuman = currentStatusDateForHuman;
        this.createdDate = createdDate;
        this.createdDateForHuman = createdDateForHuman;
        this.message = message;
        this.supplier = supplier;
        this.statuses = statuses;
        this.author = author;
        this.captures = captures;
    }

    public Integer getMaintenanceId() {
        return maintenanceId;
    }

    @NonNull
    public MaintenanceCategory getCategory() {
        return category;
    }

    @NonNull
    public MaintenanceType getMaintenanceType() {
        return maintenanceType;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @NonNull
    public MaintenanceStatus getCurrentStatus() {
        return currentStatus;
    }

    @NonNull
    public String getCurrentStatusDate() {
        return currentStatusDate;
    }

    @NonNull
    public String getCurrentStatusDateForHuman() {
        return currentStatusDateForHuman;
    }

    @NonNull
    public String getCreatedDate() {
        return createdDate;
    }

    @NonNull
    public String getCreatedDateForHuman() {
        return createdDateForHuman;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    @NonNull
    public Supplier getSupplier() {
        return supplier;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that edits it changes this response
     * too; getCaptures behaves the same way.
     */
    public @NonNull ArrayList<Status> getStatuses() {
        return statuses;
    }

    @NonNull
    public Author getAuthor() {
        return author;
    }

    public @NonNull ArrayList<String> getCaptures() {
        return captures;
    }

    public enum MaintenanceType {
        Ordinary,
        Extraordinary
    }

    /**
     * Constant names match Status.StatusEnum one for one, so a value can be carried across with
     * valueOf(name()).
     */
    public enum MaintenanceStatus {
        New,
        Working,
        TakeInCharge,
        Canceled,
        Closed
    }

}
