/*
 * Holds one province read from JSON by Gson; the provinceID key maps to provinceId, while name and
 * code map by field name, and the values are fixed at construction and exposed by getters.
 */
package com.galtaren.semplice.building;

import com.google.gson.annotations.SerializedName;

/**
 * Classe che contiene i dati di una singola provincia
 */
public class Province {

    @SerializedName("provinceID")
    private Integer provinceId;
    private String name;
    private String code;

    public Province(Integer provinceId, String name, String code){
        this. provinceId = provinceId;
        this.name = name;
        this.code = code;
    }

    public Integer getProvinceId() {
        return provinceId;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
