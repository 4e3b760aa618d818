/*
 * Describes who wrote a board message: a profile id, first and last name, and a profile type. Gson
 * fills the fields, and the detail screen joins the two names with a space.
 */
package com.galtaren.semplice.building;

import com.google.gson.annotations.SerializedName;

public class Author {

    /**
     * Maps the JSON key "profileID" to this field; the other fields use their own names as keys.
     */
    @SerializedName("profileID")
    private Integer profileId;                          // "profileID": 150,
    private String firstName;
    private String lastName;
    private ProfileType profileType;

    public Author(Integer profileId,
                  String firstName,
                  String lastName,
                  ProfileType profileType ) {

        this.profileId = profileId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.profileType = profileType;

    }

    public Integer getProfileId() {
        return profileId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public ProfileType getProfileType() {
        return profileType;
    }

    /**
     * Gson matches these constants to the JSON value by their exact names.
     */
    public enum ProfileType {

        User,
        Administrator,
        Supplier

    }

}
