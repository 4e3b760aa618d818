/*
 * Models a building parsed from JSON by Gson: id, name, street address and number, city, zip code,
 * plus Province and Country objects and a list of apartments. Apart from the apartment list, which
 * has a setter, every field is set only by the constructor or by Gson.
 */
package com.galtaren.semplice.building;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Building {

    /**
     * Maps the JSON key "buildingID" to this field; the other keys match the field names.
     */
    @SerializedName("buildingID")
    private Integer buildingId;                         // "buildingID":1,
    private String name;
    private String address;
    /**
     * A String because the number can hold letters, as in the "c" example.
     */
    private String addressNumber;                       // "addressNumber":"c",
    private String city;
    private Province province;
    private String zipCode;
    private Country country;
    private ArrayList<Apartment> apartments;


    public Building(Integer buildingId,
                    String name,
                    String address,
                    String addressNumber,
                    String city,
                    Province province,
                    String zipCode,
                    Country country,
                    ArrayList<Apartment> apartments) {

        this.buildingId = buildingId;
        this.name = name;
        this.address = address;
        this.addressNumber = addressNumber;
        this.city = city;
        this.province = province;
        this.zipCode = zipCode;
        this.country = country;
        this.apartments = apartments;

    }

    public Integer getBuildingId() {
        return buildingId;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getAddressNumber() {
        return addressNumber;
    }

    public String getCity() {
        return city;
    }

    public Province getProvince() {
        return province;
    }

    public String getZipCode() {
        return zipCode;
    }

    public Country getCountry() {
        return country;
    }

    /**
     * Returns the stored list itself, so changes made through it also change this building.
     */
    public ArrayList<Apartment> getApartments() {
        return apartments;
    }

    /**
     * Replaces the whole apartment list.
     */
    public void setApartments(ArrayList<Apartment> apartments) {
        this.apartments = apartments;
    }

}
