/*
 * Describes one MediaFile entry of a VAST response: its URL, its pixel size and a ratio that the
 * parser stores as width over height times one hundred, rounded.
 */
package com.calrolin.ghostover;

class BDGhostoverVASTMediaFile {

    private String url;
    private int width;
    private int height;
    /**
     * Zero when height is zero. Otherwise, for example, 1920x1080 is stored as 178, not 1.78.
     */
    private float aspectRatio;

    // Constructor
    BDGhostoverVASTMediaFile() {
    }

    //------------------------------------------
    // Getters/setters
    //------------------------------------------
    float getAspectRatio() {
        return this.aspectRatio;
    }

    int getHeight() {
        return this.height;
    }

    String getUrl() {
        return this.url;
    }

    int getWidth() {
        return this.width;
    }

    //------------------------------------------
    // Mutators
    //------------------------------------------
    void setAspectRatio(float ratio) {
        this.aspectRatio = ratio;
    }

    void setHeight(int height) {
        this.height = height;
    }

    void setUrl(String url) {
        this.url = url;
    }

    void setWidth(int width) {
        this.width = width;
    }

}
