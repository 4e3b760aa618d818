/*
 * Holds one user profile as read from JSON by Gson, with the profile's buildings; the profileID
 * key fills profileId, and the other fields use their own names as keys. Values are set once in
 * the constructor and are only read afterwards through getters.
 */
package com.galtaren.semplice.building;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Modello di dati della classe Profile.
 */

public class Profile {

    @SerializedName("profileID")
    private Integer profileId;

    private String firstname;
    private String lastname;
    private String email;
    private String username;

    /**
     * Stored as the reference passed in, not a copy, so getBuildings hands callers the same list.
     */
    private ArrayList<Building> buildings;

    public Profile(Integer profileId, String firstname, String lastname, String email, String username, ArrayList<Building> buildings) {
        this.profileId = profileId;
        this.firstname = firstname;
        this.lastname = lastname;
        this.email = email;
        this.username = username;
        this.buildings = buildings;
    }

    public Integer getProfileId() {
        return profileId;
    }

    public String getFirstName() {
        return firstname;
    }

    public String getLastName() {
        return lastname;
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public ArrayList<Building> getBuildings() {
        return buildings;
    }
}
