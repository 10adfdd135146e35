/*
 * Data holder for one picture's source, which can be a drawable resource id, a Uri or a URL, each
 * read through a getter.
 */
package com.lorvovia.certificatepinninghelper.photoviewer;

import android.net.Uri;

public class Photo {

    /**
     * -1 means that no resource id has been set.
     */
    private int drawableResourceId = -1;
    private Uri uri;
    private String url;

    public void setDrawableResourceId(int drawableResourceId) {
        this.drawableResourceId = drawableResourceId;
    }

    public int getDrawableResourceId() {
        return drawableResourceId;
    }

    public Uri getUri() {
        return uri;
    }

    public String getUrl() {
        return url;
    }
}
