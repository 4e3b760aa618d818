package com.galtaren.semplice.building;

import com.google.gson.annotations.SerializedName;

/**
 * Classe che contiene i dati di una singola nazione
 */
public class Country {

    @SerializedName("countryID")
    private Integer countryId;
    private String name;
    private String code;
}
