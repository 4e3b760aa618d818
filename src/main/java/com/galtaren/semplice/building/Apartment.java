package com.galtaren.semplice.building;

import com.google.gson.annotations.SerializedName;

/**
 * Appartamento di un building, letto da Gson dalla lista "apartments" del building e dal campo
 * "apartment" di una rata.
 */
public class Apartment {

    /**
     * The JSON key is "apartmentID". Boxed, so an absent key leaves null.
     */
    @SerializedName("apartmentID")
    private Integer apartmentId;                        // "apartmentID": 12,
    private String name;                                // "name": "Int. 4",
    /**
     * Number and floor are kept as strings, like Building's addressNumber: they can carry letters,
     * e.g. "3" and "a". A JSON number is read as its text too.
     */
    private String number;
    private String floor;

    public Apartment(Integer apartmentId, String name, String number, String floor) {
        this.apartmentId = apartmentId;
        this.name = name;
        this.number = number;
        this.floor = floor;
    }

    public Integer getApartmentId() {
        return apartmentId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getFloor() {
        return floor;
    }
}
