/*
 * Holds one stored file's metadata as values set once in the constructor; there are no setters, so
 * an instance never changes after it is built.
 */
package com.galtaren.semplice.document;

public class SempliceFile {

    private String id;
    private String name;
    private String createdDate;
    private String extension;
    private int size;
    private Type fileType;

    public SempliceFile(String id, String name, String createdDate, String extension, int size, Type fileType) {
        this.id = id;
        this.name = name;
        this.createdDate = createdDate;
        this.extension = extension;
        this.size = size;
        this.fileType = fileType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getExtension() {
        return extension;
    }

    public int getSize() {
        return size;
    }

    public Type getFileType() {
        return fileType;
    }

    /**
     * Package-private, so only classes in this package can name these constants; DocumentsAdapter
     * compares a document's type against them to choose a row icon.
     */
    enum Type {
        Generic,
        Text,
        Document,
        Datasheet,
        Pdf,
        Compressed,
        Image,
    }
}
