package com.galtaren.semplice.document;

/**
 * Una riga della lista dei documenti: una cartella o un file.
 * A null type marks a folder (DocumentsAdapter shows it as a folder row); a file carries the type
 * of its SempliceFile. The adapter sends a file to DocumentActivity as Gson JSON ("fileJSON"), so
 * every field here survives that round trip.
 */
public class Document {

    private String name;
    private int size;
    private SempliceFile.Type type;
    private String id;
    private String extension;

    public Document(String name, int size, SempliceFile.Type type, String id, String extension) {
        this.name = name;
        this.size = size;
        this.type = type;
        this.id = id;
        this.extension = extension;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    /**
     * Null for a folder.
     */
    public SempliceFile.Type getType() {
        return type;
    }
}
