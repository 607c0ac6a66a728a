package com.solnebex.kapchatsdk.customattachments;

/**
 * One image of a gallery bucket: its path (name), bucket, date taken and kind.
 */
public class KapchatGalleryStructure {
    public String name;
    public String foldername;
    public String date;
    public String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFoldername() {
        return foldername;
    }

    public void setFoldername(String foldername) {
        this.foldername = foldername;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setType(String type) {
        this.type = type;
    }
}
