package com.galtaren.semplice.document;

/**
 * One folder of a storage listing, read by Gson from StorageResponse's "folders". The id is a
 * String, like SempliceFile's; a JSON number is read as its text.
 */
public class Folder {

    private String id;
    private String name;

    public Folder(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
