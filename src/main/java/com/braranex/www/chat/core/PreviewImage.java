/*
 * Holds a single URL string set once at construction.
 */
package com.braranex.www.chat.core;

public class PreviewImage {

    private String url;

    public PreviewImage(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }


}
