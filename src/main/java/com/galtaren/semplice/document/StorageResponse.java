/*
 * Pairs the file list and the folder list of one storage listing; the getters return the very
 * lists the constructor received.
 */
package com.galtaren.semplice.document;

import java.util.ArrayList;

public class StorageResponse {

    ArrayList<SempliceFile> files;
    ArrayList<Folder> folders;

    public StorageResponse(ArrayList<SempliceFile> files, ArrayList<Folder> folders) {
        this.files = files;
        this.folders = folders;
    }

    public ArrayList<SempliceFile> getFiles() {
        return files;
    }

    public ArrayList<Folder> getFolders() {
        return folders;
    }
}
