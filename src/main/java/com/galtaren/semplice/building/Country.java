package com.galtaren.semplice.building;

import com.google.gson.annotations.SerializedName;

/**
 * Classe che contiene i dati di una singola nazione
 */
public class Country {

    /**
     * Gson binds this field to the JSON key "countryID". The Java field name can change without
     * affecting parsing.
     */
    @SerializedName("countryID")
    private Integer countryId;
    private String name;
    private String code;

    public Country(Integer countryId, String name, String code){
        this.countryId = countryId;
        this.name = name;
        this.code = code;
    }

    public Integer getCountryId() {
        return countryId;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
