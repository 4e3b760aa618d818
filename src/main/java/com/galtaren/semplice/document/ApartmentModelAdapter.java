package com.galtaren.semplice.document;

/**
 * Modello di una riga di ApartmentsAdapter: il building stesso oppure uno dei suoi appartamenti.
 * Built by ApartmentsActivity, never parsed from JSON.
 */
public class ApartmentModelAdapter {

    /**
     * The building's ID for the building row, the apartment's ID otherwise.
     */
    private Integer id;
    private String description;
    private String name;
    private boolean building;
    /**
     * True for the row of the scope DocumentActivity is showing now.
     */
    private boolean selected;

    public ApartmentModelAdapter(Integer id, String description, String name, boolean building, boolean selected) {
        this.id = id;
        this.description = description;
        this.name = name;
        this.building = building;
        this.selected = selected;
    }

    public Integer getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public boolean isBuilding() {
        return building;
    }

    public boolean isSelected() {
        return selected;
    }
}
