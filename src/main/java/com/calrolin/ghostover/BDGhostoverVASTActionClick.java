/*
 * Click data for one extension action id: the URL to open and the click tracking URLs, filled by
 * the parser and read by the tracker when that action is clicked.
 */
package com.calrolin.ghostover;

import java.util.ArrayList;

class BDGhostoverVASTActionClick {

    private String clickThrough;
    private ArrayList<String> clickTrackings = new ArrayList<>();

    // Constructor
    BDGhostoverVASTActionClick() {
    }

    //------------------------------------------
    // Getters/setters
    //------------------------------------------
    String getClickThrough() {
        return this.clickThrough;
    }

    ArrayList<String> getClickTrackings() {
        return this.clickTrackings;
    }

    //------------------------------------------
    // Mutators
    //------------------------------------------
    void addClickTracking(String clickTrackingUrl) {
        this.clickTrackings.add(clickTrackingUrl);
    }

    /**
     * A later ClickThrough for the same id replaces the earlier value.
     */
    void setClickThrough(String url) {
        this.clickThrough = url;
    }

}
