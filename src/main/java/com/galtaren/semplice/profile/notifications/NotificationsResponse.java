/*
 * Holds the three subscription flags that the notifications GET returns; the values are set once
 * in the constructor and read through getters only. NotificationsActivity copies them into its
 * switches and into Preferences. The flags are boxed Booleans, so each one can hold null.
 */
package com.galtaren.semplice.profile.notifications;

public class NotificationsResponse {

    // **************
    // VARIABLES
    // **************

    private Boolean subscribeForNews;
    private Boolean subscribeForWall;
    private Boolean subscribeForMaintenance;

    public NotificationsResponse(Boolean subscribeForNews, Boolean subscribeForWall, Boolean subscribeForMaintenance) {
        this.subscribeForNews = subscribeForNews;
        this.subscribeForWall = subscribeForWall;
        this.subscribeForMaintenance = subscribeForMaintenance;
    }

    public Boolean getSubscribeForNews() {
        return this.subscribeForNews;
    }

    public Boolean getSubscribeForWall() {
        return this.subscribeForWall;
    }

    public Boolean getSubscribeForMaintenance() {
        return this.subscribeForMaintenance;
    }
}
