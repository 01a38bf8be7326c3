package com.obleren.stories;

import java.io.Serializable;

/**
 * A "superheroes" child of the database and an item of the slideshow.
 */
public class ImageModel implements Serializable {

    private String downloadUrl;
    private String fileName;
    private long revTime;

    public ImageModel() {
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public long getRevTime() {
        return revTime;
    }
}
