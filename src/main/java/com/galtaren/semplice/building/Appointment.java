/*
 * Holds the appointment attached to a board message: machine-readable start and end timestamps,
 * ready-made readable dates and a description. Gson fills the fields by name when a BoardResponse
 * is parsed. BoardDetailActivity shows startDateForHuman and parses startDate and endDate with the
 * pattern yyyy-MM-dd'T'HH:mm:ss to add a calendar event.
 */
package com.galtaren.semplice.building;

public class Appointment {

    /**
     * Must follow the yyyy-MM-dd'T'HH:mm:ss form for the calendar insert to parse it.
     */
    private String startDate;                       // "startDate": "2016-01-01T18:30:00",
    private String endDate;                         // "endDate": "2016-03-26T22:00:00",
    private String startDateForHuman;               // "startDateForHuman": "1 gennaio 2016",
    private String endDateForHuman;                 // "endDateForHuman": "26 marzo 2016",
    /**
     * Used as the title of the calendar event created from the detail screen.
     */
    private String description;

    public Appointment(String startDate,
                       String endDate,
                       String startDateForHuman,
                       String endDateForHuman,
                       String description ) {

        this.startDate = startDate;
        this.endDate = endDate;
        this.startDateForHuman = startDateForHuman;
        this.endDateForHuman = endDateForHuman;
        this.description = description;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getStartDateForHuman() {
        return startDateForHuman;
    }

    public void setStartDateForHuman(String startDateForHuman) {
        this.startDateForHuman = startDateForHuman;
    }

    public String getEndDateForHuman() {
        return endDateForHuman;
    }

    public void setEndDateForHuman(String endDateForHuman) {
        this.endDateForHuman = endDateForHuman;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
