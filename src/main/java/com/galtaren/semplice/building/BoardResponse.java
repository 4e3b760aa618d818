/*
 * Models one board message as received in JSON, with nested Appointment and Author objects. It has
 * getters only, so after Gson or the constructor fills it, it cannot be changed. Screens pass it
 * to each other as a JSON string in the "boardJSON" extra.
 */
package com.galtaren.semplice.building;

import com.google.gson.annotations.SerializedName;

public class BoardResponse {

    /**
     * Maps the JSON key "boardMessageID" to this field.
     */
    @SerializedName("boardMessageID")
    private Integer boardMessageId;                     // 23
    private String title;
    /**
     * May hold HTML, which the detail screen renders with Html.fromHtml.
     */
    private String message;
    /**
     * Null when the message has no appointment; the detail screen then hides the appointment
     * section.
     */
    private Appointment appointment;
    private String createdDate;                         // "2015-12-28T13:13:00.87",
    private Author author;
    private String createdDateForHuman;                 // "28 dicembre 2015",
    /**
     * A primitive, so it is false when the key is missing from the JSON.
     */
    private boolean read;                               // true

    public BoardResponse(Integer boardMessageId,
                         String title,
                         String message,
                         Appointment appointment,
                         String createdDate,
                         Author author,
                         String createdDateForHuman,
                         boolean read) {

        this.boardMessageId = boardMessageId;
        this.title = title;
        this.message = message;
        this.appointment = appointment;
        this.createdDate = createdDate;
        this.author = author;
        this.createdDateForHuman = createdDateForHuman;
        this.read = read;

    }

    public Integer getBoardMessageId() {
        return boardMessageId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Appointment getAppointment() {
        return appointment;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public Author getAuthor() {
        return author;
    }

    public String getCreatedDateForHuman() {
        return createdDateForHuman;
    }

    public boolean isRead() {
        return read;
    }

}
